/*
 * Holds a re-authentication result: an int response code, a message, an authentication type and
 * four Boolean flags named Pin, Face, Finger and Voice. Every accessor logs a marker through
 * LogUtils.loge and then plainly reads or assigns its field.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class ReAuthenticationInfoBean {
    //TAG
    public static final String TAG = "ReAuthenticationI";

    /**
     * This defaults to 0 when no code has been set, so an explicit 0 cannot be told apart from an
     * unset value.
     */
    private int responseCode;
    private String message;
    private String authenType;

    /**
     * These boxed flags start as null, not false. Callers who test them as booleans must check for
     * null first, or unboxing throws NullPointerException.
     */
    private Boolean Pin;
    private Boolean Face;
    private Boolean Finger;
    private Boolean Voice;

    public String getAuthenType() {
        // The log tag here comes from NativeHelper instead of TAG, which does not affect the
        // returned value.
        LogUtils.loge(NativeHelper.getString(891), "[ReAuthenticationInfoBean.getAuthenType]");
        return authenType;
    }

    public void setAuthenType(String authenType) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setAuthenType]");
        this.authenType = authenType;
    }

    public int getResponseCode() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getResponseCode]");
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setResponseCode]");
        this.responseCode = responseCode;
    }

    public String getMessage() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getMessage]");
        return message;
    }

    public void setMessage(String message) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setMessage]");
        this.message = message;
    }

    public Boolean getPin() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getPin]");
        return Pin;
    }

    public void setPin(Boolean pin) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setPin]");
        // The field names start with a capital letter, so the lowercase parameter does not shadow
        // them and the assignment needs no this.
        Pin = pin;
    }

    public Boolean getFace() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getFace]");
        return Face;
    }

    public void setFace(Boolean face) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setFace]");
        Face = face;
    }

    public Boolean getFinger() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getFinger]");
        return Finger;
    }

    public void setFinger(Boolean finger) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setFinger]");
        Finger = finger;
    }

    public Boolean getVoice() {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.getVoice]");
        return Voice;
    }

    public void setVoice(Boolean voice) {
        LogUtils.loge(TAG, "[ReAuthenticationInfoBean.setVoice]");
        Voice = voice;
    }
}
