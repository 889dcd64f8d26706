package de.elsabex.mobile.service.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.presentation.helper.MonthCalendarHelper;
import de.elsabex.mobile.service.ElsaBexService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time Agent service monthly calendar.
 * 
 * - shows 6 weeks of 7 days, starting with the week that contains the first day of the month
 * 
 */
public class CalendarWidget extends AppWidgetProvider {

	// these intents schedule changes for the calendar or show the main activity
	public static final String ACTION_SHOW_ACTIVITY_CALENDAR = "de.elsabex.mobile.ACTION_SHOW_ACTIVITY_CALENDAR";
	public static final String ACTION_NEXT_MONTH = "de.elsabex.mobile.ACTION_NEXT_MONTH";
	public static final String ACTION_PREVIOUS_MONTH = "de.elsabex.mobile.ACTION_PREVIOUS_MONTH";
	public static final String ACTION_CURRENT_MONTH = "de.elsabex.mobile.ACTION_CURRENT_MONTH";
	private static CalendarWidget mInstance;
	/**
	 * Shared by all widget instances and by every caller. It holds the time of day until
	 * getInstance() resets it to midnight.
	 */
	private static Date mInstanceDate = new Date();

	/**
	 * factory actions
	 * 
	 * @return instance of singleton
	 */
	public static synchronized CalendarWidget getInstance() {
		if (CalendarWidget.mInstance == null) {
			CalendarWidget.mInstance = new CalendarWidget();
			// set initial instance date
			Calendar _calendar = Calendar.getInstance();
			// Midnight, so that the "date" extra and the Day lookups use the start of the day.
			_calendar.set(Calendar.HOUR_OF_DAY, 0);
			_calendar.set(Calendar.MINUTE, 0);
			_calendar.set(Calendar.SECOND, 0);
			_calendar.set(Calendar.MILLISECOND, 0);
			CalendarWidget.mInstanceDate = _calendar.getTime();
		}

		return (CalendarWidget.mInstance);
	}

	/**
	 * updates the widgets
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetIds
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.defaultAppWidget(context, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * default widget
	 * 
	 * @param context
	 * @param appWidgetIds
	 */
	private void defaultAppWidget(Context context, int[] appWidgetIds) {
		RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_month_calendar);
		this.linkButtons(context, appWidgetViews);
		this.pushUpdate(context, appWidgetIds, appWidgetViews);
	}

	/**
	 * pushes a update to widgets
	 * 
	 * @param context
	 * @param appWidgetIds
	 * @param views
	 */
	private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
		AppWidgetManager _appWidgetManager = AppWidgetManager.getInstance(context);
		// Null means every placed widget of this provider. The service-side callers always pass
		// null.
		if (appWidgetIds != null) { // specific instances
			_appWidgetManager.updateAppWidget(appWidgetIds, views);
		} else { // all instances of this provider
			_appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);
		}
	}

	/**
	 * checks if widgets are enabled
	 * 
	 * @param context
	 * @return true if instances are active
	 */
	private boolean hasInstances(Context context) {
		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
		// With no widget placed, the callers skip building views entirely.
		return (appWidgetIds.length > 0);
	}

	/**
	 * updates the calendar
	 */
	public void notifyChange(ElsaBexService service) {
		if (this.hasInstances(service)) {
			this.performUpdate(service, null);
		}
	}

	/**
	 * shows the next month
	 * 
	 * @param service
	 */
	public void showNextMonth(ElsaBexService service) {
		if (this.hasInstances(service)) {
			Calendar _calendar = Calendar.getInstance();
			_calendar.setTime(CalendarWidget.mInstanceDate);
			// The month moves while the day of month is clamped, e.g. Jan 31 + 1 month = Feb 28
			// (29 in a leap year). The drift does not matter because performUpdate always starts
			// from the first of the month.
			_calendar.add(Calendar.MONTH, 1);
			CalendarWidget.mInstanceDate = _calendar.getTime();
			this.performUpdate(service, null);
		}
	}

	/**
	 * shows current month
	 * 
	 * @param service
	 */
	public void showCurrentMonth(ElsaBexService service) {
		if (this.hasInstances(service)) {
			Calendar _calendar = Calendar.getInstance();
			_calendar.set(Calendar.HOUR_OF_DAY, 0);
			_calendar.set(Calendar.MINUTE, 0);
			_calendar.set(Calendar.SECOND, 0);
			_calendar.set(Calendar.MILLISECOND, 0);
			// Resets to today at midnight rather than stepping back month by month.
			CalendarWidget.mInstanceDate = _calendar.getTime();
			this.performUpdate(service, null);
		}
	}

	/**
	 * shows the previous month
	 * 
	 * @param service
	 */
	public void showPreviousMonth(ElsaBexService service) {
		if (this.hasInstances(service)) {
			Calendar _calendar = Calendar.getInstance();
			_calendar.setTime(CalendarWidget.mInstanceDate);
			_calendar.add(Calendar.MONTH, -1);
			CalendarWidget.mInstanceDate = _calendar.getTime();
			this.performUpdate(service, null);
		}
	}

	/**
	 * performs a update
	 * 
	 * @param service
	 * @param appWidgetIds
	 */
	public void performUpdate(ElsaBexService service, int[] appWidgetIds) {
		RemoteViews appWidgetView = new RemoteViews(service.getPackageName(), R.layout.widget_month_calendar);
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTime(CalendarWidget.mInstanceDate);
		// Moves to day 1 of the shown month. The title year is taken from here, which is the same
		// month as mInstanceDate.
		_calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		SimpleDateFormat _monthNameSimpleDate = new SimpleDateFormat("MMMM ", Locale.getDefault());
		appWidgetView.setTextViewText(R.id.widgetMonth, _monthNameSimpleDate.format(CalendarWidget.mInstanceDate) + Integer.toString(_calendar.get(Calendar.YEAR)));

		// set the numbers for the dates
		while (_calendar.getFirstDayOfWeek() != _calendar.get(Calendar.DAY_OF_WEEK)) {
			// Walks back to the locale's first weekday so the grid's first row is a full week.
			// E.g. month starts Wednesday, week starts Monday: back 2 days.
			_calendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		MonthCalendarHelper _calendarHelper = new MonthCalendarHelper(service, appWidgetView);
		Month _monthData = service.getMonthAt(CalendarWidget.mInstanceDate);
		Day _current = null;

		// 6 weeks of 7 days
		for (int rows = 0; rows < 6; rows++) {
			for (int cols = 0; cols < 7; cols++) {
				// 6 rows × 7 = 42 cells always cover a month. The worst case is 6 leading days
				// plus 31 days = 37 cells. Cells with no Day data get no notes image and presence
				// 0.
				_current = _monthData.getDayOfMonth(_calendar.getTime());
				if (_current != null) {
					_calendarHelper.setDate(_calendar.getTime(), true, null, rows, cols);
					_calendarHelper.setNotesImage(DisplayHelper.getImageResource4Notes(_current.mNotes), rows, cols);
					_calendarHelper.setPresence(DisplayHelper.getPresenceImageResource(_current), rows, cols);
				} else {
					_calendarHelper.setDate(_calendar.getTime(), false, null, rows, cols);
					_calendarHelper.setPresence(0, rows, cols);
				}
				// Advances exactly one day per cell, so the loop ends 42 days after the grid
				// start.
				_calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// Buttons are linked again on every update because the "date" extra must follow
		// mInstanceDate.
		this.linkButtons(service, appWidgetView);
		this.pushUpdate(service, appWidgetIds, appWidgetView);
	}

	/**
	 * link calendar buttons
	 * 
	 * @param context
	 * @param views
	 */
	private void linkButtons(Context context, RemoteViews views) {

		// show main activity on the widget in the calendar view
		Intent calendarIntent = new Intent(context, MainActivity.class);
		calendarIntent.setAction(CalendarWidget.ACTION_SHOW_ACTIVITY_CALENDAR);
		calendarIntent.putExtra("date", CalendarWidget.mInstanceDate.getTime());

		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per action. Each relink
		// replaces its "date" extra instead of creating a new one.
		PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT /* replace extras */);
		views.setOnClickPendingIntent(R.id.WidgetMonthLayout, calendarPendingIntent);

		// next month
		Intent targetIntent = new Intent(context, ElsaBexService.class);
		// The three service intents differ only by action. That is enough for Android to keep them
		// as separate PendingIntents despite the shared request code 0.
		targetIntent.setAction(CalendarWidget.ACTION_NEXT_MONTH);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.nextMonth, pendingIntent);

		// current month
		targetIntent = new Intent(context, ElsaBexService.class);
		targetIntent.setAction(CalendarWidget.ACTION_CURRENT_MONTH);

		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.currentMonth, pendingIntent);

		// previous month
		targetIntent = new Intent(context, ElsaBexService.class);
		targetIntent.setAction(CalendarWidget.ACTION_PREVIOUS_MONTH);

		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.previousMonth, pendingIntent);

	}
}
