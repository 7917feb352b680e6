/* Replaces the measurement SDK's connectivity test results of one day; latencies in ms, 0 when none. */
package com.alvonia.insight.database.metrics;

public class CTSuccessAgg extends TimeAgg {
    public int mobileCount;
    public int mobileSuccess;
    public int wifiCount;
    public int wifiSuccess;
    public int mobileMinLatency;
    public int mobileMinLatency2G;
    public int mobileMinLatency3G;
    public int mobileMinLatency4G;
    public int wifiMinLatency;
}
