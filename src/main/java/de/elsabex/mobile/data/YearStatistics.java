/*
 * Computes yearly attendance statistics from a Year once, in the constructor: day counts per
 * presence type, earliest and latest arrival and leaving times, their mean time of day, and a
 * rounded mean workload per month. One pass walks every day of every month. Extremes include all
 * days with a time set, while means and presence counts take only days dated up to today. Results
 * are left in public fields for reading.
 */
package de.elsabex.mobile.data;

import de.elsabex.mobile.service.Time;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class YearStatistics {
	public int mDaysPresentEarlyShift;
	public int mDaysPresentLateShift;
	public int mDaysPresentNightShift;
	public int mDaysPresentDoubleShift;
	public int mDaysAbsenceShiftDayOff;

	public int mDaysPresent;
	public int mDaysPresentExtraWork;
	public int mDaysAbsent;
	public int mDaysAbsenceBusiness;
	/**
	 * Float because a half day off adds 0.5.
	 */
	public float mDaysAbsenceVacation;
	public int mDaysAbsenceSick;
	public int mDaysAbsenceFlextime;

	/**
	 * The epoch date marks a time not yet found, and it stays so if no day has one.
	 */
	public Date mEarliestArrivalTime = new Date(0);
	public Date mLatestArrivalTime = new Date(0);
	public Date mMeanArrivalTime = new Date(0);
	public Date mEarliestLeavingTime = new Date(0);
	public Date mLatestLeavingTime = new Date(0);
	public Date mMeanLeavingTime = new Date(0);

	/**
	 * Indexed by the month's position in the year's list, sized for twelve entries.
	 */
	public double[] mWorkloads;

	public YearStatistics(Year year) {
		this.mWorkloads = new double[12];
		this.updateInstance(year);
	}

	private void updateInstance(Year year) {
		// Arrival or leaving times not after the epoch count as not recorded.
		Date nullTime = new Date(0);
		// Today at midnight, so a day dated today is not after it and counts as past.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Date todayWithoutTime = today.getTime();

		TimeSpan meanArrivalTime = TimeSpan.Zero;
		TimeSpan meanLeavingTime = TimeSpan.Zero;
		int countConsideredArrivals = 0;
		int countConsideredLeavings = 0;

		for (int i = 0; i < year.mMonths.size(); i++) {
			Month month = year.mMonths.get(i);
			List<Day> monthDays = month.getAllDays();
			for (Day day : monthDays) {
				if (day.getArrivalTime().after(nullTime)) {
					// The first recorded time replaces the sentinel. Later ones win only if
					// earlier or later by time of day, whatever their date.
					if (this.mEarliestArrivalTime.equals(new Date(0))) {
						this.mEarliestArrivalTime = day.getArrivalTime();
					} else if (compareTimes(day.getArrivalTime(),
							this.mEarliestArrivalTime) < 0) {
						this.mEarliestArrivalTime = day.getArrivalTime();
					}
					if (this.mLatestArrivalTime.equals(new Date(0))) {
						this.mLatestArrivalTime = day.getArrivalTime();
					} else if (compareTimes(day.getArrivalTime(),
							this.mLatestArrivalTime) > 0) {
						this.mLatestArrivalTime = day.getArrivalTime();
					}
					// Future days with a planned time still shape the extremes above but stay out
					// of the mean.
					if (!day.mDate.after(todayWithoutTime)) {
						// Only the clock part enters the sum, so 08:15:30 adds 8h 15m 30s.
						TimeSpan ts = new TimeSpan(day.getArrivalTime()
								.getHours(), day.getArrivalTime().getMinutes(),
								day.getArrivalTime().getSeconds());
						meanArrivalTime = meanArrivalTime.Add(ts);
						countConsideredArrivals++;
					}
				}
				if (day.getLeavingTime().after(nullTime)) {
					if (this.mLatestLeavingTime.equals(new Date(0))) {
						this.mLatestLeavingTime = day.getLeavingTime();
					} else if (compareTimes(day.getLeavingTime(),
							this.mLatestLeavingTime) > 0) {
						this.mLatestLeavingTime = day.getLeavingTime();
					}

					if (this.mEarliestLeavingTime.equals(new Date(0))) {
						this.mEarliestLeavingTime = day.getLeavingTime();
					} else if (compareTimes(day.getLeavingTime(),
							this.mEarliestLeavingTime) < 0) {
						this.mEarliestLeavingTime = day.getLeavingTime();
					}
					if (!day.mDate.after(todayWithoutTime)) {
						TimeSpan ts = new TimeSpan(day.getLeavingTime()
								.getHours(), day.getLeavingTime().getMinutes(),
								day.getLeavingTime().getSeconds());
						meanLeavingTime = meanLeavingTime.Add(ts);
						countConsideredLeavings++;
					}
				}

				// Presence counts cover only days up to today.
				if (day.mDate.after(todayWithoutTime)) {
					continue;
				}

				switch (day.mDayPresence) {
				case InTheOffice:
					this.mDaysPresent++;
					break;
				case EarlyShift:
					this.mDaysPresentEarlyShift++;
					break;
				case LateShift:
					this.mDaysPresentLateShift++;
					break;
				case NightShift:
					this.mDaysPresentNightShift++;
					break;
				case DoubleShift:
					this.mDaysPresentDoubleShift++;
					break;
				case ShiftDayOff:
					this.mDaysAbsenceShiftDayOff++;
					break;
				case ExtraWork:
					this.mDaysPresentExtraWork++;
					break;
				case OutOfOffice:
					this.mDaysAbsent++;
					break;
				case Business:
					this.mDaysAbsenceBusiness++;
					break;
				case Vacation:
					this.mDaysAbsenceVacation++;
					break;
				case HalfDayOff:
					this.mDaysAbsenceVacation += 0.5F;
					break;
				case Sick:
					this.mDaysAbsenceSick++;
					break;
				case Flextime:
					this.mDaysAbsenceFlextime++;
					break;
				default:
					break;
				}
			}
			// Mean workload of the month's days, rounded away from zero to one decimal: 7.32
			// becomes 7.4.
			this.mWorkloads[i] = round(Time.calculateMeanWorkload(monthDays),
					1, BigDecimal.ROUND_UP);

		}
		if (countConsideredArrivals > 0) {
			// Mean of the summed seconds: arrivals at 08:00 and 09:00 give 61200 s / 2 = 30600 s,
			// which is 08:30.
			meanArrivalTime = TimeSpan.FromSeconds(meanArrivalTime
					.TotalSeconds() / countConsideredArrivals);
			// The mean is stored as a time of day on the epoch's local date, and only its hours,
			// minutes and seconds carry meaning.
			this.mMeanArrivalTime = new Date(0);
			this.mMeanArrivalTime.setHours(meanArrivalTime.Hours());
			this.mMeanArrivalTime.setMinutes(meanArrivalTime.Minutes());
			this.mMeanArrivalTime.setSeconds(meanArrivalTime.Seconds());
		}
		if (countConsideredLeavings > 0) {
			meanLeavingTime = TimeSpan.FromSeconds(meanLeavingTime
					.TotalSeconds() / countConsideredLeavings);
			this.mMeanLeavingTime = new Date(0);
			this.mMeanLeavingTime.setHours(meanLeavingTime.Hours());
			this.mMeanLeavingTime.setMinutes(meanLeavingTime.Minutes());
			this.mMeanLeavingTime.setSeconds(meanLeavingTime.Seconds());
		}

	}

	// Compares only the time of day by moving both dates onto today's date
	private int compareTimes(Date d1, Date d2) {
		// Other fields such as milliseconds are kept, so they take part in the comparison. The
		// sign follows Calendar.compareTo.
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(d1);
		c2.setTime(d2);
		Calendar today = Calendar.getInstance();
		c1.set(Calendar.YEAR, today.get(Calendar.YEAR));
		c1.set(Calendar.MONTH, today.get(Calendar.MONTH));
		c1.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		c2.set(Calendar.YEAR, today.get(Calendar.YEAR));
		c2.set(Calendar.MONTH, today.get(Calendar.MONTH));
		c2.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		return c1.compareTo(c2);
	}

	/**
	 * BigDecimal.valueOf takes the double's shortest decimal form, so rounding starts from 7.3
	 * rather than its binary expansion. roundingMode is a BigDecimal ROUND_ constant.
	 */
	public static double round(double unrounded, int precision, int roundingMode) {
		return BigDecimal.valueOf(unrounded).setScale(precision, roundingMode).doubleValue();
	}
}
