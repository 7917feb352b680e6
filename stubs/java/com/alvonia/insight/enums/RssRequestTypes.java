/* Replaces the measurement SDK's kinds of feed request. */
package com.alvonia.insight.enums;

public enum RssRequestTypes {
    Reading
}
