/*
 * A plain holder for one app's summed sessions, foreground time, traffic and speed. SortUtils
 * reads it when it ranks apps.
 */
package com.alvonia.insight.performancelibrary.data;

/**
 * The usage of one app summed over several days.
 */
public class AppUsageData {
    public int sessions;
    /** Foreground time in ms. */
    public long usageTime;
    /** Received and sent bytes. */
    public long trafficBytes;
    /** Traffic per second of foreground time. */
    public long speedBytesInSec;
}
