/*
 * Tracks today's working time and derives leaving times, remaining hours and totals for the
 * service. Arrival and leaving calls change the shared today Day held by DataManager and store it
 * at once. The leaving-time and remaining-hour getters combine that Day with limits cached by
 * readSettings. Totals come from a Statistics built by ReadAsyncTask; the constructor, invalidate
 * and preference changes start a rebuild, and the service is notified when it finishes.
 * Throughout, a Date(0) (the epoch) means a time is not yet set.
 */
package de.elsabex.mobile.service;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import de.elsabex.mobile.data.DataManager;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;
import de.elsabex.mobile.data.Statistics;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Time implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	/**
	 * Limits read from preferences by readSettings; week and month targets are computed sums, not
	 * preference values.
	 */
	private TimeSpan	mInitialFlextime;
	private TimeSpan mMaxWorktime;
	private TimeSpan mWeekWorktime;
	private TimeSpan mMonthWorktime;
	private TimeSpan mMaxWorktimeReminder;
	private Statistics mStatistics;
	/**
	 * True from onPreExecute until an onPostExecute finds the statistics built; a read finishing
	 * after a newer one has started leaves it set. While it is set, mStatistics may be null, so the
	 * totals report zero or Zero.
	 */
	private boolean mAsynceReadInProgressFlag;

	private DataManager mDataManager;
    
    public Time(DataManager dataManager)
    {
		mDataManager = dataManager;
		// Runs last so readSettings can read the current week and month from mDataManager.
		this.invalidate();
    }
    
    public void invalidate()
    {
    	readSettings();
    	(new ReadAsyncTask()).execute();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	// This key refreshes today's working hours and break for today's date and stores the day,
    	// but starts no statistics rebuild.
    	if(key.equals("timesettings"))
    	{
    		this.readSettings();
    		
    		// update todays working hours in case changed
    		mDataManager.mToday.mWorkingHours = PreferenceProvider.getWorkingHours(mDataManager.mToday.mDate);
    		mDataManager.mToday.mWorkBreak = PreferenceProvider.getWorkBreak(mDataManager.mToday.mDate);
    		mDataManager.storeDay(mDataManager.mToday);
    	}

    	if(key.equals("timesettings_max_worktime") || key.equals("timesettings_initial_flextime"))
    	{
    		this.readSettings();
    		// invalidate reads the settings again and then rebuilds statistics, so changed limits
    		// reach the totals.
    		this.invalidate();
    	}
    	
		if(key.equals("vacationsettings_vacation") || key.equals("vacationsettings_carryover")
				|| key.equals("vacationsettings_shift_carryover") || key.equals("vacationsettings_shift_addextra"))
		{
			this.invalidate();
		}
	}
	
	public void setTodaysArrivalTime(Date date)
	{
    	Log.d("ElsaBexService.Time", String.format("setTodaysArrivalTime at: %tT", date));
		
		// set arrival time of today if not already set
		if(mDataManager.mToday.mArrivalTime.equals(new Date(0)))
		{
			mDataManager.mToday.mArrivalTime = date;
			
			// if the presence is not yet defined
			if(Presence.Undefined == mDataManager.mToday.mDayPresence)
			{
				// fill presence type depending on work day
				if(mDataManager.mToday.mIsWorkday)
					mDataManager.mToday.mDayPresence = Presence.InTheOffice;
				else
					// it's an extra working day
					mDataManager.mToday.mDayPresence = Presence.ExtraWork;
			}
		}
		
		// Each arrival opens a record whose epoch leaving time marks it as open until
		// setTodaysLeavingTime closes it.
		mDataManager.mToday.mTimeRecords.add(new TimeRecord(date, new Date(0)));
		mDataManager.storeDay(mDataManager.mToday);
	}

	public void setTodaysLeavingTime(Date date)
	{
    	Log.d("ElsaBexService.Time", String.format("setTodaysLeavingTime at: %tT", date));
    	
		// Each call overwrites the day's leaving time, so it holds the latest departure; only the
		// last record is closed, and an empty list is left alone.
		mDataManager.mToday.mLeavingTime = date;
		
		if(mDataManager.mToday.mTimeRecords.size() > 0)
			mDataManager.mToday.mTimeRecords.get(mDataManager.mToday.mTimeRecords.size() - 1).mLeavingTime = date;
		
		mDataManager.storeDay(mDataManager.mToday);
	}
	
	public Date getTodaysEarliestLeavingTime()
	{
		Log.d("ElsaBexService.Time", String.format("getTodaysEarliestLeavingTime for date: %tD", mDataManager.mToday.mDate));
		
		// With no arrival the epoch is returned. For example, arrival 08:00 with 8h work, 0:30
		// break and no interrupt gives 16:30.
		Date date = new Date(0);
		if(mDataManager.mToday.getArrivalTime().after(new Date(0)))
			date.setTime(mDataManager.mToday.getArrivalTime().getTime() + getTimeToWork().TotalMilliseconds());
		return date;
	}
	
	public Date getTodaysLatestLeavingTime()
	{
		Log.d("ElsaBexService.Time", String.format("getTodaysLatestLeavingTime for date: %tD", mDataManager.mToday.mDate));
		
		// Uses getMaxWorktime, so 10h max plus a 0:30 break after an 08:00 arrival gives 18:30.
		Date date = new Date(0);
		if(mDataManager.mToday.getArrivalTime().after(new Date(0)))
			date.setTime(mDataManager.mToday.getArrivalTime().getTime() + getMaxWorktime().TotalMilliseconds());		
		return date;
	}
	
	public TimeSpan getTodaysElapsedTime()
	{
		Log.d("ElsaBexService.Time", String.format("getTodaysElapsedTime for date: %tD", mDataManager.mToday.mDate));
		
		TimeSpan timeSpan = TimeSpan.Zero;
		if(mDataManager.mToday.getArrivalTime().after(new Date(0)))
		{
			long tempMillis = 0;
			// Measures from first arrival to the day's leaving time, or to now while no leaving
			// time is set. For example, arrival 08:00 with no leaving time at 12:15 gives 4:15.
			if(mDataManager.mToday.getLeavingTime().after(new Date(0)))
				tempMillis = mDataManager.mToday.getLeavingTime().getTime() - mDataManager.mToday.getArrivalTime().getTime();
			else
				tempMillis = System.currentTimeMillis() - mDataManager.mToday.getArrivalTime().getTime();
			timeSpan = TimeSpan.FromMilliseconds(tempMillis);
		}			
		return timeSpan;
	}
	
	public TimeSpan getTodaysRemainWorkingHours()
	{
		Log.d("ElsaBexService.Time", String.format("getTodaysRemainWorkingHours for date: %tD", mDataManager.mToday.mDate));

		TimeSpan timeSpan = TimeSpan.Zero;		
		if(mDataManager.mToday.getArrivalTime().after(new Date(0)))
		{
			timeSpan = getTimeToWork().Subtract(getTodaysElapsedTime());
			// Clamped at zero once elapsed time passes the target, so callers never see negative
			// remaining time.
			if(timeSpan.LessThan(TimeSpan.Zero))
				timeSpan = TimeSpan.Zero;
		}		
		
		return timeSpan;
	}
	
	public TimeSpan getTodaysRemainTotalHours()
	{
		Log.d("ElsaBexService.Time", String.format("getTodaysRemainTotalHours for date: %tD", mDataManager.mToday.mDate));
		
		TimeSpan timeSpan = TimeSpan.Zero;
		if(mDataManager.mToday.getArrivalTime().after(new Date(0)))
		{
			timeSpan = getMaxWorktime().Subtract(getTodaysElapsedTime());
			if(timeSpan.LessThan(TimeSpan.Zero))
				timeSpan = TimeSpan.Zero;
		}
		return timeSpan;
	}
	
	/**
	 * Unlike getTodaysRemainWorkingHours there is no arrival check. Before arrival the elapsed
	 * time is Zero, so the full time to work is returned.
	 */
	public TimeSpan getRemainingWorkingHours()
	{
		// time to work incl. pause and interrupted time
		TimeSpan timeSpan = getTimeToWork().Subtract(getTodaysElapsedTime());

		if(timeSpan.LessThan(TimeSpan.Zero))
			timeSpan = TimeSpan.Zero;
		
		return timeSpan;
	}
	
	public TimeSpan getTimeToWork()
	{
		// time to work incl. pause and interrupted time
		TimeSpan timeSpan = mDataManager.mToday.mWorkingHours.Add(mDataManager.mToday.mWorkBreak).Add(mDataManager.mToday.getWorkdayInterrupt());
		
		// if it is a half day off
		if(Presence.HalfDayOff == mDataManager.mToday.mDayPresence)
			timeSpan = TimeSpan.FromMilliseconds(mDataManager.mToday.mWorkingHours.TotalMilliseconds() / 2).Add(mDataManager.mToday.getWorkdayInterrupt());
		
		return timeSpan;
	}
	
	public TimeSpan getNotificationTime()
	{
		// The span, counted like getMaxWorktime, at which the reminder falls. For example, 10:30
		// minus a 0:30 reminder gives 10:00.
		return getMaxWorktime().Subtract(getMaxWorktimeReminder());
	}
	
	public TimeSpan getMaxWorktime()
	{
		// max work time incl. pause and interrupted time
		TimeSpan timeSpan = mMaxWorktime.Add(mDataManager.mToday.mWorkBreak).Add(mDataManager.mToday.getWorkdayInterrupt());
		
		// if it is a half day off
		if(Presence.HalfDayOff == mDataManager.mToday.mDayPresence)
			timeSpan = timeSpan.Subtract(TimeSpan.FromMilliseconds(mDataManager.mToday.mWorkingHours.TotalMilliseconds() / 2));
		
		return timeSpan;
	}
	
	public TimeSpan getTotalFlextime()
	{
		TimeSpan timeSpan = TimeSpan.Zero;
		
		// only update if asynce reading has already ended
		if(mAsynceReadInProgressFlag != true)
			timeSpan = mStatistics.mTotalOvertime.Add(mDataManager.mToday.getFlextime()).Add(mInitialFlextime);
			
		return timeSpan;
	}
	
	public TimeSpan getTotalWorkingHours()
	{
		TimeSpan timeSpan = TimeSpan.Zero;

		// only update if asynce reading has already ended
		if(mAsynceReadInProgressFlag != true)
			timeSpan = mStatistics.mTotalWorktime.Add(mDataManager.mToday.getEffectiveWorkingHours());
			
		return timeSpan;
	}
	
	public TimeSpan getRemainWeekWorkingHours()
	{
		// Not clamped, so this turns negative once the week's worked time passes its target; the
		// month value below behaves the same.
		return mWeekWorktime.Subtract(mDataManager.mCurrentWeek.getWorktime());
	}
	
	public TimeSpan getRemainMonthWorkingHours()
	{
		return mMonthWorktime.Subtract(mDataManager.mCurrentMonth.getWorktime());
	}	

	public float getRemainingVacation()
	{
		float vacationDays = 0;
		
		// only update if asynce reading has already ended
		if(mAsynceReadInProgressFlag != true)
			vacationDays = mStatistics.mDaysOfRemainingVacation;
		
		return vacationDays;
	}
	
	public int getRemainingShiftOffDays()
	{
		int shiftOvertimeDaysOff = 0;
		
		// only update if asynce reading has already ended
		if(mAsynceReadInProgressFlag != true)
			shiftOvertimeDaysOff = mStatistics.mDaysOfRemainingShiftDayOff;
		
		return shiftOvertimeDaysOff;
	}

	public TimeSpan getMaxWorktimeReminder()
	{
		return this.mMaxWorktimeReminder;
	}

	/**
	 * Averages workload over days up to today, skipping days whose workload is not positive. For
	 * example, 0.8, 0.0 and 1.2 give 1.0; an empty list gives 0.0.
	 */
	static public double calculateMeanWorkload(List<Day> allDays)
	{
		double meanWorkload = 0.0;
		double accumulatedWorkload = 0;
		int daysConsidered = 0;

		Calendar temporaryCalendar = Calendar.getInstance();
		temporaryCalendar.set(Calendar.HOUR_OF_DAY, 0);
		temporaryCalendar.set(Calendar.MINUTE, 0);
		temporaryCalendar.set(Calendar.SECOND, 0);
		temporaryCalendar.set(Calendar.MILLISECOND, 0);
		Date today = temporaryCalendar.getTime();
		
		for (Day day : allDays)
		{
			// Days dated after today's midnight are skipped, so future days planned ahead do not
			// lower the mean.
			if(!day.mDate.after(today))
			{
				final double workload = day.getWorkload();
				if(workload > 0.0)
				{
					accumulatedWorkload += workload;
					daysConsidered++;
				}
			}
		}
		
		if(daysConsidered > 0)
			meanWorkload = accumulatedWorkload / daysConsidered;
		
		return meanWorkload;
	}

	private void readSettings()
	{
		mMaxWorktime = PreferenceProvider.getMaxWorktime();
		mInitialFlextime = PreferenceProvider.getInitialFlextime();
		mMaxWorktimeReminder = PreferenceProvider.getMaxWorkNearlyReachedReminder();
		// Week target: full hours for each workday, half on a half day off, nothing for Flextime,
		// OutOfOffice or ShiftDayOff. For example, five 8h workdays with one half day off and one
		// flextime day give 3 × 8h + 4h = 28h.
		mWeekWorktime = TimeSpan.Zero;

		for (Day day : mDataManager.mCurrentWeek.mDays)
		{
			if(day.mIsWorkday)
			{
				switch (day.mDayPresence)
				{
					// half day off counts half the working hours
					case HalfDayOff:
						mWeekWorktime = mWeekWorktime.Add(TimeSpan.FromMilliseconds(day.mWorkingHours.TotalMilliseconds() / 2));
						break;

					// these days count no working hours
					case Flextime:
					case OutOfOffice:
					case ShiftDayOff:
					break;
				
					default:
						mWeekWorktime = mWeekWorktime.Add(day.mWorkingHours);
						break;
				}
			}
		}
		
		mMonthWorktime = TimeSpan.Zero;
		// The month target follows the same presence rules over all days of the current month.
		List<Day> monthDays = mDataManager.mCurrentMonth.getAllDays();
		for (Day day : monthDays)
		{
			if(day.mIsWorkday)
			{
				switch (day.mDayPresence)
				{
					// half day off counts half the working hours
					case HalfDayOff:
						mMonthWorktime = mMonthWorktime.Add(TimeSpan.FromMilliseconds(day.mWorkingHours.TotalMilliseconds() / 2));
						break;

					// these days count no working hours
					case Flextime:
					case OutOfOffice:
					case ShiftDayOff:
					break;
				
					default:
						mMonthWorktime = mMonthWorktime.Add(day.mWorkingHours);
						break;
				}
			}
		}
	}

	/**
	 * Builds Statistics from every stored day off the main thread; onPreExecute and onPostExecute
	 * run on the main thread around it.
	 */
	private class ReadAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			mAsynceReadInProgressFlag = true;
			mStatistics = null;
			Log.d("ElsaBexService.Time", "Begin Async Reading...");
		}
	
		@Override
		protected Void doInBackground(Void... params)
		{
			// create statistics data set from all stored days
			mStatistics = new Statistics(mDataManager.getAllStoredDays());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			// Runs on the main thread, so listeners notified here see the finished statistics, or
			// zero totals while a newer read is still running.
			mAsynceReadInProgressFlag = (mStatistics == null);
			// Tells the service singleton to let its listeners refresh the totals.
			ElsaBexService.getInstance().fireAsyncReadCompletedEvent();
			Log.d("ElsaBexService.Time", "End Async Reading.");
		}
	}	
}
