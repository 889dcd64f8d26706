/*
 * Exercises the settings screen end to end. setUp launches MainActivity, opens PreferencesActivity
 * through its settings menu item and keeps the intent and controller, so tests can rebuild the
 * screen or deliver NFC intents to it. Tests click preference rows by key, fill the dialog that
 * appears and save it with its positive button. They then read values back through
 * PreferenceProvider or watch ElsaBexService and AlarmInstance to see the settings take effect.
 * The helpers all work on mActivity and mController, so open must run before click or scanTag.
 */
package de.elsabex.mobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.activities.PreferencesActivity;
import de.elsabex.mobile.service.Alarm;
import de.elsabex.mobile.service.ElsaBexService;
import de.elsabex.mobile.service.alarm.AlarmInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Captured once in setUp and reused by open to build the screen again as if launched anew.
     */
    private Intent mSettingsIntent;
    private ActivityController<PreferencesActivity> mController;
    private PreferencesActivity mActivity;

    @Before
    public void openSettingsFromMenu() {
        AppHarness.resetPreferences();
        // a device with NFC, so the screen gets an adapter for its tag scans
        shadowOf(AppHarness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Time's statistics are read in an AsyncTask: run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = AppHarness.launch().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        mSettingsIntent = shadowOf(main).getNextStartedActivity();
        // Confirms the menu item targets PreferencesActivity before the screen is built from that
        // intent.
        assertEquals(PreferencesActivity.class.getName(), mSettingsIntent.getComponent().getClassName());
        open();
    }

    private void open() {
        // Each call builds a new activity through setup and makes it the one the helpers act on.
        mController = Robolectric.buildActivity(PreferencesActivity.class, mSettingsIntent).setup();
        mActivity = mController.get();
    }

    /** Clicks the preference row with the given key and returns the dialog shown last. */
    private AlertDialog click(String key) {
        PreferenceScreen screen = mActivity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity with the preference object for the key; with no match
            // nothing is clicked and the dialog returned is whichever was shown last.
            if (rows.getItem(i) == mActivity.findPreference(key)) {
                screen.onItemClick(mActivity.getListView(), null, i, i);
            }
        }
        // Lets a dialog opened by posted work appear before the latest one is taken.
        AppHarness.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the save run before the test asserts on stored values.
        AppHarness.idle();
    }

    /**
     * Sets the text directly; saving reads whatever text the field holds, including an empty one.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Saves the new workplace's own dialog but returns the list dialog still open; the workplace
     * is stored only once that list is saved.
     */
    private AlertDialog addWorkplace() {
        AlertDialog list = click(PreferenceProvider.WORKPLACE_SETTINGS);
        list.findViewById(R.id.addWorkplace).performClick();
        save(ShadowAlertDialog.getLatestAlertDialog());
        return list;
    }

    /**
     * Returns the editor dialog opened by the first workplace row's edit button.
     */
    private static AlertDialog editFirst(AlertDialog list) {
        ((ViewGroup) list.findViewById(R.id.workplaceLayout)).getChildAt(0).findViewById(R.id.editWorkplace)
                .performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void scanTag(byte... id) {
        // Delivered through newIntent, as the platform does for a tag seen while this screen is in
        // front.
        mController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    private static long millis(long hours, long minutes) {
        // For example millis(6, 45) is (360 + 45) * 60000 = 24,300,000.
        return (hours * 60 + minutes) * 60000;
    }

    @Test
    public void timeSettingsChangeWhatTheServiceComputes() {
        AlertDialog dialog = click(PreferenceProvider.TIME_SETTINGS);
        View root = dialog.getWindow().getDecorView();
        Calendar now = Calendar.getInstance();
        View today = ((ViewGroup) root.findViewById(R.id.timeLayout))
                .getChildAt((now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7 + 1);
        type(today, R.id.workinghours, "6");
        type(today, R.id.workingminutes, "30");
        type(today, R.id.workbreak, "15");
        type(root, R.id.maxworkinghours, "9");
        type(root, R.id.flextimehours, "2");
        type(root, R.id.flextimeminutes, "30");
        save(dialog);

        ElsaBexService service = ElsaBexService.getInstance();
        // With nothing worked yet, the total flextime equals the 2:30 just entered.
        assertEquals(millis(2, 30), service.getTotalFlextime().TotalMilliseconds());

        // The start broadcast makes the service record an arrival now.
        AppHarness.app().sendBroadcast(new Intent(ElsaBexService.ELSABEX_START_ACTION));
        AppHarness.idle();
        long arrival = service.getToday().getArrivalTime().getTime();
        // Earliest leaving is 6:30 of work plus the 0:15 break after arrival; latest is the 9:00
        // maximum plus the same break, 9:15.
        assertEquals(millis(6, 45), service.getTodaysEarliestLeavingTime().getTime() - arrival);
        assertEquals(millis(9, 15), service.getTodaysLatestLeavingTime().getTime() - arrival);
    }

    @Test
    public void minutesBesideAnEmptyHoursFieldAreTheWholeTimeOnEverySave() {
        // The dialog is opened and saved twice, so both a first save and a save over stored values
        // keep 30 minutes.
        for (int save = 0; save < 2; save++) {
            AlertDialog dialog = click(PreferenceProvider.TIME_SETTINGS);
            View root = dialog.getWindow().getDecorView();
            View firstDay = ((ViewGroup) root.findViewById(R.id.timeLayout)).getChildAt(1);
            type(firstDay, R.id.workinghours, "");
            type(firstDay, R.id.workingminutes, "30");
            type(root, R.id.maxworkinghours, "");
            type(root, R.id.maxworkingminutes, "30");
            type(root, R.id.flextimehours, "");
            type(root, R.id.flextimeminutes, "30");
            save(dialog);
        }
        // The first day's working time, from the first day row.
        assertEquals(millis(0, 30), PreferenceProvider.readTimeSettings().mTimeSettings.get(0)[0]);
        assertEquals(millis(0, 30), PreferenceProvider.getMaxWorktime().TotalMilliseconds());
        assertEquals(millis(0, 30), PreferenceProvider.getInitialFlextime().TotalMilliseconds());
    }

    @Test
    public void vacationSettingsChangeRemainingVacationAndShiftDays() {
        // Taken before saving; its figures are read after each save.
        ElsaBexService service = ElsaBexService.getInstance();
        AlertDialog dialog = click(PreferenceProvider.VACATION_SETTINGS);
        type(dialog.getWindow().getDecorView(), R.id.carryover, "2");
        type(dialog.getWindow().getDecorView(), R.id.shiftdayoff, "3");
        save(dialog);
        // Carryover 2 added to the vacation already set; the later change shows the same sum, 25 +
        // 2 = 27.
        assertEquals(32f, service.getRemainingVacation(), 0f);
        assertEquals(3, service.getRemainingShiftOffDays());

        // a later change of the vacation alone
        dialog = click(PreferenceProvider.VACATION_SETTINGS);
        type(dialog.getWindow().getDecorView(), R.id.vaction, "25");
        save(dialog);
        assertEquals(27f, service.getRemainingVacation(), 0f);
    }

    @Test
    public void notificationSettingsReachTheNextAlert() {
        AlertDialog dialog = click(PreferenceProvider.NOTIFICATION_SETTINGS);
        dialog.findViewById(R.id.ringtoneSelectorLayout).performClick();
        // Peeked, so the picker request stays queued while the test answers it.
        Intent picker = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The result comes back as the ringtone picker's answer with the chosen tone.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
        ((Switch) dialog.findViewById(R.id.vibrate)).setChecked(false);
        save(dialog);

        // The reminder broadcast makes AlarmInstance take up the saved tone, volume and vibrate
        // setting.
        AppHarness.app().sendBroadcast(new Intent(Alarm.REMINDER_ALERT_ACTION));
        AppHarness.idle();
        AlarmInstance alert = AlarmInstance.getInstance();
        assertEquals(tone, alert.mRingtone);
        assertEquals(30, alert.mVolume);
        assertFalse(alert.mVibrate);
    }

    @Test
    public void volumeAndSwitchesSetBeforePickingARingtoneAreSaved() {
        AlertDialog dialog = click(PreferenceProvider.NOTIFICATION_SETTINGS);
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
        ((Switch) dialog.findViewById(R.id.vibrate)).setChecked(false);
        dialog.findViewById(R.id.ringtoneSelectorLayout).performClick();
        // Returning from the picker must not reset the volume and switch set before it.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        save(dialog);
        assertEquals(30, PreferenceProvider.getRingtoneVolume());
        assertFalse(PreferenceProvider.getVibrate());
    }

    @Test
    public void restorePickerOffersCsvBackupsAndIcsCalendars() {
        click(PreferenceProvider.BACKUPRESTORE_SETTINGS).findViewById(R.id.restoreButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Taken rather than peeked, so the request is consumed.
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        String wanted = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType();
        for (String extension : new String[] {"csv", "ics"}) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            assertTrue(extension + " is " + type, ClipDescription.compareMimeTypes(type, wanted));
        }
    }

    @Test
    public void workplaceIsAddedEditedAndRemoved() {
        Context app = AppHarness.app();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        here.setTime(System.currentTimeMillis());
        // The last known GPS fix is what fills a new workplace.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // NFC is enabled so the NFC detection choice and its scan work in the editor.
        shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).setEnabled(true);

        AlertDialog list = addWorkplace();
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.workplaceLayout)).getChildCount());

        // new workplaces detect by location, filled with the last known one
        AlertDialog edit = editFirst(list);
        // Latitude is shown with six decimals.
        assertEquals("52.500000", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
        type(edit.getWindow().getDecorView(), R.id.latitude, "48.125");
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(300);
        save(edit);

        edit = editFirst(list);
        edit.findViewById(R.id.wifi).performClick();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -50, 2412)));
        // Scan results reach the editor only through this broadcast.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHarness.idle();
        edit.findViewById(R.id.nfc).performClick();
        edit.findViewById(R.id.scan4nfc).performClick();
        // Stored as upper-case hex, two digits per byte, as the NFC ids assert shows.
        scanTag((byte) 0x0a, (byte) 0xf3);
        save(edit);
        // Only the list's save writes the workplace, with the editor's changes in it.
        save(list);

        Workplace stored = PreferenceProvider.readWorkplaceSettings().mWorkplaces.get(0);
        assertEquals(2, stored.mDetectionMode);
        // Location, WiFi and NFC data all survive switching detection modes in the editor.
        assertEquals(48.125, stored.mLatitude, 0);
        assertEquals(13.25, stored.mLongitude, 0);
        assertEquals(300, stored.mRadius, 0);
        assertEquals("office", stored.mWIFIAccessPoints.get("00:11:22:33:44:55"));
        assertEquals(Arrays.asList("0AF3"), stored.mNFCIds);
        // The NFC lookup finds the workplace by its stored tag.
        assertEquals(1, PreferenceProvider.getWorkplaces4NFCDetection().size());

        list = click(PreferenceProvider.WORKPLACE_SETTINGS);
        list.findViewById(R.id.removeWorkplace).performClick();
        save(list);
        assertTrue(PreferenceProvider.readWorkplaceSettings().mWorkplaces.isEmpty());
    }

    @Test
    public void switchesRingerModeAndDwellTimeAreStoredAsTheAppReadsThem() {
        // Clicking these rows toggles each switch from its default; the dialogs returned are
        // ignored.
        click(PreferenceProvider.NOTIFICATIONS);
        click(PreferenceProvider.WORKPLACE_DETECTION);
        click(PreferenceProvider.BACKUPRESTORE);
        click(PreferenceProvider.MISCSETTINGS_DECIMAL_FORMAT);
        // List positions are not stored as such: item 2 is stored as ringer mode 3, item 3 as
        // dwell time 10.
        shadowOf(click(PreferenceProvider.MISCSETTINGS_RINGER_MODE)).clickOnItem(2);
        shadowOf(click(PreferenceProvider.WORKPLACE_SETTINGS_DWELLTIME)).clickOnItem(3);
        AppHarness.idle();

        assertFalse(PreferenceProvider.getIsNotificationsEnabled());
        assertTrue(PreferenceProvider.getAutomaticWorkplaceDetection());
        assertTrue(PreferenceProvider.getAutomaticBackup());
        assertTrue(PreferenceProvider.getDisplayAsDecimalFormat());
        assertEquals(3, PreferenceProvider.getRingerMode());
        assertEquals(10, PreferenceProvider.getWorkplaceDwellTime());

        // the stored int shows again when the screen is opened anew
        open();
        // The stored int shows as the string value of the list preference.
        assertEquals("10", ((ListPreference) mActivity.findPreference(
                PreferenceProvider.WORKPLACE_SETTINGS_DWELLTIME)).getValue());

        // arriving at work silences the phone
        AppHarness.app().sendBroadcast(new Intent(ElsaBexService.ELSABEX_START_ACTION));
        AppHarness.idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT,
                ((AudioManager) AppHarness.app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    @Test
    public void ringtonePickerCancelKeepsTheChoiceAndSilentGivesASilentAlert() {
        AlertDialog dialog = click(PreferenceProvider.NOTIFICATION_SETTINGS);
        dialog.findViewById(R.id.ringtoneSelectorLayout).performClick();
        Intent picker = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        TextView ringtone = (TextView) dialog.findViewById(R.id.ringtone);
        CharSequence before = ringtone.getText();
        // A cancelled pick, with no data, leaves the label unchanged.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(before, ringtone.getText());

        // An OK result without a picked Uri switches the label to silent.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(mActivity.getString(R.string.preference_notificationsettings_ringtone_silent), ringtone.getText());
        save(dialog);
        AppHarness.app().sendBroadcast(new Intent(Alarm.REMINDER_ALERT_ACTION));
        AppHarness.idle();
        // A silent choice reaches the alert as Uri.EMPTY.
        assertEquals(Uri.EMPTY, AlarmInstance.getInstance().mRingtone);
    }

    @Test
    public void nfcTagIsTakenOnlyWhileAScanWaitsAndOnlyOnce() {
        shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).setEnabled(true);
        AlertDialog edit = editFirst(addWorkplace());
        edit.findViewById(R.id.nfc).performClick();
        ViewGroup tags = (ViewGroup) edit.findViewById(R.id.nfcList);
        // No scan is waiting yet, so the tag adds no row.
        scanTag((byte) 1);
        assertEquals(0, tags.getChildCount());

        edit.findViewById(R.id.scan4nfc).performClick();
        // The first scan takes the tag and adds its row.
        scanTag((byte) 1);
        edit.findViewById(R.id.scan4nfc).performClick();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        // A second scan of the same tag adds no row, yet closes the waiting dialog.
        scanTag((byte) 1);
        assertEquals(1, tags.getChildCount());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void workplaceChangesAreKeptOnlyOnSaveAndTheRadiusStaysAtLeast100() {
        AlertDialog list = addWorkplace();
        // Dismissing the list without saving drops the added workplace.
        list.dismiss();
        AppHarness.idle();
        assertTrue(PreferenceProvider.readWorkplaceSettings().mWorkplaces.isEmpty());

        list = addWorkplace();
        AlertDialog edit = editFirst(list);
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(40);
        save(edit);
        save(list);
        assertEquals(100, PreferenceProvider.readWorkplaceSettings().mWorkplaces.get(0).mRadius, 0);
    }

    @Test
    public void reopeningAWifiWorkplaceWithoutNetworksScansOnce() {
        Context app = AppHarness.app();
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // The first WiFi scan finds nothing, so the workplace is saved in WiFi mode without
        // networks.
        wifi.setScanResults(Collections.emptyList());
        AlertDialog list = addWorkplace();
        AlertDialog edit = editFirst(list);
        edit.findViewById(R.id.wifi).performClick();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHarness.idle();
        save(edit);

        // the editor of a WiFi workplace with no networks scans as it opens
        edit = editFirst(list);
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -50, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHarness.idle();
        assertEquals(1, ((ViewGroup) edit.findViewById(R.id.wifiList)).getChildCount());
        // No progress dialog stays open once the results have arrived.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
    }
}
