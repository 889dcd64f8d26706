package de.elsabex.mobile.presentation.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Verification;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers; every date check uses Calendar.getInstance(), so results follow the device's
 * default time zone and locale.
 */
public final class DisplayHelper
{
    /**
     * Get today's date
     *
     * @return Date today's date with time truncated (hours, minutes and seconds set to 0)
     */
    public static Date getToday()
    {
        // Midnight at the start of the current local day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return(cal.getTime());
    }


    /**
     * Check if passed date is todays date
     * Useful to check if passed date is current date without need to check its time
     *
     * @param date Date to check
     * @return True if passed date is todays date, else false
     */
    public static boolean isToday(Date date)
    {
        // get current date
        Calendar today = Calendar.getInstance();

        // get passed date
        Calendar dayToCheck = Calendar.getInstance();
        // Compares calendar fields only, so any time of day on the current local date counts as
        // today.
        dayToCheck.setTime(date);

        // check if both days are the same
        return (dayToCheck.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) &&
               (dayToCheck.get(Calendar.MONTH)        == today.get(Calendar.MONTH)) &&
               (dayToCheck.get(Calendar.YEAR)         == today.get(Calendar.YEAR));
    }


    /**
     * Check if passed date is in current week
     *
     * @param date Date to check
     * @return True if passed date is in current week, else false
     */
    public static boolean isCurrentWeek(Date date)
    {
        Calendar today = Calendar.getInstance();
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);
        // Both dates are moved back to the first day of their week (the default locale's first day
        // of week) and compared as dates, so a week that spans New Year matches on both sides.
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
        dayToCheck.set(Calendar.DAY_OF_WEEK, dayToCheck.getFirstDayOfWeek());
        return (dayToCheck.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) && (dayToCheck.get(Calendar.YEAR) == today.get(Calendar.YEAR));
    }


    /**
     * Check if passed date is in current month
     *
     * @param date Date to check
     * @return True if passed date is in current month, else false
     */
    public static boolean isCurrentMonth(Date date)
    {
        Calendar today = Calendar.getInstance();
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);
        // Both sides use the same zero-based MONTH field, so no offset is needed.
        return (dayToCheck.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (dayToCheck.get(Calendar.YEAR) == today.get(Calendar.YEAR));
    }


    /**
     * Check if passed date is in current year
     *
     * @param date Date to check
     * @return True if passed date is in current year, else false
     */
    public static boolean isCurrentYear(Date date)
    {
        Calendar today = Calendar.getInstance();
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);
        return dayToCheck.get(Calendar.YEAR) == today.get(Calendar.YEAR);
    }


    /**
     * Check if passed date is before today's date
     * Useful to check if passed date is before current date ignoring time of day
     *
     * @param date Date to check
     * @return True if passed date is before today's date, else false
     */
    public static boolean isBeforeToday(Date date)
    {
        // get today's date with time truncated
        Calendar today = Calendar.getInstance();
        // Both sides are cut to midnight so only the date counts: yesterday 23:59 is before today,
        // today 00:00 is not.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // get passed date with time truncated
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);
        dayToCheck.set(Calendar.HOUR_OF_DAY, 0);
        dayToCheck.set(Calendar.MINUTE, 0);
        dayToCheck.set(Calendar.SECOND, 0);
        dayToCheck.set(Calendar.MILLISECOND, 0);

        // check if passed date is before todays date
        return (dayToCheck.before(today));
    }


    /**
     * Check if passed date is after today's date
     * Useful to check if passed date is after current date ignoring time of day
     *
     * @param date Date to check
     * @return True if passed date is after today's date, else false
     */
    public static boolean isAfterToday(Date date)
    {
        // get today's date with time truncated
        Calendar today = Calendar.getInstance();
        // Same truncation as isBeforeToday; any time today returns false, tomorrow 00:00 returns
        // true.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // get passed date with time truncated
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);
        dayToCheck.set(Calendar.HOUR_OF_DAY, 0);
        dayToCheck.set(Calendar.MINUTE, 0);
        dayToCheck.set(Calendar.SECOND, 0);
        dayToCheck.set(Calendar.MILLISECOND, 0);

        // check if passed date is after todays date
        return (dayToCheck.after(today));
    }


    /**
     * Check if passed date is a sunday (public holidays are not detected)
     *
     * @param date Date to check
     * @return True if passed date is a sunday, else false
     */
    public static boolean isSundayOrPublicHoliday(Date date)
    {
        // get passed date
        Calendar dayToCheck = Calendar.getInstance();
        dayToCheck.setTime(date);

        return (Calendar.SUNDAY == dayToCheck.get(Calendar.DAY_OF_WEEK));
    }


    /**
     * Get image resource according to presence state of passed day
     *
     * @param day Day that contains presence state
     * @return Image resource of presence indicator icon according to presence state of passed day
     */
    public static int getPresenceImageResource(Day day)
    {
        // -1 means no icon; callers must handle it for states that reach default without meeting
        // its condition.
        int iconId = -1;

        switch(day.mDayPresence)
        {
            case InTheOffice:
                iconId = R.drawable.ic_presence_present_32;
                break;

            case OutOfOffice:
                iconId = R.drawable.ic_presence_absent_32;
                break;

            case EarlyShift:
                iconId = R.drawable.ic_presence_earlyshift_32;
                break;

            case LateShift:
                iconId = R.drawable.ic_presence_lateshift_32;
                break;

            case NightShift:
                iconId = R.drawable.ic_presence_nighshift_32;
                break;

            case PublicHoliday:
                iconId = R.drawable.ic_presence_holiday_32;
                break;

            case ExtraWork:
                iconId = R.drawable.ic_presence_additional_32;
                break;

            case Vacation:
                iconId = R.drawable.ic_presence_vacation_32;
                break;

            case HalfDayOff:
                iconId = R.drawable.ic_presence_vacation_half_32;
                break;

            case Sick:
                iconId = R.drawable.ic_presence_sick_32;
                break;

            case Business:
                iconId = R.drawable.ic_presence_business_32;
                break;

            case ShiftDayOff:
                iconId = R.drawable.ic_presence_shiftday_off_32;
                break;

            case Flextime:
                iconId = R.drawable.ic_presence_flextime_32;
                break;

            case DoubleShift:
                iconId = R.drawable.ic_presence_doubleshift_32;
                break;

            default:
                // display "Unknown" presence indication for past days and today,
                // but only if the day is flagged as working day
                if((DisplayHelper.isBeforeToday(day.mDate) || DisplayHelper.isToday(day.mDate)) && day.mIsWorkday)
                {
                    iconId = R.drawable.ic_presence_unknown_32;
                }
                break;
        }

        return iconId;
    }


    /**
     * Get image resource according to presence state of passed day
     *
     * @param day Day that contains presence state
     * @return Image resource of presence indicator icon according to presence state of passed day
     */
    public static int getPresenceBigImageResource(Day day)
    {
        // Every branch assigns a drawable, so unlike the small variant this never returns -1.
        int iconId = -1;

        switch(day.mDayPresence)
        {
            case InTheOffice:
                iconId = R.drawable.ic_presence_present_64;
                break;

            case OutOfOffice:
                iconId = R.drawable.ic_presence_absent_64;
                break;

            case EarlyShift:
                iconId = R.drawable.ic_presence_earlyshift_64;
                break;

            case LateShift:
                iconId = R.drawable.ic_presence_lateshift_64;
                break;

            case NightShift:
                iconId = R.drawable.ic_presence_nighshift_64;
                break;

            case PublicHoliday:
                iconId = R.drawable.ic_presence_holiday_64;
                break;

            case ExtraWork:
                iconId = R.drawable.ic_presence_additional_64;
                break;

            case Vacation:
                iconId = R.drawable.ic_presence_vacation_64;
                break;

            case HalfDayOff:
                iconId = R.drawable.ic_presence_vacation_half_64;
                break;

            case Sick:
                iconId = R.drawable.ic_presence_sick_64;
                break;

            case Business:
                iconId = R.drawable.ic_presence_business_64;
                break;

            case ShiftDayOff:
                iconId = R.drawable.ic_presence_shiftday_off_64;
                break;

            case Flextime:
                iconId = R.drawable.ic_presence_flextime_64;
                break;

            case DoubleShift:
                iconId = R.drawable.ic_presence_double_shift_64;
                break;

            // No date check here, unlike the small icon: non-working days get the smiley whatever
            // their date.
            default:
                // display "Unknown" presence indication for working days, else a smiley
                if(day.mIsWorkday)
                {
                    iconId = R.drawable.ic_presence_unknown_64;
                }
                else
                {
                    iconId = R.drawable.ic_smiley_64;
                }
                break;
        }

        // Seasonal icons depend on the current date, not on day.mDate, and replace the presence
        // icon for any day passed in; their date ranges do not overlap, so the order of the three
        // checks does not matter.
        if(isEaster()) {
            iconId = R.drawable.ic_presence_easter_64;
        }

        if(isChristmas()) {
            iconId = R.drawable.ic_presence_christmas_64;
        }

        if(isNewYearsEve()) {
            iconId = R.drawable.ic_presence_new_years_eve_64;
        }

        return iconId;
    }


    /**
     * Get image resource according to inactive presence state of passed day
     *
     * @param day Day that contains presence state
     * @return Image resource of presence indicator icon according to inactive presence state of passed day
     */
    public static int getPresenceInactiveBigImageResource(Day day)
    {
        // Only working presence states have inactive icons; all others fall back to the active big
        // icon.
        int iconId = -1;

        switch(day.mDayPresence)
        {
            case InTheOffice:
                iconId = R.drawable.ic_presence_present_inactive_64;
                break;

            case EarlyShift:
                iconId = R.drawable.ic_presence_earlyshift_inactive_64;
                break;

            case LateShift:
                iconId = R.drawable.ic_presence_lateshift_inactive_64;
                break;

            case NightShift:
                iconId = R.drawable.ic_presence_nighshift_inactive_64;
                break;

            case ExtraWork:
                iconId = R.drawable.ic_presence_additional_inactive_64;
                break;

            case DoubleShift:
                iconId = R.drawable.ic_presence_double_shift_inactive_64;
                break;

            // for all other presence states use active resource
            default:
                // The delegate already applies the seasonal overrides; repeating them below is
                // needed for the cases handled directly in this method.
                iconId = DisplayHelper.getPresenceBigImageResource(day);
                break;
        }

        if(isEaster()) {
            iconId = R.drawable.ic_presence_easter_64;
        }

        if(isChristmas()) {
            iconId = R.drawable.ic_presence_christmas_64;
        }

        if(isNewYearsEve()) {
            iconId = R.drawable.ic_presence_new_years_eve_64;
        }

        return iconId;
    }


    /**
     * Check if today is easter (change of icon)
     *
     * @return Boolean status flag
     */
    public static boolean isEaster() {

        // Works from a fixed list of years; any year not listed always returns false, and each
        // listed year matches two days.
        boolean isEaster = false;
        Calendar today = Calendar.getInstance();
        switch (today.get(Calendar.YEAR)) {
            case 2015:
                switch (today.get(Calendar.MONTH)) {
                    case Calendar.APRIL:
                        if (today.get(Calendar.DAY_OF_MONTH) == 5) {
                            isEaster = true;
                        }
                        if (today.get(Calendar.DAY_OF_MONTH) == 6) {
                            isEaster = true;
                        }
                        break;
                }
                break;

            case 2016:
                switch (today.get(Calendar.MONTH)) {
                    case Calendar.MARCH:
                        if (today.get(Calendar.DAY_OF_MONTH) == 27) {
                            isEaster = true;
                        }
                        if (today.get(Calendar.DAY_OF_MONTH) == 28) {
                            isEaster = true;
                        }
                        break;
                }
                break;

            case 2017:
                switch (today.get(Calendar.MONTH)) {
                    case Calendar.APRIL:
                        if (today.get(Calendar.DAY_OF_MONTH) == 16) {
                            isEaster = true;
                        }
                        if (today.get(Calendar.DAY_OF_MONTH) == 17) {
                            isEaster = true;
                        }
                        break;
                }
                break;

            case 2018:
                switch (today.get(Calendar.MONTH)) {
                    case Calendar.APRIL:
                        if (today.get(Calendar.DAY_OF_MONTH) == 1) {
                            isEaster = true;
                        }
                        if (today.get(Calendar.DAY_OF_MONTH) == 2) {
                            isEaster = true;
                        }
                        break;
                }
                break;
        }

        return isEaster;
    }


    /**
     * Check if today is christmas (change of icon)
     *
     * @return Boolean status flag
     */
    public static boolean isChristmas() {

        boolean isChristmas = false;
        Calendar today = Calendar.getInstance();
        // Days 24, 25 and 26 all match.
        if (today.get(Calendar.MONTH) == Calendar.DECEMBER) {
            if (today.get(Calendar.DAY_OF_MONTH) == 24) {
                isChristmas = true;
            }
            if (today.get(Calendar.DAY_OF_MONTH) == 25) {
                isChristmas = true;
            }
            if (today.get(Calendar.DAY_OF_MONTH) == 26) {
                isChristmas = true;
            }
        }
        return isChristmas;
    }


    /**
     * Check if today is new years eve (change of icon)
     *
     * @return Boolean status flag
     */
    public static boolean isNewYearsEve() {

        boolean isNewYearsEve = false;
        Calendar today = Calendar.getInstance();
        // Only December 31 matches; the following January 1 does not.
        if (today.get(Calendar.MONTH) == Calendar.DECEMBER) {
            if (today.get(Calendar.DAY_OF_MONTH) == 31) {
                isNewYearsEve = true;
            }
        }
        return isNewYearsEve;
    }


    /**
     * Get image resource to indicate that notes are defined or not
     *
     * @param notes Notes to check
     * @return Image resource of indicator icon according to notes string
     */
    public static int getImageResource4Notes(String notes)
    {
        // -1 means no icon; returned for both null and empty notes.
        int iconId = -1;

        // check if day has notes attached
        if(null != notes && !notes.isEmpty())
        {
            // yes, return icon to indicate attached notes
            iconId = R.drawable.ic_notes_indicator_18;
        }

        return iconId;
    }


    /**
     * Get image resource to indicate if checkbox is checked or not
     *
     * @param verification Verification state of checkbox
     * @return Image resource of checkbox indicator icon according to verification state
     */
    public static int getImageResource4Verification(Verification verification)
    {
        // Every state other than Verified, Undefined included, gives -1.
        int iconId = -1;

        // check if day has verification status "verified"
        if(Verification.Verified == verification)
        {
            // yes, return icon to indicate verification
            iconId = R.drawable.ic_checkmark_16;
        }

        return iconId;
    }


    /**
     * Format internal presentation of time to display format and write it to text view
     *
     * @param context Current context e.g. from activity
     * @param date    Time to format
     * @param tv   Target text view
     */
    public static void formatTime(Context context, Date date, TextView tv)
    {
        // The epoch, new Date(0), stands for "no time set" and shows the no-value string; a null
        // date throws instead.
        if(date.equals(new Date(0)))
        {
            tv.setText(context.getString(R.string.default_novalue));
        }
        else
        {
            // Short style in the default locale, so 12 or 24 hour display follows the locale.
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            tv.setText(formatter.format(date));
        }
    }


    /**
     * Format internal presentation of date to display format and write it to text view
     *
     * @param context Current context e.g. from activity
     * @param date    Date to format
     * @param tv      Target text view
     */
    public static void formatDate(Context context, Date date, TextView tv)
    {
        // Same epoch rule as formatTime.
        if(date.equals(new Date(0)))
        {
            tv.setText(context.getString(R.string.default_novalue));
        }
        else
        {
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            tv.setText(formatter.format(date));
        }
    }


    /**
     * Format float and write it to text view
     *
     * @param val  Value to format
     * @param view Target text view
     */
    public static void formatFloat(float val, TextView view)
    {
        // Example: 7.5 gives "7.5" and 8.0 gives "8"; the decimal separator follows the default
        // locale, a comma in some locales.
        String text = String.format("%.1f", val);
        // val % 1 is zero only for whole numbers, which are then shown without a decimal place.
        if(0 == val % 1)
        {
            text = Integer.toString((int)val);
        }
        view.setText(text);
    }


    /**
     * Workload values are relative to 100 as the full nominal load: primary progress shows the
     * part up to 100, secondary the whole workload once it exceeds 100; values are rounded, so
     * 99.6 shows as 100.
     */
    public static void formatWorkloadProgress(double workload, double notificationWorkload, double maxWorkload, ProgressBar progressBar)
    {
        // default colors are blue for below 100% workload and orange for above 100% workload
        Drawable progessDrawable = progressBar.getResources().getDrawable(R.drawable.progressbar_drawable_blue_orange);

        // red color for workload warnings
        if (workload > maxWorkload)
        {
            progessDrawable = progressBar.getResources().getDrawable(R.drawable.progressbar_drawable_red);
        }

        // assign success workload and excess workload (if applicable)
        double successWorkload = 0;
        double excessWorkload = 0;
        // Zero or negative workload leaves both values at 0.
        if (workload > 0)
        {
            if (workload <= 100)
            {
                successWorkload = workload;
            }
            else if (workload <= maxWorkload)
            {
                // Example with maxWorkload 120 and workload 110: primary progress 100, secondary
                // 110, bar maximum 120, so the part from 100 to 110 shows in the secondary color.
                successWorkload = 100;
                excessWorkload =  workload;
            }
            else
            {
                // Above maxWorkload both values take the full workload and the red drawable
                // replaces the two-color one; ProgressBar clamps both to its maximum, so the bar
                // shows full.
                successWorkload = workload;
                excessWorkload = workload;
            }
        }

        // update and fill progress bar
        progressBar.setProgress(0);
        // The new drawable takes the bounds of the current one so it draws over the same area of
        // the bar.
        progessDrawable.setBounds(progressBar.getProgressDrawable().getBounds());
        progressBar.setProgressDrawable(progessDrawable);
        // The maximum is set before the progress values, since ProgressBar clamps progress to the
        // maximum in effect when it is set.
        progressBar.setMax((int) Math.round(maxWorkload));
        progressBar.setProgress((int) Math.round(successWorkload));
        progressBar.setSecondaryProgress((int) Math.round(excessWorkload));
    }
}
