/*
 * The local server that stands in for the app's servers on this machine's loopback: the feeds
 * site (files under stubs/site), the measurement SDK's speed-test server (ping, download, upload)
 * and its upload server, which keeps the measurements it received. Its port is the one that the
 * app's SDK config (src/main/res/raw/insightconfig) names. Tests start it in their own process;
 * `main` runs it alone.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class LocalServer implements Closeable {

    private final ServerSocket mSocket;
    private final File mSite;
    private final Map<String, byte[]> mReplaced = new HashMap<>();
    private final Map<String, String> mReceived = new LinkedHashMap<>();
    private final AtomicLong mUploadBytes = new AtomicLong();

    /** Starts on the port of the SDK config, serving stubs/site, from the project folder. */
    public static LocalServer start() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/insightconfig")) {
            config.load(in);
        }
        return new LocalServer(URI.create(config.getProperty("server")).getPort(), new File("stubs/site"));
    }

    public LocalServer(int port, File site) throws IOException {
        mSite = site;
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "local-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = start();
        System.out.println("Local server on port " + server.mSocket.getLocalPort());
        Thread.currentThread().join();
    }

    /** Serves the given content at a path instead of the site's file. */
    public synchronized void put(String path, String content) {
        mReplaced.put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The measurement files received, by name. */
    public synchronized Map<String, String> received() {
        return new LinkedHashMap<>(mReceived);
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket client = mSocket.accept();
                Thread worker = new Thread(() -> handle(client), "local-server-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String method = request[0];
            URI uri = URI.create(request.length > 1 ? request[1] : "/");
            String path = uri.getPath();
            OutputStream out = socket.getOutputStream();
            if (method.equals("POST") && path.startsWith("/upload/")) {
                // A speed-test upload: the body runs until the client closes.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    mUploadBytes.addAndGet(read);
                }
            } else if (method.equals("POST") && path.startsWith("/insight/upload/")) {
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                synchronized (this) {
                    mReceived.put(path.substring("/insight/upload/".length()), new String(body, StandardCharsets.UTF_8));
                }
                respond(out, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping")) {
                respond(out, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload/received")) {
                respond(out, 200, "text/plain", String.valueOf(mUploadBytes.get()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download")) {
                download(out, Long.parseLong(uri.getQuery().replace("bytes=", "")));
            } else {
                serveFile(out, path);
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private void download(OutputStream out, long bytes) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + bytes
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] block = new byte[65536];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i * 31);
        }
        for (long left = bytes; left > 0; left -= block.length) {
            out.write(block, 0, (int) Math.min(block.length, left));
        }
        out.flush();
    }

    private void serveFile(OutputStream out, String path) throws IOException {
        byte[] content;
        synchronized (this) {
            content = mReplaced.get(path);
        }
        File file = new File(mSite, path);
        if (content == null && file.isFile() && file.getCanonicalPath().startsWith(mSite.getCanonicalPath())) {
            content = Files.readAllBytes(file.toPath());
        }
        if (content == null) {
            respond(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(out, 200, path.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : "text/html; charset=utf-8", content);
        }
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
