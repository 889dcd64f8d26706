/*
 * Checks that the service detects a workplace by GPS position, WiFi scan or NFC tag and starts or
 * stops time tracking. Each test stores workplaces, starts ElsaBexService and then feeds fixes or
 * scan results through Robolectric shadows. Detection shows up as scheduled alarms, found by the
 * ENTER, EXIT or WIFI_EXIT action of their broadcast. Firing an alarm by hand runs the transition,
 * after which isRunning and the arrival or leaving time of today's last record are checked. Times
 * are compared with tolerances because they come from the wall clock and records are set to whole
 * minutes.
 */
package de.elsabex.mobile.detection;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.SystemClock;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.data.WorkplaceSettings;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.NFCActivity;
import de.elsabex.mobile.service.ElsaBexService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Workplace detection by geofence, WiFi and NFC. */
@RunWith(RobolectricTestRunner.class)
public class WorkplaceDetectionTest {
    /**
     * Each alarm is found by comparing these actions with its saved intent's action.
     */
    private static final String ENTER = "de.elsabex.mobile.ACTION_LOCATION_ENTER";
    private static final String EXIT = "de.elsabex.mobile.ACTION_LOCATION_EXIT";
    private static final String WIFI_EXIT = "de.elsabex.mobile.ACTION_WIFI_LOCATION_EXIT";
    private static final String BSSID = "00:11:22:33:44:55";
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000;

    @Before
    public void setUp() {
        AppHarness.resetPreferences();
        PreferenceProvider.setContext(AppHarness.app());
        // Detection is on for every test; tests that need it off switch it off.
        PreferenceProvider.storePreference("workplacedetection", true);
    }

    /** A workplace of the given detection mode at 48.1/11.5 (100 m), with a WiFi network and NFC tag 04A1FF. */
    private static Workplace workplace(int mode) {
        // Mode 0 is used by the geofence tests, 1 by the WiFi tests and 2 by the NFC test.
        Workplace workplace = new Workplace();
        workplace.mName = "Office";
        workplace.mDetectionMode = mode;
        workplace.mLatitude = 48.1;
        workplace.mLongitude = 11.5;
        workplace.mRadius = 100;
        // Scan results all use this SSID, so in these tests only the BSSID decides whether the
        // workplace network is in range.
        workplace.mWIFIAccessPoints.put(BSSID, "OfficeNet");
        workplace.mNFCIds.add("04A1FF");
        return workplace;
    }

    /** Stores the workplaces as the settings screen does. */
    private static void store(Workplace... workplaces) {
        WorkplaceSettings settings = new WorkplaceSettings();
        settings.mWorkplaces = new ArrayList<>(Arrays.asList(workplaces));
        // Both the static cached copy and the stored preference are set, so either one holds these
        // workplaces.
        PreferenceProvider.mStoredWorkplaceSettings = settings;
        PreferenceProvider.storeWorkplaceSettings(AppHarness.app(), settings);
    }

    /** Stores the workplaces, starts the service and enables GPS. */
    private static ElsaBexService start(Workplace... workplaces) {
        store(workplaces);
        ElsaBexService service = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
        // GPS is enabled after the service starts, and idle runs what the service posted.
        shadowOf((LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHarness.idle();
        return service;
    }

    /**
     * Counts fixes so that each one gets a later elapsed time than the one before.
     */
    private static int sFixes;

    /** A GPS fix at the workplace (inside) or 1 km north of it; fixes are 2 minutes apart (above the update interval). */
    private static void moveTo(boolean inside) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 0.009° of latitude is about 1 km, well outside the 100 m radius.
        fix.setLatitude(inside ? 48.1 : 48.109);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        // 120000000000 ns is 120 s, so the n-th fix lies n × 2 min after the current elapsed time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++sFixes * 120000000000L);
        shadowOf((LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.idle();
    }

    private static void scan(String... bssids) {
        // Calling with no BSSIDs reports an empty scan, which means out of range.
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "OfficeNet";
            results.add(result);
        }
        shadowOf((WifiManager) AppHarness.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        // The broadcast tells the service that the shadow's results are ready to read.
        AppHarness.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHarness.idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm broadcasting the action, or null. */
    private static ScheduledAlarm alarm(String action) {
        // Returns the first match; alarms with other actions are skipped.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static void fire(String action) {
        alarms().fireAlarm(alarm(action));
        AppHarness.idle();
    }

    private static TimeRecord lastRecord(ElsaBexService service) {
        List<TimeRecord> records = service.getToday().mTimeRecords;
        return records.get(records.size() - 1);
    }

    /** time is a whole minute, taken between `since` and now, moved back by `minutesBack`. */
    private static void assertBackdated(long since, int minutesBack, long time) {
        // Example with minutesBack 1 and since at 10:05:30: time must be a whole minute after
        // 10:03:30 and no later than now less one minute.
        assertEquals(0, time % MINUTE);
        assertTrue(time > since - (minutesBack + 1) * MINUTE);
        assertTrue(time <= System.currentTimeMillis() - minutesBack * MINUTE);
    }

    @Test
    public void geofenceEnterAndExitArriveAndLeaveAfterTheDwellTime() {
        PreferenceProvider.storePreference("workplacesettings_dwelltime", 10);
        ElsaBexService service = start(workplace(0));

        long entered = System.currentTimeMillis();
        moveTo(true);
        // With a 10 min dwell the enter alarm lies 10 min after the fix, within half a minute.
        assertEquals(entered + 10 * MINUTE, alarm(ENTER).triggerAtTime, MINUTE / 2);
        assertFalse(service.isRunning());
        fire(ENTER);
        assertTrue(service.isRunning());
        // The arrival is the entry time, not the time the alarm fired.
        assertBackdated(entered, 0, lastRecord(service).mArrivalTime.getTime());

        long exited = System.currentTimeMillis();
        moveTo(false);
        // Leaving happens only once the EXIT alarm is fired.
        fire(EXIT);
        assertFalse(service.isRunning());
        assertBackdated(exited, 0, lastRecord(service).mLeavingTime.getTime());
    }

    @Test
    public void wifiInRangeArrivesAndOutOfRangeLeavesOneMinuteBackdated() {
        ElsaBexService service = start(workplace(1));

        // One foreign network next to the workplace network still counts as in range.
        scan("66:77:88:99:AA:BB", BSSID);
        fire(ENTER);
        assertTrue(service.isRunning());

        long lost = System.currentTimeMillis();
        scan("66:77:88:99:AA:BB");
        // Losing the network schedules WIFI_EXIT one minute later; firing it leads to an EXIT
        // alarm, and firing that stops tracking with the leaving time moved one minute back.
        assertEquals(lost + MINUTE, alarm(WIFI_EXIT).triggerAtTime, MINUTE / 2);
        fire(WIFI_EXIT);
        fire(EXIT);
        assertFalse(service.isRunning());
        assertBackdated(lost, 1, lastRecord(service).mLeavingTime.getTime());
    }

    private static Intent tag(int... id) {
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            // Each int is cut to one byte of the tag id extra.
            bytes[i] = (byte) id[i];
        }
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, bytes);
    }

    /** Discovers the tag; returns the service start it caused, or null. */
    private static Intent discover(Intent tag) {
        // setup takes the activity through create, start and resume with the tag intent.
        Robolectric.buildActivity(NFCActivity.class, tag).setup();
        return shadowOf(AppHarness.app()).getNextStartedService();
    }

    @Test
    public void workplaceNfcTagTogglesTrackingAndOtherTagsDoNot() {
        // Only storing, no service: the tag itself must start it.
        store(workplace(2));

        Intent started = discover(tag(0x04, 0xA1, 0xFF));
        assertEquals(ElsaBexService.ELSABEX_TOGGLE_START_STOP_ACTION, started.getAction());
        ElsaBexService service = AppHarness.startService(started);
        assertTrue(service.isRunning());

        // A last byte of FE differs from the stored id, so nothing is started.
        assertNull(discover(tag(0x04, 0xA1, 0xFE)));
        // A second discovery of the workplace tag goes straight to the running service and stops
        // it.
        service.onStartCommand(discover(tag(0x04, 0xA1, 0xFF)), 0, 2);
        assertFalse(service.isRunning());

        PreferenceProvider.storePreference("workplacedetection", false);
        // With detection off, even the workplace tag starts nothing.
        assertNull(discover(tag(0x04, 0xA1, 0xFF)));
    }

    @Test
    public void enterThenExitWithinTheDwellTimeIsNotReported() {
        ElsaBexService service = start(workplace(0));
        // With the default dwell, leaving right after entering leaves no ENTER alarm behind, and
        // firing EXIT keeps tracking off.
        moveTo(true);
        moveTo(false);
        assertNull(alarm(ENTER));
        fire(EXIT);
        assertFalse(service.isRunning());
    }

    @Test
    public void pendingEnterSurvivesAServiceRestart() {
        PreferenceProvider.storePreference("workplacesettings_dwelltime", 10);
        ElsaBexService service = start(workplace(0));
        long entered = System.currentTimeMillis();
        moveTo(true);
        service.onDestroy();
        // A reboot drops the alarm; the restarted service schedules it again from the stored transition.
        ((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm(ENTER).operation);

        service = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
        // The stored entry time is rounded down to a whole minute, so the alarm lies 10 min after
        // that, within a minute.
        long arrival = entered - entered % MINUTE;
        assertEquals(arrival + 10 * MINUTE, alarm(ENTER).triggerAtTime, MINUTE);
        fire(ENTER);
        assertTrue(service.isRunning());
        assertBackdated(entered, 0, lastRecord(service).mArrivalTime.getTime());
    }

    @Test
    public void detectionFollowsTheSettingForLocationAndWifi() {
        PreferenceProvider.storePreference("workplacedetection", false);
        // With detection off, neither a fix inside nor a scan that includes the workplace network
        // may schedule ENTER.
        start(workplace(999));
        moveTo(true);
        scan(BSSID);
        assertNull(alarm(ENTER));

        PreferenceProvider.storePreference("workplacedetection", true);
        // Idle lets the service react to the changed preference before the next fix.
        AppHarness.idle();
        moveTo(true);
        assertNotNull(alarm(ENTER));

        PreferenceProvider.storePreference("workplacedetection", false);
        AppHarness.idle();
        // With detection off again, leaving by position or by WiFi schedules no exit alarm.
        moveTo(false);
        scan();
        assertNull(alarm(EXIT));
        assertNull(alarm(WIFI_EXIT));
    }

    @Test
    public void wifiBackInRangeBeforeTheExitAlarmKeepsTracking() {
        ElsaBexService service = start(workplace(1));
        scan(BSSID);
        fire(ENTER);
        // The network is lost and then seen again before WIFI_EXIT fires.
        scan();
        scan(BSSID);
        // Being in range again while already tracking schedules no new ENTER.
        assertNull(alarm(ENTER));
        fire(WIFI_EXIT);
        // WIFI_EXIT finding the network present schedules no EXIT, so tracking goes on.
        assertNull(alarm(EXIT));
        assertTrue(service.isRunning());
    }
}
