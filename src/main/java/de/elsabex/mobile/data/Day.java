package de.elsabex.mobile.data;

import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Day stores the information of a day and provides calculations based on
 * these information.
 *
 * The object holds all information gathered throughout a single working or leisure day:
 * times for arrival and leaving, verification, date, breaks, absence and personalized information
 *
 * Working day is understood as the beginning of arrival up to the end when leaving.
 *
 * Additional functionality regarding workbreaks, absence and time goals are provided by
 * the functions.
 */
public class Day {
    // All information on a single date
    public final Date mDate;
    public Verification mDayVerification;
    public Presence mDayPresence;
    // period.
    public Date mArrivalTime;
    public Date mLeavingTime;
    // planned absence time
    public Date mAbsenceStart;
    public Date mAbsenceEnd;
    // time goals
    public TimeSpan mWorkingHours;
    public TimeSpan mWorkBreak;
    // detected time goals
    public TimeSpan mDetectedWorkingHours;
    public TimeSpan mDetectedWorkBreak;
    // detected
    public List<TimeRecord> mTimeRecords;
    // personalized settings
    public boolean mIsWorkday;
    public String mNotes;

    /**
     * Constructor initializes the date and sets the rest to nullish values.
     *
     * @param date Date that holds the date of this object
     */
    public Day(Date date) {
        // Initialize all required fields
        this.mDate = date;

        this.mTimeRecords = new ArrayList<TimeRecord>();
        // The epoch value (Date(0)) marks an unset time; getEffectiveWorkingHours checks after(new
        // Date(0)) to tell set from unset.
        this.mArrivalTime = new Date(0);
        this.mLeavingTime = new Date(0);
        this.mAbsenceStart = new Date(0);
        this.mAbsenceEnd = new Date(0);

        this.mWorkingHours = TimeSpan.Zero;
        this.mWorkBreak = TimeSpan.Zero;

        this.mDetectedWorkingHours = TimeSpan.Zero;
        this.mDetectedWorkBreak = TimeSpan.Zero;

        this.mDayVerification = Verification.Undefined;
        this.mDayPresence = Presence.Undefined;

    }

    /**
     * Check for equality to other Day objects by day date.
     *
     * @param obj   Day object
     * @return      true if equals else false
     */
    @Override
    public boolean equals(Object obj) {
        // Days are equal when year, month and day of month match in the default time zone; time of
        // day and all other fields are ignored.
        if (obj != null && obj instanceof Day) {
            final Day day = (Day) obj;
            if (this.mDate.getYear() == day.mDate.getYear() &&
                    this.mDate.getMonth() == day.mDate.getMonth() &&
                    this.mDate.getDate() == day.mDate.getDate())
                return true;
        }
        return false;
    }

    /**
     * Clones this Day object into a new one.
     *
     * @return Day(this)
     */
    @Override
    public Day clone() {
        // The time-record list and its records are new, so editing a copied record leaves the
        // original unchanged. Date and TimeSpan objects are shared with the original.
        final Day copy = new Day(this.mDate);
        copy.mArrivalTime = this.mArrivalTime;
        copy.mLeavingTime = this.mLeavingTime;
        copy.mTimeRecords = new ArrayList<TimeRecord>(this.mTimeRecords.size());
        for (final TimeRecord timeRecord : this.mTimeRecords) {
            copy.mTimeRecords.add(new TimeRecord(timeRecord.mArrivalTime, timeRecord.mLeavingTime));
        }
        copy.mDayVerification = this.mDayVerification;
        copy.mAbsenceStart = this.mAbsenceStart;
        copy.mAbsenceEnd = this.mAbsenceEnd;
        copy.mWorkingHours = this.mWorkingHours;
        copy.mWorkBreak = this.mWorkBreak;
        copy.mDetectedWorkingHours = this.mDetectedWorkingHours;
        copy.mDetectedWorkBreak = this.mDetectedWorkBreak;
        copy.mDayPresence = this.mDayPresence;
        copy.mNotes = this.mNotes;
        copy.mIsWorkday = this.mIsWorkday;
        return copy;
    }

    /**
     * Returns whether the presence of this day counts as being at work
     */
    public boolean isPresent() {
        // Only working presences count; Undefined, Vacation, Sick, Business, PublicHoliday and the
        // other values give false.
        boolean result = true;
        switch (mDayPresence) {
            case InTheOffice:
            case EarlyShift:
            case LateShift:
            case NightShift:
            case DoubleShift:
            case ExtraWork:
            case HalfDayOff:
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * Get the arrival time for this day
     *
     * @return Date of arrival
     */
    public Date getArrivalTime() {
        // When time records exist, they override mArrivalTime and mLeavingTime; arrival comes from
        // the first record and leaving from the last, so list order matters.
        if (mTimeRecords.size() > 0)
            return mTimeRecords.get(0).mArrivalTime;
        else
            return mArrivalTime;
    }

    /**
     * Get leaving time for this day
     */
    public Date getLeavingTime() {
        if (mTimeRecords.size() > 0)
            return mTimeRecords.get(mTimeRecords.size() - 1).mLeavingTime;
        else
            return mLeavingTime;
    }

    /**
     * Returns the actual time span between planned absence start and end
     */
    public TimeSpan getWorkdayAbsence() {
        // Unset or reversed absence times clamp to zero rather than adding time.
        TimeSpan absence = TimeSpan.FromMilliseconds(mAbsenceEnd.getTime() - mAbsenceStart.getTime());
        if (absence.LessThanOrEqual(TimeSpan.Zero))
            absence = TimeSpan.Zero;

        return absence;
    }

    /**
     * Returns the sum of the gaps between consecutive time records
     */
    public TimeSpan getWorkdayInterrupt() {
        TimeSpan interrupt = TimeSpan.Zero;

        // A preference can turn off interrupt deduction entirely.
        if(PreferenceProvider.getIgnoreDayInterrupts())
            interrupt = TimeSpan.Zero;
        else {
            // Each gap is the next record's arrival minus the previous record's leaving. Records
            // 08:00–12:00 and 12:30–17:00 give 30 minutes; overlapping records give a negative gap
            // that lowers the total.
            if (mTimeRecords.size() > 1) {
                for (int i = 1; i < mTimeRecords.size(); i++) {
                    long startTime = mTimeRecords.get(i).mArrivalTime.getTime();
                    long endTime = mTimeRecords.get(i - 1).mLeavingTime.getTime();
                    interrupt = interrupt.Add(TimeSpan.FromMilliseconds(startTime - endTime));
                }
            }
        }

        return interrupt;
    }

    /**
     * Returns the time spent working this day excluding the scheduled breaks
     */
    public TimeSpan getEffectiveWorkingHours() {
        TimeSpan workingHours = TimeSpan.Zero;
        TimeSpan actualHours = TimeSpan.Zero;

        // With no arrival, actualHours stays zero, so only the presence credits below can add
        // hours.
        if (getArrivalTime().after(new Date(0))) {

            // Get date of arrival and leaving as milliseconds
            long arrivalDate = getArrivalTime().getTime();
            long leavingDate = getLeavingTime().getTime();

            // No leaving time yet: use now as leaving date
            if (!getLeavingTime().after(new Date(0))) {
                // An open day is measured up to the current minute, so the result changes each
                // time this is called.
                Calendar now = Calendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                leavingDate = now.getTime().getTime();
            }

            // Get the difference as milliseconds and then convert it into hours
            actualHours = TimeSpan.FromMilliseconds(leavingDate - arrivalDate);

            // Subtract the planned absence
            actualHours = actualHours.Subtract(getWorkdayAbsence());

            // Subtract time interrupts
            actualHours = actualHours.Subtract(getWorkdayInterrupt());

        }

        // Only if hours are positive
        if (actualHours.GreaterThan(TimeSpan.Zero)) {
            // Break time is the worked time beyond six hours
            TimeSpan breakTime = actualHours.Subtract(TimeSpan.FromHours(6.0));

            // Check the planned absence
            if (getWorkdayAbsence().GreaterThan(TimeSpan.Zero)) {
                // These blocks use the mArrivalTime and mLeavingTime fields, not the time-record
                // getters.
                TimeSpan firstWorkBlock = TimeSpan.FromMilliseconds(mAbsenceStart.getTime() - mArrivalTime.getTime());
                TimeSpan lastWorkBlock = TimeSpan.FromMilliseconds(mLeavingTime.getTime() - mAbsenceEnd.getTime());

                // if first and last work block are below the threshold, no break is deducted
                if (firstWorkBlock.LessThanOrEqual(TimeSpan.FromHours(6.0)) &&
                        (lastWorkBlock.LessThanOrEqual(TimeSpan.FromHours(6.0)))) {
                    breakTime = TimeSpan.Zero;
                }
            }

            // Flat break deduction if configured in settings
            if (PreferenceProvider.getFlatBreakDeduction() && actualHours.GreaterThanOrEqual(this.mWorkBreak)) {
                // Flat mode forces the full scheduled break whenever at least that much time was
                // worked, so the first branch below then deducts all of it.
                breakTime = this.mWorkBreak;
            }

            // Deduct at most the scheduled break
            if(breakTime.GreaterThanOrEqual(this.mWorkBreak)) {
                // Up to six hours nothing is deducted; beyond six, the excess is deducted up to
                // the scheduled break. With a 45 min break, 6h20 becomes 6h00 and 8h00 becomes
                // 7h15.
                workingHours = actualHours.Subtract(this.mWorkBreak);
            } else if(breakTime.TotalSeconds()>0) {
                workingHours = actualHours.Subtract(breakTime);
            } else {
                workingHours = actualHours;
            }
        }

        // Business, vacation, sick and public holiday days count as working hours
        if (Presence.Business == this.mDayPresence
                || Presence.Vacation == this.mDayPresence
                || Presence.Sick == this.mDayPresence
                || Presence.PublicHoliday == this.mDayPresence) {
            // Credited presences add the full target on top of any measured time.
            workingHours = workingHours.Add(this.mWorkingHours);
        }

        // Half day off counts as half the working hours
        if (Presence.HalfDayOff == this.mDayPresence) {
            // Half the target, using integer millisecond division.
            workingHours = workingHours.Add(TimeSpan.FromMilliseconds(this.mWorkingHours.TotalMilliseconds() / 2));
        }

        return workingHours;
    }

    /**
     * Returns the overtime
     */
    public TimeSpan getFlextime() {
        TimeSpan flextime = TimeSpan.Zero;

        // A day with no effective hours gets zero flextime instead of minus the target.
        if(!getEffectiveWorkingHours().Equals(TimeSpan.Zero))
            flextime = getEffectiveWorkingHours().Subtract(this.mWorkingHours);

        switch(this.mDayPresence) {
            case ExtraWork:
                // ExtraWork counts all effective hours as overtime, and Flextime charges the full
                // target even with no work.
                flextime = getEffectiveWorkingHours();
                break;
            case Flextime:
                flextime = this.mWorkingHours.Negate().Add(getEffectiveWorkingHours());
                break;
        }

        return flextime;
    }

    /**
     * Returns workload
     */
    public double getWorkload(){
        return getPercentage4Time(getEffectiveWorkingHours().TotalMilliseconds(), this.mWorkingHours.TotalMilliseconds());
    }

    public double getMaxWorkload(){
        // Max workload compares the max worktime preference with this day's target. For example,
        // 10 h against 8 h gives 125.0.
        return getPercentage4Time(PreferenceProvider.getMaxWorktime().TotalMilliseconds(), this.mWorkingHours.TotalMilliseconds());
    }

    public double getNotificationWorkload(){
        // The threshold is the max worktime minus the reminder lead. A 10 h max, a 30 min lead and
        // an 8 h target give 118.75.
        return getPercentage4Time(PreferenceProvider.getMaxWorktime().Subtract(PreferenceProvider.getMaxWorkNearlyReachedReminder()).TotalMilliseconds(), this.mWorkingHours.TotalMilliseconds());
    }

    private double getPercentage4Time(long time, long referenceTime){
        double result = 0.0;
        if(referenceTime > 0)
            result = time*100.0/referenceTime;
        return result;
    }
}
