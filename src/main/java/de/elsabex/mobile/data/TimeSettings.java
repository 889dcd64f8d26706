package de.elsabex.mobile.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class stores all information regarding the time.
 * Used to send time settings between activities
 * <p/>
 * timeSettings maps an id to an array of time values.
 * <p/>
 * workdays needs no further IDs, due to the similarity to an array.
 */
public class TimeSettings implements Serializable {
    // Generated serial
    private static final long serialVersionUID = 1L;

    /** Time settings by id */
    public HashMap<Integer, long[]> mTimeSettings;

    /** An array of booleans on whether a day is a working day or not.*/
    public boolean[] mWorkdays;

}
