/*
 * Stand-in for the chart library's look of a chart: axes, labels, grid, margins and the permitted
 * pan and zoom. The values are public for the chart view.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    /** Top, left, bottom, right in pixels. */
    public int[] margins = {20, 30, 10, 20};
    public int marginsColor;
    public int backgroundColor;
    public boolean panX, panY, zoomX, zoomY;
    /**
     * Unset bounds are NaN here, unlike the library, which marks an unset bound with
     * MathHelper.NULL_VALUE.
     */
    public double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    public int gridColor = 0xFFCCCCCC;
    public boolean showGridX, showGridY;
    public float legendTextSize = 12;
    public boolean fitLegend;
    public boolean showLegend = true;
    public int xLabels = 5;
    public int yLabels = 5;
    public float labelsTextSize = 10;
    public final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    public float barWidth = 10;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float yLabelsPadding;
    public boolean showCustomTextGridX;
    /** x min, x max, y min, y max. */
    public double[] panLimits;
    public double[] zoomLimits;
    public double zoomInLimitX;

    public void setMargins(int[] margins) { this.margins = margins; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setXAxisMin(double value) { xMin = value; }
    public void setXAxisMax(double value) { xMax = value; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double value) { yMin = value; }
    public void setYAxisMax(double value) { yMax = value; }
    public void setGridColor(int color) { gridColor = color; }
    public void setShowGridX(boolean show) { showGridX = show; }
    public void setShowGridY(boolean show) { showGridY = show; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void clearXTextLabels() { xTextLabels.clear(); }
    public void addSeriesRenderer(XYSeriesRenderer renderer) { seriesRenderers.add(renderer); }
    public void setBarWidth(float width) { barWidth = width; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public void setShowCustomTextGridX(boolean show) { showCustomTextGridX = show; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits; }
    public void setZoomInLimitX(double limit) { zoomInLimitX = limit; }
}
