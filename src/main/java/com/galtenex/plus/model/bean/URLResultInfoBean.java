/*
 * Carries the values parsed from a URL or returned for it: text fields such as type, code, status
 * and message, plus four Boolean flags. Every accessor logs its call through LogUtils.loge before
 * reading or writing. getAuthenType is the one that takes its tag from NativeHelper.decode instead
 * of TAG. No setter checks its input.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * URL参数信息
 *
 */
public class URLResultInfoBean {

    public static final String TAG = "URLResultInfoBean";

    private String type;

    private String s;

    private String m;

    /**
     * These four flags are boxed Boolean, not boolean, so each has a third state, null, until it
     * is set. Unboxing an unset flag into a boolean throws NullPointerException.
     */
    private Boolean Face;

    private Boolean Pin;

    private Boolean Voice;

    private Boolean Finger;

    public String getType() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getType]");
        return type;
    }

    public void setType(String type) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setType]");
        this.type = type;
    }

    public String getS() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getS]");
        return s;
    }

    public void setS(String s) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setS]");
        this.s = s;
    }

    public String getM() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getM]");
        return m;
    }

    public void setM(String m) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setM]");
        this.m = m;
    }

    /**
     * Declared after the first accessors, but these are ordinary instance fields; their position
     * has no effect, and each starts as null.
     */
    private String message;

    private String code;

    private String o;

    private String status;

    private String authenType;

    public String getMessage() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getMessage]");
        return message;
    }

    public void setMessage(String message) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setMessage]");
        this.message = message;
    }

    public String getCode() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getCode]");
        return code;
    }

    public void setCode(String code) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setCode]");
        this.code = code;
    }

    public String getO() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getO]");
        return o;
    }

    public void setO(String o) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setO]");
        this.o = o;
    }

    public String getStatus() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getStatus]");
        return status;
    }

    public void setStatus(String status) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setStatus]");
        this.status = status;
    }

    public String getAuthenType() {
        // The log tag here comes from NativeHelper.decode rather than TAG, so this trace may
        // appear under a different tag from the rest of the class.
        LogUtils.loge(NativeHelper.decode(1929), "[URLResultInfoBean.getAuthenType]");
        return authenType;
    }

    public void setAuthenType(String authenType) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setAuthenType]");
        this.authenType = authenType;
    }

    /**
     * Returns the wrapper, possibly null. A caller that writes if (getFace()) throws
     * NullPointerException when the flag was never set.
     */
    public Boolean getFace() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getFace]");
        return Face;
    }

    /**
     * The parameter face differs from the field Face only in case, which is why the bare
     * assignment reaches the field.
     */
    public void setFace(Boolean face) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setFace]");
        Face = face;
    }

    public Boolean getPin() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getPin]");
        return Pin;
    }

    public void setPin(Boolean pin) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setPin]");
        Pin = pin;
    }

    public Boolean getVoice() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getVoice]");
        return Voice;
    }

    public void setVoice(Boolean voice) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setVoice]");
        Voice = voice;
    }

    public Boolean getFinger() {
        LogUtils.loge(TAG, "[URLResultInfoBean.getFinger]");
        return Finger;
    }

    public void setFinger(Boolean finger) {
        LogUtils.loge(TAG, "[URLResultInfoBean.setFinger]");
        Finger = finger;
    }
}
