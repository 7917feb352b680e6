/* Replaces the measurement SDK's app usage of one day. */
package com.alvonia.insight.database.metrics;

import java.util.ArrayList;
import java.util.List;

public class AusFrequencyAgg extends TimeAgg {
    public List<AppUsageMetrics> appUsageList = new ArrayList<>();
}
