package com.galtenex.scan.vo;

/**
 * Encoded server reply: code "0" means success, data is the encoded JSON, message the server's text.
 */
public class ResponseBasicEncodeDto {
	private String code;
	private String data;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
