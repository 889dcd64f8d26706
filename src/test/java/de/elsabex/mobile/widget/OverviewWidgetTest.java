/*
 * Robolectric tests for the overview home-screen widget. Each test places one widget, then either
 * drives ElsaBexService or taps the widget's views, and reads the rendered views back through the
 * text, icon and click helpers. The widget manager shadow set in @Config replaces Robolectric's
 * own, so updates the service sends to the whole provider reach the placed widget. A tap only
 * records the service intent it would start, so the tests start that service themselves.
 */
package de.elsabex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.ElsaBexService;
import de.elsabex.mobile.service.widget.OverviewWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetManagerShadow.class)
public class OverviewWidgetTest {

    private ShadowAppWidgetManager mManager;
    private int mWidget;

    @Before
    public void placeWidget() {
        // Preferences are cleared before each test so a setting such as the decimal format does
        // not carry over into the next test.
        AppHarness.resetPreferences();
        mManager = shadowOf(AppWidgetManager.getInstance(AppHarness.app()));
        mWidget = mManager.createWidget(OverviewWidget.class, R.layout.widget_overview);
    }

    private String text(int id) {
        // getViewFor is called on every read, so each helper sees the views from the latest update
        // rather than a copy taken earlier.
        return ((TextView) mManager.getViewFor(mWidget).findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        Drawable drawable = ((ImageView) mManager.getViewFor(mWidget).findViewById(id)).getDrawable();
        // Gives 0 when the ImageView has no drawable, so a test can assert that no icon is shown;
        // otherwise gives the drawable resource it came from.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private Intent click(int id) {
        mManager.getViewFor(mWidget).findViewById(id).performClick();
        // The click does not run the service; it only records the intent, which this returns, or
        // null if nothing was started.
        return shadowOf(AppHarness.app()).getNextStartedService();
    }

    private static String time(Date date) {
        // Expected times use the JVM's default locale and short style, so the assertions hold
        // whatever that locale is.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    private static ElsaBexService startService() {
        return AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
    }

    /** Today 8:00 to 12:30 entered in the app; the service pushes the day to the widget. */
    private static void workedMorning(ElsaBexService service) {
        Day today = service.getToday();
        Calendar at = Calendar.getInstance();
        // Only the hour is set, so minutes and seconds come from mDate; leaving is 270 minutes
        // after arrival, which is 4 h 30 min of work.
        at.setTime(today.mDate);
        at.set(Calendar.HOUR_OF_DAY, 8);
        today.mArrivalTime = at.getTime();
        at.add(Calendar.MINUTE, 270);
        today.mLeavingTime = at.getTime();
        service.storeDay(today);
    }

    @Test
    public void serviceShowsTodaysFigures() {
        ElsaBexService service = startService();
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(R.id.day));
        assertEquals(new SimpleDateFormat("dd").format(new Date()), text(R.id.date));
        // Before anything is entered, arrival is empty and the work time image has no drawable.
        assertEquals("", text(R.id.arrival));
        assertEquals(0, icon(R.id.worktimeImage));

        workedMorning(service);
        Day today = service.getToday();
        assertEquals(time(today.mArrivalTime), text(R.id.arrival));
        assertEquals(time(today.mLeavingTime), text(R.id.leaving));
        assertEquals(time(service.getTodaysEarliestLeavingTime()), text(R.id.earliestLeaving));
        assertEquals(time(service.getTodaysLatestLeavingTime()), text(R.id.latestLeaving));
        // 270 minutes shown as hours and minutes give 4:30.
        assertEquals("4:30", text(R.id.worktime));
        // Flextime is the 270 minutes worked minus the day's required working hours.
        assertEquals(TimeSpan.FromMinutes(270).Subtract(today.mWorkingHours).toShortString(), text(R.id.flextime));
        assertEquals(R.drawable.ic_clock_24, icon(R.id.worktimeImage));
    }

    @Test
    public void decimalFormatShowsHoursWithSuffix() {
        // commit() rather than apply() writes the setting at once, before the service renders the
        // widget.
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putBoolean("miscsettings_decimal_format", true).commit();
        workedMorning(startService());
        // In decimal format 270 / 60 = 4.5 hours, shown with two decimals and an h suffix.
        assertEquals("4.50h", text(R.id.worktime));
    }

    @Test
    public void presenceIconTogglesTracking() {
        // Placed widget, service not yet running: the tap starts it with the toggle action.
        ElsaBexService service = AppHarness.startService(click(R.id.WidgetOverviewPresence));
        assertTrue(service.isRunning());
        Day today = service.getToday();
        // An arrival after the epoch shows that the first tap recorded a real arrival time.
        assertTrue(today.getArrivalTime().after(new Date(0)));
        assertEquals(time(today.getArrivalTime()), text(R.id.arrival));
        assertEquals(DisplayHelper.getPresenceBigImageResource(today), icon(R.id.WidgetOverviewPresence));

        // The second tap's intent goes to the service that is already running rather than starting
        // a new one, which ends tracking.
        service.onStartCommand(click(R.id.WidgetOverviewPresence), 0, 2);
        assertFalse(service.isRunning());
        today = service.getToday();
        assertEquals(time(today.getLeavingTime()), text(R.id.leaving));
        assertEquals(DisplayHelper.getPresenceInactiveBigImageResource(today), icon(R.id.WidgetOverviewPresence));
    }

    @Test
    public void minuteTickRefreshesWorkTimeWhileRunning() {
        ElsaBexService service = AppHarness.startService(click(R.id.WidgetOverviewPresence));
        // As if the arrival were an hour ago: the open day is measured up to the current minute.
        Calendar hourAgo = Calendar.getInstance();
        // Seconds and milliseconds are cleared so that arrival is exactly 60 whole minutes before
        // the current minute, giving 1:00.
        hourAgo.set(Calendar.SECOND, 0);
        hourAgo.set(Calendar.MILLISECOND, 0);
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        // The first time record is the one the tap opened.
        service.getToday().mTimeRecords.get(0).mArrivalTime = hourAgo.getTime();
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHarness.idle();
        assertEquals("1:00", text(R.id.worktime));
    }

    @Test
    public void contentTapOpensTodayInApp() {
        // The content view starts an activity rather than the service, so the test reads the next
        // started activity instead of using click().
        mManager.getViewFor(mWidget).findViewById(R.id.WidgetOverviewContent).performClick();
        Intent open = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(OverviewWidget.ACTION_SHOW_ACTIVITY_OVERVIEW, open.getAction());

        MainActivity main = AppHarness.launch(open).get();
        MainActivity.NavigationFragment navigation = (MainActivity.NavigationFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        // The pager must use the day adapter instance, and that adapter must point at today.
        assertSame(navigation.mDayAdapter, navigation.mPager.getAdapter());
        assertEquals(DisplayHelper.getToday(), navigation.mDayAdapter.getCurrentIndicator());
    }
}
