// Stand-in: replaces org.achartengine.model.CategorySeries (achartengine, which no registry serves).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only values, unlike achartengine's CategorySeries, which also names each category.
 */
public class CategorySeries
{
    private final String mTitle;
    private final List<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title)
    {
        mTitle = title;
    }

    public void add(double value)
    {
        mValues.add(value);
    }

    /** The values numbered from x = 1. */
    public XYSeries toXYSeries()
    {
        XYSeries series = new XYSeries(mTitle);
        for (int i = 0; i < mValues.size(); i++) {
            series.add(i + 1, mValues.get(i));
        }
        return series;
    }
}
