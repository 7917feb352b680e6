/* Replaces the measurement SDK's voice calls and dropped calls of one day. */
package com.alvonia.insight.database.metrics;

public class VcDropAgg extends TimeAgg {
    public int voiceCalls2g;
    public int voiceCalls3g;
    public int voiceCalls4g;
    public int drops2g;
    public int drops3g;
    public int drops4g;
}
