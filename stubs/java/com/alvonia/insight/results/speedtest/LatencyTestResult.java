/* Replaces the measurement SDK's latency result: the median round trip in ms. */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.data.LocationInfo;

public class LatencyTestResult {
    public int RttMed;
    public LocationInfo LocationInfoOnEnd = new LocationInfo();
}
