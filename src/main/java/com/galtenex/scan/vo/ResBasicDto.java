package com.galtenex.scan.vo;

/**
 * Plain server reply; code "0" means success.
 */
public class ResBasicDto {
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
