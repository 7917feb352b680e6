/*
 * Replaces the measurement SDK's feed request monitor: it times each feed request from its start
 * to its end and queues the result as a measurement.
 */
package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.enums.RssItemTypes;
import com.alvonia.insight.enums.RssRequestTypes;

import org.json.JSONException;
import org.json.JSONObject;

public class RssManager {

    private boolean mListening;
    private String mUrl;
    private RssItemTypes mItemType;
    private RssRequestTypes mRequestType;
    private long mStart;
    private long mStartTime;

    public RssManager(Context context) {
    }

    public void startListening() {
        mListening = true;
    }

    public void stopListening() {
        mListening = false;
        mUrl = null;
    }

    /** A request for the item at url starts now. */
    public void onNewRssItemRequest(String itemId, String url, String title, boolean cached,
                                    RssItemTypes itemType, RssRequestTypes requestType) {
        if (!mListening) {
            return;
        }
        mUrl = url;
        mItemType = itemType;
        mRequestType = requestType;
        mStart = System.nanoTime() / 1_000_000;
        mStartTime = System.currentTimeMillis();
    }

    /** The request started last has ended; an end without a start is ignored. */
    public void onRssItemRequestFinished() {
        if (!mListening || mUrl == null) {
            return;
        }
        try {
            JSONObject measurement = new JSONObject()
                    .put("url", mUrl)
                    .put("itemType", mItemType.name())
                    .put("requestType", mRequestType.name())
                    .put("timestamp", mStartTime)
                    .put("durationMs", System.nanoTime() / 1_000_000 - mStart);
            InsightCore.getUploadManager().queue("rss", measurement.toString());
        } catch (JSONException e) {
            // Not reached: every value is a plain string or number.
        }
        mUrl = null;
    }
}
