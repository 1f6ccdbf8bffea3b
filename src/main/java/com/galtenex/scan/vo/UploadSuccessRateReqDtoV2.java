/*
 * Second upload format for one code's statistics. It has the same identity fields and int type as
 * UploadSuccessRateReqDto, but the results travel as a single String instead of a list.
 */
package com.galtenex.scan.vo;

/**
 * Scan statistics of one code for the second server format: the results go as one JSON string.
 */
public class UploadSuccessRateReqDtoV2 {
	private String apiToken;
	private String brand;
	private String model;
	private String uaid;
	private int type;
	private String verificationResult;

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVerificationResult() {
		return verificationResult;
	}

	/**
	 * The bean neither builds nor checks this string, so whoever fills it must already have turned
	 * the results into JSON text.
	 */
	public void setVerificationResult(String verificationResult) {
		this.verificationResult = verificationResult;
	}
}
