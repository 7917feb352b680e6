/* Stand-in for the chart library's dataset: the series of one chart. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public List<XYSeries> getSeries() {
        // Gives the live list, unlike the library, whose getSeries returns an array.
        return mSeries;
    }
}
