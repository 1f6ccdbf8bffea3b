/*
 * Wraps android.util.Log so that one static switch, bool, silences all output; each method logs
 * only while bool is true.
 */
package com.galtenex.plus.utils;

import android.util.Log;

import app.strings.Bootstrap;

public class LogUtils {
    public static boolean bool = true;

    static {
        // Runs once when the class is first used, before any log call, since every method here is
        // static.
        Bootstrap.init();
    }

    public static void loge(String tag, String msg) {
        if (bool == true)
            Log.e(tag, msg);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        if (bool == true)
            Log.e(tag, msg, tr);
    }

    public static void logw(String tag, String msg) {
        if (bool == true)
            Log.e(tag, msg);
    }

    public static void logw(String tag, String msg, Throwable tr) {
        if (bool == true)
            Log.e(tag, msg, tr);
    }

    public static void logd(String tag, String msg) {
        if (bool == true)
            Log.d(tag, msg);
    }

    public static void logd(String tag, String msg, Throwable tr) {
        if (bool == true)
            Log.d(tag, msg, tr);
    }
}
