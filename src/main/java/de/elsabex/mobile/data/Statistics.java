package de.elsabex.mobile.data;

import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Statistics object provides totals and mean values for overtime, worktime and workload
 * as well as the remaining vacation and shift days off.
 */
public class Statistics {
    public TimeSpan mTotalOvertime = TimeSpan.Zero;
    public TimeSpan mTotalWorktime = TimeSpan.Zero;

    public TimeSpan mMeanOvertime = TimeSpan.Zero;
    public TimeSpan mMeanWorktime = TimeSpan.Zero;
    public double mMeanWorkload = 0;

    /**
     * A float, because HalfDayOff removes half a day.
     */
    public float mDaysOfRemainingVacation;
    public int mDaysOfRemainingShiftDayOff;

    /**
     * Constructor for a Statistics object requires a range of days to use for composition.
     */
    public Statistics(List<Day> days) {

        // start with the configured vacation and carryover days
        mDaysOfRemainingVacation = PreferenceProvider.getNumberOfVacationDays();
        mDaysOfRemainingVacation += PreferenceProvider.getNumberOfVacationCarryoverDays();
        // The shift balance starts from the int default of 0 and adds only the carryover; present
        // days add more later.
        mDaysOfRemainingShiftDayOff += PreferenceProvider.getNumberOfShiftCarryoverDays();

        // Calculate the statistics
        updateInstance(days);
    }

    /**
     * Updates an instance of Statistics with the given List of days
     */
    private void updateInstance(List<Day> days) {

        // Statistics will drop days from the future
        Calendar todayCal = Calendar.getInstance();
        // Today is taken at local midnight, so a day dated today is not after today.
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        Date today = todayCal.getTime();

        TimeSpan overtimeSum = TimeSpan.Zero;
        TimeSpan workhoursSum = TimeSpan.Zero;

        TimeSpan meanOvertimeSum = TimeSpan.Zero;
        TimeSpan meanWorkhoursSum = TimeSpan.Zero;

        int totalPresentDays = 0;

        int countOvertimeDays = 0;
        int countWorktimeDays = 0;
        int countDaysWithWorkload = 0;
        double sumWorkload = 0;

        //Sum up overtime
        for (Day day : days) {
            // Count no future days
            if (!day.mDate.after(today) && day.getFlextime() != TimeSpan.Zero) {
                // Means include today, while the totals below include only earlier days.
                meanOvertimeSum = meanOvertimeSum.Add(day.getFlextime());
                countOvertimeDays++;
            }
            // Count the worktime days
            if (!day.mDate.after(today) && day.getEffectiveWorkingHours() != TimeSpan.Zero) {

                meanWorkhoursSum = meanWorkhoursSum.Add(day.getEffectiveWorkingHours());

                countWorktimeDays++;
            }

            // calculate day work load
            if (!day.mDate.after(today) && day.getWorkload() > 0) {

                sumWorkload += day.getWorkload();

                countDaysWithWorkload++;
            }

            // totals only include days before today
            if (day.mDate.before(today)) {
                // Totals take only days strictly before today, keeping today's unfinished hours
                // out.
                overtimeSum = overtimeSum.Add(day.getFlextime());
                workhoursSum = workhoursSum.Add(day.getEffectiveWorkingHours());
            }
            if (DisplayHelper.isCurrentYear(day.mDate)) {
                // count present days up to today
                if (!day.mDate.after(today) && day.isPresent())
                    totalPresentDays++;

                // Reduce remaining days off
                switch (day.mDayPresence) {
                    case Vacation:
                        // Days off are deducted for every matching day in the current year,
                        // including future planned ones, because there is no date check here.
                        mDaysOfRemainingVacation -= 1;
                        break;
                    case ShiftDayOff:
                        mDaysOfRemainingShiftDayOff -= 1;
                        break;
                    case HalfDayOff:
                        mDaysOfRemainingVacation -= 0.5;
                        break;
                }
            }

        }

        // Save base data
        mTotalOvertime = TimeSpan.FromMilliseconds(overtimeSum.TotalMilliseconds());
        mTotalWorktime = TimeSpan.FromMilliseconds(workhoursSum.TotalMilliseconds());

        // Calculate mean value and save it
        if (countOvertimeDays > 0) {
            // Integer millisecond division truncates toward zero.
            mMeanOvertime = TimeSpan.FromMilliseconds(meanOvertimeSum.TotalMilliseconds() / countOvertimeDays);
        }

        if (countWorktimeDays > 0) {
            mMeanWorktime = TimeSpan.FromMilliseconds(meanWorkhoursSum.TotalMilliseconds() / countWorktimeDays);
        }

        if (countDaysWithWorkload > 0) {
            mMeanWorkload = sumWorkload / countDaysWithWorkload;
        }

        // extra shift days off earned by present days
        int numberOfShiftDaysAddExtra = PreferenceProvider.getNumberOfShiftDaysAddExtra();

        if (numberOfShiftDaysAddExtra > 0) {
            // Integer division. For example, 47 present days with one extra day per 10 gives 4.
            mDaysOfRemainingShiftDayOff += (totalPresentDays / numberOfShiftDaysAddExtra);
        }
    }
}
