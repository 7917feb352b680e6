/* Replaces the measurement SDK's aggregate granularity: per day or per quarter hour. */
package com.alvonia.insight.database;

public enum Granularity {
    DAYS, QUARTERS
}
