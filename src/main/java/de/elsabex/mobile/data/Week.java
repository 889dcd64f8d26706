/*
 * Models a run of days in date order and adds up their times into week totals. Worked time and
 * overtime count only days not after today. The target, notification and maximum totals run over
 * every day; the latter two add a preference-derived amount for each day whose working hours are
 * above zero. getDayOfWeek relies on the ascending order to reject dates outside the span before
 * it scans.
 */
package de.elsabex.mobile.data;

import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Week extends BaseWorkload {
	public List<Day> mDays; // Days must be ordered ascending by date

	public Week(List<Day> days) {
		this.mDays = days;
	}

	/**
	 * Dates before the first day or after the last return null at once, and an empty list throws
	 * from get(0). Inside the range, a day is found only on an exact Date match, time part
	 * included.
	 */
	public Day getDayOfWeek(Date dateOfAnyDayInWeek) {
		Day result = null;
		if (dateOfAnyDayInWeek.before(this.mDays.get(0).mDate)
				|| dateOfAnyDayInWeek.after(this.mDays
						.get(this.mDays.size() - 1).mDate)) {
			return null;
		}
		for (Day day : this.mDays) {
			if (day.mDate.equals(dateOfAnyDayInWeek)) {
				result = day;
				break;
			}

		}

		return result;
	}

	@Override
	public TimeSpan getWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Day d : this.mDays) {
			if (DisplayHelper.isAfterToday(d.mDate)) {
				continue;
			}
			result = result.Add(d.getEffectiveWorkingHours());
		}

		return result;
	}

	@Override
	public TimeSpan getOvertime() {
		TimeSpan result = TimeSpan.Zero;

		for (Day d : this.mDays) {
			if (DisplayHelper.isAfterToday(d.mDate)) {
				continue;
			}
			result = result.Add(d.getFlextime());
		}

		return result;
	}

	@Override
	public TimeSpan getTargetWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Day d : this.mDays) {
			if (d.mIsWorkday) {
				result = result.Add(d.mWorkingHours);
			}
		}
		return result;
	}

	@Override
	public TimeSpan getNotificationWorktime() {
		TimeSpan result = TimeSpan.Zero;

		for (Day d : this.mDays) {
			if (d.mWorkingHours.GreaterThan(TimeSpan.Zero)) {
				// Each such day adds the maximum worktime minus the nearly-reached reminder, so
				// 10h and 30 min give 9.5h per day.
				result = result.Add(PreferenceProvider.getMaxWorktime()
						.Subtract(
								PreferenceProvider
										.getMaxWorkNearlyReachedReminder()));
			}
		}

		return result;
	}

	@Override
	public TimeSpan getMaxWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Day d : this.mDays) {
			if (d.mWorkingHours.GreaterThan(TimeSpan.Zero)) {
				result = result.Add(PreferenceProvider.getMaxWorktime());
			}
		}
		return result;
	}
}
