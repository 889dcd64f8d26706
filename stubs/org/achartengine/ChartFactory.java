// Stand-in: replaces org.achartengine.ChartFactory (achartengine, which no registry serves).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    /** Only plain side-by-side bars are drawn, so type is not used. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type)
    {
        return new GraphicalView(context, dataset, renderer);
    }
}
