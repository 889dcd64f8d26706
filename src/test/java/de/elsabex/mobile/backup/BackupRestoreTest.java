/*
 * Drives backup, restore and holiday import from start to finish through the settings screen, the
 * way a user would, and checks the stored days afterwards. Each test stores days through the
 * service taken from the launched main activity. It then clicks buttons in the backup settings
 * dialog to queue a BackupService or RestoreService, answers the file or Drive picker, and runs
 * the queued intent service by hand. Days are compared as a sorted text of every field, so a round
 * trip must reproduce each value exactly. Errors are read back from the latest toast, and
 * automatic backup is triggered by time-tick broadcasts.
 */
package de.elsabex.mobile.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;
import com.google.android.gms.drive.DrivePickerActivity;

import de.elsabex.mobile.preferences.BackupRestoreSettingsPreference;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.activities.PreferencesActivity;
import de.elsabex.mobile.service.BackupService;
import de.elsabex.mobile.service.ElsaBexService;
import de.elsabex.mobile.service.RestoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The default zone is captured at construction so tearDown can restore it after setUp switches
     * to UTC; otherwise later tests in the same JVM would run in UTC.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private ElsaBexService mService;
    private PreferencesActivity mPrefs;

    /**
     * Runs before every test and opens the preferences activity the way the menu does, so dialogs
     * and picker results later go through the real settings code.
     */
    @Before
    public void setUp() {
        // ical4j reads an all-day DTSTART as midnight UTC and readICS takes that instant as local
        // time, so west of UTC a holiday lands a day early: one zone keeps runs alike.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Fresh preferences keep backup targets and the automatic period of an earlier test from
        // leaking in.
        AppHarness.resetPreferences();
        // Backup to a file needs mounted storage; the no-media test unmounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppHarness.launch().get();
        mService = main.mService;
        // Clicking the menu item only records an intent; the next step builds the activity from
        // that same intent.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        mPrefs = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void backupToFileThenRestoreIntoEmptiedStoreGivesSameDays() {
        // Notes with a comma and embedded quotes exercise CSV quoting on both write and read; the
        // second day has null notes, which must come back with the same text form.
        mService.storeDays(Arrays.asList(day(-10, "Meeting, \"late\""), day(-3, null)));
        String before = describe(mService.getAllDays());

        // Option 0 of the chooser is the file target; the service is only queued, so it is run
        // explicitly next.
        clickInSettings(R.id.backupButton, 0);
        AppHarness.runIntentService(BackupService.class);
        // Exactly one file must exist, named Backup. followed by eight digits, an underscore, six
        // digits and .csv.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "ElsaBex").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("Backup\\.\\d{8}_\\d{6}\\.csv"));

        // The store is emptied so the restore has to recreate every day rather than find the old
        // ones still there.
        for (Day day : mService.getAllDays()) {
            mService.deleteDay(day.mDate);
        }
        assertEquals("[]", describe(mService.getAllDays()));

        clickInSettings(R.id.restoreButton, 0);
        pickFile(backups[0]);
        AppHarness.runIntentService(RestoreService.class);
        // describe sorts its lines, so the order in which getAllDays returns days does not matter.
        assertEquals(before, describe(mService.getAllDays()));
    }

    /**
     * Three bad files, each judged by the toast: a .txt name gives the invalid-file message even
     * with a correct header, version 11 gives the version-mismatch message, and a row with one
     * field more than the valid row only has to start with the common prefix.
     */
    @Test
    public void restoreRejectsFilesItCannotReadAndKeepsTheDays() throws Exception {
        mService.storeDays(Arrays.asList(day(-1, "kept")));
        String before = describe(mService.getAllDays());
        String row = "86400000,0,0,0,0,0,0,0,0,0,0,0,4,new\n";
        // Every error toast is the restore_error text, a space, then the reason.
        String failed = mPrefs.getString(R.string.restore_error) + " ";

        assertEquals(failed + mPrefs.getString(R.string.error_invalidfile), restore("days.txt", "\"VERSION\",\"12\"\n" + row));
        assertEquals(failed + mPrefs.getString(R.string.error_version_mismatch), restore("old.csv", "\"VERSION\",\"11\"\n" + row));
        assertTrue(restore("odd.csv", "\"VERSION\",\"12\"\n" + row + "0,0,0,0,0,0,0,0,0,0,0,0,4,odd,5\n").startsWith(failed));
        // After all three rejected restores the earlier day must be unchanged, so no rejected file
        // may clear or alter the store.
        assertEquals(before, describe(mService.getAllDays()));
    }

    @Test
    public void backupWithoutMountedStorageSaysSoAndWritesNothing() {
        // Storage is unmounted after setUp, so the check happens when the backup target is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        clickInSettings(R.id.backupButton, 0);
        assertEquals(mPrefs.getString(R.string.error_nomedia), ShadowToast.getTextOfLatestToast());
        // Not even a queued BackupService intent may exist.
        assertNull(AppHarness.startedService(BackupService.class));
    }

    @Test
    public void backupToDriveThenRestoreFromDriveGivesSameDays() {
        mService.storeDays(Arrays.asList(day(-2, "Drive")));
        String before = describe(mService.getAllDays());

        // Option 1 is Drive; the picker is answered once for the backup and again for the restore.
        clickInSettings(R.id.backupButton, 1);
        answerDrivePicker();
        AppHarness.runIntentService(BackupService.class);
        for (Day day : mService.getAllDays()) {
            mService.deleteDay(day.mDate);
        }

        clickInSettings(R.id.restoreButton, 1);
        answerDrivePicker();
        AppHarness.runIntentService(RestoreService.class);
        assertEquals(before, describe(mService.getAllDays()));
    }

    /** Accepts the Drive picker's proposal (the title to create, or the newest file) and returns its result. */
    private void answerDrivePicker() {
        // The picker start is looked up on the application's shadow and built as its own activity.
        Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity();
        DrivePickerActivity picker = Robolectric.buildActivity(DrivePickerActivity.class, intent).setup().get();
        View content = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A list means the picker offers files to restore, so its first entry is taken; otherwise
        // child 1 of the layout is clicked to accept the proposed title.
        if (content instanceof ListView) {
            ((ListView) content).performItemClick(null, 0, 0);
        } else {
            ((ViewGroup) content).getChildAt(1).performClick();
        }
        // The picker's result code and intent are handed to the preferences activity by hand under
        // the Drive request code.
        shadowOf(mPrefs).callOnActivityResult(BackupRestoreSettingsPreference.DRIVE_FILE_REQUEST_CODE,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the work posted by the result handler before the service is run.
        AppHarness.idle();
    }

    @Test
    public void automaticBackupRunsWhenOnAndItsPeriodHasElapsed() throws Exception {
        // With automatic backup still off, a tick must queue nothing.
        tick();
        assertNull(AppHarness.startedService(BackupService.class));

        clickPreference("backuprestore");
        AlertDialog settings = openSettings();
        // Daily sets the backup period to 1, checked once the dialog is confirmed.
        settings.findViewById(R.id.daily).performClick();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(1, PreferenceProvider.getBackupPeriod());
        // Now the period counts as elapsed, so this tick queues a backup, which writes
        // AutoBackup.csv instead of a timestamped name.
        tick();
        AppHarness.runIntentService(BackupService.class);
        File backup = new File(Environment.getExternalStorageDirectory(), "ElsaBex/AutoBackup.csv");
        // The first line is the same version header that restore checks.
        assertEquals("\"VERSION\",\"12\"", firstLine(backup));

        // A tick right after the backup must queue nothing, since the daily period has not passed
        // again.
        tick();
        assertNull(AppHarness.startedService(BackupService.class));
    }

    @Test
    public void automaticBackupToDriveWritesAutoBackupCsvInItsFolder() throws Exception {
        clickPreference("backuprestore");
        AlertDialog settings = openSettings();
        settings.findViewById(R.id.drive).performClick();
        // Idle lets the Drive choice settle before the dialog is confirmed.
        AppHarness.idle();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        tick();
        AppHarness.runIntentService(BackupService.class);
        // The Drive copy is read from filesDir/drive, under the same ElsaBex/AutoBackup.csv path
        // as the local backup.
        File backup = new File(AppHarness.app().getFilesDir(), "drive/ElsaBex/AutoBackup.csv");
        assertEquals("\"VERSION\",\"12\"", firstLine(backup));
    }

    @Test
    public void importOfIcsMarksPublicHolidaysAndMovesYearlyOnesToThisYear() throws Exception {
        File ics = new File(Environment.getExternalStorageDirectory(), "holidays.ics");
        write(ics, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
                + "BEGIN:VEVENT\r\nUID:1\r\nDTSTAMP:20100101T000000Z\r\nDTSTART;VALUE=DATE:20100501\r\n"
                + "RRULE:FREQ=YEARLY\r\nSUMMARY:Labour Day\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:2\r\nDTSTAMP:20100101T000000Z\r\nDTSTART;VALUE=DATE:20200413\r\n"
                + "SUMMARY:Easter Monday\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

        clickInSettings(R.id.holidayButton, 0);
        pickFile(ics);
        AppHarness.runIntentService(RestoreService.class);

        Calendar mayDay = Calendar.getInstance();
        // Only the date is set and the time of day stays at now, so getDayAt receives an instant
        // inside that day.
        mayDay.set(mayDay.get(Calendar.YEAR), Calendar.MAY, 1);
        Day labourDay = mService.getDayAt(mayDay.getTime());
        assertEquals(Presence.PublicHoliday + " Labour Day", labourDay.mDayPresence + " " + labourDay.mNotes);
        Calendar easter = Calendar.getInstance();
        easter.set(2020, Calendar.APRIL, 13);
        Day easterMonday = mService.getDayAt(easter.getTime());
        assertEquals(Presence.PublicHoliday + " Easter Monday", easterMonday.mDayPresence + " " + easterMonday.mNotes);
    }

    /** Restores a file with this name and text through the settings and returns the toast shown. */
    private String restore(String name, String text) throws IOException {
        // The file goes to the storage root, then the normal chooser, picker and service path
        // runs.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        write(file, text);
        clickInSettings(R.id.restoreButton, 0);
        pickFile(file);
        AppHarness.runIntentService(RestoreService.class);
        return ShadowToast.getTextOfLatestToast();
    }

    private void pickFile(File file) {
        // Answers the picker that the preferences activity started for a result, with RESULT_OK
        // and the file's URI as data.
        Intent picker = shadowOf(mPrefs).getNextStartedActivityForResult().intent;
        shadowOf(mPrefs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void tick() {
        // ACTION_TIME_TICK is the per-minute system broadcast; idling then runs whatever its
        // receiver posted, such as queuing a backup.
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHarness.idle();
    }

    private void clickPreference(String key) {
        ListView list = mPrefs.getListView();
        ListAdapter adapter = list.getAdapter();
        // Preferences are matched by identity against the adapter items and clicked at their
        // position; a key that is not listed clicks nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == mPrefs.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private AlertDialog openSettings() {
        clickPreference("backuprestoresettings");
        // The backup settings dialog is the newest alert dialog after the click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the backup settings, clicks one of their buttons, then picks an option. */
    private void clickInSettings(int button, int option) {
        // The button opens a second dialog listing targets, and option is the index of the item to
        // click; the settings dialog is dismissed afterwards so each call starts from a closed
        // screen.
        AlertDialog settings = openSettings();
        settings.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        settings.dismiss();
        AppHarness.idle();
    }

    private static String firstLine(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        // The finally block closes the reader even when readLine throws.
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * Builds a day offset days from today's midnight: arrival 08:00, leaving 17:00, records
     * 08:00–12:00 and 13:00–17:00, an 8 h target and a 45 min break, verified and in the office.
     * For offset -3 that is midnight three days back, with the first record ending at 12:00 that
     * day.
     */
    private static Day day(int offset, String notes) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, offset);
        Day day = new Day(cal.getTime());
        // 3600000 ms is one hour, so start is 08:00 of that day.
        long start = cal.getTimeInMillis() + 8 * 3600000L;
        day.mArrivalTime = new Date(start);
        day.mLeavingTime = new Date(start + 9 * 3600000L);
        day.mTimeRecords.add(new TimeRecord(new Date(start), new Date(start + 4 * 3600000L)));
        day.mTimeRecords.add(new TimeRecord(new Date(start + 5 * 3600000L), new Date(start + 9 * 3600000L)));
        day.mWorkingHours = TimeSpan.FromHours(8);
        day.mWorkBreak = TimeSpan.FromMinutes(45);
        day.mDayVerification = Verification.Verified;
        day.mDayPresence = Presence.InTheOffice;
        day.mNotes = notes;
        return day;
    }

    /**
     * Puts every stored field of a day on one line, including absence start and end, detected
     * spans and each time record. Sorting the lines makes two lists holding the same days in a
     * different order compare equal.
     */
    private static String describe(List<Day> days) {
        List<String> lines = new ArrayList<String>();
        for (Day d : days) {
            StringBuilder line = new StringBuilder().append(d.mDate.getTime()).append(' ')
                    .append(d.mArrivalTime.getTime()).append(' ').append(d.mLeavingTime.getTime()).append(' ')
                    .append(d.mAbsenceStart.getTime()).append(' ').append(d.mAbsenceEnd.getTime()).append(' ')
                    .append(d.mWorkingHours.TotalSeconds()).append(' ').append(d.mWorkBreak.TotalSeconds()).append(' ')
                    .append(d.mDetectedWorkingHours.TotalSeconds()).append(' ').append(d.mDetectedWorkBreak.TotalSeconds())
                    .append(' ').append(d.mDayVerification).append(' ').append(d.mDayPresence).append(' ').append(d.mNotes);
            for (TimeRecord r : d.mTimeRecords) {
                line.append(' ').append(r.mArrivalTime.getTime()).append('-').append(r.mLeavingTime.getTime());
            }
            lines.add(line.toString());
        }
        Collections.sort(lines);
        return lines.toString();
    }
}
