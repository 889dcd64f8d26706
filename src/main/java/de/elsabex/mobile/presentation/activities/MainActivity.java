/*
 * Shows a time-tracking app's day, week, month, year, calendar and statistics pager views, picked
 * from a navigation drawer, along with a summary panel, all filled from a bound ElsaBexService.
 * onCreate builds the drawer, has NavigationFragment create every adapter and records the view
 * wanted by the launching intent. It then starts the service, and onStart binds to it and
 * registers for its broadcasts. When the service first connects, LoadAdapterTask removes the
 * splash and navigate() installs the pending adapter. The two position fields hand selection
 * between drawer clicks, intents, back presses and navigate(): they say which view is shown and
 * which is wanted next.
 */
package de.elsabex.mobile.presentation.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.Week;
import de.elsabex.mobile.data.Year;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.adapter.CalendarPagerAdapter;
import de.elsabex.mobile.presentation.adapter.CustomDrawerAdapter;
import de.elsabex.mobile.presentation.adapter.DayPagerAdapter;
import de.elsabex.mobile.presentation.adapter.ImageGridViewAdapter;
import de.elsabex.mobile.presentation.adapter.InfinitePagerAdapter;
import de.elsabex.mobile.presentation.adapter.MonthPagerAdapter;
import de.elsabex.mobile.presentation.adapter.StatisticsPagerAdapter;
import de.elsabex.mobile.presentation.adapter.WeekPagerAdapter;
import de.elsabex.mobile.presentation.adapter.YearPagerAdapter;
import de.elsabex.mobile.presentation.custom.DrawerItem;
import de.elsabex.mobile.presentation.custom.ImageGridViewItem;
import de.elsabex.mobile.presentation.custom.InfiniteViewPager;
import de.elsabex.mobile.presentation.custom.TimerView;
import de.elsabex.mobile.presentation.fragments.DonationsFragment;
import de.elsabex.mobile.presentation.helper.DayEditorHelper;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.ElsaBexService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity {

    private Menu mMenu;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mDrawerEntries;
    /**
     * Drawer index of the view now in the pager (0 day, 1 week, 2 month, 3 year, 4 calendar, 5
     * statistics); it is -1 after handleIntent, so the next navigate() always installs an adapter.
     */
    private int mCurrentSelectedPosition;
    /**
     * Drawer index that navigate() will apply next; it is set to -1 once applied, which tells
     * onDrawerClosed that nothing is waiting.
     */
    private int mPendingSelectedPosition;
    /**
     * Compared in onResume with the service's current day, to move the views to the new day once
     * the date has advanced.
     */
    private Date mLaunchDate;
    private NavigationFragment mNavigationFragment;

    /**
     * Stays null until the binding connects; methods that read service data check it first, and
     * setMenuIcons, refresh and updateSummary do nothing while it is null.
     */
    public ElsaBexService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // onServiceDisconnected is not called by unbindService, so after onStop and onStart
            // mService is still set and the splash-removing task runs only on the first
            // connection.
            if (mService == null) {
                mService = ((ElsaBexService.ElsaBexServiceBinder) service).getService();
                // The task ends in initView on the UI thread, which removes the splash and applies
                // the pending position.
                new LoadAdapterTask().execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * Registered in onStart and unregistered in onStop, so service state changes reach the
     * activity only while it is started.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                MainActivity.this.handleAction(intent.getAction());
            }
        }
    };

    /**
     * Intent extra holding epoch milliseconds; when present, handleIntent opens the calendar view
     * on that date instead of the day view.
     */
    public static final String ARG_DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done before the adapters are created and the intent is handled below.
        PreferenceProvider.setContext(this);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Ties the drawer to the action bar home button; both description strings are the app
        // name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A drawer click only records the pending position; the switch happens here once
                // the drawer has finished closing. -1 means nothing is pending. While the splash
                // shows, the pager has no adapter yet and initView() applies the position.
                if (mPendingSelectedPosition > -1 && mNavigationFragment.mPager.getAdapter() != null) {
                    navigate();
                }
            }
        };

        // Posted so the indicator is synced after creation has finished, when the drawer's open or
        // closed state is settled.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerListView = (ListView) mDrawerLayout.findViewById(R.id.list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavigationDrawerItemSelected(position);
            }
        });

        // The order of these entries fixes the drawer positions that navigate,
        // onCreateOptionsMenu, onExportSelected and NavigationFragment.setAdapter all switch on,
        // so the icons below must follow the same order.
        mDrawerEntries = getResources().getStringArray(R.array.drawer_entries);

        // Populate custom navigation drawer
        List<DrawerItem> dataList = new ArrayList<DrawerItem>(6);
        dataList.add(new DrawerItem(mDrawerEntries[0], R.drawable.ic_drawer_day_32));
        dataList.add(new DrawerItem(mDrawerEntries[1], R.drawable.ic_drawer_week_32));
        dataList.add(new DrawerItem(mDrawerEntries[2], R.drawable.ic_drawer_month_32));
        dataList.add(new DrawerItem(mDrawerEntries[3], R.drawable.ic_drawer_year_32));
        dataList.add(new DrawerItem(mDrawerEntries[4], R.drawable.ic_drawer_calendar_32));
        dataList.add(new DrawerItem(mDrawerEntries[5], R.drawable.ic_drawer_statistics_32));

        mDrawerListView.setAdapter(new CustomDrawerAdapter(this, R.layout.navigation_drawer_list_item, dataList));

        // The fragment comes from the layout; all six adapters are built now, but the pager gets
        // one only when navigate() runs.
        mNavigationFragment = (NavigationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_fragment);

        // Must come before handleIntent, because navigate(int, Date) sets the current date on
        // these adapters.
        mNavigationFragment.createAdapter(this);

        // Remember launch date to detect a date change on resume
        mLaunchDate = new Date();

        // Sets the pending position and date; the pager has no adapter yet, so the view switch
        // waits for initView.
        handleIntent(getIntent());

        // Started as well as bound, so the service keeps running after onStop unbinds it.
        startService(new Intent(this, ElsaBexService.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running yet; the connection callback
        // then loads the views.
        bindService(new Intent(this, ElsaBexService.class), mConnection, Context.BIND_AUTO_CREATE
                | Context.BIND_IMPORTANT);

        IntentFilter serviceActions = new IntentFilter();
        serviceActions.addAction("de.elsabex.mobile.ACTION_ELSABEX_SERVICE_RUNNING");
        serviceActions.addAction("de.elsabex.mobile.ACTION_ELSABEX_SERVICE_STOPPED");
        serviceActions.addAction("de.elsabex.mobile.ACTION_ELSABEX_ASYNC_READ_COMPLETED");

        registerReceiver(mBroadcastReceiver, serviceActions);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both calls do nothing until the service is connected; setMenuIcons also needs the menu
        // to exist.
        setMenuIcons();

        updateSummary();

        // do not jump into present time on startup
        // only update if service running and update is needed
        if (mService != null && mService.getToday().mDate.after(mLaunchDate)) {

            Date currentDate = mService.getToday().mDate;
            // Later resumes on the same day keep the view the user has chosen.
            mLaunchDate = currentDate;

            // The day, week, month and calendar adapters all move to the new day; the year and
            // statistics adapters keep their dates. navigate then shows the day view.
            mNavigationFragment.mDayAdapter.setCurrentIndicator(currentDate);
            mNavigationFragment.mWeekAdapter.setCurrentIndicator(currentDate);
            mNavigationFragment.mMonthAdapter.setCurrentIndicator(currentDate);
            mNavigationFragment.mCalendarAdapter.setCurrentIndicator(currentDate);

            navigate(0, currentDate);

        } else {
            // On an ordinary resume the current page is redrawn so that edits made in other
            // screens show.
            refresh();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onStop() {
        // The receiver is registered in onStart, and unregisterReceiver throws if it is not
        // registered, so the failure is ignored here.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // receiver may not be registered
        }

        // Pairs with bindService in onStart; mService stays set, because unbinding does not
        // trigger onServiceDisconnected.
        unbindService(mConnection);

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;

        // The menu depends on the current view: the day view gets its own menu, week, month and
        // year share one, and calendar, statistics and -1 fall to the default.
        // supportInvalidateOptionsMenu in navigate() rebuilds it after each view switch.
        switch (mCurrentSelectedPosition) {
            // Day
            case 0:
                getMenuInflater().inflate(R.menu.menu_day, menu);
                break;
            // Week
            case 1:
                // Month
            case 2:
                // Year
            case 3:
                getMenuInflater().inflate(R.menu.menu, menu);
                break;

            default:
                getMenuInflater().inflate(R.menu.main, menu);
        }

        // A freshly inflated menu shows the default start/stop icon, so it is set at once to match
        // the service state.
        setMenuIcons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        // The drawer toggle consumes taps on the home button; all other items fall through to the
        // switch.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.menu_donate:
                    DonationsFragment.newInstance(getString(R.string.menu_donate),
                            getString(R.string.donations__paypal_item)).show(
                            getFragmentManager(), "donationsFragment");
                    break;
                case R.id.menu_log:
                    startActivity(new Intent(this, LogActivity.class));
                    break;

                case R.id.menu_settings:
                    startActivity(new Intent(this, PreferencesActivity.class));
                    break;

                case R.id.menu_export:
                    onExportSelected();
                    break;

                case R.id.menu_startstop:
                    // This needs a connected service, so it does nothing before the service
                    // connects; the icon reflects the state the service reports.
                    if (mService == null) {
                        break;
                    }
                    // Toggles tracking: a running service records leaving, a stopped one records
                    // arriving. The icon changes when setMenuIcons runs after the service
                    // broadcasts.
                    if (mService.isRunning()) {
                        mService.leave();
                    } else {
                        mService.arrive();
                    }
                    break;

                case R.id.menu_delete:
                    onDeleteSelected();
                    break;
                case R.id.menu_edit:
                    onEditSelected();
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, then returns any other view to the day view on today,
        // and only from the day view leaves the activity. For example, from the month view one
        // press shows today's day view and a second press exits.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();

        } else if (mCurrentSelectedPosition > 0) {
            navigate(0, DisplayHelper.getToday());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only records the choice and closes the drawer; onDrawerClosed calls navigate() once the
     * drawer has fully closed.
     */
    public void onNavigationDrawerItemSelected(int position) {
        mPendingSelectedPosition = position;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Deletes the stored day at the pager's current date. The indicator is read as a Date whatever
     * view is shown, and the current page is then redrawn.
     */
    public void onDeleteSelected() {
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) mNavigationFragment.mPager
                .getAdapter();
        if (adapter != null) {
            Date date = (Date) adapter.getCurrentIndicator();
            mService.deleteDay(date);

            refresh();
        }
    }

    public void onEditSelected() {
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) mNavigationFragment.mPager
                .getAdapter();
        if (adapter != null) {

            Date date = (Date) adapter.getCurrentIndicator();
            // The editor works on the day object the service returns; on save, readUserInput
            // copies the dialog fields into it before it is stored.
            final DayEditorHelper editor = new DayEditorHelper(this, mService.getDayAt(date));

            new AlertDialog.Builder(this)
                    .setTitle(
                            DateFormat.getDateInstance(DateFormat.SHORT,
                                    Locale.getDefault()).format(date))
                    .setPositiveButton(getString(R.string.label_save),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int button) {
                                    editor.readUserInput();
                                    mService.storeDay(editor.getDay());
                                    refresh();
                                }
                            }).setView(editor.getContentView()).show();
        }
    }

    /**
     * Opens a grid of presence types for the current date; a tap stores the choice on that day and
     * closes the dialog.
     */
    public void onPresenceSelected() {
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) mNavigationFragment.mPager
                .getAdapter();
        if (adapter != null) {

            Date date = (Date) adapter.getCurrentIndicator();
            final Day day = mService.getDayAt(date);
            View presenceView = View.inflate(this, R.layout.dialog_day_presence, null);
            final AlertDialog presenceDialog = new AlertDialog.Builder(this).setView(presenceView).create();

            // Populate the GridView
            TypedArray presenceIds = getResources().obtainTypedArray(
                    R.array.day_presence_image_small);
            ArrayList<ImageGridViewItem> imageItems = new ArrayList<ImageGridViewItem>();
            ImageGridViewAdapter customGridAdapter;
            // Index 0 is skipped, so grid position p shows array entry p+1 and stores
            // Presence.values()[p+1] below; for example the first cell stores
            // Presence.values()[1]. The image array, the entry array and the Presence order must
            // stay aligned.
            for (int i = 1; i < presenceIds.length(); i++) {
                imageItems.add(new ImageGridViewItem(presenceIds.getResourceId(i, -1),
                        getResources().getStringArray(R.array.day_presence_entries)[i]));
            }
            // Typed arrays must be recycled after use; the resource ids have already been copied
            // into the items.
            presenceIds.recycle();
            customGridAdapter = new ImageGridViewAdapter(this, R.layout.presence_grid_row, imageItems);

            GridView gallery = (GridView) presenceView.findViewById(R.id.presenceGallery);
            gallery.setAdapter(customGridAdapter);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The same day object read before the dialog opened is changed and written
                    // back.
                    day.mDayPresence = Presence.values()[position + 1];
                    mService.storeDay(day);

                    // The dialog is dismissed before the page redraws, so the new presence shows
                    // at once.
                    presenceDialog.cancel();
                    refresh();
                }
            });

            presenceDialog.show();
        }
    }

    private void onExportSelected() {
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) mNavigationFragment.mPager
                .getAdapter();
        // As in the other handlers, nothing happens while the splash shows and the pager has no
        // adapter yet.
        if (adapter == null) {
            return;
        }
        // The calendar uses the default locale, so the first day of the week below follows the
        // device locale. The time of day from the indicator is kept in both range ends.
        Calendar c = Calendar.getInstance();
        c.setTime((Date) adapter.getCurrentIndicator());

        Date from = c.getTime();
        Date to = c.getTime();

        // Extend the selected date to week, month or year according to the
        // currently displayed views
        switch (mCurrentSelectedPosition) {
            // Week
            case 1:
                // Moves to the locale's first weekday in the same week, then adds six days
                // (maximum DAY_OF_WEEK 7 minus 1). For example, a Wednesday with Monday as the
                // first day gives the Monday two days earlier to the Sunday four days later.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                from = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
                to = c.getTime();
                break;
            // Month
            case 2:
                // Runs from day 1 to the month's last day; in a 30-day month that is day 1 to day
                // 30.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                from = c.getTime();
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = c.getTime();
                break;
            // Year
            case 3:
                // January 1st; the second pair of calls gives December 31st, because after moving
                // to the last month its actual maximum day is taken.
                c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                from = c.getTime();

                c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = c.getTime();
                break;

            // Day, calendar and statistics views export only the single displayed date, so from
            // and to are equal.
            default:
                break;
        }

        Intent startIntent = new Intent(this, ExportActivity.class);
        // ExportActivity receives both range ends as epoch milliseconds under the keys from and
        // to.
        startIntent.putExtra("from", from.getTime());
        startIntent.putExtra("to", to.getTime());

        startActivity(startIntent);
    }

    // Displays the date and view according to a given position
    public void navigate(int position, Date date) {
        switch (position) {
            case 0:
                mNavigationFragment.mDayAdapter.setCurrentIndicator(date);
                break;
            case 1:
                mNavigationFragment.mWeekAdapter.setCurrentIndicator(date);
                break;
            case 2:
                mNavigationFragment.mMonthAdapter.setCurrentIndicator(date);
                break;
            case 4:
                mNavigationFragment.mCalendarAdapter.setCurrentIndicator(date);
                break;
        }
        // Becomes the target of navigate(); mCurrentSelectedPosition still holds the old view.
        mPendingSelectedPosition = position;

        if (mNavigationFragment.mPager.getAdapter() != null) {
            navigate();
        }
    }

    /**
     * Applies the pending position. A different view swaps the pager adapter, checks the drawer
     * row, sets the title and rebuilds the menu. Picking the view already shown instead resets it
     * to today; for example, choosing Month while in month view jumps to the current month.
     */
    private void navigate() {
        if (mNavigationFragment != null) {
            if (mCurrentSelectedPosition != mPendingSelectedPosition) {
                mNavigationFragment.setAdapter(mPendingSelectedPosition);
                mDrawerListView.setItemChecked(mPendingSelectedPosition, true);
                getSupportActionBar().setTitle(mDrawerEntries[mPendingSelectedPosition]);
                supportInvalidateOptionsMenu();
            } else {
                // Jump to today if NavigationDrawItem is already selected
                ((InfinitePagerAdapter) mNavigationFragment.mPager.getAdapter())
                        .setCurrentIndicator(DisplayHelper.getToday());
                // Setting the indicator alone does not redraw the pages; the data change
                // notification does.
                mNavigationFragment.mPager.getAdapter().notifyDataSetChanged();
            }

            mCurrentSelectedPosition = mPendingSelectedPosition;
            // Marks the selection as applied, so a later drawer close does not repeat it.
            mPendingSelectedPosition = -1;

            // The summary is recomputed after each switch; it does nothing before the service
            // connects.
            updateSummary();
        }
    }

    /**
     * Both start and stop broadcasts update the start/stop icon, the current page and the summary;
     * a finished background read only updates the summary.
     */
    private void handleAction(String action) {
        if (action.equals("de.elsabex.mobile.ACTION_ELSABEX_SERVICE_RUNNING")
                || action.equals("de.elsabex.mobile.ACTION_ELSABEX_SERVICE_STOPPED")) {
            setMenuIcons();
            refresh();
            updateSummary();
        }

        if (action.equals("de.elsabex.mobile.ACTION_ELSABEX_ASYNC_READ_COMPLETED")) {
            updateSummary();
        }
    }

    /**
     * Runs from onCreate and onNewIntent. Both overview and calendar actions first ask a connected
     * service to update its UI.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && (action.equals("de.elsabex.mobile.ACTION_SHOW_ACTIVITY_OVERVIEW")
                || action.equals("de.elsabex.mobile.ACTION_SHOW_ACTIVITY_CALENDAR"))
                && mService != null) {
            mService.updateUI();
        }

        // Setting -1 makes the following navigate() install an adapter even if that view is
        // already shown; the pending value 0 is replaced at once by navigate().
        mCurrentSelectedPosition = -1;
        mPendingSelectedPosition = 0;

        if (intent.hasExtra(ARG_DATE)) {
            // Opens the calendar on the date given in epoch milliseconds.
            Date date = new Date(intent.getLongExtra(ARG_DATE, new Date().getTime()));
            navigate(4, date);

        } else {
            // Without a date extra, the activity opens on the day view for today.
            navigate(0, DisplayHelper.getToday());
        }
    }

    /**
     * Only the start/stop item is updated, and only in menus that contain it; the icon shows the
     * action a tap will take, stop while the service is running.
     */
    public void setMenuIcons() {

        if (mMenu != null && mService != null) {
            MenuItem menuItem = mMenu.findItem(R.id.menu_startstop);
            if (menuItem != null) {
                if (mService.isRunning()) {
                    menuItem.setIcon(R.drawable.ic_action_stop);
                } else {
                    menuItem.setIcon(R.drawable.ic_action_start);
                }
            }
        }
    }

    /**
     * Runs once the service has connected: the splash is removed from the content frame, and then
     * the position chosen by the intent, or by a drawer tap during the splash, is applied.
     */
    private void initView() {
        ViewGroup mainView = (ViewGroup) findViewById(R.id.content_frame);
        View splashView = findViewById(R.id.splash_layout);

        mainView.removeView(splashView);

        navigate();
    }

    /**
     * Redraws only the current page of the adapter in the pager; it does nothing before the
     * service connects or while no adapter is set.
     */
    private void refresh() {
        if (mService != null) {
            InfinitePagerAdapter adapter = (InfinitePagerAdapter) mNavigationFragment.mPager
                    .getAdapter();
            if (adapter != null) {
                adapter.refreshCurrentView();
            }
        }
    }

    /**
     * Update information about worked week, month, year and overall time.
     */
    private void updateSummary() {
        if (mService != null) {
            View summary = findViewById(R.id.summary);

            // Set week information
            TextView week = (TextView) summary.findViewById(R.id.week);
            // Each block below reads one aggregate from the service and shows its label, worked
            // time and overtime.
            TimerView week_worktime = (TimerView) summary.findViewById(R.id.week_worktime);
            TimerView week_overtime = (TimerView) summary.findViewById(R.id.week_overtime);

            Week currentWeek = mService.getCurrentWeek();
            DateFormat formatter = new SimpleDateFormat("d.MMM", Locale.getDefault());
            // The label uses the first and seventh day of the current week, so the week must hold
            // seven days. Each end shows the day number and short month name.
            week.setText(String.format("%s - %s", formatter.format(currentWeek.mDays.get(0).mDate),
                    formatter.format(currentWeek.mDays.get(6).mDate)));

            week_worktime.setTime(currentWeek.getWorktime());
            week_overtime.setTime(currentWeek.getOvertime());

            // Set month information
            TextView month = (TextView) summary.findViewById(R.id.month);
            TimerView month_worktime = (TimerView) summary.findViewById(R.id.month_worktime);
            TimerView month_overtime = (TimerView) summary.findViewById(R.id.month_overtime);

            Month currentMonth = mService.getCurrentMonth();
            DateFormat formatter1 = new SimpleDateFormat("MMMM", Locale.getDefault());
            // The month name is taken from the first day of the month's first week.
            month.setText(formatter1.format(currentMonth.mWeeks.get(0).mDays.get(0).mDate));

            month_worktime.setTime(currentMonth.getWorktime());
            month_overtime.setTime(currentMonth.getOvertime());

            // Set year information
            TextView year = (TextView) summary.findViewById(R.id.year);
            TimerView year_worktime = (TimerView) summary.findViewById(R.id.year_worktime);
            TimerView year_overtime = (TimerView) summary.findViewById(R.id.year_overtime);

            Year currentYear = mService.getCurrentYear();
            DateFormat formatter2 = new SimpleDateFormat("y", Locale.getDefault());
            // The year label is taken from the first day of the year's first week.
            year.setText(formatter2.format(currentYear.mMonths.get(0).mWeeks.get(0).mDays.get(0).mDate));
            year_worktime.setTime(currentYear.getWorktime());
            year_overtime.setTime(currentYear.getOvertime());

            // Set total information
            TextView total = (TextView) summary.findViewById(R.id.total);
            total.setText(getString(R.string.label_overall));

            TimerView total_worktime = (TimerView) summary.findViewById(R.id.total_worktime);
            TimerView total_overtime = (TimerView) summary.findViewById(R.id.total_overtime);

            // The overall row shows the service totals of working hours and flextime.
            total_worktime.setTime(mService.getTotalWorkingHours());
            total_overtime.setTime(mService.getTotalFlextime());

            // Both icons are made visible once there is data to show.
            summary.findViewById(R.id.summaryWorktimeImage).setVisibility(View.VISIBLE);
            summary.findViewById(R.id.summaryOvertimeImage).setVisibility(View.VISIBLE);

            // set information
            View info = findViewById(R.id.info);

            // Set overtime
            TimerView remainTime = (TimerView) info.findViewById(R.id.overtime);
            // The info panel repeats the total flextime shown in the summary's overall row.
            remainTime.setTime(mService.getTotalFlextime());

            // Set remaining vacation time
            TextView remainingVacationTextview = (TextView) info.findViewById(R.id.remainVacation);
            // formatFloat writes the number into the view, and the days label is then appended to
            // that text.
            DisplayHelper.formatFloat(mService.getRemainingVacation(), remainingVacationTextview);
            remainingVacationTextview.setText(remainingVacationTextview.getText() + " " + getString(R.string.label_days));

            // Set remaining 'shift off days' amount
            TextView remainingShiftDayOff = (TextView) info.findViewById(R.id.remainShiftDayOff);
            // The count is written first and then reformatted with the days label appended.
            remainingShiftDayOff.setText(Integer.toString(mService.getRemainingShiftOffDays()));

            remainingShiftDayOff.setText(String
                    .format("%s %s", remainingShiftDayOff.getText(), getResources().getString(
                            R.string.label_days)));
        }
    }

    /**
     * Waits 200 ms on a background thread before initView runs on the UI thread. An interrupt only
     * prints the stack trace, and initView still runs.
     */
    private class LoadAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            initView();
        }
    }

    /**
     * A fragment containing the navigation view and container for child-views.
     */
    public static class NavigationFragment extends Fragment {

        /**
         * Assigned in onCreateView; the activity reaches the pager and the adapters directly
         * through these fields.
         */
        public InfiniteViewPager mPager;

        public InfinitePagerAdapter mDayAdapter;
        public InfinitePagerAdapter mWeekAdapter;
        public InfinitePagerAdapter mMonthAdapter;
        public InfinitePagerAdapter mYearAdapter;
        public InfinitePagerAdapter mCalendarAdapter;
        public InfinitePagerAdapter mStatisticsAdapter;

        /**
         * All six adapters start on today and are kept for the activity's life, so each view keeps
         * its own date between switches.
         */
        public void createAdapter(MainActivity main) {
            mDayAdapter = new DayPagerAdapter(main, DisplayHelper.getToday());
            mWeekAdapter = new WeekPagerAdapter(main, DisplayHelper.getToday());
            mMonthAdapter = new MonthPagerAdapter(main, DisplayHelper.getToday());
            mYearAdapter = new YearPagerAdapter(main, DisplayHelper.getToday());
            mCalendarAdapter = new CalendarPagerAdapter(main, DisplayHelper.getToday());
            mStatisticsAdapter = new StatisticsPagerAdapter(main, DisplayHelper.getToday());

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_navigation, container, false);

            mPager = (InfiniteViewPager) rootView.findViewById(R.id.ViewPager);

            return rootView;
        }

        /**
         * Positions 0 to 5 match the drawer order; any other value leaves adapter null and passes
         * null to the pager.
         */
        public void setAdapter(int position) {
            InfinitePagerAdapter adapter = null;

            switch (position) {
                case 0:
                    adapter = mDayAdapter;
                    break;
                case 1:
                    adapter = mWeekAdapter;
                    break;
                case 2:
                    adapter = mMonthAdapter;
                    break;
                case 3:
                    adapter = mYearAdapter;
                    break;
                case 4:
                    adapter = mCalendarAdapter;
                    break;
                case 5:
                    adapter = mStatisticsAdapter;
                    break;
            }

            mPager.setAdapter(adapter);
        }

    }
}
