package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * KPI confirmation information
 */
public class KPIInfoBean {
	//TAG
	public static final String TAG = "KPIInfoBean";

	/**
	 * Plain holder with no checks: every field stays null until its setter runs, and each setter
	 * stores whatever it gets, null or empty included.
	 */
	private String transactionData;//Transaction details
	/**
	 * The private key, public key and signature are kept as the strings passed in; nothing here
	 * checks their encoding or that they belong together.
	 */
	private String privateKeyStr;
	private String publicKeyStr;
	private String signatureStr;
	private String tokenType;

	/**
	 * 
	 * get The token type
	 * 
	 * @return String tokenType
	 */
	public String getTokenType() {
		// Every accessor logs its own name through LogUtils.loge before acting, so each get or set
		// adds one log line.
		LogUtils.loge(TAG, "[KPIInfoBean.getTokenType]");
		return tokenType;
	}

	/**
	 * 
	 * set The token type
	 * 
	 * @param tokenType
	 * 
	 * @return void
	 */
	public void setTokenType(String tokenType) {
		LogUtils.loge(TAG, "[KPIInfoBean.setTokenType]");
		this.tokenType = tokenType;
	}

	/**
	 * 
	 * get The transaction information
	 * 
	 * @return String transactionData
	 */
	public String getTransactionData() {
		LogUtils.loge(TAG, "[KPIInfoBean.getTransactionData]");
		return transactionData;
	}

	/**
	 * 
	 * set The transaction information
	 * 
	 * @param transactionData
	 * 
	 * @return void
	 */
	public void setTransactionData(String transactionData) {
		LogUtils.loge(TAG, "[KPIInfoBean.setTransactionData]");
		this.transactionData = transactionData;
	}

	/**
	 * 
	 * get privateKeyStr
	 * 
	 * @return String privateKeyStr
	 */
	public String getPrivateKeyStr() {
		// This accessor takes its log tag from NativeHelper.getString(1519) instead of TAG.
		LogUtils.loge(NativeHelper.getString(1519), "[KPIInfoBean.getPrivateKeyStr]");
		return privateKeyStr;
	}

	/**
	 * 
	 * set privateKeyStr
	 * 
	 * @param privateKeyStr
	 * 
	 * @return void
	 */
	public void setPrivateKeyStr(String privateKeyStr) {
		LogUtils.loge(TAG, "[KPIInfoBean.setPrivateKeyStr]");
		this.privateKeyStr = privateKeyStr;
	}

	/**
	 * 
	 * get The publicKeyStr
	 * 
	 * @return String publicKeyStr
	 */
	public String getPublicKeyStr() {
		LogUtils.loge(TAG, "[KPIInfoBean.getPublicKeyStr]");
		return publicKeyStr;
	}

	/**
	 * 
	 * set The publicKeyStr
	 * 
	 * @param publicKeyStr
	 * 
	 * @return void
	 */
	public void setPublicKeyStr(String publicKeyStr) {
		LogUtils.loge(TAG, "[KPIInfoBean.setPublicKeyStr]");
		this.publicKeyStr = publicKeyStr;
	}

	/**
	 * 
	 * get The signatureStr
	 * 
	 * @return String signatureStr
	 */
	public String getSignatureStr() {
		LogUtils.loge(TAG, "[KPIInfoBean.getSignatureStr]");
		return signatureStr;
	}

	/**
	 * 
	 * set The signatureStr
	 * 
	 * @param signatureStr
	 * 
	 * @return void
	 */
	public void setSignatureStr(String signatureStr) {
		LogUtils.loge(TAG, "[KPIInfoBean.setSignatureStr]");
		this.signatureStr = signatureStr;
	}

}
