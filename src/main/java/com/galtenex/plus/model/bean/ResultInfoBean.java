/*
 * Holds result values as plain fields: the strings p, o, message, code, status, authenType and
 * reaMsg, the ints v and c, and four Boolean flags. Each accessor logs a marker naming itself
 * through LogUtils.loge, then returns or assigns its field with no checks. An instance is
 * therefore filled in step by step through its setters.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class ResultInfoBean {
    //TAG
    public static final String TAG = "ResultInfoBean";

    /**
     * p and o are stored and returned exactly as given, and nothing in this class reads or changes
     * them.
     */
    private String p;

    /**
     * v and c are primitive ints, so both read 0 until their setters run, and an explicit 0 looks
     * the same as an unset value.
     */
    private int v;

    private int c;

    private String message;

    /**
     * code is a String, unlike the int responseCode in ReAuthenticationInfoBean, so it must be
     * parsed before any numeric comparison.
     */
    private String code;

    private String o;

    private String status;

    private String authenType;
    
    private String reaMsg;

    /**
     * These boxed Boolean flags default to null, and unboxing an unset flag into a boolean throws
     * NullPointerException.
     */
    private Boolean Face;
    private Boolean Pin;
    private Boolean Voice;
    private Boolean Finger;


    public String getP() {
        LogUtils.loge(TAG, "[ResultInfoBean.getP]");
        return p;
    }

    public void setP(String p) {
        LogUtils.loge(TAG, "[ResultInfoBean.setP]");
        this.p = p;
    }

    public int getV() {
        LogUtils.loge(TAG, "[ResultInfoBean.getV]");
        return v;
    }

    public void setV(int v) {
        LogUtils.loge(TAG, "[ResultInfoBean.setV]");
        this.v = v;
    }

    public int getC() {
        LogUtils.loge(TAG, "[ResultInfoBean.getC]");
        return c;
    }

    public void setC(int c) {
        LogUtils.loge(TAG, "[ResultInfoBean.setC]");
        this.c = c;
    }

    public String getMessage() {
        LogUtils.loge(TAG, "[ResultInfoBean.getMessage]");
        return message;
    }

    public void setMessage(String message) {
        LogUtils.loge(TAG, "[ResultInfoBean.setMessage]");
        this.message = message;
    }

    public String getCode() {
        LogUtils.loge(TAG, "[ResultInfoBean.getCode]");
        return code;
    }

    public void setCode(String code) {
        LogUtils.loge(TAG, "[ResultInfoBean.setCode]");
        this.code = code;
    }

    public String getO() {
        LogUtils.loge(TAG, "[ResultInfoBean.getO]");
        return o;
    }

    public void setO(String o) {
        LogUtils.loge(TAG, "[ResultInfoBean.setO]");
        this.o = o;
    }

    public String getStatus() {
        LogUtils.loge(TAG, "[ResultInfoBean.getStatus]");
        return status;
    }

    public void setStatus(String status) {
        LogUtils.loge(TAG, "[ResultInfoBean.setStatus]");
        this.status = status;
    }

    public Boolean getFace() {
        LogUtils.loge(TAG, "[ResultInfoBean.getFace]");
        return Face;
    }

    public void setFace(Boolean face) {
        LogUtils.loge(TAG, "[ResultInfoBean.setFace]");
        // The field names are capitalised, so the lowercase parameters do not shadow them and the
        // assignment needs no this.
        Face = face;
    }

    public Boolean getPin() {
        LogUtils.loge(TAG, "[ResultInfoBean.getPin]");
        return Pin;
    }

    public void setPin(Boolean pin) {
        LogUtils.loge(TAG, "[ResultInfoBean.setPin]");
        Pin = pin;
    }

    public Boolean getVoice() {
        LogUtils.loge(TAG, "[ResultInfoBean.getVoice]");
        return Voice;
    }

    public void setVoice(Boolean voice) {
        LogUtils.loge(TAG, "[ResultInfoBean.setVoice]");
        Voice = voice;
    }

    public Boolean getFinger() {
        LogUtils.loge(TAG, "[ResultInfoBean.getFinger]");
        return Finger;
    }

    public void setFinger(Boolean finger) {
        LogUtils.loge(TAG, "[ResultInfoBean.setFinger]");
        Finger = finger;
    }

    public String getAuthenType() {
        // Unlike the other accessors, this one logs under a tag from NativeHelper, though the
        // returned value is still just authenType.
        LogUtils.loge(NativeHelper.getString(1029), "[ResultInfoBean.getAuthenType]");
        return authenType;
    }

    public void setAuthenType(String authenType) {
        LogUtils.loge(TAG, "[ResultInfoBean.setAuthenType]");
        this.authenType = authenType;
    }

	public String getReaMsg() {
		LogUtils.loge(TAG, "[ResultInfoBean.getReaMsg]");
		return reaMsg;
	}

	/**
	 * reaMsg is kept separate from message, and setting one never changes the other.
	 */
	public void setReaMsg(String reaMsg) {
		LogUtils.loge(TAG, "[ResultInfoBean.setReaMsg]");
		this.reaMsg = reaMsg;
	}


}
