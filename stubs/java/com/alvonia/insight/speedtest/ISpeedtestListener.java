/* Replaces the measurement SDK's speed test listener; it is called on the test's own thread. */
package com.alvonia.insight.speedtest;

import com.alvonia.insight.results.speedtest.DownloadTestResult;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.UploadTestResult;

public interface ISpeedtestListener {
    void onTestStatusChanged(SpeedtestStatus status);

    /** Progress 0 to 1 of the transfer and its current speed in bit/s. */
    void onTransferProgress(float progress, long speed);

    /** Progress 0 to 1 of the latency test and the last round trip in ms. */
    void onPingProgress(float progress, int ping);

    void onDownloadTestResult(DownloadTestResult results);

    void onLatencyTestResult(LatencyTestResult results);

    void onUploadTestResult(UploadTestResult results);
}
