package de.elsabex.mobile.service;

import android.content.Context;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Excel writer for the Export functionality.
 */
public class XlsWriter 
{
	Context mContext;
	
	WritableCellFormat mCellDateFormat;
	WritableCellFormat mCellTimeFormat;

	/**
	 * Constructor, set up format for dates and times
	 * @param context
	 */
	public XlsWriter(Context context)
	{
		mContext = context;
		
		// Date and time cell formats follow the device locale's short style, so the sheet matches
		// the app's display. The pattern keeps the standard letters, which jxl and Excel read.
		SimpleDateFormat simpleFormatter = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		jxl.write.DateFormat format = new jxl.write.DateFormat(simpleFormatter.toPattern());
		mCellDateFormat = new WritableCellFormat(format);

		simpleFormatter = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		format = new jxl.write.DateFormat(simpleFormatter.toPattern());
		mCellTimeFormat = new WritableCellFormat(format);
	}
	
	/**
	 * Write to the given stream.
	 * 
	 * @param stream
	 * @param listDays
	 * @throws IOException
	 * @throws WriteException
	 */
	public void writeToStream(OutputStream stream, List<Day> listDays)
			throws IOException, WriteException 
	{
		// Create workbook and worksheet
		WritableWorkbook workBook = Workbook.createWorkbook(stream);
		workBook.createSheet("Export", 0);
		WritableSheet excelSheet = workBook.getSheet(0);

		// Write contents
		writeHeader(excelSheet);		
		writeContent(excelSheet, listDays);

		// Write and close
		workBook.write();
		workBook.close();
	}

	/**
	 * Column headers
	 * 
	 * @param sheet
	 * @throws WriteException
	 */
	private void writeHeader(WritableSheet sheet) throws WriteException 
	{
		// Fourteen headers in column order 0 to 13. writeContent writes values in the same order,
		// so both must change together.
		String[] headerValues = {
			mContext.getString(R.string.export_header_date),
			mContext.getString(R.string.export_header_arrival),
			mContext.getString(R.string.export_header_leaving),
			mContext.getString(R.string.export_header_absence) + " " + mContext.getString(R.string.export_header_day_from), 
			mContext.getString(R.string.export_header_absence) + " " + mContext.getString(R.string.export_header_day_to), 
			mContext.getString(R.string.export_header_target_workingtime), 
			mContext.getString(R.string.export_header_workbreak), 
			mContext.getString(R.string.export_header_dayverification),
			mContext.getString(R.string.export_header_detected_worktime),
			mContext.getString(R.string.export_header_detected_workbreak),
			mContext.getString(R.string.export_header_worktime),
			mContext.getString(R.string.export_header_flextime),
			mContext.getString(R.string.export_header_presence),
			mContext.getString(R.string.export_header_notes)
		};

		// Create a format for the workbook
		WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat headerFormat = new WritableCellFormat(headerFont);

		// Header
		for (int column = 0; column < headerValues.length; column++) 
		{
			Label label = new Label(column, 0, headerValues[column],
					headerFormat);
			sheet.addCell(label);
		}
	}

	/**
	 * Column values for the given days.
	 * 
	 * @param sheet
	 * @param listDays
	 */
	private void writeContent(WritableSheet sheet, List<Day> listDays) throws WriteException 
	{
		// Row 0 holds the headers.
		int row = 1;
		for (Day day : listDays) 
		{
			int column = 0;
			
			// Column values
			writeDate(sheet, column++, row, day.mDate); 
			writeTime(sheet, column++, row, day.getArrivalTime());
			writeTime(sheet, column++, row, day.getLeavingTime());
			writeTime(sheet, column++, row, day.mAbsenceStart); 
			writeTime(sheet, column++, row, day.mAbsenceEnd);
			writeText(sheet, column++, row, day.mWorkingHours.toString());
			writeText(sheet, column++, row, day.mWorkBreak.toString());
			
			String verificationString;
			switch (day.mDayVerification)
			{
			case ArrivalVerified:
				verificationString = mContext.getResources().getString(R.string.label_arrival);
				break;
			case LeavingVerified:
				verificationString = mContext.getResources().getString(R.string.label_leaving);
				break;
			case Verified:
				verificationString = mContext.getResources().getString(R.string.export_dayverified);
				break;
			default:
				verificationString = mContext.getResources().getString(R.string.default_novalue);
			}
			writeText(sheet, column++, row, verificationString); 

			writeText(sheet, column++, row, day.mDetectedWorkingHours.toString());
			writeText(sheet, column++, row, day.mDetectedWorkBreak.toString());
			writeText(sheet, column++, row, day.getEffectiveWorkingHours().toString());
			writeText(sheet, column++, row, day.getFlextime().toString());
			// The presence entries array is indexed by enum ordinal, so its order must match the
			// order of the enum constants.
			writeText(sheet, column++, row, mContext.getResources().getStringArray(R.array.day_presence_entries)[day.mDayPresence.ordinal()]);
			writeText(sheet, column++, row, day.mNotes);
			row++;
			
			// If we had more than one time record, show them in the following rows
			if (day.mTimeRecords.size() > 1)
			{
				for (int index = 0; index < day.mTimeRecords.size(); index++)
				{
					TimeRecord timeRecord = day.mTimeRecords.get(index);
					// Detail rows leave column 0 (date) empty and start at the arrival column.
					column = 1;

					writeTime(sheet, column++, row, timeRecord.mArrivalTime);
					writeTime(sheet, column++, row, timeRecord.mLeavingTime);

					// Absence between previous and current time record
					if (index > 0)
					{
						// Columns 3 and 4 are absence from/to. The gap runs from the previous
						// record's leaving time to this record's arrival time.
						column = 3;
						writeTime(sheet, column++, row, day.mTimeRecords.get(index-1).mLeavingTime); 
						writeTime(sheet, column++, row, timeRecord.mArrivalTime);
					}
					
					// Working hours of this time record
					column = 10;
					// Duration in milliseconds, e.g. 08:00 to 12:30 gives 16,200,000 ms, which is
					// 4.5 hours.
					TimeSpan workingHours = TimeSpan.FromMilliseconds(timeRecord.mLeavingTime.getTime() - timeRecord.mArrivalTime.getTime());
					writeText(sheet, column++, row, workingHours.toString());

					row++;
				}
			}			
		}
	}

	/**
	 * Write a Date to the given location.
	 * 
	 * @throws WriteException
	 */
	private void writeDate(WritableSheet sheet, int column, int row, Date cellContent)
			throws WriteException 
	{
		// Only dates strictly after the epoch are written as dates. The epoch itself and earlier
		// dates show the no-value text, and a null date would throw.
		if (cellContent.after(new Date(0)))
		{
			DateTime dateCell = new DateTime(column, row, cellContent, mCellDateFormat);
	        sheet.addCell(dateCell);
		} else {
			Label defaultCell = new Label(column, row, mContext.getResources().getString(R.string.default_novalue));
			sheet.addCell(defaultCell);			
		}
 	}

	/**
	 * Write a time to the given location.
	 * 
	 * @throws WriteException
	 */
	private void writeTime(WritableSheet sheet, int column, int row, Date cellContent)
			throws WriteException 
	{
		// Same rule as writeDate. Only the cell format differs.
		if (cellContent.after(new Date(0)))
		{
			DateTime timeCell = new DateTime(column, row, cellContent, mCellTimeFormat);
	        sheet.addCell(timeCell);
		} else {
			Label defaultCell = new Label(column, row, mContext.getResources().getString(R.string.default_novalue));
			sheet.addCell(defaultCell);			
		}
 	}

	/**
	 * Write a text to the given location.
	 * 
	 * @throws WriteException
	 */
	private void writeText(WritableSheet sheet, int column, int row, String cellContent)
			throws WriteException 
	{
		Label textCell = new Label(column, row, cellContent);
		sheet.addCell(textCell);
	}
}
