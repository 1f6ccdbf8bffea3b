package com.galtenex.scan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the scan library: server address and request encoding, screen, time and toasts.
 * <p>
 * Encoded requests: getN makes a random 16-character key; enCodeJson encrypts the JSON with it
 * (AES-128/CBC/PKCS5, random IV put in front of the cipher text, Base64); RSAEncrypt wraps the key
 * with the server's RSA public key (RSA/ECB/PKCS1, Base64); deCodeJson opens the server's reply
 * data, encrypted the same way with the same key.
 */
public class AndroidUtility {

    private static final String TAG = "AndroidUtility";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Server host, port and protocol ("http", "https" or with "://"), set from QRCodeParam. */
    public static String IP = "";
    public static String PORT = "";
    public static String HTTP = "http";
    /** Value of the "server" setting that selects the first upload format. */
    public static String v1 = "v1";

    /** Network time minus device time, in ms; 0 until getCurrentTime finds network time. */
    private static volatile long timeOffset;

    public static void setSystemUIVisible(Activity activity, boolean show) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Takes the offset of the device clock from the system's network time (Android 13 and later),
     * so that getCurrentTimeValue does not follow a device clock set by hand. Without network time
     * the offset stays 0.
     */
    public static void getCurrentTime(Activity activity) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        try {
            timeOffset = SystemClock.currentNetworkTimeClock().millis() - System.currentTimeMillis();
        } catch (RuntimeException e) {
            Log.d(TAG, "no network time: " + e.getMessage());
        }
    }

    public static long getCurrentTimeValue() {
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * The code's id for the server: the value of the "u" query parameter when the code is a URL
     * that has one, else the whole text.
     */
    public static String getUaid(String text) {
        if (text == null) {
            return null;
        }
        int query = text.indexOf('?');
        if (query >= 0) {
            for (String param : text.substring(query + 1).split("&")) {
                if (param.startsWith("u=") && param.length() > 2) {
                    return param.substring(2);
                }
            }
        }
        return text;
    }

    /**
     * Locale of the app's resources, as "zh_CN" or "en".
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * Full URL of api on the configured server (settings bind_ip, bind_port, http_https, else IP,
     * PORT, HTTP), or null when api or the host is missing.
     */
    public static String apiBuild(Context context, String api) {
        PreferenceHelper preferences = PreferenceHelper.getInstance(context);
        String ip = preferences.getSavedData("bind_ip", IP);
        String port = preferences.getSavedData("bind_port", PORT);
        String scheme = preferences.getSavedData("http_https", HTTP);
        if (api == null || ip == null || ip.length() == 0) {
            return null;
        }
        if (scheme == null || scheme.length() == 0) {
            scheme = "http";
        }
        if (!scheme.endsWith("://")) {
            scheme = scheme + "://";
        }
        return scheme + ip + (port == null || port.length() == 0 ? "" : ":" + port) + api;
    }

    /**
     * A random 16-character key for one encoded request.
     */
    public static String getN() {
        char[] key = new char[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length()));
        }
        return new String(key);
    }

    /**
     * Wraps random with the RSA public key in raw resource keyResId (PEM or Base64 of the X.509
     * key). Returns {key id, wrapped key}; the key id is the setting pubKeyId, "0" for the built-in
     * key.
     */
    public static String[] RSAEncrypt(Context context, String random, int keyResId)
            throws IOException, GeneralSecurityException {
        String keyId = PreferenceHelper.getInstance(context).getSavedData("pubKeyId", "0");
        InputStream in = context.getResources().openRawResource(keyResId);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                pem.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        String base64 = new String(pem.toByteArray(), UTF_8).replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String wrapped = Base64.encodeToString(cipher.doFinal(random.getBytes(UTF_8)), Base64.NO_WRAP);
        return new String[]{keyId, wrapped};
    }

    public static String enCodeJson(String json, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(json.getBytes(UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Opens data made as by enCodeJson with key; null when it is missing or does not open.
     */
    public static String deCodeJson(String data, String key) {
        try {
            byte[] in = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"),
                    new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.w(TAG, "deCodeJson failed", e);
            return null;
        }
    }

    public static void showToastMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessage(Context context, String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
