// Stand-in: replaces org.achartengine.model.XYMultipleSeriesDataset (achartengine, which no registry
// serves).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only adds series; achartengine's dataset can also remove them.
 */
public class XYMultipleSeriesDataset
{
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series)
    {
        mSeries.add(series);
    }

    public int getSeriesCount()
    {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index)
    {
        return mSeries.get(index);
    }
}
