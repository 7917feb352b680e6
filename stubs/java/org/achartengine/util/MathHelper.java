/* Stand-in for the chart library's label helper. */
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

public class MathHelper {

    /** About count evenly spaced values from start to end, both included. */
    public static List<Double> getLabels(double start, double end, int count) {
        List<Double> labels = new ArrayList<>();
        if (end < start) {
            return labels;
        }
        // Plain even steps from start here; the library rounds the step to a tidy value.
        double step = count > 1 ? (end - start) / (count - 1) : 0;
        for (int i = 0; i < count; i++) {
            double value = start + i * step;
            if (labels.isEmpty() || value != labels.get(labels.size() - 1)) {
                labels.add(value);
            }
            if (step == 0) {
                break;
            }
        }
        return labels;
    }
}
