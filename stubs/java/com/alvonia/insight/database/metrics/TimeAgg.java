/* Replaces the time part the measurement SDK's aggregates share: the day or quarter hour they cover. */
package com.alvonia.insight.database.metrics;

public abstract class TimeAgg {
    public int year;
    /** 1 to 12. */
    public int month;
    public int day;
    /** 0 to 23; 0 for a day aggregate. */
    public int hour;
    /** 1 to 4; 1 for a day aggregate. */
    public int quarter = 1;
}
