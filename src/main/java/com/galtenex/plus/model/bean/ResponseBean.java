package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * Server Response Data
 */
public class ResponseBean {
	//TAG
	public static final String TAG = "ResponseBean";

	/**
	 * All twenty fields are plain strings, errorCode included, stored as given with no parsing;
	 * each stays null until its setter runs.
	 */
	private String seedFileBody;// Seed file
	private String mult;
	private String phoneType;
	private String userid;
	private String udid;
	private String function;
	private String ip;
	private String title;
	private String username;
	private String jailbreak;
	/**
	 * start and end are kept as text; nothing here checks that either parses or that start comes
	 * before end.
	 */
	private String start;
	private String uuid;
	private String tokenServer;
	private String pushid;
	private String end;
	private String certBody;
	/**
	 * Because SN is upper case, its accessors are getSN and setSN, and the JavaBeans property name
	 * derived from them stays SN.
	 */
	private String SN;
	private String errorMsg;
	private String errorCode;
	private String algorithm;

	/**
	 * 
	 * get algorithm
	 * 
	 * @return String algorithm
	 */
	public String getAlgorithm() {
		// This accessor takes its log tag from NativeHelper.getString(1716) instead of TAG.
		LogUtils.loge(NativeHelper.getString(1716), "[ResponseBean.getAlgorithm]");
		return algorithm;
	}

	/**
	 * 
	 * set algorithm
	 * 
	 * @param algorithm
	 * 
	 * @return void
	 */
	public void setAlgorithm(String algorithm) {
		LogUtils.loge(TAG, "[ResponseBean.setAlgorithm]");
		this.algorithm = algorithm;
	}

	/**
	 * 
	 * get errorCode
	 * 
	 * @return String errorCode
	 */
	public String getErrorCode() {
		LogUtils.loge(TAG, "[ResponseBean.getErrorCode]");
		return errorCode;
	}

	/**
	 * 
	 * set errorCode
	 * 
	 * @param errorCode
	 * 
	 * @return void
	 */
	public void setErrorCode(String errorCode) {
		LogUtils.loge(TAG, "[ResponseBean.setErrorCode]");
		this.errorCode = errorCode;
	}

	/**
	 * 
	 * get The error message
	 * 
	 * @return String errorMsg
	 */
	public String getErrorMsg() {
		LogUtils.loge(TAG, "[ResponseBean.getErrorMsg]");
		return errorMsg;
	}

	/**
	 * 
	 * set The error message
	 * 
	 * @param errorMsg
	 * 
	 * @return void
	 */
	public void setErrorMsg(String errorMsg) {
		LogUtils.loge(TAG, "[ResponseBean.setErrorMsg]");
		this.errorMsg = errorMsg;
	}

	/**
	 * 
	 * get The seedFileBody
	 * 
	 * @return String seedFileBody
	 */
	public String getSeedFileBody() {
		LogUtils.loge(TAG, "[ResponseBean.getSeedFileBody]");
		return seedFileBody;
	}

	/**
	 * 
	 * set The seedFileBody
	 * 
	 * @param seedFileBody
	 * 
	 * @return void
	 */
	public void setSeedFileBody(String seedFileBody) {
		LogUtils.loge(TAG, "[ResponseBean.setSeedFileBody]");
		this.seedFileBody = seedFileBody;
	}

	/**
	 * 
	 * get The mult
	 * 
	 * @return String mult
	 */
	public String getMult() {
		LogUtils.loge(TAG, "[ResponseBean.getMult]");
		return mult;
	}

	/**
	 * 
	 * set The mult
	 * 
	 * @param mult
	 * 
	 * @return void
	 */
	public void setMult(String mult) {
		LogUtils.loge(TAG, "[ResponseBean.setMult]");
		this.mult = mult;
	}

	/**
	 * 
	 * get The phoneType
	 * 
	 * @return String phoneType
	 */
	public String getPhoneType() {
		LogUtils.loge(TAG, "[ResponseBean.getPhoneType]");
		return phoneType;
	}

	/**
	 * 
	 * set The phoneType
	 * 
	 * @param phoneType
	 * 
	 * @return void
	 */
	public void setPhoneType(String phoneType) {
		LogUtils.loge(TAG, "[ResponseBean.setPhoneType]");
		this.phoneType = phoneType;
	}

	/**
	 * 
	 * get userid
	 * 
	 * @return String userid
	 */
	public String getUserid() {
		LogUtils.loge(TAG, "[ResponseBean.getUserid]");
		return userid;
	}

	/**
	 * 
	 * set userid
	 * 
	 * @param userid
	 * 
	 * @return void
	 */
	public void setUserid(String userid) {
		LogUtils.loge(TAG, "[ResponseBean.setUserid]");
		this.userid = userid;
	}

	/**
	 * 
	 * get udid
	 * 
	 * @return String udid
	 */
	public String getUdid() {
		LogUtils.loge(TAG, "[ResponseBean.getUdid]");
		return udid;
	}

	/**
	 * 
	 * set udid
	 * 
	 * @param udid
	 * 
	 * @return void
	 */
	public void setUdid(String udid) {
		LogUtils.loge(TAG, "[ResponseBean.setUdid]");
		this.udid = udid;
	}

	/**
	 * 
	 * get function
	 * 
	 * @return String function
	 */
	public String getFunction() {
		LogUtils.loge(TAG, "[ResponseBean.getFunction]");
		return function;
	}

	/**
	 * 
	 * set function
	 * 
	 * @param function
	 * 
	 * @return void
	 */
	public void setFunction(String function) {
		LogUtils.loge(TAG, "[ResponseBean.setFunction]");
		this.function = function;
	}

	/**
	 * 
	 * get ip
	 * 
	 * @return String ip
	 */
	public String getIp() {
		LogUtils.loge(TAG, "[ResponseBean.getIp]");
		return ip;
	}

	/**
	 * 
	 * set ip
	 * 
	 * @param ip
	 * 
	 * @return void
	 */
	public void setIp(String ip) {
		LogUtils.loge(TAG, "[ResponseBean.setIp]");
		this.ip = ip;
	}

	/**
	 * 
	 * get title
	 * 
	 * @return String title
	 */
	public String getTitle() {
		LogUtils.loge(TAG, "[ResponseBean.getTitle]");
		return title;
	}

	/**
	 * 
	 * set title
	 * 
	 * @param title
	 * 
	 * @return void
	 */
	public void setTitle(String title) {
		LogUtils.loge(TAG, "[ResponseBean.setTitle]");
		this.title = title;
	}

	/**
	 * 
	 * get username
	 * 
	 * @return String username
	 */
	public String getUsername() {
		LogUtils.loge(TAG, "[ResponseBean.getUsername]");
		return username;
	}

	/**
	 * 
	 * set username
	 * 
	 * @param username
	 * 
	 * @return void
	 */
	public void setUsername(String username) {
		LogUtils.loge(TAG, "[ResponseBean.setUsername]");
		this.username = username;
	}

	/**
	 * 
	 * get jailbreak
	 * 
	 * @return String jailbreak
	 */
	public String getJailbreak() {
		LogUtils.loge(TAG, "[ResponseBean.getJailbreak]");
		return jailbreak;
	}

	/**
	 * 
	 * set jailbreak
	 * 
	 * @param jailbreak
	 * 
	 * @return void
	 */
	public void setJailbreak(String jailbreak) {
		LogUtils.loge(TAG, "[ResponseBean.setJailbreak]");
		this.jailbreak = jailbreak;
	}

	/**
	 * 
	 * get start
	 * 
	 * @return String start
	 */
	public String getStart() {
		LogUtils.loge(TAG, "[ResponseBean.getStart]");
		return start;
	}

	/**
	 * 
	 * set start
	 * 
	 * @param start
	 * 
	 * @return void
	 */
	public void setStart(String start) {
		LogUtils.loge(TAG, "[ResponseBean.setStart]");
		this.start = start;
	}

	/**
	 * 
	 * get uuid
	 * 
	 * @return String uuid
	 */
	public String getUuid() {
		LogUtils.loge(TAG, "[ResponseBean.getUuid]");
		return uuid;
	}

	/**
	 * 
	 * set uuid
	 * 
	 * @param uuid
	 * 
	 * @return void
	 */
	public void setUuid(String uuid) {
		LogUtils.loge(TAG, "[ResponseBean.setUuid]");
		this.uuid = uuid;
	}

	/**
	 * 
	 * get pushid
	 * 
	 * @return String pushid
	 */
	public String getPushid() {
		LogUtils.loge(TAG, "[ResponseBean.getPushid]");
		return pushid;
	}

	/**
	 * 
	 * set pushid
	 * 
	 * @param pushid
	 * 
	 * @return void
	 */
	public void setPushid(String pushid) {
		LogUtils.loge(TAG, "[ResponseBean.setPushid]");
		this.pushid = pushid;
	}

	/**
	 * 
	 * get end
	 * 
	 * @return String end
	 */
	public String getEnd() {
		LogUtils.loge(TAG, "[ResponseBean.getEnd]");
		return end;
	}

	/**
	 * 
	 * set end
	 * 
	 * @param end
	 * 
	 * @return void
	 */
	public void setEnd(String end) {
		LogUtils.loge(TAG, "[ResponseBean.setEnd]");
		this.end = end;
	}

	/**
	 * 
	 * get certBody
	 * 
	 * @return String certBody
	 */
	public String getCertBody() {
		LogUtils.loge(TAG, "[ResponseBean.getCertBody]");
		return certBody;
	}

	/**
	 * 
	 * set certBody
	 * 
	 * @param certBody
	 * 
	 * @return void
	 */
	public void setCertBody(String certBody) {
		LogUtils.loge(TAG, "[ResponseBean.setCertBody]");
		this.certBody = certBody;
	}

	/**
	 * 
	 * get SN
	 * 
	 * @return String SN
	 */
	public String getSN() {
		LogUtils.loge(TAG, "[ResponseBean.getSN]");
		return SN;
	}

	/**
	 * 
	 * set SN
	 * 
	 * @param SN
	 * 
	 * @return void
	 */
	public void setSN(String SN) {
		LogUtils.loge(TAG, "[ResponseBean.setSN]");
		this.SN = SN;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists nineteen of the twenty fields in declaration order; algorithm is not printed, and
		// a new field appears only if it is appended here as well.
		LogUtils.loge(TAG, "[ResponseBean.toString]");
		StringBuilder builder = new StringBuilder();
		// The label printed is ResponseJson, not the class name.
		builder.append("ResponseJson [seedFileBody=");
		// StringBuilder.append writes the text null for an unset field. With only SN set to A1 and
		// errorCode to 0, the output ends ", SN=A1, errorMsg=null, errorCode=0]" and every earlier
		// value reads null.
		builder.append(seedFileBody);
		builder.append(", mult=");
		builder.append(mult);
		builder.append(", phoneType=");
		builder.append(phoneType);
		builder.append(", userid=");
		builder.append(userid);
		builder.append(", udid=");
		builder.append(udid);
		builder.append(", function=");
		builder.append(function);
		builder.append(", ip=");
		builder.append(ip);
		builder.append(", title=");
		builder.append(title);
		builder.append(", username=");
		builder.append(username);
		builder.append(", jailbreak=");
		builder.append(jailbreak);
		builder.append(", start=");
		builder.append(start);
		builder.append(", uuid=");
		builder.append(uuid);
		builder.append(", tokenServer=");
		builder.append(tokenServer);
		builder.append(", pushid=");
		builder.append(pushid);
		builder.append(", end=");
		builder.append(end);
		builder.append(", certBody=");
		builder.append(certBody);
		builder.append(", SN=");
		builder.append(SN);
		builder.append(", errorMsg=");
		builder.append(errorMsg);
		builder.append(", errorCode=");
		builder.append(errorCode);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * 
	 * get The tokenServer
	 * 
	 * @return String tokenServer
	 */
	public String getTokenServer() {
		LogUtils.loge(TAG, "[ResponseBean.getTokenServer]");
		return tokenServer;
	}

	/**
	 * 
	 * set The tokenServer
	 * 
	 * @param tokenServer
	 * 
	 * @return void
	 */
	public void setTokenServer(String tokenServer) {
		LogUtils.loge(TAG, "[ResponseBean.setTokenServer]");
		this.tokenServer = tokenServer;
	}

}
