/*
 * Exercises ElsaBexService under Robolectric through each way it is driven: the toggle, start and
 * stop broadcasts, the notification action, service start intents and time ticks. Every test
 * starts from reset preferences, and some seed stored days or service preferences to simulate an
 * earlier run. Assertions cover the stored Day, the service's start and stop timestamps, the
 * ongoing notification, the ringer mode and the event log. The helpers launch, send, notification
 * and stored are package-private so that AlarmAlertTest can import them statically.
 */
package de.elsabex.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.LogEvent;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.database.DataProvider;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arriving and leaving, start/stop actions, ringer mode, day rollover and restart of ElsaBexService. */
@RunWith(RobolectricTestRunner.class)
public class ElsaBexServiceTest {
    /**
     * Id under which the service posts its ongoing notification.
     */
    static final int NOTIFICATION_ID = 271180;
    static final long DAY = 86400000L;

    @Before
    public void freshProcess() {
        AppHarness.resetPreferences();
    }

    /**
     * Returns the instance that ElsaBexService.getInstance holds after the harness launch; tests
     * use it directly, so the launch must have started the service.
     */
    static ElsaBexService launch() {
        AppHarness.launch();
        return ElsaBexService.getInstance();
    }

    /**
     * Idles after broadcasting so the receivers have run before the caller asserts.
     */
    static void send(String action) {
        AppHarness.app().sendBroadcast(new Intent(action));
        AppHarness.idle();
    }

    /**
     * Returns null when nothing is posted under the id, which AlarmAlertTest uses to check that an
     * alert was dismissed.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * A new DataProvider reads the database, so assertions see what was stored and not the
     * service's in-memory Day.
     */
    static Day stored(Date date) {
        return new DataProvider(AppHarness.app()).getDay(date);
    }

    /**
     * Running and stopped differ in icon, the first action's label (Stop while running, Start
     * while stopped) and the ongoing flag; the content intent opens MainActivity in both states.
     */
    private static void assertNotification(boolean running) {
        Notification notification = notification(NOTIFICATION_ID);
        assertEquals(running ? R.drawable.ic_stat_running_36 : R.drawable.ic_stat_stopped_36, notification.icon);
        assertEquals(AppHarness.app().getString(running ? R.string.label_stop : R.string.label_start),
                notification.actions[0].title.toString());
        assertEquals(running, (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void toggleBroadcastArrivesAndLeaves() {
        ElsaBexService service = launch();

        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        assertTrue(service.isRunning());
        Day today = stored(DisplayHelper.getToday());
        assertEquals(Presence.InTheOffice, today.mDayPresence);
        assertEquals(1, today.mTimeRecords.size());
        Date arrival = today.mTimeRecords.get(0).mArrivalTime;
        // Arrival is stored on a whole minute, within two minutes of now.
        assertEquals(0, arrival.getTime() % 60000);
        assertTrue(Math.abs(System.currentTimeMillis() - arrival.getTime()) < 120000);
        assertEquals(new Date(0), today.mTimeRecords.get(0).mLeavingTime);
        assertNotification(true);

        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        assertFalse(service.isRunning());
        TimeRecord record = stored(DisplayHelper.getToday()).mTimeRecords.get(0);
        assertEquals(arrival, record.mArrivalTime);
        // Leaving may equal arrival when both fall in the same minute, so only "not before" is
        // checked.
        assertFalse(record.mLeavingTime.before(arrival));
        assertEquals(0, record.mLeavingTime.getTime() % 60000);
        assertNotification(false);
    }

    @Test
    public void notificationActionLeavesAndArrivesAgain() throws Exception {
        ElsaBexService service = launch();
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);

        // The first notification action sends a PendingIntent that toggles the state the same way
        // the broadcast does.
        notification(NOTIFICATION_ID).actions[0].actionIntent.send();
        AppHarness.idle();
        assertFalse(service.isRunning());
        assertNotification(false);
        assertTrue(stored(DisplayHelper.getToday()).mTimeRecords.get(0).mLeavingTime.after(new Date(0)));

        notification(NOTIFICATION_ID).actions[0].actionIntent.send();
        AppHarness.idle();
        assertTrue(service.isRunning());
        assertNotification(true);
        // Records are keyed by their arrival minute: leaving and arriving within one minute resumes the record.
        Day today = stored(DisplayHelper.getToday());
        TimeRecord last = today.mTimeRecords.get(today.mTimeRecords.size() - 1);
        assertEquals(service.mStartTimestamp, last.mArrivalTime);
        assertEquals(new Date(0), last.mLeavingTime);
    }

    @Test
    public void startAndStopActionsOnlyChangeWhatNeedsChanging() {
        // Starts the service with the start action, then repeats it once through onStartCommand
        // and once as a broadcast; only one record must result.
        Intent start = new Intent(AppHarness.app(), ElsaBexService.class).setAction(ElsaBexService.ELSABEX_START_ACTION);
        ElsaBexService service = AppHarness.startService(start);
        assertTrue(service.isRunning());
        service.onStartCommand(start, 0, 2);
        send(ElsaBexService.ELSABEX_START_ACTION);
        assertEquals(1, stored(DisplayHelper.getToday()).mTimeRecords.size());

        send(ElsaBexService.ELSABEX_STOP_ACTION);
        assertFalse(service.isRunning());
        Date leaving = stored(DisplayHelper.getToday()).mTimeRecords.get(0).mLeavingTime;
        assertTrue(leaving.after(new Date(0)));
        // A second stop while already stopped changes neither the state nor the record count.
        send(ElsaBexService.ELSABEX_STOP_ACTION);
        assertFalse(service.isRunning());
        assertEquals(1, stored(DisplayHelper.getToday()).mTimeRecords.size());
    }

    @Test
    public void breakSinceTheLastStopAndWorkUntilLeavingAreDetected() {
        // Seeds a stop 30 minutes ago (1,800,000 ms), truncated to a whole minute, in the Stopped
        // state.
        PreferenceProvider.setContext(AppHarness.app());
        long stop = (System.currentTimeMillis() - 1800000L) / 60000 * 60000;
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_STOP, stop);
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_STATE, ElsaBexService.ElsaBexServiceState.Stopped.ordinal());
        launch();

        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        Day today = stored(DisplayHelper.getToday());
        TimeRecord record = today.mTimeRecords.get(0);
        // The detected break is the arrival minus the previous stop, about 30 minutes, and the
        // detected work is the record's length.
        assertEquals(record.mArrivalTime.getTime() - stop, today.mDetectedWorkBreak.TotalMilliseconds());
        assertEquals(record.mLeavingTime.getTime() - record.mArrivalTime.getTime(),
                today.mDetectedWorkingHours.TotalMilliseconds());
    }

    @Test
    public void ringerModeIsSetOnArrivalAndRestoredOnLeaving() {
        // Starts in vibrate mode with the ringer preference set; arriving switches to silent and
        // leaving restores the earlier vibrate mode.
        AudioManager audio = (AudioManager) AppHarness.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putString(PreferenceProvider.MISCSETTINGS_RINGER_MODE, "3").commit();
        launch();

        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void timeTickStartsTheNewDay() {
        // Half a day before today's date value falls in the previous day; it is stored as both the
        // service date and the last stop.
        Date yesterday = new Date(DisplayHelper.getToday().getTime() - DAY / 2);
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putLong(PreferenceProvider.SERVICE_DATE, yesterday.getTime())
                .putLong(PreferenceProvider.SERVICE_STOP, yesterday.getTime()).commit();
        ElsaBexService service = launch();
        Date restored = service.getToday().mDate;
        // The restored day is about one day before today, within one hour either way.
        assertEquals(DisplayHelper.getToday().getTime() - DAY, restored.getTime(), 3600000);

        // The tick rolls over to today. The old day, with no arrival, is stored as OutOfOffice,
        // the stop timestamp is cleared in memory and in preferences, and nothing is logged.
        send(Intent.ACTION_TIME_TICK);
        assertEquals(DisplayHelper.getToday(), service.getToday().mDate);
        assertEquals(Presence.OutOfOffice, stored(restored).mDayPresence);
        assertEquals(0, service.mStopTimestamp.getTime());
        assertEquals(0, PreferenceProvider.getPreferenceInLong(PreferenceProvider.SERVICE_STOP, -1L));
        assertTrue(EventLog.readEvents(service).isEmpty());
    }

    @Test
    public void restartRestoresStateDateAndTimestamps() {
        ElsaBexService before = launch();
        // Three toggles: running, stopped, then running again, so both timestamps are set before
        // the restart.
        for (int i = 0; i < 3; i++) {
            send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        }
        // The process dies without onDestroy; Android restarts the sticky service.
        ElsaBexService after = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
        // A new instance, which must restore the state, both timestamps, the date and the running
        // notification from what the old one stored.
        assertNotSame(before, after);
        assertTrue(after.isRunning());
        assertEquals(before.mStartTimestamp, after.mStartTimestamp);
        assertEquals(before.mStopTimestamp, after.mStopTimestamp);
        assertTrue(after.mStopTimestamp.after(new Date(0)));
        assertEquals(before.getToday().mDate, after.getToday().mDate);
        assertNotification(true);
    }

    @Test
    public void newDayWhileRunningWaitsForTheNextArrival() {
        // Seeds yesterday as running with an open record 18 hours after its start (DAY * 3 / 4).
        PreferenceProvider.setContext(AppHarness.app());
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(DisplayHelper.getToday());
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Day day = stored(yesterday.getTime());
        day.mDayPresence = Presence.InTheOffice;
        day.mArrivalTime = new Date(yesterday.getTimeInMillis() + DAY * 3 / 4);
        day.mTimeRecords.add(new TimeRecord(day.mArrivalTime, new Date(0)));
        new DataProvider(AppHarness.app()).storeDay(day);
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_DATE, day.mArrivalTime.getTime());
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_START, day.mArrivalTime.getTime());
        PreferenceProvider.storePreference(PreferenceProvider.SERVICE_STATE, ElsaBexService.ElsaBexServiceState.Running.ordinal());
        ElsaBexService service = launch();

        // A tick while running leaves the service on yesterday's day.
        send(Intent.ACTION_TIME_TICK);
        assertEquals(day.mDate, service.getToday().mDate);
        // The first toggle leaves and closes yesterday's record; the second arrives on today's day
        // with a new open record.
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        send(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION);
        assertEquals(DisplayHelper.getToday(), service.getToday().mDate);
        Day before = stored(day.mDate);
        assertEquals(Presence.InTheOffice, before.mDayPresence);
        assertTrue(before.mTimeRecords.get(0).mLeavingTime.after(day.mArrivalTime));
        TimeRecord record = stored(DisplayHelper.getToday()).mTimeRecords.get(0);
        assertEquals(new Date(0), record.mLeavingTime);
        assertEquals(record.mArrivalTime, service.mStartTimestamp);
        assertEquals(record.mArrivalTime.getTime(), PreferenceProvider.getPreferenceInLong(PreferenceProvider.SERVICE_START, 0L));
        // the new day's log starts with its arrival
        List<LogEvent> events = EventLog.readEvents(service);
        assertEquals(1, events.size());
        assertEquals(service.getString(R.string.event_arrival), events.get(0).mDescription);
    }
}
