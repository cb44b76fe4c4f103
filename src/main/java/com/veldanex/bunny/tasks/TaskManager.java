package com.veldanex.bunny.tasks;

import android.content.Context;
import android.os.Message;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.upgrade.UpgradeManager;
import com.veldanex.bunny.utility.Broadcaster;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Process-wide owner of the in-memory task map. mTasks is guarded by the Broadcaster's _lock.
 * Listener callbacks are always made with the lock released.
 */
public class TaskManager extends Broadcaster<TaskManager.Listener> implements ConfigManager.Listener, UpgradeManager.Listener {
	public interface Listener {
		void onCreated(TaskManager taskManager, Task task);
		void onUpdated(TaskManager taskManager, Task task);
		void onUpdated(TaskManager taskManager);
		void onStarted(TaskManager taskManager, Task task);
		void onCompleted(TaskManager taskManager, Task task, TaskResult result, Task followup);
	}

	protected Context mContext;
	private TaskDatabase mDatabase;

	private TaskRunner mRunner;

	protected AccountManager mAccountManager;

	private HashMap<Long, Task> mTasks = new HashMap<Long, Task>();
	private boolean mTasksLoadedFromDB = false;

	private TaskManagerLocalDeviceListener mLocalDeviceListener;
	private TaskManagerAccountListener mAccountListener;
	private TaskManagerDeviceListener mDeviceListener;
	private TaskManagerBluetoothListener mBluetoothListener;

	private static volatile TaskManager mManager = null;

	/**
	 * Double-checked locking; this relies on mManager being volatile.
	 */
	public static TaskManager getInstance() {
		if (mManager == null) {
			synchronized (TaskManager.class) {
				if (mManager == null)
					mManager = new TaskManager();
			}
		}

		return mManager;
	}

	/**
	 * Must run before any other method, because mDatabase and mRunner are null until then. The
	 * runner's handler may not exist yet, which runTasks tolerates.
	 */
	public void initialize(
		Context context,
		AccountManager accountManager,
		LocalDeviceManager localDeviceManager,
		DeviceManager deviceManager,
		BluetoothDeviceManager bluetoothDeviceManager,
		BluetoothStateManager bluetoothStateManager,
		ConfigManager configManager)
	{
		mContext = context;
		mDatabase = new TaskDatabase(this, context);

		mRunner = new TaskRunner(this, accountManager);
		mRunner.start();

		mLocalDeviceListener = new TaskManagerLocalDeviceListener(this);
		mAccountListener = new TaskManagerAccountListener(this);
		mDeviceListener = new TaskManagerDeviceListener(this);
		mBluetoothListener = new TaskManagerBluetoothListener(this);

		mAccountManager = accountManager;

		localDeviceManager.subscribe(mLocalDeviceListener);
		deviceManager.subscribe(mDeviceListener);
		bluetoothDeviceManager.subscribe(mBluetoothListener);
		bluetoothStateManager.subscribe(mBluetoothListener);
		configManager.subscribe(this);

		accountManager.subscribe(mAccountListener);
	}

	public Collection<Task> addTasks(Task... tasks) {
		return addTasks(Arrays.asList(tasks));
	}

	/**
	 * Returns, in input order, each task added or the existing task it merged into. Tasks dropped
	 * because of a previous run are left out.
	 */
	public Collection<Task> addTasks(Collection<Task> tasks) {
		ArrayList<Task> _created = new ArrayList<Task>();
		ArrayList<Task> _updated = new ArrayList<Task>();
		ArrayList<Task> _tasksToSave = new ArrayList<Task>();
		ArrayList<Task> _merged = new ArrayList<Task>();
		ArrayList<Task> _tasks = new ArrayList<Task>(tasks.size());

		_lock.writeLock().lock();

		try {
			for (Task task : tasks) {
				// see if we can merge it into an existing task
				Task mergedTask = null;
				Task previousTask = null;
				// The scan does not stop at the first merge, so every in-memory task gets a chance
				// to mergeTask the incoming one. The last match wins.
				for (Task existingTask : mTasks.values()) {
					// check if we can merge this task into an existing one
					if (existingTask.mergeTask(task)) {
						mergedTask = existingTask;
					} else if (existingTask.hasSameTargetAs(task) && (previousTask == null || previousTask.mID < existingTask.mID)) {
						previousTask = existingTask;
					}
				}

				if (mergedTask != null) {
					// the task exists so we don't need to add it;
					// we'll send an update for the existing one

					L.i("Merged task %d to existing %d and moved to front", task.mID, mergedTask.mID);

					// Only persisted incoming tasks, with id > 0, count as merged. This alone
					// triggers the tasksUpdated broadcast.
					if (task.mID > 0)
						_merged.add(task);
					_tasks.add(mergedTask);
					_updated.add(mergedTask);
					_tasksToSave.add(mergedTask);
					continue;
				}

				// check the DB for previous runs of this task
				if (previousTask == null) {
					previousTask = mDatabase.getMostRecent(task);

					// The incoming task may be that same row reloaded from the database, so it
					// cannot be its own previous run; nor can a row without the same target, as in
					// the scan above.
					if (previousTask != null && (previousTask.mID == task.mID || !previousTask.hasSameTargetAs(task)))
						previousTask = null;

					// if the previous task wasn't successful then
					// cache it so we can check future tasks against it
					if (previousTask != null &&
						previousTask.getStatus() != Task.TASK_STATUS_SUCCEEDED &&
						!mTasks.containsKey(previousTask.mID))
					{
						L.v("Caching existing task %s", previousTask);

						mTasks.put(previousTask.mID, previousTask);
					}
				}

				if (previousTask != null) {
					// A never runtime means the previous run rules this task out. It is
					// neither saved nor kept in memory.
					if (task.initialRuntime(previousTask, false).type == TaskRuntime.TASK_RUNTIME_TYPE_NEVER) {
						// the 'previous' task caused this task not to run
						// so we won't save the task
						L.i("Previous task %s caused task %s not to run",
							previousTask.toString(), task.toString());
						continue;
					}
				}

				if (task.mID == 0) {
					// this is a new task - save it
					// this is the only one where we save it to
					// the database as it is being created so we
					// can give it an ID
					mDatabase.saveTask(task);
				} else {
					// this is a pending task - we'll save it in bulk
					// when we're done merging everything
					_tasksToSave.add(task);
				}

				L.i("Adding new task %s", task);
				_tasks.add(task);
				_created.add(task);
				mTasks.put(task.mID, task);
			}
		} catch (Throwable t) {
			L.e(t, "error adding tasks");
		} finally {
			_lock.writeLock().unlock();
		}

		// Database writes and listener callbacks happen after the write lock is released, so
		// listeners can call getTask and getTasks.
		if (_tasksToSave.size() > 0)
			mDatabase.saveTasks(_tasksToSave);

		if (_tasksToSave.size() > 0 || _created.size() > 0)
			runTasks();

		for (Task task : _created) {
			for (Listener listener : getListeners()) {
				listener.onCreated(this, task);
			}
		}

		for (Task task : _updated) {
			for (Listener listener : getListeners()) {
				listener.onUpdated(this, task);
			}
		}

		if (_created.size() > 0 || _updated.size() > 0 || _merged.size() > 0) {
			for (Listener listener : getListeners()) {
				listener.onUpdated(this);
			}
		}

		return _tasks;
	}

	// returns null for an unknown id
	public Task getTask(long taskID) {
		Task task;

		_lock.readLock().lock();
		task = mTasks.get(taskID);
		_lock.readLock().unlock();

		return task;
	}

	public Collection<Task> getTasks() {
		Collection<Task> tasks;

		_lock.readLock().lock();
		// Copies the values so callers can iterate without holding the lock.
		tasks = new ArrayList<Task>(mTasks.values());
		_lock.readLock().unlock();

		return tasks;
	}

	public int getTaskCount() {
		int count;

		_lock.readLock().lock();
		count = mTasks.size();
		_lock.readLock().unlock();

		return count;
	}

	/**
	 * Removes from memory only; database rows are kept.
	 */
	public void removeTasks(Task... tasks) {
		_lock.writeLock().lock();

		for (Task task : tasks) {
			mTasks.remove(task.mID);
		}

		_lock.writeLock().unlock();
	}

	public void retryTask(Task task) {
		task.retry();

		runTasks();
	}

	public void checkTasks() {
		// Includes deleted devices so tasks can be queued for them as well.
		TaskQueue newTasks = new TaskQueue();

		for (Location location : ConfigManager.getInstance().getLocations()) {
			for (Device device : location.getDevices()) {
				L.i("Checking tasks for device: %s", device.toString());
				newTasks.addTasks(device);
			}

			for (Device device : location.getDeletedDevices()) {
				L.i("Checking tasks for deleted device: %s", device.toString());
				newTasks.addTasks(device);
			}
		}

		if (newTasks.size() > 0)
			addTasks(newTasks);
	}

	public void runTasks() {
		Message msg = new Message();
		msg.what = 0;

		if (mRunner.mHandler != null) {
			// Removing any pending message first merges repeated requests into one queued run. If
			// the handler does not exist yet, the request is dropped.
			mRunner.mHandler.removeMessages(0);
			mRunner.mHandler.sendMessage(msg);
		} else {
			L.w("Handler not ready; not running tasks...");
		}
	}

	protected void clearTasks() {
		Collection<Task> tasks;

		// Tasks are cancelled outside the lock. The flag is reset so the next config update
		// reloads the now-empty database.
		_lock.readLock().lock();
		tasks = new ArrayList<Task>(mTasks.values());
		_lock.readLock().unlock();

		for (Task task : tasks) {
			task.cancel();
		}

		_lock.writeLock().lock();
		mTasks.clear();
		_lock.writeLock().unlock();

		mDatabase.clearTaskDB();

		mTasksLoadedFromDB = false;
	}

	public void onTaskStarted(Task task) {
		L.v("Marking task %s as active in DB", task.toString());
		mDatabase.saveTask(task);

		for (Listener listener : getListeners()) {
			listener.onStarted(this, task);
		}
	}

	public void onTaskFinished(Task task, TaskResult result, Task followupTask) {
		L.i("TaskManager.taskFinished: %s with result: %s", task, result);

		if (task.getStatus() == Task.TASK_STATUS_SUCCEEDED)
			completeTask(task);

		// Saving first gives the follow-up an id. addTasks below then treats it as pending and
		// saves it in bulk, instead of inserting it again.
		if (followupTask != null) {
			// give it an ID
			mDatabase.saveTask(followupTask);
		}

		// clear the local device's task
		for (LocalDevice localDevice : LocalDeviceManager.getInstance().getLocalDevices()) {
			// Releases the local device bound to this task. A failed task (status 3) also
			// disconnects it.
			if (localDevice.getTaskId() == task.mID) {
				localDevice.setTaskId(0);

				if (task.getStatus() == Task.TASK_STATUS_FAILED) {
					L.i("Task failed; disconnect to reset");
					localDevice.disconnect();
				}
			}
		}

		// check if we have any device tasks to run;
		// only do it if the task was a DeviceTask
		if (task.canRerun() && task instanceof DeviceTask) {
			Device device = ((DeviceTask)task).getDevice();
			if (device != null) {
				TaskQueue newTasks = new TaskQueue();
				newTasks.addTasks(device);

				if (newTasks.size() > 0)
					addTasks(newTasks);
			}
		}

		if (followupTask != null)
			addTasks(followupTask);

		for (Listener listener : getListeners()) {
			listener.onCompleted(this, task, result, followupTask);
		}

		runTasks();
	}

	public void onTaskUpdated(Task task) {
		for (Listener listener : getListeners()) {
			listener.onUpdated(this, task);
		}
	}

	protected void completeTask(Task task) {
		L.v("Marking task %s as completed in DB", task.toString());
		mDatabase.saveTask(task);
	}

	protected void onTasksUpdated() {
		for (Listener listener : getListeners()) {
			listener.onUpdated(this);
		}
	}

	@Override
	public void onConfigUpdate(ConfigManager cm) {
		L.d("tasks configManagerDidUpdate");

		// Stored active tasks are loaded once, on the first config update, before checkTasks. New
		// device tasks can then merge with them or be ruled out by them.
		if (!mTasksLoadedFromDB) {
			addTasks(mDatabase.getActiveTasks());
			mTasksLoadedFromDB = true;
		}

		checkTasks();
	}

	@Override
	public void fetched(UpgradeManager mgr) {
		checkTasks();
	}

	@Override
	public void fetchedNew(UpgradeManager mgr) {
		checkTasks();
	}

	@Override
	public void failedFetching(UpgradeManager mgr, BunnyException error) {	 }
}
