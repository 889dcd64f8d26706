package de.elsabex.mobile.presentation;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.adapter.InfinitePagerAdapter;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.ElsaBexService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as its user does (menu, drawer, taps, swipes, time picker) and reads the page shown. */
final class Screen {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewPager pager;

    Screen(ActivityController<MainActivity> controller) throws InterruptedException {
        this(controller, true);
    }

    private Screen(ActivityController<MainActivity> controller, boolean loaded) throws InterruptedException {
        this.controller = controller;
        activity = controller.get();
        // the <fragment> tag gives its id to the fragment's root view, the pager
        pager = (ViewPager) activity.findViewById(R.id.navigation_fragment);
        // the splash goes and the first view is set once the bound service's LoadAdapterTask is done
        if (loaded) {
            AppHarness.idleUntil(() -> pager.getAdapter() != null);
        }
    }

    static Screen launch() throws InterruptedException {
        return new Screen(AppHarness.launch());
    }

    /** The app launched while its service does not connect yet, so the splash stays until connect(). */
    static Screen splash() throws InterruptedException {
        shadowOf(AppHarness.app()).declareComponentUnbindable(new ComponentName(AppHarness.app(), ElsaBexService.class));
        return new Screen(Robolectric.buildActivity(MainActivity.class, AppHarness.app().getPackageManager()
                .getLaunchIntentForPackage(AppHarness.app().getPackageName())).setup(), false);
    }

    /** The service the splash waits for connects; returns once the first view is set. */
    void connect() throws InterruptedException {
        ElsaBexService service = AppHarness.startService(AppHarness.startedService(ElsaBexService.class));
        ((ServiceConnection) ReflectionHelpers.getField(activity, "mConnection")).onServiceConnected(null, service.onBind(null));
        AppHarness.idleUntil(() -> pager.getAdapter() != null);
    }

    static Date day(int offset) {
        return shift(DisplayHelper.getToday(), Calendar.DATE, offset);
    }

    static Date shift(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    static String time(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /** The day at the date with time records given as pairs of minutes of the day. */
    Day day(Date date, int... minutes) {
        Day day = activity.mService.getDayAt(date);
        for (int i = 0; i < minutes.length; i += 2) {
            day.mTimeRecords.add(new TimeRecord(shift(date, Calendar.MINUTE, minutes[i]),
                    shift(date, Calendar.MINUTE, minutes[i + 1])));
        }
        return day;
    }

    /** Stores the day through the service, then the user comes back to the app. */
    void store(Day day) {
        activity.mService.storeDay(day);
        controller.pause().resume();
    }

    String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    Date indicator() {
        return (Date) ((InfinitePagerAdapter<?>) pager.getAdapter()).getCurrentIndicator();
    }

    View page() {
        frames();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /** Texts of a day view column (arrival, leaving, sum); a TimerView reads as e.g. 8H15MIN. */
    List<String> column(int id) {
        ViewGroup column = (ViewGroup) page().findViewById(id);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            texts.add(child instanceof TextView ? ((TextView) child).getText().toString() : child.toString());
        }
        return texts;
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        frames();
    }

    /** Opens the drawer with the home button and picks the entry; the view switches once it has closed. */
    void drawer(int position) {
        menu(android.R.id.home);
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        frames();
    }

    void back() {
        activity.onBackPressed();
        frames();
    }

    /** A finger drag across the pager: dx < 0 pages to the next item, dx > 0 to the previous one. */
    void swipe(int dx) {
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? 300 : 20;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, 100, 0));
        frames();
    }

    /** Lets animations run: the frames scroll the pager and slide the drawer. */
    void frames() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.findViewById(R.id.drawer_layout).computeScroll();
            pager.computeScroll();
        }
    }

    static void tap(View view) {
        assertTrue(view.performClick());
        AppHarness.idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Sets the shown TimePickerDialog to h:m and confirms it. */
    void pickTime(int hour, int minute) {
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("")).getDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
