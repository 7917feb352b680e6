/* Replaces the measurement SDK's three-valued state. */
package com.alvonia.insight.enums;

public enum ThreeState {
    Enabled, Disabled, Unknown
}
