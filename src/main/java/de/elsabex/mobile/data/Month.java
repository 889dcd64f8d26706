package de.elsabex.mobile.data;

import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Month class stores and processes the weeks of a month.
 * <p/>
 * The weeks are provided by an outer source; the first and last week may hold
 * only the days that belong to this month.
 */
public class Month extends BaseWorkload {

    public List<Week> mWeeks;

    public Month(List<Week> weeks) {
        mWeeks = weeks;
    }

    /**
     * Returns the first week's match, or null when no week holds the date.
     */
    public Day getDayOfMonth(Date date) {
        Day d = null;
        for (Week week : mWeeks) {
            d = week.getDayOfWeek(date);
            if (d != null)
                break;
        }
        return d;
    }

    public List<Day> getAllDays() {
        // The capacity is a 7-days-per-week estimate; partial weeks make the list smaller.
        List<Day> days = new ArrayList<Day>(this.mWeeks.size() * 7);

        for (Week week : mWeeks) {
            days.addAll(week.mDays);
        }

        return days;
    }

    @Override
    public TimeSpan getWorktime() {
        // A week counts when its first day is not after today, so the current week is counted in
        // full. Every week must hold at least one day for get(0).
        TimeSpan totalWorktime = TimeSpan.Zero;
        //Sum up all weeks
        for (Week week : mWeeks) {
            // Don't sum up future weeks
            if (!DisplayHelper.isAfterToday(week.mDays.get(0).mDate))
                totalWorktime = totalWorktime.Add(week.getWorktime());
        }
       
        return totalWorktime;
    }

    @Override
    public TimeSpan getOvertime() {
        TimeSpan totalOvertime = TimeSpan.Zero;
        //Sum up all weeks
        for (Week week : mWeeks) {
            // Don't sum up future weeks
            if (!DisplayHelper.isAfterToday(week.mDays.get(0).mDate))
                totalOvertime = totalOvertime.Add(week.getOvertime());
        }

        return totalOvertime;
    }

    @Override
    public TimeSpan getTargetWorktime() {
        // Unlike worktime and overtime, the target, notification and max sums include future
        // weeks, so workload compares work so far against the whole month's target.
        TimeSpan totalWorkingHours = TimeSpan.Zero;

        //Sum up all weeks
        for (Week week : mWeeks) {
            totalWorkingHours = totalWorkingHours.Add(week.getTargetWorktime());
        }
        return totalWorkingHours;
    }

    @Override
    public TimeSpan getNotificationWorktime() {
        TimeSpan totalWorkingHours = TimeSpan.Zero;

        //Sum up all weeks
        for (Week week : mWeeks) {
            totalWorkingHours = totalWorkingHours.Add(week.getNotificationWorktime());
        }
        return totalWorkingHours;
    }

    @Override
    public TimeSpan getMaxWorktime() {

        TimeSpan totalWorkingHours = TimeSpan.Zero;

        //Sum up all weeks
        for (Week week : mWeeks) {
            totalWorkingHours = totalWorkingHours.Add(week.getMaxWorktime());
        }
        return totalWorkingHours;
    }

}
