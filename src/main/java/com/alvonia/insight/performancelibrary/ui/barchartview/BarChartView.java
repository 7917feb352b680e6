/*
 * Draws the bars of a BarData in the colours of a StyleData. setData stores the data, cancels any
 * running animation and starts a 0-to-1 animator; its value, mProgress, scales every bar width on
 * each redraw. onMeasure asks for one fixed-height row per bar plus the legend strip, but onDraw
 * splits the real height evenly. Bar lengths map linearly from minValue to the cap, or to maxValue
 * without a cap. The animation flag is read only in setData, so disableAnimation must come before
 * setData to affect that data.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.alvonia.insight.performancelibrary.data.StyleData;

import java.util.Locale;

/**
 * A horizontal bar chart: per bar the title (with an optional icon) in a column on the left, the
 * bar, and its value with unit inside the bar or, where it does not fit, after it; the scale's
 * ends below. The title column and the legend have the physical sizes the overview reserves.
 */
public class BarChartView extends View {

    /**
     * Used with the display's dpi to turn millimetres into pixels.
     */
    private static final double MILLIMETER_PER_INCH = 25.4;
    /**
     * Width of the title column in millimetres, the same at any density.
     */
    private static final double WIDTH_BAR_TEXT_MM = 14;
    private static final double HEIGHT_LEGEND_MM = 3;
    /**
     * Used only when measuring; onDraw divides the actual height among the rows.
     */
    private static final int ROW_HEIGHT_DP = 28;
    private static final long ANIMATION_MS = 600;

    /**
     * An empty bar array by default, so measure and draw work before setData.
     */
    private BarData mData = new BarData();
    private StyleData mStyle = new StyleData();
    private boolean mAnimationDisabled;
    /**
     * The fraction of each bar's length that is drawn, from 0 to 1. It is 1 before any animation
     * and when animation is disabled.
     */
    private float mProgress = 1;
    /**
     * Kept so that the next setData can cancel a running animation.
     */
    private ValueAnimator mAnimator;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mIconBounds = new RectF();
    private final float mDensity;

    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // A 12 sp text size; scaledDensity includes the user's font scale.
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBarChartStyle(StyleData style) {
        mStyle = style;
        invalidate();
    }

    /** Shows the bars, growing from zero unless animation is disabled. */
    public void setData(BarData data) {
        mData = data;
        // Cancelling first stops the old animator from writing mProgress while the new one runs.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mAnimationDisabled) {
            // Full length at once; any earlier animator was cancelled above.
            mProgress = 1;
        } else {
            mAnimator = ValueAnimator.ofFloat(0, 1);
            mAnimator.setDuration(ANIMATION_MS);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame stores the progress and redraws, so the bars grow from zero to
                    // full.
                    mProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        }
        // The bar count changes the measured height, so a new layout pass is requested as well as
        // a redraw.
        requestLayout();
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public void disableAnimation(boolean disabled) {
        mAnimationDisabled = disabled;
    }

    private int titleWidth() {
        // At 320 dpi this gives 14 * 320 / 25.4 = 176 px, truncated.
        return (int) (WIDTH_BAR_TEXT_MM * getResources().getDisplayMetrics().ydpi / MILLIMETER_PER_INCH);
    }

    private int legendHeight() {
        // At 320 dpi this gives 3 * 320 / 25.4 = 37 px, truncated.
        return (int) (HEIGHT_LEGEND_MM * getResources().getDisplayMetrics().ydpi / MILLIMETER_PER_INCH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least one row, so an empty chart still gets height; a null item array counts as
        // empty.
        int rows = Math.max(1, mData.items == null ? 0 : mData.items.length);
        // With three bars at density 2 and a 37 px legend, this asks for 3 * 28 * 2 + 37 = 205 px.
        int height = (int) (rows * ROW_HEIGHT_DP * mDensity) + legendHeight();
        // The width takes what the parent offers. resolveSize caps the height at an at-most spec
        // and uses an exact spec as given.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** The value as shown: rounded to the data's decimals, or the zero text of a flagged bar. */
    String valueText(BarItem item) {
        // A flagged bar ignores its value. LessThanOne gives "< 1 " and Zero gives "0 ", each
        // followed by the unit.
        if (item.zeroValue) {
            return (item.zeroValueType == ZeroValueEnum.LessThanOne ? "< 1 " : "0 ") + item.unit;
        }
        // The decimals are built into the format, so numberOfDecimals 1 with 12.34 and unit "MB"
        // gives "12.3 MB", with the default locale's decimal mark.
        return String.format(Locale.getDefault(), "%." + mData.numberOfDecimals + "f %s", item.value, item.unit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarItem[] items = mData.items;
        // With no bars nothing is drawn, not even the legend.
        if (items == null || items.length == 0) {
            return;
        }
        int left = titleWidth();
        int legend = legendHeight();
        // The height above the legend is shared evenly, so rows stretch or shrink with the view
        // instead of keeping 28 dp.
        float rowHeight = (getHeight() - legend) / (float) items.length;
        // The bar area is the width right of the title column minus a 4 dp margin, at least 1 px.
        float barArea = Math.max(1, getWidth() - left - 4 * mDensity);
        // A positive cap becomes the top of the scale, so bars longer than it are clamped and
        // notched.
        double scale = mData.capValue > 0 ? mData.capValue : mData.maxValue;
        // The tiny floor avoids a division by zero when the top equals minValue.
        double range = Math.max(1e-9, scale - mData.minValue);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Reused for the measured bounds of every value.
        Rect textBounds = new Rect();

        for (int i = 0; i < items.length; i++) {
            BarItem item = items[i];
            // A null slot leaves its row empty but still takes its share of the height.
            if (item == null) {
                continue;
            }
            float top = i * rowHeight;
            // A baseline that centres the text in the row. The ascent is negative, so subtracting
            // half of ascent plus descent moves the baseline below the row's middle.
            float centerY = top + rowHeight / 2 - (metrics.ascent + metrics.descent) / 2;

            float titleLeft = 2 * mDensity;
            if (item.icon != null) {
                // The icon is a square of 70 % of the row height, centred vertically; the title
                // then starts 2 dp after it.
                int size = (int) (rowHeight * 0.7f);
                mIconBounds.set(titleLeft, top + (rowHeight - size) / 2, titleLeft + size, top + (rowHeight + size) / 2);
                canvas.drawBitmap(item.icon, null, mIconBounds, null);
                titleLeft += size + 2 * mDensity;
            }
            mTextPaint.setColor(mStyle.colorChartLegend);
            // The title is cut with an ellipsis to the space left in the title column.
            String title = TextUtils.ellipsize(item.title, mTextPaint, left - titleLeft - 2 * mDensity,
                    TextUtils.TruncateAt.END).toString();
            canvas.drawText(title, titleLeft, centerY, mTextPaint);

            // The bar's place on the scale, clamped to 0..1. With min 0 and a top of 100, a value
            // of 40 gives 0.4 and a value of 150 gives 1.
            double fraction = Math.max(0, Math.min(1, (item.value - mData.minValue) / range));
            // Scaled by the animation progress, so while growing every bar keeps its proportion to
            // the others.
            float barWidth = (float) (fraction * barArea * mProgress);
            // A flagged bar gets a fixed 2 dp stub for LessThanOne, or no bar for Zero, whatever
            // its value or the animation.
            if (item.zeroValue) {
                barWidth = item.zeroValueType == ZeroValueEnum.LessThanOne ? 2 * mDensity : 0;
            }
            float barTop = top + rowHeight * 0.15f;
            float barBottom = top + rowHeight * 0.85f;
            mBarPaint.setColor(mStyle.colorBarChart);
            canvas.drawRect(left, barTop, left + barWidth, barBottom, mBarPaint);
            // Only an unflagged bar whose value exceeds a positive cap gets the notch. The clamp
            // above has already made it full width.
            if (mData.capValue > 0 && item.value > mData.capValue && !item.zeroValue) {
                // A bar beyond the cap ends in a notch.
                Path notch = new Path();
                // The wedge points inward: its tip sits 6 dp left of the bar's end, at the bar's
                // vertical middle.
                notch.moveTo(left + barWidth, barTop);
                notch.lineTo(left + barWidth - 6 * mDensity, (barTop + barBottom) / 2);
                notch.lineTo(left + barWidth, barBottom);
                notch.close();
                // Filled with the chart background colour, so the wedge appears cut out of the
                // bar.
                mBarPaint.setColor(mStyle.backgroundColorBarChart);
                canvas.drawPath(notch, mBarPaint);
            }

            String value = valueText(item);
            mTextPaint.getTextBounds(value, 0, value.length(), textBounds);
            // The value sits inside the bar, right-aligned with 4 dp padding, only if it fits with
            // 8 dp to spare. Otherwise it follows the bar's end in the outside colour.
            if (textBounds.width() + 8 * mDensity < barWidth) {
                mTextPaint.setColor(mStyle.colorBarChartValue);
                canvas.drawText(value, left + barWidth - textBounds.width() - 4 * mDensity, centerY, mTextPaint);
            } else {
                mTextPaint.setColor(mStyle.colorBarChartValueOutside);
                canvas.drawText(value, left + barWidth + 4 * mDensity, centerY, mTextPaint);
            }
        }

        mTextPaint.setColor(mStyle.colorBarLegend);
        // The scale's ends sit on the bottom edge, lifted by the descent so descenders stay in
        // view.
        float legendY = getHeight() - (metrics.descent);
        // Both ends are shown without decimals, whatever numberOfDecimals says. The right end is
        // the cap when one is set.
        String min = String.format(Locale.getDefault(), "%.0f", mData.minValue);
        String max = String.format(Locale.getDefault(), "%.0f", scale);
        canvas.drawText(min, left, legendY, mTextPaint);
        // Right-aligned by measuring the text, with a 2 dp margin.
        canvas.drawText(max, getWidth() - mTextPaint.measureText(max) - 2 * mDensity, legendY, mTextPaint);
    }
}
