/*
 * Stand-in for the chart library's chart view (AChartEngine is not served): draws the series as
 * bars (side by side or stacked) or as lines with points, with grid, axis labels and legend. A drag
 * pans and a two-finger pinch zooms the x axis where the renderer allows it, within its limits,
 * and the listeners are told.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    /** Null for a line chart. */
    private final BarChart.Type mBarType;
    private final List<ZoomListener> mZoomListeners = new ArrayList<>();
    private final List<PanListener> mPanListeners = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX;
    private float mLastSpan;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mBarType = barType;
    }

    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        // Both flags are ignored here; AChartEngine registers the listener only with the zoom
        // buttons and/or the pinch they select.
        mZoomListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    private double xMin() {
        if (!Double.isNaN(mRenderer.xMin)) {
            return mRenderer.xMin;
        }
        double min = Double.MAX_VALUE;
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                min = Math.min(min, series.getX(i));
            }
        }
        return min == Double.MAX_VALUE ? 0 : min;
    }

    private double xMax() {
        if (!Double.isNaN(mRenderer.xMax)) {
            return mRenderer.xMax;
        }
        double max = -Double.MAX_VALUE;
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                max = Math.max(max, series.getX(i));
            }
        }
        return max == -Double.MAX_VALUE ? 1 : max;
    }

    private double yMin() {
        // A missing minimum is 0 here; AChartEngine's line chart takes the smallest y of the data
        // instead.
        return Double.isNaN(mRenderer.yMin) ? 0 : mRenderer.yMin;
    }

    /** The largest value, or the largest stack of a stacked bar chart, when the renderer sets none. */
    private double yMax() {
        if (!Double.isNaN(mRenderer.yMax)) {
            return mRenderer.yMax;
        }
        double max = 0;
        java.util.HashMap<Double, Double> stacks = new java.util.HashMap<>();
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                double y = finite(series.getY(i));
                if (mBarType == BarChart.Type.HEAPED) {
                    y += stacks.containsKey(series.getX(i)) ? stacks.get(series.getX(i)) : 0;
                    stacks.put(series.getX(i), y);
                }
                max = Math.max(max, y);
            }
        }
        return max > 0 ? max * 1.1 : 1;
    }

    private static double finite(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = mRenderer.margins;
        float legend = mRenderer.showLegend ? mRenderer.legendTextSize * 2 : 0;
        float left = margins[1] + mRenderer.labelsTextSize * 3;
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2] - legend - mRenderer.labelsTextSize * 3;
        if (right <= left || bottom <= top) {
            return;
        }
        double xMin = xMin(), xMax = Math.max(xMax(), xMin + 1e-9), yMin = yMin(), yMax = Math.max(yMax(), yMin + 1e-9);
        float width = right - left, height = bottom - top;

        canvas.drawColor(mRenderer.backgroundColor);
        mPaint.setTextSize(mRenderer.labelsTextSize);
        mPaint.setStrokeWidth(1);
        for (double y : MathHelper.getLabels(yMin, yMax, Math.max(2, mRenderer.yLabels))) {
            float py = (float) (bottom - (y - yMin) / (yMax - yMin) * height);
            if (mRenderer.showGridY) {
                mPaint.setColor(mRenderer.gridColor);
                canvas.drawLine(left, py, right, py, mPaint);
            }
            mPaint.setColor(0xFF444444);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format(Locale.getDefault(), "%.0f", y), left - 4 - mRenderer.yLabelsPadding, py, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : mRenderer.xTextLabels.entrySet()) {
            if (label.getKey() < xMin || label.getKey() > xMax) {
                continue;
            }
            float px = (float) (left + (label.getKey() - xMin) / (xMax - xMin) * width);
            if (mRenderer.showGridX || mRenderer.showCustomTextGridX) {
                mPaint.setColor(mRenderer.gridColor);
                canvas.drawLine(px, top, px, bottom, mPaint);
            }
            mPaint.setColor(0xFF444444);
            String[] lines = label.getValue().split("\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], px, bottom + mRenderer.labelsTextSize * (i + 1.2f), mPaint);
            }
        }

        List<XYSeries> allSeries = mDataset.getSeries();
        java.util.HashMap<Double, Double> stacks = new java.util.HashMap<>();
        for (int s = 0; s < allSeries.size(); s++) {
            XYSeries series = allSeries.get(s);
            XYSeriesRenderer look = s < mRenderer.seriesRenderers.size() ? mRenderer.seriesRenderers.get(s) : new XYSeriesRenderer();
            mPaint.setColor(look.color);
            Path line = new Path();
            Path fill = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i), y = finite(series.getY(i));
                float px = (float) (left + (x - xMin) / (xMax - xMin) * width);
                if (mBarType != null) {
                    double base = mBarType == BarChart.Type.HEAPED && stacks.containsKey(x) ? stacks.get(x) : 0;
                    float barLeft = mBarType == BarChart.Type.HEAPED
                            ? px - mRenderer.barWidth / 2
                            : px - mRenderer.barWidth * allSeries.size() / 2 + s * mRenderer.barWidth;
                    float barBottom = (float) (bottom - (base - yMin) / (yMax - yMin) * height);
                    float barTop = (float) (bottom - (base + y - yMin) / (yMax - yMin) * height);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(barLeft, barTop, barLeft + mRenderer.barWidth, barBottom, mPaint);
                    stacks.put(x, base + y);
                } else {
                    float py = (float) (bottom - (y - yMin) / (yMax - yMin) * height);
                    if (i == 0) {
                        line.moveTo(px, py);
                        fill.moveTo(px, bottom);
                    } else {
                        line.lineTo(px, py);
                    }
                    fill.lineTo(px, py);
                    if (i == series.getItemCount() - 1) {
                        fill.lineTo(px, bottom);
                        fill.close();
                    }
                    // Any point style draws a circle here; AChartEngine draws the shape the style
                    // names, such as a square or a triangle.
                    if (look.pointStyle != null) {
                        mPaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(px, py, look.pointStrokeWidth * 1.5f, mPaint);
                    }
                }
            }
            if (mBarType == null && series.getItemCount() > 0) {
                // Every fill covers the area below the line down to the axis here, whatever its
                // type; AChartEngine also fills above the line or within bounds as the type says.
                for (XYSeriesRenderer.FillOutsideLine area : look.fills) {
                    mPaint.setColor(area.color);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(fill, mPaint);
                }
                mPaint.setColor(look.color);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(look.lineWidth);
                canvas.save();
                canvas.clipRect(left, top, right, bottom);
                canvas.drawPath(line, mPaint);
                canvas.restore();
                mPaint.setStrokeWidth(1);
            }
            if (mRenderer.showLegend) {
                float slot = width / Math.max(1, allSeries.size());
                float lx = left + s * slot;
                float ly = getHeight() - margins[2] - legend / 3;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(look.color);
                canvas.drawRect(lx, ly - mRenderer.legendTextSize / 2, lx + mRenderer.legendTextSize / 2, ly, mPaint);
                mPaint.setColor(0xFF444444);
                mPaint.setTextSize(mRenderer.legendTextSize);
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(series.getTitle(), lx + mRenderer.legendTextSize, ly, mPaint);
                mPaint.setTextSize(mRenderer.labelsTextSize);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastSpan = Math.abs(event.getX(0) - event.getX(1));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    zoom(Math.abs(event.getX(0) - event.getX(1)));
                } else {
                    pan(event.getX());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves only the x axis; AChartEngine also pans y when the renderer enables it.
     */
    private void pan(float x) {
        float dx = x - mLastX;
        mLastX = x;
        if (!mRenderer.panX || dx == 0 || getWidth() == 0) {
            return;
        }
        double min = xMin(), max = xMax();
        double shift = -dx * (max - min) / getWidth();
        if (mRenderer.panLimits != null) {
            shift = Math.max(mRenderer.panLimits[0] - min, Math.min(mRenderer.panLimits[1] - max, shift));
        }
        mRenderer.setXAxisMin(min + shift);
        mRenderer.setXAxisMax(max + shift);
        for (PanListener listener : mPanListeners) {
            listener.panApplied();
        }
        invalidate();
    }

    private void zoom(float span) {
        if (!mRenderer.zoomX || mLastSpan <= 0 || span <= 0) {
            mLastSpan = span;
            return;
        }
        float rate = span / mLastSpan;
        mLastSpan = span;
        double min = xMin(), max = xMax(), center = (min + max) / 2;
        double half = (max - min) / rate / 2;
        if (mRenderer.zoomInLimitX > 0) {
            half = Math.max(half, mRenderer.zoomInLimitX / 2);
        }
        double low = center - half, high = center + half;
        if (mRenderer.zoomLimits != null) {
            low = Math.max(low, mRenderer.zoomLimits[0]);
            high = Math.min(high, mRenderer.zoomLimits[1]);
        }
        mRenderer.setXAxisMin(low);
        mRenderer.setXAxisMax(high);
        for (ZoomListener listener : mZoomListeners) {
            listener.zoomApplied(new ZoomEvent());
        }
        invalidate();
    }
}
