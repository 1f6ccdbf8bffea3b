/*
 * Holds a Properties set and the raw parameter string from a URL, and answers whether a "version"
 * entry exists and what it is. The two static helpers turn a dotted version string into a double
 * so versions can be compared numerically. Each digit group is scaled by a factor of 100 below the
 * one before.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import java.util.Properties;

import app.strings.NativeHelper;

public class UrlInfoBean {

    public static final String TAG = "UrlInfoBean";

    private Properties porp;

    private String urlParam;

    /**
     * Splits on dots and weights the first three parts by 1, 0.01 and 0.0001; later parts are
     * ignored. For example, "2.3.15" gives 2 + 0.03 + 0.0015 = 2.0315. Ordering holds only while
     * each later part stays below 100. A non-numeric or empty part throws NumberFormatException,
     * and null input throws NullPointerException.
     */
    public static double getVersionValue(String numberStr) {
        LogUtils.loge(TAG, "[UrlInfoBean.getVersionValue]");
        String[] arr = numberStr.split("\\.");
        Double sum = 0.0;
        for (int i = 0; i < arr.length; i++) { // 解析版本号
            Integer number = Integer.parseInt(arr[i]); // 这个就是版本号的分部
            switch (i) { // 根据版本号的位数进行分部求值，每个位数相差100倍
                case 0:
                    sum += number;
                    break;
                case 1:
                    sum += number * 0.01;
                    break;
                case 2:
                    sum += number * 0.0001;
                    break;
                default:
                    break;
            }
        }
        return sum;
    }
    /**
     * Same parsing, but only the major and minor parts count: "3.7.9" gives 3 + 0.07 = 3.07, so
     * versions that differ only from the third part onward compare equal.
     */
    public static double CheckValue(String numberStr) {
        LogUtils.loge(NativeHelper.decode(2163), "[UrlInfoBean.CheckValue]");
        String[] arr = numberStr.split("\\.");
        Double sum = 0.0;
        for (int i = 0; i < arr.length; i++) { // 解析版本号
            Integer number = Integer.parseInt(arr[i]); // 这个就是版本号的分部
            switch (i) { // 根据版本号的位数进行分部求值，每个位数相差100倍
                case 0:
                    sum += number;
                    break;
                case 1:
                    sum += number * 0.01;
                    break;
                default:
                    break;
            }
        }
        return sum;
    }

    @Override
    public String toString() {
        LogUtils.loge(TAG, "[UrlInfoBean.toString]");
        return "UrlInfo [porp=" + porp + ", urlParam=" + urlParam + "]";
    }

    /**
     * 是否含有版本号。
     *
     * @return 如果有返回true,没有返回false
     */
    public boolean isHaveVersion() {
        LogUtils.loge(TAG, "[UrlInfoBean.isHaveVersion]");
        // A bean whose properties were never set counts as having no version instead of throwing.
        if (null != porp) {
            // containsKey looks only at entries stored directly in porp, not at any defaults table
            // the Properties object was built with.
            if (porp.containsKey("version")) {
                return true;
            }
        }
        return false;
    }

    public String getVesrionString() {
        LogUtils.loge(TAG, "[UrlInfoBean.getVesrionString]");
        if (isHaveVersion()) {
            return porp.getProperty("version");
        }
        // Returns an empty string, not null, when there is no version, so callers can compare or
        // concatenate without a null check.
        return "";
    }

    public Properties getPorp() {
        LogUtils.loge(TAG, "[UrlInfoBean.getPorp]");
        return porp;
    }

    public void setPorp(Properties porp) {
        LogUtils.loge(TAG, "[UrlInfoBean.setPorp]");
        this.porp = porp;
    }

    public String getUrlParam() {
        LogUtils.loge(TAG, "[UrlInfoBean.getUrlParam]");
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        LogUtils.loge(TAG, "[UrlInfoBean.setUrlParam]");
        this.urlParam = urlParam;
    }
}
