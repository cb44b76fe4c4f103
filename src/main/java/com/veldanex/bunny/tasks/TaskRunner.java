package com.veldanex.bunny.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs the task loop on its own HandlerThread, so every pass happens on one looper thread via
 * messages to mHandler.
 */
class TaskRunner extends HandlerThread {
    private final TaskManager mTaskManager;
    private final AccountManager mAccountManager;
    /**
     * Holds the last status seen per task ID, so entering status 3 or 4 calls completeTask once.
     * Entries are dropped when their task is removed.
     */
    HashMap<Long, Integer> mLastStatus = new HashMap<>();
    Handler mHandler;


    public TaskRunner(TaskManager taskManager, AccountManager accountManager) {
        super("com.veldanex.bunny.tasks");
        mTaskManager = taskManager;
        mAccountManager = accountManager;
    }

    protected void runTasks() {
        // Check the task list for any tasks to run
        // We do this by looping through the tasks to see if any tasks need to run or be removed
        // The list is sorted in order of priority, type, and elapsed time.
        // Highest priority goes first, then the lower type, then the longest elapsed time
        // We keep track of the soonest active time, and run the loop again at
        // that time if there is one.

        L.v("Running task queue...");
        // When logged out, nothing runs and no rerun is scheduled. The loop stays idle until it is
        // triggered again.
        if (mAccountManager.getAccount() == null) {
            L.i("Logged out; skipping task queue...");
            return;
        }

        // Get the current tasks
        Collection<Task> taskCollection = mTaskManager.getTasks();
        int count = taskCollection.size();
        // Copies into a local list, so sorting and the loop below never reorder the manager's
        // collection.
        ArrayList<Task> tasks = new ArrayList<>(count);
        for(Task t : taskCollection) {
            tasks.add(t);
        }

        ArrayList<Task> toObsolete = new ArrayList<>();
        ArrayList<Task> toCancel = new ArrayList<>();
        ArrayList<Task> toRun = new ArrayList<>();
        ArrayList<Task> activeTasks = new ArrayList<>();
        ArrayList<Task> toRemove = new ArrayList<>();

        HashSet<Integer> runningTypes = new HashSet<>();

        // First, sort tasks in priority, type, elapsed order
        Collections.sort(tasks, new Comparator<Task>()
        {
            // Example order: priority 2 before priority 1. At equal priority, type 3 before type
            // 7. At equal type, elapsed 90000 before elapsed 10000.
            @Override
            public int compare(Task o1, Task o2) {
                // high priorties first
                int p1 = o1.getPriority();
                int p2 = o2.getPriority();
                if(p1 != p2) {
                    return (Integer.compare(p2, p1));
                }
                // lower types first
                int t1 = o1.getType();
                int t2 = o2.getType();
                if(t2 != t1) {
                    return (Integer.compare(t1, t2));
                }
                // longest elapsed first
                long e1 = o1.getElapsed();
                long e2 = o2.getElapsed();
                return(Long.compare(e2, e1));
            }
        });

        L.v("Sorted tasks");
        for(Task t : tasks) {
            L.v("  %s", t.toString());
        }

        // Loop through the tasks to determine what to do
        Date wakeUp = null;
        // One timestamp serves the whole pass, so every due check compares against the same
        // moment. wakeUp collects the earliest wake-up time.
        Date now = new Date();
        for(Task t : tasks) {
            TaskRuntime tr = t.getRuntime(false);
            L.v("Task %d runtime %s", t.mID, tr.toString());
            // A task not seen before counts as last status 0, so a first sighting in status 3 or 4
            // still completes it.
            int lastStatus = 0;
            int status = t.getStatus();
            if(mLastStatus.containsKey(t.mID)) {
                lastStatus = mLastStatus.get(t.mID);
            }
            // Recorded before the switch, so the next pass compares against this status.
            mLastStatus.put(t.mID, status);
            switch (status) {
                case Task.TASK_STATUS_FAILED:
                    // Mark the failed tasks complete.
                    // Just once, though, in case we respond to the failed task event.
                    if(lastStatus != Task.TASK_STATUS_FAILED) {
                        L.i("Task %s changed status to failed; marking as complete", t.toString());
                        mTaskManager.completeTask(t);
                    }
                    // Mark stale failed tasks to be removed.
                    if(tr.type == TaskRuntime.TASK_RUNTIME_TYPE_NEVER && t.isStale()) {
                        toRemove.add(t);
                        // Skips the validity checks, so a removed failed task is not also
                        // cancelled.
                        continue;
                    }
                    break;
                case Task.TASK_STATUS_SUCCEEDED:
                    // Immediately complete successful tasks that we find
                    if(lastStatus != Task.TASK_STATUS_SUCCEEDED) {
                        L.i("Task %s changed status to succeeded; marking as complete", t.toString());
                        mTaskManager.completeTask(t);
                    }
                    if(t.isStale()) {
                        L.v("Removing stale successful task: %s", t.toString());
                        toRemove.add(t);
                    }
                    // Status 4 tasks always skip the validity, timeout and run checks below.
                    continue;
                case Task.TASK_STATUS_EXECUTING:
                    // If a task is running, and it's a singleton--
                    // meaning only one of its type may run at one time
                    // then we should put its type in our set of hashed values
                    if(t.isSingleton()) {
                        L.v("Singleton task running: %s", t.toString());
                        // The set is complete before any task starts below, whatever the task's
                        // sort position.
                        runningTypes.add(t.getType());
                    }
                    break;
                default:
                    break;
            }
            switch(t.getValidity()) {
                // Validity 1 removes and cancels. Validity 2 removes and marks obsolete. Neither
                // task is considered for running.
                case Task.TASK_VALIDITY_INVALID:
                    L.i("Task %s no longer valid; removing", t.toString());
                    toRemove.add(t);
                    toCancel.add(t);
                    break;
                case Task.TASK_VALIDITY_UNNECESSARY:
                    L.i("Task %s no longer necessary; removing", t.toString());
                    toRemove.add(t);
                    toObsolete.add(t);
                    break;
                default:
                    // If the task is timed out, we take that to mean that it has
                    // completed with some sort of failure.
                    // Cancel the task
                    if(t.isTimedOut() && !t.isCancelled()) {
                        L.d("Task %s timed out; cancelling...", t.toString());
                        // Timed-out tasks are cancelled but not removed in this pass.
                        toCancel.add(t);
                        continue;
                    }
                    // If a task is not available, we should skip it.
                    if (!t.isAvailable()) {
                        L.d("Task %s not available; skipping...", t.toString());
                        // Its time still wakes the loop: the task may be available by then.
                        if (tr.type == TaskRuntime.TASK_RUNTIME_TYPE_FUTURE && tr.time.after(now) && (wakeUp == null || wakeUp.after(tr.time)))
                            wakeUp = tr.time;
                        continue;
                    }
                    // See if it's time to run the task
                    switch (tr.type) {
                        case TaskRuntime.TASK_RUNTIME_TYPE_NEVER:
                            // Never task does nothing
                            // However, it needs to be removed after ten minutes
                            if(t.getElapsed() > 600000L) {
                                toRemove.add(t);
                            }
                            continue;
                        case TaskRuntime.TASK_RUNTIME_TYPE_FUTURE:
                            // The task won't run now, but it will add its time
                            // to the next soonest runtime
                            if (tr.time.after(now)) {
                                L.v("Task %s pending; skipping until %s...", t.toString(), tr.time.toString());
                                // wakeUp keeps the earliest wake-up. Pending tasks due in 5000 ms and
                                // 2000 ms leave wakeUp 2000 ms ahead.
                                if (wakeUp == null) {
                                    wakeUp = tr.time;
                                } else if (wakeUp.after(tr.time)) {
                                    wakeUp = tr.time;
                                }
                                // Pending tasks are active, so they can bind to local devices
                                // below, but they are not started.
                                activeTasks.add(t);
                                continue;
                            }
                            // otherwise this should work like a "now" task
                            L.i("Task %s scheduled in future, but future date is old; switching to Now", t);
                            // FALLTHROUGH
                        case TaskRuntime.TASK_RUNTIME_TYPE_NOW:
                            activeTasks.add(t);
                            toRun.add(t);

                            // See if this should run again
                            if (tr.timeout != null) {
                                if (wakeUp == null) {
                                    wakeUp = tr.timeout;
                                } else if (wakeUp.after(tr.timeout)) {
                                    wakeUp = tr.timeout;
                                }
                            }
                            break;
                    }
            }
        }

        boolean tasksUpdated = false;

        // If any tasks are to be cancelled or removed, do that here.
        if(toCancel.size() > 0 || toObsolete.size() > 0 || toRemove.size() > 0) {
            tasksUpdated = true;

            // Cancel and obsolete tasks
            for (Task t : toCancel) {
                L.i("TaskRunner canceling task from run: %s", t.toString());
                t.cancel();
                mTaskManager.completeTask(t);
            }
            for (Task t : toObsolete) {
                t.markObsolete();
                mTaskManager.completeTask(t);
            }

            // Remove tasks
            if (toRemove.size() > 0) {
                Task[] toRemoveArray = new Task[toRemove.size()];
                toRemove.toArray(toRemoveArray);
                // Status history goes with the removed tasks, so the map does not keep their IDs.
                for(Task t : toRemove) {
                    mLastStatus.remove(t.mID);
                }
                mTaskManager.removeTasks(toRemoveArray);
                mTaskManager.getTaskCount();
            }
        }

        // Run/start any tasks that are ready
        if(toRun.size() > 0) {
            for(Task t : toRun) {

                // See if this is a singleton, and something of that type is already running
                if(t.isSingleton() && runningTypes.contains(t.getType())) {
                    L.v("Another task of type %d is running; skipping %s", t.getType(), t.toString());
                    continue;
                }

                // Only a true return from start counts as an update. A false return is logged as a
                // refresh.
                if(t.start()) {
                    L.i("Started task %s", t.toString());
                    tasksUpdated = true;
                    if(t.isSingleton()) {
                        runningTypes.add(t.getType());
                    }
                }
                else {
                    L.v("Refreshed task %s", t.toString());
                }
            }
        }

        // Get the current Local Devices for talking to
        Collection<LocalDevice> localDevices = LocalDeviceManager.getInstance().getLocalDevices();

        // Loop through the Local Devices and try to find tasks to bind them to
        for(LocalDevice ld : localDevices) {

            L.v("Checking local device %s (%s)...", ld.toString(), ld.getMAC());

            // Only local devices in state 3 are offered to tasks.
            if(ld.getState() != LocalDevice.LOCAL_DEVICE_STATE_CONNECTED) {
                L.v("Local device %s not connected; skipping", ld);
                continue;
            }

            // See if there are any available tasks to bind to this device
            for(Task t : activeTasks) {
                switch(t.getStatus()) {
                    // Don't bind finished tasks.
                    case Task.TASK_STATUS_FAILED:
                    case Task.TASK_STATUS_SUCCEEDED:
                    case Task.TASK_STATUS_PENDED:
                        continue;
                    // Of the running tasks, only a ConfigureWiFi task may be bound again,
                    // and only if the local device isn't already tasked for it.
                    case Task.TASK_STATUS_EXECUTING:
                        if (t.getType() != Task.TASK_TYPE_CONFIGURE_WIFI) {
                            continue;
                        }
                        if (ld.getTaskId() == t.mID) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                if(!t.isValidLocalDevice(ld)) {
                    L.d("Local device %s not valid for %d", ld.toString(), t.mID);
                    continue;
                }

                // See if the LD is already tasked
                long tid = ld.getTaskId();
                // A device bound to another task is not rebound in this pass, even if that task is
                // cancelled. The new task's timeout is extended, and it can bind on a later pass.
                if(tid != 0 && tid != t.mID) {
                    // If it is, and the task has a higher priority, cancel the
                    // other task.
                    L.v("Local device %s already tasked for %d", ld.toString(), tid);
                    Task ot = mTaskManager.getTask(tid);
                    if (ot != null && ot.getPriority() < t.getPriority()) {
                        L.i("Other task %s has lower priority than %s; cancelling...", ot, t);
                        ot.cancel();
                    }
                    // And timeout the new task; it can start again, later...
                    t.extendTimeout();
                    continue;
                }
                // Just to check, make sure this task isn't a singleton and one
                // of its type is running...
                if(t.isSingleton() && runningTypes.contains(t.getType())) {
                    L.v("Another task of type %d is running; not binding %s",
                            t.getType(), t);
                    continue;
                }
                // Have the task try to bind it to the LocalDevice
                L.d("Attempting to bind Local device %s to task %s", ld, t);
                // tasksUpdated is set only when onConnect reports a successful bind.
                if (t.onConnect(ld)) {
                    L.i("Bound Local device %s to task %s", ld, t);
                    tasksUpdated = true;
                }
            }

            // Now, if the Local Device is connected and it has not been associated with a task, disconnect it.
            if(ld.getTaskId() == 0) {
                L.i("Local device %s connected but not bound to a task; disconnecting...", ld);
                ld.disconnect();
            }
        }

        // Notify that tasks have been updated
        if(tasksUpdated) {
            // One notification per pass covers cancels, removals, starts and binds.
            mTaskManager.onTasksUpdated();
        }

        // If there is another time to run this code, set the handler to run again
        if(wakeUp != null) {
            // diff is zero or negative when the wake-up time has already passed. Handler treats a
            // negative delay as zero, so the pass runs as soon as the looper is free.
            long diff = wakeUp.getTime() - now.getTime();
            L.v("Running loop again at %s (%d)", wakeUp, diff);
            mHandler.sendEmptyMessageDelayed(0, diff);
        }
    }

    @Override
    protected void onLooperPrepared() {
        // mHandler is null until the looper is prepared. Every message, whatever its what value,
        // triggers a full pass.
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                runTasks();
            }
        };
        // The first pass runs 100 ms after the looper starts.
        mHandler.sendEmptyMessageDelayed(0, 100);
    }
}
