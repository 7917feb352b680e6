/*
 * Replaces the measurement SDK's upload manager: measurements wait as files in a queue folder and
 * are sent to the SDK's server off the UI thread; a file is dropped once the server took it.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class UploadManager {

    private static final String TAG = "UploadManager";

    private final Context mContext;
    private final File mQueue;
    private final ServerClient mServer;
    private final ExecutorService mExecutor;

    public UploadManager(Context context, ServerClient server, ExecutorService executor) {
        mContext = context;
        mQueue = new File(context.getFilesDir(), "insight_queue");
        mServer = server;
        mExecutor = executor;
    }

    /** Puts one measurement, given as JSON text, into the queue. */
    public synchronized void queue(String type, String json) {
        mQueue.mkdirs();
        File file = new File(mQueue, type + "-" + System.currentTimeMillis() + "-" + System.nanoTime() % 1000 + ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "queue: " + e.getMessage());
        }
    }

    /** The queued files, oldest first. */
    public synchronized File[] getQueuedFiles() {
        File[] files = mQueue.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Sends the queue in the background; with wifiOnly nothing is sent outside a Wi-Fi network. */
    public void uploadFiles(boolean wifiOnly) {
        if (wifiOnly) {
            NetworkInfo active = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
        }
        mExecutor.execute(this::sendQueue);
    }

    private void sendQueue() {
        for (File file : getQueuedFiles()) {
            try {
                if (mServer.post("/insight/upload/" + file.getName(), Files.readAllBytes(file.toPath()))) {
                    file.delete();
                }
            } catch (IOException e) {
                // The file stays queued for the next upload.
                Log.w(TAG, "upload of " + file.getName() + ": " + e.getMessage());
                return;
            }
        }
    }
}
