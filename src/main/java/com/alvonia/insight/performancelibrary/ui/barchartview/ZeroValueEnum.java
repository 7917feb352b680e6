/*
 * BarChartView reads it both for the value text and for the length of the stub.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * How a bar flagged as zero shows: as zero, or as "less than one" of its unit (a value that
 * rounds to zero but is there).
 */
public enum ZeroValueEnum {
    Zero, LessThanOne
}
