/*
 * Carries the parameters of one server request and renders them two ways: getList builds Apache
 * name-value pairs for a form post, and toString builds a single "&"-joined key=value string. The
 * isHardPki flag and the ProgressDialog travel with the request for its callers but appear in
 * neither output. Every accessor logs its own name through LogUtils.loge before it reads or writes
 * its field.
 */
package com.galtenex.plus.utils.net;

import android.app.ProgressDialog;

import com.galtenex.plus.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import app.strings.NativeHelper;

/**
 * 
 * 服务端请求参数bean,包含所有请求所需参数
 * 
 */
public class KpiRequestInfo {

	/**
	 * 日志标记
	 */
	public static final String TAG = "KpiRequestInfo";
	private String act; // 请求方法名
	private String userid; // 用户id
	private String sessionid; // session id
	private String apsid; // 服务端凭证id
	private String device; // 设备标识
	private String os; // 设备系统
	private String csr; // 证书请求内容
	private boolean isHardPki; // 是否是硬token
	private ProgressDialog pd;// 进度条弹出框

	public KpiRequestInfo() {
		// All seven String fields, csr included, start as the same NativeHelper string, so csr is
		// non-null, and therefore sent, unless setCsr(null) is called.
		act = userid = sessionid = apsid = device = os = csr = NativeHelper.getString(246);
	}

	/**
	 * 
	 * 方法说明 : 获取请求参数列表<br>
	 * 
	 * @param param
	 * @return
	 * 
	 */
	public static List<BasicNameValuePair> getList(KpiRequestInfo param) {
		// Pairs are added in alphabetical key order (act, apsid, csr, device, os, sessionid,
		// userid), and values are passed as they are, so a null field other than csr still yields
		// a pair with a null value. A null param throws NullPointerException.
		LogUtils.loge(TAG, "[KpiRequestInfo.getList]");
		List<BasicNameValuePair> pramList = new ArrayList<BasicNameValuePair>();
		pramList.add(new BasicNameValuePair("act", param.getAct()));
		pramList.add(new BasicNameValuePair("apsid", param.getApsid()));
		if (param.getCsr() != null) {
			pramList.add(new BasicNameValuePair("csr", param.getCsr()));
		}
		pramList.add(new BasicNameValuePair("device", param.getDevice()));
		pramList.add(new BasicNameValuePair("os", param.getOs()));
		pramList.add(new BasicNameValuePair("sessionid", param.getSessionid()));
		pramList.add(new BasicNameValuePair("userid", param.getUserid()));
		return pramList;
	}

	/**
	 * 方法说明 : 参数内容转换为字符串<br>
	 * 
	 * @return
	 * 
	 */
	@Override
	public String toString() {
		// Keys come in a different order from getList and values are not URL-encoded; e.g. act
		// "a", userid "u", sessionid "s", apsid "p", device "d", os "o" and csr null give
		// "act=a&userid=u&sessionid=s&apsid=p&device=d&os=o". A null field other than csr shows as
		// the text "null".
		LogUtils.loge(TAG, "[KpiRequestInfo.toString]");
		StringBuffer buffer = new StringBuffer();
		buffer.append("act=").append(act).append("&").append("userid=").append(userid).append("&")
				.append("sessionid=").append(sessionid).append("&").append("apsid=").append(apsid).append("&")
				.append("device=").append(device).append("&").append("os=").append(os);
		if (csr != null) {
			buffer.append("&").append("csr=").append(csr);
		}

		return buffer.toString();
	}

	public String getCsr() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getCsr]");
		return csr;
	}

	public void setCsr(String csr) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setCsr]");
		this.csr = csr;
	}

	public String getAct() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getAct]");
		return act;
	}

	public void setAct(String act) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setAct]");
		this.act = act;
	}

	public String getUserid() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getUserid]");
		return userid;
	}

	public void setUserid(String userid) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setUserid]");
		this.userid = userid;
	}

	public String getSessionid() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getSessionid]");
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setSessionid]");
		this.sessionid = sessionid;
	}

	public String getApsid() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getApsid]");
		return apsid;
	}

	public void setApsid(String apsid) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setApsid]");
		this.apsid = apsid;
	}

	public String getDevice() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getDevice]");
		return device;
	}

	public void setDevice(String device) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setDevice]");
		this.device = device;
	}

	public String getOs() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getOs]");
		return os;
	}

	public void setOs(String os) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setOs]");
		this.os = os;
	}

	public ProgressDialog getPd() {
		LogUtils.loge(TAG, "[KpiRequestInfo.getPd]");
		return pd;
	}

	public void setPd(ProgressDialog pd) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setPd]");
		this.pd = pd;
	}

	public boolean isHardPki() {
		LogUtils.loge(TAG, "[KpiRequestInfo.isHardPki]");
		return isHardPki;
	}

	public void setHardPki(boolean isHardPki) {
		LogUtils.loge(TAG, "[KpiRequestInfo.setHardPki]");
		this.isHardPki = isHardPki;
	}

}
