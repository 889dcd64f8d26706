package de.elsabex.mobile.data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class TimeSpanTest extends DataTestBase {
    /** TimerView, the widget and the settings show negative spans by whole hours and signed minutes. */
    @Test
    public void negativeSpansTruncateTowardZeroAndKeepTheirSign() {
        TimeSpan minus = TimeSpan.FromHours(1).Subtract(TimeSpan.FromMinutes(135));
        assertEquals(-1, minus.TotalHours());
        assertEquals(-15, minus.Minutes());
        assertEquals("-01:15:00", minus.toString());
        assertEquals("\u22121:15", minus.toShortString());
        assertEquals("\u22121,25", minus.toDecimalSignedString());
        assertEquals("+7,50", TimeSpan.FromHours(7.5).toDecimalSignedString());
        // Statistics tells days without time by identity with Zero.
        assertSame(TimeSpan.Zero, TimeSpan.FromHours(7).Subtract(TimeSpan.FromMinutes(420)));
    }

    /** Settings store entered hours as milliseconds: 1.15 h is 1:09, not 1:08:59.999. */
    @Test
    public void fractionalHoursRoundToWholeMilliseconds() {
        TimeSpan ts = TimeSpan.FromHours(Double.parseDouble("1.15"));
        assertEquals(4140000L, ts.TotalMilliseconds());
        assertEquals(9, ts.Minutes());
    }
}
