package com.galtenex.scan.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form POSTs to the scan server. Each call returns the reply body, or null when the server
 * answers with a status other than 2xx; network errors are thrown.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT = 15000;

    /**
     * Posts value as the form field named parameter.
     */
    public static String postToServerByHttpClient(Activity activity, String api, String parameter, String value)
            throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put(parameter, value);
        return post(api, form);
    }

    /**
     * Posts the entries of map as form fields; parameter only names the call in the log.
     */
    public static String postToServerByHttpClient(Activity activity, String api, String parameter,
                                                  HashMap<String, String> map) throws IOException {
        Log.d(TAG, parameter + " -> " + api);
        return post(api, map);
    }

    /**
     * Posts an encoded request: the form field named parameter holds data (encoded with the random
     * key), "key" that random key wrapped with the server's RSA key, "keyId" the id of that RSA
     * key and "type" the request type.
     */
    public static String postToServerByHttpClient(Context context, String api, String parameter, String data,
                                                  String key, int type, String keyId) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put(parameter, data);
        form.put("key", key);
        form.put("keyId", keyId);
        form.put("type", String.valueOf(type));
        return post(api, form);
    }

    private static String post(String api, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
            if (field.getValue() != null) {
                body.append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        byte[] bytes = body.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(api).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + " from " + api);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    reply.write(buf, 0, n);
                }
                return reply.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
