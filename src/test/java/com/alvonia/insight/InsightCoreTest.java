/*
 * Tests InsightCore on top of the app's test setup: how it keeps the passive monitoring switches,
 * and how a feed request becomes an uploaded file.
 */
package com.alvonia.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.alvonia.insight.enums.RssItemTypes;
import com.alvonia.insight.enums.RssRequestTypes;
import com.alvonia.insight.manager.RssManager;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;

import org.junit.Test;

/** The measurement SDK's replacement as the app uses it. */
public class InsightCoreTest extends AppTest {

    private static final String[] PASSIVE_SERVICES = {"connectivity_test", "app_usage", "coverage_mapper", "voice", "traffic_analyzer", "wifi_scan"};

    @Test
    public void monitoringSwitchesHoldAcrossSetUpAndFalseTurnsAllSixOff() {
        InsightCore.init(app, R.raw.insightconfig);
        new AppSettings(app).setPassiveMonitoringEnabled(true);

        // This second init runs with monitoring already enabled in AppSettings, so the switches
        // are checked as that init leaves them.
        InsightCore.init(app, R.raw.insightconfig);
        SharedPreferences switches = app.getSharedPreferences("insight_core", 0);
        // With a default of false, a missing key fails here; with a default of true below, only a
        // stored false passes.
        for (String service : PASSIVE_SERVICES) {
            assertTrue(service, switches.getBoolean(service, false));
        }

        new AppSettings(app).setPassiveMonitoringEnabled(false);
        InsightCore.init(app, R.raw.insightconfig);
        for (String service : PASSIVE_SERVICES) {
            assertFalse(service, switches.getBoolean(service, true));
        }
    }

    @Test
    public void queuedFeedRequestReachesTheServerAndLeavesTheQueue() {
        RssManager manager = new RssManager(app);
        // Listening starts before the request, and the finished call must queue exactly one upload
        // file.
        manager.startListening();
        manager.onNewRssItemRequest("", "http://localhost/feed.xml", "", false, RssItemTypes.Feed, RssRequestTypes.Reading);
        manager.onRssItemRequestFinished();
        assertEquals(1, InsightCore.getUploadManager().getQueuedFiles().length);

        InsightCore.getUploadManager().uploadFiles(false);

        // The queue is polled until it is empty before the server's records are checked.
        idleUntil(() -> InsightCore.getUploadManager().getQueuedFiles().length == 0);
        assertEquals(1, server.received().size());
        // The feed URL appears with its slashes escaped as \/, the way a JSON encoder may write
        // them.
        assertTrue(server.received().values().iterator().next().contains("http:\\/\\/localhost\\/feed.xml"));
    }
}
