package de.elsabex.mobile.data;

import android.content.Context;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.preferences.PreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Fresh preferences per test (as a new process), German week and zone, days built as the day editor does. */
@RunWith(RobolectricTestRunner.class)
public abstract class DataTestBase {
    private final TimeZone mZone = TimeZone.getDefault();
    private final Locale mLocale = Locale.getDefault();
    protected Context mContext;

    @Before
    public void setUpProcess() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Locale.setDefault(Locale.GERMANY);
        AppHarness.resetPreferences();
        mContext = RuntimeEnvironment.getApplication();
        PreferenceProvider.setContext(mContext);
        // Time's statistics are read in an AsyncTask: run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreDefaults() {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    /** Midnight of the given day, month 1-12. */
    protected static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    /** The date at hhmm, e.g. 1630. */
    protected static Date at(Date date, int hhmm) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hhmm / 100);
        cal.set(Calendar.MINUTE, hhmm % 100);
        return cal.getTime();
    }

    /** Sets presence and time records (pairs of hhmm), arrival and leaving as the app does. */
    protected static Day work(Day day, Presence presence, int... hhmm) {
        day.mDayPresence = presence;
        for (int i = 0; i + 1 < hhmm.length; i += 2) {
            day.mTimeRecords.add(new TimeRecord(at(day.mDate, hhmm[i]), at(day.mDate, hhmm[i + 1])));
        }
        if (hhmm.length > 1) {
            day.mArrivalTime = day.getArrivalTime();
            day.mLeavingTime = day.getLeavingTime();
        }
        return day;
    }

    /** Compares in the "[-]hh:mm:ss" form of TimeSpan.toString. */
    protected static void assertSpan(String expected, TimeSpan actual) {
        assertEquals(expected, actual.toString());
    }
}
