package com.veldanex.bunny.tasks;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.model.Model;
import com.michaelflisar.lumberjack.L;

/**
 * Clears the task list at logout, so no task from one session carries into the next; a login,
 * which also comes at each start from the saved token, keeps the stored tasks. The other callbacks
 * do nothing.
 */
public class TaskManagerAccountListener implements AccountManager.Listener {
    private final TaskManager mTaskManager;

    public TaskManagerAccountListener(TaskManager taskManager) {
        mTaskManager = taskManager;
    }

    @Override
    public void onLogin(final AccountManager manager, final Model.TokenAccount account) {
    }

    @Override
    public void onLogout(final AccountManager manager) {
        L.i("onLogout; clearing tasks");
        mTaskManager.clearTasks();
    }

    @Override
    public void onAccountUpdate(final AccountManager manager, final Model.TokenAccount account) {

    }

    @Override
    public void onBeginLogin(final AccountManager manager, final int retry) {

    }

    @Override
    public void onLoginFailure(final AccountManager manager, final int retry, final BunnyException e) {

    }
}
