/*
 * Receives a fingerprint prompt's outcome: success with its crypto object, an error, or a cancel.
 */
package com.galtenex.plus.module.finger;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerCallback {

    void onAuthenticated(FingerprintManager.AuthenticationResult result,String source);

    void onError(int type,int errorCode,CharSequence errString);

    void onCancel();
}
