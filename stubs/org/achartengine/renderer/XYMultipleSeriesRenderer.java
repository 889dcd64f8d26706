// Stand-in: replaces org.achartengine.renderer.XYMultipleSeriesRenderer (achartengine, which no
// registry serves). Setters whose values GraphicalView does not draw only store them.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer
{
    /**
     * Only HORIZONTAL exists here; achartengine also has VERTICAL, which turns the chart by ninety
     * degrees.
     */
    public enum Orientation
    {
        HORIZONTAL
    }

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
    /**
     * Unset axis ends read as NaN, which GraphicalView takes as "follow the data"; achartengine
     * marks unset ends with Double.MAX_VALUE instead.
     */
    private double mXAxisMin = Double.NaN;
    private double mXAxisMax = Double.NaN;
    private double mYAxisMin = Double.NaN;
    private double mYAxisMax = Double.NaN;
    private int[] mMargins = new int[] { 20, 30, 10, 20 };
    private int mMarginsColor = Color.TRANSPARENT;
    private int mAxesColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mYLabelsPadding;
    private float mLabelsTextSize = 10;
    private double mBarSpacing;
    private Orientation mOrientation = Orientation.HORIZONTAL;
    private float mAxisTitleTextSize;
    private float mChartTitleTextSize;
    private float mLegendTextSize;
    private int mLabelsColor;
    private int mXLabels;
    private boolean mPanEnabled;
    private boolean mFitLegend;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer)
    {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount()
    {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index)
    {
        return mRenderers.get(index);
    }

    public void addXTextLabel(double x, String text)
    {
        mXTextLabels.put(x, text);
    }

    public TreeMap<Double, String> getXTextLabels()
    {
        return mXTextLabels;
    }

    public void setXAxisMin(double min)
    {
        mXAxisMin = min;
    }

    public double getXAxisMin()
    {
        return mXAxisMin;
    }

    public void setXAxisMax(double max)
    {
        mXAxisMax = max;
    }

    public double getXAxisMax()
    {
        return mXAxisMax;
    }

    public void setYAxisMin(double min)
    {
        mYAxisMin = min;
    }

    public double getYAxisMin()
    {
        return mYAxisMin;
    }

    public void setYAxisMax(double max)
    {
        mYAxisMax = max;
    }

    public double getYAxisMax()
    {
        return mYAxisMax;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins)
    {
        mMargins = margins;
    }

    public int[] getMargins()
    {
        return mMargins;
    }

    public void setMarginsColor(int color)
    {
        mMarginsColor = color;
    }

    public int getMarginsColor()
    {
        return mMarginsColor;
    }

    public void setAxesColor(int color)
    {
        mAxesColor = color;
    }

    public int getAxesColor()
    {
        return mAxesColor;
    }

    public void setXLabelsColor(int color)
    {
        mXLabelsColor = color;
    }

    public int getXLabelsColor()
    {
        return mXLabelsColor;
    }

    /** There is one y scale here, so scale is not used. */
    public void setYLabelsColor(int scale, int color)
    {
        mYLabelsColor = color;
    }

    public int getYLabelsColor()
    {
        return mYLabelsColor;
    }

    public void setYLabelsAlign(Paint.Align align)
    {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign()
    {
        return mYLabelsAlign;
    }

    public void setYLabelsPadding(float padding)
    {
        mYLabelsPadding = padding;
    }

    public float getYLabelsPadding()
    {
        return mYLabelsPadding;
    }

    public void setLabelsTextSize(float size)
    {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize()
    {
        return mLabelsTextSize;
    }

    public void setBarSpacing(double spacing)
    {
        mBarSpacing = spacing;
    }

    public double getBarSpacing()
    {
        return mBarSpacing;
    }

    public void setOrientation(Orientation orientation)
    {
        mOrientation = orientation;
    }

    public void setAxisTitleTextSize(float size)
    {
        mAxisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size)
    {
        mChartTitleTextSize = size;
    }

    public void setLegendTextSize(float size)
    {
        mLegendTextSize = size;
    }

    public void setLabelsColor(int color)
    {
        mLabelsColor = color;
    }

    /**
     * achartengine draws about this many numeric x labels; GraphicalView here draws only the text
     * labels from addXTextLabel.
     */
    public void setXLabels(int count)
    {
        mXLabels = count;
    }

    /**
     * achartengine's view drags the chart on touch when this is on; GraphicalView here has no
     * touch handling.
     */
    public void setPanEnabled(boolean enabled)
    {
        mPanEnabled = enabled;
    }

    public void setFitLegend(boolean fit)
    {
        mFitLegend = fit;
    }
}
