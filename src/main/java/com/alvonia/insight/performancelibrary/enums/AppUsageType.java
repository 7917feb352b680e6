/*
 * Chooses which field SortUtils ranks app usage by; traffic is the fallback.
 */
package com.alvonia.insight.performancelibrary.enums;

/**
 * What the app usage tile ranks the apps by.
 */
public enum AppUsageType {
    APP_USAGE_TRAFFIC, APP_USAGE_TIME, APP_USAGE_SPEED
}
