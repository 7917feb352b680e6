/*
 * A plain holder that BarChartView reads. By default it has an empty array and a 0 to 100 scale,
 * so a chart without data draws nothing.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * The bars of a chart and its scale.
 */
public class BarData {
    public BarItem[] items = new BarItem[0];
    public double minValue;
    public double maxValue = 100;
    /** When above 0, bars are scaled to this value and longer ones are drawn cut off. */
    public double capValue;
    public int numberOfDecimals;
}
