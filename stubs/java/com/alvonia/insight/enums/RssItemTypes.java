/* Replaces the measurement SDK's kinds of feed item. */
package com.alvonia.insight.enums;

public enum RssItemTypes {
    Feed
}
