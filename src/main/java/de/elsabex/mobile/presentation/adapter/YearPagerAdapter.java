/*
 * Builds and refreshes one page per year for an endlessly swipeable pager, where each page's
 * indicator is a Date inside that year. Neighbouring indicators come from shifting the current
 * date by one year, and indicators are saved and restored as their millisecond value.
 * refreshViewAt fills a page from the activity's service year data: month names, per-month work
 * and overtime, yearly totals and a workload bar. Each month label carries the date of its first
 * listed day as a tag, so a tap goes through onClick to the activity's navigate call.
 */
package de.elsabex.mobile.presentation.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.data.Year;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.TimerView;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class YearPagerAdapter extends InfinitePagerAdapter<Date> implements View.OnClickListener {
    /**
     * Initializes the class with the given values.
     *
     * @param activity     Owning activity
     * @param currentValue Current indicator
     */
    public YearPagerAdapter(MainActivity activity, Date currentValue) {
        super(activity, currentValue);
    }

    @Override
    public ViewGroup instantiateItem(Date indicator) {
        ViewGroup layout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_year, null);
        refreshViewAt(layout, indicator);

        return layout;
    }

    @Override
    public Date getNextIndicator() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getCurrentIndicator());
        // Calendar.add keeps the month and day where it can and clamps the day otherwise, so 29
        // February 2024 plus one year becomes 28 February 2025.
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTime();
    }

    @Override
    public Date getPreviousIndicator() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getCurrentIndicator());
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTime();
    }

    @Override
    public String getStringRepresentation(Date currentIndicator) {
        // Stores the indicator as epoch milliseconds in decimal, which convertToIndicator turns
        // back into an equal Date.
        return String.valueOf(currentIndicator.getTime());
    }

    @Override
    public Date convertToIndicator(String representation) {
        // A string that is not a plain decimal long makes Long.valueOf throw
        // NumberFormatException.
        return new Date(Long.valueOf(representation));
    }

    @Override
    public void refreshCurrentView() {
        // Index 1 of mPageModels is the page refreshed as the current one. When its indicator
        // differs from DisplayHelper.getToday(), the loop also redraws the first page whose
        // indicator equals that value exactly, so the page showing today stays current too.
        refreshViewAt(mPageModels[1].getParentView(), mPageModels[1].getIndicator());
        Date currentIndicator = mPageModels[1].getIndicator();
        if (!currentIndicator.equals(DisplayHelper.getToday())) {
            for (int i = 0; i < mPageModels.length; i++) {
                if (mPageModels[i].getIndicator().equals(DisplayHelper.getToday())) {
                    refreshViewAt(mPageModels[i].getParentView(), mPageModels[i].getIndicator());
                    break;
                }
            }
        }
    }

    @Override
    public void refreshViewAt(View view, Date dateOfYear) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateOfYear);
        TextView yearNumber = (TextView)(view.findViewById(R.id.yearNumber));
        yearNumber.setText(Integer.toString(calendar.get(Calendar.YEAR)));

        final Year year = mActivity.mService.getYearAt(dateOfYear);

        ViewGroup monthContainer = (ViewGroup) view.findViewById(R.id.month);
        ViewGroup worktimeContainer = (ViewGroup) view.findViewById(R.id.worktime);
        ViewGroup overtimeContainer = (ViewGroup) view.findViewById(R.id.overtime);

        // Month i fills child i of each container. Each container therefore needs at least as many
        // children as the year has months, plus the total cell at index 12 that is read below.
        for (int i = 0; i < year.mMonths.size(); i++) {
            Month month = year.mMonths.get(i);
            TextView monthName = (TextView) monthContainer.getChildAt(i);
            // The label and the tag both use the date of the first day in the month's first week.
            // A month with no weeks, or no days in that week, would throw here.
            monthName.setText(new SimpleDateFormat("MMMM", Locale.getDefault())
                    .format(month.mWeeks.get(0).mDays.get(0).mDate));
            monthName.setTag(month.mWeeks.get(0).mDays.get(0).mDate);
            monthName.setOnClickListener(this);
            if (DisplayHelper.isCurrentMonth(month.mWeeks.get(0).mDays.get(0).mDate))
                monthName.setTextColor(mActivity.getResources().getColor(android.R.color.holo_blue_light));
            // Months whose first day lies after today get no worktime or overtime written, so
            // their timer cells keep whatever they already show.
            if (!DisplayHelper.isAfterToday(month.mWeeks.get(0).mDays.get(0).mDate)) {
                TimerView monthWorktime = (TimerView) worktimeContainer.getChildAt(i);
                TimerView monthOvertime = (TimerView) overtimeContainer.getChildAt(i);
                monthWorktime.setTime(month.getWorktime());
                monthOvertime.setTime(month.getOvertime());
            }
        }
        // Index 12, after the month cells, holds the year totals. Overtime goes through
        // setTimeSigned, so it gets a sign and a green or red colour.
        TimerView yearWorktime = (TimerView) worktimeContainer.getChildAt(12);
        TimerView yearOvertime = (TimerView) overtimeContainer.getChildAt(12);
        yearWorktime.setTime(year.getWorktime());
        yearOvertime.setTimeSigned(year.getOvertime());

        DisplayHelper.formatWorkloadProgress(year.getWorkload(), year.getNotificationWorkload(), year.getMaxWorkload(), (ProgressBar) view.findViewById(R.id.progressbar));
        TextView progressValue = (TextView)(view.findViewById(R.id.progress));
        // Formats with the default locale, so a workload of 87.25 becomes "87.3%" or "87,3%"
        // depending on the decimal separator.
        progressValue.setText(String.format("%.1f%%", year.getWorkload()));
    }

    @Override
    public void onClick(View v) {
        // In this class only month labels get a Date tag; a view without a tag is ignored.
        Date date = (Date) v.getTag();
        if (date != null) {
            mActivity.navigate(2, date);
        }
    }
}
