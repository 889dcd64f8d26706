// Stand-in: replaces org.achartengine.model.XYSeries (achartengine, which no registry serves); holds the
// x/y values that CategorySeries.toXYSeries makes and GraphicalView draws.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries
{
    private final String mTitle;
    private final List<double[]> mValues = new ArrayList<double[]>();

    public XYSeries(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void add(double x, double y)
    {
        mValues.add(new double[] { x, y });
    }

    public int getItemCount()
    {
        return mValues.size();
    }

    public double getX(int index)
    {
        return mValues.get(index)[0];
    }

    public double getY(int index)
    {
        return mValues.get(index)[1];
    }
}
