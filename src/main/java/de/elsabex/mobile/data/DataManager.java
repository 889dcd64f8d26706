package de.elsabex.mobile.data;

import android.content.Context;

import de.elsabex.mobile.data.database.DataProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The DataManager implements the communication layer between the saved days in the database and the presentation
 * layer.
 * <p/>
 * It hosts the day, week, month and year of the current date and reloads them whenever data changes.
 */
public class DataManager {
    /** Instance of the dataprovider  */
    private DataProvider mDataProvider;

    /** Main information containers */
    public Date mCurrentDate;
    /**
     * These caches are replaced together by updateInstance after every date change or write, so
     * callers should not keep references to them across such calls.
     */
    public Day mToday;
    public Week mCurrentWeek;
    public Month mCurrentMonth;
    public Year mCurrentYear;

    /**
     * Constructor.
     * Initializes the needed fields with mCurrentDate.
     */
    public DataManager(Context context) {
        // initialize database provider
        mDataProvider = new DataProvider(context);

        Date today = new Date();
        // Construction already queries the database for today, this week, this month and this
        // year.
        setCurrentDate(today);
    }

    /**
     * Set the mCurrentDate and start a update of all information elements.
     *
     * @param currentDate new mCurrentDate that sets the current user date
     */
    public void setCurrentDate(Date currentDate) {
        // Remove time information on mCurrentDate
        Calendar currentDateTimeZero = Calendar.getInstance();
        currentDateTimeZero.setTime(currentDate);
        // Clearing the time fields makes mCurrentDate a midnight value, so getDay can match it by
        // exact Date equality against the cached days.
        currentDateTimeZero.set(Calendar.HOUR_OF_DAY, 0);
        currentDateTimeZero.set(Calendar.MINUTE, 0);
        currentDateTimeZero.set(Calendar.SECOND, 0);
        currentDateTimeZero.set(Calendar.MILLISECOND, 0);
        this.mCurrentDate = currentDateTimeZero.getTime();

        // Update information elements
        updateInstance();
    }

    /**
     * Deletes the data for the given date
     * @param date day to delete
     */
    public void deleteDay(Date date) {
        // Each write is followed by a full reload of day, week, month and year, which is four
        // database queries.
        mDataProvider.deleteDay(date);
        // Update information elements
        updateInstance();
    }

    /**
     * Transfers the given data into persistent store.
     *
     * @param day Object that has all information on a date
     */
    public void storeDay(Day day) {
        mDataProvider.storeDay(day);

        // Update information elements
        updateInstance();
    }

    /**
     * Transfers the given data into persistent store.
     *
     * @param days List of Objects that have all information on a date
     */
    public void storeDays(List<Day> days) {
        mDataProvider.storeDays(days);

        // Update information elements
        updateInstance();
    }

    /**
     * Retrieve the data for the requested date.
     *
     * @param day of interest
     * @return Object that has all information on a date
     */
    public Day getDay(Date day) {
        // setup a calendar to hold the input var
        Calendar newCalendar = Calendar.getInstance();
        // The same midnight normalisation as in setCurrentDate; without it a date carrying a time
        // of day never matches mToday.mDate.
        newCalendar.setTime(day);
        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);
        day = newCalendar.getTime();

        // Lookup order is today, then week, month and year; the first non-null hit wins, and only
        // a complete miss reaches the database.
        Day dayStub = null;
        // today is cached
        if (day.equals(mToday.mDate)) dayStub = mToday;
        // search in the cached week, month and year
        else if (mCurrentWeek != null) {
            dayStub = mCurrentWeek.getDayOfWeek(day);
            if (dayStub == null && mCurrentMonth != null) {
                dayStub = mCurrentMonth.getDayOfMonth(day);
                if (dayStub == null && mCurrentYear != null) {
                    dayStub = mCurrentYear.getDayOfYear(day);
                }
            }
        }

        // not cached, ask the database
        if (dayStub == null)
            dayStub = mDataProvider.getDay(day);

        return dayStub;
    }

    /**
     * Retrieve the data for the given period.
     *
     * @param start first day of interest
     * @param end last day of interest
     * @return List of Objects of Day that mirror the given request
     */
    public List<Day> getDays(Date start, Date end) {
        // The dates are passed through as given, without normalising the time of day.
        return mDataProvider.getDays(start, end);
    }

    /**
     * Retrieve the data for all stored days.
     *
     * @return List of Objects of all Day that are stored
     */
    public List<Day> getAllStoredDays() {
        return mDataProvider.getDays();
    }

    /**
     * Produces a Week object from the given date.
     *
     * @param dateOfAnyDayInWeek date of interest
     * @return Week object
     */
    public Week getWeek(Date dateOfAnyDayInWeek) {

        // setup a calendar
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(dateOfAnyDayInWeek);
        // set it to begin of week and get the first date that we want to find
        newCalendar.set(Calendar.DAY_OF_WEEK, newCalendar.getFirstDayOfWeek());
        Date firstDateInWeek = newCalendar.getTime();
        // set additional days for this week to get the end of the week
        newCalendar.add(Calendar.DAY_OF_MONTH, newCalendar.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
        Date lastDateInWeek = newCalendar.getTime();
        // make the request to get the days that matter
        List<Day> daysOfWeek = mDataProvider.getDays(firstDateInWeek, lastDateInWeek);
        // pack days into the object and return
        return new Week(daysOfWeek);
    }

    /**
     * Produces a Month object from the given date.
     *
     * @param dateOfAnyDayInMonth date of interest
     * @return Month object
     */
    public Month getMonth(Date dateOfAnyDayInMonth) {

        // setup a calendar
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(dateOfAnyDayInMonth);
        // set it to begin of month and get the first date that we want to find
        newCalendar.set(Calendar.DAY_OF_MONTH, newCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date firstDateInMonth = newCalendar.getTime();

        // set additional days for this month to get the end of the month
        newCalendar.set(Calendar.DAY_OF_MONTH, newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date lastDateInMonth = newCalendar.getTime();

        // make the request to get the days that matter
        List<Day> daysOfMonth = mDataProvider.getDays(firstDateInMonth, lastDateInMonth);

        // split days into weeks: only days of the month are included,
        // so the first and last week of the month may be partial.
        newCalendar.setTime(firstDateInMonth);

        // Weeks are split wherever WEEK_OF_YEAR changes, which is at the locale's first day of the
        // week. A month starting on Thursday, with Monday-first weeks, opens with a 4-day week.
        int currentWeekOfYear = newCalendar.get(Calendar.WEEK_OF_YEAR);
        int currentMonth = newCalendar.get(Calendar.MONTH);
        // The subList slicing below assumes the provider returned exactly one Day per calendar
        // day, in date order, starting at the first of the month; otherwise weeks misalign or
        // subList throws.
        int startIndex = 0, numberOfDaysInWeek = 0;

        // The capacity is only a size hint; the list grows if more weeks are added.
        List<Week> weeks = new ArrayList<Week>(newCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH));

        // advance week by week until we reach another month
        while (newCalendar.get(Calendar.MONTH) == currentMonth) {
            // count the days until the week number or the month changes
            while (newCalendar.get(Calendar.WEEK_OF_YEAR) == currentWeekOfYear && newCalendar.get(Calendar.MONTH) == currentMonth) {
                numberOfDaysInWeek++;
                newCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // add the collected days as a week
            weeks.add(new Week(daysOfMonth.subList(startIndex, startIndex + numberOfDaysInWeek)));

            // prepare for next week
            currentWeekOfYear = newCalendar.get(Calendar.WEEK_OF_YEAR);

            // update index for days list
            startIndex = startIndex + numberOfDaysInWeek;
            // reset days count
            numberOfDaysInWeek = 0;
        }

        // pack weeks into the object and return
        return new Month(weeks);
    }

    /**
     * Produces a Year object from the given date.
     *
     * @param dateOfAnyDayInYear date of interest
     * @return Year object
     */
    public Year getYear(Date dateOfAnyDayInYear) {


        // setup a calendar
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(dateOfAnyDayInYear);

        //
        // get first date of year
        //
        newCalendar.set(Calendar.MONTH, newCalendar.getActualMinimum(Calendar.MONTH));
        // Month minimum (January) then day minimum (1) give January 1, with the input's time of
        // day kept.
        newCalendar.set(Calendar.DAY_OF_MONTH, newCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date firstDateInYear = newCalendar.getTime();

        //
        // get last date of the year
        //
        newCalendar.set(Calendar.MONTH, newCalendar.getActualMaximum(Calendar.MONTH));
        // Month is set before day so getActualMaximum reads December's length, giving December 31.
        newCalendar.set(Calendar.DAY_OF_MONTH, newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date lastDateInYear = newCalendar.getTime();


        // make the request to get the days that matter
        List<Day> daysOfYear = mDataProvider.getDays(firstDateInYear, lastDateInYear);


        // set to the first date and get the current week of year and the current month;
        // weeks are split at month boundaries, so the first and last week of a month may be partial.
        newCalendar.setTime(firstDateInYear);

        // startIndex runs across the whole year's day list, so the same one-day-per-date ordering
        // assumption as in getMonth applies to all 365 or 366 entries.
        int currentWeekOfYear = newCalendar.get(Calendar.WEEK_OF_YEAR);
        int currentMonth = newCalendar.get(Calendar.MONTH);
        int startIndex = 0, numberOfDaysInWeek = 0;

        // Each outer pass consumes a whole month, because the inner loop runs until MONTH changes.
        // The outer loop stops once the calendar is no longer before December 31.
        List<Month> months = new ArrayList<Month>(12);
        // while there is a new month
        while (newCalendar.getTime().before(lastDateInYear)) {

            //
            // build month
            //

            // get max amount of weeks in month
            List<Week> weeksInMonth = new ArrayList<Week>(newCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH));

            // repeat each week in month
            while (newCalendar.get(Calendar.MONTH) == currentMonth) {
                //
                // build each week of month by adding days until next week is reached
                //
                while (newCalendar.get(Calendar.WEEK_OF_YEAR) == currentWeekOfYear && newCalendar.get(Calendar.MONTH) == currentMonth) {
                    numberOfDaysInWeek++;
                    newCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                // add week to months list
                weeksInMonth.add(new Week(daysOfYear.subList(startIndex, startIndex + numberOfDaysInWeek)));

                // prepare for next week
                currentWeekOfYear = newCalendar.get(Calendar.WEEK_OF_YEAR);

                // update index for days list
                startIndex = startIndex + numberOfDaysInWeek;

                // reset days count
                numberOfDaysInWeek = 0;
            }

            // add month to months list
            months.add(new Month(weeksInMonth));

            // prepare for next month
            currentMonth = newCalendar.get(Calendar.MONTH);
        }

        // pack months into the object and return
        return new Year(months);
    }

    public YearStatistics getStatistics(Date dateOfAnyDayInYear){
        // Builds a full year from the database on every call; the cached mCurrentYear is not used.
        return new YearStatistics(getYear(dateOfAnyDayInYear));
    }

    /**
     * Reloads today, the current week, month and year from the database.
     */
    private void updateInstance() {
        // Cleared first so that, if a query throws, the fields stay null instead of mixing old and
        // new data.
        mToday = null;
        mCurrentWeek = null;
        mCurrentMonth = null;
        mCurrentYear = null;

        // Get today
        mToday = mDataProvider.getDay(mCurrentDate);

        // Get full week of today
        mCurrentWeek = getWeek(mCurrentDate);

        // Get full month
        mCurrentMonth = getMonth(mCurrentDate);

        // Get full year
        mCurrentYear = getYear(mCurrentDate);
    }
}
