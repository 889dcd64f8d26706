package de.elsabex.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.alarm.AlarmInstance;
import de.elsabex.mobile.service.alarm.AlarmStateManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Handles the time checks and alerts of the {@link de.elsabex.mobile.service.ElsaBexService}.
 */
public class Alarm extends BroadcastReceiver {

  /**
   * The action of a broadcast for time alerts.
   */
  public static final String ALARM_ALERT_ACTION = "de.elsabex.mobile.ACTION_ALARM_ALERT";

  /**
   * The action of a broadcast for working reminder alerts.
   */
  public static final String REMINDER_ALERT_ACTION = "de.elsabex.mobile.ACTION_REMINDER_ALERT";

  /**
   * The key name of the extra for transition the alert text.
   */
  public static final String ALARM_TEXT = "Alarm.Text";

  /**
   * The key name of a stored preference of the highest reached {@link Alert}.
   */
  private static final String PREF_RAISED_ALERT = "Alarm.RaisedAlert";

  /**
   * This receiver takes constructor arguments and holds the service, so it can only be registered
   * from code, not instantiated by the system.
   */
  ElsaBexService mService;
  Time mTime;
  Alert mRaisedAlert;

  /**
   * Creates a new instance of the {@code Alarm} class.
   *
   * @param service
   *     The current time agent service that runs on the device.
   * @param time
   *     The time calculations used to determine the alerts.
   */
  public Alarm(ElsaBexService service, Time time) {
    mService = service;
    mTime = time;
    // The stored value is an ordinal into Alert. It defaults to Running, so reordering or
    // inserting enum constants changes the meaning of stored values.
    mRaisedAlert = Alert.values()[PreferenceProvider.getPreferenceInInt(PREF_RAISED_ALERT, Alert.Running.ordinal())];
  }

  /**
   * Handles the alarm broadcasts send by the system service.
   *
   * @param context
   *     The application context.
   * @param intent
   *     The intent to catch the alarm time.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("ElsaBexService.Alarm", String.format("Action: %s", intent.getAction()));

    // Only the scheduled alert advances the service state. Reminders just notify.
    if (ALARM_ALERT_ACTION.equals(intent.getAction())) {
      raiseAlert(intent.getStringExtra(ALARM_TEXT));
      mService.gotoNextState();
    }

    if (REMINDER_ALERT_ACTION.equals(intent.getAction())) {
      raiseAlert(intent.getStringExtra(ALARM_TEXT));
    }
  }

  /**
   * Retrieves the the alert notification text for the specified {@link Alert}.
   *
   * @param eAlert
   *     The alert type to get the notification text for.
   *
   * @return The text for the alert notification.
   */
  public String getAlertText(Alert eAlert) {
    String alertText = "default";

    switch (eAlert) {
      case Inactive:
        alertText = mService.getString(R.string.alert_inactive);
        break;
      case Stopped:
        alertText = mService.getString(R.string.alert_stopped);
        break;
      case Running:
        alertText = mService.getString(R.string.alert_running);
        break;
      case WorkingHoursReached:
        alertText = mService.getString(R.string.alert_workinghoursreached);
        break;
      case NotificationLimitReached:
        alertText = mService.getString(R.string.alert_notificationlimitreached);
        break;
      case MaximumWorkLimitReached:
        alertText = mService.getString(R.string.alert_maximumworklimitreached);
        break;
      default:
        break;
    }

    return alertText;
  }

  /**
   * Retrieves the the alert notification text for the specified {@link Reminder}.
   *
   * @param eReminder
   *     The reminder type to get the notification text for.
   *
   * @return The text for the reminder notification.
   */
  public String getReminderText(Reminder eReminder) {
    String reminderText = "default";

    switch (eReminder) {
      case WeekWorkReached:
        reminderText = mService.getString(R.string.alert_weekworkreached);
        break;
      case MonthWorkReached:
        reminderText = mService.getString(R.string.alert_monthworkreached);
        break;
      default:
        break;
    }

    return reminderText;
  }

  /**
   * Determines the elapsed {@link Alert} type for current processed date.
   *
   * @return The elapsed alert for current time
   */
  public Alert getElapsedAlert() {
    // The checks run in escalating order and each match overwrites the previous one, so the
    // highest reached limit wins. A negative remaining time matches neither of the first two
    // checks.
    Alert alert = Alert.Inactive;

    // Work remaining for today.
    if (mTime.getRemainingWorkingHours().GreaterThan(TimeSpan.Zero)) {
      alert = Alert.Running;
    }

    // Reached work for today.
    if (mTime.getRemainingWorkingHours().Equals(TimeSpan.Zero)) {
      alert = Alert.WorkingHoursReached;
    }

    // Reached notification limit.
    TimeSpan limit = mTime.getNotificationTime();
    if (mTime.getTodaysElapsedTime().GreaterThanOrEqual(limit)) {
      alert = Alert.NotificationLimitReached;
    }

    // Maximum work today.
    limit = mTime.getMaxWorktime();
    if (mTime.getTodaysElapsedTime().GreaterThanOrEqual(limit)) {
      alert = Alert.MaximumWorkLimitReached;
    }

    return alert;
  }

  /**
   * Schedules a new alert for emitting as soon as next possible alert starts.
   *
   * @param nextAlert
   *     to set the alert for next.
   */
  public void scheduleAlarm(Alert nextAlert) {
    // Both are cleared first, so at most one alert and one reminder per type stays pending after
    // rescheduling.
    cancelScheduledAlarm();
    cancelScheduledReminder();

    // The epoch acts as "nothing to schedule" for alert types without a target time, which are
    // skipped by the after() check below.
    Date next = new Date(0);
    switch (nextAlert) {
      case WorkingHoursReached:
        next = mTime.getTodaysEarliestLeavingTime();
        break;
      case NotificationLimitReached:
        // For example, a latest leaving time of 18:00 with a 30 minute reminder gives 17:30.
        next = new Date(mTime.getTodaysLatestLeavingTime().getTime()
                - mTime.getMaxWorktimeReminder().TotalMilliseconds());
        break;
      case MaximumWorkLimitReached:
        next = mTime.getTodaysLatestLeavingTime();
        break;
      default:
        break;
    }

    if (next.after(new Date(0))) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(next);
      // One second past the threshold makes getElapsedAlert, which raiseAlert calls on receipt,
      // already see the limit as reached, since it compares with GreaterThanOrEqual.
      calendar.add(Calendar.SECOND, 1);
      scheduleAlarmAt(calendar.getTime(), nextAlert);
    }

    if (PreferenceProvider.getIsNotificationsEnabled()) {

      // Reminder for timespan of week work remaining
      if (PreferenceProvider.getWeekWorkReached()) {
        TimeSpan remainWeekWork = mTime.getRemainWeekWorkingHours();
        Log.d("ElsaBexService.Alarm", "Remain week work: " + remainWeekWork.toString());
        if (remainWeekWork.GreaterThan(TimeSpan.Zero)) {
          Calendar calendar = Calendar.getInstance();
          // This is now plus the remaining work. For example, 2 h 30 min fires in 9000 seconds,
          // with fractions of a second truncated by the int cast.
          calendar.add(Calendar.SECOND, (int) remainWeekWork.TotalSeconds());
          scheduleReminderAt(calendar.getTime(), Reminder.WeekWorkReached);
        }
      }

      // Reminder for timespan of month work remaining
      if (PreferenceProvider.getMonthWorkReached()) {
        TimeSpan remainMonthWork = mTime.getRemainMonthWorkingHours();
        Log.d("ElsaBexService.Alarm", "Remain month work: " + remainMonthWork.toString());
        if (remainMonthWork.GreaterThan(TimeSpan.Zero)) {
          Calendar calendar = Calendar.getInstance();
          calendar.add(Calendar.SECOND, (int) remainMonthWork.TotalSeconds());
          scheduleReminderAt(calendar.getTime(), Reminder.MonthWorkReached);
        }
      }
    }
  }

  /**
   * Stops any recently scheduled alarm broadcast.
   */
  public void cancelScheduledAlarm() {
    AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

    Intent broadcastIntent = new Intent(ALARM_ALERT_ACTION);
    // Request code 0 and the same action identify the alarm set in scheduleAlarmAt. Extras play no
    // part in matching.
    PendingIntent showPendingIntent = PendingIntent.getBroadcast(
            mService, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    alarmManager.cancel(showPendingIntent);

    Log.d("ElsaBexService.Alarm", "canceled scheduled alarm");
  }

  /**
   * Stops any recently scheduled reminder broadcast.
   */
  public void cancelScheduledReminder() {
    AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

    // Cancel pending intent for all scheduled reminders
    for (int i = 1; i < Reminder.values().length; i++) {
      PendingIntent showPendingIntent = PendingIntent.getBroadcast(
              mService, Reminder.values()[i].ordinal(), new Intent(REMINDER_ALERT_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);

      alarmManager.cancel(showPendingIntent);
    }

    Log.d("ElsaBexService.Alarm", "canceled scheduled reminder");
  }

  /**
   * Raise an alarm by setting an AlarmInstance and display a notification to the status bar and alert view
   *
   * @param alertText String value of alert text
   */
  public void raiseAlert(String alertText) {
    EventLog.log(mService.getString(R.string.event_alert), alertText, R.drawable.ic_event_alert_32);

    // The raised level follows the actual elapsed state, not the alert type that triggered the
    // broadcast. It is updated even when notifications are disabled.
    mRaisedAlert = getElapsedAlert();

    if (PreferenceProvider.getIsNotificationsEnabled()) {
      AlarmInstance currentAlarmInstance = AlarmInstance.getInstance();

      // Remove alarm instance first
      if (currentAlarmInstance != null) {
        // The previous instance is dismissed first, so only one fired alarm is shown at a time.
        AlarmStateManager.setDismissState(mService, currentAlarmInstance);
      }

      AlarmInstance alarmInstance = new AlarmInstance(new Date().getTime());
      alarmInstance.mTime = new Date().getTime();
      alarmInstance.mLabel = alertText;
      alarmInstance.mRingtone = PreferenceProvider.getRingtone();
      alarmInstance.mVolume = PreferenceProvider.getRingtoneVolume();
      alarmInstance.mVibrate = PreferenceProvider.getVibrate();

      // Sets the new alarm instance
      AlarmInstance.setInstance(alarmInstance);

      // Set also the time agent alert activity
      AlarmStateManager.setFiredState(mService, alarmInstance);
    }
  }

  /**
   * Raise a new alarm for the next possible alert.
   *
   * @param nextAlarm
   *     The next alert type to raise.
   */
  public void raiseExceededAlert(Alert nextAlarm) {
    // Only an escalation notifies. A lower level, such as a new day back at Running, resets the
    // stored level silently so the next escalation fires again. An equal level changes nothing.
    if (nextAlarm.compareTo(mRaisedAlert) > 0) {
      // nextAlarm > mRaisedAlert
      raiseAlert(getAlertText(nextAlarm));
    } else if (nextAlarm.compareTo(mRaisedAlert) < 0) {
      // nextAlarm < mRaisedAlert
      mRaisedAlert = nextAlarm;
    }

    // Store also the current raised alert state
    PreferenceProvider.storePreference(PREF_RAISED_ALERT, mRaisedAlert.ordinal());
  }

  /**
   * Schedules an alarm broadcast for the specified {@link Alarm.Alert} alert type.
   *
   * @param date
   *     The timestamp to set the alarm for.
   * @param alert
   *     The alert type to notify.
   */
  private void scheduleAlarmAt(Date date, Alert alert) {
    long timeStamp = date.getTime();

    // only alert in future, not for past
    if (timeStamp > DisplayHelper.getToday().getTime()) {
      AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

      Intent broadcastIntent = new Intent(ALARM_ALERT_ACTION);
      broadcastIntent.putExtra(ALARM_TEXT, getAlertText(alert));

      // All alerts share request code 0. FLAG_UPDATE_CURRENT refreshes the text extra of a
      // matching pending intent, so a new alert replaces the previous one.
      PendingIntent sender = PendingIntent.getBroadcast(mService, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      alarmManager.set(AlarmManager.RTC_WAKEUP, timeStamp, sender);

      Log.d("ElsaBexService.Alarm", String.format("scheduled alarm at: %tT", date));
    }
  }

  /**
   * Schedules a reminder broadcast for the specified {@link Alarm.Reminder} reminder type.
   *
   * @param date
   *     The timestamp to set the reminder for.
   * @param reminder
   *     The reminder type to notify.
   */
  private void scheduleReminderAt(Date date, Reminder reminder) {
    long timeStamp = date.getTime();

    // only alert in future, not for past
    if (timeStamp > DisplayHelper.getToday().getTime()) {
      AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

      Intent broadcastIntent = new Intent(REMINDER_ALERT_ACTION);
      broadcastIntent.putExtra(ALARM_TEXT, getReminderText(reminder));

      // Using the ordinal as request code keeps week and month reminders as separate pending
      // intents despite the shared action.
      PendingIntent sender = PendingIntent.getBroadcast(
              mService, reminder.ordinal(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);

      Log.d("ElsaBexService.Alarm", String.format("scheduled reminder at: %tD %tT", date, date));
    }
  }

  /**
   * Provides information on occurring time alerts.
   */
  public enum Alert {
    Inactive,
    Stopped,
    Running,
    WorkingHoursReached,
    NotificationLimitReached,
    MaximumWorkLimitReached
  }

  /**
   * Provides information on occurring reminder alerts.
   */
  public enum Reminder {
    None,
    WeekWorkReached,
    MonthWorkReached
  }
}
