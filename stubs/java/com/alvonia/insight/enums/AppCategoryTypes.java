/* Replaces the measurement SDK's app categories. */
package com.alvonia.insight.enums;

public enum AppCategoryTypes {
    Unknown
}
