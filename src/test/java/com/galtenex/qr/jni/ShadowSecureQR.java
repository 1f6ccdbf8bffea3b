package com.galtenex.qr.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Binds the native methods of SecureQR (the secure_qr library cannot be had) to the stand-in
 * SecureQRNative. Registered in robolectric.properties, with com.galtenex.qr.jni instrumented.
 */
@Implements(SecureQR.class)
public class ShadowSecureQR {

    @Implementation
    protected static void init() {
        SecureQRNative.init();
    }

    @Implementation
    protected static String verifyWatermark(long mat) {
        return SecureQRNative.verifyWatermark(mat);
    }

    @Implementation
    protected static String verifyWatermarkSecond(long mat, int[] predata) {
        return SecureQRNative.verifyWatermarkSecond(mat, predata);
    }

    @Implementation
    protected static void setWatermark(byte[] bWatermark) {
        SecureQRNative.setWatermark(bWatermark);
    }

    @Implementation
    protected static void setMagic(byte[] bMagic) {
        SecureQRNative.setMagic(bMagic);
    }
}
