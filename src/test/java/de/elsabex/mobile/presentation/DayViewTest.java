/*
 * Robolectric tests that launch MainActivity through Screen, seed days by adding time records to
 * the service's Day objects, store them, and then read the visible day page column by column. Each
 * test drives the UI as a user would: swiping to another day, tapping a time cell and confirming
 * the time picker, filling in the edit-day dialog, picking a presence from its grid, or choosing
 * delete from the menu. Afterwards it checks the stored Day returned by the service against the
 * labels and TimerView texts shown on the page.
 */
package de.elsabex.mobile.presentation;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static de.elsabex.mobile.presentation.Screen.day;
import static de.elsabex.mobile.presentation.Screen.shift;
import static de.elsabex.mobile.presentation.Screen.tap;
import static de.elsabex.mobile.presentation.Screen.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The day view of the launched app, inline time edits, the edit-day dialog, presence and delete. */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    /**
     * Offsets the date by hour * 60 + minute minutes, so at(d, 12, 30) is d shifted by 750
     * minutes; it mirrors how Screen.day turns minute pairs into records.
     */
    private static Date at(Date date, int hour, int minute) {
        return shift(date, Calendar.MINUTE, hour * 60 + minute);
    }

    @Test
    public void showsTodaysRecordsSumsPresenceAndProgress() throws Exception {
        Screen s = Screen.launch();
        // The minute pairs 480/720 and 750/1020 become two records: 8:00 to 12:00 and 12:30 to
        // 17:00.
        Day today = s.day(day(0), 8 * 60, 12 * 60, 12 * 60 + 30, 17 * 60);
        today.mDayPresence = Presence.InTheOffice;
        today.mWorkingHours = TimeSpan.FromHours(8);
        today.mWorkBreak = TimeSpan.FromMinutes(15);
        // Storing also pauses and resumes the activity, which is what makes the page show the new
        // data before the assertions read it.
        s.store(today);

        assertEquals("Day", s.title());
        // The date field holds only the day of the month, so it is compared with today's
        // DAY_OF_MONTH and not with a full date.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), s.text(R.id.date));
        assertEquals("In the office", s.text(R.id.presencetext));
        // Arrivals are listed in record order, each in the default short time format, so the
        // expected strings are built with the same formatter.
        assertEquals(Arrays.asList(time(at(day(0), 8, 0)), time(at(day(0), 12, 30))), s.column(R.id.arrival));
        assertEquals(Arrays.asList(time(at(day(0), 12, 0)), time(at(day(0), 17, 0))), s.column(R.id.leaving));
        // spans, their sum, 9h minus the 30 min gap minus the 15 min break, flextime against 8h
        assertEquals(Arrays.asList("4H00MIN", "4H30MIN", "8H30MIN", "8H15MIN", "+0H15MIN"), s.column(R.id.sum));
        // 8h15 net against 8h target is 495 / 480 = 1.03125, so the progress label shows 103.125
        // formatted to one decimal in the default locale, i.e. 103.1%.
        assertEquals(String.format("%.1f%%", 103.125), s.text(R.id.progress));
    }

    @Test
    public void tappedTimesOfTheSwipedToDayAreEditedAndStored() throws Exception {
        Screen s = Screen.launch();
        Day open = s.day(day(-1), 8 * 60, 16 * 60);
        open.mTimeRecords.get(0).mLeavingTime = new Date(0); // left open
        s.store(open);
        // A positive dx pages to the previous item, so the day view now shows yesterday, which the
        // indicator check confirms.
        s.swipe(280);
        assertEquals(day(-1), s.indicator());

        // Child 0 of the arrival column is the first record's cell; tapping it opens the time
        // picker that pickTime then confirms.
        tap(((ViewGroup) s.page().findViewById(R.id.arrival)).getChildAt(0));
        s.pickTime(7, 45);
        tap(((ViewGroup) s.page().findViewById(R.id.leaving)).getChildAt(0));
        s.pickTime(17, 5);

        Day stored = s.activity.mService.getDayAt(day(-1));
        assertEquals(at(day(-1), 7, 45), stored.mTimeRecords.get(0).mArrivalTime);
        assertEquals(at(day(-1), 17, 5), stored.mTimeRecords.get(0).mLeavingTime);
        // Today must stay empty, which shows the edits went to the swiped-to day and not to the
        // launch date.
        assertTrue(s.activity.mService.getDayAt(day(0)).mTimeRecords.isEmpty());
        assertEquals(Arrays.asList(time(at(day(-1), 7, 45))), s.column(R.id.arrival));
        // The open record, now 7:45 to 17:05, spans 9h20, and that is the first entry in the sum
        // column.
        assertEquals("9H20MIN", s.column(R.id.sum).get(0));
    }

    @Test
    public void editDialogBuildsRecordsAndStoresTheDaysFields() throws Exception {
        Screen s = Screen.launch();
        s.menu(R.id.menu_edit);
        AlertDialog editor = Screen.dialog();
        // Child 0 of dayLayout is a header, so record rows start at index 1.
        ViewGroup records = (ViewGroup) editor.findViewById(R.id.dayLayout);

        // Each add appends an empty record row; the first gets only an arrival and the second only
        // a leaving time, so that merge has two halves to combine.
        tap(editor.findViewById(R.id.add));
        tap(records.getChildAt(1).findViewById(R.id.arrivaltime));
        s.pickTime(8, 0);
        tap(editor.findViewById(R.id.add));
        tap(records.getChildAt(2).findViewById(R.id.leavingtime));
        s.pickTime(16, 30);
        // Merge is expected to join the 8:00 arrival and the 16:30 leaving into one record,
        // leaving the header plus one row.
        tap(editor.findViewById(R.id.merge));
        assertEquals(2, records.getChildCount()); // header and the merged record
        // Adding a row and removing it again must bring the count back to two, so remove drops
        // only that row.
        tap(editor.findViewById(R.id.add));
        tap(records.getChildAt(2).findViewById(R.id.remove));
        assertEquals(2, records.getChildCount());

        ((EditText) editor.findViewById(R.id.worktimeHours)).setText("7");
        ((EditText) editor.findViewById(R.id.worktimeMinutes)).setText("30");
        ((EditText) editor.findViewById(R.id.workbreakHours)).setText("0");
        ((EditText) editor.findViewById(R.id.workbreakMinutes)).setText("45");
        ((EditText) editor.findViewById(R.id.notes)).setText("Audit");
        ((CheckBox) editor.findViewById(R.id.verification)).setChecked(true);
        // Only the positive button writes the dialog's records and fields back through the
        // service.
        tap(editor.getButton(AlertDialog.BUTTON_POSITIVE));

        Day stored = s.activity.mService.getDayAt(day(0));
        assertEquals(1, stored.mTimeRecords.size());
        assertEquals(at(day(0), 8, 0), stored.mTimeRecords.get(0).mArrivalTime);
        assertEquals(at(day(0), 16, 30), stored.mTimeRecords.get(0).mLeavingTime);
        // 7 hours and 30 minutes typed into two fields are stored as one TimeSpan of 450 minutes.
        assertTrue(stored.mWorkingHours.Equals(TimeSpan.FromMinutes(450)));
        assertTrue(stored.mWorkBreak.Equals(TimeSpan.FromMinutes(45)));
        assertEquals(Verification.Verified, stored.mDayVerification);
        assertEquals("Audit", s.text(R.id.notes));
        assertNotNull(((ImageView) s.page().findViewById(R.id.verification)).getDrawable());
        // 8:00 to 16:30 spans 8h30; minus the 45 min break that is 7h45, which is 15 minutes over
        // the 7h30 target.
        assertEquals(Arrays.asList("8H30MIN", "7H45MIN", "+0H15MIN"), s.column(R.id.sum));
    }

    @Test
    public void editDialogKeepsTypedFieldsWhenTheRecordsChange() throws Exception {
        Screen s = Screen.launch();
        s.menu(R.id.menu_edit);
        AlertDialog editor = Screen.dialog();
        ((EditText) editor.findViewById(R.id.worktimeHours)).setText("6");
        ((EditText) editor.findViewById(R.id.worktimeMinutes)).setText("15");
        ((EditText) editor.findViewById(R.id.notes)).setText("Audit");
        // Adding a record rebuilds part of the dialog; the typed hours, minutes and notes must
        // survive that and be saved.
        tap(editor.findViewById(R.id.add));
        tap(editor.getButton(AlertDialog.BUTTON_POSITIVE));

        Day stored = s.activity.mService.getDayAt(day(0));
        assertEquals(1, stored.mTimeRecords.size());
        // 6 hours and 15 minutes become 375 minutes.
        assertTrue(stored.mWorkingHours.Equals(TimeSpan.FromMinutes(375)));
        assertEquals("Audit", stored.mNotes);
    }

    @Test
    public void editDialogClosedWithoutSaveLeavesTheDay() throws Exception {
        Screen s = Screen.launch();
        s.store(s.day(day(0), 8 * 60, 16 * 60));
        s.menu(R.id.menu_edit);
        AlertDialog editor = Screen.dialog();
        tap(((ViewGroup) editor.findViewById(R.id.dayLayout)).getChildAt(1).findViewById(R.id.arrivaltime));
        s.pickTime(6, 0);
        // Dismissing skips the positive button, so the 6:00 picked above must not reach the stored
        // day.
        editor.dismiss();

        assertEquals(at(day(0), 8, 0), s.activity.mService.getDayAt(day(0)).mTimeRecords.get(0).mArrivalTime);
    }

    @Test
    public void presenceGridStoresThePickedPresence() throws Exception {
        Screen s = Screen.launch();
        tap(s.page().findViewById(R.id.presence));
        AlertDialog chooser = Screen.dialog();
        GridView grid = (GridView) chooser.findViewById(R.id.presenceGallery);
        // Presence.Undefined is left out, so the grid starts at ExtraWork
        assertEquals(Presence.values().length - 1, grid.getAdapter().getCount());
        assertEquals("Extra work", ((TextView) grid.getChildAt(0).findViewById(R.id.gridItemTitle)).getText());

        // The sixth grid item is expected to map to Sick; frames() then gives the chooser time to
        // close and the page time to refresh.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        s.frames();

        assertEquals(Presence.Sick, s.activity.mService.getDayAt(day(0)).mDayPresence);
        assertFalse(chooser.isShowing());
        assertEquals("Sick", s.text(R.id.presencetext));
    }

    @Test
    public void deleteRemovesTheShownDay() throws Exception {
        Screen s = Screen.launch();
        Day today = s.day(day(0), 8 * 60, 16 * 60);
        today.mNotes = "Audit";
        s.store(today);
        assertEquals("Audit", s.text(R.id.notes));

        // Delete acts on the shown day and must clear both its records and its notes from the
        // page.
        s.menu(R.id.menu_delete);

        assertTrue(s.activity.mService.getDayAt(day(0)).mTimeRecords.isEmpty());
        assertTrue(s.column(R.id.arrival).isEmpty());
        assertEquals("", s.text(R.id.notes));
    }
}
