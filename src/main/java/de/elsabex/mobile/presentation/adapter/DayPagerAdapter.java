/*
 * Supplies the per-day pages of a Date-keyed infinite pager, one calendar day per step.
 * refreshViewAt reads the Day from MainActivity's service and fills the view_day layout: weekday,
 * date and month labels, verification and presence icons, one arrival/leaving/span line per time
 * record, then totals, notes and a workload bar. Arrival and leaving labels carry their record
 * index as a tag. onClick opens a time picker for that record, writes the chosen time back through
 * storeDay and redraws with refreshCurrentView. Tapping the presence icon hands over to
 * MainActivity.onPresenceSelected.
 */
package de.elsabex.mobile.presentation.adapter;

import android.timepicker.RadialPickerLayout;
import android.timepicker.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.TimerView;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayPagerAdapter extends InfinitePagerAdapter<Date> implements View.OnClickListener
{
    public DayPagerAdapter(MainActivity activity, Date initValue)
    {
        super(activity, initValue);
    }
    
	@Override
    public ViewGroup instantiateItem(Date indicator)
    {
		ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_day, null);
		refreshViewAt(view, indicator);
		return view;
    }
	
    /**
     * Adds one calendar day through Calendar, so across a daylight-saving change the time of day
     * is kept rather than shifting by a fixed 24 hours.
     */
    public Date getNextIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.DATE, 1);
	    return calendar.getTime();
    }
    
    public Date getPreviousIndicator()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.DATE, -1);
	    return calendar.getTime();
    }
    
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
		// Redraws the middle page model, then today's page if it sits in another slot; the match
		// is Date equality with DisplayHelper.getToday(), so an indicator at another time of day
		// does not count.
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

	protected void refreshViewAt(View view, Date dateOfDay)
    {
		final Day day = mActivity.mService.getDayAt(dateOfDay);
		
		ImageView verification_image = (ImageView) view.findViewById(R.id.verification);
		if(Verification.Verified == day.mDayVerification)
		{
			verification_image.setImageResource(R.drawable.ic_checkmark_16);
		}
		else
		{
			verification_image.setImageDrawable(null);
		}
		
		TextView dayText = (TextView) view.findViewById(R.id.day);
		TextView date = (TextView) view.findViewById(R.id.date);
		TextView month = (TextView) view.findViewById(R.id.monthinyear);
		ImageView presence = (ImageView) view.findViewById(R.id.presence);
		TextView presenceText = (TextView) view.findViewById(R.id.presencetext);

        DateFormat dayofweek_formatter = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayText.setText(dayofweek_formatter.format(day.mDate));
		DateFormat date_formatter = new SimpleDateFormat("d", Locale.getDefault());
		date.setText(date_formatter.format(day.mDate));
		DateFormat month_formatter = new SimpleDateFormat("MMMM", Locale.getDefault());
		month.setText(month_formatter.format(day.mDate));
		
		// While the service is not running, today's presence uses the inactive big icon; other
		// days, and today while it is running, use the normal big icon.
		if(DisplayHelper.isToday(day.mDate) && !mActivity.mService.isRunning())
			presence.setImageResource( DisplayHelper.getPresenceInactiveBigImageResource(day) );
		else
			presence.setImageResource( DisplayHelper.getPresenceBigImageResource(day) );
		presence.setOnClickListener(this);
		
		// The string array is indexed by enum ordinal, so day_presence_entries must list its
		// entries in the same order as Presence; an Undefined presence on a non-workday shows
		// blank.
		if( Presence.Undefined == day.mDayPresence && !day.mIsWorkday )
			presenceText.setText("");
		else
			presenceText.setText( mActivity.getResources().getStringArray(R.array.day_presence_entries)[day.mDayPresence.ordinal()] );
		
		LinearLayout arrivalLayout = (LinearLayout) view.findViewById(R.id.arrival);
		LinearLayout leavingLayout = (LinearLayout) view.findViewById(R.id.leaving);
		LinearLayout sumLayout = (LinearLayout) view.findViewById(R.id.sum);
		
		// Clears the three columns first because this method also redraws a view that was filled
		// before.
		arrivalLayout.removeAllViews();
		leavingLayout.removeAllViews();
		sumLayout.removeAllViews();
		
		final List<TimeRecord> timeRecords = day.mTimeRecords;
		
		// assure at least one time record is available
		if(timeRecords.size() == 0 && day.getArrivalTime().after(new Date(0)) && day.getLeavingTime().after(new Date(0)))
		{
			timeRecords.add(new TimeRecord(day.getArrivalTime(), day.getLeavingTime()));
		}
		
		TimeSpan worktime_sum = TimeSpan.Zero;
		
		for(int i=0; i<timeRecords.size(); i++)
		{
			TimeRecord timerecord = timeRecords.get(i);

			@SuppressWarnings("ConstantConditions")
			final TableRow row = (TableRow) View.inflate(mActivity, R.layout.day_timerecord, null);
			// Children are taken by position 0, 1 and 2 of day_timerecord and then detached below,
			// so each can be added to a column layout, since an Android view can have only one
			// parent.
			final TextView arrival = (TextView) row.getChildAt(0);
			final TextView leaving = (TextView) row.getChildAt(1);
			final TimerView span = (TimerView) row.getChildAt(2);

			// detach views
			row.removeAllViews();
			
			DisplayHelper.formatTime(this.mActivity, timerecord.mArrivalTime, arrival);
			DisplayHelper.formatTime(this.mActivity, timerecord.mLeavingTime, leaving);
			
			// A record with either time at or before the epoch, such as one with no leaving time
			// yet, gets no span and adds nothing to the sum; for example, 08:00 to 12:30 adds
			// 4:30.
			if(timerecord.mArrivalTime.after(new Date(0)) && timerecord.mLeavingTime.after(new Date(0)))
			{
				TimeSpan amount = TimeSpan.FromMilliseconds(timerecord.mLeavingTime.getTime() - timerecord.mArrivalTime.getTime());
				span.setTime(amount);
				worktime_sum = worktime_sum.Add(amount);
			}
			// The tag is the record's index in mTimeRecords, which onClick uses to pick the record
			// to edit.
			arrival.setTag(i);
			leaving.setTag(i);
			arrival.setOnClickListener(this);
			leaving.setOnClickListener(this);
			
			arrivalLayout.addView(arrival);
			leavingLayout.addView(leaving);
			sumLayout.addView(span);
		}
		
		// if running, use timer information from service about the live state of the current day
		if(DisplayHelper.isToday(day.mDate) && mActivity.mService.isRunning())
		{
			// Takes the last leaving label, which belongs to the last record; getChildAt returns
			// null when there are no records, so the block is skipped.
			TextView leavingTextView = (TextView) leavingLayout.getChildAt(leavingLayout.getChildCount()-1);
			if(leavingTextView != null && mActivity.mService.getTodaysElapsedTime().TotalMilliseconds() > 0)
			{
				// before the earliest leaving time colorize the leaving time text view
				if(System.currentTimeMillis() < mActivity.mService.getTodaysEarliestLeavingTime().getTime())
				{
					leavingTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_orange_light));
					DisplayHelper.formatTime(this.mActivity, mActivity.mService.getTodaysEarliestLeavingTime(), leavingTextView);
				}
				else
				{
					leavingTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
					DisplayHelper.formatTime(this.mActivity, mActivity.mService.getTodaysLatestLeavingTime(), leavingTextView);
				}
				
				// Removing the listener keeps this live value from opening the time picker.
				leavingTextView.setOnClickListener(null);
			}
		}
		
		// the sum row for the day (sum of multiple time records, working hours, flextime)
		@SuppressWarnings("ConstantConditions")
		final TableRow bottomRow = (TableRow) View.inflate(mActivity, R.layout.day_timerecord_sum, null);
		// Child order in day_timerecord_sum is worktime, effectiveWorktime, over/undertime (indices
		// 0, 1, 2). Keep these indices in step with the layout.
		final TimerView worktime = (TimerView) bottomRow.getChildAt(0);
		final TimerView over_undertime = (TimerView) bottomRow.getChildAt(2);
		final TimerView effectiveWorktime = (TimerView) bottomRow.getChildAt(1);
		
		// detach views
		bottomRow.removeAllViews();
		
		// The plain worktime total appears only with more than one record; with a single record
		// the span column already shows its length.
		if(day.mTimeRecords.size() > 1)
		{
			worktime.setTime(worktime_sum);
			sumLayout.addView(worktime);
		}
		
		effectiveWorktime.setTime(day.getEffectiveWorkingHours());
		// Flextime is drawn with its sign, unlike effective working hours.
		over_undertime.setTimeSigned(day.getFlextime());

		sumLayout.addView(effectiveWorktime);
		sumLayout.addView(over_undertime);
		
		// notes
		TextView notes = (TextView) view.findViewById(R.id.notes);
		notes.setText(day.mNotes);

        DisplayHelper.formatWorkloadProgress(day.getWorkload(), day.getNotificationWorkload(), day.getMaxWorkload(), (ProgressBar) view.findViewById(R.id.progressbar));
        TextView percentView = (TextView) view.findViewById(R.id.progress);
        // Uses one decimal and the default locale's number format; for example, a workload of
        // 93.46 shows as 93.5%.
        percentView.setText(String.format("%.1f%%", day.getWorkload()));
    }

	@Override
    public void onClick(View v)
    {
		switch(v.getId())
		{
			// The cases match on view id, so the arrival and leaving TextViews in day_timerecord
			// must carry R.id.arrival and R.id.leaving, and the presence image must carry
			// R.id.presence.
			case R.id.arrival:
			{
				// Fetches the Day for the current indicator at click time; the index from the tag
				// must still be valid in that Day's record list.
				final Day day = mActivity.mService.getDayAt(getCurrentIndicator());
				final int index = (Integer)v.getTag();
				final Date time = day.mTimeRecords.get(index).mArrivalTime;
				
				TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener()
				{
					public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
					{
						// Keeps the record's date and replaces only the time, zeroing seconds and
						// milliseconds; picking 16:30 gives 16:30:00.000 on the same day.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(time);
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						day.mTimeRecords.get(index).mArrivalTime = calendar.getTime();
						
						// Stores before refreshCurrentView, so the redraw, which reads the day
						// again through getDayAt, shows the new time.
						mActivity.mService.storeDay(day);
						
						refreshCurrentView();
					} 
				};
				
				// The picker opens at the record's current hour and minute, and uses 24-hour mode
				// when the device is set to it.
				TimePickerDialog dialog = TimePickerDialog
					.newInstance(onTimeSet, time.getHours(), time.getMinutes(), android.text.format.DateFormat.is24HourFormat(mActivity));
				dialog.show(mActivity.getFragmentManager(), "");
				break;
			}
			
			case R.id.leaving:
			{
				final Day day = mActivity.mService.getDayAt(getCurrentIndicator());
				final int index = (Integer)v.getTag();
				final Date time = day.mTimeRecords.get(index).mLeavingTime;
				
				TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener()
				{
					public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
					{
						Calendar calendar = Calendar.getInstance();
						// an open record has no leaving date yet: it takes the arrival's
						calendar.setTime(time.after(new Date(0)) ? time : day.mTimeRecords.get(index).mArrivalTime);
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						day.mTimeRecords.get(index).mLeavingTime = calendar.getTime();
						
						mActivity.mService.storeDay(day);
						
						refreshCurrentView();
					} 
				};
				
				TimePickerDialog dialog = TimePickerDialog
					.newInstance(onTimeSet, time.getHours(), time.getMinutes(), android.text.format.DateFormat.is24HourFormat(mActivity));
				dialog.show(mActivity.getFragmentManager(), "");
				break;
			}
			
			case R.id.presence:
				mActivity.onPresenceSelected();
				break;
		}
    }
}
