/* Stand-in for the chart library's bar chart (AChartEngine is not served): its types. */
package org.achartengine.chart;

public class BarChart {
    /** DEFAULT puts the series' bars side by side, HEAPED stacks them. */
    public enum Type {
        /**
         * The library also has STACKED.
         */
        DEFAULT, HEAPED
    }
}
