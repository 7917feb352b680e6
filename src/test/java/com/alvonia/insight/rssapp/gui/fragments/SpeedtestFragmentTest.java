/*
 * Robolectric tests that run the speed test from its button against the test server and read
 * BubbleSpeedGauge's phase to follow it. A full run must pass Download, Upload and Finished,
 * relabel the button and store one DatabaseHelper row equal to the gauge's values. A second click
 * during the download must abort the run without storing anything, and a closed server must end in
 * Abort with the timeout toast.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.umlaut.crowd.ui.BubbleSpeedGauge;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A speed test run from the fragment's button against the local server. */
public class SpeedtestFragmentTest extends AppTest {

    private MainActivity activity;
    private Button start;
    private BubbleSpeedGauge gauge;

    /**
     * Polls until the start button exists, then keeps it and the gauge for the tests.
     */
    private void openSpeedtest() {
        activity = startMain();
        activity.findViewById(R.id.buttonMenuSpeedtest).performClick();
        idleUntil(() -> activity.findViewById(R.id.buttonStart) != null);
        start = activity.findViewById(R.id.buttonStart);
        gauge = activity.findViewById(R.id.speedGauge);
    }

    @Test
    public void runShowsItsValuesAndStoresOneRow() {
        openSpeedtest();
        start.performClick();
        // Waits for each phase in turn, so the run must go through them in this order.
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Download);
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Upload);
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Finished);

        assertEquals(activity.getString(R.string.speedtest_restart_test), start.getText().toString());
        assertTrue(gauge.getPing() > 0 && gauge.getDownload() > 0 && gauge.getUpload() > 0);
        List<SpeedtestDbEntry> rows = new DatabaseHelper(activity).readSpeedtestResults();
        assertEquals(1, rows.size());
        // The stored row must match the gauge's ping, download and upload exactly.
        assertEquals(gauge.getPing(), rows.get(0).ping);
        assertEquals(gauge.getDownload(), rows.get(0).download);
        assertEquals(gauge.getUpload(), rows.get(0).upload);
    }

    @Test
    public void cancelledRunLeavesNoRow() {
        openSpeedtest();
        start.performClick();
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Download);
        // A second click while downloading cancels the run, and the button goes back to the start
        // text.
        start.performClick();
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Abort);

        assertEquals(activity.getString(R.string.speedtest_start_test), start.getText().toString());
        assertEquals(0, new DatabaseHelper(activity).readSpeedtestResults().size());
    }

    @Test
    public void stoppedServerGivesTheTimeoutMessage() throws Exception {
        openSpeedtest();
        // Closing the server before starting makes the test's connection fail.
        server.close();
        start.performClick();
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Abort);

        assertEquals(activity.getString(R.string.speedtest_error_server_timeout), ShadowToast.getTextOfLatestToast());
    }
}
