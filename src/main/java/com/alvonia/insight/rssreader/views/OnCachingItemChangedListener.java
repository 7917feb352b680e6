/*
 * Reports caching progress: a start with a size, then indexed finishes with success.
 */
package com.alvonia.insight.rssreader.views;

public interface OnCachingItemChangedListener {

    void onCachingStarted(String mainUrl, String targetUrl, int size);

    void onCachingFinished(String mainUrl, String targetUrl, int index, boolean success);
}
