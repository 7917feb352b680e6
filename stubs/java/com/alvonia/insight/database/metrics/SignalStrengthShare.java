/* Replaces the measurement SDK's count of signal samples by class. */
package com.alvonia.insight.database.metrics;

public class SignalStrengthShare {
    long total;
    long excellent;
    long good;
    long fair;
    long poor;
    long bad;
    long unknown;

    /** Counts one sample of Android's signal level 4 (excellent) to 0 (bad), or -1 (unknown). */
    public void add(int level) {
        total++;
        switch (level) {
            case 4: excellent++; break;
            case 3: good++; break;
            case 2: fair++; break;
            case 1: poor++; break;
            case 0: bad++; break;
            default: unknown++; break;
        }
    }

    public long getSamplesTotal() { return total; }
    public long getSamplesExcellent() { return excellent; }
    public long getSamplesGood() { return good; }
    public long getSamplesFair() { return fair; }
    public long getSamplesPoor() { return poor; }
    public long getSamplesBad() { return bad; }
    public long getSamplesUnknown() { return unknown; }
}
