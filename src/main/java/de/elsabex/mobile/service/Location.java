package de.elsabex.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.Calendar;
import java.util.Date;

/**
 * Workplace geo fence management and notification.
 * This class receives location changes immediately
 * and reports workplace enter / exit after a certain delay
 * configurable in the preferences.
 */
public class Location extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stored as ints. The -1 stored after a report matches neither value, so after a restart the
     * next transition of either type counts as new.
     */
    public static final int LOCATION_TRANSITION_ENTER = 1;
    public static final int LOCATION_TRANSITION_EXIT = 2;

    public static final String LOCATION_ENTER_ACTION = "de.elsabex.mobile.ACTION_LOCATION_ENTER";
    public static final String LOCATION_EXIT_ACTION = "de.elsabex.mobile.ACTION_LOCATION_EXIT";

    // Members.
    private ElsaBexService mService;
    private AlarmManager mAlarmManager;
    /**
     * Last transition actually reported to the service. onReceive only reports when the pending
     * transition differs from it.
     */
    private int mRaisedTransition;
    private int mPendingTransition;
    /**
     * The backdated time of the pending transition. A time of 0 means nothing is waiting to be
     * reported.
     */
    private Date mPendingTransitionDate;
    private String mPendingTransitionWorkplaceName;
    private GeoFence mGeoFence;
    private Wifi mWifi;

    /**
     * Instantiate.
     *
     * @param service is the hosting ElsaBexService.
     */
    public Location(ElsaBexService service) {
        mService = service;
        mAlarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        mGeoFence = new GeoFence(mService, this);
        mWifi = new Wifi(mService, this);
        // Both default to exit, so a fresh install treats the user as away: the first enter is
        // reported and a first exit is ignored.
        mRaisedTransition = PreferenceProvider.getPreferenceInInt("Location.RaisedTransition", LOCATION_TRANSITION_EXIT);
        mPendingTransition = PreferenceProvider.getPreferenceInInt("Location.PendingTransition", LOCATION_TRANSITION_EXIT);
        mPendingTransitionDate = new Date(PreferenceProvider.getPreferenceInLong("Location.PendingTransitionDate", 0L));
        mPendingTransitionWorkplaceName = PreferenceProvider.getPreferenceAsString("Location.PendingTransitionWorkplace", "");
    }

    /**
     * Called when Preferences changed.
     *
     * @param prefs are the updated Preferences.
     * @param key   is the key that has been changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Restart workplace detection?
        if (key.equals("workplacedetection") || key.equals("workplacesettings_dwelltime")) {
            mGeoFence.startDetection();
            mWifi.startDetection();
        }

        // Need to restart geofencing?
        if (key.equals("workplacesettings")) {
            // Stopping before rereading keeps both detectors from running on the old workplace
            // list.
            mGeoFence.stopDetection();
            mWifi.stopDetection();
            mGeoFence.readWorkplaces();
            mWifi.readWorkplaces();
            mGeoFence.startDetection();
            mWifi.startDetection();
        }
    }

    /**
     * Start detecting changes in location.
     */
    public void startListening() {
        // Register for notifications.
        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction(LOCATION_ENTER_ACTION);
        locationFilter.addAction(LOCATION_EXIT_ACTION);
        // Only the app's own alarms may report a transition. RECEIVER_NOT_EXPORTED exists from
        // API 33 on; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mService.registerReceiver(this, locationFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mService.registerReceiver(this, locationFilter);
        }

        // Has a location changed event occurred prior to last dwell time?
        if (mPendingTransitionDate.getTime() > 0) {
            Calendar date = Calendar.getInstance();
            date.setTime(mPendingTransitionDate);
            // Example: pending 08:12 with dwell time 10 gives an alarm at 08:22. If that time has
            // already passed, the alarm fires at once.
            date.add(Calendar.MINUTE, PreferenceProvider.getWorkplaceDwellTime());

            // Yes. Schedule an alarm at dateTime + dwell time.
            switch (mPendingTransition) {
                case LOCATION_TRANSITION_ENTER:
                    // We entered new workplace. Schedule enter alarm.
                    scheduleAlarmAt(date.getTime().getTime(), LOCATION_ENTER_ACTION);
                    break;

                case LOCATION_TRANSITION_EXIT:
                    // We left workplace. Schedule exit alarm.
                    scheduleAlarmAt(date.getTime().getTime(), LOCATION_EXIT_ACTION);
                    break;
            }
        }

        // Start detection.
        mGeoFence.startDetection();
        mWifi.startDetection();
    }

    /**
     * Stop detecting changes in location.
     */
    public void stopListening() {
        mService.unregisterReceiver(this);
        mGeoFence.stopDetection();
        mWifi.stopDetection();
    }

    // --- Events ---------------------------------------------------------------------------------

    /**
     * Called on location change.
     *
     * @param transition is the type of transition.
     * @param delayedTime is the time in minutes by which to delay the raised event.
     * @param workplace is the workplace involved in the transition.
     */
    protected synchronized void onLocationTransition(int transition, int delayedTime, Workplace workplace) {
        // Different loc event than what is currently pending?
        if (transition != mPendingTransition) {
            // Backdate the transition by the given delay.
            Calendar date = Calendar.getInstance();
            // Example: a report at 08:17:42 with delayedTime 5 stores 08:12:00. That time, not the
            // alarm time, later goes to arriveAt or leaveAt. The alarm itself still runs the full
            // dwell time from now.
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            date.add(Calendar.MINUTE, delayedTime * -1);
            // Repeated reports of the pending type never get here, so they do not restart the
            // dwell timer.
            mPendingTransition = transition;
            mPendingTransitionDate = date.getTime();
            // workplace must not be null.
            mPendingTransitionWorkplaceName = workplace.mName;
            // Persisted so startListening can reschedule the alarm if the service restarts before
            // it fires.
            PreferenceProvider.storePreference("Location.PendingTransition", mPendingTransition);
            PreferenceProvider.storePreference("Location.PendingTransitionDate", mPendingTransitionDate.getTime());
            PreferenceProvider.storePreference("Location.PendingTransitionWorkplace", mPendingTransitionWorkplaceName);

            // Switch event type.
            switch (transition) {
                case LOCATION_TRANSITION_ENTER:
                    // User entered workplace. Schedule alarm to trigger enter action.
                    scheduleAlarmDelayed(PreferenceProvider.getWorkplaceDwellTime(), LOCATION_ENTER_ACTION);
                    break;

                case LOCATION_TRANSITION_EXIT:
                    // User left workplace. Schedule alarm to trigger exit action.
                    scheduleAlarmDelayed(PreferenceProvider.getWorkplaceDwellTime(), LOCATION_EXIT_ACTION);
                    break;
            }
        }
    }

    /**
     * User has workplace-switched. We will be called delayed by event type AlarmManager task.
     *
     * @param context is the executional context.
     * @param intent  contains the action identifier.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any event but the currently raised one?
        if (mPendingTransition != mRaisedTransition) {
            // User entered workplace?
            if (LOCATION_ENTER_ACTION.equals(intent.getAction())) {
                // Reports the backdated pending date, not the moment the alarm fired.
                EventLog.log(mService.getString(R.string.event_workplace_entered), mPendingTransitionWorkplaceName, R.drawable.ic_event_workplace_enter_32);
                mService.arriveAt(mPendingTransitionDate);

                // Remember raised transition.
                mRaisedTransition = LOCATION_TRANSITION_ENTER;
            }

            // User left workplace?
            if (LOCATION_EXIT_ACTION.equals(intent.getAction())) {
                EventLog.log(mService.getString(R.string.event_workplace_exited), mPendingTransitionWorkplaceName, R.drawable.ic_event_workplace_exit_32);
                mService.leaveAt(mPendingTransitionDate);

                // Remember raised transition.
                mRaisedTransition = LOCATION_TRANSITION_EXIT;
            }

            // Persist raised workplace transition event.
            PreferenceProvider.storePreference("Location.RaisedTransition", mRaisedTransition);
            // Only the stored state is cleared. mPendingTransition keeps its value in memory, so a
            // repeat of the same transition is still ignored until the opposite one arrives.
            PreferenceProvider.storePreference("Location.PendingTransition", -1);
            PreferenceProvider.storePreference("Location.PendingTransitionDate", 0L);
        }
    }

    // --- Scheduling -----------------------------------------------------------------------------

    /**
     * Schedules a delayed alarm.
     *
     * @param delayFromNow indicates the alarm delay from now on in minutes.
     * @param intentAction is the type of intent triggered by the Alarm.
     */
    private void scheduleAlarmDelayed(int delayFromNow, String intentAction) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MINUTE, delayFromNow);
        scheduleAlarmAt(date.getTime().getTime(), intentAction);
    }

    /**
     * Schedules an alarm.
     *
     * @param timeMS       is the UNIX timestamp in milliseconds to trigger the intent at.
     * @param intentAction is the type of intent to raise at the specified time.
     */
    private void scheduleAlarmAt(long timeMS, String intentAction) {
        // Both actions are cancelled first, so at most one alarm is pending. An enter followed by
        // an exit within the dwell time is never reported.
        cancelScheduledAlarm();
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeMS, PendingIntent.getBroadcast(mService, 0, new Intent(intentAction), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels scheduled location broadcasts.
     */
    private void cancelScheduledAlarm() {
        // The two intents differ only by action, so each action needs its own cancel.
        mAlarmManager.cancel(PendingIntent.getBroadcast(mService, 0, new Intent(LOCATION_ENTER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
        mAlarmManager.cancel(PendingIntent.getBroadcast(mService, 0, new Intent(LOCATION_EXIT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
