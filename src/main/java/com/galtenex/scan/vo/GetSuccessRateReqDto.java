/*
 * Request bean for a code's thresholds: seven string fields, each behind a plain getter and
 * setter. Nothing is checked or defaulted, so any field that is never set stays null.
 */
package com.galtenex.scan.vo;

/**
 * Request for a code's thresholds (getData, encoded; offline getSuccessRate, plain JSON).
 */
public class GetSuccessRateReqDto {
	private String apiToken;
	private String appCode;
	private String brand;
	private String companyCode;
	private String locale;
	private String model;
	private String uaid;

	/**
	 * Accessors store and return the string exactly as given, with no trimming, validation or
	 * copying.
	 */
	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUaid() {
		return uaid;
	}

	public void setUaid(String uaid) {
		this.uaid = uaid;
	}
}
