/* Replaces the measurement SDK's speed test result; every part exists from the start of a run. */
package com.alvonia.insight.results;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.DownloadTestResult;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.UploadTestResult;

public class SpeedtestResult {
    public LatencyTestResult LatencyTest = new LatencyTestResult();
    public DownloadTestResult DownloadTest = new DownloadTestResult();
    public UploadTestResult UploadTest = new UploadTestResult();
    public RadioInfo RadioInfoOnStart = new RadioInfo();
    public DeviceInfo DeviceInfo = new DeviceInfo();
    public WifiInfo WifiInfoOnStart = new WifiInfo();
    public LocationInfo LocationInfoOnStart = new LocationInfo();
}
