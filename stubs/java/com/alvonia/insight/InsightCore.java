/*
 * Replaces the measurement SDK's facade. init reads the app's raw config (a properties file that
 * names the SDK's server), keeps the service switches across starts and starts or stops the
 * services they name; measurements wait in an upload queue for the server.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.manager.ServerClient;
import com.alvonia.insight.manager.UploadManager;
import com.alvonia.insight.services.MonitoringServices;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InsightCore {

    private static final String PREFERENCES = "insight_core";
    private static final String KEY_CONNECTIVITY_TEST = "connectivity_test";
    private static final String KEY_APP_USAGE = "app_usage";
    private static final String KEY_COVERAGE_MAPPER = "coverage_mapper";
    private static final String KEY_VOICE = "voice";
    private static final String KEY_TRAFFIC_ANALYZER = "traffic_analyzer";
    private static final String KEY_WIFI_SCAN = "wifi_scan";
    private static final String KEY_BACKGROUND_TEST = "background_test";

    private static SharedPreferences sPreferences;
    private static ServerClient sServer;
    private static UploadManager sUploadManager;
    private static RadioController sRadioController;
    private static StatsDatabase sStatsDatabase;
    private static MonitoringServices sServices;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "insight");
        thread.setDaemon(true);
        return thread;
    });

    private InsightCore() {
    }

    /** Sets the SDK up from the raw config resource and starts the services that are switched on. */
    public static synchronized void init(Context context, int rawConfigId) {
        Context app = context.getApplicationContext();
        Properties config = new Properties();
        try (InputStream in = app.getResources().openRawResource(rawConfigId)) {
            config.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("The SDK config cannot be read", e);
        }
        if (sServices != null) {
            sServices.stopAll();
        }
        if (sStatsDatabase != null) {
            sStatsDatabase.close();
        }
        sPreferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sServer = new ServerClient(config.getProperty("server"));
        sUploadManager = new UploadManager(app, sServer, sExecutor);
        sRadioController = new RadioController(app);
        sStatsDatabase = new StatsDatabase(app);
        sServices = new MonitoringServices(app, sStatsDatabase, sUploadManager, sServer, sExecutor);
        sServices.connectivityTest.setRunning(sPreferences.getBoolean(KEY_CONNECTIVITY_TEST, false));
        sServices.appUsage.setRunning(sPreferences.getBoolean(KEY_APP_USAGE, false));
        sServices.coverageMapper.setRunning(sPreferences.getBoolean(KEY_COVERAGE_MAPPER, false));
        sServices.voice.setRunning(sPreferences.getBoolean(KEY_VOICE, false));
        sServices.trafficAnalyzer.setRunning(sPreferences.getBoolean(KEY_TRAFFIC_ANALYZER, false));
        sServices.wifiScan.setRunning(sPreferences.getBoolean(KEY_WIFI_SCAN, false));
        sServices.backgroundTest.setRunning(sPreferences.getBoolean(KEY_BACKGROUND_TEST, false));
    }

    private static void setService(String key, MonitoringServices.Service service, boolean enabled) {
        sPreferences.edit().putBoolean(key, enabled).commit();
        service.setRunning(enabled);
    }

    public static void setBackgroundTestServiceEnabled(boolean enabled) {
        setService(KEY_BACKGROUND_TEST, sServices.backgroundTest, enabled);
    }

    public static boolean getBackgroundTestServiceEnabled() {
        return sPreferences.getBoolean(KEY_BACKGROUND_TEST, false);
    }

    public static void setConnectivityTestEnabled(boolean enabled) {
        setService(KEY_CONNECTIVITY_TEST, sServices.connectivityTest, enabled);
    }

    public static void setAppUsageServiceEnabled(boolean enabled) {
        setService(KEY_APP_USAGE, sServices.appUsage, enabled);
    }

    public static void setCoverageMapperServiceEnabled(boolean enabled) {
        setService(KEY_COVERAGE_MAPPER, sServices.coverageMapper, enabled);
    }

    public static void setVoiceServiceEnabled(boolean enabled) {
        setService(KEY_VOICE, sServices.voice, enabled);
    }

    public static void setTrafficAnalyzerEnabled(boolean enabled) {
        setService(KEY_TRAFFIC_ANALYZER, sServices.trafficAnalyzer, enabled);
    }

    public static void setWifiScanServiceEnabled(boolean enabled) {
        setService(KEY_WIFI_SCAN, sServices.wifiScan, enabled);
    }

    /** Starts the detection of the app in the foreground again, e.g. after usage access changed. */
    public static void reInitializeForegroundAppDetector() {
        sServices.resetAppUsage();
    }

    /** Sends every queued measurement now, whatever the network. */
    public static void DEBUG_uploadFiles() {
        sUploadManager.uploadFiles(false);
    }

    public static UploadManager getUploadManager() {
        return sUploadManager;
    }

    public static RadioController getRadioController() {
        return sRadioController;
    }

    public static StatsDatabase getStatsDatabase() {
        return sStatsDatabase;
    }

    /** The SDK's server, as the config names it. */
    public static ServerClient getServer() {
        return sServer;
    }
}
