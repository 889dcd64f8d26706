// Stand-in: replaces org.achartengine.renderer.SimpleSeriesRenderer (achartengine, which no registry
// serves).
package org.achartengine.renderer;

public class SimpleSeriesRenderer
{
    /**
     * Starts at 0, which is fully transparent, until setColor is called; achartengine's renderer
     * starts blue.
     */
    private int mColor;
    private boolean mDisplayChartValues;
    private float mChartValuesSpacing;

    public void setColor(int color)
    {
        mColor = color;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setDisplayChartValues(boolean display)
    {
        mDisplayChartValues = display;
    }

    public boolean isDisplayChartValues()
    {
        return mDisplayChartValues;
    }

    public void setChartValuesSpacing(float spacing)
    {
        mChartValuesSpacing = spacing;
    }

    public float getChartValuesSpacing()
    {
        return mChartValuesSpacing;
    }
}
