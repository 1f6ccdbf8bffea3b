/*
 * Wraps one SharedPreferences file behind a single shared instance, with string and int getters
 * and setters and a clear call, and each write commits at once. The file name comes from
 * NativeHelper, and the file and its editor are bound when the instance is first built.
 */
package com.galtenex.plus.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.strings.NativeHelper;

public class SharedPreferenceHelper {
    private static SharedPreferenceHelper preferenceHelper;
    /**
     * Static so that the field initializers below can read it; getInstance must set it before the
     * first construction.
     */
    private static Context context;
    private String mSharedName = NativeHelper.getString(2586);
    SharedPreferences settings = context.getSharedPreferences(mSharedName, 0); // 设置为私有
    SharedPreferences.Editor editor = settings.edit();
    public static final String TAG = "SharedPreferenceH";

    private SharedPreferenceHelper() {

    }

    public static SharedPreferenceHelper getInstance(Context ctx) {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.getInstance]");
        // The context is stored before the null check because construction reads it; later calls
        // replace it, but settings stays bound to the first context.
        context = ctx;
        if (preferenceHelper == null) {
            preferenceHelper = new SharedPreferenceHelper();
        }
        return preferenceHelper;
    }

    public void setData(String key, String value) {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.setData]");
        editor.putString(key, value);
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public void setSave(String key, int value) {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.setSave]");
        editor.putInt(key, value);
        editor.commit();
    }

    public String getData(String key, String value) {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.getData]");
        return settings.getString(key, value);
    }

    /**
     * Returns value when the key is absent; a key stored as a string makes getInt throw
     * ClassCastException.
     */
    public int getData(String key, int value) {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.getData]");
        return settings.getInt(key, value);
    }

    public void clearData() {
        LogUtils.loge(TAG, "[SharedPreferenceHelper.clearData]");
        // Removes every key in this file, not just the ones written through this class.
        editor.clear();
        editor.commit();
    }

}
