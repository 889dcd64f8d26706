/*
 * Checks CalendarWidget's month grid through Robolectric's app-widget shadow. Each test places a
 * widget, starts ElsaBexService and reads views of the rendered layout by resource name. A button
 * tap starts a service intent, which the test passes to the running service's onStartCommand
 * itself. The shown month is static, so an @After step returns it to the current month. Expected
 * titles and cells are computed with Calendar in the default locale.
 */
package de.elsabex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.service.ElsaBexService;
import de.elsabex.mobile.service.widget.CalendarWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetManagerShadow.class)
public class CalendarWidgetTest {

    private ShadowAppWidgetManager mManager;
    private int mWidget;
    private ElsaBexService mService;

    @Before
    public void placeWidgetAndStartService() {
        AppHarness.resetPreferences();
        mManager = shadowOf(AppWidgetManager.getInstance(AppHarness.app()));
        // Creates a widget instance for the provider with the month layout; the returned id
        // selects its rendered view.
        mWidget = mManager.createWidget(CalendarWidget.class, R.layout.widget_month_calendar);
        mService = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
    }

    /** The shown month is static in CalendarWidget: leave it at the current month for the next test. */
    @After
    public void backToCurrentMonth() {
        // Handles the current-month intent directly, with its own start id, so the next test
        // begins on this month.
        mService.onStartCommand(new Intent(CalendarWidget.ACTION_CURRENT_MONTH), 0, 9);
    }

    /**
     * Resolves ids by name because the grid cells are addressed by built names such as "date0"
     * plus a column.
     */
    private View view(String name) {
        return mManager.getViewFor(mWidget).findViewById(AppHarness.app().getResources()
                .getIdentifier(name, "id", AppHarness.app().getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private int icon(String name) {
        Drawable drawable = ((ImageView) view(name)).getDrawable();
        // Returns 0 when the image has no drawable, as for cells outside the shown month.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Taps a button and lets the running service handle the intent the tap started. */
    private void tap(String name) {
        view(name).performClick();
        // The click fires the button's PendingIntent, which Robolectric records as a started
        // service; handing it to onStartCommand lets the service act on it.
        mService.onStartCommand(shadowOf(AppHarness.app()).getNextStartedService(), 0, 2);
    }

    private static Calendar firstOfMonth(int offset) {
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, offset);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        return first;
    }

    private static String title(Calendar month) {
        return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
    }

    /** Grid column of the 1st: the first row starts on the locale's first weekday. */
    private static int column(Calendar first) {
        // For example, a 1st on Wednesday with Monday as the first weekday gives (4 - 2 + 7) % 7 =
        // 2.
        return (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
    }

    @Test
    public void serviceShowsMonthWithPresenceAndNotes() {
        Calendar first = firstOfMonth(0);
        assertEquals(title(first), text("widgetMonth"));

        Day day = mService.getDayAt(first.getTime());
        day.mDayPresence = Presence.InTheOffice;
        day.mNotes = "Dentist";
        // Storing the day through the service redraws the widget, so the first-day cell shows the
        // notes and presence icons.
        mService.storeDay(day);
        int col = column(first);
        assertEquals("1", text("date0" + col));
        assertEquals(R.drawable.ic_notes_indicator_18, icon("notes0" + col));
        assertEquals(R.drawable.ic_presence_present_32, icon("presence0" + col));

        // The last cell always lies in the next month: grey, no presence.
        first.add(Calendar.DAY_OF_MONTH, 41 - col);
        // 41 - col days after the 1st is cell 41, the last of six rows of seven, named date56;
        // with col 2 that is 39 days later.
        assertEquals(Integer.toString(first.get(Calendar.DAY_OF_MONTH)), text("date56"));
        assertEquals(Color.DKGRAY, ((TextView) view("date56")).getCurrentTextColor());
        assertEquals(0, icon("presence56"));
    }

    @Test
    public void buttonsPageThroughMonths() {
        // From the current month: forward one, back two to last month, then straight back to the
        // current month.
        tap("nextMonth");
        assertEquals(title(firstOfMonth(1)), text("widgetMonth"));
        assertEquals("1", text("date0" + column(firstOfMonth(1))));
        tap("previousMonth");
        tap("previousMonth");
        assertEquals(title(firstOfMonth(-1)), text("widgetMonth"));
        assertEquals("1", text("date0" + column(firstOfMonth(-1))));
        tap("currentMonth");
        assertEquals(title(firstOfMonth(0)), text("widgetMonth"));
    }

    @Test
    public void tapOpensCalendarAtShownMonth() {
        // Shows last month, so the opened calendar's date must be in that month and not in the
        // current one.
        tap("previousMonth");
        // Day cells have no handler of their own: a tap on a day lands on the layout's.
        view("WidgetMonthLayout").performClick();
        Intent open = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CalendarWidget.ACTION_SHOW_ACTIVITY_CALENDAR, open.getAction());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(open.getLongExtra("date", 0));
        assertEquals(firstOfMonth(-1).get(Calendar.MONTH), date.get(Calendar.MONTH));
        assertEquals(firstOfMonth(-1).get(Calendar.YEAR), date.get(Calendar.YEAR));

        // Launching MainActivity with the widget's intent selects the calendar adapter and sets
        // its indicator to the date carried in the extra.
        MainActivity main = AppHarness.launch(open).get();
        MainActivity.NavigationFragment navigation = (MainActivity.NavigationFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        assertSame(navigation.mCalendarAdapter, navigation.mPager.getAdapter());
        assertEquals(date.getTime(), navigation.mCalendarAdapter.getCurrentIndicator());
    }
}
