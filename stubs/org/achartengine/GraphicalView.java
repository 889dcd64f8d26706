// Stand-in: replaces org.achartengine.GraphicalView (achartengine, which no registry serves). Draws
// the dataset's series as plain side-by-side bars in the series' colours, scaled to the renderer's
// axis ranges (else to the data), with the axes, y labels, x text labels and, if asked for, the
// values on the bars.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View
{
    private static final int Y_LABEL_STEPS = 5;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Takes the dataset and renderer directly, and handles no touches. achartengine's
     * GraphicalView is built from a chart object, has that chart draw, and pans or zooms on touch
     * when the renderer enables it.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * Draws no chart title, legend or grid, and leaves the renderer's orientation unused.
     * achartengine's bar chart also draws the title and legend, and can lay the chart out
     * vertically.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        float textSize = mRenderer.getLabelsTextSize();
        int[] margins = mRenderer.getMargins();
        // Room for the x labels is kept below the bottom margin.
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2] - textSize * 1.5f;

        mPaint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), top, mPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), mPaint);
        canvas.drawRect(0, top, left, bottom, mPaint);
        canvas.drawRect(right, top, getWidth(), bottom, mPaint);

        // Ranges not set on the renderer follow the data; y then includes 0.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = 0, yMax = 0;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int k = 0; k < series.getItemCount(); k++) {
                xMin = Math.min(xMin, series.getX(k) - 0.5);
                xMax = Math.max(xMax, series.getX(k) + 0.5);
                yMin = Math.min(yMin, series.getY(k));
                yMax = Math.max(yMax, series.getY(k));
            }
        }
        xMin = Double.isNaN(mRenderer.getXAxisMin()) ? xMin : mRenderer.getXAxisMin();
        xMax = Double.isNaN(mRenderer.getXAxisMax()) ? xMax : mRenderer.getXAxisMax();
        yMin = Double.isNaN(mRenderer.getYAxisMin()) ? yMin : mRenderer.getYAxisMin();
        yMax = Double.isNaN(mRenderer.getYAxisMax()) ? yMax : mRenderer.getYAxisMax();
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);

        mPaint.setTextSize(textSize);
        mPaint.setColor(mRenderer.getYLabelsColor());
        mPaint.setTextAlign(mRenderer.getYLabelsAlign());
        for (int i = 0; i <= Y_LABEL_STEPS; i++) {
            double value = yMin + i * (yMax - yMin) / Y_LABEL_STEPS;
            float y = (float) (bottom - (value - yMin) * yScale);
            canvas.drawText(format(value), left - mRenderer.getYLabelsPadding(), y + textSize / 3, mPaint);
        }

        mPaint.setColor(mRenderer.getXLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= xMin && label.getKey() <= xMax) {
                float x = (float) (left + (label.getKey() - xMin) * xScale);
                canvas.drawText(label.getValue(), x, bottom + textSize * 1.2f, mPaint);
            }
        }

        // Each x slot holds one bar per series; bar spacing is the gap as a share of the bars.
        int count = mDataset.getSeriesCount();
        double groupWidth = xScale / (1 + mRenderer.getBarSpacing());
        double barWidth = groupWidth / Math.max(count, 1);
        float base = (float) (bottom - (Math.min(Math.max(0, yMin), yMax) - yMin) * yScale);
        for (int s = 0; s < count && s < mRenderer.getSeriesRendererCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            mPaint.setColor(seriesRenderer.getColor());
            for (int k = 0; k < series.getItemCount(); k++) {
                double x = series.getX(k);
                if (x < xMin || x > xMax) {
                    continue;
                }
                double value = Math.min(Math.max(series.getY(k), yMin), yMax);
                float barTop = (float) (bottom - (value - yMin) * yScale);
                float barLeft = (float) (left + (x - xMin) * xScale - groupWidth / 2 + s * barWidth);
                canvas.drawRect(barLeft, Math.min(barTop, base), (float) (barLeft + barWidth), Math.max(barTop, base), mPaint);
                if (seriesRenderer.isDisplayChartValues()) {
                    canvas.drawText(format(series.getY(k)), (float) (barLeft + barWidth / 2),
                            Math.min(barTop, base) - seriesRenderer.getChartValuesSpacing(), mPaint);
                }
            }
        }
    }

    private static String format(double value)
    {
        return value == Math.rint(value) ? Long.toString((long) value) : String.format("%.1f", value);
    }
}
