/*
 * Robolectric tests for switching between the week, month, year, calendar and statistics views.
 * They use the drawer, swipes and taps on cells, and check the action bar title, the pager's
 * current indicator date and the labels on the visible page. Tapping a cell in a coarser view
 * makes the pager show the date in that cell's tag in the finer view. Other tests cover the drawer
 * pick made during the splash, Back handling and a stale launch date on resume. The last test
 * covers the ARG_DATE extra, given at launch or through a new intent while the app runs.
 */
package de.elsabex.mobile.presentation;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.presentation.activities.MainActivity;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static de.elsabex.mobile.presentation.Screen.day;
import static de.elsabex.mobile.presentation.Screen.shift;
import static de.elsabex.mobile.presentation.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The week, month, year, calendar and statistics views, drawer, Back and the launch date. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Formats with the default locale, the same way the views' labels are compared.
     */
    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads the year from the default Calendar, so that a year swipe can be checked as
     * year(day(0)) - 1.
     */
    private static int year(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    @Test
    public void viewsPageEndlesslyAndTapThroughToTheFinerView() throws Exception {
        Screen s = Screen.launch();
        // Drawer entry 3 is the year view.
        s.drawer(3);
        assertEquals("Year", s.title());
        s.swipe(280);
        assertEquals(String.valueOf(year(day(0)) - 1), s.text(R.id.yearNumber));

        // Child 2 of the month container is expected to be March; its tag holds the date the month
        // view opens at.
        View march = ((ViewGroup) s.page().findViewById(R.id.month)).getChildAt(2);
        tap(march);
        assertEquals("Month", s.title());
        assertEquals(march.getTag(), s.indicator());
        assertEquals("March", s.text(R.id.month));
        s.swipe(-280);
        assertEquals("April", s.text(R.id.month));

        // Child 1 of the week container is a week row whose tag gives the week view's start date.
        View week = ((ViewGroup) s.page().findViewById(R.id.week)).getChildAt(1);
        tap(week);
        assertEquals("Week", s.title());
        assertEquals(week.getTag(), s.indicator());
        s.swipe(-280);
        s.swipe(-280);
        // Two swipes to the next item from the tapped week land 14 days later, and the week label
        // must show that date's WEEK_OF_YEAR.
        Date weekDate = shift((Date) week.getTag(), Calendar.DATE, 14);
        assertEquals(weekDate, s.indicator());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekDate);
        assertEquals("Week " + calendar.get(Calendar.WEEK_OF_YEAR), s.text(R.id.weekNumber));

        // Day rows in weekLayout sit at even indexes from 2, so child 2 is the week's first day.
        View firstDay = ((ViewGroup) s.page().findViewById(R.id.weekLayout)).getChildAt(2);
        tap(firstDay);
        assertEquals("Day", s.title());
        assertEquals(firstDay.getTag(), s.indicator());
        assertEquals(format("d", (Date) firstDay.getTag()), s.text(R.id.date));

        s.drawer(4);
        assertEquals(format("MMMM yyyy", day(0)), s.text(R.id.month));
        s.swipe(280);
        assertEquals(format("MMMM yyyy", shift(day(0), Calendar.MONTH, -1)), s.text(R.id.month));
        // The calendar cell is looked up by the resource name day20, resolved at run time from the
        // app's package.
        View cell = s.page().findViewById(s.activity.getResources().getIdentifier("day20", "id", s.activity.getPackageName()));
        tap(cell);
        assertEquals("Day", s.title());
        assertEquals(cell.getTag(), s.indicator());
    }

    @Test
    public void statisticsShowTheYearsFiguresAndChart() throws Exception {
        Screen s = Screen.launch();
        Day today = s.day(day(0), 8 * 60, 16 * 60);
        // A DoubleShift presence on today must count once, both as a double shift and as a day
        // present.
        today.mDayPresence = Presence.DoubleShift;
        s.store(today);
        s.drawer(5);

        assertEquals("Statistics", s.title());
        assertEquals(String.valueOf(year(day(0))), s.text(R.id.yearNumber));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(day(0)), s.text(R.id.earliestArrivalDate));
        assertEquals("1 days", s.text(R.id.doubleShift));
        assertEquals("1 days", s.text(R.id.daysPresentTotal));
        assertNotNull(Screen.find(s.page(), GraphicalView.class));

        s.swipe(280);
        assertEquals(String.valueOf(year(day(0)) - 1), s.text(R.id.yearNumber));
        // The previous year has no records, so its earliest arrival label is empty, yet a chart
        // view is still built.
        assertEquals("", s.text(R.id.earliestArrivalDate));
        assertNotNull(Screen.find(s.page(), GraphicalView.class));
    }

    @Test
    public void aDrawerPickDuringTheSplashIsShownOnceTheServiceConnects() throws Exception {
        Screen s = Screen.splash();
        // The pick is taken while the pager has no adapter; once the service connects, the first
        // view set must be the week that was picked.
        s.drawer(1);
        assertNull(s.pager.getAdapter());

        s.connect();
        assertEquals("Week", s.title());
        assertEquals(day(0), s.indicator());
    }

    @Test
    public void drawerSwitchesViewsAndBackLeadsToToday() throws Exception {
        Screen s = Screen.launch();
        s.store(s.day(day(-7), 8 * 60, 16 * 60));
        s.drawer(1);
        assertEquals("Week", s.title());
        // The edit item exists only in the day view's menu.
        assertNull(shadowOf(s.activity).getOptionsMenu().findItem(R.id.menu_edit));
        s.swipe(-280);
        assertEquals(day(7), s.indicator());
        // the entry shown, picked again, goes back to today
        s.drawer(1);
        assertEquals(day(0), s.indicator());

        // back once and on three times: the page that showed last week's times now shows week +2
        s.swipe(280);
        s.swipe(-280);
        s.swipe(-280);
        s.swipe(-280);
        assertEquals(day(14), s.indicator());
        ViewGroup weekLayout = (ViewGroup) s.page().findViewById(R.id.weekLayout);
        String lastWeeksArrival = Screen.time(shift(day(-7), Calendar.MINUTE, 8 * 60));
        // The loop visits rows 2, 4, ... 14, the seven days of the week, and checks that none
        // shows a time left over from a recycled page.
        for (int i = 0; i < 7; i++) {
            TextView arrival = (TextView) weekLayout.getChildAt(2 + i * 2).findViewById(R.id.arrival);
            assertFalse(arrival.getText().toString().contains(lastWeeksArrival));
        }
        s.drawer(1);

        s.swipe(-280);
        // Back from another view returns to the day view at today.
        s.back();
        assertEquals("Day", s.title());
        assertEquals(day(0), s.indicator());
        assertNotNull(shadowOf(s.activity).getOptionsMenu().findItem(R.id.menu_edit));

        // Home opens the drawer, so the first Back only closes it and the second finishes the
        // activity.
        s.menu(android.R.id.home);
        s.back();
        assertFalse(s.activity.isFinishing());
        s.back();
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void aNewDayShowsTodayOnceWhenTheAppResumes() throws Exception {
        Screen s = Screen.launch();
        Field launchDate = MainActivity.class.getDeclaredField("mLaunchDate");
        launchDate.setAccessible(true);
        // Setting the private launch date by reflection makes a resume look like the first one on
        // a new day.
        launchDate.set(s.activity, day(-1)); // the app has stayed open since yesterday
        s.drawer(1);
        // That resume must switch to today's day view even though the week view was picked.
        s.controller.pause().resume();
        s.frames();
        assertEquals("Day", s.title());
        assertEquals(day(0), s.indicator());

        // The launch date is now today, so the next resume keeps the picked week view.
        s.drawer(1);
        s.controller.pause().resume();
        s.frames();
        assertEquals("Week", s.title());
    }

    @Test
    public void aLaunchDateOpensTheCalendarAtThatDate() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2018-03-05");
        // ARG_DATE is passed as epoch millis; with it the app opens the calendar view at that date
        // instead of the day view.
        Screen s = new Screen(AppHarness.launch(new Intent(AppHarness.app(), MainActivity.class)
                .putExtra(MainActivity.ARG_DATE, date.getTime())));
        assertEquals("Calendar", s.title());
        assertEquals(date, s.indicator());
        assertEquals("March 2018", s.text(R.id.month));

        // a calendar widget's tap while the app runs
        Date later = new SimpleDateFormat("yyyy-MM-dd").parse("2019-07-20");
        // Switching to another view first proves the new intent brings the calendar back and moves
        // it to the new date.
        s.drawer(0);
        s.controller.newIntent(new Intent("de.elsabex.mobile.ACTION_SHOW_ACTIVITY_CALENDAR")
                .putExtra(MainActivity.ARG_DATE, later.getTime()));
        assertEquals("Calendar", s.title());
        assertEquals("July 2019", s.text(R.id.month));
    }
}
