/*
 * Declares static native entry points for a JNI library that rotates images and checks them for
 * watermarks, with each image passed as a long handle. It also declares calls that take
 * configuration, watermark and magic bytes.
 */
package com.galtenex.qr.jni;

/**
 * Every method is static and native, so a library that implements them must be loaded before any
 * call, or the call throws UnsatisfiedLinkError.
 */
public class SecureQR {

    /* 图片旋转 */
    public native static long rotateImage(long mat, int type, double angle);

    /* 初始化配置 */
    public native static void init();

    public native static String verifyWatermark(long mat);

    public native static String verifyWatermarkSecond(long mat, int[] predata);

    public native static String verifyWatermarkThree(long mat, int[] predata, int type);

    public native static String verifyWatermarkType(long mat, int type);

    /* 参数设置 */
    public native static void setParams(String params);

    public native static void setWatermark(byte[] bWatermark);

    public native static void setMagic(byte[] bMagic);
}
