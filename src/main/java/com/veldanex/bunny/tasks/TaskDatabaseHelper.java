/*
 * Opens and creates the SQLite file Tasks.db at schema version 1 for the task store. onCreate runs
 * the table and index statements in order. onUpgrade drops the table and rebuilds it, so any
 * version increase discards all stored tasks. TaskEntry names the table and its columns, and put()
 * writes a nullable Date as epoch milliseconds or SQL NULL.
 */
package com.veldanex.bunny.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class TaskDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The table statement must come before the index statements, which refer to it. IF NOT EXISTS
	 * lets the statements run again. task_id as INTEGER PRIMARY KEY is SQLite's rowid alias, so a
	 * row inserted without an ID gets one assigned. entity_id and location_id are NOT NULL, so an
	 * insert with either missing fails.
	 */
	private static final String[] SQL_CREATE_TABLES = {
		"CREATE TABLE IF NOT EXISTS " + TaskEntry.TABLE_NAME + "  (" +
			"    " + TaskEntry.COLUMN_NAME_TASK_ID + " INTEGER PRIMARY KEY," +
			"    " + TaskEntry.COLUMN_NAME_CREATED_AT + " INTEGER," +
			"    " + TaskEntry.COLUMN_NAME_UPDATED_AT + " INTEGER," +
			"    " + TaskEntry.COLUMN_NAME_ENTITY_ID + " TEXT COLLATE NOCASE NOT NULL," +
			"    " + TaskEntry.COLUMN_NAME_LOCATION_ID + " TEXT COLLATE NOCASE NOT NULL," +
			"    " + TaskEntry.COLUMN_NAME_TASK_TYPE + " INTEGER," +
			"    " + TaskEntry.COLUMN_NAME_LAST_RUN_AT + " INTEGER," +
			"    " + TaskEntry.COLUMN_NAME_FINISHED_AT + " INTEGER," +
			"    " + TaskEntry.COLUMN_NAME_RETRY_AT + " INTEGER," +
			"   " + TaskEntry.COLUMN_NAME_RUN_COUNT + " INTEGER," +
			"   " + TaskEntry.COLUMN_NAME_RESULT + " INTEGER," +
			"   " + TaskEntry.COLUMN_NAME_ERROR_CODE + " INTEGER," +
			"   " + TaskEntry.COLUMN_NAME_ERROR_MESSAGE + " TEXT," +
			"   " + TaskEntry.COLUMN_NAME_PROPERTIES + " TEXT" +
			" )",
		"CREATE INDEX IF NOT EXISTS tasks_ix_entity_id ON " + TaskEntry.TABLE_NAME + "(" +
			TaskEntry.COLUMN_NAME_ENTITY_ID + ", " +
			TaskEntry.COLUMN_NAME_TASK_TYPE + ", " +
			TaskEntry.COLUMN_NAME_LAST_RUN_AT + ")",
		"CREATE INDEX IF NOT EXISTS tasks_ix_location_id ON " + TaskEntry.TABLE_NAME + "(" +
			TaskEntry.COLUMN_NAME_LOCATION_ID + ")",
	};
	/**
	 * In SQLite, dropping the table also drops both indexes, so onCreate can recreate them.
	 */
	private static final String SQL_DELETE_TABLES = "DROP TABLE IF EXISTS " + TaskEntry.TABLE_NAME;

	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "Tasks.db";

	/**
	 * Stores time as milliseconds since the epoch; for example, a Date one second after the epoch
	 * is stored as 1000, and a null Date is stored as NULL.
	 */
	public static void put(ContentValues values, String field, Date value) {
		if (value != null) {
			values.put(field, value.getTime());
		} else {
			values.putNull(field);
		}
	}

	public TaskDatabaseHelper(Context context) {
		// A null factory means the default cursor type is used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public TaskDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : SQL_CREATE_TABLES) {
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// discard the data and start over
		db.execSQL(SQL_DELETE_TABLES);

		// For example, raising DATABASE_VERSION to 2 makes an existing installation lose every
		// stored task, pending ones included.
		onCreate(db);
	}

	public static class TaskEntry {
		public static final String TABLE_NAME = "tasks";
		public static final String COLUMN_NAME_TASK_ID = "task_id";		// INTEGER
		public static final String COLUMN_NAME_CREATED_AT = "created_at";		// INTEGER
		public static final String COLUMN_NAME_UPDATED_AT = "updated_at";		// INTEGER
		public static final String COLUMN_NAME_ENTITY_ID = "entity_id";		// TEXT
		public static final String COLUMN_NAME_LOCATION_ID = "location_id";		// TEXT
		public static final String COLUMN_NAME_TASK_TYPE = "task_type";		// INTEGER
		public static final String COLUMN_NAME_LAST_RUN_AT = "last_run_at";		// INTEGER
		public static final String COLUMN_NAME_FINISHED_AT = "finished_at";		// INTEGER
		public static final String COLUMN_NAME_RETRY_AT = "retry_at";		// INTEGER
		public static final String COLUMN_NAME_RUN_COUNT = "run_count";		// INTEGER
		/**
		 * Holds the task status code; TaskDatabase.getActiveTasks selects on values 0 and 3 of
		 * this column.
		 */
		public static final String COLUMN_NAME_RESULT = "result";		// INTEGER
		public static final String COLUMN_NAME_ERROR_CODE = "error_code";	// INTEGER
		public static final String COLUMN_NAME_ERROR_MESSAGE = "error_message";	// TEXT
		public static final String COLUMN_NAME_PROPERTIES = "properties";		// TEXT
	}
}
