package de.elsabex.mobile.service.alarm;

import android.content.Context;
import android.net.Uri;

import de.elsabex.mobile.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Encapsulates the alarm data for a single alarm instance.
 */
public final class AlarmInstance {
    // Default alarm timeout in minutes
    private static final String DEFAULT_ALARM_TIMEOUT_SETTING = "1";

    /**
     * Null until setInstance is called.
     */
    private static AlarmInstance mInstance;

    public static AlarmInstance getInstance() {
        return mInstance;
    }

    public static void setInstance(AlarmInstance instance) {
        mInstance = instance;
    }

    // Alarm state when the alarm is silent.
    public static final int SILENT_STATE = 0;

    // Alarm state when the alarm is firing.
    public static final int FIRED_STATE = 1;

    // Alarm state when the alarm has been dismissed.
    public static final int DISMISSED_STATE = 2;

    // Identifier of the instance, taken from the alarm time
    public long mId;

    // Time to activate the alarm
    public long mTime;

    // Desired alarm state
    public int mAlarmState;

    // The label displayed.
    public String mLabel;

    public Uri mRingtone;

    public boolean mVibrate;

    public int mVolume;

    /**
     * Unboxing a null time throws NullPointerException. The id and the alarm time both start from
     * the same value.
     */
    public AlarmInstance(Long time) {
        mId = time;
        mTime = time;
    }

    // Returns the label, or the app name if no label is set.
    public String getLabelOrDefault(Context context) {
        return (mLabel == null || mLabel.isEmpty()) ? context.getString(R.string.app_name) : mLabel;
    }

    // Return time of the alarm.
    public Calendar getAlarmTime() {
        // A new Calendar on each call, so changing it leaves mTime untouched.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(mTime));
        return cal;
    }

    // Returns the time this instance will timeout.
    public Calendar getTimeout(Context context) {
        String timeoutSetting = DEFAULT_ALARM_TIMEOUT_SETTING;

        // The setting is always the default "1", so an alarm at 08:00 times out at 08:01.
        int minutes = Integer.parseInt(timeoutSetting);
        if (minutes < 0) {
            // Does not timeout
            return null;
        }
        Calendar cal = getAlarmTime();
        cal.add(Calendar.MINUTE, minutes);
        return cal;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AlarmInstance)
        {
            AlarmInstance other = (AlarmInstance) o;

            // Equality uses only mId, so two instances for the same time match even if their
            // label, ringtone or state differ.
            return this.mId == other.mId;
        }
        return false;
    }

    @Override
    public int hashCode() {
            // Hashes the same mId that equals compares, so equal instances always share a hash
            // code.
            return Long.valueOf(mId).hashCode();
    }

}
