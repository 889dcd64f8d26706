/*
 * Converts between lists of Day objects and a CSV format whose first row is a version marker and
 * whose other rows each hold one day. Writing emits the marker row and then one row per day, with
 * dates as epoch milliseconds, durations as seconds and enums as ordinals, followed by pairs of
 * time-record times. Reading rejects input whose marker is missing or older than version 12, then
 * rebuilds a Day from every row of at least 14 cells. Because enums are stored by ordinal,
 * reordering Verification or Presence changes the meaning of existing backups.
 */
package de.elsabex.mobile.service;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CSVParser {
	private static final int SUPPORTED_VERSION = 12;
	
	public List<Day> readFromReader(Reader inputReader) {
		List<Day> result = new ArrayList<Day>();
		try {
			CSVReader reader = new CSVReader(inputReader);
			List<String[]> lines = reader.readAll();
			inputReader.close();
			
			// An empty file has no version row and is rejected the same way as an outdated one.
			if (lines.size() <= 0) {
				throw new UnsupportedClassVersionError();
			}
			checkVersion(lines.get(0));
			
			// The version row is iterated too; with only 2 cells it fails the 14-cell check and is
			// skipped with a log message.
			for (String[] line : lines) {
				Day day = getDayFromParsedLine(line);
				if (day != null) {
					result.add(day);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read is reported to the caller instead of returning a partial list.
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		return result;
	}
	
	public void writeToWriter(Writer ouputWriter, List<Day> data) {
		try {
			CSVWriter writer = new CSVWriter(ouputWriter);
			writer.writeAll(getParsedLinesFromDays(data));
			// Closing the CSVWriter also flushes and closes the writer passed in, so the Drive
			// stream or file is complete before the caller commits it.
			writer.close();
		} catch (IOException e) {
			// Write failures are only printed, so callers such as BackupService see no exception
			// and report success.
			e.printStackTrace();
		}
	}
	
	/**
	 * Any parse problem, including a missing second cell or a non-numeric value, becomes
	 * UnsupportedClassVersionError. For example, a marker of "VERSION","11" is rejected, while
	 * "12" or higher is accepted.
	 */
	private void checkVersion(String[] versionLine) {
		try {
            if (Integer.parseInt(versionLine[1]) < SUPPORTED_VERSION) {
            	throw new UnsupportedClassVersionError();
            }
        } catch (Exception ex) {
        	throw new UnsupportedClassVersionError();
        }
	}
	
	private List<String[]> getParsedLinesFromDays(List<Day> data) {
		List<String[]> result = new ArrayList<String[]>(data.size());
		String[] versionArray = {"VERSION", Integer.toString(SUPPORTED_VERSION)};
		result.add(versionArray);
		for (Day day : data) {
			List<String> parsedLine = new ArrayList<String>();
			// The raw time-zone offset is added here and subtracted again on import. At UTC+1
			// (3600000 ms), a date of 1000 is written as 3601000 and read back as 1000.
			parsedLine.add(Long.toString(day.mDate.getTime() + TimeZone.getDefault().getRawOffset()));
			parsedLine.add(Long.toString(day.getArrivalTime().getTime()));
			parsedLine.add(Long.toString(day.getLeavingTime().getTime()));
			parsedLine.add(Long.toString(day.mAbsenceStart.getTime()));
			parsedLine.add(Long.toString(day.mAbsenceEnd.getTime()));
			parsedLine.add(Long.toString(day.mWorkingHours.TotalSeconds()));
			parsedLine.add(Long.toString(day.mWorkBreak.TotalSeconds()));
			parsedLine.add(Integer.toString(day.mDayVerification.ordinal()));
			parsedLine.add(Long.toString(day.mDetectedWorkingHours.TotalSeconds()));
			parsedLine.add(Long.toString(day.mDetectedWorkBreak.TotalSeconds()));
			// Cells 10 and 11 hold derived values; getDayFromParsedLine does not read them back.
			parsedLine.add(Long.toString(day.getEffectiveWorkingHours().TotalSeconds()));
			parsedLine.add(Long.toString(day.getFlextime().TotalSeconds()));
			parsedLine.add(Integer.toString(day.mDayPresence.ordinal()));
			if (day.mNotes !=  null) {
				parsedLine.add(day.mNotes);
			} else {
				parsedLine.add("");
			}
			// From cell 14 onward each time record adds two cells, arrival then leaving, which the
			// reader consumes in steps of 2.
			for (TimeRecord timeRecord : day.mTimeRecords) {
				parsedLine.add(Long.toString(timeRecord.mArrivalTime.getTime()));
				parsedLine.add(Long.toString(timeRecord.mLeavingTime.getTime()));
			}
			result.add(parsedLine.toArray(new String[parsedLine.size()]));
		}
		return result;
	}

	private Day getDayFromParsedLine(String[] line) {
		Day day = null;
		
		// Needs at least 14 cells, so the inner length check below always holds.
		if (line.length > 13) 
		{
		day = new Day(new Date(Long.parseLong(line[0]) - TimeZone.getDefault().getRawOffset()));
		
		day.mArrivalTime = new Date(Long.parseLong(line[1]));
		day.mLeavingTime = new Date(Long.parseLong(line[2]));
		day.mAbsenceStart = new Date(Long.parseLong(line[3]));
		day.mAbsenceEnd = new Date(Long.parseLong(line[4]));
		day.mWorkingHours = TimeSpan.FromSeconds(Long.parseLong(line[5]));
		day.mWorkBreak = TimeSpan.FromSeconds(Long.parseLong(line[6]));
		day.mDayVerification = Verification.values()[Integer.parseInt(line[7].trim())];
		day.mDetectedWorkingHours = TimeSpan.FromSeconds(Long.parseLong(line[8]));
		day.mDetectedWorkBreak = TimeSpan.FromSeconds(Long.parseLong(line[9]));
		// Cell 12 holds the presence ordinal, and trim allows surrounding spaces.
		day.mDayPresence = Presence.values()[Integer.parseInt(line[12].trim())];
		if (line.length > 13) {
			day.mNotes = line[13];
		}
		int startIndex = 14;
		if (line.length > startIndex) {
			// Expects an even number of cells after cell 13; for example, a row of 18 cells yields
			// the records (14,15) and (16,17).
			for (int i = startIndex; i < line.length; i+=2) {
				TimeRecord timeRecord = new TimeRecord(new Date(Long.parseLong(line[i])), new Date(Long.parseLong(line[i+1])));
				day.mTimeRecords.add(timeRecord);
			}
		}
		} else {
			Log.d("ElsaBexService.CSVParser", String.format("Warning: A line was ignored for import, because not at least 14 cells are available!"));
		}
		return day;
	}
}
