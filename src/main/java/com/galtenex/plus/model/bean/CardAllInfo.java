/*
 * Carries the details of one card: user, start and expiry times, company, serial, a Short maximum,
 * photo and background bytes, an OTP length, a seed, a nested TokenCardInfoBean and a photo
 * source. Fields are public, so callers can read or write them directly or through the accessors,
 * which also pass their names to LogUtils.loge.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class CardAllInfo {
	public static final String TAG = "CardAllInfo";
	public String userid;
	public String username;
	public String expiretime;
	public String starttime;
	public String company;
	public String sn;
	/**
	 * Boxed Short, so it can hold null if a caller assigns one; the initializer starts it at zero.
	 */
	public Short max;
	public byte[] photo;
	public byte[] BG;
	public int otplen;
	public String seed;
	public TokenCardInfoBean cb;
	public String photoFrom;
	{
		// The instance initializer runs before any constructor and gives all seven String fields
		// this one NativeHelper string, sets numbers to zero and clears references; photoFrom is
		// not touched and so stays null.
		String defaultValue = NativeHelper.getString(2013);
		userid=defaultValue;
		username=defaultValue;
		expiretime=defaultValue;
		starttime=defaultValue;
		company=defaultValue;
		sn=defaultValue;
		max= 0;
		photo=null;
		BG=null;
		otplen=0;
		cb = null;
		seed=defaultValue;
	}
	public String getUserid() {
		LogUtils.loge(TAG,"[CardAllInfo.getUserid]");
		return userid;
	}
	public void setUserid(String userid) {
		LogUtils.loge(TAG,"[CardAllInfo.setUserid]");
		this.userid = userid;
	}
	public String getUsername() {
		LogUtils.loge(TAG,"[CardAllInfo.getUsername]");
		return username;
	}
	public void setUsername(String username) {
		LogUtils.loge(TAG,"[CardAllInfo.setUsername]");
		this.username = username;
	}
	public String getExpiretime() {
		LogUtils.loge(TAG,"[CardAllInfo.getExpiretime]");
		return expiretime;
	}
	public void setExpiretime(String expiretime) {
		LogUtils.loge(TAG,"[CardAllInfo.setExpiretime]");
		this.expiretime = expiretime;
	}
	public String getStarttime() {
		LogUtils.loge(TAG,"[CardAllInfo.getStarttime]");
		return starttime;
	}
	public void setStarttime(String starttime) {
		LogUtils.loge(TAG,"[CardAllInfo.setStarttime]");
		this.starttime = starttime;
	}
	public String getCompany() {
		LogUtils.loge(TAG,"[CardAllInfo.getCompany]");
		return company;
	}
	public void setCompany(String company) {
		LogUtils.loge(TAG,"[CardAllInfo.setCompany]");
		this.company = company;
	}
	public String getSn() {
		LogUtils.loge(TAG,"[CardAllInfo.getSn]");
		return sn;
	}
	public void setSn(String sn) {
		LogUtils.loge(TAG,"[CardAllInfo.setSn]");
		this.sn = sn;
	}
	public Short getMax() {
		LogUtils.loge(TAG,"[CardAllInfo.getMax]");
		return max;
	}
	public void setMax(Short max) {
		LogUtils.loge(TAG,"[CardAllInfo.setMax]");
		this.max = max;
	}
	/**
	 * Returns the stored array itself, not a copy, so changes made by the caller alter this bean's
	 * photo.
	 */
	public byte[] getPhoto() {
		LogUtils.loge(TAG,"[CardAllInfo.getPhoto]");
		return photo;
	}
	public void setPhoto(byte[] photo) {
		LogUtils.loge(TAG,"[CardAllInfo.setPhoto]");
		this.photo = photo;
	}
	public byte[] getBG() {
		LogUtils.loge(TAG,"[CardAllInfo.getBG]");
		return BG;
	}
	/**
	 * Keeps the caller's array by reference, so later writes to it show through getBG.
	 */
	public void setBG(byte[] backgroundImage) {
		LogUtils.loge(TAG,"[CardAllInfo.setBG]");
		this.BG = backgroundImage;
	}
	public int getOtplen() {
		LogUtils.loge(TAG,"[CardAllInfo.getOtplen]");
		return otplen;
	}
	public void setOtplen(int otplen) {
		LogUtils.loge(TAG,"[CardAllInfo.setOtplen]");
		this.otplen = otplen;
	}
	public String getSeed() {
		LogUtils.loge(TAG,"[CardAllInfo.getSeed]");
		return seed;
	}
	public void setSeed(String seed) {
		LogUtils.loge(TAG,"[CardAllInfo.setSeed]");
		this.seed = seed;
	}
	public TokenCardInfoBean getCb() {
		LogUtils.loge(TAG,"[CardAllInfo.getCb]");
		return cb;
	}
	/**
	 * Holds the nested bean by reference; it stays null unless set, because the initializer clears
	 * it.
	 */
	public void setCb(TokenCardInfoBean cb) {
		LogUtils.loge(TAG,"[CardAllInfo.setCb]");
		this.cb = cb;
	}

	public String getPhotoFrom() {
		LogUtils.loge(TAG,"[CardAllInfo.getPhotoFrom]");
		return photoFrom;
	}
	public void setPhotoFrom(String photoFrom) {
		LogUtils.loge(TAG,"[CardAllInfo.setPhotoFrom]");
		this.photoFrom = photoFrom;
	}

}
