/* Replaces the measurement SDK's highest data speeds (bit/s) of one day or quarter hour. */
package com.alvonia.insight.database.metrics;

public class TTRDataSpeedAgg extends TimeAgg {
    public long maxDataSpeed2G;
    public long maxDataSpeed3G;
    public long maxDataSpeed4G;
    public long maxDataSpeedWifi;
}
