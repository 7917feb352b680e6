/*
 * Callback receiving the URL of a clicked internal link.
 */
package com.alvonia.insight.rssreader.views;

public interface OnInternalLinkClickedListener {
    void onInternalLinkClicked(String url);
}
