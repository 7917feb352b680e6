/* Replaces the measurement SDK's description of a TCP upload test. */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPUpload {
    public TestServer server;
}
