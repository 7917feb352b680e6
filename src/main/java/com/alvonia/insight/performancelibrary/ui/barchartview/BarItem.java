/*
 * An immutable description of one bar. The shorter constructors chain to the full one, filling in
 * an unflagged bar, the Zero display, one title line and no icon.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

import android.graphics.Bitmap;

/**
 * One bar: title, value and unit, optionally flagged as zero and with an icon before the title.
 */
public class BarItem {
    public final String title;
    public final double value;
    public final String unit;
    /**
     * When true, the chart ignores value for both the bar's length and its text.
     */
    public final boolean zeroValue;
    /**
     * Read only when zeroValue is true.
     */
    public final ZeroValueEnum zeroValueType;
    /** Lines the title may take. */
    public final int titleLines;
    public final Bitmap icon;

    public BarItem(String title, double value, String unit) {
        this(title, value, unit, false);
    }

    public BarItem(String title, double value, String unit, boolean zeroValue) {
        this(title, value, unit, zeroValue, ZeroValueEnum.Zero);
    }

    public BarItem(String title, double value, String unit, boolean zeroValue, ZeroValueEnum zeroValueType) {
        this(title, value, unit, zeroValue, zeroValueType, 1, null);
    }

    public BarItem(String title, double value, String unit, boolean zeroValue, ZeroValueEnum zeroValueType, int titleLines, Bitmap icon) {
        this.title = title;
        this.value = value;
        this.unit = unit;
        this.zeroValue = zeroValue;
        this.zeroValueType = zeroValueType;
        this.titleLines = titleLines;
        this.icon = icon;
    }
}
