package com.galtenex.plus.utils;

import android.util.Log;

/**
 * Log helper. d(tag) logs the calling method, debugLine(tag) the calling file and line.
 */
public class TokenPlusLogUtils {

    public static void d(String tag) {
        StackTraceElement caller = caller();
        Log.d(tag, "[" + caller.getClassName() + "." + caller.getMethodName() + "]");
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debugLine(String tag) {
        StackTraceElement caller = caller();
        Log.d(tag, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")");
    }

    /**
     * The frame that called d(tag) or debugLine(tag): [0] is this method, [1] the public one.
     */
    private static StackTraceElement caller() {
        return new Throwable().getStackTrace()[2];
    }
}
