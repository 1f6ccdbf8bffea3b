package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * Token information related to the account
 */
public class SeedInfoBean {
	//TAG
	public static final String TAG = "SeedInfoBean";

	/**
	 * title, token, kpiInfo and tokenCardInfo start null and isKpiCard starts false until their
	 * setters run.
	 */
	private String title;
	private FileBean token;
	private KPIInfoBean kpiInfo;//KPI confirmation information
	/**
	 * isKpiCard and kpiInfo are set independently, so isKpiCard can be true while kpiInfo is null,
	 * or the reverse.
	 */
	private boolean isKpiCard;//KPI card or not
	private TokenCardInfoBean tokenCardInfo;//Token card information 


	/**
	 * 
	 * get isKpiCard
	 * 
	 * @return boolean isKpiCard
	 */
	public boolean isKpiCard() {
		// Under JavaBeans rules, isKpiCard and setKpiCard describe a boolean property named
		// kpiCard, not isKpiCard.
		LogUtils.loge(TAG, "[SeedInfoBean.isKpiCard]");
		return isKpiCard;
	}

	/**
	 * 
	 * set isKpiCard
	 * 
	 * @param isKpiCard
	 * 
	 * @return void
	 */
	public void setKpiCard(boolean isKpiCard) {
		LogUtils.loge(TAG, "[SeedInfoBean.setKpiCard]");
		this.isKpiCard = isKpiCard;
	}

	/**
	 * 
	 * get tokenCardInfo
	 * 
	 * @return TokenCardInfoBean tokenCardInfo
	 */
	public TokenCardInfoBean getTokenCardInfo() {
		LogUtils.loge(TAG, "[SeedInfoBean.getTokenCardInfo]");
		return tokenCardInfo;
	}

	/**
	 * 
	 * set tokenCardInfo
	 * 
	 * @param tokenCardInfo
	 * 
	 * @return void
	 */
	public void setTokenCardInfo(TokenCardInfoBean tokenCardInfo) {
		LogUtils.loge(TAG, "[SeedInfoBean.setTokenCardInfo]");
		this.tokenCardInfo = tokenCardInfo;
	}

	/**
	 * 
	 * get The kpiInfo
	 * 
	 * @return KPIInfoBean kpiInfo
	 */
	public KPIInfoBean getKpiInfo() {
		// This accessor takes its log tag from NativeHelper.getString(1348) instead of TAG.
		LogUtils.loge(NativeHelper.getString(1348), "[SeedInfoBean.getKpiInfo]");
		return kpiInfo;
	}

	/**
	 * 
	 * set The kpiInfo
	 * 
	 * @param kpiInfo
	 * 
	 * @return void
	 */
	public void setKpiInfo(KPIInfoBean kpiInfo) {
		LogUtils.loge(TAG, "[SeedInfoBean.setKpiInfo]");
		this.kpiInfo = kpiInfo;
	}

	/**
	 * 
	 * get The token
	 * 
	 * @return FileBean token
	 */
	public FileBean getToken() {
		LogUtils.loge(TAG, "[SeedInfoBean.getToken]");
		return token;
	}

	/**
	 * 
	 * set The token
	 * 
	 * @param token
	 * 
	 * @return void
	 */
	public void setToken(FileBean token) {
		LogUtils.loge(TAG, "[SeedInfoBean.setToken]");
		this.token = token;
	}

	/**
	 * 
	 * get The title
	 * 
	 * @return String title
	 */
	public String getTitle() {
		LogUtils.loge(TAG, "[SeedInfoBean.getTitle]");
		return title;
	}

	/**
	 * 
	 * set The title
	 * 
	 * @param title
	 * 
	 * @return void
	 */
	public void setTitle(String title) {
		LogUtils.loge(TAG, "[SeedInfoBean.setTitle]");
		this.title = title;
	}

}
