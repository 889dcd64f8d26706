/*
 * Supplies the month-grid pages of a Date-keyed infinite pager, each built from the view_calendar
 * layout. refreshViewAt fills a page with a month header and a 6×7 grid of days taken from the
 * service's Month. Next and previous step the current indicator by one calendar month, and
 * indicators round-trip as epoch-millisecond strings. Clicking a dated cell asks MainActivity to
 * navigate to that date.
 */
package de.elsabex.mobile.presentation.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Month;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.helper.DisplayHelper;
import de.elsabex.mobile.presentation.helper.MonthCalendarHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarPagerAdapter extends InfinitePagerAdapter<Date> implements View.OnClickListener
{
    public CalendarPagerAdapter(MainActivity activity, Date initValue)
    {
        super(activity, initValue);
    }
    
	@Override
    public ViewGroup instantiateItem(Date indicator)
    {
		ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_calendar, null);
		refreshViewAt(view, indicator);
		return view;
    }

    /**
     * Calendar.add clamps the day of month, so an indicator on 31 January yields the last day of
     * February.
     */
    public Date getNextIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.MONTH, 1);
	    return calendar.getTime();
    }
    
    public Date getPreviousIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.MONTH, -1);
	    return calendar.getTime();
    }
    
    /**
     * Serialises the Date as decimal epoch milliseconds; convertToIndicator parses the same form
     * back, so the pair round-trips exactly.
     */
    public String getStringRepresentation(Date currentIndicator)
    {
    	return String.valueOf(currentIndicator.getTime());
    }
    
    public Date convertToIndicator(String representation)
    {
    	return new Date(Long.valueOf(representation));
    }

	@Override
    public void refreshCurrentView()
    {
		// Redraws the middle page model first, then today's page if it is loaded in another slot;
		// the match uses Date equality with DisplayHelper.getToday(), which compares milliseconds.
		refreshViewAt(mPageModels[1].getParentView(), mPageModels[1].getIndicator());
		// if the current page is not today's, also refresh the page showing today
		Date currentIndicator = mPageModels[1].getIndicator();
		if(!currentIndicator.equals(DisplayHelper.getToday()))
		{
			for(int i=0; i<mPageModels.length; i++)
			{
				if(mPageModels[i].getIndicator().equals(DisplayHelper.getToday()))
				{
					refreshViewAt(mPageModels[i].getParentView(), mPageModels[i].getIndicator());
					break;
				}
			}
		}
    }
    
    public void refreshViewAt(View view, Date dateOfMonth)
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateOfMonth);
		// Moves to the first day of the month, so the header and the grid start from it whichever
		// day the indicator holds.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		
		TextView monthtext = (TextView) view.findViewById(R.id.month);
		// TODO rather use android.text.format.DateUtils#formatDateTime and define flags instead of specifying date format?
		DateFormat dateformat = new SimpleDateFormat("MMMM ", Locale.getDefault());
		monthtext.setText(dateformat.format(calendar.getTime()) + Integer.toString(calendar.get(Calendar.YEAR)));
		
		// rollback to first displayed day
		while( calendar.getFirstDayOfWeek() != calendar.get(Calendar.DAY_OF_WEEK) )
		{
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		Month month = mActivity.mService.getMonthAt(dateOfMonth);
		MonthCalendarHelper monthCalendarHelper = new MonthCalendarHelper(mActivity, view);
		// TODO create constants for maxWeeks and maxDaysOfWeek and set label name at this point
		final int maxWeeks = 6; // on this page
		final int maxDaysOfWeek = 7;
		
		// Always fills 42 cells, so days of the following month fill the rest of the grid.
		for(int row=0; row < maxWeeks; row++)
		{
			for(int col=0; col < maxDaysOfWeek; col++)
			{
		    	Day day = month.getDayOfMonth(calendar.getTime());
		    	// Only dates for which the month returns a Day get the click listener and the
		    	// notes, presence and verification icons; other cells get just the date, with
		    	// false and no listener.
		    	if(day != null)
		    	{
		    		monthCalendarHelper.setDate(calendar.getTime(), true, this, row, col);
		    		monthCalendarHelper.setNotesImage(DisplayHelper.getImageResource4Notes(day.mNotes), row, col);
		    		monthCalendarHelper.setPresence(DisplayHelper.getPresenceImageResource(day), row, col);
		    		monthCalendarHelper.setVerification(DisplayHelper.getImageResource4Verification(day.mDayVerification), row, col);
		    	}
		    	else
		    	{
		    		monthCalendarHelper.setDate(calendar.getTime(), false, null, row, col);
		    	}
		
		    	calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
    }

	public void onClick(View v)
    {
		// Depends on the clicked view's tag holding a Date; a view with no tag does nothing.
		Date date = (Date)v.getTag();
		if(date != null)
			mActivity.navigate(0, date);
    }
}
