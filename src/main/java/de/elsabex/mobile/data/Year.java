/*
 * Adds up months into year totals by summing each month's own figures. Worked time and overtime
 * leave out months whose first day lies after today, and the other totals take every month.
 */
package de.elsabex.mobile.data;

import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.util.Date;
import java.util.List;

public class Year extends BaseWorkload {
	public List<Month> mMonths;

	public Year(List<Month> months) {
		this.mMonths = months;
	}

	/**
	 * Asks the months in list order and returns the first non-null hit, or null if no month holds
	 * the date.
	 */
	public Day getDayOfYear(Date dateOfAnyDayInYear) {
		Day result = null;

		for (Month m : this.mMonths) {
			result = m.getDayOfMonth(dateOfAnyDayInYear);
			if (result != null) {
				break;
			}
		}

		return result;
	}

	@Override
	public TimeSpan getWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Month m : this.mMonths) {
			// A month's start is read as its first week's first day, so every month needs at least
			// one week with one day or this throws.
			if (DisplayHelper.isAfterToday(m.mWeeks.get(0).mDays.get(0).mDate)) {
				continue;
			}
			result = result.Add(m.getWorktime());
		}

		return result;
	}

	@Override
	public TimeSpan getOvertime() {
		TimeSpan result = TimeSpan.Zero;
		for (Month m : this.mMonths) {
			if (DisplayHelper.isAfterToday(m.mWeeks.get(0).mDays.get(0).mDate)) {
				continue;
			}
			result = result.Add(m.getOvertime());
		}

		return result;
	}

	@Override
	public TimeSpan getTargetWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Month m : this.mMonths) {
			result = result.Add(m.getTargetWorktime());
		}
		return result;
	}

	@Override
	public TimeSpan getNotificationWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Month m : this.mMonths) {
			result = result.Add(m.getNotificationWorktime());
		}
		return result;
	}

	@Override
	public TimeSpan getMaxWorktime() {
		TimeSpan result = TimeSpan.Zero;
		for (Month m : this.mMonths) {
			result = result.Add(m.getMaxWorktime());
		}
		return result;
	}

}
