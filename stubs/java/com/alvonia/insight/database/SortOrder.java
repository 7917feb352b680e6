/* Replaces the measurement SDK's sort order of aggregates (by time). */
package com.alvonia.insight.database;

public enum SortOrder {
    ASC, DESC
}
