package com.galtenex.plus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String values kept in the app's default shared preferences.
 */
public class PreferenceHelper {

    public static final String TAG = "PreferenceHelper";
    private static PreferenceHelper preferenceHelper;
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        LogUtils.loge(TAG, "[PreferenceHelper.getInstance]");
        if (preferenceHelper == null) {
            preferenceHelper = new PreferenceHelper(context);
        }
        return preferenceHelper;
    }

    public void setDataSave(String key, String value) {
        LogUtils.loge(TAG, "[PreferenceHelper.setDataSave]");
        preferences.edit().putString(key, value).commit();
    }

    public String getSavedData(String key, String defValue) {
        LogUtils.loge(TAG, "[PreferenceHelper.getSavedData]");
        return preferences.getString(key, defValue);
    }
}
