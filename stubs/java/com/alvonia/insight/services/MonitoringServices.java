/*
 * Part of the measurement SDK's replacement: the passive monitoring services and the background
 * test. Each runs while its switch is on; the periodic ones are timed on the main looper and do
 * their network work on the SDK's worker thread. The device is read through Android's own APIs.
 */
package com.alvonia.insight.services;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.AppUsageMetrics;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.manager.ServerClient;
import com.alvonia.insight.manager.UploadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class MonitoringServices {

    private static final String TAG = "MonitoringServices";

    /** Sampling intervals in ms. */
    public static final long COVERAGE_INTERVAL = 60_000;
    public static final long TRAFFIC_INTERVAL = 60_000;
    public static final long CONNECTIVITY_INTERVAL = 15 * 60_000;
    public static final long APP_USAGE_INTERVAL = 15 * 60_000;
    public static final long WIFI_SCAN_INTERVAL = 15 * 60_000;
    public static final long BACKGROUND_TEST_INTERVAL = 6 * 60 * 60_000;

    /** Bytes a background download test reads. */
    private static final long BACKGROUND_TEST_BYTES = 2_000_000;
    /** Traffic in one interval below which the traffic analyzer reports no speed. */
    private static final long TRAFFIC_MIN_BYTES = 1_000_000;

    private final Context mContext;
    private final StatsDatabase mStats;
    private final UploadManager mUploads;
    private final ServerClient mServer;
    private final ExecutorService mExecutor;
    private final RadioController mRadio;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public final Service coverageMapper = new Periodic(COVERAGE_INTERVAL, this::sampleCoverage);
    public final Service connectivityTest = new Periodic(CONNECTIVITY_INTERVAL, () -> execute(this::testConnectivity));
    public final Service trafficAnalyzer = new Periodic(TRAFFIC_INTERVAL, this::analyzeTraffic);
    public final Service appUsage = new Periodic(APP_USAGE_INTERVAL, this::collectAppUsage);
    public final Service wifiScan = new Periodic(WIFI_SCAN_INTERVAL, this::scanWifi);
    public final Service backgroundTest = new Periodic(BACKGROUND_TEST_INTERVAL, () -> execute(this::runBackgroundTest));
    public final Service voice = new VoiceService();

    private long mLastRxBytes = -1;
    private long mAppUsageSince = System.currentTimeMillis();
    private final Map<Integer, long[]> mUidTraffic = new HashMap<>();

    public MonitoringServices(Context context, StatsDatabase stats, UploadManager uploads, ServerClient server, ExecutorService executor) {
        mContext = context;
        mStats = stats;
        mUploads = uploads;
        mServer = server;
        mExecutor = executor;
        mRadio = new RadioController(context);
    }

    /** A service that can be switched on and off. */
    public abstract static class Service {
        private boolean mRunning;

        public void setRunning(boolean running) {
            if (running != mRunning) {
                mRunning = running;
                if (running) {
                    start();
                } else {
                    stop();
                }
            }
        }

        abstract void start();

        abstract void stop();
    }

    /** Runs its work once per interval on the main looper while it runs. */
    private class Periodic extends Service implements Runnable {
        private final long mInterval;
        private final Runnable mWork;

        Periodic(long interval, Runnable work) {
            mInterval = interval;
            mWork = work;
        }

        @Override
        void start() {
            mHandler.postDelayed(this, mInterval);
        }

        @Override
        void stop() {
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            try {
                mWork.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "sample failed: " + e.getMessage());
            }
            mHandler.postDelayed(this, mInterval);
        }
    }

    private void execute(Runnable work) {
        mExecutor.execute(work);
    }

    /** Stops every service. */
    public void stopAll() {
        for (Service service : new Service[]{coverageMapper, connectivityTest, trafficAnalyzer, appUsage, wifiScan, backgroundTest, voice}) {
            service.setRunning(false);
        }
    }

    //region Coverage mapper and traffic analyzer

    private void sampleCoverage() {
        RadioInfo info = mRadio.getRadioInfo();
        String tech = StatsDatabase.technology(info);
        if (info.ConnectionType == ConnectionTypes.WiFi || info.SignalLevel >= 0 || tech != null) {
            mStats.addRadioSample(System.currentTimeMillis(), tech, info.ConnectionType == ConnectionTypes.WiFi ? -1 : info.SignalLevel);
        }
    }

    private void analyzeTraffic() {
        long rx = TrafficStats.getTotalRxBytes();
        long previous = mLastRxBytes;
        mLastRxBytes = rx;
        if (previous >= 0 && rx - previous >= TRAFFIC_MIN_BYTES) {
            String tech = StatsDatabase.technology(mRadio.getRadioInfo());
            if (tech != null) {
                mStats.addDataSpeed(System.currentTimeMillis(), tech, (rx - previous) * 8 * 1000 / TRAFFIC_INTERVAL);
            }
        }
    }

    //endregion
    //region Tests against the server

    private void testConnectivity() {
        RadioInfo info = mRadio.getRadioInfo();
        if (info.ConnectionType == ConnectionTypes.Unknown) {
            return;
        }
        int latency = 0;
        boolean success;
        try {
            latency = mServer.ping();
            success = true;
        } catch (IOException e) {
            success = false;
        }
        long now = System.currentTimeMillis();
        mStats.addConnectivityTest(now, info.ConnectionType == ConnectionTypes.WiFi, StatsDatabase.technology(info), success, latency);
        queue("connectivity", "timestamp", now, "success", success, "latencyMs", latency, "connection", info.ConnectionType.name());
    }

    private void runBackgroundTest() {
        RadioInfo info = mRadio.getRadioInfo();
        String tech = StatsDatabase.technology(info);
        if (tech == null) {
            return;
        }
        try {
            long start = System.nanoTime();
            long bytes = mServer.download(BACKGROUND_TEST_BYTES, null);
            long nanos = Math.max(1, System.nanoTime() - start);
            long speed = bytes * 8 * 1_000_000_000L / nanos;
            long now = System.currentTimeMillis();
            mStats.addDataSpeed(now, tech, speed);
            queue("backgroundtest", "timestamp", now, "downloadBitPerSecond", speed, "technology", tech);
        } catch (IOException e) {
            Log.w(TAG, "background test: " + e.getMessage());
        }
    }

    //endregion
    //region App usage

    /** Starts the foreground app detection again from now, e.g. after usage access changed. */
    public void resetAppUsage() {
        mAppUsageSince = System.currentTimeMillis();
        mUidTraffic.clear();
    }

    private boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mContext.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /** Sessions and foreground time per app from the usage events since the last run, traffic per app uid. */
    private void collectAppUsage() {
        long now = System.currentTimeMillis();
        long since = mAppUsageSince;
        mAppUsageSince = now;
        if (!hasUsageAccess()) {
            return;
        }
        UsageStatsManager usage = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usage.queryEvents(since, now);
        Map<String, AppUsageMetrics> apps = new HashMap<>();
        Map<String, Long> foregroundSince = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            String name = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                if (!foregroundSince.containsKey(name)) {
                    foregroundSince.put(name, event.getTimeStamp());
                    metrics(apps, name).sessions++;
                }
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && foregroundSince.containsKey(name)) {
                metrics(apps, name).usageTime += event.getTimeStamp() - foregroundSince.remove(name);
            }
        }
        for (Map.Entry<String, Long> open : foregroundSince.entrySet()) {
            metrics(apps, open.getKey()).usageTime += now - open.getValue();
        }
        for (AppUsageMetrics app : apps.values()) {
            addTraffic(app);
            mStats.addAppUsage(now, app);
        }
    }

    private static AppUsageMetrics metrics(Map<String, AppUsageMetrics> apps, String name) {
        AppUsageMetrics app = apps.get(name);
        if (app == null) {
            app = new AppUsageMetrics();
            app.packageName = name;
            apps.put(name, app);
        }
        return app;
    }

    /** Traffic of the app's uid since it was last counted. */
    private void addTraffic(AppUsageMetrics app) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(app.packageName, 0);
            long rx = Math.max(0, TrafficStats.getUidRxBytes(info.uid));
            long tx = Math.max(0, TrafficStats.getUidTxBytes(info.uid));
            long[] last = mUidTraffic.put(info.uid, new long[]{rx, tx});
            if (last != null) {
                app.trafficRxBytes = Math.max(0, rx - last[0]);
                app.trafficTxBytes = Math.max(0, tx - last[1]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is gone has no traffic to count.
        }
    }

    //endregion
    //region Wi-Fi scan

    @SuppressLint("MissingPermission")
    private void scanWifi() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results;
        try {
            results = wifi.getScanResults();
        } catch (SecurityException e) {
            return;
        }
        if (results == null || results.isEmpty()) {
            return;
        }
        JSONArray networks = new JSONArray();
        for (ScanResult result : results) {
            try {
                networks.put(new JSONObject().put("ssid", result.SSID).put("bssid", result.BSSID)
                        .put("level", result.level).put("frequency", result.frequency));
            } catch (JSONException e) {
                // Not reached: plain values.
            }
        }
        queue("wifiscan", "timestamp", System.currentTimeMillis(), "networks", networks);
    }

    //endregion
    //region Voice

    /**
     * Counts calls by the technology they started on. A call that ends while the phone has no
     * service counts as dropped.
     */
    private class VoiceService extends Service {
        private boolean mInCall;
        private String mCallTech;
        private boolean mOutOfService;

        private final PhoneStateListener mListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK && !mInCall) {
                    mInCall = true;
                    mCallTech = StatsDatabase.technology(mobileInfo());
                } else if (state == TelephonyManager.CALL_STATE_IDLE && mInCall) {
                    mInCall = false;
                    mStats.addVoiceCall(System.currentTimeMillis(), mCallTech, mOutOfService);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                mOutOfService = serviceState.getState() != ServiceState.STATE_IN_SERVICE;
            }
        };

        /** The mobile radio, even while the data connection is Wi-Fi. */
        private RadioInfo mobileInfo() {
            RadioInfo info = mRadio.getRadioInfo();
            info.ConnectionType = ConnectionTypes.Mobile;
            return info;
        }

        private TelephonyManager telephony() {
            return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        void start() {
            telephony().listen(mListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        @Override
        void stop() {
            telephony().listen(mListener, PhoneStateListener.LISTEN_NONE);
            mInCall = false;
        }
    }

    //endregion

    /** Queues a measurement made of name and value pairs. */
    private void queue(String type, Object... pairs) {
        JSONObject measurement = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                measurement.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // Not reached: plain values.
        }
        mUploads.queue(type, measurement.toString());
    }
}
