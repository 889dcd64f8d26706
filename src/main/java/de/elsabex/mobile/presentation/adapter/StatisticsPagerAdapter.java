/*
 * Builds and refreshes the pages of an endlessly swipeable pager that shows statistics one
 * calendar year per page, with a Date as each page's indicator and neighbouring pages one year
 * apart. instantiateItem inflates the statistics layout and hands it to refreshViewAt.
 * refreshViewAt pulls one YearStatistics object from the activity's service and writes clock
 * times, day counters and a monthly workload bar chart into the view. The chart comes from
 * createChartView, which combines buildBarRenderer, setChartSettings and buildBarDataset.
 * Indicators are stored as their millisecond value in decimal text and parsed back the same way.
 */
package de.elsabex.mobile.presentation.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.YearStatistics;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.DigitalClock;
import de.elsabex.mobile.presentation.helper.DisplayHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Adapter class for the view pager representing the statistic data.
 *
 */
public class StatisticsPagerAdapter extends InfinitePagerAdapter<Date> {

	public StatisticsPagerAdapter(MainActivity activity, Date initValue) {
		super(activity, initValue);
	}

	@Override
	public ViewGroup instantiateItem(Date indicator) {
		ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_statistics, null);
		refreshViewAt(view, indicator);
		return view;
	}

	@Override
	public Date getNextIndicator() {
		// Moves one calendar year forward from the current page's date in the default time zone,
		// keeping month, day and time of day; a 29 February date lands on 28 February because
		// Calendar clamps the day in a non-leap year.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.YEAR, 1);
		return calendar.getTime();
	}

	@Override
	public Date getPreviousIndicator() {
		// Mirror of getNextIndicator, one year back, with the same day clamping.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getCurrentIndicator());
		calendar.add(Calendar.YEAR, -1);
		return calendar.getTime();
	}

	@Override
	public String getStringRepresentation(Date currentIndicator) {
		// The epoch-millisecond count is the whole string form, so convertToIndicator restores
		// exactly the same Date, including the time of day.
		return String.valueOf(currentIndicator.getTime());
	}

	@Override
	public Date convertToIndicator(String representation) {
		// Reads back the decimal text from getStringRepresentation; text that is not a number
		// makes Long.valueOf throw NumberFormatException.
		return new Date(Long.valueOf(representation));
	}

	@Override
	public void refreshCurrentView() {
		// Slot 1 of mPageModels is treated as the page on screen and is always redrawn first.
		refreshViewAt(mPageModels[1].getParentView(), mPageModels[1].getIndicator());
		Date currentIndicator = mPageModels[1].getIndicator();
		// If the visible page is not today's, a neighbouring cached page may still hold today, so
		// the loop redraws the first page whose indicator equals DisplayHelper.getToday().
		// Date.equals needs identical millisecond values, not just the same calendar day.
		if (!currentIndicator.equals(DisplayHelper.getToday())) {
			// Check if today view is in the pager
			for (int i = 0; i < mPageModels.length; i++) {
				if (mPageModels[i].getIndicator().equals(DisplayHelper.getToday())) {
					refreshViewAt(mPageModels[i].getParentView(), mPageModels[i].getIndicator());
					break;
				}
			}
		}
	}

	@Override
	public void refreshViewAt(View view, Date dateOfYear) {
		// The Calendar is only used to pull out the year number shown in the header.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateOfYear);

		TextView yearNumber = (TextView) view.findViewById(R.id.yearNumber);
		yearNumber.setText(Integer.toString(calendar.get(Calendar.YEAR)));

		// Every figure below comes from this single lookup, so a refresh always reflects the
		// service's current numbers for dateOfYear.
		YearStatistics statistics = mActivity.mService.getStatisticsAt(dateOfYear);

		// Earliest arrival daytime
		DigitalClock earliestArrivalClock = (DigitalClock) view.findViewById(R.id.earliestArrivalTime);
		TextView earliestArrivalDate = (TextView) view.findViewById(R.id.earliestArrivalDate);
		// A time at or before the epoch counts as "no value recorded". The clock is reset to
		// Date(0) and the date label cleared, so a view that is refreshed again does not keep a
		// previous year's text. The field must be non-null, because after() is called on it.
		if (statistics.mEarliestArrivalTime.after(new Date(0))) {
			earliestArrivalClock.setTime(statistics.mEarliestArrivalTime);
			// The short date format of the default locale shows the day on which this earliest
			// arrival happened.
			earliestArrivalDate.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(statistics.mEarliestArrivalTime));
		} else {
			earliestArrivalClock.setTime(new Date(0));
			earliestArrivalDate.setText("");
		}

		// Latest arrival daytime
		DigitalClock latestArrivalClock = (DigitalClock) view.findViewById(R.id.latestArrivalTime);
		TextView latestArrivalDate = (TextView) view.findViewById(R.id.latestArrivalDate);
		// Same "not recorded" rule as the earliest arrival block, applied to the latest arrival.
		if (statistics.mLatestArrivalTime.after(new Date(0))) {
			latestArrivalClock.setTime(statistics.mLatestArrivalTime);
			latestArrivalDate.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(statistics.mLatestArrivalTime));
		} else {
			latestArrivalClock.setTime(new Date(0));
			latestArrivalDate.setText("");
		}

		// Average arrival daytime
		DigitalClock averageArrivalTime = (DigitalClock) view.findViewById(R.id.averageArrivalTime);
		// The mean is written as is, with no epoch check.
		averageArrivalTime.setTime(statistics.mMeanArrivalTime);

		// Earliest leaving daytime
		DigitalClock earliestLeavingClock = (DigitalClock) view.findViewById(R.id.earliestLeavingTime);
		TextView earliestLeavingDate = (TextView) view.findViewById(R.id.earliestLeavingDate);
		// Same epoch rule for the earliest leaving time and its date.
		if (statistics.mEarliestLeavingTime.after(new Date(0))) {
			earliestLeavingClock.setTime(statistics.mEarliestLeavingTime);
			earliestLeavingDate.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(statistics.mEarliestLeavingTime));
		} else {
			earliestLeavingClock.setTime(new Date(0));
			earliestLeavingDate.setText("");
		}

		// Latest leaving daytime
		DigitalClock latestLeavingClock = (DigitalClock) view.findViewById(R.id.latestLeavingTime);
		TextView latestLeavingDate = (TextView) view.findViewById(R.id.latestLeavingDate);
		// Same epoch rule for the latest leaving time and its date.
		if (statistics.mLatestLeavingTime.after(new Date(0))) {
			latestLeavingClock.setTime(statistics.mLatestLeavingTime);
			latestLeavingDate.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(statistics.mLatestLeavingTime));
		} else {
			latestLeavingClock.setTime(new Date(0));
			latestLeavingDate.setText("");
		}

		// Average leaving daytime
		DigitalClock averageLeavingTime = (DigitalClock) view.findViewById(R.id.averageLeavingTime);
		// Like the arrival mean, the leaving mean is set without any epoch check.
		averageLeavingTime.setTime(statistics.mMeanLeavingTime);

		// Workloads
		List<double[]> values = new ArrayList<double[]>();
		values.add(statistics.mWorkloads);
		ViewGroup container = (ViewGroup) view.findViewById(R.id.workloadChartView);
		// Clearing the container first stops repeated refreshes of the same page from stacking
		// several charts.
		container.removeAllViews();
		container.addView(createChartView(values));

		// Days Present
		TextView daysPresent = (TextView) view.findViewById(R.id.daysPresent);
		// The count is written, then read back and suffixed with the localised days label, so 12
		// becomes "12 " followed by the label text. The same two-step pattern repeats for each
		// counter below.
		daysPresent.setText(Integer.toString(statistics.mDaysPresent));
		daysPresent.setText(String.format("%s %s", daysPresent.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Early Shift
		TextView daysPresentEarlyShift = (TextView) view.findViewById(R.id.earlyShift);
		daysPresentEarlyShift.setText(Integer.toString(statistics.mDaysPresentEarlyShift));
		daysPresentEarlyShift.setText(String.format("%s %s", daysPresentEarlyShift.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Late Shift
		TextView daysPresentLateShift = (TextView) view.findViewById(R.id.lateShift);
		daysPresentLateShift.setText(Integer.toString(statistics.mDaysPresentLateShift));
		daysPresentLateShift.setText(String.format("%s %s", daysPresentLateShift.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Night Shift
		TextView daysPresentNightShift = (TextView) view.findViewById(R.id.nightShift);
		daysPresentNightShift.setText(Integer.toString(statistics.mDaysPresentNightShift));
		daysPresentNightShift.setText(String.format("%s %s", daysPresentNightShift.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Double Shift
		TextView daysPresentDoubleShift = (TextView) view.findViewById(R.id.doubleShift);
		daysPresentDoubleShift.setText(Integer.toString(statistics.mDaysPresentDoubleShift));
		daysPresentDoubleShift.setText(String.format("%s %s", daysPresentDoubleShift.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Extra Work
		TextView daysPresentExtraWork = (TextView) view.findViewById(R.id.extraWork);
		daysPresentExtraWork.setText(Integer.toString(statistics.mDaysPresentExtraWork));
		daysPresentExtraWork.setText(String.format("%s %s", daysPresentExtraWork.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Present Total
		TextView daysPresentTotal = (TextView) view.findViewById(R.id.daysPresentTotal);
		// The total adds the present, early, late, night, double-shift and extra-work counters.
		daysPresentTotal.setText(Integer.toString(statistics.mDaysPresent + statistics.mDaysPresentEarlyShift + statistics.mDaysPresentLateShift + statistics.mDaysPresentNightShift + statistics.mDaysPresentDoubleShift + statistics.mDaysPresentExtraWork));
		// The summed integer text gets the same days-label suffix as the individual counters.
		daysPresentTotal.setText(String.format("%s %s", daysPresentTotal.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absent
		TextView daysAbsent = (TextView) view.findViewById(R.id.outOfOffice);
		daysAbsent.setText(Integer.toString(statistics.mDaysAbsent));
		daysAbsent.setText(String.format("%s %s", daysAbsent.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absence Duty Travel
		TextView daysAbsenceBusiness = (TextView) view.findViewById(R.id.business);
		daysAbsenceBusiness.setText(Integer.toString(statistics.mDaysAbsenceBusiness));
		daysAbsenceBusiness.setText(String.format("%s %s", daysAbsenceBusiness.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absence Vacation
		TextView daysAbsenceVacation = (TextView) view.findViewById(R.id.vacation);
		// Vacation goes through DisplayHelper.formatFloat, which writes the text into the view,
		// rather than through Integer.toString; the label is then appended to whatever text
		// formatFloat produced.
		DisplayHelper.formatFloat(statistics.mDaysAbsenceVacation, daysAbsenceVacation);
		daysAbsenceVacation.setText(String.format("%s %s", daysAbsenceVacation.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absence Sickness
		TextView daysAbsenceSick = (TextView) view.findViewById(R.id.sick);
		daysAbsenceSick.setText(Integer.toString(statistics.mDaysAbsenceSick));
		daysAbsenceSick.setText(String.format("%s %s", daysAbsenceSick.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absence Flextime
		TextView daysAbsenceFlextime = (TextView) view.findViewById(R.id.flextime);
		daysAbsenceFlextime.setText(Integer.toString(statistics.mDaysAbsenceFlextime));
		daysAbsenceFlextime.setText(String.format("%s %s", daysAbsenceFlextime.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Absence Shift Day Off
		TextView daysAbsenceShiftDayOff = (TextView) view.findViewById(R.id.shiftdayoff);
		daysAbsenceShiftDayOff.setText(Integer.toString(statistics.mDaysAbsenceShiftDayOff));
		daysAbsenceShiftDayOff.setText(String.format("%s %s", daysAbsenceShiftDayOff.getText(), mActivity.getResources().getString(R.string.label_days)));

		// Days Out of Office Total
		TextView daysOoOTotal = (TextView) view.findViewById(R.id.daysAbsentTotal);
		// Adds the absent, business, vacation, sick, flextime and shift-day-off counters. The
		// total goes through formatFloat like the vacation figure it includes.
		DisplayHelper.formatFloat(statistics.mDaysAbsent + statistics.mDaysAbsenceBusiness + statistics.mDaysAbsenceVacation + statistics.mDaysAbsenceSick + statistics.mDaysAbsenceFlextime + statistics.mDaysAbsenceShiftDayOff, daysOoOTotal);
		daysOoOTotal.setText(String.format("%s %s", daysOoOTotal.getText(), mActivity.getResources().getString(R.string.label_days)));
	}

	/**
	 * Returns the bar chart view for the workload values.
	 *
	 * @param values the workload values
	 *
	 * @return the bar chart view
	 */
	private GraphicalView createChartView(List<double[]> values) {
		// Titles and colours are parallel arrays with one entry per series, matching the single
		// array in values.
		String[] titles = new String[] { mActivity.getString(R.string.label_workload) };
		int[] colors = new int[] { mActivity.getResources().getColor(android.R.color.holo_blue_light) };

		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// The X range 0.5 to 12.5 gives each of the bars at x = 1..12 half a unit of room at the
		// edges. The Y range is fixed at 0 to 150, so values above 150 reach past the top of the
		// axis.
		setChartSettings(renderer, "N.A.", "N.A.", "N.A.", 0.5, 12.5, 0, 150, mActivity.getResources().getColor(R.color.secondary_text_material_light), mActivity.getResources().getColor(R.color.secondary_text_material_light));
		// Keeps the automatic numeric X labels to about one, leaving the month names added below
		// to label the bars.
		renderer.setXLabels(1);
		DateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		// Moves today's date to the first month and, on the next line, to day 1 of the current
		// year. From day 1, each add(MONTH, 1) lands on the first of the next month.
		calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		// Positions 1 to 12 get the abbreviated month name (pattern MMM) in the default locale,
		// one month further each step, matching the x values of the twelve bars.
		renderer.addXTextLabel(1, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(2, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(3, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(4, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(5, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(6, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(7, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(8, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(9, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(10, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(11, monthFormat.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 1);
		renderer.addXTextLabel(12, monthFormat.format(calendar.getTime()));

		// Turns on the value text above the bars for every series renderer that buildBarRenderer
		// created.
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
		}

		// BarChart.Type.DEFAULT draws series side by side rather than stacked.
		return ChartFactory.getBarChartView(mActivity, buildBarDataset(titles, values), renderer, BarChart.Type.DEFAULT);
	}

	/**
	 * Builds a bar multiple series dataset using the provided values.
	 *
	 * @param titles the series titles
	 * @param values the values
	 *
	 * @return the XY multiple bar dataset
	 */
	private XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
		// Series i pairs titles[i] with values.get(i), so values needs at least as many arrays as
		// there are titles; any extra arrays are ignored. toXYSeries turns the plain category
		// values into points at x = 1, 2, ... in order.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = values.get(i);
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

	/**
	 * Builds a bar multiple series renderer to use the provided colors.
	 *
	 * @param colors the series renderers colors
	 *
	 * @return the bar multiple series renderer
	 */
	private XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setBarSpacing(1);
		// Alpha 0 makes the margin area fully transparent, so its red channel has no visible
		// effect.
		renderer.setMarginsColor(Color.argb(0, 255, 0, 0));
		renderer.setXLabelsColor(mActivity.getResources().getColor(R.color.secondary_text_material_light));
		renderer.setYLabelsColor(0, mActivity.getResources().getColor(R.color.secondary_text_material_light));
		int length = colors.length;
		// Creates one series renderer per colour, in order, so series i of the dataset is drawn
		// with colors[i] and spaced 8 units from its value text.
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(colors[i]);
			r.setChartValuesSpacing(8);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 *
	 * @param renderer the renderer to set the properties to
	 * @param title the chart title
	 * @param xTitle the title for the X axis
	 * @param yTitle the title for the Y axis
	 * @param xMin the minimum value on the X axis
	 * @param xMax the maximum value on the X axis
	 * @param yMin the minimum value on the Y axis
	 * @param yMax the maximum value on the Y axis
	 * @param axesColor the axes color
	 * @param labelsColor the labels color
	 */
	private void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsPadding(2f);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		// The margins follow AChartEngine's top, left, bottom, right order.
		renderer.setMargins(new int[] { 25, 30, 5, 15 });
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		// With panning off, the fixed X and Y window set above stays in place.
		renderer.setPanEnabled(false);
		renderer.setFitLegend(true);
	}

}
