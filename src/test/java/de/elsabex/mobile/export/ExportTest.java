/*
 * Exercises the export feature under Robolectric. Most tests open ExportActivity through
 * MainActivity's export menu item, choose a destination (a file, a send chooser or a Drive file)
 * and click OK. They then run the ExportService intent service through AppHarness and read the
 * written xls back with jxl. Two tests call XlsWriter on an in-memory stream to check row layout
 * and cell formats, and one checks the from/to extras MainActivity puts on the export intent.
 * setUp resets preferences, mounts external storage, makes AsyncTasks run synchronously and
 * launches MainActivity into mMain, which openExport needs.
 */
package de.elsabex.mobile.export;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.widget.RadioButton;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.LogEvent;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;
import de.elsabex.mobile.presentation.activities.ExportActivity;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.service.EventLog;
import de.elsabex.mobile.service.ExportService;
import de.elsabex.mobile.service.XlsWriter;

import com.google.android.gms.drive.DrivePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.PostingResultReceiver.class)
public class ExportTest {

    /**
     * Replaces Robolectric's ResultReceiver shadow, which calls back on the sending thread, so that
     * send() posts to the receiver's handler (here the main looper) as Android does.
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    /**
     * One pattern serves both the expected strings and cellTime, so both sides render to the
     * minute in the same form.
     */
    private static final String WALL_CLOCK = "yyyy-MM-dd HH:mm";
    /**
     * Launched fresh for each test; tests navigate it and open the export screen from its options
     * menu.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Each test starts from default settings instead of whatever an earlier test stored.
        AppHarness.resetPreferences();
        // Writing to a file or sending needs writable external storage;
        // noMediaShowsErrorAndStartsNoExport switches it to removed before opening the export
        // screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MainActivity installs its view pager adapter from an AsyncTask: run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mMain = AppHarness.launch().get();
    }

    /** The shown week goes to ElsaBex/Export.*.xls, one row per day with XlsWriter's cells. */
    @Test
    public void weekExportToFileHasOneRowPerDay() throws Exception {
        // A Wednesday, so the shown week has days before and after it whether the week starts on
        // Sunday or Monday.
        Date wednesday = date(2024, Calendar.MARCH, 6, 0, 0);
        Day day = new Day(wednesday);
        // One record from 08:00 to 16:30 with a 7:00 target and a 30 minute break; the asserted
        // 08:00:00 and 01:00:00 further down match 8:30 less the 0:30 break, and that less the
        // 7:00 target.
        day.mTimeRecords.add(new TimeRecord(date(2024, Calendar.MARCH, 6, 8, 0), date(2024, Calendar.MARCH, 6, 16, 30)));
        day.mWorkingHours = TimeSpan.FromHours(7);
        day.mWorkBreak = TimeSpan.FromMinutes(30);
        day.mDayPresence = Presence.InTheOffice;
        day.mDayVerification = Verification.Verified;
        day.mNotes = "Client visit";
        // The day is stored through the running service before navigating, so the week shown and
        // the export both include it.
        mMain.mService.storeDay(day);
        // View 1 shows the week around the Wednesday; the range handed to the export follows the
        // view shown.
        mMain.navigate(1, wednesday);

        ExportActivity export = openExport();
        ((RadioButton) export.findViewById(R.id.sdcard)).setChecked(true);
        // With the sdcard choice checked, OK queues ExportService; nothing is written until the
        // service is run.
        export.findViewById(R.id.ok).performClick();
        // Runs the queued service in place, so the file exists and the result toast has been shown
        // before the asserts.
        AppHarness.runIntentService(ExportService.class);

        File[] files = new File(Environment.getExternalStorageDirectory(), "ElsaBex").listFiles();
        assertEquals(1, files.length);
        // Name carries a timestamp of eight date digits and six time digits, for example
        // Export.20240306_141500.xls.
        assertTrue(files[0].getName().matches("Export\\.\\d{8}_\\d{6}\\.xls"));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());

        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        // Header plus one row for every day of the week, even though only the Wednesday holds
        // data.
        assertEquals(1 + 7, sheet.getRows());
        assertEquals("Date", sheet.getCell(0, 0).getContents());
        // Columns run from index 0, Date, to index 13, Notes.
        assertEquals("Notes", sheet.getCell(13, 0).getContents());
        Calendar first = Calendar.getInstance();
        first.setTime(wednesday);
        // Setting DAY_OF_WEEK to the locale's first day stays within the same week: Sunday 3 March
        // or Monday 4 March 2024, which row 1 must hold at midnight.
        first.set(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek());
        assertEquals(new SimpleDateFormat(WALL_CLOCK, Locale.US).format(first.getTime()), cellTime(sheet, 0, 1));
        // Whole days since the week start plus one for the header; the extra hour keeps a daylight
        // saving shift from making the span one hour short of a full day. With a Sunday start this
        // gives 1 + 3 = row 4, with a Monday start row 3.
        int row = 1 + (int) ((wednesday.getTime() - first.getTimeInMillis() + 3600000) / 86400000L);
        assertEquals("2024-03-06 00:00", cellTime(sheet, 0, row));
        assertEquals("2024-03-06 08:00", cellTime(sheet, 1, row));
        assertEquals("2024-03-06 16:30", cellTime(sheet, 2, row));
        // Columns 3 to 13 compared as text; column 12, the tenth entry here, holds the presence.
        assertArrayEquals(new String[] {"no value", "no value", "07:00:00", "00:30:00", "Verified", "00:00:00",
                "00:00:00", "08:00:00", "01:00:00", "In the office", "Client visit"}, contents(sheet, row, 3));
        // The first day of the week has no record, so its arrival cell reads no value and its
        // presence cell, column 12, reads Not set.
        assertEquals("no value", sheet.getCell(1, 1).getContents());
        assertEquals("Not set", sheet.getCell(12, 1).getContents());
    }

    /** The "send" choice exports the same file and offers it through an ACTION_SEND chooser. */
    @Test
    public void sendOffersExportedFileInChooser() throws Exception {
        ExportActivity export = openExport();
        // Send is the choice checked by default, so no radio button is touched here.
        assertTrue(((RadioButton) export.findViewById(R.id.send)).isChecked());
        export.findViewById(R.id.ok).performClick();
        AppHarness.runIntentService(ExportService.class);

        // The chooser is started from the export screen once the service has finished.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.ms-excel", send.getType());
        // EXTRA_STREAM carries a file Uri, so its path is a filesystem path.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ElsaBex"), file.getParentFile());
        // Nothing is stored and the default view shows one day, giving the header plus one row.
        assertEquals(1 + 1, Workbook.getWorkbook(file).getSheet(0).getRows());
        assertTrue(export.isFinishing());
    }

    /** The "drive" choice connects, lets the picker name a Drive file and exports the shown day into it. */
    @Test
    public void driveExportWritesPickedDriveFile() throws Exception {
        ExportActivity export = openExport();
        ((RadioButton) export.findViewById(R.id.drive)).setChecked(true);
        export.findViewById(R.id.ok).performClick();
        // Lets the Drive connection ask for an IntentSender, which the shadow records instead of
        // launching.
        AppHarness.idle();

        ShadowActivity.IntentSenderRequest request = shadowOf(export).getLastIntentSenderRequest();
        assertEquals(ExportActivity.DRIVE_FILE_REQUEST_CODE, request.requestCode);
        // Sending the request starts the picker from the application, so its intent is read from
        // the application's shadow.
        request.send();
        Intent pickerIntent = shadowOf(AppHarness.app()).getNextStartedActivity();
        DrivePickerActivity picker = Robolectric.buildActivity(DrivePickerActivity.class, pickerIntent).setup().get();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Hands the picker's result to the export screen for the same request code, as the
        // platform would.
        shadowOf(export).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        AppHarness.runIntentService(ExportService.class);

        // The picked Drive file ends up under the app's files directory in drive, where the test
        // reads it.
        File[] files = new File(AppHarness.app().getFilesDir(), "drive").listFiles();
        assertEquals(1, files.length);
        assertEquals(1 + 1, Workbook.getWorkbook(files[0]).getSheet(0).getRows());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    /** Without mounted storage the export says so and starts no service. */
    @Test
    public void noMediaShowsErrorAndStartsNoExport() {
        // Set after setUp has launched MainActivity with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ExportActivity export = openExport();
        export.findViewById(R.id.ok).performClick();
        assertEquals("No writable storage available", ShadowToast.getTextOfLatestToast());
        // Null means no ExportService start was recorded.
        assertEquals(null, AppHarness.startedService(ExportService.class));
    }

    /** A failed export shows its error and logs it as an error event. */
    @Test
    public void failedExportIsShownAndLogged() throws Exception {
        // A plain file named ElsaBex takes the place of the folder the export writes into, so the
        // export fails; the assert ensures the file did not exist before.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ElsaBex").createNewFile());
        ExportActivity export = openExport();
        ((RadioButton) export.findViewById(R.id.sdcard)).setChecked(true);
        export.findViewById(R.id.ok).performClick();
        AppHarness.runIntentService(ExportService.class);

        // The first event read back is the one the failed export logged.
        LogEvent event = EventLog.readEvents(AppHarness.app()).get(0);
        assertEquals("Export", event.mDescription);
        // Detail doubles as the failure message, so a mismatch shows the actual text.
        assertTrue(event.mDetail, event.mDetail.startsWith("Export failed: "));
        assertEquals(R.drawable.ic_event_error_32, event.mImageResourceId);
        // The toast showed the same detail text that was logged.
        assertTrue(ShadowToast.showedToast(event.mDetail));
    }

    /** A day with several time records gets a row per record: its times, the gap before it and its hours. */
    @Test
    public void timeRecordsFollowTheirDayInOwnRows() throws Exception {
        Day day = new Day(date(2024, Calendar.MARCH, 6, 0, 0));
        day.mTimeRecords.add(new TimeRecord(date(2024, Calendar.MARCH, 6, 8, 0), date(2024, Calendar.MARCH, 6, 12, 0)));
        day.mTimeRecords.add(new TimeRecord(date(2024, Calendar.MARCH, 6, 12, 30), date(2024, Calendar.MARCH, 6, 17, 0)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written straight to memory through XlsWriter; no activity or service takes part.
        new XlsWriter(AppHarness.app()).writeToStream(out, Collections.singletonList(day));

        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0);
        // Header, the day's row and one row for each of the two records.
        assertEquals(1 + 3, sheet.getRows());
        // The day row spans from the first arrival, 08:00, to the last leaving, 17:00.
        assertEquals("2024-03-06 08:00", cellTime(sheet, 1, 1));
        assertEquals("2024-03-06 17:00", cellTime(sheet, 2, 1));
        // Record rows leave the date column empty.
        assertEquals("", sheet.getCell(0, 2).getContents());
        assertEquals("2024-03-06 12:00", cellTime(sheet, 2, 2));
        // First record: 12:00 less 08:00 gives 04:00:00 in column 10.
        assertEquals("04:00:00", sheet.getCell(10, 2).getContents());
        // Columns 3 and 4 of the second record's row hold the gap before it, 12:00 to 12:30; its
        // hours are 17:00 less 12:30, 04:30:00.
        assertEquals("2024-03-06 12:00", cellTime(sheet, 3, 3));
        assertEquals("2024-03-06 12:30", cellTime(sheet, 4, 3));
        assertEquals("04:30:00", sheet.getCell(10, 3).getContents());
    }

    /** Cell formats keep the standard pattern letters where the locale has localized ones, e.g. Chinese (Singapore). */
    @Test
    public void cellFormatsKeepTheStandardPatternLetters() throws Exception {
        Locale locale = Locale.getDefault();
        // A locale whose own date and time patterns are checked here for standard pattern letters.
        Locale.setDefault(new Locale("zh", "SG"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Day day = new Day(date(2024, Calendar.MARCH, 6, 0, 0));
            day.mTimeRecords.add(new TimeRecord(date(2024, Calendar.MARCH, 6, 8, 0), date(2024, Calendar.MARCH, 6, 17, 0)));
            new XlsWriter(AppHarness.app()).writeToStream(out, Collections.singletonList(day));
        } finally {
            // Restored in finally so a failing write cannot leave the locale changed for later
            // tests.
            Locale.setDefault(locale);
        }
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0);
        assertEquals("dd/MM/yy", sheet.getCell(0, 1).getCellFormat().getFormat().getFormatString());
        // Both are the locale's patterns written with standard letters such as dd, MM, yy, hh and
        // mm.
        assertEquals("AM/PM hh:mm", sheet.getCell(1, 1).getCellFormat().getFormat().getFormatString());
    }

    /** The month view exports its first to last day, the year view 1 January to 31 December. */
    @Test
    public void monthAndYearViewsExportTheirWholeRange() {
        // View 2 shows the month around 10 February 2024; being a leap year, the range ends on the
        // 29th.
        mMain.navigate(2, date(2024, Calendar.FEBRUARY, 10, 0, 0));
        mMain.onOptionsItemSelected(shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_export));
        Intent month = shadowOf(mMain).getNextStartedActivity();
        // The extras hold epoch milliseconds of local midnight on the first and last day.
        assertEquals(date(2024, Calendar.FEBRUARY, 1, 0, 0).getTime(), month.getLongExtra("from", 0));
        assertEquals(date(2024, Calendar.FEBRUARY, 29, 0, 0).getTime(), month.getLongExtra("to", 0));

        // View 3 shows the year containing today, so the expected range uses the current year.
        mMain.navigate(3, new Date());
        mMain.onOptionsItemSelected(shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_export));
        Intent year = shadowOf(mMain).getNextStartedActivity();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(date(thisYear, Calendar.JANUARY, 1, 0, 0).getTime(), year.getLongExtra("from", 0));
        assertEquals(date(thisYear, Calendar.DECEMBER, 31, 0, 0).getTime(), year.getLongExtra("to", 0));
    }

    private ExportActivity openExport() {
        // Runs pending main looper work before the menu is used.
        AppHarness.idle();
        // The menu item records the ExportActivity intent, which is then built and taken through
        // setup.
        mMain.onOptionsItemSelected(shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_export));
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, shadowOf(mMain).getNextStartedActivity())
                .setup().get();
        // Robolectric gives activity resources the system class loader, which here also holds the
        // uninstrumented android-all jar, so the progress dialog's spinner drawable failed to load.
        ReflectionHelpers.setField(export.getResources(), "mClassLoader", Drawable.class.getClassLoader());
        // Dropping the cached drawable inflater makes the next drawable load create one with the
        // class loader just set.
        ReflectionHelpers.setField(export.getResources(), "mDrawableInflater", null);
        return export;
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // Local time zone, seconds and milliseconds zero, month zero-based as in Calendar.
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    /** Excel cells hold wall-clock times, which jxl reads back as UTC dates. */
    private static String cellTime(Sheet sheet, int column, int row) {
        SimpleDateFormat format = new SimpleDateFormat(WALL_CLOCK, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The cast fails with a ClassCastException if the cell is not a date cell, so callers also
        // check the cell's type.
        return format.format(((DateCell) sheet.getCell(column, row)).getDate());
    }

    private static String[] contents(Sheet sheet, int row, int fromColumn) {
        // Runs from fromColumn to the sheet's last column: 14 columns from index 3 give 11
        // entries.
        String[] result = new String[sheet.getColumns() - fromColumn];
        for (int i = 0; i < result.length; i++) {
            result[i] = sheet.getCell(fromColumn + i, row).getContents();
        }
        return result;
    }
}
