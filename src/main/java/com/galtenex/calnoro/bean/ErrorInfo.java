/*
 * Holds an error message, the name of the method where the error occurred and a numeric code, and
 * renders them as text with the code turned into a name.
 */
package com.galtenex.calnoro.bean;

import app.strings.NativeHelper;

/**
 * 短理错误信息实体。
 */
public class ErrorInfo {

    /**
     * 错误信息。
     */
    public String errorInfo;
    /**
     * 错误方法。
     */
    public String method;
    
    public int code;

    /**
     * Leaves both strings null and code at 0, which toString shows through its default branch.
     */
    public ErrorInfo() {

    }

    public ErrorInfo(String errorInfo, String method, int code) {
        this.errorInfo = errorInfo;
        this.method = method;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        String codeName;
        
        // Only 100001 to 100006 and 100008 get a fixed name; any other code, including 100007 and
        // 0, takes the NativeHelper string.
        switch (code) {
        case 100008:
            codeName = "NET_ERROR";
            break;
        case 100001:
            codeName = "PARAMETER_NULL_ERROR";
            break;
        case 100002:
            codeName = "DECRYPT_ERROR";
            break;
        case 100003:
            codeName = "ENCRYPT_ERROR";
            break;
        case 100004:
            codeName = "OTP_GENERATION_ERROR";
            break;
        case 100005:
            codeName = "IO_ERROR";
            break;
        case 100006:
            codeName = "SD_ERROR";
            break;

        default:
            codeName = NativeHelper.getString(1921);
            break;
        }
        
        // For code 100002 the result reads ErrorInfo [errorInfo=..., method=...,
        // code=DECRYPT_ERROR], and a null field appears as null.
        StringBuilder builder = new StringBuilder();
        builder.append("ErrorInfo [errorInfo=");
        builder.append(errorInfo);
        builder.append(", method=");
        builder.append(method);
        builder.append(", code=");
        builder.append(codeName);
        builder.append("]");
        return builder.toString();
    }

}
