/*
 * Response bean for a code's thresholds, filled field by field through setters and read back
 * through getters, with no logic in between. The error code is a primitive int, while the code
 * type and the ten thresholds are Integer objects, so they can come back null when the reply
 * leaves them out.
 */
package com.galtenex.scan.vo;

/**
 * A code's thresholds as the server returns them (decoded getData reply or offline getSuccessRate reply).
 */
public class GetSuccessRateResDto {
	/**
	 * As a primitive, errCode reads 0 when it was never set, and that cannot be told apart from a
	 * reply that really sent 0.
	 */
	private int errCode;
	private String uaid;
	private String companyCode;
	/**
	 * qrCodeType and t1 to t10 stay null when absent; unboxing one into an int without a null
	 * check throws NullPointerException.
	 */
	private Integer qrCodeType;
	private Integer t1;
	private Integer t2;
	private Integer t3;
	private Integer t4;
	private Integer t5;
	private Integer t6;
	private Integer t7;
	private Integer t8;
	private Integer t9;
	private Integer t10;
	/**
	 * key, wapPsk and lot pass through as plain strings; the bean neither decodes nor checks them.
	 */
	private String key;
	private String wapPsk;
	private String lot;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getUaid() {
		return uaid;
	}

	public void setUaid(String uaid) {
		this.uaid = uaid;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public Integer getQrCodeType() {
		return qrCodeType;
	}

	public void setQrCodeType(Integer qrCodeType) {
		this.qrCodeType = qrCodeType;
	}

	public Integer getT1() {
		return t1;
	}

	public void setT1(Integer t1) {
		this.t1 = t1;
	}

	public Integer getT2() {
		return t2;
	}

	public void setT2(Integer t2) {
		this.t2 = t2;
	}

	public Integer getT3() {
		return t3;
	}

	public void setT3(Integer t3) {
		this.t3 = t3;
	}

	public Integer getT4() {
		return t4;
	}

	public void setT4(Integer t4) {
		this.t4 = t4;
	}

	public Integer getT5() {
		return t5;
	}

	public void setT5(Integer t5) {
		this.t5 = t5;
	}

	public Integer getT6() {
		return t6;
	}

	public void setT6(Integer t6) {
		this.t6 = t6;
	}

	public Integer getT7() {
		return t7;
	}

	public void setT7(Integer t7) {
		this.t7 = t7;
	}

	public Integer getT8() {
		return t8;
	}

	public void setT8(Integer t8) {
		this.t8 = t8;
	}

	public Integer getT9() {
		return t9;
	}

	public void setT9(Integer t9) {
		this.t9 = t9;
	}

	public Integer getT10() {
		return t10;
	}

	public void setT10(Integer t10) {
		this.t10 = t10;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getWapPsk() {
		return wapPsk;
	}

	public void setWapPsk(String wapPsk) {
		this.wapPsk = wapPsk;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}
}
