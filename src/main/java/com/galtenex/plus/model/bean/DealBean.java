/*
 * Bundles the inputs of one operation in a single object: function and action names, OTP and
 * algorithm type codes, a KPIInfoBean, user id, serial, multiplier, public key and URL, a
 * FileBean, plus Android Handler, HandlerErrorImp, Activity and ProgressDialog objects. There is
 * no constructor, so the ints start at zero and the references at null until setters run. Each
 * accessor passes its name to LogUtils.loge.
 */
package com.galtenex.plus.model.bean;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;

import java.security.PublicKey;

import app.strings.NativeHelper;

public class DealBean {
	public static final String TAG = "DealBean";
	private String function;
	/**
	 * Plain int codes with no range check here; an unset value reads as zero, which callers cannot
	 * tell apart from an explicit zero.
	 */
	private int otpType;
	private KPIInfoBean kpiInfo;
	private String userid;
	/**
	 * Stored by reference; the bean neither checks nor copies the key.
	 */
	private PublicKey publicKey;
	private String url;
	/**
	 * Named tokenBean but typed FileBean, so getTokenBean and setTokenBean pass a FileBean.
	 */
	private FileBean tokenBean;
	/**
	 * Kept by strong reference, so while this bean is reachable the Handler, Activity and
	 * ProgressDialog it holds are reachable too.
	 */
	private Handler handler;
	private HandlerErrorImp handlerErrorImp;
	private Activity activity;
	private ProgressDialog pd;
	private String action;
	
	private int algorithmType;
	private String sn;
	/**
	 * Another int that defaults to zero when never set.
	 */
	private int mult;

	public String getFunction() {
		LogUtils.loge(TAG,"[DealBean.getFunction]");
		return function;
	}
	public void setFunction(String function) {
		LogUtils.loge(TAG,"[DealBean.setFunction]");
		this.function = function;
	}
	public int getOtpType() {
		LogUtils.loge(TAG,"[DealBean.getOtpType]");
		return otpType;
	}
	public void setOtpType(int otpType) {
		LogUtils.loge(TAG,"[DealBean.setOtpType]");
		this.otpType = otpType;
	}
	public KPIInfoBean getKpiInfo() {
		LogUtils.loge(TAG,"[DealBean.getKpiInfo]");
		return kpiInfo;
	}
	public void setKpiInfo(KPIInfoBean kpiInfo) {
		LogUtils.loge(TAG,"[DealBean.setKpiInfo]");
		this.kpiInfo = kpiInfo;
	}
	public String getUserid() {
		LogUtils.loge(TAG,"[DealBean.getUserid]");
		return userid;
	}
	public void setUserid(String userid) {
		LogUtils.loge(TAG,"[DealBean.setUserid]");
		this.userid = userid;
	}
	public PublicKey getPublicKey() {
		LogUtils.loge(TAG,"[DealBean.getPublicKey]");
		return publicKey;
	}
	public void setPublicKey(PublicKey publicKey) {
		LogUtils.loge(TAG,"[DealBean.setPublicKey]");
		this.publicKey = publicKey;
	}
	public String getUrl() {
		LogUtils.loge(TAG,"[DealBean.getUrl]");
		return url;
	}
	public void setUrl(String url) {
		LogUtils.loge(TAG,"[DealBean.setUrl]");
		this.url = url;
	}
	public FileBean getTokenBean() {
		LogUtils.loge(TAG,"[DealBean.getTokenBean]");
		return tokenBean;
	}
	public void setTokenBean(FileBean tokenBean) {
		LogUtils.loge(TAG,"[DealBean.setTokenBean]");
		this.tokenBean = tokenBean;
	}
	public Handler getHandler() {
		LogUtils.loge(TAG,"[DealBean.getHandler]");
		return handler;
	}
	public void setHandler(Handler handler) {
		LogUtils.loge(TAG,"[DealBean.setHandler]");
		this.handler = handler;
	}
	public HandlerErrorImp getHandlerErrorImp() {
		LogUtils.loge(TAG,"[DealBean.getHandlerErrorImp]");
		return handlerErrorImp;
	}
	public void setHandlerErrorImp(HandlerErrorImp handlerErrorImp) {
		LogUtils.loge(TAG,"[DealBean.setHandlerErrorImp]");
		this.handlerErrorImp = handlerErrorImp;
	}
	/**
	 * Returns the same Activity instance given to setActivity, or null.
	 */
	public Activity getActivity() {
		LogUtils.loge(TAG,"[DealBean.getActivity]");
		return activity;
	}
	public void setActivity(Activity activity) {
		LogUtils.loge(TAG,"[DealBean.setActivity]");
		this.activity = activity;
	}
	public ProgressDialog getPd() {
		LogUtils.loge(TAG,"[DealBean.getPd]");
		return pd;
	}
	public void setPd(ProgressDialog pd) {
		LogUtils.loge(TAG,"[DealBean.setPd]");
		this.pd = pd;
	}
	public String getAction() {
		// The log tag here comes from NativeHelper rather than TAG, unlike the other accessors.
		LogUtils.loge(NativeHelper.getString(2057),"[DealBean.getAction]");
		return action;
	}
	public void setAction(String action) {
		LogUtils.loge(TAG,"[DealBean.setAction]");
		this.action = action;
	}
	
	public String getSn() {
		LogUtils.loge(TAG,"[DealBean.getSn]");
		return sn;
	}
	public void setSn(String sn) {
		LogUtils.loge(TAG,"[DealBean.setSn]");
		this.sn = sn;
	}
	public int getMult() {
		LogUtils.loge(TAG,"[DealBean.getMult]");
		return mult;
	}
	public void setMult(int mult) {
		LogUtils.loge(TAG,"[DealBean.setMult]");
		this.mult = mult;
	}
	/**
	 * Returns zero if setAlgorithmType was never called.
	 */
	public int getAlgorithmType() {
		LogUtils.loge(TAG,"[DealBean.getAlgorithmType]");
		return algorithmType;
	}
	public void setAlgorithmType(int algorithmType) {
		LogUtils.loge(TAG,"[DealBean.setAlgorithmType]");
		this.algorithmType = algorithmType;
	}

}
