package com.galtenex.scan.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the scan library (server address, thresholds T1..T13, counters, language), kept in
 * one SharedPreferences file. Each key holds one type: reading it with a default of another type
 * throws ClassCastException.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "scan_preferences";
    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new PreferenceHelper(app != null ? app : context);
        }
        return instance;
    }

    public String getSavedData(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getSavedData(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getSavedData(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setDataSave(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setDataSave(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }
}
