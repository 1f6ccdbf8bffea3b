package com.galtenex.scan.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Pixels to density-independent pixels for the screen of context.
     */
    public static float px2dp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
