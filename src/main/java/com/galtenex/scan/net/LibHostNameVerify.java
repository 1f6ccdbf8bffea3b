/*
 * Verifies TLS hostnames by logging the requested host beside the session's peer host, then
 * returning exactly what the platform default verifier decides, so it adds logging without
 * changing any outcome.
 */
package com.galtenex.scan.net;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.strings.NativeHelper;

public class LibHostNameVerify implements HostnameVerifier {
    public static final String TAG = "LibraryHostNameVerify";

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        Log.d(TAG, NativeHelper.getString(1349) + hostname + "],PeerHost-->["
                + sslSession.getPeerHost() + "]");
        // Delegate to the platform's standard hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
