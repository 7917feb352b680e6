/* Replaces the measurement SDK's usage of one app: sessions, time in ms and traffic in bytes. */
package com.alvonia.insight.database.metrics;

public class AppUsageMetrics {
    public String packageName;
    public int sessions;
    public long usageTime;
    public long trafficRxBytes;
    public long trafficTxBytes;
}
