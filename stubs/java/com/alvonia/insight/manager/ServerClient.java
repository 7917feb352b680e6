/*
 * Part of the measurement SDK's replacement: HTTP requests to the SDK's server that the config
 * names (on this machine here), shared by the tests, the background services and the uploads.
 */
package com.alvonia.insight.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerClient {

    /** Milliseconds before a request counts as not answered. */
    public static final int TIMEOUT_MS = 5000;

    private final String mBaseUrl;

    public ServerClient(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** One round trip in ms. */
    public int ping() throws IOException {
        long start = System.nanoTime();
        HttpURLConnection connection = open("/ping");
        try {
            drain(connection, null);
        } finally {
            connection.disconnect();
        }
        return (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }

    /** Called with the bytes read so far while a download runs; false stops it. */
    public interface Progress {
        boolean onBytes(long total);
    }

    /** Reads the given number of bytes from the server and returns how many arrived. */
    public long download(long bytes, Progress progress) throws IOException {
        HttpURLConnection connection = open("/download?bytes=" + bytes);
        try {
            return drain(connection, progress);
        } finally {
            connection.disconnect();
        }
    }

    /** Sends a body; true when the server took it. */
    public boolean post(String path, byte[] body) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    /** The body of a GET request as text. */
    public String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    private static long drain(HttpURLConnection connection, Progress progress) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        long total = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (progress != null && !progress.onBytes(total)) {
                    break;
                }
            }
        }
        return total;
    }
}
