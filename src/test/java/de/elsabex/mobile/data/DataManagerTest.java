/*
 * Checks that DataManager stores days and reads them back, builds week, month and year views, and
 * computes effective hours, flextime, overtime and statistics. Days are built with the
 * DataTestBase helpers in Berlin time with the German locale, stored, then fetched again, so each
 * assertion covers both storage and calculation. Expected spans are traced from a 7 h daily target
 * and a 45 min break.
 */
package de.elsabex.mobile.data;

import de.elsabex.mobile.preferences.PreferenceProvider;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class DataManagerTest extends DataTestBase {
    @Test
    public void storesDayWithTimeRecordsAndReadsItBack() {
        DataManager dm = new DataManager(mContext);
        Date date = date(2023, 6, 14);
        Day day = work(dm.getDay(date), Presence.InTheOffice, 800, 1200, 1230, 1700);
        day.mNotes = "dentist";
        day.mDetectedWorkBreak = TimeSpan.FromTicks(123456789L);
        dm.storeDay(day);

        // Reading at 10:00 of the same day must find the stored day, so lookup goes by day, not by
        // exact instant.
        Day read = dm.getDay(at(date, 1000));
        assertEquals(Presence.InTheOffice, read.mDayPresence);
        assertEquals("dentist", read.mNotes);
        assertEquals(2, read.mTimeRecords.size());
        assertEquals(at(date, 1230), read.mTimeRecords.get(1).mArrivalTime);
        assertEquals(at(date, 1700), read.getLeavingTime());
        // The detected break keeps its exact tick count through storage.
        assertEquals(123456789L, read.mDetectedWorkBreak.Ticks());
        // 9 h span less 30 min interrupt less the 45 min default break
        assertSpan("07:45:00", read.getEffectiveWorkingHours());
        // 7:45 against the 7:00 target gives +0:45.
        assertSpan("00:45:00", read.getFlextime());
    }

    @Test
    public void buildsWeekMonthAndYearWithWorkAndOvertime() {
        DataManager dm = new DataManager(mContext);
        dm.storeDays(Arrays.asList(
                work(dm.getDay(date(2023, 6, 12)), Presence.InTheOffice, 800, 1600),   // 7:15, +0:15
                work(dm.getDay(date(2023, 6, 13)), Presence.InTheOffice, 800, 1745),   // 9:00, +2:00
                work(dm.getDay(date(2023, 6, 14)), Presence.Vacation),                 // 7:00, 0
                work(dm.getDay(date(2023, 6, 15)), Presence.Flextime)));               // 0, -7:00

        // June 14, 2023 is a Wednesday; with the German locale the week starts on Monday the 12th.
        Week week = dm.getWeek(date(2023, 6, 14));
        assertEquals(date(2023, 6, 12), week.mDays.get(0).mDate);
        // Worktime is 7:15 + 9:00 + 7:00 + 0 = 23:15; overtime is 0:15 + 2:00 + 0 − 7:00 = −4:45.
        assertSpan("23:15:00", week.getWorktime());
        assertSpan("-04:45:00", week.getOvertime());
        // 49 h is seven days of 7 h, so the target counts every day of the week, not just the
        // stored ones.
        assertSpan("49:00:00", week.getTargetWorktime());

        Month month = dm.getMonth(date(2023, 6, 1));
        // June 2023 begins on a Thursday, so the Monday-based weeks starting May 29, June 5, 12,
        // 19 and 26 make five.
        assertEquals(5, month.mWeeks.size());
        assertSpan("23:15:00", month.getWorktime());
        assertSpan("-04:45:00", month.getOvertime());
        // Workload is worked hours over target in percent: 23.25 h over 210 h, which is 30 days of
        // 7 h.
        assertEquals(23.25 * 100 / 210, month.getWorkload(), 1e-9);

        Year year = dm.getYear(date(2023, 2, 1));
        assertEquals(12, year.mMonths.size());
        assertSpan("23:15:00", year.getWorktime());
        assertSpan("-04:45:00", year.getOvertime());
        // 2555 h is 365 days of 7 h.
        assertSpan("2555:00:00", year.getTargetWorktime());
    }

    @Test
    public void flextimeWithFlatBreakAndIgnoredInterrupts() {
        DataManager dm = new DataManager(mContext);
        // 8:00–11:00 and 11:30–15:00 give 6:30 worked, with a 30 min interrupt.
        dm.storeDay(work(dm.getDay(date(2023, 6, 16)), Presence.InTheOffice, 800, 1100, 1130, 1500));
        Day day = dm.getDay(date(2023, 6, 16));
        // 6:30 worked: only the 30 min beyond six hours are deducted
        assertSpan("06:00:00", day.getEffectiveWorkingHours());
        assertSpan("-01:00:00", day.getFlextime());

        // The same Day object gives new results once the preference changes; a flat deduction
        // takes the full 45 min, so 6:30 − 0:45 = 5:45, which is 1:15 short of 7:00.
        PreferenceProvider.storePreference(PreferenceProvider.FLAT_BREAK_DEDUCTION, true);
        assertSpan("05:45:00", day.getEffectiveWorkingHours());
        assertSpan("-01:15:00", day.getFlextime());

        // the interrupt counts as work: 7:00 less the break
        PreferenceProvider.storePreference(PreferenceProvider.FLAT_BREAK_DEDUCTION, false);
        PreferenceProvider.storePreference(PreferenceProvider.IGNORE_DAY_INTERRUPTS, true);
        assertSpan("06:15:00", day.getEffectiveWorkingHours());
        assertSpan("-00:45:00", day.getFlextime());
    }

    @Test
    public void yearStatistics() {
        DataManager dm = new DataManager(mContext);
        // Arrivals 8:00, 7:30 and 9:00 and leavings 16:30, 17:00 and 15:00 give the asserted
        // extremes and means. Vacation counts as one vacation day and HalfDayOff as half of one,
        // hence 1.5.
        dm.storeDays(Arrays.asList(
                work(dm.getDay(date(2023, 6, 12)), Presence.InTheOffice, 800, 1630),
                work(dm.getDay(date(2023, 6, 13)), Presence.InTheOffice, 730, 1700),
                work(dm.getDay(date(2023, 6, 14)), Presence.EarlyShift, 900, 1500),
                work(dm.getDay(date(2023, 6, 15)), Presence.Vacation),
                work(dm.getDay(date(2023, 6, 16)), Presence.Sick),
                work(dm.getDay(date(2023, 7, 3)), Presence.HalfDayOff)));

        // Any date in 2023 selects that year.
        YearStatistics stats = dm.getStatistics(date(2023, 3, 1));
        assertEquals("07:30 09:00 08:10", String.format("%tR %tR %tR",
                stats.mEarliestArrivalTime, stats.mLatestArrivalTime, stats.mMeanArrivalTime));
        assertEquals("15:00 17:00 16:10", String.format("%tR %tR %tR",
                stats.mEarliestLeavingTime, stats.mLatestLeavingTime, stats.mMeanLeavingTime));
        assertEquals(2, stats.mDaysPresent);
        assertEquals(1, stats.mDaysPresentEarlyShift);
        assertEquals(1, stats.mDaysAbsenceSick);
        assertEquals(1.5f, stats.mDaysAbsenceVacation, 0f);
        // June: 110.7 %, 125 %, 85.7 %, 100 %, 100 % -> 104.29 rounded up; July: half day 50 %
        assertEquals(104.3, stats.mWorkloads[5], 1e-9);
        // July holds only the half day, so its workload is 50 %; January has no days and gives 0.
        assertEquals(50.0, stats.mWorkloads[6], 1e-9);
        assertEquals(0.0, stats.mWorkloads[0], 1e-9);
    }

    @Test
    public void latestLeavingWestOfUtc() {
        // the epoch is 19:00 in New York, later than both leaving times; restored in restoreDefaults
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DataManager dm = new DataManager(mContext);
        dm.storeDays(Arrays.asList(
                work(dm.getDay(date(2023, 6, 12)), Presence.InTheOffice, 800, 1630),
                work(dm.getDay(date(2023, 6, 13)), Presence.InTheOffice, 730, 1700)));

        YearStatistics stats = dm.getStatistics(date(2023, 3, 1));
        // Both are checked in New York local time.
        assertEquals("16:30 17:00", String.format("%tR %tR",
                stats.mEarliestLeavingTime, stats.mLatestLeavingTime));
    }
}
