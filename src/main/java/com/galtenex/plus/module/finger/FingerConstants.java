/*
 * Holds the fingerprint error code -10312 for use within the finger module.
 */
package com.galtenex.plus.module.finger;

public class FingerConstants {

    /**
     * 指纹错误码
     */
    public static final int YESSAFE_BIOMETRIC_AUTH_ERROR = -10312;
}
