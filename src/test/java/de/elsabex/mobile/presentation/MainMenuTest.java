/*
 * Robolectric tests for MainActivity's options menu and the summary panels around the pager. The
 * start/stop item is checked through the icon resource its MenuItem was created from, the
 * service's running flag, and the open record it adds or closes. One test launches with the
 * service unbindable, so the splash stays up, and checks that menu picks do nothing until
 * connect(). Others wait for the service's background totals to appear, then read the week, month,
 * year and overall figures, or open the donate dialog fragment.
 */
package de.elsabex.mobile.presentation;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.presentation.custom.TimerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static de.elsabex.mobile.presentation.Screen.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start/stop from the menu, the summary and info panels, the donate dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Robolectric records the drawable resource id an icon was inflated from, so comparing that id
     * tells whether the item shows start or stop.
     */
    private static int icon(Screen s) {
        MenuItem item = shadowOf(s.activity).getOptionsMenu().findItem(R.id.menu_startstop);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void startStopTogglesTheServiceAndTheDayView() throws Exception {
        Screen s = Screen.launch();
        assertEquals(R.drawable.ic_action_start, icon(s));

        s.menu(R.id.menu_startstop);
        assertTrue(s.activity.mService.isRunning());
        assertEquals(R.drawable.ic_action_stop, icon(s));
        // Starting opens a record whose leaving time is new Date(0), the marker for a record that
        // is still open.
        assertEquals(new Date(0), s.activity.mService.getDayAt(day(0)).mTimeRecords.get(0).mLeavingTime);
        // while running, the open record shows the projected leaving time, which cannot be edited
        View leaving = ((android.view.ViewGroup) s.page().findViewById(R.id.leaving)).getChildAt(0);
        // The open leaving cell must show a time rather than the "no value" placeholder, and it
        // must have no click listener, so it cannot be edited.
        assertNotEquals("no value", ((TextView) leaving).getText().toString());
        assertFalse(leaving.hasOnClickListeners());

        s.menu(R.id.menu_startstop);
        assertFalse(s.activity.mService.isRunning());
        assertEquals(R.drawable.ic_action_start, icon(s));
        // Stopping replaces the Date(0) marker with a real leaving time, and the cell becomes
        // tappable again.
        assertTrue(s.activity.mService.getDayAt(day(0)).mTimeRecords.get(0).mLeavingTime.after(new Date(0)));
        assertTrue(((android.view.ViewGroup) s.page().findViewById(R.id.leaving)).getChildAt(0).hasOnClickListeners());
    }

    @Test
    public void startStopAndExportDoNothingBeforeTheServiceConnects() throws Exception {
        // In splash mode mService is not connected yet, so both picks must be ignored without
        // starting any activity.
        Screen s = Screen.splash();
        s.menu(R.id.menu_startstop);
        s.menu(R.id.menu_export);
        assertNull(shadowOf(s.activity).getNextStartedActivity());

        s.connect();
        // After the service connects it is still not running, which shows the earlier start/stop
        // pick was dropped rather than queued.
        assertFalse(s.activity.mService.isRunning());
    }

    @Test
    public void summaryAndInfoShowWeekMonthYearAndOverallFigures() throws Exception {
        Screen s = Screen.launch();
        Day today = s.day(day(0), 8 * 60, 16 * 60);
        today.mWorkingHours = TimeSpan.FromHours(8);
        today.mWorkBreak = TimeSpan.Zero;
        s.store(today);
        // the overall totals come from the service's background read, announced by a broadcast
        final TimerView total = (TimerView) s.activity.findViewById(R.id.total_worktime);
        // The overall total is filled in asynchronously, so the test polls the main looper until
        // it reads 8H00MIN before checking the other panels.
        de.elsabex.mobile.AppHarness.idleUntil(() -> total.toString().equals("8H00MIN"));

        // The week label is a date range such as "3.Mar - 9.Mar"; only its shape is checked, since
        // the dates depend on today.
        assertTrue(text(s, R.id.week).matches("\\d+\\.\\S+ - \\d+\\.\\S+"));
        assertEquals(new SimpleDateFormat("MMMM").format(day(0)), text(s, R.id.month));
        assertEquals(new SimpleDateFormat("y").format(day(0)), text(s, R.id.year));
        assertEquals("Overall", text(s, R.id.total));
        for (int id : new int[] {R.id.week_worktime, R.id.month_worktime, R.id.year_worktime}) {
            assertEquals("8H00MIN", s.activity.findViewById(id).toString());
        }
        // With only today's record, the overtime shown must equal the overall overtime.
        assertEquals(s.activity.findViewById(R.id.total_overtime).toString(), s.activity.findViewById(R.id.overtime).toString());
        // Remaining vacation may be fractional, while remaining shift days off are whole numbers.
        assertTrue(text(s, R.id.remainVacation).matches("[\\d.,]+ days"));
        assertTrue(text(s, R.id.remainShiftDayOff).matches("\\d+ days"));
    }

    private static String text(Screen s, int id) {
        return ((TextView) s.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void donateOnlyShowsItsDialog() throws Exception {
        Screen s = Screen.launch();
        // The donate pick only shows a dialog fragment tagged donationsFragment; no activity is
        // started.
        s.menu(R.id.menu_donate);

        DialogFragment donate = (DialogFragment) s.activity.getFragmentManager().findFragmentByTag("donationsFragment");
        AlertDialog dialog = (AlertDialog) donate.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Donate", shadowOf(dialog).getTitle());
        assertEquals("ElsaBex donation", shadowOf(dialog).getMessage());
        assertNull(shadowOf(s.activity).getNextStartedActivity());
    }
}
