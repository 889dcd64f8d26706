package de.elsabex.mobile.data;

import java.util.Locale;

/**
 * Immutable duration counted in ticks of 100 ns (10,000 ticks per millisecond).
 * <p/>
 * Every factory and every arithmetic result of zero is the shared instance Zero, so callers may
 * test for zero by identity.
 */
public final class TimeSpan {
    private static final long TICKS_PER_MILLISECOND = 10000L;
    private static final long TICKS_PER_SECOND = TICKS_PER_MILLISECOND * 1000L;
    private static final long TICKS_PER_MINUTE = TICKS_PER_SECOND * 60L;
    private static final long TICKS_PER_HOUR = TICKS_PER_MINUTE * 60L;

    public static final TimeSpan Zero = new TimeSpan(0L);

    private final long mTicks;

    private TimeSpan(long ticks) {
        mTicks = ticks;
    }

    public TimeSpan(int hours, int minutes, int seconds) {
        mTicks = hours * TICKS_PER_HOUR + minutes * TICKS_PER_MINUTE + seconds * TICKS_PER_SECOND;
    }

    public static TimeSpan FromTicks(long ticks) {
        return ticks == 0 ? Zero : new TimeSpan(ticks);
    }

    public static TimeSpan FromMilliseconds(long milliseconds) {
        return FromTicks(milliseconds * TICKS_PER_MILLISECOND);
    }

    /** Fractional values are rounded to the nearest millisecond. */
    public static TimeSpan FromMilliseconds(double milliseconds) {
        return FromMilliseconds(Math.round(milliseconds));
    }

    public static TimeSpan FromSeconds(long seconds) {
        return FromTicks(seconds * TICKS_PER_SECOND);
    }

    public static TimeSpan FromMinutes(double minutes) {
        return FromMilliseconds(minutes * 60000.0);
    }

    public static TimeSpan FromHours(double hours) {
        return FromMilliseconds(hours * 3600000.0);
    }

    public long Ticks() {
        return mTicks;
    }

    // The totals are whole units, truncated toward zero.
    public long TotalMilliseconds() {
        return mTicks / TICKS_PER_MILLISECOND;
    }

    public long TotalSeconds() {
        return mTicks / TICKS_PER_SECOND;
    }

    public long TotalMinutes() {
        return mTicks / TICKS_PER_MINUTE;
    }

    public long TotalHours() {
        return mTicks / TICKS_PER_HOUR;
    }

    // The components carry the sign of the span; Hours is 0 to 23 as the days are not counted.
    public int Hours() {
        return (int) (mTicks / TICKS_PER_HOUR % 24);
    }

    public int Minutes() {
        return (int) (mTicks / TICKS_PER_MINUTE % 60);
    }

    public int Seconds() {
        return (int) (mTicks / TICKS_PER_SECOND % 60);
    }

    public TimeSpan Add(TimeSpan ts) {
        return FromTicks(mTicks + ts.mTicks);
    }

    public TimeSpan Subtract(TimeSpan ts) {
        return FromTicks(mTicks - ts.mTicks);
    }

    public TimeSpan Negate() {
        return FromTicks(-mTicks);
    }

    public boolean Equals(TimeSpan ts) {
        return ts != null && mTicks == ts.mTicks;
    }

    public boolean GreaterThan(TimeSpan ts) {
        return mTicks > ts.mTicks;
    }

    public boolean GreaterThanOrEqual(TimeSpan ts) {
        return mTicks >= ts.mTicks;
    }

    public boolean LessThan(TimeSpan ts) {
        return mTicks < ts.mTicks;
    }

    public boolean LessThanOrEqual(TimeSpan ts) {
        return mTicks <= ts.mTicks;
    }

    /** "[-]hh:mm:ss" with the total hours, e.g. "07:30:00" or "-00:45:00". */
    @Override
    public String toString() {
        long seconds = Math.abs(TotalSeconds());
        return String.format(Locale.US, "%s%02d:%02d:%02d", mTicks < 0 ? "-" : "",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** "[−]h:mm" with the total hours, e.g. "7:30" or "−0:45". */
    public String toShortString() {
        long minutes = Math.abs(TotalMinutes());
        return String.format("%s%d:%02d", mTicks < 0 ? "\u2212" : "", minutes / 60, minutes % 60);
    }

    /** Hours as a number with two decimals, e.g. "7.50" or "−0.75". */
    public String toDecimalString() {
        return (mTicks < 0 ? "\u2212" : "") + String.format("%.2f", Math.abs((double) mTicks) / TICKS_PER_HOUR);
    }

    /** As toDecimalString, with "+" before positive values, e.g. "+1.25". */
    public String toDecimalSignedString() {
        return (mTicks > 0 ? "+" : "") + toDecimalString();
    }
}
