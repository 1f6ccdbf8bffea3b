/*
 * Reads device and locale information from android.os.Build and java.util.Locale, and uses the
 * brand and model strings to decide whether the device belongs to one model family. The string
 * constants hold lowercase brand and model fragments. Of these, only the last four are used by the
 * model check below.
 */
package com.galtenex.scan.utils;

import java.util.Locale;

import app.strings.NativeHelper;

public class SystemUtil {
    public static final String HUAWEI = "huawei";
    public static final String XIAOMI = "xiaomi";
    public static final String SAMSUNG = "samsung";
    public static final String ONEPLUS = "oneplus";
    public static final String HONOR = "honor";
    public static final String NUBIA = "nubia";
    public static final String HTC = "htc";

    public static final String HUAWEI_NXT_AL10 = "nxt-al10";
    public static final String HUAWEI_MT2_L05 = "mt2";
    public static final String HONOR_PLK_AL10 = "plk-al10";
    public static final String XIAOMI_REDMI_NOTE3 = "redmi note3";
    public static final String SAMSUNG_S6 = "sm-g920i";
    public static final String SAMSUNG_J7P = "sm-c710f";
    public static final String SAMSUNG_N9100 = "n9100";
    public static final String SAMSUNG_G900F = "g900f";
    public static final String ONEPLUS_A0001 = "a0001";
    public static final String HTC_DESIRE826 = "desire 826";
    public static final String NUBIA_NX507J = "nx507j";

    public static final String SAMSUNG_S8 = "sm-g950";
    public static final String SAMSUNG_S8_1 = "sc-02j";
    public static final String SAMSUNG_S8_2 = "scv36";
    public static final String SAMSUNG_S8_ACTIVE = "sm-g892";

    /* *
     * judge whether S8 and it's brother
     * */
    public static boolean isSamsungS8() {
        // Both values are lowercased so that comparing them with the lowercase constants ignores
        // case.
        String bdBrand = getDeviceBrand().toLowerCase();
        String bdModel = getSystemModel().toLowerCase();

        // The brand must equal a string fetched from NativeHelper by index; any other brand
        // returns false before the model is examined.
        boolean isSamsung = bdBrand.equals(NativeHelper.getString(1697));
        if (!isSamsung) {
            return false;
        }

        // Two codes are matched with contains so that suffixed variants pass; for example, a model
        // "sm-g950f" contains "sm-g950". The other two codes must match the whole model string.
        return bdModel.contains(SAMSUNG_S8)
                || bdModel.equals(SAMSUNG_S8_1)|| bdModel.equals(SAMSUNG_S8_2)
                || bdModel.contains(SAMSUNG_S8_ACTIVE);
    }

    /**
     * 获取系统语言
     */
    public static String getSystemLanguage() {
        // Returns only the language code of the JVM default locale, such as "en" for en_US,
        // without the country.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 系统支持语言列表
     */
    public static Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();
    }

    /**
     * 获取系统版本
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取手机Productor
     */
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }
}
