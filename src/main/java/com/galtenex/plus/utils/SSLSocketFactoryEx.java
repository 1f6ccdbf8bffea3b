/*
 * Adapts the Apache HttpClient SSLSocketFactory so that its sockets come from an SSLContext of its
 * own, initialized with a TokenX509TrustManager as its only trust manager. The truststore goes
 * only to the superclass constructor, and both overrides take their sockets from that context; the
 * overload that wraps a socket checks the host name with the superclass's verifier.
 */
package com.galtenex.plus.utils;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import app.strings.NativeHelper;

public class SSLSocketFactoryEx extends SSLSocketFactory {

    /**
     * Field initializers run after super(truststore) returns and before the constructor body, so
     * the context exists when init is called; the protocol name comes from NativeHelper.
     */
    SSLContext sslContext = SSLContext.getInstance(NativeHelper.getString(1547));
    public static final String TAG = "SSLSocketFactoryEx";
    public SSLSocketFactoryEx(KeyStore truststore, Context context) throws Exception {
        super(truststore);

        TokenX509TrustManager tm = new TokenX509TrustManager(context);
        // The null SecureRandom makes the context use its default random source.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        LogUtils.loge(TAG, "[SSLSocketFactoryEx.createSocket]");
        // Wraps an already connected socket; the verifier throws when the certificate does not
        // match host, so a mismatch never returns a socket.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        LogUtils.loge(TAG, "[SSLSocketFactoryEx.createSocket]");
        return sslContext.getSocketFactory().createSocket();
    }

}
