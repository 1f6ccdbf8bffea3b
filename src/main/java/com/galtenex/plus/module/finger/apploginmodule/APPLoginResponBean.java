/*
 * Carries the outcome of a login or enable call: a Code result, the fingerprint error code and
 * message, and the Password_Encrypt and FingerPin strings. Setters store values unchecked. An
 * unset Code reads 0, which equals APPLoginErrorCode.YESSAFE_SUCCESS, so a bean reports success
 * until setCode is called.
 */
package com.galtenex.plus.module.finger.apploginmodule;

public class APPLoginResponBean {
    int Code;//回傳成功或失敗
    int FingerErrorCode;//指紋錯誤碼
    String FingerErrorString; //指紋錯誤訊息
    String Password_Encrypt; // Password_Encrypt
    String FingerPin;

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public int getFingerErrorCode() {
        return FingerErrorCode;
    }

    public void setFingerErrorCode(int fingerErrorCode) {
        FingerErrorCode = fingerErrorCode;
    }

    public String getFingerErrorString() {
        return FingerErrorString;
    }

    public void setFingerErrorString(String fingerErrorString) {
        FingerErrorString = fingerErrorString;
    }

    public String getPassword_Encrypt() {
        return Password_Encrypt;
    }

    public void setPassword_Encrypt(String password_Encrypt) {
        Password_Encrypt = password_Encrypt;
    }


    public String getFingerPin() {
        return FingerPin;
    }

    public void setFingerPin(String fingerPin) {
        FingerPin = fingerPin;
    }
}
