package com.galtenex.scan.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Switches resources to language, given as "zh", "zh_CN" or "zh-CN"; an empty or null
     * language selects the system default.
     */
    public static void changeAppLanguage(Resources resources, String language) {
        Locale locale;
        if (language == null || language.length() == 0) {
            locale = Locale.getDefault();
        } else {
            String[] parts = language.split("[_-]");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
