/*
 * Replaces the measurement SDK's speed test against the SDK's server: latency by round trips,
 * download by timed reads and upload through the TcpUploadRunner, whose speed is counted from the
 * bytes the server received where the device's traffic counters report none. Each run has its own
 * thread, result, name and answers; a finished run goes to the statistics and the upload queue.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvonia.engine.ErrorType;
import com.alvonia.engine.TestEngine;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestStage;
import com.alvonia.engine.task.SpeedTestTask;
import com.alvonia.engine.task.tcp.TestReporter;
import com.alvonia.engine.task.tcp.UploadTask;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.manager.upload.TcpUploadRunner;
import com.alvonia.insight.manager.upload.config.TestConfig;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestStatus;
import com.alvonia.insight.speedtest.common.test.TestServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedtestManager {

    private static final int PINGS = 10;
    /** Milliseconds each transfer runs. */
    private static final long TRANSFER_DURATION = 4000;
    private static final long SAMPLE_INTERVAL = 250;
    /** More than a download can read in its time. */
    private static final long DOWNLOAD_BYTES = 10_000_000_000L;

    private final ISpeedtestListener mListener;
    private final Context mContext;
    private Run mRun;

    public SpeedtestManager(ISpeedtestListener listener, Context context) {
        mListener = listener;
        mContext = context.getApplicationContext();
    }

    public synchronized void startSpeedtest() {
        if (mRun != null) {
            mRun.cancel();
        }
        mRun = new Run();
        mRun.start();
    }

    public synchronized void cancelSpeedtest() {
        if (mRun != null) {
            mRun.cancel();
        }
    }

    public boolean hasDataConnection() {
        NetworkInfo active = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /** Names the run started last. */
    public synchronized void setSpeedtestName(String name) {
        if (mRun != null) {
            mRun.mName = name;
        }
    }

    /** Adds an answer to the run started last. */
    public synchronized void addAnswer(String answer) {
        if (mRun != null) {
            mRun.mAnswers.add(answer);
        }
    }

    /** The result of the run started last, empty before any run. */
    public synchronized SpeedtestResult getResult() {
        return mRun == null ? new SpeedtestResult() : mRun.mResult;
    }

    /** Milliseconds of the monotonic clock. */
    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    private static long median(List<Long> samples) {
        if (samples.isEmpty()) {
            return 0;
        }
        List<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
    }

    /** One speed test on its own thread. */
    private class Run extends Thread implements TestEngine, TestReporter {
        final SpeedtestResult mResult = new SpeedtestResult();
        final List<String> mAnswers = Collections.synchronizedList(new ArrayList<String>());
        volatile String mName = "";
        private volatile boolean mCancelled;
        private volatile TcpUploadRunner mUploadRunner;
        private volatile EngineState mUploadState;
        private volatile boolean mUploadRunning;
        private final List<Long> mLocalUploadSamples = Collections.synchronizedList(new ArrayList<Long>());
        private final List<Long> mServerUploadSamples = Collections.synchronizedList(new ArrayList<Long>());
        private final ServerClient mServer = InsightCore.getServer();

        Run() {
            super("speedtest");
            setDaemon(true);
            mResult.RadioInfoOnStart = new RadioController(mContext).getRadioInfoForDefaultDataSim();
            mResult.DeviceInfo = DeviceController.getDeviceInfo(mContext);
            mResult.WifiInfoOnStart = new WifiController(mContext).getWifiInfo();
            mResult.LocationInfoOnStart = LocationInfo.lastKnown(mContext);
        }

        void cancel() {
            mCancelled = true;
            TcpUploadRunner runner = mUploadRunner;
            if (runner != null) {
                runner.abort();
            }
            interrupt();
        }

        @Override
        public void run() {
            SpeedtestStatus end;
            try {
                status(SpeedtestStatus.PING_INIT);
                latency();
                status(SpeedtestStatus.DOWN_INIT);
                download();
                status(SpeedtestStatus.UP_INIT);
                end = upload() ? SpeedtestStatus.FINISH : SpeedtestStatus.ERROR;
            } catch (IOException e) {
                end = SpeedtestStatus.ERROR;
            } catch (InterruptedException e) {
                end = SpeedtestStatus.ABORTED;
            }
            if (mCancelled) {
                end = SpeedtestStatus.ABORTED;
            }
            if (end == SpeedtestStatus.FINISH) {
                store();
            }
            mListener.onTestStatusChanged(end);
        }

        private void status(SpeedtestStatus status) throws InterruptedException {
            if (mCancelled) {
                throw new InterruptedException();
            }
            mListener.onTestStatusChanged(status);
        }

        private void latency() throws IOException, InterruptedException {
            List<Long> rtts = new ArrayList<>();
            for (int i = 0; i < PINGS; i++) {
                if (mCancelled) {
                    throw new InterruptedException();
                }
                int rtt = mServer.ping();
                rtts.add((long) rtt);
                mListener.onPingProgress((i + 1) / (float) PINGS, rtt);
            }
            mResult.LatencyTest.RttMed = (int) median(rtts);
            mResult.LatencyTest.LocationInfoOnEnd = LocationInfo.lastKnown(mContext);
            mListener.onLatencyTestResult(mResult.LatencyTest);
        }

        private void download() throws IOException, InterruptedException {
            final List<Long> samples = new ArrayList<>();
            final long start = now();
            final long[] last = {start, 0};
            mServer.download(DOWNLOAD_BYTES, new ServerClient.Progress() {
                @Override
                public boolean onBytes(long total) {
                    long now = now();
                    if (now - last[0] >= SAMPLE_INTERVAL) {
                        long speed = (total - last[1]) * 8 * 1000 / (now - last[0]);
                        samples.add(speed);
                        mListener.onTransferProgress(Math.min(1f, (now - start) / (float) TRANSFER_DURATION), speed);
                        last[0] = now;
                        last[1] = total;
                    }
                    return !mCancelled && now - start < TRANSFER_DURATION;
                }
            });
            if (mCancelled) {
                throw new InterruptedException();
            }
            if (samples.isEmpty()) {
                long elapsed = Math.max(1, now() - start);
                samples.add(last[1] * 8 * 1000 / elapsed);
            }
            mResult.DownloadTest.MedValue = median(samples);
            mResult.DownloadTest.LocationInfoOnEnd = LocationInfo.lastKnown(mContext);
            mListener.onDownloadTestResult(mResult.DownloadTest);
        }

        /** True when the upload ended well. */
        private boolean upload() throws InterruptedException {
            TestServer server = new TestServer();
            server.ips = new String[]{mServer.getBaseUrl() + "/upload"};
            TestConfig config = new TestConfig(server);
            config.duration = TRANSFER_DURATION;
            config.reportingInterval = SAMPLE_INTERVAL;
            mUploadRunning = true;
            mUploadRunner = new TcpUploadRunner(config, ServerClient.TIMEOUT_MS, this, this);
            if (mCancelled) {
                mUploadRunner.abort();
            }
            mUploadRunner.start();
            mUploadRunner.join();
            mUploadRunning = false;
            if (mUploadState != EngineState.END) {
                return false;
            }
            List<Long> samples = mServerUploadSamples.isEmpty() ? mLocalUploadSamples : mServerUploadSamples;
            mResult.UploadTest.MedValue = median(samples);
            mResult.UploadTest.LocationInfoOnEnd = LocationInfo.lastKnown(mContext);
            mListener.onUploadTestResult(mResult.UploadTest);
            return true;
        }

        private void store() {
            String tech = StatsDatabase.technology(mResult.RadioInfoOnStart);
            long now = System.currentTimeMillis();
            if (tech != null) {
                InsightCore.getStatsDatabase().addDataSpeed(now, tech, mResult.DownloadTest.MedValue);
            }
            try {
                JSONObject measurement = new JSONObject()
                        .put("name", mName)
                        .put("answers", new JSONArray(new ArrayList<>(mAnswers)))
                        .put("timestamp", now)
                        .put("pingMs", mResult.LatencyTest.RttMed)
                        .put("downloadBitPerSecond", mResult.DownloadTest.MedValue)
                        .put("uploadBitPerSecond", mResult.UploadTest.MedValue)
                        .put("connection", mResult.RadioInfoOnStart.ConnectionType.name())
                        .put("technology", mResult.RadioInfoOnStart.NetworkType.name())
                        .put("latitude", mResult.LocationInfoOnStart.LocationLatitude)
                        .put("longitude", mResult.LocationInfoOnStart.LocationLongitude);
                InsightCore.getUploadManager().queue("speedtest", measurement.toString());
            } catch (JSONException e) {
                // Not reached: plain values.
            }
        }

        //region The upload runner's engine and reporter

        @Override
        public void engineStateChanged(EngineState state) {
            if (state != EngineState.INIT_TEST) {
                mUploadState = state;
            }
        }

        /** The upload task reads the server's count once per interval while the upload runs. */
        @Override
        public void runForegroundTests(SpeedTestTask[] tasks) {
            for (final SpeedTestTask task : tasks) {
                if (!(task instanceof UploadTask)) {
                    continue;
                }
                final int port = URI.create(mServer.getBaseUrl()).getPort();
                Thread poll = new Thread("speedtest-upload-count") {
                    @Override
                    public void run() {
                        try {
                            long last = ((UploadTask) task).readReceivedBytes(port);
                            long lastTime = now();
                            while (mUploadRunning && !mCancelled) {
                                Thread.sleep(SAMPLE_INTERVAL);
                                long received = ((UploadTask) task).readReceivedBytes(port);
                                long now = now();
                                if (now > lastTime && mUploadRunning) {
                                    long speed = (received - last) * 8 * 1000 / (now - lastTime);
                                    mServerUploadSamples.add(speed);
                                    mListener.onTransferProgress(Math.min(1f, mServerUploadSamples.size() * SAMPLE_INTERVAL / (float) TRANSFER_DURATION), speed);
                                }
                                last = received;
                                lastTime = now;
                            }
                        } catch (IOException | InterruptedException | NumberFormatException e) {
                            // Without the server's count the device's own count stands.
                        }
                    }
                };
                poll.setDaemon(true);
                poll.start();
            }
        }

        @Override
        public void testReportState(TestConfig config, TestStage stage) {
            if (stage == TestStage.RUNNING) {
                mListener.onTestStatusChanged(SpeedtestStatus.UP_RUN);
            }
        }

        @Override
        public void testReportError(TestConfig config, ErrorType error, String message) {
        }

        @Override
        public void reportTcpStarttime(TestConfig config, long time) {
        }

        @Override
        public void reportTcpEndtime(TestConfig config, long time) {
        }

        @Override
        public void reportTcpLocalStats(TestConfig config, int interval, long bytes) {
            if (bytes > 0) {
                mLocalUploadSamples.add(bytes * 8 * 1000 / config.reportingInterval);
            }
        }

        //endregion
    }
}
