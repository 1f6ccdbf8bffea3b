/*
 * Builds the HttpClient that XMLRPCRequest posts through: http uses plain sockets on port 80 and
 * https an SSLSocketFactoryEx on port 443. Both sit in a connection manager that several threads
 * may share. The client is built once, in the constructor, and kept for the object's life.
 */
package com.galtenex.plus.xmlrpc.android;

import android.content.Context;

import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.SSLSocketFactoryEx;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.net.URI;
import java.security.KeyStore;

/**
 * XML-RPC client for https:// servers. TLS goes through {@link SSLSocketFactoryEx}, whose sockets
 * trust only the certificates that TokenX509TrustManager loads.
 */
public class HttpsXMLRPCClient extends XMLRPCRequest {

    public static final String TAG = "HttpsXMLRPCClient";

    public HttpsXMLRPCClient(URI uri, Context context) {
        // getNewHttpClient is static because it has to run inside the super call, before this
        // object exists.
        super(uri, getNewHttpClient(uri.toString(), context));
    }

    /**
     * An HttpClient whose https scheme uses SSLSocketFactoryEx. If that factory cannot be built,
     * a plain DefaultHttpClient is returned.
     */
    public static HttpClient getNewHttpClient(String url, Context context) {
        LogUtils.loge(TAG, "[HttpsXMLRPCClient.getNewHttpClient]");
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which is only handed to
            // SSLSocketFactoryEx.
            trustStore.load(null, null);
            SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore, context);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Requests use HTTP/1.1 with UTF-8 as the default content charset.
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // ThreadSafeClientConnManager lets requests on different threads share this client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure while building the key store, factory or registry ends here; the url is
            // used only in this log line, and the returned client has the library's default scheme
            // setup.
            LogUtils.loge(TAG, "getNewHttpClient " + url + ": " + e);
            return new DefaultHttpClient();
        }
    }
}
