/* Replaces the measurement SDK's download result: the median of the run's samples in bit/s. */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.data.LocationInfo;

public class DownloadTestResult {
    public long MedValue;
    public LocationInfo LocationInfoOnEnd = new LocationInfo();
}
