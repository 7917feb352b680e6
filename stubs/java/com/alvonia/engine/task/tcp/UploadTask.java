/*
 * Replaces the measurement SDK's upload task that runs beside a TCP upload: it reads how many bytes
 * the test server has received, which counts the upload where the device's own traffic counters
 * do not.
 */
package com.alvonia.engine.task.tcp;

import com.alvonia.engine.task.SpeedTestTask;
import com.alvonia.insight.manager.ServerClient;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;

import java.io.IOException;

public class UploadTask extends SpeedTestTask {

    private final TestTCPUpload mTest;

    public UploadTask(TestTCPUpload test, TestReporter reporter) {
        mTest = test;
    }

    /** The bytes the server at the test's first address and the given port has received by upload. */
    public long readReceivedBytes(int port) throws IOException {
        String host = mTest.server.ips[0];
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return Long.parseLong(new ServerClient("http://" + host + ":" + port).get("/upload/received").trim());
    }
}
