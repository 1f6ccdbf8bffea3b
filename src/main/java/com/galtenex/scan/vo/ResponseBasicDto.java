package com.galtenex.scan.vo;

/**
 * Plain server reply; errCode 0 means success.
 */
public class ResponseBasicDto {
	private Integer errCode;

	public Integer getErrCode() {
		return errCode;
	}

	public void setErrCode(Integer errCode) {
		this.errCode = errCode;
	}
}
