/*
 * Robolectric tests that open the settings from MainActivity's menu and check that each control
 * stores its value and changes what the app and InsightCore do. choose clicks a settings row,
 * checks one radio button in the dialog that opens, confirms with OK and returns the label the row
 * shows afterwards. The tariff test then runs a speed test and reads the upload queue, the cache
 * test writes a saved article and deletes it through the dialog, and the switch test checks
 * AppSettings, InsightCore preferences, the stats database and the started intent.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.umlaut.crowd.ui.BubbleSpeedGauge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Each control of the settings does its job. */
public class SettingsFragmentTest extends AppTest {

    private MainActivity activity;
    /**
     * A second AppSettings on the same app context, used to read back what the screen stored.
     */
    private final AppSettings settings = new AppSettings(app);

    private void openSettings() {
        activity = startMain();
        activity.findViewById(R.id.buttonMenuSettings).performClick();
        // Polls until the performance switch exists, a sign that the settings layout is shown.
        idleUntil(() -> activity.findViewById(R.id.switchSettingsPerformance) != null);
    }

    /**
     * Takes the latest dialog Robolectric recorded, which is the one the row click just opened.
     */
    private String choose(int row, int radioButton, int label) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radioButton)).setChecked(true);
        dialog.findViewById(R.id.buttonOk).performClick();
        return ((TextView) activity.findViewById(label)).getText().toString();
    }

    @Test
    public void tariffChoicesAreStoredShownAndHandedOnByTheNextSpeedTest() throws Exception {
        openSettings();
        assertEquals("Private contract", choose(R.id.layoutSettingsContractType, R.id.radioButton2, R.id.textViewSettingsContractType));
        assertEquals("301 - 500 MB", choose(R.id.layoutSettingsVolume, R.id.radioButton3, R.id.textViewSettingsContractVolume));
        assertEquals("50 - 100 Mbps", choose(R.id.layoutSettingsMaxSpeed, R.id.radioButton4, R.id.textViewSettingsMaxSpeed));
        // Radio button n is stored as n: 2, 3 and 4.
        assertEquals(2, settings.getTariffType());
        assertEquals(3, settings.getTariffVolume());
        assertEquals(4, settings.getTariffMaxSpeed());

        // A speed test run after the choices must carry them in its upload.
        activity.findViewById(R.id.buttonMenuSpeedtest).performClick();
        idleUntil(() -> activity.findViewById(R.id.buttonStart) != null);
        activity.findViewById(R.id.buttonStart).performClick();
        BubbleSpeedGauge gauge = activity.findViewById(R.id.speedGauge);
        idleUntil(() -> gauge.getPhase() == BubbleSpeedGauge.Mode.Finished);

        File[] queued = InsightCore.getUploadManager().getQueuedFiles();
        // The last of the queued files is read as the speed test's JSON record.
        JSONObject test = new JSONObject(new String(Files.readAllBytes(queued[queued.length - 1].toPath())));
        assertEquals("Connect_Speedtest", test.getString("name"));
        // The answers are the three stored choices as strings, in the order type, volume, max
        // speed.
        assertEquals(new JSONArray("[\"2\",\"3\",\"4\"]").toString(), test.getJSONArray("answers").toString());
    }

    @Test
    public void deletingTheCacheRemovesTheSavedArticles() throws Exception {
        openSettings();
        // A saved article under files/rss, which the cache deletion must remove.
        File saved = new File(activity.getFilesDir(), "rss/article.mht");
        Files.write(saved.toPath(), "page".getBytes());

        activity.findViewById(R.id.layoutSettingsDeleteCache).performClick();
        // The deletion only happens after OK in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        assertFalse(saved.exists());
        assertEquals(activity.getString(R.string.settings_delete_offline_cache_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesChangeWhatTheSettingsAndTheSdkReport() {
        StatsDatabase stats = InsightCore.getStatsDatabase();
        // A recorded sample that turning off monitoring must clear.
        stats.addRadioSample(System.currentTimeMillis(), StatsDatabase.TECH_4G, 3);
        // Usage access is not granted, so enabling app usage must send the user to the system's
        // usage access screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        openSettings();

        activity.findViewById(R.id.switchSettingsPerformance).performClick();
        assertFalse(settings.getPassiveMonitoringEnabled());
        // The default of true makes a missing key fail this check: the key must be written as
        // false.
        assertFalse(app.getSharedPreferences("insight_core", 0).getBoolean("coverage_mapper", true));
        // No RAT share aggregates for the last 7 days remain after monitoring is turned off.
        assertEquals(0, stats.getMpaRatShareAggForLastDays(7, SortOrder.ASC).length);

        assertFalse(settings.getPerformanceAppUsageEnabled());
        activity.findViewById(R.id.switchSettingsAppUsage).performClick();
        assertTrue(settings.getPerformanceAppUsageEnabled());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());

        activity.findViewById(R.id.switchSettingsPerformanceHistory).performClick();
        assertFalse(settings.getPerformanceHistoryEnabled());

        // The switch flips whatever the starting state is, so the check compares with its inverse.
        boolean background = InsightCore.getBackgroundTestServiceEnabled();
        activity.findViewById(R.id.switchSettingsBackgroundTests).performClick();
        assertEquals(!background, InsightCore.getBackgroundTestServiceEnabled());
    }
}
