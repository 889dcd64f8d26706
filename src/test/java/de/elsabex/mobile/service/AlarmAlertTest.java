/*
 * Drives ElsaBexService through the alerts it schedules with AlarmManager, under Robolectric. A
 * test starts work with the toggle broadcast and finds the pending alarm in the shadow
 * AlarmManager by its intent action. It then fires the alarm and checks three things: the alert
 * notification, the event log and the stored raised-alert preference. The real clock cannot be
 * moved, so fireWhenDue shifts today's arrival and its records back by the alarm's lead time, and
 * the alarm appears due when it fires. Every test starts from reset preferences and uses
 * ElsaBexServiceTest's helpers to launch the service, send broadcasts and look up notifications.
 */
package de.elsabex.mobile.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.LogEvent;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.database.DataProvider;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.alarm.AlarmInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Date;

import static de.elsabex.mobile.service.ElsaBexServiceTest.launch;
import static de.elsabex.mobile.service.ElsaBexServiceTest.notification;
import static de.elsabex.mobile.service.ElsaBexServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts and reminders the state machine schedules through AlarmManager, fired when due. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {
    /**
     * Id of the alert notification, which is separate from the service's ongoing notification
     * under ElsaBexServiceTest.NOTIFICATION_ID.
     */
    static final int ALERT_NOTIFICATION_ID = 271181;
    /**
     * Millisecond units; assertNextAlarm expects each trigger one SECOND after the threshold it
     * checks.
     */
    static final long MINUTE = 60000L;
    static final long SECOND = 1000L;

    /**
     * Resets preferences so that a state, timestamp or raised alert stored by one test cannot be
     * restored into the next one.
     */
    @Before
    public void freshProcess() {
        AppHarness.resetPreferences();
    }

    /**
     * Returns the first alarm whose saved PendingIntent intent has the given action, or null when
     * none matches; tests use the null to show that no further alert is pending.
     */
    private static ScheduledAlarm scheduled(String action) {
        AlarmManager manager = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The clock cannot be moved, so today's arrival moves back by as much as the clock would move on. */
    private static void fireWhenDue(ElsaBexService service, ScheduledAlarm alarm) throws Exception {
        // Lead time until the trigger. For example, an alarm due in 465 minutes moves arrival 465
        // minutes earlier, so the work elapsed now equals what it would be at the trigger time.
        long by = alarm.triggerAtTime - System.currentTimeMillis();
        Day today = service.getToday();
        // The day's arrival and every record's arrival shift by the same amount, so a time the
        // service derives from either one stays consistent.
        today.mArrivalTime = new Date(today.mArrivalTime.getTime() - by);
        for (TimeRecord record : today.mTimeRecords) {
            record.mArrivalTime = new Date(record.mArrivalTime.getTime() - by);
        }
        // Sending the PendingIntent delivers the alarm intent, and idling lets the main looper
        // handle it before the caller asserts.
        alarm.operation.send();
        AppHarness.idle();
    }

    /**
     * A raised alert has three effects: the alert notification shows the text, some event-log
     * entry has that text as its detail, and Alarm.RaisedAlert holds the alert's ordinal (the -1
     * default would fail the check if nothing was stored).
     */
    private static void assertAlert(int text, Alarm.Alert alert) {
        String expected = AppHarness.app().getString(text);
        assertEquals(expected, shadowOf(notification(ALERT_NOTIFICATION_ID)).getContentText().toString());
        boolean logged = false;
        for (LogEvent event : EventLog.readEvents(AppHarness.app())) {
            // Accumulates with OR, so one matching entry anywhere in the log is enough.
            logged |= expected.equals(event.mDetail);
        }
        assertTrue(logged);
        assertEquals(alert.ordinal(), PreferenceProvider.getPreferenceInInt("Alarm.RaisedAlert", -1));
    }

    /**
     * The expected trigger is arrival plus threshold plus one second. For 465 minutes that is
     * arrival + 27,900,000 + 1,000 ms. The alarm's text extra must also name the next alert.
     */
    private static void assertNextAlarm(ElsaBexService service, long afterArrival, int text) {
        ScheduledAlarm alarm = scheduled(Alarm.ALARM_ALERT_ACTION);
        assertEquals(service.getToday().getArrivalTime().getTime() + afterArrival + SECOND, alarm.triggerAtTime);
        assertEquals(AppHarness.app().getString(text),
                shadowOf(alarm.operation).getSavedIntent().getStringExtra(Alarm.ALARM_TEXT));
    }

    @Test
    public void alertsEscalateAsTheirAlarmsFire() throws Exception {
        // Starting work schedules the first threshold, and each fired alarm raises its alert and
        // schedules the next one, until the maximum leaves nothing scheduled.
        ElsaBexService service = launch();
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        // 7 h work + 45 min break (defaults)
        assertNextAlarm(service, 465 * MINUTE, R.string.alert_workinghoursreached);

        fireWhenDue(service, scheduled(Alarm.ALARM_ALERT_ACTION));
        assertAlert(R.string.alert_workinghoursreached, Alarm.Alert.WorkingHoursReached);
        // 10 h maximum + 45 min break - 30 min reminder
        assertNextAlarm(service, 615 * MINUTE, R.string.alert_notificationlimitreached);

        fireWhenDue(service, scheduled(Alarm.ALARM_ALERT_ACTION));
        assertAlert(R.string.alert_notificationlimitreached, Alarm.Alert.NotificationLimitReached);
        // 645 minutes is the 615-minute reminder plus its 30 minutes: the 10 h maximum plus the
        // 45-minute break.
        assertNextAlarm(service, 645 * MINUTE, R.string.alert_maximumworklimitreached);

        fireWhenDue(service, scheduled(Alarm.ALARM_ALERT_ACTION));
        assertAlert(R.string.alert_maximumworklimitreached, Alarm.Alert.MaximumWorkLimitReached);
        // After the maximum no alert alarm remains, but the service keeps running and its ongoing
        // notification title shows the maximum-limit text.
        assertNull(scheduled(Alarm.ALARM_ALERT_ACTION));
        assertTrue(service.isRunning());
        assertEquals(AppHarness.app().getString(R.string.alert_maximumworklimitreached),
                shadowOf(notification(ElsaBexServiceTest.NOTIFICATION_ID)).getContentTitle().toString());
    }

    @Test
    public void weekReminderFiresWithoutChangingTheState() throws Exception {
        // Enabling the week-work notification makes starting work schedule a separate alarm under
        // REMINDER_ALERT_ACTION, due in the future.
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putBoolean(PreferenceProvider.NOTIFICATION_WEEK_WORK_REACHED, true).commit();
        ElsaBexService service = launch();
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        ScheduledAlarm reminder = scheduled(Alarm.REMINDER_ALERT_ACTION);
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis());

        fireWhenDue(service, reminder);
        assertEquals(AppHarness.app().getString(R.string.alert_weekworkreached),
                shadowOf(notification(ALERT_NOTIFICATION_ID)).getContentText().toString());
        // The reminder shows its text, but the raised-alert preference stays at Running's ordinal,
        // so the escalation state is untouched.
        assertEquals(Alarm.Alert.Running.ordinal(), PreferenceProvider.getPreferenceInInt("Alarm.RaisedAlert", -1));
        assertTrue(service.isRunning());

        // The fired alert dismisses itself after its one-minute timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After the timeout both the alert notification and the AlarmInstance singleton are gone.
        assertNull(notification(ALERT_NOTIFICATION_ID));
        assertNull(AlarmInstance.getInstance());
    }

    @Test
    public void restartAfterWorkingHoursRestoresTheReachedState() {
        // Seeds the stored state of a process that died while running, 480 minutes after arrival,
        // which is past the 465-minute working-hours threshold.
        PreferenceProvider.setContext(AppHarness.app());
        // Eight hours ago, truncated to a whole minute; for example, 17:03:27 now gives 09:03:00.
        long arrival = (System.currentTimeMillis() - 480 * MINUTE) / MINUTE * MINUTE;
        Day today = new DataProvider(AppHarness.app()).getDay(DisplayHelper.getToday());
        today.mArrivalTime = new Date(arrival);
        today.mDayPresence = Presence.InTheOffice;
        // A leaving time of Date(0) marks the record as still open.
        today.mTimeRecords.add(new TimeRecord(new Date(arrival), new Date(0)));
        new DataProvider(AppHarness.app()).storeDay(today);
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_STATE, ElsaBexService.ElsaBexServiceState.Running.ordinal());
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_START, arrival);

        // A start intent without an action, so the service relies only on the stored state to
        // resume.
        ElsaBexService service = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
        assertTrue(service.isRunning());
        assertEquals(arrival, service.mStartTimestamp.getTime());
        // The working-hours alert is raised during the restore, without any alarm firing, and the
        // next alarm targets the notification limit at 615 minutes.
        assertAlert(R.string.alert_workinghoursreached, Alarm.Alert.WorkingHoursReached);
        assertNextAlarm(service, 615 * MINUTE, R.string.alert_notificationlimitreached);
    }
}
