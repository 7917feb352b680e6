/* Replaces the measurement SDK's configuration of a TCP upload test. */
package com.alvonia.insight.manager.upload.config;

import com.alvonia.insight.speedtest.common.test.TestServer;

public class TestConfig {
    public int blockSize = 65536;
    /** Written after the Host header; it ends with CRLF, and the runner's CRLF ends the headers. */
    public String header = "Content-Type: application/octet-stream\r\n";
    public String method = "POST";
    /** Milliseconds between traffic samples. */
    public long reportingInterval = 250;
    /** Milliseconds the upload runs at the most. */
    public long duration;
    public long maxBytes = Long.MAX_VALUE;
    public int testSockets = 1;
    public boolean useTotalTraffic;
    private final TestServer mServer;

    public TestConfig(TestServer server) {
        mServer = server;
    }

    public TestServer getServer() {
        return mServer;
    }
}
