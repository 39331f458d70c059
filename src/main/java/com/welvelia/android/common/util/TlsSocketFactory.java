/*
 * Wraps the platform's TLS socket factory so that each SSL socket it hands out has the caller's
 * protocols and cipher suites enabled, but only those the socket reports as supported. The
 * constructor builds the delegate from a fresh TLS context with the given trust managers. It also
 * turns the okhttp versions and suites into their Java names once. Each createSocket overload then
 * passes the delegate's socket through enable before returning it, while the default and supported
 * suite lists come straight from the delegate.
 */
package com.welvelia.android.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;

/**
 * An SSL socket factory whose sockets have the given TLS versions and cipher suites enabled (those
 * the platform supports), for platforms that do not enable TLS 1.1/1.2 by default.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] protocols;
    private final String[] cipherSuites;

    public TlsSocketFactory(List<TlsVersion> tlsVersions, List<CipherSuite> ciphers, TrustManager[] trustManagers)
            throws GeneralSecurityException {
        // Null key managers and a null random source let the installed providers supply their
        // defaults, so the trust managers are the only choice made here.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        delegate = sslContext.getSocketFactory();
        // The order of the caller's lists is kept, and it is the order enable later hands to the
        // socket.
        protocols = new String[tlsVersions.size()];
        for (int i = 0; i < protocols.length; i++) {
            protocols[i] = tlsVersions.get(i).javaName();
        }
        cipherSuites = new String[ciphers.size()];
        for (int i = 0; i < cipherSuites.length; i++) {
            cipherSuites[i] = ciphers.get(i).javaName();
        }
    }

    /**
     * These are the delegate's lists, not the configured ones: only sockets created through this
     * factory get the narrowed set.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSL sockets pass through unchanged. For an SSL socket the enabled
     * protocols and suites are replaced, not extended, so anything the platform enabled by default
     * but the caller did not list is switched off.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(supported(protocols, sslSocket.getSupportedProtocols()));
            sslSocket.setEnabledCipherSuites(supported(cipherSuites, sslSocket.getSupportedCipherSuites()));
        }
        return socket;
    }

    /**
     * Keeps the wanted names that appear in supported, in wanted order. For example, wanted
     * [TLSv1.2, TLSv1.1, TLSv1] against supported [TLSv1, TLSv1.2] gives [TLSv1.2, TLSv1], and an
     * unsupported name is dropped without notice.
     */
    private static String[] supported(String[] wanted, String[] supported) {
        List<String> supportedList = Arrays.asList(supported);
        List<String> result = new ArrayList<String>();
        for (String name : wanted) {
            if (supportedList.contains(name)) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }
}
