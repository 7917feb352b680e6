/* Replaces the measurement SDK's mobile signal strength share of one day. */
package com.alvonia.insight.database.metrics;

public class MpaSignalStrengthAgg extends TimeAgg {
    public SignalStrengthShare signalStrengthShareMobile = new SignalStrengthShare();
}
