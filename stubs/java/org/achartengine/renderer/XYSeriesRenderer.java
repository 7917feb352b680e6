/* Stand-in for the chart library's look of one series. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    /**
     * 0 here; the library's series renderer starts out blue.
     */
    public int color;
    public float lineWidth = 1;
    public PointStyle pointStyle;
    public float pointStrokeWidth = 1;
    public final List<FillOutsideLine> fills = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public void setPointStrokeWidth(float width) {
        pointStrokeWidth = width;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    /** A filled area under a line. */
    public static class FillOutsideLine {
        public enum Type {
            BOUNDS_ALL
        }

        public int color;

        /**
         * The type is ignored here; the library keeps it for getType.
         */
        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
