/*
 * Checks the totals that ElsaBexService computes in a background read after days are stored:
 * working hours and flextime, remaining vacation and shift days off, and the handling of
 * overlapping reads. Each test stores days built with DataTestBase's work helper on a freshly
 * started service, then idles the looper so the read and its result are delivered before
 * asserting.
 */
package de.elsabex.mobile.service;

import android.content.Intent;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.data.DataTestBase;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.preferences.PreferenceProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The summary panel's totals, read from the service as MainActivity does. */
public class TimeTest extends DataTestBase {
    private ElsaBexService start() {
        return AppHarness.startService(new Intent(mContext, ElsaBexService.class));
    }

    @Test
    public void totalWorkingHoursAndFlextime() {
        // Three hours of initial flextime, so 3:00 + 1:15 - 5:00 = -0:45, while the hours add up
        // to 8:15 + 2:00 = 10:15.
        PreferenceProvider.storePreference(PreferenceProvider.INITITAL_FLEXTIME, 3 * 3600000L);
        ElsaBexService service = start();
        service.storeDay(work(service.getDayAt(date(2023, 6, 12)), Presence.InTheOffice, 800, 1700)); // 8:15, +1:15
        service.storeDay(work(service.getToday(), Presence.InTheOffice, 800, 1000));                  // 2:00, -5:00
        AppHarness.idle();
        assertSpan("10:15:00", service.getTotalWorkingHours());
        assertSpan("-00:45:00", service.getTotalFlextime());
    }

    @Test
    public void remainingVacationAndShiftDaysOff() {
        PreferenceProvider.storePreference(PreferenceProvider.VACATION_CARRYOVER, 2);
        PreferenceProvider.storePreference(PreferenceProvider.SHIFT_CARRYOVER, 2);
        PreferenceProvider.storePreference(PreferenceProvider.SHIFT_ADD_EXTRA, 1);
        ElsaBexService service = start();
        List<Day> days = new ArrayList<Day>();
        // a half day off counts as present: one extra shift day off per present day
        days.add(work(service.getToday(), Presence.HalfDayOff, 800, 1000));
        // days of this year other than today; last year's vacation does not count
        Calendar cal = Calendar.getInstance();
        // Days 2 to 4 of this year, or days 350 to 352 within the first week, so the three days
        // never fall on today yet stay in this year.
        int first = cal.get(Calendar.DAY_OF_YEAR) > 7 ? 2 : 350;
        Presence[] off = { Presence.Vacation, Presence.Vacation, Presence.ShiftDayOff };
        for (int i = 0; i < off.length; i++) {
            cal.set(Calendar.DAY_OF_YEAR, first + i);
            days.add(work(service.getDayAt(cal.getTime()), off[i]));
        }
        // A vacation day from last year, which must not reduce this year's balance.
        days.add(work(service.getDayAt(date(cal.get(Calendar.YEAR) - 1, 6, 1)), Presence.Vacation));
        service.storeDays(days);
        AppHarness.idle();
        // 30 + 2 - 2.5 vacation; 2 - 1 + one per present day
        assertEquals(29.5f, service.getRemainingVacation(), 0f);
        assertEquals(2, service.getRemainingShiftOffDays());
    }

    @Test
    public void aReadFinishingAfterANewerOneStartedLeavesTheTotalsToTheNewer() {
        ElsaBexService service = start();
        Day today = work(service.getToday(), Presence.InTheOffice, 800, 1000);
        List<Runnable> reads = new ArrayList<Runnable>();
        // Collects each task's background runnable instead of running it, so the test decides when
        // each read runs.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        service.storeDay(today);
        // Runs the first read's background work; its result is not handed to the main thread until
        // the looper idles.
        reads.remove(0).run();
        // a second edit starts a new read before the first one's onPostExecute
        service.storeDay(today);
        // Idling delivers the first read's result, which is dropped because a newer read has
        // started, so the totals stay at zero.
        AppHarness.idle();
        assertSpan("00:00:00", service.getTotalWorkingHours());
        reads.remove(0).run();
        AppHarness.idle();
        // Once the second read runs, the totals show the 2:00 of 08:00 to 10:00.
        assertSpan("02:00:00", service.getTotalWorkingHours());
    }
}
