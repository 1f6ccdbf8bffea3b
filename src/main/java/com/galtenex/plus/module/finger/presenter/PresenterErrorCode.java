/*
 * Result codes the presenter posts for exceptions and unsupported devices.
 */
package com.galtenex.plus.module.finger.presenter;

public class PresenterErrorCode {
    public final static int OTHER_ERROR = -513;
    public final static int NOT_SUPPORTED_FINGERPRINT = -514; // 未支援指紋辨識
}
