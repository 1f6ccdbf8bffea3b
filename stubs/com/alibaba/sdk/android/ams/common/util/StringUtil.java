// Stand-in for com.alibaba.sdk.android.ams.common.util.StringUtil (push SDK, Android-only, not served).
package com.alibaba.sdk.android.ams.common.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
