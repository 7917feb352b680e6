package com.alvonia.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.alvonia.insight.enums.RssItemTypes;
import com.alvonia.insight.enums.RssRequestTypes;
import com.alvonia.insight.manager.RssManager;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import localserver.LocalServer;

/** The measurement SDK's replacement as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class InsightCoreTest {

    private static final String[] PASSIVE_SERVICES = {"connectivity_test", "app_usage", "coverage_mapper", "voice", "traffic_analyzer", "wifi_scan"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void monitoringSwitchesHoldAcrossSetUpAndFalseTurnsAllSixOff() {
        InsightCore.init(app, R.raw.insightconfig);
        new AppSettings(app).setPassiveMonitoringEnabled(true);

        InsightCore.init(app, R.raw.insightconfig);
        SharedPreferences switches = app.getSharedPreferences("insight_core", 0);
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
    public void queuedFeedRequestReachesTheServerAndLeavesTheQueue() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            InsightCore.init(app, R.raw.insightconfig);
            RssManager manager = new RssManager(app);
            manager.startListening();
            manager.onNewRssItemRequest("", "http://localhost/feed.xml", "", false, RssItemTypes.Feed, RssRequestTypes.Reading);
            manager.onRssItemRequestFinished();
            assertEquals(1, InsightCore.getUploadManager().getQueuedFiles().length);

            InsightCore.getUploadManager().uploadFiles(false);

            Map<String, String> received = waitForUploads(server, 1);
            assertTrue(received.values().iterator().next().contains("http:\\/\\/localhost\\/feed.xml"));
            for (int i = 0; i < 50 && InsightCore.getUploadManager().getQueuedFiles().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, InsightCore.getUploadManager().getQueuedFiles().length);
        }
    }

    static Map<String, String> waitForUploads(LocalServer server, int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.received().size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, server.received().size());
        return server.received();
    }
}
