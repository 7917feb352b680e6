/* Replaces the measurement SDK's test server: the addresses (or base URLs) a test connects to. */
package com.alvonia.insight.speedtest.common.test;

public class TestServer {
    public String[] ips = new String[0];
}
