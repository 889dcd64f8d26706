// Stand-in: replaces org.achartengine.chart.BarChart (achartengine, which no registry serves); only the
// Type passed to ChartFactory.getBarChartView. GraphicalView draws the bars.
package org.achartengine.chart;

public class BarChart
{
    public enum Type
    {
        DEFAULT
    }
}
