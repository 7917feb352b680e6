/*
 * Checks passive monitoring through InsightCore's statistics database. The Robolectric main looper
 * is advanced by multiples of the MonitoringServices intervals while the shadowed telephony
 * reports LTE and one call. The test then reads the radio-share, call-drop and connectivity-test
 * aggregates, switches monitoring off, and finally wipes the data. A second test checks that
 * rerunning the app's onCreate leaves a switched-off background test off.
 */
package com.alvonia.insight.rssapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.PCMagazinApp;
import com.alvonia.insight.services.MonitoringServices;

import org.junit.Test;

import java.time.Duration;

/** Passive monitoring fills the statistics while it is on. */
public class MonitoringTest extends AppTest {

    @Test
    public void backgroundTestIsTurnedOnAtTheFirstStartOnly() {
        // AppTest's start leaves the background test on; turning it off and rerunning onCreate
        // shows the app switches it on only at the first start.
        assertTrue(InsightCore.getBackgroundTestServiceEnabled());
        InsightCore.setBackgroundTestServiceEnabled(false);

        ((PCMagazinApp) app).onCreate();

        assertFalse(InsightCore.getBackgroundTestServiceEnabled());
    }

    @Test
    public void samplesWhileMonitoringIsOnAddUpAndStopWhenItIsOff() {
        // The permission and the LTE network type are set before monitoring starts, so every
        // coverage sample counts as 4G.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        new AppSettings(app).setPassiveMonitoringEnabled(true);
        StatsDatabase stats = InsightCore.getStatsDatabase();

        // Three coverage intervals pass before the call goes off-hook and back to idle, which
        // gives one voice call with no drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * MonitoringServices.COVERAGE_INTERVAL));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // This idle tops the elapsed time up to exactly one connectivity interval: 3 ×
        // COVERAGE_INTERVAL + (CONNECTIVITY_INTERVAL − 3 × COVERAGE_INTERVAL).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MonitoringServices.CONNECTIVITY_INTERVAL - 3 * MonitoringServices.COVERAGE_INTERVAL));
        // The connectivity test result can land after the looper has idled, so the test polls
        // until one row exists.
        idleUntil(() -> stats.getCTSuccessAggForLastDays(1, SortOrder.ASC).length == 1);

        RatShareAgg[] rat = stats.getMpaRatShareAggForLastDays(7, SortOrder.ASC);
        assertEquals(1, rat.length);
        // Fifteen samples in that span, all 4G, because the network type never changed from LTE.
        assertEquals(15, rat[0].samples4g);
        assertEquals(0, rat[0].samples3g + rat[0].samples2g + rat[0].samplesWifi);
        VcDropAgg[] calls = stats.getVcDropAggForLastDays(7, SortOrder.ASC);
        assertEquals(1, calls[0].voiceCalls4g);
        assertEquals(0, calls[0].drops4g);
        CTSuccessAgg tests = stats.getCTSuccessAggForLastDays(7, SortOrder.ASC)[0];
        assertEquals(1, tests.mobileSuccess);
        // A positive minimum latency shows the mobile connectivity test measured on 4G.
        assertTrue(tests.mobileMinLatency4G > 0);

        // Once monitoring is off, five more coverage intervals add nothing: the 4G count stays at
        // 15.
        new AppSettings(app).setPassiveMonitoringEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * MonitoringServices.COVERAGE_INTERVAL));
        assertEquals(15, stats.getMpaRatShareAggForLastDays(7, SortOrder.ASC)[0].samples4g);

        // After the wipe each query returns an empty array, not a row with zero counts.
        stats.wipeAllData();
        assertEquals(0, stats.getMpaRatShareAggForLastDays(7, SortOrder.ASC).length);
        assertEquals(0, stats.getVcDropAggForLastDays(7, SortOrder.ASC).length);
        assertEquals(0, stats.getCTSuccessAggForLastDays(7, SortOrder.ASC).length);
    }
}
