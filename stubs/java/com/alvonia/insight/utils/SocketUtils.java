/* Replaces the measurement SDK's socket helper. */
package com.alvonia.insight.utils;

import android.net.SSLCertificateSocketFactory;

import java.net.Socket;

public class SocketUtils {

    /** Names the host for the TLS handshake (SNI) of a socket that is connected by address. */
    public static void configureSslSocket(SSLCertificateSocketFactory factory, Socket socket, String host) {
        factory.setHostname(socket, host);
    }
}
