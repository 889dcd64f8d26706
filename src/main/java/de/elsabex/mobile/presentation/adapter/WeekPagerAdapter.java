/*
 * Builds and refreshes the pages of an endlessly swipeable pager that shows one week per page,
 * with a Date as each page's indicator and neighbouring pages seven days apart. refreshViewAt
 * fetches a Week from the activity's service and fills the alternating info and day rows of the
 * week layout, then the totals and progress rows at its end. Each day row stores its date as a tag
 * and uses this adapter as its click listener, so onClick can send the activity to that day.
 * Indicators round-trip through their millisecond value as text.
 */
package de.elsabex.mobile.presentation.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Week;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.TimerView;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter class for the view pager representing the days data per week.
 *
 */
public class WeekPagerAdapter extends InfinitePagerAdapter<Date> implements View.OnClickListener {

	public WeekPagerAdapter(MainActivity activity, Date initValue) {
		super(activity, initValue);
	}

	@Override
	public ViewGroup instantiateItem(Date indicator) {
		ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_week, null);
		refreshViewAt(view, indicator);
		return view;
	}

	@Override
	public Date getNextIndicator() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		// Steps exactly seven days, keeping the weekday and time of day the same across pages.
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		return calendar.getTime();
	}

	@Override
	public Date getPreviousIndicator() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		return calendar.getTime();
	}

	@Override
	public String getStringRepresentation(Date currentIndicator) {
		return String.valueOf(currentIndicator.getTime());
	}

	@Override
	public Date convertToIndicator(String representation) {
		return new Date(Long.valueOf(representation));
	}

	@Override
	public void refreshCurrentView() {
		refreshViewAt(mPageModels[1].getParentView(), mPageModels[1].getIndicator());
		Date currentIndicator = mPageModels[1].getIndicator();
		// If the visible page is not the running week, the first cached page that is gets redrawn
		// too, so its figures stay current.
		if (!DisplayHelper.isCurrentWeek(currentIndicator)) {
			// Check if the current week's view is in the pager
			for (int i = 0; i < mPageModels.length; i++) {
				if (DisplayHelper.isCurrentWeek(mPageModels[i].getIndicator())) {
					refreshViewAt(mPageModels[i].getParentView(), mPageModels[i].getIndicator());
					break;
				}
			}
		}
	}

	@Override
	public void refreshViewAt(View view, Date dateOfweek) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateOfweek);

		TextView weekNumber = (TextView) view.findViewById(R.id.weekNumber);
		// The week number follows the default locale's WEEK_OF_YEAR rules for the first day of the
		// week and the minimal days in the first week.
		weekNumber.setText(String.format("%s %d", mActivity.getString(R.string.label_week), calendar.get(Calendar.WEEK_OF_YEAR)));

		Week week = mActivity.mService.getWeekAt(dateOfweek);

		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		DateFormat dayFormatter = new SimpleDateFormat("EE", Locale.getDefault());

		ViewGroup weekLayout = (ViewGroup) view.findViewById(R.id.weekLayout);
		// Child 0 of weekLayout is skipped. Day i uses an info row at 1 + 2i and a day row at 2 +
		// 2i, so the third day (i = 2) uses children 5 and 6. The last two children are the totals
		// row and the progress row.
		for (int i = 0; i < week.mDays.size(); i++) {
			Day dayOfWeek = week.mDays.get(i);
			ViewGroup info = (ViewGroup) weekLayout.getChildAt(1 + i * 2);
			ViewGroup day = (ViewGroup) weekLayout.getChildAt(2 + i * 2);
			day.setTag(dayOfWeek.mDate);
			day.setOnClickListener(this);
			TextView date = (TextView) info.findViewById(R.id.date);
			TextView notes = (TextView) info.findViewById(R.id.notes);
			TextView dayName = (TextView) day.findViewById(R.id.day);

			date.setText(dateFormatter.format(dayOfWeek.mDate));
			notes.setText(dayOfWeek.mNotes);
			dayName.setText(dayFormatter.format(dayOfWeek.mDate));

			// If the date is today, mark it as "today".
			if (DisplayHelper.isToday(dayOfWeek.mDate)) {
				date.setTextColor(mActivity.getResources().getColor(android.R.color.holo_blue_light));
				dayName.setTextColor(mActivity.getResources().getColor(android.R.color.holo_blue_light));
			}

			// This check runs after the today check, so a today that is a Sunday or public holiday
			// ends up red.
			if (DisplayHelper.isSundayOrPublicHoliday(dayOfWeek.mDate)) {
				date.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_light));
				dayName.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_light));
			}

			ImageView dayPresence = (ImageView) day.findViewById(R.id.presence);
			int resourceId = DisplayHelper.getPresenceImageResource(dayOfWeek);
			// A negative resource id means no presence icon, and clearing the drawable stops an
			// earlier image from staying on a reused row.
			if (resourceId > -1) {
				dayPresence.setImageResource(resourceId);
			} else {
				dayPresence.setImageDrawable(null);
			}

			// Days after today get no arrival, leaving, work time or overtime values.
			if (DisplayHelper.isAfterToday(dayOfWeek.mDate)) continue;

			TextView arrival = (TextView) day.findViewById(R.id.arrival);
			TextView leaving = (TextView) day.findViewById(R.id.leaving);
			TimerView dayWorktime = (TimerView) day.findViewById(R.id.worktime);
			TimerView dayOvertime = (TimerView) day.findViewById(R.id.overtime);

			DisplayHelper.formatTime(mActivity, dayOfWeek.getArrivalTime(), arrival);
			DisplayHelper.formatTime(mActivity, dayOfWeek.getLeavingTime(), leaving);
			dayWorktime.setTime(dayOfWeek.getEffectiveWorkingHours());
			dayOvertime.setTime(dayOfWeek.getFlextime());
		}

		// The second-to-last child holds the week's sums. Overtime is shown signed, so a negative
		// balance is visible.
		TimerView weekWorktime = (TimerView) weekLayout.getChildAt(weekLayout.getChildCount() - 2).findViewById(R.id.worktimesum);
		TimerView weekOvertime = (TimerView) weekLayout.getChildAt(weekLayout.getChildCount() - 2).findViewById(R.id.overtimesum);

		weekWorktime.setTime(week.getWorktime());
		weekOvertime.setTimeSigned(week.getOvertime());

		ProgressBar progressBar = (ProgressBar) weekLayout.getChildAt(weekLayout.getChildCount() - 1).findViewById(R.id.progressbar);
		// Workload, notification threshold and maximum set the progress bar. The label shows the
		// workload with one decimal, so 87.25 becomes "87.3%", using the default locale's decimal
		// separator.
		DisplayHelper.formatWorkloadProgress(week.getWorkload(), week.getNotificationWorkload(), week.getMaxWorkload(), progressBar);
		TextView progress = (TextView) weekLayout.getChildAt(weekLayout.getChildCount() - 1).findViewById(R.id.progress);
		progress.setText(String.format("%.1f%%", week.getWorkload()));
	}

	@Override
	public void onClick(View view) {
		// Call the main activity to navigate to the day view
		Date date = (Date) view.getTag();
		// Only day rows get a Date tag and this listener. A tap passes that row's date to
		// navigate; a view without a tag does nothing.
		if (date != null) mActivity.navigate(0, date);
	}

}
