/*
 * Upload bean for one code's scan statistics: identity strings, an int type and a list of
 * VerificationResult entries, each behind a plain getter and setter.
 */
package com.galtenex.scan.vo;

import com.galtenex.qr.jni.VerificationResult;
import java.util.List;

/**
 * Scan statistics of one code, sent to uploadSuccessRate or handed back to the caller.
 */
public class UploadSuccessRateReqDto {
	private String apiToken;
	private String brand;
	private String model;
	private String uaid;
	/**
	 * As a primitive, type is 0 unless it is set.
	 */
	private int type;
	private List<VerificationResult> verificationResult;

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

	public List<VerificationResult> getVerificationResult() {
		return verificationResult;
	}

	/**
	 * The list is kept by reference, so changes the caller makes to it after setting also show in
	 * what the getter returns.
	 */
	public void setVerificationResult(List<VerificationResult> verificationResult) {
		this.verificationResult = verificationResult;
	}
}
