/*
 * Round-trips two stored days through CSVParser. It writes every stored day, checks the version
 * row and the derived second columns of the first day's row, then reads the text back and compares
 * the fields.
 */
package de.elsabex.mobile.service;

import de.elsabex.mobile.data.DataManager;
import de.elsabex.mobile.data.DataTestBase;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeSpan;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CSVParserTest extends DataTestBase {
    @Test
    public void writtenRowsReadBackToTheSameDays() {
        DataManager dm = new DataManager(mContext);
        Day day = work(dm.getDay(date(2023, 6, 12)), Presence.InTheOffice, 800, 1200, 1230, 1700);
        // A comma and quotes in the note check that field quoting survives the round trip.
        day.mNotes = "a, \"quoted\" note";
        // 1,234,567 ms is 20 min 34.567 s, and the read-back value keeps only 00:20:34.
        day.mDetectedWorkBreak = TimeSpan.FromMilliseconds(1234567L);
        dm.storeDays(Arrays.asList(day, work(dm.getDay(date(2023, 6, 13)), Presence.Sick)));

        StringWriter out = new StringWriter();
        new CSVParser().writeToWriter(out, dm.getAllStoredDays());
        String[] rows = out.toString().split("\n");
        // One version row plus one row per stored day.
        assertEquals(3, rows.length);
        assertEquals("\"VERSION\",\"12\"", rows[0]);
        // effective hours and flextime in seconds: 7:45 and +0:45
        assertTrue(rows[1].contains(",\"27900\",\"2700\","));

        List<Day> read = new CSVParser().readFromReader(new StringReader(out.toString()));
        assertEquals(2, read.size());
        Day first = read.get(0);
        assertEquals(day.mDate, first.mDate);
        assertEquals(Presence.InTheOffice, first.mDayPresence);
        assertEquals(day.mNotes, first.mNotes);
        assertEquals(2, first.mTimeRecords.size());
        assertEquals(at(day.mDate, 1230), first.mTimeRecords.get(1).mArrivalTime);
        assertEquals(at(day.mDate, 1700), first.getLeavingTime());
        // The records add up to 4:00 + 4:30 = 8:30, so 7:45 effective is 45 minutes less, and
        // against the 7:00 target that leaves +0:45.
        assertSpan("07:00:00", first.mWorkingHours);
        // whole seconds only
        assertSpan("00:20:34", first.mDetectedWorkBreak);
        assertSpan("07:45:00", first.getEffectiveWorkingHours());
        assertEquals(Presence.Sick, read.get(1).mDayPresence);
        // The sick day has no records, yet its effective hours equal the 07:00:00 target.
        assertSpan("07:00:00", read.get(1).getEffectiveWorkingHours());
    }
}
