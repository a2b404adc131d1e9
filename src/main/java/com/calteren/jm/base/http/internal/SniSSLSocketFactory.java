/*
 * Wraps another SSLSocketFactory so that each socket it creates sends one fixed server name in
 * SNI, whatever host or address was passed to createSocket. Each of the five createSocket
 * overloads lets the delegate build the socket and then passes it through applySni. The
 * cipher-suite queries are forwarded unchanged. The server name is given once, at construction.
 */
package com.calteren.jm.base.http.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 为指定域名的 HTTPS 连接显式设置 SNI 的 SSLSocketFactory 包装。
 *
 * <p>覆写全部 5 个 createSocket 重载，通过
 * {@code SSLParameters.setServerNames(SNIHostName)} 设置 SNI。</p>
 */
public final class SniSSLSocketFactory extends SSLSocketFactory {

    private static final String TAG = "JMHttp";

    private final SSLSocketFactory delegate;
    /**
     * Used as the SNI name for every socket; SNIHostName rejects a malformed name with
     * IllegalArgumentException, and that happens when a socket is created, not here.
     */
    private final String originalHost;

    /**
     * @param delegate     被包装的 SSLSocketFactory
     * @param originalHost 原始域名（需要显式设置 SNI 的域名）
     */
    public SniSSLSocketFactory(SSLSocketFactory delegate,
                                String originalHost) {
        this.delegate = delegate;
        this.originalHost = originalHost;
    }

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
        // The layered socket still gets originalHost as SNI, even if host here differs from it.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        return applySni(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return applySni(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        return applySni(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return applySni(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        return applySni(socket);
    }

    private Socket applySni(Socket socket) {
        // Plain sockets get no SNI and are returned as they are.
        if (!(socket instanceof SSLSocket)) {
            return socket;
        }
        SSLSocket sslSocket = (SSLSocket) socket;

        SSLParameters params = sslSocket.getSSLParameters();
        // A singleton list replaces any server name the delegate set, for example one taken from
        // the host argument.
        params.setServerNames(Collections.singletonList(
                new SNIHostName(originalHost)));
        sslSocket.setSSLParameters(params);
        return sslSocket;
    }
}
