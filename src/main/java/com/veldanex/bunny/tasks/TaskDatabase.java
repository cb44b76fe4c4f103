/*
 * Stores tasks in the SQLite "tasks" table through TaskDatabaseHelper and rebuilds Task objects
 * from its rows. getTask reads the task_type column and hands the cursor row to the matching Task
 * subclass constructor. getMostRecent and getActiveTasks run queries and pass each row through
 * getTask. Writing is delegated to Task.save with a writable database, either per task or as a
 * batch in one transaction.
 */
package com.veldanex.bunny.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veldanex.bunny.BunnyException;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;

public class TaskDatabase {
	/**
	 * Projection used by both queries; location_id is not in it, so cursors handed to getTask
	 * carry no location_id.
	 */
	private static String[] allColumns = {
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_TASK_ID,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_CREATED_AT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_UPDATED_AT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_ENTITY_ID,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_TASK_TYPE,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_LAST_RUN_AT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_FINISHED_AT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_RETRY_AT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_RUN_COUNT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_RESULT,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_ERROR_CODE,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_ERROR_MESSAGE,
		TaskDatabaseHelper.TaskEntry.COLUMN_NAME_PROPERTIES,
	};

	/**
	 * Passed to every Task constructor in getTask.
	 */
	private TaskManager mTaskManager;
	private TaskDatabaseHelper mHelper;

	public Task getTask(Cursor result) throws BunnyException {
		int colIndex;

		colIndex = result.getColumnIndex(TaskDatabaseHelper.TaskEntry.COLUMN_NAME_TASK_TYPE);
		// Only the type is read here; the chosen constructor reads the rest of the same row.
		int taskType = result.getInt(colIndex);

		switch (taskType) {
			case Task.TASK_TYPE_UPDATE_CONFIG:
				return new UpdateConfig(mTaskManager, result);
			case Task.TASK_TYPE_CHECK_MAIL:
				return new CheckMail(mTaskManager, result);
			case Task.TASK_TYPE_NOTE_SOFTWARE_VERSION:
				return new NoteSoftwareVersion(mTaskManager, result);
			case Task.TASK_TYPE_FETCH_EVENTS:
				return new FetchEvents(mTaskManager, result);
			case Task.TASK_TYPE_FETCH_LOG:
				return new FetchLog(mTaskManager, result);
			case Task.TASK_TYPE_UPGRADE_FIRMWARE:
				return new UpgradeFirmware(mTaskManager, result);
			case Task.TASK_TYPE_PROVISION:
				return new ProvisionDevice(mTaskManager, result);
			case Task.TASK_TYPE_DEPROVISION:
				return new DeprovisionDevice(mTaskManager, result);
			case Task.TASK_TYPE_CONFIGURE_WIFI:
				return new ConfigureWiFi(mTaskManager, result);
		}

		// Callers catch this. getActiveTasks skips the row and reads on.
		throw new BunnyException(1001, "unknown task type");
	}

	public TaskDatabase(TaskManager taskManager, Context context) {
		mTaskManager = taskManager;
		mHelper = new TaskDatabaseHelper(context);
	}

	public void saveTask(Task task) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Runs outside a transaction. TaskManager saves a new task through this method when it
		// needs the task to get an ID.
		task.save(db);
	}

	public void saveTasks(Collection<Task> tasks) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// All saves in the batch commit together. Any Throwable is logged and swallowed, and
		// because setTransactionSuccessful is then skipped, endTransaction rolls back every save
		// in the batch.
		db.beginTransaction();

		try {
			for (Task task : tasks) {
				task.save(db);
			}

			db.setTransactionSuccessful();
		} catch (Throwable t) {
			L.e(t, "error saving tasks");
		} finally {
			db.endTransaction();
		}
	}

	public Task getMostRecent(Task task) {
		SQLiteDatabase db = mHelper.getReadableDatabase();

		// Matches on entity and type. Sorting on last_run_at DESC with a limit of "1" returns the
		// latest run; entity_id is declared NOCASE, so the match ignores case.
		String selectionValues[] = {task.getEntityId(), Integer.toString(task.getType())};
		Cursor result = db.query(
			TaskDatabaseHelper.TaskEntry.TABLE_NAME, allColumns,
			TaskDatabaseHelper.TaskEntry.COLUMN_NAME_ENTITY_ID + " = ? AND " +
				TaskDatabaseHelper.TaskEntry.COLUMN_NAME_TASK_TYPE + " = ?",
			selectionValues, null, null, TaskDatabaseHelper.TaskEntry.COLUMN_NAME_LAST_RUN_AT + " DESC", "1");

		Task mostRecent = null;
		try {
			// Returns null when there is no matching row, and also when the row's type is unknown,
			// which is only logged.
			if (result.moveToNext()) {
				mostRecent = getTask(result);
			}
		} catch (BunnyException e) {
			L.e(e, "error fetching latest task");
		} finally {
			result.close();
		}

		return mostRecent;
	}

	public Collection<Task> getActiveTasks() {
		SQLiteDatabase db = mHelper.getReadableDatabase();

		// status "none" (0) and "failed" (3)
		String selectionValues[] = {
			Integer.toString(0),
			Integer.toString(3) };
		// Matches rows whose result column holds status 0 or 3.
		Cursor result = db.query(
			TaskDatabaseHelper.TaskEntry.TABLE_NAME, allColumns,
			TaskDatabaseHelper.TaskEntry.COLUMN_NAME_RESULT + " IN (?, ?)",
			selectionValues, null, null, null, null);

		ArrayList<Task> tasks = new ArrayList<Task>();
		try {
			while (result.moveToNext()) {
				// The inner try skips a row with an unknown type and goes on reading, so one bad
				// row does not hide the rest.
				try {
					Task task = getTask(result);
					tasks.add(task);
				} catch (BunnyException e) {
					L.e(e, "error fetching active tasks");
				}
			}
		} finally {
			result.close();
		}

		return tasks;
	}

	public void clearTaskDB() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Deletes every row but keeps the table and its indexes.
		db.delete(TaskDatabaseHelper.TaskEntry.TABLE_NAME, null, null);
	}

	public void dumpTaskDB() {
		SQLiteDatabase db = mHelper.getReadableDatabase();

		Cursor cursor = db.query(
			TaskDatabaseHelper.TaskEntry.TABLE_NAME, null, null, null, null, null, "task_id ASC");
		while (cursor.moveToNext()) {
		}
		cursor.close();
	}
}
