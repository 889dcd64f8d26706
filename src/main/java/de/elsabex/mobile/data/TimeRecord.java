package de.elsabex.mobile.data;

import java.util.Date;

/**
 * A timeRecord holds the arrival time and leaving time of a working period.
 */
public class TimeRecord {
    public Date mArrivalTime;
    public Date mLeavingTime;

    /**
     * Constructor
     *
     * @param arrivalTime date and time object of the beginning of the periode
     * @param leavingTime date and time object of the end of the periode
     */
    public TimeRecord(Date arrivalTime, Date leavingTime) {
        // Both dates are stored as given; Day reads the arrival of the first record and the
        // leaving of the last.
        mArrivalTime = arrivalTime;
        mLeavingTime = leavingTime;
    }
}
