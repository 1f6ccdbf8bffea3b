/*
 * Holds network and watermark parameters as public mutable fields with defaults. CompanyName is
 * static and so shared by all instances; every other field belongs to its own object.
 */
package com.galtenex.scan;

import app.strings.NativeHelper;

/**
 * 互联网参数
 *
 */
public class NetControlParam {

    public int type = 3;

    public boolean isTrue = false;

    /**
     * 公司信息
     */
    public static String CompanyName;

    /**
     * 获取lot碼
     */
    public String lot = NativeHelper.getString(2185);

    /**
     * QR碼大小設置
     */
    public int zoomSize = 100;

    /**
     * 设置 模拟安全水印信息
     */
    public String wapPsk = "HmacSHA256";
    /**
     * 水印關鍵字
     */
    public String mykey = "mykey";

    /**
     * 水印參數
     */
    public int COUNT_THRESHOLD;
    /**
     * 水印參數
     */
    public double SHARPNESS_THRESHOLD;

    /**
     * 水印
     */
    public byte[] bWatermark = null;
}
