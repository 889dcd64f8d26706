/*
 * Holds the app's settings in the default SharedPreferences and offers them through static getters
 * and store methods, falling back to built-in defaults when a key is missing or holds the wrong
 * type. setContext must run first. It binds the preferences and caches the per-weekday time table
 * and the workplace list. getWorkingHours, getWorkBreak and the workplace-detection filters then
 * read those caches, not storage. Scalar settings pass through small typed helpers that catch read
 * errors. The two settings objects are stored as Java-serialized, Base64-encoded strings and are
 * rebuilt with defaults when absent or unreadable.
 */
package de.elsabex.mobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import de.elsabex.mobile.data.TimeSettings;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.data.WorkplaceSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class PreferenceProvider
{
	/**
	 * Set once by setContext; every getter and store method goes through it, so none of them can
	 * work before setContext has run.
	 */
	static SharedPreferences mPreferences;
	static Context mContext;

	/**
	 * Cache filled by setContext from readTimeSettings; its map is keyed 0 to 6 by weekday,
	 * counted from the locale's first day of the week, and each entry is a pair of milliseconds.
	 */
	public static TimeSettings		mStoredTimeSettings;
	/**
	 * Cache filled by setContext from readWorkplaceSettings and scanned by the three detection
	 * filters.
	 */
	public static WorkplaceSettings mStoredWorkplaceSettings;

	//
	// Internal state
	//
	public static final String BACKUP_DATE                  = "BackupService.BackupDate";
	public static final String CURRENT_RINGER_MODE          = "ElsaBexService.CurrentRingerMode";
	public static final String PENDING_LOCATION_TRANSITION  = "Location.PendingTransition";
	public static final String PENDING_LOCATION_TRANSITION_DATE  = "Location.PendingTransitionDate";
	public static final String PENDING_LOCATION_TRANSITION_WORKPLACE  = "Location.PendingTransitionWorkplace";
	public static final String RAISED_LOCATION_TRANSITION   = "Location.RaisedTransition";
	public static final String WIFI_LOCATION_WORKPLACE = "Wifi.LocationWorkplace";
	public static final String RAISED_ALERT					= "Alarm.RaisedAlert";
	public static final String SERVICE_DATE                 = "ElsaBexService.Date";
	public static final String SERVICE_STATE                = "ElsaBexService.State";
	public static final String SERVICE_STOP                 = "ElsaBexService.Stop";
	public static final String SERVICE_START                = "ElsaBexService.Start";

	//
	// Work hours/flextime settings
	public static final String TIME_SETTINGS                = "timesettings";
	/**
	 * Read through getLong as milliseconds, so it must be written with the long overload of
	 * storePreference; a value stored as another type makes getLong throw, which the helper
	 * catches and answers with the default.
	 */
	public static final String MAX_WORKTIME                 = "timesettings_max_worktime";
	public static final String INITITAL_FLEXTIME            = "timesettings_initial_flextime";
	public static final String IGNORE_DAY_INTERRUPTS        = "timesettings_ignore_day_interrupts";
	public static final String FLAT_BREAK_DEDUCTION         = "timesettings_flat_break_deduction";

	//
	// Vacation settings
	public static final String VACATION_SETTINGS             = "vacationsettings";
	public static final String VACATION                      = "vacationsettings_vacation";
	public static final String VACATION_CARRYOVER            = "vacationsettings_carryover";
	public static final String SHIFT_ADD_EXTRA               = "vacationsettings_shift_addextra";
	public static final String SHIFT_CARRYOVER               = "vacationsettings_shift_carryover";

	//
	// Notifications
	//

	public static final String NOTIFICATIONS                 = "notifications";

	// notification settings
	public static final String NOTIFICATION_SETTINGS         = "notificationsettings";
	/**
	 * Holds a URI string that getRingtone parses; when absent, the system's default alarm sound
	 * URI is used instead.
	 */
	public static final String NOTIFICATION_RINGTONE         = "notificationsettings_ringtone";
	public static final String NOTIFICATION_VIBRATE          = "notificationsettings_vibrate";
	public static final String NOTIFICATION_SHOW_ON_LOCKSCREEN = "notificationsettings_show_on_lockscreen";
	public static final String NOTIFICATION_WEEK_WORK_REACHED  = "notificationsettings_week_work_reached";
	public static final String NOTIFICATION_MONTH_WORK_REACHED = "notificationsettings_month_work_reached";
	public static final String NOTIFICATION_RINGTONE_VOLUME	 = "notificationsettings_ringtone_volume";

	//
	// Workplace settings
	//
	public static final String WORKPLACE_DETECTION			 = "workplacedetection";
	/**
	 * Holds the whole WorkplaceSettings object as Base64 text of its Java serialization, not a
	 * single value.
	 */
	public static final String WORKPLACE_SETTINGS            = "workplacesettings";
	public static final String WORKPLACE_SETTINGS_DWELLTIME  = "workplacesettings_dwelltime";


	//
	// Backup & restore
	//
	public static final String BACKUPRESTORE                 = "backuprestore";
	public static final String BACKUPRESTORE_SETTINGS        = "backuprestoresettings";
	public static final String BACKUPRESTORE_SETTINGS_PERIOD = "backuprestoresettings_period";
	public static final String BACKUPRESTORE_SETTINGS_TARGET = "backuprestoresettings_target";

	//
	// Miscellaneous settings
	//
	public static final String MISCSETTINGS_RINGER_MODE = "miscsettings_ringer_mode";
	public static final String MISCSETTINGS_DECIMAL_FORMAT = "miscsettings_decimal_format";

	// Defaults
	public static final long DEFAULT_INITIAL_FLEXTIME = 0;
	/**
	 * Used as milliseconds: 36000000 ms is 10 hours, the value getMaxWorktime returns when nothing
	 * is stored.
	 */
	public static final long DEFAULT_MAX_WORK = 36000000;
	/**
	 * Per-weekday default used when readTimeSettings builds a fresh table: 25200000 ms is 7 hours,
	 * and the matching break below, 2700000 ms, is 45 minutes.
	 */
	public static final long DEFAULT_WORKING_HOURS = 25200000;
	public static final long DEFAULT_WORK_BREAK = 2700000;
	public static final int DEFAULT_VACATION = 30;
	/**
	 * 1800000 ms is 30 minutes; getMaxWorkNearlyReachedReminder returns it as is, with no stored
	 * override.
	 */
	public static final long DEFAULT_MAX_WORK_NEARLY_REACHED_REMINDER = 1800000;
	public static final float DEFAULT_GEOFENCE_RADIUS = 150;
	public static final int DEFAULT_WORKPLACE_DWELLTIME	= 5;
	public static final int DEFAULT_BACKUP_PERIOD        = 30;
	public static final int DEFAULT_BACKUP_TARGET        = 0;
	/**
	 * getRingerMode parses this from a string preference rather than reading an int.
	 */
	public static final int DEFAULT_RINGER_MODE          = 1;
	public static final int DEFAULT_RINGTONE_VOLUME		= 50;

	public static void setContext(Context context)
	{
		// Only the first call has an effect; later calls, even with another Context, keep the
		// first Context and do not reload the caches.
		if (mContext == null)
		{
			mContext = context;
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The two loads read mPreferences, so they must follow its assignment on the line
			// above.
			mStoredTimeSettings = PreferenceProvider.readTimeSettings();
			mStoredWorkplaceSettings = PreferenceProvider.readWorkplaceSettings();
		}
	}

	/**
	 * Returns the configured working hours for the given date.
	 */
	public static TimeSpan getWorkingHours(Date day)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		int dow = cal.get(Calendar.DAY_OF_WEEK);

		// Shifts to an index where 0 is the locale's first weekday. With Monday first (value 2), a
		// Wednesday (4) gives 2 and a Sunday (1) gives -1.
		dow -= cal.getFirstDayOfWeek();

		if (dow < 0)
		{
			// -1 is the day just before the first weekday, which takes the last index, 6; for
			// example, Sunday when the week starts on Monday.
			if (dow == -1)
			{
				dow = 6;
			}
			else
			{
				// Adding the first day back yields the raw DAY_OF_WEEK value. With Saturday first
				// (7), Sunday gives -6 and becomes 1, and Monday gives -5 and becomes 2.
				dow = cal.getFirstDayOfWeek() + dow;
			}
		}

		// Element 0 of the weekday's pair is the working time in milliseconds; the map needs every
		// index from 0 to 6, or get returns null here.
		return TimeSpan.FromMilliseconds(mStoredTimeSettings.mTimeSettings.get(dow)[0]);
	}

	/**
	 * Returns the configured work break for the given date.
	 */
	public static TimeSpan getWorkBreak(Date day)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		int dow = cal.get(Calendar.DAY_OF_WEEK);

		// Same index mapping as in getWorkingHours; both copies must change together, or hours and
		// breaks would be looked up for different days.
		dow -= cal.getFirstDayOfWeek();

		if (dow < 0)
		{
			if (dow == -1)
			{
				dow = 6;
			}
			else
			{
				dow = cal.getFirstDayOfWeek() + dow;
			}
		}

		// Element 1 of the weekday's pair is the break in milliseconds.
		return TimeSpan.FromMilliseconds(mStoredTimeSettings.mTimeSettings.get(dow)[1]);
	}

	public static TimeSpan getMaxWorkNearlyReachedReminder()
	{
		return TimeSpan.FromMilliseconds((double) DEFAULT_MAX_WORK_NEARLY_REACHED_REMINDER);
	}

	/**
	 * Returns the maximum amount of hours a user is able to work
	 */
	public static TimeSpan getMaxWorktime()
	{
		return PreferenceProvider.getPreferenceInTimeSpanFromMilliseconds(MAX_WORKTIME, DEFAULT_MAX_WORK);
	}

	public static TimeSpan getInitialFlextime()
	{
		return PreferenceProvider.getPreferenceInTimeSpanFromMilliseconds(INITITAL_FLEXTIME, DEFAULT_INITIAL_FLEXTIME);
	}

	public static boolean getIgnoreDayInterrupts()
	{
		return PreferenceProvider.getPreferenceAsBool(IGNORE_DAY_INTERRUPTS, false);
	}

	public static boolean getFlatBreakDeduction()
	{
		return PreferenceProvider.getPreferenceAsBool(FLAT_BREAK_DEDUCTION, false);
	}

	/**
	 * Returns the number of vacation days a user has
	 */
	public static int getNumberOfVacationDays()
	{
		// Calls getInt directly, without the catch the helpers use, so a value stored under this
		// key as another type throws ClassCastException to the caller instead of yielding the
		// default.
		return mPreferences.getInt(VACATION, DEFAULT_VACATION);
	}

	public static int getNumberOfVacationCarryoverDays()
	{
		return mPreferences.getInt(VACATION_CARRYOVER, 0);
	}

	public static int getNumberOfShiftCarryoverDays()
	{
		return mPreferences.getInt(SHIFT_CARRYOVER, 0);
	}

	public static int getNumberOfShiftDaysAddExtra()
	{
		return mPreferences.getInt(SHIFT_ADD_EXTRA, 0);
	}

	public static boolean getIsNotificationsEnabled()
	{
		return mPreferences.getBoolean(NOTIFICATIONS, true);
	}

	public static Uri getRingtone()
	{
		// When the key is absent, the default alarm URI is turned into a string and parsed back,
		// so both paths go through Uri.parse.
		return Uri.parse(mPreferences.getString(NOTIFICATION_RINGTONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
	}

	public static int getRingtoneVolume()
	{
		return getPreferenceInInt(NOTIFICATION_RINGTONE_VOLUME, DEFAULT_RINGTONE_VOLUME);
	}

	public static boolean getVibrate()
	{
		return PreferenceProvider.getPreferenceAsBool(NOTIFICATION_VIBRATE, true);
	}

	public static boolean getShowOnLockScreen()
	{
		return PreferenceProvider.getPreferenceAsBool(NOTIFICATION_SHOW_ON_LOCKSCREEN, true);
	}

	public static boolean getWeekWorkReached()
	{
		return PreferenceProvider.getPreferenceAsBool(NOTIFICATION_WEEK_WORK_REACHED, false);
	}

	public static boolean getMonthWorkReached()
	{
		return PreferenceProvider.getPreferenceAsBool(NOTIFICATION_MONTH_WORK_REACHED, false);
	}

	public static boolean getAutomaticWorkplaceDetection()
	{
		return PreferenceProvider.getPreferenceAsBool(WORKPLACE_DETECTION, false);
	}

	// Detection modes: 0 = location, 1 = wifi, 2 = NFC, 999 = all
	public static List<Workplace> getWorkplaces4LocationDetection()
	{
		// Builds a new list on each call, but adds the same Workplace objects the cache holds, so
		// changes made to them also show in mStoredWorkplaceSettings.
		List<Workplace> workplaces4Location = new ArrayList<>();

		for ( int index = 0; index < mStoredWorkplaceSettings.mWorkplaces.size(); index++ )
		{
			Workplace workplace = mStoredWorkplaceSettings.mWorkplaces.get(index);
			// 999 also matches in the Wifi and NFC filters, so such a workplace appears in all
			// three lists.
			if ( 0 == workplace.mDetectionMode || 999 == workplace.mDetectionMode ) {
				workplaces4Location.add(workplace);
			}
		}

		return workplaces4Location;
	}

	public static List<Workplace> getWorkplaces4WifiDetection()
	{
		List<Workplace> workplaces4Wifi = new ArrayList<>();

		for ( int index = 0; index < mStoredWorkplaceSettings.mWorkplaces.size(); index++ )
		{
			Workplace workplace = mStoredWorkplaceSettings.mWorkplaces.get(index);
			if ( 1 == workplace.mDetectionMode || 999 == workplace.mDetectionMode ) {
				workplaces4Wifi.add(workplace);
			}
		}

		return workplaces4Wifi;
	}

	public static List<Workplace> getWorkplaces4NFCDetection()
	{
		List<Workplace> workplaces4NFC = new ArrayList<>();

		for ( int index = 0; index < mStoredWorkplaceSettings.mWorkplaces.size(); index++ )
		{
			Workplace workplace = mStoredWorkplaceSettings.mWorkplaces.get(index);
			if ( 2 == workplace.mDetectionMode || 999 == workplace.mDetectionMode ) {
				workplaces4NFC.add(workplace);
			}
		}

		return workplaces4NFC;
	}

	public static int getWorkplaceDwellTime()
	{
		return PreferenceProvider.getPreferenceInInt(WORKPLACE_SETTINGS_DWELLTIME, DEFAULT_WORKPLACE_DWELLTIME);
	}

	public static boolean getAutomaticBackup()
	{
		return PreferenceProvider.getPreferenceAsBool(BACKUPRESTORE, false);
	}

	public static int getBackupPeriod()
	{
		return PreferenceProvider.getPreferenceInInt(BACKUPRESTORE_SETTINGS_PERIOD, DEFAULT_BACKUP_PERIOD);
	}

	public static int getBackupTarget()
	{
		return PreferenceProvider.getPreferenceInInt(BACKUPRESTORE_SETTINGS_TARGET, DEFAULT_BACKUP_TARGET);
	}

	public static int getRingerMode()
	{
		return PreferenceProvider.getPreferenceInIntFromString(MISCSETTINGS_RINGER_MODE, DEFAULT_RINGER_MODE);
	}

	public static boolean getDisplayAsDecimalFormat()
	{
		return getPreferenceAsBool(MISCSETTINGS_DECIMAL_FORMAT, false);
	}

	//convenience functions
	private static TimeSpan getPreferenceInTimeSpanFromMilliseconds(String preferenceIdentifier, long defaultValue)
	{
		// Preset to the default so that the default is still returned if the conversion below
		// throws.
		TimeSpan setting = TimeSpan.FromMilliseconds(defaultValue);

		try
		{
			setting = TimeSpan.FromMilliseconds( getPreferenceInLong( preferenceIdentifier, defaultValue) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return setting;
	}

	public static int getPreferenceInIntFromString(String preferenceIdentifier, int defaultValue)
	{
		int setting = defaultValue;

		try
		{
			// The default is passed as text so that a missing key parses back to the same int.
			// Stored text such as "2" gives 2, while non-numeric text makes parseInt throw and the
			// default is kept.
			String sValue = mPreferences.getString(preferenceIdentifier, Integer.toString(defaultValue));
			setting = Integer.parseInt(sValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return setting;
	}

	public static boolean getPreferenceAsBool(String preferenceIdentifier, boolean defaultValue)
	{
		boolean setting = defaultValue;

		try
		{
			// getBoolean throws ClassCastException when the key holds another type; the catch
			// keeps the default instead.
			setting = mPreferences.getBoolean(preferenceIdentifier, defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return setting;
	}

	public static int getPreferenceInInt(String preferenceIdentifier, int defaultValue)
	{
		int setting = defaultValue;

		try
		{
			setting = mPreferences.getInt(preferenceIdentifier, defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return setting;
	}

	public static long getPreferenceInLong(String preferenceIdentifier, long defaultValue)
	{
		long setting = defaultValue;

		try {
			setting = mPreferences.getLong(preferenceIdentifier, defaultValue);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return setting;
	}

	public static String getPreferenceAsString(String preferenceIdentifier, String defaultValue)
	{
		String setting = defaultValue;

		try
		{
			setting = mPreferences.getString(preferenceIdentifier, defaultValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return setting;
	}

	public static void storePreference(String tag, boolean value)
	{
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(tag, value);
		// commit writes synchronously before returning; its success flag is not checked.
		prefsEditor.commit();
	}

	public static void storePreference(String tag, int value)
	{
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(tag, value);
		prefsEditor.commit();
	}

	public static void storePreference(String tag, long value)
	{
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		prefsEditor.putLong(tag, value);
		prefsEditor.commit();
	}

	public static void storePreference(String tag, String value)
	{
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(tag, value);
		prefsEditor.commit();
	}

	public static void storeTimeSettings(Context context, TimeSettings settings)
	{
		// Stays empty if serialization fails. An empty string is then stored, which
		// readTimeSettings treats like a missing key and answers with the default table.
		String serializedObject = "";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutput oo = null;
		try
		{
			oo = new ObjectOutputStream(baos);
			oo.writeObject(settings);
			// Base64 turns the binary serialized bytes into text that fits a string preference.
			serializedObject = android.util.Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				oo.close();
				baos.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		//then persist it to preferences
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		// Writes through mPreferences from setContext; the context argument is not used, and
		// mStoredTimeSettings keeps its earlier contents, since only the stored string changes.
		prefsEditor.putString(TIME_SETTINGS, serializedObject);
		prefsEditor.commit();
	}

	public static TimeSettings readTimeSettings()
	{
		String serializedObject = mPreferences.getString(TIME_SETTINGS, "");

		TimeSettings recoverdSettings = null;

		// An absent key reads as an empty string, which skips decoding and goes straight to the
		// defaults.
		if (serializedObject.length() > 0)
		{
			byte b[] = android.util.Base64.decode(serializedObject, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			ObjectInput oi = null;
			try
			{
				oi = new ObjectInputStream(bais);
				// Any stream, missing-class or cast failure is logged and leaves null, which the
				// block below replaces with defaults.
				recoverdSettings = (TimeSettings) oi.readObject();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (ClassCastException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oi != null)
					{
						oi.close();
					}
					bais.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Default table: indices 0 to 6 each get the 7-hour working time and 45-minute break, so
		// getWorkingHours and getWorkBreak find every weekday.
		if (recoverdSettings == null)
		{
			recoverdSettings = new TimeSettings();
			recoverdSettings.mTimeSettings = new HashMap<>();

			recoverdSettings.mTimeSettings.put(0, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(1, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(2, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(3, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(4, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(5, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
			recoverdSettings.mTimeSettings.put(6, new long[] { PreferenceProvider.DEFAULT_WORKING_HOURS, PreferenceProvider.DEFAULT_WORK_BREAK });
		}

		// Also runs for deserialized objects, so a stored object whose mWorkdays is null gets all
		// seven days marked as workdays.
		if (recoverdSettings.mWorkdays == null) {
			recoverdSettings.mWorkdays = new boolean[] { true, true, true, true, true, true, true };
		}

		return recoverdSettings;
	}

	public static void storeWorkplaceSettings(Context context, WorkplaceSettings settings)
	{
		// Stays empty if serialization fails; that empty string is stored, and
		// readWorkplaceSettings then returns an empty workplace list.
		String serializedObject = "";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutput oo = null;
		try
		{
			oo = new ObjectOutputStream(baos);
			oo.writeObject(settings);
			serializedObject = android.util.Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				oo.close();
				baos.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		//then persist it to preferences
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		// mStoredWorkplaceSettings, which the detection filters read, is not updated by this
		// write.
		prefsEditor.putString(WORKPLACE_SETTINGS, serializedObject);
		prefsEditor.commit();
	}

	public static WorkplaceSettings readWorkplaceSettings()
	{
		String serializedObject = mPreferences.getString(WORKPLACE_SETTINGS, "");

		WorkplaceSettings recoverdSettings = null;

		// An absent key reads as an empty string and skips decoding.
		if (serializedObject.length() > 0)
		{
			byte b[] = android.util.Base64.decode(serializedObject, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			ObjectInput oi = null;
			try
			{
				oi = new ObjectInputStream(bais);
				recoverdSettings = (WorkplaceSettings) oi.readObject();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (ClassCastException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oi != null)
					{
						oi.close();
					}
					bais.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// On absence or failure the list is empty rather than null, so the detection filters
		// return empty lists instead of failing.
		if (recoverdSettings == null)
		{
			recoverdSettings = new WorkplaceSettings();

			recoverdSettings.mWorkplaces = new ArrayList<>();
		}

		return recoverdSettings;
	}
}
