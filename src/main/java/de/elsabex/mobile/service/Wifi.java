package de.elsabex.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.Calendar;
import java.util.List;

/**
 * Location detection using WiFi BSSIDs.
 */
public class Wifi extends DetectionBase 
{
	// Definitions
	private static final String LOG_TAG = "ElsaBexService.Wifi";
	private static final int EVENT_DELAY = 1;
	private static final String LOCATION_WIFI_EXIT_ACTION = "de.elsabex.mobile.ACTION_WIFI_LOCATION_EXIT";
	
	// WiFi detection
	private boolean mIsRegistered;
	private int mDetectedTransition;
	private boolean mIsInRange;
	private WifiManager	mWifiManager;
	private AlarmManager mAlarmManager;
	
	// Keep track of the WiFi workplace detected for detecting OUT_OF_RANGE transition
	private int mDetectedWorkplace;

	/**
	 * Constructor. Restores the last detected workplace.
	 */
	public Wifi(Context context, Location callback) 
	{
		super(context, callback);
		
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		// -1 means no workplace is currently detected.
		mDetectedWorkplace = PreferenceProvider.getPreferenceInInt("Wifi.LocationWorkplace", -1);
	}

	/**
	 * Uses workplaces with WiFi access point BSSIDs.
	 */
	@Override
	protected void readWorkplaces()
	{
		mWorkplaces = PreferenceProvider.getWorkplaces4WifiDetection();
	}

	@Override
	protected void startDetection() 
	{
		// Anything to detect in range?
		if (PreferenceProvider.getAutomaticWorkplaceDetection() && (mWorkplaces.size() > 0)) 
		{
				// Register for the exit alarm and WiFi scan results
				if (!mIsRegistered)
				{
					IntentFilter exitAlarmFilter = new IntentFilter();
					exitAlarmFilter.addAction(LOCATION_WIFI_EXIT_ACTION);
					// Only the app's own exit alarm may report an exit (flag from API 33 on)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						mContext.registerReceiver(this, exitAlarmFilter, Context.RECEIVER_NOT_EXPORTED);
					else
						mContext.registerReceiver(this, exitAlarmFilter);
					
					mContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					
					mIsRegistered = true;
	        	}

				// Reset detection variables (no transition detected yet)
				mDetectedTransition = -1;
				
         	// Not active -> Stop if registered
         	} else {
         		// stopDetection does nothing to the receivers when they are not registered, but it
         		// still cancels any pending exit alarm.
         		stopDetection();
         	}		
	}

	@Override
	protected void stopDetection() 
	{
		// Unregister if registered
		if (mIsRegistered)
		{
			// One call removes both receiver registrations made in startDetection.
			mContext.unregisterReceiver(this);
			mIsRegistered = false;
		}
		
		// Reset alarm
		cancelScheduledAlarm();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Wifi scan results broadcast?
		if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
		{
			// Reset workplace range
			mIsInRange = false;
			
			// Debug 
			Log.d(LOG_TAG, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			
			// Get scan results
			String detectedSsid = "", detectedBssid = "";
			List<ScanResult> scanResults = mWifiManager.getScanResults(); 
			if (null != scanResults)
			{
				// Loop over all scan results 
				for (ScanResult scanResult : scanResults)
				{
					// Inside a workplace?
					if (!mIsInRange)
					{
						// Loop over all workplaces till in range
						for (int workplaceIndex = 0; workplaceIndex < mWorkplaces.size(); workplaceIndex ++)
						{
							// Check if in range
							Workplace workplace = mWorkplaces.get(workplaceIndex);
							// The first scan result whose BSSID belongs to any workplace wins, and
							// workplaces are tried in list order.
							if (workplace.mWIFIAccessPoints.containsKey(scanResult.BSSID))
							{
								// Found, store and exit loop
								mDetectedWorkplace = workplaceIndex;
								// The index is persisted so an exit can still be reported for this
								// workplace after the service is recreated.
								PreferenceProvider.storePreference("Wifi.LocationWorkplace", mDetectedWorkplace);
								
								detectedSsid = scanResult.SSID;
								detectedBssid = scanResult.BSSID;
								mIsInRange = true;
								break;
							}
						}

					} else {
						// Already in range, exit loop 
						break;
					}
				}				
			}
					
			// Distinguish between in and out of range
			if (mIsInRange)
			{
				// Debug
				Log.d(LOG_TAG, "Wifi in Range");
				
				// Transition happened?
				if (Location.LOCATION_TRANSITION_ENTER != mDetectedTransition)
				{
					mDetectedTransition = Location.LOCATION_TRANSITION_ENTER;
					Log.d(LOG_TAG, "Wifi.LOCATION_TRANSITION_ENTER");	
					// Inform location about entering the workplace
					EventLog.log(mContext.getString(R.string.event_wifi_inrange), String.format(mContext.getString(R.string.event_wifi_inrange_summary), detectedSsid, detectedBssid), R.drawable.ic_event_wifi_32);
					// mDetectedWorkplace is a valid index here, because mIsInRange is only set
					// true in the same step that stores the index of the matching workplace.
					mLocation.onLocationTransition(Location.LOCATION_TRANSITION_ENTER, 0, mWorkplaces.get(mDetectedWorkplace));
				}
				
			} else {
    			// Debug
				Log.d(LOG_TAG, "Wifi out of Range");

				// Transition happened?
				if (Location.LOCATION_TRANSITION_EXIT != mDetectedTransition)
				{
					mDetectedTransition = Location.LOCATION_TRANSITION_EXIT;

					// Log and schedule the delayed exit alarm
					EventLog.log(mContext.getString(R.string.event_wifi_outofrange), mContext.getString(R.string.event_wifi_outofrange_summary), R.drawable.ic_event_wifi_32);
					scheduleAlarmDelayed(EVENT_DELAY, LOCATION_WIFI_EXIT_ACTION);		
				}						
			}			
		}
		
		// Wifi Alarm?
		if (LOCATION_WIFI_EXIT_ACTION.equals(intent.getAction()) && !mIsInRange)
		{
	    	// Check if we had a workplace
			if ((mDetectedWorkplace > -1) && mDetectedWorkplace < mWorkplaces.size())
			{
				Log.d(LOG_TAG, "Wifi.LOCATION_TRANSITION_EXIT");
				// Reset the index after reporting the exit, so a repeated alarm cannot report the
				// same exit twice.
				mLocation.onLocationTransition(Location.LOCATION_TRANSITION_EXIT, EVENT_DELAY, mWorkplaces.get(mDetectedWorkplace));

				// No workplace in range
        		mDetectedWorkplace = -1;
				PreferenceProvider.storePreference("Wifi.LocationWorkplace", mDetectedWorkplace);
			}				
		}
	}

	/**
	 * Start/schedule an alarm
	 * @param delayFromNow	Minutes from now to send the alarm message
	 * @param intentAction	The intent action for this alarm
	 */
	private void scheduleAlarmDelayed(int delayFromNow, String intentAction)
	{
		// Reset alarm
		cancelScheduledAlarm();
		
		// Alarm time
		Calendar alarmTime = Calendar.getInstance();
	    alarmTime.add(Calendar.MINUTE, delayFromNow);

	    // Get broadcast 
	    Intent alarmIntent = new Intent(intentAction);
	    PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    // Wakeup device to fire alarm!
	    mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTime().getTime(), operation);
	}
	
	/**
	 * Cancels and resets the alarm manager
	 */
	private void cancelScheduledAlarm()
	{
	    // Get broadcast 
	    Intent alarmIntent = new Intent(LOCATION_WIFI_EXIT_ACTION);
	    // Same action, request code 0 and flags as in scheduleAlarmDelayed, so this PendingIntent
	    // matches the scheduled one and cancel removes it.
	    PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // And cancel
	    mAlarmManager.cancel(operation);
	}
}
