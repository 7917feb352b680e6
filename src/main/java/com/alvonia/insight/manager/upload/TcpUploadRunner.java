package com.alvonia.insight.manager.upload;

import android.net.SSLCertificateSocketFactory;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.alvonia.engine.TestEngine;
import com.alvonia.engine.ErrorType;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestStage;
import com.alvonia.engine.task.SpeedTestTask;
import com.alvonia.engine.task.tcp.TestReporter;
import com.alvonia.engine.task.tcp.UploadTask;
import com.alvonia.insight.manager.upload.config.TestConfig;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;
import com.alvonia.insight.utils.SocketUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class TcpUploadRunner extends Thread {
	
	// Helper class for monitoring traffic statistics
	private class TrafficMonitor extends Thread {
		
		
		
		private volatile boolean running = false;
		
		boolean isRunning() {
			return running;
		}
		
		void setRunning(boolean running) {
			this.running = running;
		}
		
		
		
		private void sleepUntilNextInterval() {
			long interval = reportInterval;
			// Wake times are anchored to startElapsedTime rather than to the previous wake, so
			// sleep overrun does not accumulate. For example, with start 1000 and interval 250,
			// interval 2 wakes at 1750.
			long wake = startElapsedTime + interval * (intervalIndex + 1);
			long duration = wake - SystemClock.elapsedRealtime();
			// If the interval boundary has already passed, the next sample is taken at once.
			if (duration < 0) {
				duration = 0;
			}
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			
			running = true;
			
			// Report running state
			reporter.testReportState(config, TestStage.RUNNING);
			
			// Report start time
			long starttime = System.currentTimeMillis();
			reporter.reportTcpStarttime(config, starttime);
			
			// Read traffic stats from the device in reporting intervals until the test stops or fails
			int intervals = (int) Math.ceil(testDuration / (double) reportInterval);
			while ((finished == false) && (intervalIndex < intervals) && (aborted == false) && (failed == false)) {
				
				// Sleep until next reporting interval
				sleepUntilNextInterval();
				
				
				// Bytes sent since the start of the test
				long currentTotalBytes = getBytesSent();


				// Update bytes transferred
				bytesTransferred.set(currentTotalBytes);
				
				// Report sample
				long currentTime = SystemClock.elapsedRealtime();
				// intervalIndex is read by sleepUntilNextInterval, so it is incremented only after
				// the sample is reported.
				reportSample(intervalIndex, currentTime, currentTotalBytes);

				// Increment the interval index
				intervalIndex++;
				
			}
		}
	}
	
	
	
	private class UploadWorker extends Thread {
		
		
		
		private final String url;
		private Socket socket;
		
		
		
		UploadWorker(String url) {
			this.url = url;
		}
		
		
		
		private void writeRequestHeaders(String hostName, String uri, PrintWriter writer) {
			
			// Write HTTP request
			writer.print(httpMethod + " ");
			writer.print(uri);
			writer.print(" HTTP/1.1");
			writer.print("\r\n");
			writer.print("HOST: ");
			writer.print(hostName);
			writer.print("\r\n");
			// customHeader is written as given, followed by a single CRLF. Any header separators
			// or the blank line that ends the headers must come from the config value.
			writer.print(customHeader);
			writer.print("\r\n");
			writer.flush();
		}
		
		@Override
		public void run() {
			 
			
			// Data arrays
			Random r = new Random(System.nanoTime());
			// The 100 blocks are filled before connecting, so random generation does not take time
			// from the timed upload.
			byte[][] data = new byte[100][blockSize];
			for (byte[] block : data) {
				r.nextBytes(block);
			}
		
			
			// Configure socket
			String host = "";
			String uri = "";
			try {
				
				// Parse the provided URL into hostname and URI components
				URL u = new URL(url);
				host = u.getHost();
				uri = u.getPath();
				int port = u.getPort();
				
				// Resolve the hostname to an IP address
				InetAddress address = InetAddress.getByName(host);
				String ipAddr = address.getHostAddress();
				// The list is shared by the workers, so it is added to under the lock; the
				// first-worker block reads it only after all workers have passed the latch.
				// SETUP_SOCKETS is reported once, by whichever worker resolves first.
				synchronized (lock) {
					resolvedAddresses.add(ipAddr);
					if (!setupReported) {
						reporter.testReportState(config, TestStage.SETUP_SOCKETS);
						setupReported = true;
					}
				}
				
				// Configure socket
				if (URLUtil.isHttpsUrl(url)) {
					
				    SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(timeoutMs);
				    
				    // Create the socket
				    socket = sf.createSocket();
				    
			    	// Default HTTPS port
			    	if (port == -1) {
			    		port = 443;
			    	}
				    
			    	// Connect socket to the server
				    InetSocketAddress socketAddress = new InetSocketAddress(ipAddr, port);
				    
				    // A timeoutMs of 0 or less means connect() blocks without a timeout.
				    if (timeoutMs > 0) {
				    	socket.connect(socketAddress, timeoutMs);
				    } else {
				    	socket.connect(socketAddress);
				    }
				    
				    // Configure the TLS socket for the host
				    SocketUtils.configureSslSocket(sf, socket, host);

					// Start the handshake
					((SSLSocket)socket).startHandshake();

				} else {
				    
					// Create the socket
				    socket = SocketFactory.getDefault().createSocket();
				    
			    	// Default HTTP port
			    	if (port == -1) {
			    		port = 80;
			    	}

			    	// Connect socket to the server
				    InetSocketAddress socketAddressHttp = new InetSocketAddress(ipAddr, port);
				    
				    if (timeoutMs > 0) {
				    	socket.connect(socketAddressHttp, timeoutMs);
				    } else {
				    	socket.connect(socketAddressHttp);
				    }
				}
				
				if (timeoutMs > 0) {
					socket.setSoTimeout(timeoutMs);
				}
				
			} catch (Exception e) {
				
				// Update error status
				failed = true;
				
				// Classify error and report
				ErrorType error = classifyError(e);
				reporter.testReportError(config, error, e.getMessage());
			}

			
			// Write request and run the test
			PrintWriter writer = null;
			OutputStream os = null;
			try {
				
			    // Wait for all sockets to exit the connect phase
			    synchronized (lock) {
			    	activeConnections++;
				}
		    	socketsReady.countDown();
		    	// Each worker counts down once whether or not its connect succeeded, so the latch
		    	// opens only after all socketCount workers have left the connect phase.
		    	socketsReady.await();

		    	// A failed or aborted worker returns here, while still counted in
		    	// activeConnections, and never decrements it. The count then never reaches zero,
		    	// so finished is not set by the workers; the outer run() sets it after all joins.
		    	if (failed || aborted) {
		    		return;
		    	}
				
				// Access the connected socket
				os = socket.getOutputStream();
				
				// Write the HTTP request	
				writer = new PrintWriter(os);
				writeRequestHeaders(host, uri, writer);
				
				// Data array offset
				long blockIndex = 0;
				
				// Start the background thread for the traffic monitor
				synchronized (lock) {
					// Only the first worker past the latch starts the monitor and the foreground
					// tests. The check and start share the lock so a second worker cannot call
					// start() on the same Thread.
					if (trafficMonitor.isRunning() == false) {
						
						// Set start times
						startElapsedTime = SystemClock.elapsedRealtime();
						lastSampleTime = startElapsedTime;

						// Read TX bytes at the start. This value is used as the start offset from
						// which the total sent bytes are calculated. It is read before the monitor
						// starts and while the lock keeps every worker from writing, so
						// getBytesSent() counts all bytes the workers send.
						if (useTotalTraffic) {
							startTxBytes = TrafficStats.getTotalTxBytes();
						} else {
							startTxBytes = TrafficStats.getUidTxBytes(uid);
						}
						
						// Set the monitor as running
						trafficMonitor.setRunning(true);
						trafficMonitor.start();
						
						// Start foreground Insight tests
						SpeedTestTask tests[] = new SpeedTestTask[1];
						TestTCPUpload tcpTest = new TestTCPUpload();
						tcpTest.server = new TestServer();
						// By now every worker has passed the latch, so every successful resolve
						// has added its address; the list is read only under the lock.
						tcpTest.server.ips = resolvedAddresses.toArray(new String[resolvedAddresses.size()]);
						tests[0] = new UploadTask(tcpTest, null);
						listener.runForegroundTests(tests);
					}
				}
				
				// Write data until the test has ended
				while ((aborted == false) && (failed == false) && (SystemClock.elapsedRealtime() - startElapsedTime < testDuration) && (bytesTransferred.get() < maxBytes)) {
					// Cycles through the 100 prefilled random blocks, e.g. blockIndex 205 writes
					// data[5].
					os.write(data[(int) (blockIndex % 100)], 0, blockSize);
					blockIndex++;
				}

				// Update active connections; only a worker that completed its upload leaves the count
				synchronized (lock) {
					activeConnections--;
					
					// Check if this worker is the last one to finish
					if (activeConnections == 0) {

						// Update state
						finished = true;
						reporter.reportTcpEndtime(config, System.currentTimeMillis());
						
						// Wait for the traffic monitor to finish
						try {
							trafficMonitor.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
			} catch (Exception e) {
				
				// Update error status
				failed = true;
				
				// Classify error and report
				ErrorType error = classifyError(e);
				reporter.testReportError(config, error, e.getMessage());
				
				// Update state
				reporter.reportTcpEndtime(config, System.currentTimeMillis());
				
			} finally {

				// Close connections
				if (writer != null) {
					writer.close();
				}
				
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	private final String[] serverIps;
	private final int socketCount;
	
	private final int timeoutMs;
	private final boolean useTotalTraffic;
	private final int blockSize;
	private final String customHeader;
	private final String httpMethod;
	private final long testDuration;
	private final long maxBytes;
	private final TestEngine listener;
	private final TestReporter reporter;
	private final TrafficMonitor trafficMonitor;
	
	private final TestConfig config;
	
	private long startTxBytes;
	private int intervalIndex;
	private volatile boolean finished;
	private volatile boolean aborted;
	private volatile boolean failed;
	private final int uid;
	private final long reportInterval;
	
	private final AtomicLong bytesTransferred = new AtomicLong(0);
	
	private volatile long startElapsedTime = 0;
	
	private final Object lock = new Object();
	
	private final ArrayList<String> resolvedAddresses;
	private CountDownLatch socketsReady;
	
	private volatile int activeConnections;
	
	private volatile boolean setupReported;
	
	private long lastSampleBytes;
	private long lastSampleTime;
	
	private static final String TAG = "TcpUploadRunner";
	
	public TcpUploadRunner(TestConfig config, int timeoutMs, TestEngine listener, TestReporter reporter) {
			this.config = config;
			this.serverIps = config.getServer().ips;
			this.timeoutMs = timeoutMs;
			this.blockSize = config.blockSize;
			this.customHeader = config.header;
			this.httpMethod = config.method;
			this.reportInterval = config.reportingInterval;
			this.listener = listener;
			this.reporter = reporter;
			this.testDuration = config.duration;
			this.maxBytes = config.maxBytes;
			this.socketCount = config.testSockets;
			this.useTotalTraffic = config.useTotalTraffic;
			this.trafficMonitor = new TrafficMonitor();
			this.resolvedAddresses = new ArrayList<String>();
			this.uid = android.os.Process.myUid();
	}
	
	public void abort() {
		this.aborted = true;
	}
	
	private String randomString(int length) {
		StringBuilder cs = new StringBuilder();
		Random r = new Random();
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		while (cs.length() < length) {
			int index = (int) (r.nextFloat() * alphabet.length());
			cs.append(alphabet.charAt(index));
		}
		return cs.toString();
	}
	
	@Override
	public void run() {
	
		listener.engineStateChanged(EngineState.INIT_TEST);
		
		// Report connection ping/setup 
		reporter.testReportState(config, TestStage.CONNECT);
		reporter.testReportState(config, TestStage.REGISTER);
		
		// Start one upload worker per test socket
		ArrayList<UploadWorker> workers = new ArrayList<UploadWorker>();
		// With no server IPs, no worker starts and the run ends straight away in the ERROR state.
		if (this.serverIps.length > 0) {
			socketsReady = new CountDownLatch(socketCount); 
			for (int i = 0; i < this.socketCount; i++) {
				// Every socket targets the first server IP, each with its own 4-character random
				// path.
				String url = this.serverIps[0] + "/" + randomString(4);
				UploadWorker worker = new UploadWorker(url);
				worker.start();
				workers.add(worker);
			}
		} else {
			failed = true;
		}

		// Join threads
		for (UploadWorker worker : workers) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// FINISHED is reported only on a clean run; an abort takes precedence over failure for the
		// final engine state.
		if (!failed && !aborted) {
			reporter.testReportState(config, TestStage.FINISHED);
		}
		
		if (aborted) {
			listener.engineStateChanged(EngineState.ABORTED);
		} else if (failed) {
			listener.engineStateChanged(EngineState.ERROR);
		} else {
			listener.engineStateChanged(EngineState.END);
		}
		
		finished = true;
		
	}
	
	private void reportSample(int interval, long time, long bytes) {
		// The change is the delta from the previous sample. lastSampleBytes starts at 0, so the
		// first delta equals the first cumulative total.
		long txChange = bytes - lastSampleBytes;
		lastSampleBytes = bytes;
		reporter.reportTcpLocalStats(config, interval, txChange);
	}
	
	private long getBytesSent() {
		if (useTotalTraffic) {
			return TrafficStats.getTotalTxBytes() - startTxBytes;
		} else {
			return TrafficStats.getUidTxBytes(uid) - startTxBytes;
		}
	}
	
	private ErrorType classifyError(Exception e) {
		ErrorType error = ErrorType.UNEXPECTED_ERROR;
		
		// UnknownHostException is an IOException, so it is checked inside this branch to get the
		// more specific type.
		if (e instanceof IOException) {
			error = ErrorType.IOEXCEPTION;
			if (e instanceof UnknownHostException) {
				error = ErrorType.UNKNOWN_HOST;
			}
		} else if (e instanceof IllegalArgumentException) {
			error = ErrorType.INVALID_PARAMETER;
		}
		
		return error;
	}
	
}
