/*
 * Serializable record of a version, eight generic string columns and a key-iteration string, with
 * getters and setters that pass their names to LogUtils.loge.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import java.io.Serializable;

import app.strings.NativeHelper;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping members changes it, and older serialized instances can then no longer be read back.
 */
public class FileBean implements Serializable{
	/**
	 * Static, so it is not part of the serialized form.
	 */
	public static final String TAG = "FileBean";
	private String version;
	/**
	 * The columns are untyped slots; this class gives them no names or format, so their meaning
	 * lives with the code that fills them.
	 */
	private String column1;
	private String column2;
	private String column3;
	private String column4;
	private String column5;
	private String column6;
	private String column7;
	private String column8;
	/**
	 * Held as text like the other fields; nothing here parses or checks it.
	 */
	private String keyIter;
	public String getKeyIter() {
		LogUtils.loge(TAG,"[FileBean.getKeyIter]");
		return keyIter;
	}
	public void setKeyIter(String keyIter) {
		LogUtils.loge(TAG,"[FileBean.setKeyIter]");
		this.keyIter = keyIter;
	}
	public String getVersion() {
		LogUtils.loge(TAG,"[FileBean.getVersion]");
		return version;
	}
	public void setVersion(String version) {
		LogUtils.loge(TAG,"[FileBean.setVersion]");
		this.version = version;
	}
	public String getColumn1() {
		// Logs under a NativeHelper tag instead of TAG; it is the one accessor here that does.
		LogUtils.loge(NativeHelper.getString(28),"[FileBean.getColumn1]");
		return column1;
	}
	public void setColumn1(String column1) {
		LogUtils.loge(TAG,"[FileBean.setColumn1]");
		this.column1 = column1;
	}
	public String getColumn2() {
		LogUtils.loge(TAG,"[FileBean.getColumn2]");
		return column2;
	}
	public void setColumn2(String column2) {
		LogUtils.loge(TAG,"[FileBean.setColumn2]");
		this.column2 = column2;
	}
	public String getColumn3() {
		LogUtils.loge(TAG,"[FileBean.getColumn3]");
		return column3;
	}
	public void setColumn3(String column3) {
		LogUtils.loge(TAG,"[FileBean.setColumn3]");
		this.column3 = column3;
	}
	public String getColumn4() {
		LogUtils.loge(TAG,"[FileBean.getColumn4]");
		return column4;
	}
	public void setColumn4(String column4) {
		LogUtils.loge(TAG,"[FileBean.setColumn4]");
		this.column4 = column4;
	}
	public String getColumn5() {
		LogUtils.loge(TAG,"[FileBean.getColumn5]");
		return column5;
	}
	public void setColumn5(String column5) {
		LogUtils.loge(TAG,"[FileBean.setColumn5]");
		this.column5 = column5;
	}
	public String getColumn6() {
		LogUtils.loge(TAG,"[FileBean.getColumn6]");
		return column6;
	}
	public void setColumn6(String column6) {
		LogUtils.loge(TAG,"[FileBean.setColumn6]");
		this.column6 = column6;
	}
	public String getColumn7() {
		LogUtils.loge(TAG,"[FileBean.getColumn7]");
		return column7;
	}
	public void setColumn7(String column7) {
		LogUtils.loge(TAG,"[FileBean.setColumn7]");
		this.column7 = column7;
	}
	public String getColumn8() {
		LogUtils.loge(TAG,"[FileBean.getColumn8]");
		return column8;
	}
	public void setColumn8(String column8) {
		LogUtils.loge(TAG,"[FileBean.setColumn8]");
		this.column8 = column8;
	}
	
}
