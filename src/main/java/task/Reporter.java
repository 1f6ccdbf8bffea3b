/*
 * Shared HTTP sender for the analytics tasks. It adds the api key to the given JSON, posts it to
 * the configured base URL joined with a path, and returns the HTTP status, or -1 on any exception.
 * Callers decide on success from the returned code.
 */
package task;

import android.util.Log;

import app.monitor.ApiConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends one JSON report to the configured baseUrl (ApiConfig), under the given path, with the
 * api key in the body.
 */
public final class Reporter {
    private static final String TAG = "Reporter";

    private Reporter() {
    }

    public static int post(String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            // This writes into the caller's own JSONObject, so the body keeps the apiKey entry
            // after the call.
            body.put("apiKey", ApiConfig.apiKey);
            // The path is joined with exactly one slash, so a base ending in "api" or in "api/"
            // both give "api/report" for path "report".
            String base = ApiConfig.baseUrl.endsWith("/") ? ApiConfig.baseUrl : ApiConfig.baseUrl + "/";
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            // Connecting and reading each allow 30 seconds, so a worker thread can be held for up
            // to about a minute per report.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The status is returned without reading the response body; 4xx and 5xx codes come
            // back as they are for the caller to judge.
            return conn.getResponseCode();
        } catch (Exception e) {
            // Any failure, such as a bad URL, an unreachable host or a timeout, is logged and
            // mapped to -1.
            Log.e(TAG, "report to " + path + " failed", e);
            return -1;
        } finally {
            // The connection is released on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
