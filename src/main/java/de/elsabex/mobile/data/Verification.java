package de.elsabex.mobile.data;

/**
 * Day's constructor starts every day at Undefined.
 */
public enum Verification {
    /** No information available = not set */
    Undefined,
    /** Arrival time on a given date is verified*/
    ArrivalVerified,
    /** Leaving time on a given date is verified*/
    LeavingVerified,
    /** All time periods for a given date are verified*/
    Verified,
}
