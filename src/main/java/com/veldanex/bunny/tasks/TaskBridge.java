/*
 * A React Native module named "Tasks" that lets JavaScript list, cancel, retry and message tasks,
 * and that forwards task lifecycle changes as events. It gets its TaskManager from the
 * BunnyService connection callbacks and drops it again on disconnect or destroy, all under the
 * inherited write lock. Each promise method copies mTaskManager under the read lock and then uses
 * only that copy, so a disconnect in the middle cannot null it out. The TaskManager.Listener
 * callbacks each build a map holding task JSON and send it as an event.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class TaskBridge extends EventBridge implements BunnyService.Listener, TaskManager.Listener {
	/**
	 * Null until the service connects and again after a disconnect or destroy; read and written
	 * only while holding mLock.
	 */
	private TaskManager mTaskManager;

	public TaskBridge(ReactApplicationContext reactContext) {
		super(reactContext);

		// Registers this bridge as a BunnyService.Listener, so the connect and disconnect
		// callbacks below reach it.
		MainActivity.subscribe(this);
	}

	@Override
	public void onServiceConnected(BunnyService service) {
		mLock.writeLock().lock();
		mTaskManager = service.getTask();
		mTaskManager.subscribe(this);
		mLock.writeLock().unlock();
	}

	@Override
	public void onServiceDisconnected() {
		mLock.writeLock().lock();
		// Unlike onDestroy there is no null check here, so this relies on onServiceConnected
		// having run first.
		mTaskManager.unsubscribe(this);
		mTaskManager = null;
		mLock.writeLock().unlock();

	}

	@Override
	public void onDestroy() {
		L.d("TaskBridge.onDestroy");
		super.onDestroy();

		mLock.writeLock().lock();
		// The null check covers a destroy that comes after a disconnect has already cleared the
		// manager.
		if (mTaskManager != null) {
			mTaskManager.unsubscribe(this);
			mTaskManager = null;
		}
		mLock.writeLock().unlock();
	}

	@Override
	public String getName() {
		return "Tasks";
	}

	@Override
	public Map<String, Object> getConstants() {
		// Exposes the Task type and status codes under names JavaScript can compare against, for
		// example the status in task JSON against taskStatusFailed.
		Map<String, Object> constants = new HashMap<>();

		constants.put("taskTypeUnknown", Task.TASK_TYPE_UNKNOWN);
		constants.put("taskTypeUpdateConfig", Task.TASK_TYPE_UPDATE_CONFIG);
		constants.put("taskTypeUpgradeFirmware", Task.TASK_TYPE_UPGRADE_FIRMWARE);
		constants.put("taskTypeProvisionDevice", Task.TASK_TYPE_PROVISION);
		constants.put("taskTypeDeprovisionDevice", Task.TASK_TYPE_DEPROVISION);
		constants.put("taskTypeCheckMail", Task.TASK_TYPE_CHECK_MAIL);
		constants.put("taskTypeNoteSoftwareVersion", Task.TASK_TYPE_NOTE_SOFTWARE_VERSION);
		constants.put("taskTypeFetchEvents", Task.TASK_TYPE_FETCH_EVENTS);
		constants.put("taskTypeFetchLog", Task.TASK_TYPE_FETCH_LOG);
		constants.put("taskTypeConfigureWiFi", Task.TASK_TYPE_CONFIGURE_WIFI);

		constants.put("taskStatusNone", Task.TASK_STATUS_NONE);
		constants.put("taskStatusExecuting", Task.TASK_STATUS_EXECUTING);
		constants.put("taskStatusWaitingForDevice", Task.TASK_STATUS_WAITING_FOR_DEVICE);
		constants.put("taskStatusFailed", Task.TASK_STATUS_FAILED);
		constants.put("taskStatusSucceeded", Task.TASK_STATUS_SUCCEEDED);
		constants.put("taskStatusPended", Task.TASK_STATUS_PENDED);

		return constants;
	}

	@ReactMethod
	public void get(final Promise promise) {
		mLock.readLock().lock();
		// Snapshot of the field, so the lock is not held while tasks are converted to JSON.
		TaskManager taskManager = mTaskManager;
		mLock.readLock().unlock();

		WritableMap results = new WritableNativeMap();

		if (taskManager != null) {
			for (Task task : taskManager.getTasks()) {
				// Keys are the decimal task ID, so task 42 becomes "42"; with no manager connected
				// the promise resolves with an empty map.
				results.putMap(Long.toString(task.mID), task.toJSON());
			}
		}

		promise.resolve(results);
	}

	@ReactMethod
	public void cancel(String taskID, final Promise promise) {
		mLock.readLock().lock();
		TaskManager taskManager = mTaskManager;
		mLock.readLock().unlock();

		WritableMap results = new WritableNativeMap();

		if (taskManager != null) {
			// A taskID that is not a decimal number makes Long.parseLong throw before the promise
			// is settled.
			Task task = taskManager.getTask(Long.parseLong(taskID));
			if (task == null) {
				// Code 1001 marks an unknown task ID; the promise is rejected and nothing is
				// resolved.
				new BunnyException(1001, "unknown task id: %s", new Object[]{taskID}).reject(promise);
				return;
			}

			L.i("TaskBridge canceling task: %s", taskID);
			task.cancel();

			// The JSON is taken after cancel, so the caller sees the task's state after
			// cancelling.
			results.putMap("task", task.toJSON());
		}

		promise.resolve(results);
	}

	@ReactMethod
	public void sendMessage(String taskID, ReadableMap message, final Promise promise) {
		L.i("TaskBridge.sendMessage: %s %s", taskID, message.toString());

		mLock.readLock().lock();
		TaskManager taskManager = mTaskManager;
		mLock.readLock().unlock();

		// The promise is settled later by the callback, not by this method. Without a connected
		// service no task is known.
		Task task = taskManager != null ? taskManager.getTask(Long.parseLong(taskID)) : null;
		if (task == null) {
			new BunnyException(1001, "unknown task id: %s", new Object[]{taskID}).reject(promise);
			return;
		}

		// The callback settles the promise: with the task's result on success, or as a rejection
		// with the task's exception on failure.
		task.sendMessage(message, new Task.Callback() {
			@Override
			public void onSuccess(JSONSerializer result) {
				L.d("Sent message to task");
				promise.resolve(result);
			}

			@Override
			public void onFailure(BunnyException exception) {
				L.w("Failed to send message to task");
				exception.reject(promise);
			}
		});
	}

	@ReactMethod
	public void retry(String taskID, final Promise promise) {
		mLock.readLock().lock();
		TaskManager taskManager = mTaskManager;
		mLock.readLock().unlock();

		WritableMap results = new WritableNativeMap();

		if (taskManager != null) {
			Task task = taskManager.getTask(Long.parseLong(taskID));
			if (task == null) {
				new BunnyException(1001, "unknown task id: %s", new Object[]{taskID}).reject(promise);
				return;
			}

			// retryTask calls task.retry and then asks the runner to run tasks, so the task may
			// start again right away.
			taskManager.retryTask(task);

			results.putMap("task", task.toJSON());
		}

		promise.resolve(results);
	}

	@Override
	public void onCreated(TaskManager taskManager, Task task) {
		WritableMap info = new WritableNativeMap();

		info.putMap("task", task.toJSON());

		sendEvent("taskCreated", info);
	}

	@Override
	public void onStarted(TaskManager taskManager, Task task) {
		WritableMap info = new WritableNativeMap();

		info.putMap("task", task.toJSON());

		sendEvent("taskStarted", info);
	}

	@Override
	public void onCompleted(TaskManager taskManager, Task task, TaskResult result, Task followup) {
		WritableMap info = new WritableNativeMap();

		// The "error", "result" and "followup" keys are present only when they are non-null;
		// "task" is always set.
		if (result.exception != null) {
			info.putMap("error", result.exception.toJSON());
		}

		info.putMap("task", task.toJSON());

		if (result.result != null) {
			info.putMap("result", result.result.toJSON());
		}

		if (followup != null) {
			info.putMap("followup", followup.toJSON());
		}

		sendEvent("taskCompleted", info);
	}

	@Override
	public void onUpdated(TaskManager taskManager, Task task) {
		WritableMap info = new WritableNativeMap();

		info.putMap("task", task.toJSON());

		sendEvent("taskUpdated", info);
	}

	@Override
	public void onUpdated(TaskManager taskManager) {
		WritableMap info = new WritableNativeMap();

		WritableMap taskMap = new WritableNativeMap();

		for (Task task : taskManager.getTasks()) {
			taskMap.putMap(Long.toString(task.mID), task.toJSON());
		}

		info.putMap("tasks", taskMap);

		sendEvent("tasksUpdated", info);
	}
}
