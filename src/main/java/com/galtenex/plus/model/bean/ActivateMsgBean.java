/*
 * Holds a message string and a code string; each accessor passes its own name to LogUtils.loge
 * before touching the field.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class ActivateMsgBean {
	public static final String TAG = "ActivateMsgBean";
	private String msg;
	private String code;
	
	public String getMsg() {
		LogUtils.loge(TAG,"[ActivateMsgBean.getMsg]");
		return msg;
	}
	public void setMsg(String msg) {
		LogUtils.loge(TAG,"[ActivateMsgBean.setMsg]");
		this.msg = msg;
	}
	public String getCode() {
		// Unlike the other accessors, this one takes its log tag from NativeHelper instead of TAG.
		LogUtils.loge(NativeHelper.getString(2572),"[ActivateMsgBean.getCode]");
		return code;
	}
	public void setCode(String code) {
		LogUtils.loge(TAG,"[ActivateMsgBean.setCode]");
		this.code = code;
	}
}
