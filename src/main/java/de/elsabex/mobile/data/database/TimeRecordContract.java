/*
 * Defines the time record table, which holds one row per arrival and leaving pair, keyed by _ID
 * and linked through day_id to a day row's _date.
 */
package de.elsabex.mobile.data.database;

import android.provider.BaseColumns;

public final class TimeRecordContract {
    public TimeRecordContract() {}

    public static final String TABLE_NAME = "timerecords";

    public static abstract class TimeRecordEntry implements BaseColumns
    {
        public static final String DAY_ID = "day_id";
        public static final String ARRIVAL = "arrival";
        public static final String LEAVING = "leaving";
    }
    
    /**
     * With foreign keys on, each non-null day_id must match an existing _date, so a day row must
     * exist before its records are inserted, and its records must be removed before the day row is
     * deleted.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    TimeRecordEntry._ID + " INTEGER PRIMARY KEY," +
                    TimeRecordEntry.DAY_ID + " INTEGER," +
                    TimeRecordEntry.ARRIVAL + " INTEGER," +
                    TimeRecordEntry.LEAVING + " INTEGER," +
                    "FOREIGN KEY (" + TimeRecordEntry.DAY_ID + ")" +
                    " REFERENCES " + DayContract.TABLE_NAME + "(" + DayContract.DayEntry._DATE + "));";
    
    /**
     * Placeholders bind in the listed order: _ID, day_id, arrival, leaving.
     */
    public static final String SQL_INSERT_OR_REPLACE =
			"INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
					TimeRecordEntry._ID + ", " +
					TimeRecordEntry.DAY_ID + ", " +
					TimeRecordEntry.ARRIVAL + ", " +
					TimeRecordEntry.LEAVING + ") VALUES (?,?,?,?)";
}
