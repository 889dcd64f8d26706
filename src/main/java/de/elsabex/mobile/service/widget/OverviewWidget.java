/*
 * Builds the home-screen widget that shows today's date, arrival and leaving times, working time,
 * flextime and a presence icon, and hands the result to AppWidgetManager. The system's onUpdate
 * pushes only the bare layout with click handlers. The date and times are filled in when
 * ElsaBexService calls notifyChange on the shared object from getInstance. notifyChange first
 * checks that a widget is placed, then reads the service's current Day. Both paths end with
 * linkButtons and then pushUpdate, so each RemoteViews that is pushed carries both click intents,
 * and a null id array updates every widget of this provider.
 */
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
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.service.ElsaBexService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * update overview widget
 */

public class OverviewWidget extends AppWidgetProvider {

	/**
	 * Public action name set on the activity intent built in linkButtons.
	 */
	public static final String ACTION_SHOW_ACTIVITY_OVERVIEW = "de.elsabex.mobile.ACTION_SHOW_ACTIVITY_OVERVIEW";
	/**
	 * The system creates its own provider objects for broadcasts such as onUpdate, so this field
	 * holds only the object handed out by getInstance.
	 */
	private static OverviewWidget mInstance;

	/**
	 * Synchronized so that two threads making the first call at the same time still create a
	 * single object.
	 */
	public static synchronized OverviewWidget getInstance() {
		if (mInstance == null) {
			mInstance = new OverviewWidget();
		}
		return mInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Pushes the layout with click handlers but no date or times; those appear only once the
		// service calls performUpdate.
		defaultAppWidget(context, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void defaultAppWidget(Context context, int[] appWidgetIds) {
		RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_overview);
		linkButtons(context, appWidgetViews);
		pushUpdate(context, appWidgetIds, appWidgetViews);
	}

	private void pushUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {

		// Update specific list of appWidgetIds if given, otherwise default to
		// update all
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// A null array, as sent by notifyChange, updates every placed widget of this provider
		// through its ComponentName.
		if (appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		} else {
			appWidgetManager.updateAppWidget(new ComponentName(context,
					this.getClass()), views);
		}
	}

	/**
	 * Check against {@link AppWidgetManager} if there are any instances of this
	 * widget.
	 */
	private boolean hasInstances(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context,
				this.getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		// A zero length means no widget is placed, so notifyChange skips building views at all.
		return (appWidgetIds.length > 0);
	}

	/**
	 * Handle a change notification coming over from
	 * {@link ElsaBexService}
	 */
	public void notifyChange(ElsaBexService service) {
		if (hasInstances(service)) {
			// Null ids make pushUpdate target every placed widget rather than a given list.
			performUpdate(service, null);
		}
	}

	/**
	 * Updates the date and today's working time information shown by this
	 * widget. Called by {@link #notifyChange(ElsaBexService)}.
	 */
	public void performUpdate(ElsaBexService service, int[] appWidgetIds) {
		RemoteViews appWidgetView = new RemoteViews(service.getPackageName(),
				R.layout.widget_overview);
		// All three formats use the default locale: "EEEE" gives the full weekday name, "dd" gives
		// a two-digit day such as 05, and "MMMM " gives the full month name followed by a space.
		SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale
				.getDefault());
		SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale
				.getDefault());
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM ", Locale
				.getDefault());

		Day today = service.getToday();
		
		appWidgetView.setTextViewText(R.id.day, dayOfWeekFormat.format(today.mDate));
		appWidgetView.setTextViewText(R.id.date, dayOfMonthFormat.format(today.mDate));
		appWidgetView.setTextViewText(R.id.month, monthFormat.format(today.mDate));

		// Only an arrival time later than the epoch fills the detail rows; otherwise all six texts
		// and icons are reset below.
		if (today.getArrivalTime().after(new Date(0))) {
			appWidgetView.setTextViewText(R.id.arrival, service.formatTime(today.getArrivalTime()));
			appWidgetView.setTextViewText(R.id.leaving, service.formatTime(today.getLeavingTime()));
			appWidgetView.setTextViewText(R.id.earliestLeaving, service.formatTime(service.getTodaysEarliestLeavingTime()));
			appWidgetView.setTextViewText(R.id.latestLeaving, service.formatTime(service.getTodaysLatestLeavingTime()));

			// The preference picks the decimal form with an "h" suffix or the short form of the
			// same durations for both working time and flextime.
			if (PreferenceProvider.getDisplayAsDecimalFormat()) {
				appWidgetView.setTextViewText(R.id.worktime, today.getEffectiveWorkingHours().toDecimalString() + "h");
				appWidgetView.setTextViewText(R.id.flextime, today.getFlextime().toDecimalString() + "h");
			} else {
				appWidgetView.setTextViewText(R.id.worktime, today.getEffectiveWorkingHours().toShortString());
				appWidgetView.setTextViewText(R.id.flextime, today.getFlextime().toShortString());
			}

			// Icons are set in this branch because the other branch replaces them, and each pushed
			// RemoteViews must state every view itself.
			appWidgetView.setImageViewResource(R.id.arrivalImage, R.drawable.ic_arrow_down_24);
			appWidgetView.setImageViewResource(R.id.leavingImage, R.drawable.ic_arrow_up_24);
			appWidgetView.setImageViewResource(R.id.earliestLeavingImage, R.drawable.ic_arrow_up_orange_24);
			appWidgetView.setImageViewResource(R.id.latestLeavingImage, R.drawable.ic_arrow_up_red_24);
			appWidgetView.setImageViewResource(R.id.worktimeImage, R.drawable.ic_clock_24);
			appWidgetView.setImageViewResource(R.id.flextimeImage, R.drawable.ic_plus_24);
		} else {
			appWidgetView.setTextViewText(R.id.arrival, "");
			appWidgetView.setTextViewText(R.id.leaving, "");
			appWidgetView.setTextViewText(R.id.earliestLeaving, "");
			appWidgetView.setTextViewText(R.id.latestLeaving, "");
			appWidgetView.setTextViewText(R.id.worktime, "");
			appWidgetView.setTextViewText(R.id.flextime, "");

			appWidgetView.setImageViewResource(R.id.arrivalImage, -1);
			appWidgetView.setImageViewResource(R.id.leavingImage, -1);
			appWidgetView.setImageViewResource(R.id.earliestLeavingImage, -1);
			appWidgetView.setImageViewResource(R.id.latestLeavingImage, -1);
			appWidgetView.setImageViewResource(R.id.worktimeImage, -1);
			appWidgetView.setImageViewResource(R.id.flextimeImage, -1);
		}
        
		// Both icon choices derive from today's Day; the service's running state only selects the
		// active or the inactive variant.
		if ( service.isRunning() ) {
			appWidgetView.setImageViewResource(R.id.WidgetOverviewPresence, DisplayHelper.getPresenceBigImageResource(today));
		} else {
			appWidgetView.setImageViewResource(R.id.WidgetOverviewPresence, DisplayHelper.getPresenceInactiveBigImageResource(today));
		}

		// updateAppWidget replaces the whole RemoteViews, so the click handlers have to be linked
		// again on every push.
		linkButtons(service, appWidgetView);
		pushUpdate(service, appWidgetIds, appWidgetView);
	}

	/**
	 * Link up various button actions using
	 * {@link PendingIntent#getActivity(Context, int, Intent, int)} and
	 * {@link PendingIntent#getService(Context, int, Intent, int)}.
	 */
	private void linkButtons(Context context, RemoteViews views) {
		// Clicking outside of buttons opens main activity
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(ACTION_SHOW_ACTIVITY_OVERVIEW);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
		// only refresh its contents rather than creating new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.WidgetOverviewContent, pendingIntent);

		// Presence button toggles start and stop
		Intent toggleIntent = new Intent(context, ElsaBexService.class);
		// This intent targets the service rather than an activity, so a tap on the presence icon
		// runs the toggle without opening the app.
		toggleIntent.setAction("de.elsabex.mobile.ACTION_ELSABEX_TOGGLE_START_STOP");
		pendingIntent = PendingIntent.getService(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.WidgetOverviewPresence, pendingIntent);
	}

}
