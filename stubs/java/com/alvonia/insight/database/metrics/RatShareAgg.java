/* Replaces the measurement SDK's radio technology share of one day: samples per technology. */
package com.alvonia.insight.database.metrics;

public class RatShareAgg extends TimeAgg {
    public long samples2g;
    public long samples3g;
    public long samples4g;
    public long samplesWifi;
}
