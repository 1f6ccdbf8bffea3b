/*
 * Carries the inputs for a re-authentication step in one mutable object: a map, device and token
 * strings, an algorithm type, a root-check flag, a path, an Android Context and an sn. Each getter
 * and setter logs a marker naming itself through LogUtils.loge. It then reads the field, or stores
 * the given reference as is, with no validation.
 */
package com.galtenex.plus.model.bean;

import android.content.Context;

import com.galtenex.plus.utils.LogUtils;

import java.util.Map;

import app.strings.NativeHelper;

public class ReAuthenticationEnDeBean {
    //TAG
    public static final String TAG = "ReAuthenticationE";

    /**
     * The Map has no type arguments, so callers must cast its keys and values themselves.
     */
    private Map map;
    private String udid;
    private String tokenstring;

    /**
     * This field is a primitive, so it reads 0 until setAlgorithmtype is called.
     */
    private int algorithmtype;
    /**
     * This field is a boxed Boolean that stays null until it is set, and unboxing that null into a
     * boolean throws NullPointerException.
     */
    private Boolean checkRoot;
    private String path;
    private Context context;
    private String sn;


    public Map getMap() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getMap]");
        return map;
    }

    public void setMap(Map map) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setMap]");
        this.map = map;
    }

    public String getUdid() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getUdid]");
        return udid;
    }

    public void setUdid(String udid) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setUdid]");
        this.udid = udid;
    }

    public String getTokenstring() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getTokenstring]");
        return tokenstring;
    }

    public void setTokenstring(String tokenstring) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setTokenstring]");
        this.tokenstring = tokenstring;
    }

    public int getAlgorithmtype() {
        // The log tag here comes from NativeHelper rather than TAG, but the returned value is
        // still just the field.
        LogUtils.loge(NativeHelper.getString(633), "[ReAuthenticationEnDeBean.getAlgorithmtype]");
        return algorithmtype;
    }

    public void setAlgorithmtype(int algorithmtype) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setAlgorithmtype]");
        this.algorithmtype = algorithmtype;
    }

    public Boolean getCheckRoot() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getCheckRoot]");
        return checkRoot;
    }

    public void setCheckRoot(Boolean checkRoot) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setCheckRoot]");
        this.checkRoot = checkRoot;
    }

    public String getPath() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getPath]");
        return path;
    }

    public void setPath(String path) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setPath]");
        this.path = path;
    }

    public Context getContext() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getContext]");
        return context;
    }

    public void setContext(Context context) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setContext]");
        this.context = context;
    }

    public String getSn() {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.getSn]");
        return sn;
    }

    public void setSn(String sn) {
        LogUtils.loge(TAG, "[ReAuthenticationEnDeBean.setSn]");
        this.sn = sn;
    }
}
