/*
 * Stores tracked work days and their time records in a local SQLite database and rebuilds Day
 * objects from it. Each day is one row keyed by its date in milliseconds plus the default zone's
 * raw offset. Its time records live in a second table that points at that key, so every write and
 * read applies the same shift before touching either table. Writing a day replaces its row, then
 * deletes and reinserts its time records. Reading falls back to preference defaults for working
 * hours and break when a date has no row, and every read path derives the workday flag from the
 * stored weekday settings.
 */
package de.elsabex.mobile.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DataProvider extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, with the stored
	 * version as oldVersion, so each new schema step there must be guarded by the version it
	 * introduces.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "timedata.db";
	
	public DataProvider(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		getWritableDatabase().execSQL("PRAGMA foreign_keys=ON;"); // Enable foreign key relationships
	}

	/**
	 * Runs only when no database file exists yet and builds both tables at the latest schema, so
	 * none of the onUpgrade steps apply to it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DayContract.SQL_CREATE_TABLE);
		db.execSQL(TimeRecordContract.SQL_CREATE_TABLE);
	}

	/**
	 * Applies each schema step whose version lies above oldVersion and at or below currentVersion,
	 * in ascending order; for example an upgrade from 8 to 11 runs only the steps for 9, 10 and
	 * 11, while one from 6 to 11 runs all five.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion)
	{
		if (oldVersion < 7 && currentVersion > 6)
		{
			// Shift stored dates by the raw time zone offset
			int rawOffsetToUTC = TimeZone.getDefault().getRawOffset();
			// Adds the raw offset to every existing key so old rows match the shift that the read
			// and write methods apply; with a raw offset of 3600000 a stored 0 becomes 3600000.
			db.execSQL("UPDATE " + DayContract.TABLE_NAME + " SET " + DayContract.DayEntry._DATE + " = " + DayContract.DayEntry._DATE + " +" + Integer.toString(rawOffsetToUTC));
		
			// The DEFAULT clause gives existing rows 0 in both new interruption columns.
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.INTERRUPTSTART + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.INTERRUPTEND + " INTEGER DEFAULT 0");
		}
        
		if (oldVersion < 8 && currentVersion > 7)
		{
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.NOTES + " TEXT");
		}
		
		if (oldVersion < 9 && currentVersion > 8)
		{
			// No default is given, so existing rows hold NULL in the verification column.
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.VERIFICATION + " INTEGER");
		}
		
		if (oldVersion < 10 && currentVersion > 9)
		{
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.DETECTEDWORKINGHOURS + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + DayContract.TABLE_NAME + " ADD COLUMN " + DayContract.DayEntry.DETECTEDWORKBREAK + " INTEGER DEFAULT 0");
		}
        
		if (oldVersion < 11 && currentVersion > 10)
		{
			// Existing days start with no time records after this step.
			db.execSQL(TimeRecordContract.SQL_CREATE_TABLE);
		}
	}
    
	/**
	 * Writes one day and then replaces its time records; the day row must come first because, with
	 * foreign keys on, each record's day_id has to match an existing day key. Every Date and
	 * TimeSpan field is dereferenced and so must be non-null, while mNotes may be null.
	 */
	public void storeDay(Day day)
	{
		/*
		 * All dates are stored as milliseconds shifted by the raw time zone offset.
		 */
		long dateInUTC = day.mDate.getTime() + TimeZone.getDefault().getRawOffset();
        
		// Worked example: with a raw offset of 3600000 ms, a date at 0 ms is stored under key
		// 3600000, while the arrival, leaving and interruption times below are stored unshifted.
		ContentValues values = new ContentValues();
		values.put(DayContract.DayEntry._DATE, dateInUTC);
		values.put(DayContract.DayEntry.ARRIVAL, day.mArrivalTime.getTime());
		values.put(DayContract.DayEntry.LEAVING, day.mLeavingTime.getTime());
		// Enum ordinals are stored, so reordering the Verification or Presence constants changes
		// how existing rows read back.
		values.put(DayContract.DayEntry.VERIFICATION, day.mDayVerification.ordinal());
		values.put(DayContract.DayEntry.INTERRUPTSTART, day.mAbsenceStart.getTime());
		values.put(DayContract.DayEntry.INTERRUPTEND, day.mAbsenceEnd.getTime());
		values.put(DayContract.DayEntry.WORKINGHOURS, day.mWorkingHours.Ticks());
		values.put(DayContract.DayEntry.WORKBREAK, day.mWorkBreak.Ticks());
		values.put(DayContract.DayEntry.DETECTEDWORKINGHOURS, day.mDetectedWorkingHours.Ticks());
		values.put(DayContract.DayEntry.DETECTEDWORKBREAK, day.mDetectedWorkBreak.Ticks());
		values.put(DayContract.DayEntry.PRESENCE, day.mDayPresence.ordinal());
		values.put(DayContract.DayEntry.NOTES, day.mNotes);
        
		SQLiteDatabase db = getWritableDatabase();
		// replace acts as INSERT OR REPLACE on the _date primary key, so storing the same date
		// twice overwrites the row; it returns -1 on failure, which is turned into an exception
		// here.
		if (db.replace(DayContract.TABLE_NAME, null, values) < 0)
		{
			throw new SQLException("Failed to insert/replace row into " + DayContract.TABLE_NAME);
		}
		
		storeTimeRecords4Day(day);
	}
	
	/**
	 * Writes many days in one transaction with one compiled statement. storeTimeRecords4Day opens
	 * its own transaction, which nests inside this one, so nothing commits until the outer
	 * endTransaction, and an exception on any day rolls the whole batch back.
	 */
	public void storeDays(List<Day> days)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		// The statement is compiled before the try, so the finally block always has one to close.
		SQLiteStatement st = db.compileStatement(DayContract.SQL_INSERT_OR_REPLACE);
		
		try
		{
			db.beginTransaction();
			for(Day day : days)
			{
				/*
				 * All dates are stored as milliseconds shifted by the raw time zone offset.
				 */
				long dateInUTC = day.mDate.getTime() + TimeZone.getDefault().getRawOffset();
		        
				ContentValues values = new ContentValues();
				values.put(DayContract.DayEntry._DATE, dateInUTC);
				values.put(DayContract.DayEntry.ARRIVAL, day.mArrivalTime.getTime());
				values.put(DayContract.DayEntry.LEAVING, day.mLeavingTime.getTime());
				values.put(DayContract.DayEntry.VERIFICATION, day.mDayVerification.ordinal());
				values.put(DayContract.DayEntry.INTERRUPTSTART, day.mAbsenceStart.getTime());
				values.put(DayContract.DayEntry.INTERRUPTEND, day.mAbsenceEnd.getTime());
				values.put(DayContract.DayEntry.WORKINGHOURS, day.mWorkingHours.Ticks());
				values.put(DayContract.DayEntry.WORKBREAK, day.mWorkBreak.Ticks());
				values.put(DayContract.DayEntry.DETECTEDWORKINGHOURS, day.mDetectedWorkingHours.Ticks());
				values.put(DayContract.DayEntry.DETECTEDWORKBREAK, day.mDetectedWorkBreak.Ticks());
				values.put(DayContract.DayEntry.PRESENCE, day.mDayPresence.ordinal());
				values.put(DayContract.DayEntry.NOTES, day.mNotes);
				
				// bindString does not accept null, so missing notes are stored as an empty string
				// here, whereas storeDay stores NULL.
				if(values.getAsString(DayContract.DayEntry.NOTES)== null)
				{
					values.put(DayContract.DayEntry.NOTES, "");
				}
		        
				st.clearBindings();
				// Bind indexes 1 to 12 follow the column order of
				// DayContract.SQL_INSERT_OR_REPLACE, so changing one requires changing the other.
				st.bindLong(1, values.getAsLong(DayContract.DayEntry._DATE));
				st.bindLong(2, values.getAsLong(DayContract.DayEntry.ARRIVAL));
				st.bindLong(3, values.getAsLong(DayContract.DayEntry.LEAVING));
				st.bindLong(4, values.getAsInteger(DayContract.DayEntry.VERIFICATION));
				st.bindLong(5, values.getAsLong(DayContract.DayEntry.INTERRUPTSTART));
				st.bindLong(6, values.getAsLong(DayContract.DayEntry.INTERRUPTEND));
				st.bindLong(7, values.getAsLong(DayContract.DayEntry.WORKINGHOURS));
				st.bindLong(8, values.getAsLong(DayContract.DayEntry.WORKBREAK));
				st.bindLong(9, values.getAsLong(DayContract.DayEntry.DETECTEDWORKINGHOURS));
				st.bindLong(10, values.getAsLong(DayContract.DayEntry.DETECTEDWORKBREAK));
				st.bindLong(11, values.getAsInteger(DayContract.DayEntry.PRESENCE));
				st.bindString(12, values.getAsString(DayContract.DayEntry.NOTES));
				
				st.executeInsert();
				
				storeTimeRecords4Day(day);
			}
			
			// Only this call makes endTransaction commit; if any step above throws, it is skipped
			// and the finally block rolls everything back.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			st.close();
		}
	}
	
	/**
	 * Replaces a day's time records by deleting every row whose day_id equals the shifted date and
	 * then inserting each entry of day.mTimeRecords. An empty list leaves the day with no records.
	 */
	public void storeTimeRecords4Day(Day day)
	{
		long dateInUTC = day.mDate.getTime() + TimeZone.getDefault().getRawOffset();
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(TimeRecordContract.TABLE_NAME, TimeRecordContract.TimeRecordEntry.DAY_ID + "=?", new String[] { String.valueOf(dateInUTC) });
		
		if(day.mTimeRecords.size() > 0)
		{
			SQLiteStatement st = db.compileStatement(TimeRecordContract.SQL_INSERT_OR_REPLACE);
			
			try
			{
				db.beginTransaction();
				for(TimeRecord timeRecord : day.mTimeRecords)
				{
					/*
					 * All dates are stored as milliseconds shifted by the raw time zone offset.
					 */
					long idInUTC = timeRecord.mArrivalTime.getTime() + TimeZone.getDefault().getRawOffset();
					
					ContentValues timeRecordValues = new ContentValues();
					// The record key is its arrival time shifted like the day key, so two records
					// with the same arrival time end up as one row through INSERT OR REPLACE, and
					// the later one wins.
					timeRecordValues.put(TimeRecordContract.TimeRecordEntry._ID, idInUTC);
					timeRecordValues.put(TimeRecordContract.TimeRecordEntry.DAY_ID, dateInUTC);
					// Arrival and leaving are stored unshifted; only the id and day_id carry the
					// shift.
					timeRecordValues.put(TimeRecordContract.TimeRecordEntry.ARRIVAL, timeRecord.mArrivalTime.getTime());
					timeRecordValues.put(TimeRecordContract.TimeRecordEntry.LEAVING, timeRecord.mLeavingTime.getTime());
					
					st.clearBindings();
					st.bindLong(1, timeRecordValues.getAsLong(TimeRecordContract.TimeRecordEntry._ID));
					st.bindLong(2, timeRecordValues.getAsLong(TimeRecordContract.TimeRecordEntry.DAY_ID));
					st.bindLong(3, timeRecordValues.getAsLong(TimeRecordContract.TimeRecordEntry.ARRIVAL));
					st.bindLong(4, timeRecordValues.getAsLong(TimeRecordContract.TimeRecordEntry.LEAVING));
					
					st.executeInsert();
				}
				
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				st.close();
			}
		}
	}
    
	/**
	 * Removes the stored day and its records for the given date; a date with no row deletes
	 * nothing.
	 */
	public void deleteDay(Date date)
	{
		/*
		 * All dates are stored as milliseconds shifted by the raw time zone offset.
		 */
		long dateInUTC = date.getTime() + TimeZone.getDefault().getRawOffset();
        
		SQLiteDatabase db = getWritableDatabase();
		
		// Records go first because, with foreign keys on, deleting the day row while records still
		// reference it would fail.
		db.delete(TimeRecordContract.TABLE_NAME, TimeRecordContract.TimeRecordEntry.DAY_ID + "=?", new String[] { String.valueOf(dateInUTC) });
		
		db.delete(DayContract.TABLE_NAME, DayContract.DayEntry._DATE + "=?", new String[] { String.valueOf(dateInUTC) });
		
	}
    
	/**
	 * Always returns a Day for the date, even when no row is stored; in that case working hours
	 * and break come from preferences and the other fields keep what the Day constructor sets.
	 */
	public Day getDay(Date date)
	{
		/*
		 * All dates are stored as milliseconds shifted by the raw time zone offset.
		 */
		long dateInUTC = date.getTime() + TimeZone.getDefault().getRawOffset();
        
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(DayContract.TABLE_NAME, null, DayContract.DayEntry._DATE + "=?", new String[] { String.valueOf(dateInUTC) }, null, null, null);
        
		Day day = new Day(date);
		// Time records are read by the same shifted key whether or not the day row exists.
		day.mTimeRecords = getTimeRecordsForDay(day);
		
		try
		{
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
			{
				day.mArrivalTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.ARRIVAL)));
				day.mLeavingTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.LEAVING)));
				// Stored ordinals index straight into values(), so they must lie within the enum's
				// range.
				day.mDayVerification = Verification.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.VERIFICATION))];
				day.mAbsenceStart = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTSTART)));
				day.mAbsenceEnd = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTEND)));
				day.mWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKINGHOURS)));
				day.mWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKBREAK)));
				day.mDetectedWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKINGHOURS)));
				day.mDetectedWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKBREAK)));
				day.mDayPresence = Presence.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.PRESENCE))];
				day.mNotes = cursor.getString(cursor.getColumnIndex(DayContract.DayEntry.NOTES));
			}
			else
			{
				day.mWorkingHours = PreferenceProvider.getWorkingHours(day.mDate);
				day.mWorkBreak = PreferenceProvider.getWorkBreak(day.mDate);
			}
			
			/*
			 * Calendar.DAY_OF_WEEK starts with 1 = SUNDAY, so to convert to our representation
			 * Calendar.DAY_OF_WEEK need to be normalized to firstDayOfWeek
			 */
			Calendar cal = Calendar.getInstance();
			cal.setTime(day.mDate);
			// Worked example: if the week starts on Monday (2), Monday gives (2+7-2)%7 = 0 and
			// Sunday (1) gives (1+7-2)%7 = 6, so the index runs 0 to 6 from the locale's first
			// weekday; the added 7 keeps the value positive before the modulo.
			int currentDayOfWeek = ((cal.get(Calendar.DAY_OF_WEEK) + 7) - cal.getFirstDayOfWeek()) % 7;
			// mWorkdays needs at least seven entries, ordered from the locale's first weekday.
			day.mIsWorkday = PreferenceProvider.mStoredTimeSettings.mWorkdays[currentDayOfWeek];
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return day;
	}
    
	/**
	 * Returns one Day per calendar day from the earlier to the later date inclusive, each filled
	 * from preferences and then overwritten by any stored row that maps back to its key. For
	 * example, Monday to Wednesday yields three days even if only Tuesday is stored.
	 */
	public List<Day> getDays(Date from, Date to)
	{
		// Passing the dates in either order gives the same range.
		Date fromDate = from.getTime() > to.getTime() ? to : from; // Swap dates if needed
		Date toDate = from.getTime() > to.getTime() ? from : to;
		
		Map<Date, Day> days = new TreeMap<Date, Day>(); // sorted by date
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(fromDate);
		// Calendar.add on DAY_OF_MONTH keeps the starting clock time each day, even when a local
		// day is not exactly 24 hours long.
		while(cal.getTime().getTime() <= toDate.getTime())
		{
			Day day = new Day(cal.getTime());
			day.mWorkingHours = PreferenceProvider.getWorkingHours(day.mDate);
			day.mWorkBreak = PreferenceProvider.getWorkBreak(day.mDate);
			cal.setTime(day.mDate);
			int currentDayOfWeek = ((cal.get(Calendar.DAY_OF_WEEK) + 7) - cal.getFirstDayOfWeek()) % 7;
			day.mIsWorkday = PreferenceProvider.mStoredTimeSettings.mWorkdays[currentDayOfWeek];
			
			days.put(day.mDate, day);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		/*
		 * All dates are stored as milliseconds shifted by the raw time zone offset.
		 */
		long fromUTC = fromDate.getTime() + TimeZone.getDefault().getRawOffset();
		// BETWEEN is inclusive on both ends, and both bounds use the same shift as the stored
		// keys.
		long toUTC = toDate.getTime() + TimeZone.getDefault().getRawOffset();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(DayContract.TABLE_NAME, null, DayContract.DayEntry._DATE + " BETWEEN ? AND ?", new String[] { String.valueOf(fromUTC), String.valueOf(toUTC) }, null, null, DayContract.DayEntry._DATE);
		
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					long dateInUTC = cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry._DATE));
					// Undoing the shift restores the Date the key was built from, which the
					// exact-match map lookup below needs.
					long dateInCurrent = dateInUTC - TimeZone.getDefault().getRawOffset();
					Date date = new Date(dateInCurrent);
					
					Day day = days.get(date);
					
					// A row whose date is not exactly one of the generated keys, such as one at a
					// different time of day, is skipped.
					if (day != null)
					{
						// Time records are loaded only for days that have a stored row.
						day.mTimeRecords = getTimeRecordsForDay(day);
						day.mArrivalTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.ARRIVAL)));
						day.mLeavingTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.LEAVING)));
						day.mDayVerification = Verification.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.VERIFICATION))];
						day.mAbsenceStart = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTSTART)));
						day.mAbsenceEnd = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTEND)));
						day.mWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKINGHOURS)));
						day.mWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKBREAK)));
						day.mDetectedWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKINGHOURS)));
						day.mDetectedWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKBREAK)));
						day.mDayPresence = Presence.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.PRESENCE))];
						day.mNotes = cursor.getString(cursor.getColumnIndex(DayContract.DayEntry.NOTES));
						
						days.put(date, day);
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		// The TreeMap yields its values in ascending date order.
		return new ArrayList<Day>(days.values());
	}
	
	/**
	 * Returns every stored day with no range and no preference defaults; the query has no ORDER
	 * BY, so the list keeps whatever order SQLite returns.
	 */
	public List<Day> getDays()
	{
		List<Day> days = new ArrayList<Day>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(DayContract.TABLE_NAME, null, null, null, null, null, null);
		
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					long dateInUTC = cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry._DATE));
					long dateInCurrent = dateInUTC - TimeZone.getDefault().getRawOffset();
					
					Day day = new Day(new Date(dateInCurrent));
					// Each row runs a separate time record query, so N stored days cost N+1
					// queries.
					day.mTimeRecords = getTimeRecordsForDay(day);
					day.mArrivalTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.ARRIVAL)));
					day.mLeavingTime = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.LEAVING)));
					day.mDayVerification = Verification.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.VERIFICATION))];
					day.mAbsenceStart = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTSTART)));
					day.mAbsenceEnd = new Date(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.INTERRUPTEND)));
					day.mWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKINGHOURS)));
					day.mWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.WORKBREAK)));
					day.mDetectedWorkingHours = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKINGHOURS)));
					day.mDetectedWorkBreak = TimeSpan.FromTicks(cursor.getLong(cursor.getColumnIndex(DayContract.DayEntry.DETECTEDWORKBREAK)));
					day.mDayPresence = Presence.values()[cursor.getInt(cursor.getColumnIndex(DayContract.DayEntry.PRESENCE))];
					day.mNotes = cursor.getString(cursor.getColumnIndex(DayContract.DayEntry.NOTES));
					
					/*
					 * Calendar.DAY_OF_WEEK starts with 1 = SUNDAY, so to convert to our representation
					 * Calendar.DAY_OF_WEEK need to be normalized to firstDayOfWeek
					 */
					Calendar cal = Calendar.getInstance();
					cal.setTime(day.mDate);
					int currentDayOfWeek = ((cal.get(Calendar.DAY_OF_WEEK) + 7) - cal.getFirstDayOfWeek()) % 7;
					day.mIsWorkday = PreferenceProvider.mStoredTimeSettings.mWorkdays[currentDayOfWeek];
					
					days.add(day);
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		return days;
	}
	
	/**
	 * Reads the records whose day_id matches the day's shifted date, ordered by _ID, which is the
	 * shifted arrival time, so they come back in arrival order; no match gives an empty list.
	 */
	private List<TimeRecord> getTimeRecordsForDay(Day day)
	{
		long dateInUTC = day.mDate.getTime() + TimeZone.getDefault().getRawOffset();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TimeRecordContract.TABLE_NAME, null, TimeRecordContract.TimeRecordEntry.DAY_ID + "=?", new String[] { String.valueOf(dateInUTC) }, null, null, TimeRecordContract.TimeRecordEntry._ID);
		
		List<TimeRecord> timeRecords = new ArrayList<TimeRecord>(cursor.getCount());
		
		if (cursor != null)
		{
			try
			{
				if(cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						// Arrival and leaving were stored unshifted, so they are read back
						// directly.
						TimeRecord timeRecord = new TimeRecord(new Date(cursor.getLong(cursor.getColumnIndex(TimeRecordContract.TimeRecordEntry.ARRIVAL))), new Date(cursor.getLong(cursor.getColumnIndex(TimeRecordContract.TimeRecordEntry.LEAVING))));
						timeRecords.add(timeRecord);
					}
					
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		
		return timeRecords;
	}
}
