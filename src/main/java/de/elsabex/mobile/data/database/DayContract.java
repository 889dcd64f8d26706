/*
 * Holds the table name, column names and SQL text for the day table that DataProvider creates,
 * writes and reads, with one row per day keyed by its shifted date in milliseconds.
 */
package de.elsabex.mobile.data.database;

import android.provider.BaseColumns;

public final class DayContract {
	public DayContract() {}

	public static final String TABLE_NAME = "timedatasets";

	/**
	 * DayEntry inherits _ID from BaseColumns, but the table keys rows by _date and has no _ID
	 * column.
	 */
	public static abstract class DayEntry implements BaseColumns
	{
		public static final String _DATE = "_date";
		public static final String ARRIVAL = "arrival";
		public static final String LEAVING = "leaving";
		public static final String VERIFICATION = "verification";
		public static final String INTERRUPTSTART = "interruptstart";
		public static final String INTERRUPTEND = "interruptend";
		public static final String WORKINGHOURS = "workinghours";
		public static final String WORKBREAK = "workbreak";
		public static final String DETECTEDWORKINGHOURS = "detectedworkinghours";
		public static final String DETECTEDWORKBREAK = "detectedworkbreak";
		public static final String PRESENCE = "presence";
		public static final String NOTES = "notes";
	}
	
	/**
	 * _date as INTEGER PRIMARY KEY becomes the SQLite rowid, so at most one row exists per date,
	 * and all times and durations are INTEGER columns.
	 */
	public static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " (" +
					DayEntry._DATE + " INTEGER PRIMARY KEY," +
					DayEntry.ARRIVAL + " INTEGER," +
					DayEntry.LEAVING + " INTEGER," +
					DayEntry.VERIFICATION + " INTEGER," +
					DayEntry.INTERRUPTSTART + " INTEGER," +
					DayEntry.INTERRUPTEND + " INTEGER," +
					DayEntry.WORKINGHOURS + " INTEGER," +
					DayEntry.WORKBREAK + " INTEGER," +
					DayEntry.DETECTEDWORKINGHOURS + " INTEGER," +
					DayEntry.DETECTEDWORKBREAK + " INTEGER," +
					DayEntry.PRESENCE + " INTEGER," +
					DayEntry.NOTES + " TEXT);";
	
	/**
	 * Placeholders 1 to 12 follow this column list, and DataProvider.storeDays binds values by
	 * those positions.
	 */
	public static final String SQL_INSERT_OR_REPLACE =
			"INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
					DayEntry._DATE + ", " +
					DayEntry.ARRIVAL + ", " +
					DayEntry.LEAVING + ", " +
					DayEntry.VERIFICATION + ", " +
					DayEntry.INTERRUPTSTART + ", " +
					DayEntry.INTERRUPTEND + ", " +
					DayEntry.WORKINGHOURS + ", " +
					DayEntry.WORKBREAK + ", " +
					DayEntry.DETECTEDWORKINGHOURS + ", " +
					DayEntry.DETECTEDWORKBREAK + ", " +
					DayEntry.PRESENCE + ", " +
					DayEntry.NOTES + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
}
