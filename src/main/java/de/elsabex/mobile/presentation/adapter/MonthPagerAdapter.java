/*
 * Supplies the per-month summary pages of a Date-keyed infinite pager, one calendar month per
 * step. refreshViewAt gets the Month from MainActivity's service and writes one row per week into
 * three column layouts: week label, worktime and overtime. It then adds a signed month total and a
 * workload bar. Week labels carry the first date of their week as a tag, and clicking one asks
 * MainActivity to navigate with that date.
 */
package de.elsabex.mobile.presentation.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.data.Week;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.TimerView;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthPagerAdapter extends InfinitePagerAdapter<Date> implements View.OnClickListener
{
    public MonthPagerAdapter(MainActivity activity, Date initValue)
    {
        super(activity, initValue);
    }
    
	@Override
    public ViewGroup instantiateItem(Date indicator)
    {
		ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_month, null);
		refreshViewAt(view, indicator);
		return view;
    }
	
    /**
     * Month steps clamp the day, so 31 March plus one month gives 30 April.
     */
    public Date getNextIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.MONTH, 1);
	    return calendar.getTime();
    }
    
    public Date getPreviousIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.MONTH, -1);
	    return calendar.getTime();
    }
    
    public String getStringRepresentation(Date currentIndicator)
    {
    	// Uses decimal epoch milliseconds, which convertToIndicator parses back into the same
    	// Date.
    	return String.valueOf(currentIndicator.getTime());
    }
    
    public Date convertToIndicator(String representation)
    {
    	return new Date(Long.valueOf(representation));
    }

	@Override
    public void refreshCurrentView()
    {
		refreshViewAt(mPageModels[1].getParentView(), mPageModels[1].getIndicator());
		// if the current page is not the current month's, also refresh the page showing it
		Date currentIndicator = mPageModels[1].getIndicator();
		// Uses isCurrentMonth instead of Date equality, so any indicator inside the current month
		// counts, whatever its day.
		if(!DisplayHelper.isCurrentMonth(currentIndicator))
		{
			for(int i=0; i<mPageModels.length; i++)
			{
				if(DisplayHelper.isCurrentMonth(mPageModels[i].getIndicator()))
				{
					refreshViewAt(mPageModels[i].getParentView(), mPageModels[i].getIndicator());
					break;
				}
			}
		}
    }

	public void refreshViewAt(View view, Date dateOfMonth)
    {
		TextView month = (TextView) view.findViewById(R.id.month);
		DateFormat format = new SimpleDateFormat("MMMM", Locale.getDefault());
		month.setText(format.format(dateOfMonth));
		
		LinearLayout weekLayout = (LinearLayout) view.findViewById(R.id.week);
		LinearLayout worktimeLayout = (LinearLayout) view.findViewById(R.id.worktime);
		LinearLayout overtimeLayout = (LinearLayout) view.findViewById(R.id.overtime);
		
		// Clears the three columns because refreshViewAt also redraws a view that was filled
		// before.
		weekLayout.removeAllViews();
		worktimeLayout.removeAllViews();
		overtimeLayout.removeAllViews();
		
		Month month_data = mActivity.mService.getMonthAt(dateOfMonth);
		
		for(int i=0; i<month_data.mWeeks.size(); i++)
		{
			// Row children are taken by position in view_month_row and then detached, so each can
			// join its column layout.
			final TableRow row = (TableRow) View.inflate(mActivity, R.layout.view_month_row, null);
			final TextView week = (TextView)row.getChildAt(0);
			final TimerView worktime = (TimerView)row.getChildAt(1);
			final TimerView overtime = (TimerView)row.getChildAt(2);
			
			// detach views
			row.removeAllViews();
			
			
			Week week_data = month_data.mWeeks.get(i);
			Calendar calendar = Calendar.getInstance();
			// Every Week is assumed to hold at least one Day; its first Day supplies the label,
			// the current-week check and the click tag.
			calendar.setTime(week_data.mDays.get(0).mDate);
			
			if(DisplayHelper.isCurrentWeek(calendar.getTime()))
				week.setTextColor(mActivity.getResources().getColor(android.R.color.holo_blue_light));
			
			// WEEK_OF_YEAR follows the default locale's week rules, so the same date can get
			// different week numbers in different locales.
			week.setText(String.format("%s %d", mActivity.getString(R.string.label_week), calendar.get(Calendar.WEEK_OF_YEAR)));
			// The tag holds the week's first date, which onClick passes to navigate.
			week.setTag(calendar.getTime());
			week.setOnClickListener(this);
			weekLayout.addView(week);
			
			// Weeks that start after today keep both timers unset, but the timers are still added
			// so the rows in the three columns stay aligned.
			if(!DisplayHelper.isAfterToday(week_data.mDays.get(0).mDate))
			{
				worktime.setTime(week_data.getWorktime());
				overtime.setTime(week_data.getOvertime());
			}
			
			worktimeLayout.addView(worktime);
			overtimeLayout.addView(overtime);
		}
		
		@SuppressWarnings("ConstantConditions")
		final TableRow row = (TableRow) View.inflate(mActivity, R.layout.view_month_sum, null);
		final TimerView worktimeSum = (TimerView)row.getChildAt(0);
		final TimerView overtimeSum = (TimerView)row.getChildAt(1);
		
		// detach views
		row.removeAllViews();

		worktimeSum.setTime(month_data.getWorktime());
		// The month's overtime total shows its sign, while the weekly rows use setTime.
		overtimeSum.setTimeSigned(month_data.getOvertime());
		
		worktimeLayout.addView(worktimeSum);
		overtimeLayout.addView(overtimeSum);

        DisplayHelper.formatWorkloadProgress(month_data.getWorkload(), month_data.getNotificationWorkload(), month_data.getMaxWorkload(), (ProgressBar) view.findViewById(R.id.progressbar));
        TextView percentView = (TextView) view.findViewById(R.id.progress);
        // Uses one decimal and the default locale's number format; for example, a workload of
        // 101.04 shows as 101.0%.
        percentView.setText(String.format("%.1f%%", month_data.getWorkload()));
    }
	
	public void onClick(View v)
    {
		// Views without a Date tag are ignored.
		Date date = (Date)v.getTag();
		if(date != null)
			mActivity.navigate(1, date);
    }
}
