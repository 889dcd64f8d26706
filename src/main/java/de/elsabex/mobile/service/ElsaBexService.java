/*
 * Runs a time-tracking service that records when work starts and stops, adds up working and break
 * time for the current day, and keeps a status notification and two home-screen widgets current.
 * Arrivals and leavings come from notification or widget broadcasts, start commands, the state
 * machine or bound activities; they pass through onArrive and onLeave, which update persisted
 * timestamps, today's Day object, the Time calculator, the state machine and the ringer mode, then
 * refresh the UI. A minutely system tick drives the day change and automatic backups. Service
 * state and timestamps are persisted in shared preferences so they survive a restart.
 */
package de.elsabex.mobile.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.DataManager;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Week;
import de.elsabex.mobile.data.Year;
import de.elsabex.mobile.data.YearStatistics;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.statemachine.StateMachineContext;
import de.elsabex.mobile.service.statemachine.ElsaBexStateMachineContext;
import de.elsabex.mobile.service.widget.CalendarWidget;
import de.elsabex.mobile.service.widget.OverviewWidget;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ElsaBexService extends Service {

    /**
     * Persisted by ordinal under "ElsaBexService.State", so reordering or inserting constants
     * changes what already stored values mean; only Running counts as running in isRunning.
     */
    public enum ElsaBexServiceState {
        Inactive,
        Running,
        Stopped
    }

    // Actions to support interaction between remote procedures and widgets
    public static final String ELSABEX_ASYNC_READ_COMPLETED_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_ASYNC_READ_COMPLETED";
    /**
     * Sent by storeServiceState whenever the state changes, RUNNING when the new state is Running
     * and STOPPED for either other state.
     */
    public static final String ELSABEX_SERVICE_RUNNING_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_SERVICE_RUNNING";
    public static final String ELSABEX_SERVICE_STOPPED_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_SERVICE_STOPPED";
    /**
     * The notification's start/stop button broadcasts this action; handleAction calls leave when
     * running and arrive otherwise.
     */
    public static final String ELSABEX_TOGGLE_START_STOP_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_TOGGLE_START_STOP";
    /**
     * START and STOP only act when they would change the running state, so repeating one of them
     * does nothing.
     */
    public static final String ELSABEX_START_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_START";
    public static final String ELSABEX_STOP_ACTION = "de.elsabex.mobile.ACTION_ELSABEX_STOP";

    // Singleton access
    private static ElsaBexService _instance;

    /**
     * Set in onCreate, so it returns null until the service has been created at least once.
     */
    public static ElsaBexService getInstance() {
        return _instance;
    }

    // Calendar data access
    private DataManager mDataManager;

    // Location provider and change handler
    private Location mLocation;

    // Timer functionality
    private Alarm mAlarm;

    // Time calculation
    private Time mTime;

    // Current state of the service
    private ElsaBexServiceState mServiceState;

    // Service state machine
    private StateMachineContext mStateMachine;

    // App System settings
    private SharedPreferences mPreferences;

    // Binder handle for Activity communication
    private IBinder mServiceBinder;

    // Receiver for service start/stop actions and system time broadcasts
    private BroadcastReceiver mBrodcastReceiver;

    // Pending flag for detected new day
    private boolean mIsNewDayPendingFlag;

    // Information for notification
    private String mNotificationStatus;
    /**
     * Each notification is posted and cancelled under ELSABEX_NOTIFICATION_ID, so every update
     * replaces the previous one instead of adding another.
     */
    private NotificationManager mNotificationManager;
    private final int ELSABEX_NOTIFICATION_ID = 271180;

    // Store start timestamp(s) for extended working hours calculation
    protected Date mStartTimestamp;

    // Store leaving timestamp(s) for working break calculation
    protected Date mStopTimestamp;

    /**
     * Restores persisted date, state and timestamps before the state machine is built and
     * AppStartup runs, then registers the receivers and starts location listening.
     */
    @Override
    public void onCreate() {
        // Set singelton instance
        _instance = this;

        // Retrieve androids preference manager
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // PreferenceProvider gets its context before anything that reads or stores through it is
        // created.
        PreferenceProvider.setContext(this);

        // Create binder
        mServiceBinder = new ElsaBexServiceBinder();

        // Create data manager
        mDataManager = new DataManager(this);
        // Falls back to the current time when no date was stored, for example on first start.
        mDataManager.setCurrentDate(new Date(mPreferences.getLong("ElsaBexService.Date", new Date().getTime())));

        // Create time calculation and alarm
        mTime = new Time(mDataManager);
        // Time is created from the data manager and Alarm from Time, so this order is needed; both
        // are later registered as preference listeners.
        mAlarm = new Alarm(this, mTime);

        // Create location manager
        mLocation = new Location(this);

        // Register for changes in shared preferences
        mPreferences.registerOnSharedPreferenceChangeListener(mTime);
        // The listeners are unregistered in onDestroy in reverse order, which keeps them from
        // outliving the service.
        mPreferences.registerOnSharedPreferenceChangeListener(mLocation);

        // Initialize service state
        mServiceState = ElsaBexServiceState.values()[
                mPreferences.getInt("ElsaBexService.State", ElsaBexServiceState.Inactive.ordinal())];

        // Retrieve timestamps
        mStartTimestamp = new Date(mPreferences.getLong("ElsaBexService.Start", new Date().getTime()));
        // The stop timestamp defaults to 0, the epoch, which later checks read as "no leaving
        // recorded"; the start timestamp instead defaults to now.
        mStopTimestamp = new Date(mPreferences.getLong("ElsaBexService.Stop", 0));

        // Create notification manager
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create state machine and let it handle startup
        mStateMachine = new StateMachineContext(new ElsaBexStateMachineContext(this, mAlarm));
        // The service state must already be restored here, because it is read only once in
        // onCreate, just above.
        mStateMachine.AppStartup();

        // One receiver serves both the system and the service filters, so handleAction sees tick,
        // time and locale events and start/stop actions alike.
        IntentFilter systemActionsFilter = new IntentFilter();
        systemActionsFilter.addAction(Intent.ACTION_TIME_TICK);
        systemActionsFilter.addAction(Intent.ACTION_TIME_CHANGED);
        systemActionsFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        systemActionsFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        IntentFilter serviceActionsFilter = new IntentFilter();
        serviceActionsFilter.addAction(ELSABEX_TOGGLE_START_STOP_ACTION);
        serviceActionsFilter.addAction(ELSABEX_START_ACTION);
        serviceActionsFilter.addAction(ELSABEX_STOP_ACTION);

        IntentFilter alarmActionsFilter = new IntentFilter();
        // These alarm actions go to mAlarm, which is registered as a receiver itself, not through
        // handleAction.
        alarmActionsFilter.addAction("de.elsabex.mobile.ACTION_ALARM_ALERT");
        alarmActionsFilter.addAction("de.elsabex.mobile.ACTION_REMINDER_ALERT");

        // Register broadcast receiver for actions
        mBrodcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    // Actions without a name are ignored.
                    handleAction(intent.getAction());
                }
            }
        };

        // Only the app itself (its notification action) may start or stop the time tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists only from this API level, hence the version branch.
            registerReceiver(mBrodcastReceiver, serviceActionsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBrodcastReceiver, serviceActionsFilter);
        }
        // The system filter and the alarm filter are registered without flags on every API level.
        registerReceiver(mBrodcastReceiver, systemActionsFilter);
        registerReceiver(mAlarm, alarmActionsFilter);

        // Register location listener
        mLocation.startListening();
        EventLog.log(getString(R.string.app_name), getString(R.string.event_service_started), R.drawable.ic_event_startservice_32);
    }

    /**
     * Also carries the calendar widget navigation actions, which are in none of the registered
     * filters and reach handleAction only through here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, hence the
        // check.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        }
        // Both widgets are refreshed on every start command, whether or not an action was handled.
        OverviewWidget.getInstance().notifyChange(this);
        CalendarWidget.getInstance().notifyChange(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return binder for Activity communication
        return mServiceBinder;
    }

    /**
     * Receivers and listeners are removed before leave runs, so any leaving is recorded after
     * broadcasts stop arriving.
     */
    @Override
    public void onDestroy() {
        mLocation.stopListening();
        unregisterReceiver(mAlarm);
        unregisterReceiver(mBrodcastReceiver);
        mPreferences.unregisterOnSharedPreferenceChangeListener(mLocation);
        mPreferences.unregisterOnSharedPreferenceChangeListener(mTime);
        // If tracking was running, this records a leaving at the current minute; if not, onLeave
        // does nothing.
        leave();
        // Cancelled after leave, which can post a stopped notification, so the service never
        // leaves one behind once destroyed.
        mNotificationManager.cancel(ELSABEX_NOTIFICATION_ID);
    }

    /**
     * Lets the state machine move to whatever state follows the current one.
     */
    public void gotoNextState() {
        mStateMachine.Change();
    }

    public void arrive() {
        // Cuts the current time down to the whole minute, for example 08:14:37.512 becomes
        // 08:14:00.000, so recorded spans are whole minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        onArrive(calendar.getTime());
    }

    public void leave() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        onLeave(calendar.getTime());
    }

    /**
     * Unlike arrive, the given time is used as it is, seconds included.
     */
    public void arriveAt(Date arrivalTime) {
        onArrive(arrivalTime);
    }

    public void leaveAt(Date leavingTime) {
        onLeave(leavingTime);
    }

    public Boolean isRunning() {
        return mServiceState.equals(ElsaBexServiceState.Running);
    }

    public ElsaBexServiceState getCurrentServiceState() {
        return mServiceState;
    }

    /**
     * Persists and broadcasts only on a real change; storing the same state again sends nothing.
     */
    public void storeServiceState(ElsaBexServiceState state) {
        if (!mServiceState.equals(state)) {
            mServiceState = state;
            PreferenceProvider.storePreference("ElsaBexService.State", mServiceState.ordinal());
            if (isRunning()) {
                sendBroadcast(new Intent(ELSABEX_SERVICE_RUNNING_ACTION));
            } else {
                sendBroadcast(new Intent(ELSABEX_SERVICE_STOPPED_ACTION));
            }
        }
    }

    /**
     * Broadcasts an ASYNC_READ_COMPLETED event that allows the UI-Thread
     * to update its data view.
     */
    public void fireAsyncReadCompletedEvent() {
        sendBroadcast(new Intent(ELSABEX_ASYNC_READ_COMPLETED_ACTION));
    }

    /**
     * Loads all stored days
     *
     * @return All stored days
     */
    public List<Day> getAllDays() {
        return mDataManager.getAllStoredDays();
    }

    /**
     * Loads days within the given boundary
     *
     * @param from Starting date
     * @param to   Ending date
     * @return Days within the given boundary
     */
    public List<Day> getDays(Date from, Date to) {
        return mDataManager.getDays(from, to);
    }

    /**
     * Gets today
     *
     * @return Today
     */
    public Day getToday() {
        // The Day returned is the same object that onArrive, onLeave and onNewDay change and
        // store, not a fresh copy from storage.
        Log.d("ElsaBexService", String.format("getToday"));
        return mDataManager.mToday;
    }

    /**
     * Gets day at given date
     *
     * @param date Position to look for
     * @return Day at given date
     */
    public Day getDayAt(Date date) {
        Log.d("ElsaBexService", String.format("getDayAt for date: %tD", date));
        return mDataManager.getDay(date);
    }

    /**
     * Gets current week
     *
     * @return Current week
     */
    public Week getCurrentWeek() {
        // The current week, month and year getters return DataManager's held fields directly,
        // while the getters taking a date ask DataManager to look them up.
        return mDataManager.mCurrentWeek;
    }

    /**
     * Gets week at given date
     *
     * @param date Position to look for
     * @return Week at given date
     */
    public Week getWeekAt(Date date) {
        Log.d("ElsaBexService", String.format("getWeekAt for date: %tD", date));
        return mDataManager.getWeek(date);
    }

    /**
     * Gets current month
     *
     * @return Current month
     */
    public Month getCurrentMonth() {
        return mDataManager.mCurrentMonth;
    }

    /**
     * Gets month at given date
     *
     * @param date Position to look for
     * @return Month at given date
     */
    public Month getMonthAt(Date date) {
        Log.d("ElsaBexService", String.format("getMonthAt for date: %tD", date));
        return mDataManager.getMonth(date);
    }

    /**
     * Gets current year
     *
     * @return Current year
     */
    public Year getCurrentYear() {
        return mDataManager.mCurrentYear;
    }

    /**
     * Gets year at given date
     *
     * @param date Position to look for
     * @return Year at given date
     */
    public Year getYearAt(Date date) {
        Log.d("ElsaBexService", String.format("getYearAt for date: %tD", date));
        return mDataManager.getYear(date);
    }

    /**
     * Gets statistics for year at given date
     *
     * @param date Position of the year to retrieve statistics for
     * @return Year statistics
     */
    public YearStatistics getStatisticsAt(Date date) {
        Log.d("ElsaBexService", String.format("getStatisticsAt for date: %tD", date));
        return mDataManager.getStatistics(date);
    }

    /**
     * If the stored day is today and tracking runs, the state machine is advanced so that it
     * reacts to the changed day.
     */
    public void storeDay(Day day) {
        Log.d("ElsaBexService", String.format("storeDay for date: %tD", day.mDate));
        mDataManager.storeDay(day);
        // All three write methods invalidate Time after writing and before updateUI, keeping that
        // order.
        mTime.invalidate();
        if (DisplayHelper.isToday(day.mDate) && isRunning()) {
            gotoNextState();
        }
        updateUI();
    }

    public void storeDays(List<Day> days) {
        // Unlike storeDay, this never advances the state machine, even if today is in the list.
        Log.d("ElsaBexService", String.format("storeDays count: %d", days.size()));
        mDataManager.storeDays(days);
        mTime.invalidate();
        updateUI();
    }

    /**
     * Deletes Day at given date
     *
     * @param date Position to look for
     */
    public void deleteDay(Date date) {
        Log.d("ElsaBexService", String.format("deleteDay for date: %tD", date));
        mDataManager.deleteDay(date);
        mTime.invalidate();
        updateUI();
    }

    /**
     * These getters delegate to Time without extra logic; updateNotification reads several of them
     * to pick the remaining time.
     */
    public Date getTodaysEarliestLeavingTime() {
        return mTime.getTodaysEarliestLeavingTime();
    }

    public Date getTodaysLatestLeavingTime() {
        return mTime.getTodaysLatestLeavingTime();
    }

    public TimeSpan getNotificationTime() {
        return mTime.getNotificationTime();
    }

    public TimeSpan getTodaysElapsedTime() {
        return mTime.getTodaysElapsedTime();
    }

    public TimeSpan getTodaysRemainWorkingHours() {
        return mTime.getTodaysRemainWorkingHours();
    }

    public TimeSpan getTodaysRemainTotalHours() {
        return mTime.getTodaysRemainTotalHours();
    }

    public TimeSpan getTotalFlextime() {
        return mTime.getTotalFlextime();
    }

    public TimeSpan getTotalWorkingHours() {
        return mTime.getTotalWorkingHours();
    }

    public float getRemainingVacation() {
        return mTime.getRemainingVacation();
    }

    public int getRemainingShiftOffDays() {
        return mTime.getRemainingShiftOffDays();
    }

    /**
     * Formats given time in app's default way to display Dates
     *
     * @param date Date to convert
     * @return Formatted time
     */
    public String formatTime(Date date) {
        // Any date at or before the epoch, such as the Date(0) used for "not set", shows the
        // no-value text with a leading space instead of a time.
        String timeString = " " + getString(R.string.default_novalue);
        if (date.after(new Date(0))) {
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            timeString = timeFormatter.format(date);
        }
        return timeString;
    }

    /**
     * The status text is used as the notification title whenever no remaining time is shown.
     */
    public void setNotificationInformation(String status) {
        mNotificationStatus = status;
        updateNotification();
    }

    /**
     * Passes ongoing = true, so a stopped service keeps its current notification and no new one is
     * posted.
     */
    public void updateNotification() {
        updateNotification(true);
    }

    /**
     * Updates system notification depending service state
     */
    private void updateNotification(boolean ongoing) {

        // The title defaults to the last status text and is replaced only when a positive
        // remaining time is found.
        String labelText = mNotificationStatus;

        if (isRunning()) {

            long milliRemainTime = 0;
            long milliElapsedTime = mTime.getTodaysElapsedTime().TotalMilliseconds();
            long milliRemainWorkingTime = mTime.getTodaysRemainWorkingHours().TotalMilliseconds();
            long milliTargetTime = mTime.getNotificationTime().TotalMilliseconds();
            long milliRemainTotalTime = mTime.getTodaysRemainTotalHours().TotalMilliseconds();

            // The remaining time is chosen in order: remaining working hours if positive, else the
            // gap to the target time, else the remaining total hours.
            if (milliElapsedTime > 0) {
                // remaining working hours are prefered
                if (milliRemainWorkingTime > 0) {
                    milliRemainTime = milliRemainWorkingTime;
                } else {
                    // target time is prefered
                    if (milliElapsedTime <= milliTargetTime) {
                        // For example, with 5 h elapsed, no working hours left and a 6 h target,
                        // the remaining time is 6 h - 5 h = 1 h.
                        milliRemainTime = milliTargetTime - milliElapsedTime;
                    } else {
                        // remaining total hours
                        if (milliRemainTotalTime > 0) {
                            // With 7 h elapsed past a 6 h target and 2 h of total hours left, the
                            // remaining time is 2 h; if none is left it stays 0.
                            milliRemainTime = milliRemainTotalTime;
                        }
                    }
                }
            }

            if (isRunning() && milliRemainTime > 0) {
                TimeSpan remainTime = TimeSpan.FromMilliseconds(milliRemainTime);
                // Shows total hours and the minute part, such as 1 h 30 min; a remaining time of 0
                // keeps the status text as title.
                labelText = String.format("%s: %d%s %d%s",
                        getString(R.string.label_remaintime),
                        remainTime.TotalHours(),
                        getString(R.string.label_hours),
                        remainTime.Minutes(),
                        getString(R.string.label_minutes)
                );
            }
        }

        // Tapping the notification opens MainActivity; the button broadcasts the toggle action
        // that the internal receiver handles.
        PendingIntent contextIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent startStopIntent = PendingIntent.getBroadcast(this, 0, new Intent(ELSABEX_TOGGLE_START_STOP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        // The large icon is scaled to the platform's notification icon size; the round variant is
        // used from Lollipop on.
        int height = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_width);

        Bitmap largeIcon;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_round_128), width, height, true);
        } else {
            largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_128), width, height, true);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(largeIcon)
                .setContentIntent(contextIntent);

        notificationBuilder.setContentTitle(labelText);
        // The content line shows today's workload with one decimal, for example 87.5%.
        notificationBuilder.setContentText(String.format("%s %.1f%%",
                getString(R.string.label_workload),
                mDataManager.mToday.getWorkload()));

        if (isRunning()) {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_running_36);
            notificationBuilder.addAction(R.drawable.ic_stop_32, getString(R.string.label_stop), startStopIntent);
            notificationBuilder.setOngoing(true);
            // A running notification cannot be swiped away, carries a Stop button and shows a when
            // value of 0.
            notificationBuilder.setWhen(0L);
            mNotificationManager.notify(ELSABEX_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            // dont start if ongoing stopped service
            if (!ongoing) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_stopped_36);
                notificationBuilder.addAction(R.drawable.ic_start_32, getString(R.string.label_start), startStopIntent);
                mNotificationManager.notify(ELSABEX_NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    /**
     * Refreshes the notification and both widgets together, so callers that change data need only
     * this one call.
     */
    public void updateUI() {
        updateNotification();
        OverviewWidget.getInstance().notifyChange(this);
        CalendarWidget.getInstance().notifyChange(this);
    }

    /**
     * Returns true only when automatic backup is on, the period is positive and more than that
     * many days have passed since the last backup.
     */
    private boolean isAutoBackupTimeElapsed() {
        boolean isAutoBackupRequired = false;
        int backupPeriod = PreferenceProvider.getBackupPeriod();
        if (PreferenceProvider.getAutomaticBackup() && backupPeriod > 0) {
            // With no stored backup date the last backup is the epoch, so the difference is huge
            // and a backup is due.
            Date lastBackup = new Date(PreferenceProvider.getPreferenceInLong("BackupService.BackupDate", 0L));
            long diff = System.currentTimeMillis() - lastBackup.getTime();
            // The int period is multiplied by a long constant, so the product is computed as a
            // long; 7 days gives 604,800,000 ms.
            long periodMillis = backupPeriod * DateUtils.DAY_IN_MILLIS;
            if (diff > periodMillis) {
                isAutoBackupRequired = true;
            }
        }
        return isAutoBackupRequired;
    }

    /**
     * Does nothing while already running, so duplicate arrivals never reset the start timestamp or
     * add break time twice.
     */
    private void onArrive(Date arrivalTime) {
        if (!isRunning()) {
            // Handle new day detection
            if (mIsNewDayPendingFlag) {
                // A day change deferred while running is applied first; it resets the stop
                // timestamp to 0, so no break spanning two days is added below.
                onNewDay();
            }

            EventLog.log(getString(R.string.event_arrival), getString(R.string.event_arrival_details), R.drawable.ic_event_start_32);

            // Update service timestamp(s)
            mStartTimestamp = arrivalTime;
            // Stored right away so the next leaving can compute working time even after the
            // service restarts.
            PreferenceProvider.storePreference("ElsaBexService.Start", mStartTimestamp.getTime());

            // First detected arrival after service was stopped
            if (mStopTimestamp.after(new Date(0))) {
                // Add difference to special time span:
                mDataManager.mToday.mDetectedWorkBreak = mDataManager.mToday.mDetectedWorkBreak.Add(
                        TimeSpan.FromMilliseconds(mStartTimestamp.getTime() - mStopTimestamp.getTime()));

                // Persist in todays day object:
                mDataManager.storeDay(mDataManager.mToday);
            }

            // Adjust todays start time
            mTime.setTodaysArrivalTime(arrivalTime);
            // The leaving time is reset to the epoch, marking the day as open again.
            mTime.setTodaysLeavingTime(new Date(0));

            // Advances the state machine after Time has the new arrival, so the next state is
            // reached with the arrival already known.
            mStateMachine.Change();

            // Adjust ringer mode
            int selectedRingerModeIndex = PreferenceProvider.getRingerMode();
            // Index 0 and 1 leave the ringer untouched; 2 sets vibrate, 3 silent and 4 normal, and
            // larger values store the mode without changing it.
            if (selectedRingerModeIndex > 1) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                // Store initial phone status
                PreferenceProvider.storePreference("ElsaBexService.CurrentRingerMode", audioManager.getRingerMode());

                // The current ringer mode is stored before any change, so onLeave can restore it
                // later.
                switch (selectedRingerModeIndex) {
                    case 2:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        break;
                    case 3:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        break;
                    case 4:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        break;
                }
            }

            updateUI();
        }
    }

    /**
     * Does nothing unless running, so a second leaving, including the one in onDestroy, adds no
     * working time.
     */
    private void onLeave(Date leavingTime) {
        if (isRunning()) {
            EventLog.log(getString(R.string.event_leaving), getString(R.string.event_leaving_details, leavingTime), R.drawable.ic_event_stop_32);

            // Adjust todays leaving time
            mTime.setTodaysLeavingTime(leavingTime);
            // The state machine is stopped and both pending alarm and reminder are cancelled
            // before the timestamps are updated.
            mStateMachine.Stop();
            mAlarm.cancelScheduledAlarm();
            mAlarm.cancelScheduledReminder();

            // Update service timestamp(s)
            mStopTimestamp = leavingTime;
            PreferenceProvider.storePreference("ElsaBexService.Stop", mStopTimestamp.getTime());

            // Add difference to special time span:
            if (mStartTimestamp.after(new Date(0))) {
                // For example, an arrival at 08:00 and a leaving at 12:00 add 4 hours to today's
                // detected working hours.
                mDataManager.mToday.mDetectedWorkingHours = mDataManager.mToday.mDetectedWorkingHours.Add(
                        TimeSpan.FromMilliseconds(mStopTimestamp.getTime() - mStartTimestamp.getTime()));

                // Persist in todays day object:
                mDataManager.storeDay(mDataManager.mToday);
            }

            // Restore ringer mode
            int selectedRingerModeIndex = PreferenceProvider.getRingerMode();
            if (selectedRingerModeIndex > 1) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // -1 means no ringer mode was stored by an arrival, and then the ringer is left as
                // it is.
                int storedRingerMode = mPreferences.getInt("ElsaBexService.CurrentRingerMode", -1);
                // Only restore when a ringer mode was stored on arrival
                if (storedRingerMode >= 0) {
                    audioManager.setRingerMode(storedRingerMode);
                }
            }

            // updateUI posts with ongoing = true, then the second call with ongoing = false posts
            // the stopped notification carrying the Start button.
            updateUI();
            updateNotification(false);
        }
    }

    /**
     * Handles new day jump
     * Persists today's presence if undefined
     * Resets all timestamps
     */
    private void onNewDay() {
        // While running, the day change is only flagged, and onArrive or a later tick performs it
        // once tracking has stopped.
        if (!isRunning()) {
            // Check day presence setting
            if (Presence.Undefined == mDataManager.mToday.mDayPresence && mDataManager.mToday.mIsWorkday) {
                mDataManager.mToday.mDayPresence = Presence.OutOfOffice;
                mDataManager.storeDay(mDataManager.mToday);
            }

            // Reset timestamp(s)
            mStartTimestamp = new Date(0);
            mStopTimestamp = new Date(0);
            // Both timestamps are reset to the epoch and stored, so the first arrival of the new
            // day adds no work break.
            PreferenceProvider.storePreference("ElsaBexService.Start", mStartTimestamp.getTime());
            PreferenceProvider.storePreference("ElsaBexService.Stop", mStopTimestamp.getTime());

            // Store date change
            Date currentDate = new Date();
            PreferenceProvider.storePreference("ElsaBexService.Date", currentDate.getTime());
            // The new date is persisted and handed to the data manager before Time is invalidated,
            // so Time works on the new day.
            mDataManager.setCurrentDate(currentDate);
            mTime.invalidate();

            // Let eventlog clear itself
            EventLog.clear();
            // The pending flag is cleared only here; it is not persisted, so it starts as false
            // after every restart.
            mIsNewDayPendingFlag = false;
        } else {
            // Wait with action until service is stopped
            mIsNewDayPendingFlag = true;
        }
        // Runs on both branches, so even a deferred day change refreshes the notification and
        // widgets.
        updateUI();
    }

    /**
     * Tests each action on its own, with no else, so a single call can match at most one block,
     * since every action compared is different.
     */
    private void handleAction(String action) {
        Log.d("ElsaBexService", action);
        // Handle start/stop from notification or widget actions
        if (action.equals(ELSABEX_TOGGLE_START_STOP_ACTION)) {
            if (isRunning()) {
                leave();
            } else {
                arrive();
            }
        }
        if (action.equals(ELSABEX_START_ACTION)) {
            if (!isRunning()) {
                arrive();
            }
        }
        if (action.equals(ELSABEX_STOP_ACTION)) {
            if (isRunning()) {
                leave();
            }
        }
        // Handle calendar widget navigation events
        if (action.equals("de.elsabex.mobile.ACTION_NEXT_MONTH")) {
            CalendarWidget.getInstance().showNextMonth(this);
        }
        if (action.equals("de.elsabex.mobile.ACTION_CURRENT_MONTH")) {
            CalendarWidget.getInstance().showCurrentMonth(this);
        }
        if (action.equals("de.elsabex.mobile.ACTION_PREVIOUS_MONTH")) {
            CalendarWidget.getInstance().showPreviousMonth(this);
        }
        // Handle minutely incoming system timer
        if (action.equals(Intent.ACTION_TIME_TICK)) {
            // The day change triggers once the clock passes one day and one minute after today's
            // stored date.
            Calendar newDayThreshold = Calendar.getInstance();
            newDayThreshold.setTime(mDataManager.mToday.mDate);
            newDayThreshold.add(Calendar.DAY_OF_MONTH, 1);
            newDayThreshold.add(Calendar.MINUTE, 1);

            // As long as the current time stays past the threshold, every tick calls onNewDay
            // again.
            if (System.currentTimeMillis() > newDayThreshold.getTimeInMillis()) {
                onNewDay();
            }
            // While running, every tick updates the remaining time in the notification and
            // refreshes the overview widget, but not the calendar widget.
            if (isRunning()) {
                updateNotification();
                OverviewWidget.getInstance().notifyChange(this);
            }
            // Checked on each tick; the backup service is started with the auto flag and the
            // configured target.
            if (isAutoBackupTimeElapsed()) {
                Intent intent = new Intent(this, BackupService.class);
                intent.putExtra("isAutoBackup", true);
                intent.putExtra("backuptarget", PreferenceProvider.getBackupTarget());
                startService(intent);
            }
        }
    }

    /**
     * Synchronous binder for Activity communication.
     */
    public class ElsaBexServiceBinder extends Binder {

        /**
         * Returns the local service instance for synchronous actions.
         *
         * @return Local service instance
         */
        public ElsaBexService getService() {
            // Returns the outer service itself, so bound activities call its public methods
            // directly within the same process.
            return ElsaBexService.this;
        }

    }
}
