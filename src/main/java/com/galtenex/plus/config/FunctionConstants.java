/*
 * Defines request and result codes for local fingerprint operations, numbered in blocks of one
 * hundred: initialize 4000, login 4100, disable 4200, existence check 4300 and password reset
 * 4400. Each request code ends in 00, success in 01 and error in 02. The existence check uses 01
 * for present and 02 for absent, and reset adds 03 for too many attempts or other errors. The
 * login error is 41002, which lies outside the 4100 block, so a range test over 4100 to 4199 would
 * not catch it.
 */
package com.galtenex.plus.config;

public class FunctionConstants {
    /*---------------------指纹 begin-------------------------------*/
    /**
     * 本地指纹 初始化功能的请求
     */
    public static final int FINGERPRINT_LOCAL_INITIALIZE_ACTION = 4000;
    /**
     * 本地指纹 初始化功能的请求成功
     */
    public static final int FINGERPRINT_LOCAL_INITIALIZE_SUCCESSFUL = 4001;
    /**
     * 本地指纹 初始化功能的请求失败
     */
    public static final int FINGERPRINT_LOCAL_INITIALIZE_ERROR = 4002;
    /**
     * 本地指纹 登录功能的请求
     */
    public static final int FINGERPRINT_LOCAL_LOGIN_ACTION = 4100;
    /**
     * 本地指纹 登录功能的请求成功
     */
    public static final int FINGERPRINT_LOCAL_LOGIN_SUCCESSFUL = 4101;
    /**
     * 本地指纹 登录功能的请求失败
     */
    public static final int FINGERPRINT_LOCAL_LOGIN_ERROR = 41002;

    /**
     * 本地指纹 关闭指纹登录的请求
     */
    public static final int FINGERPRINT_LOCAL_DISABLE_ACTION = 4200;
    /**
     * 本地指纹 关闭指纹登录操作的请求成功
     */
    public static final int FINGERPRINT_LOCAL_DISABLE_SUCCESSFUL = 4201;
    /**
     * 本地指纹 关闭指纹登录操作的请求失败
     */
    public static final int FINGERPRINT_LOCAL_DISABLE_ERROR = 4202;
    /**
     * 本地指纹 检查指纹信息是否存在的请求
     */
    public static final int FINGERPRINT_LOCAL_ISEXIST_ACTION = 4300;
    /**
     * 指纹信息存在
     */
    public static final int FINGERPRINT_LOCAL_ISEXIST = 4301;
    /**
     * 指纹信息不存在
     */
    public static final int FINGERPRINT_LOCAL_NON_EXISTENT = 4302;
    /**
     * 本地指纹 重置密码的请求
     */
    public static final int FINGERPRINT_LOCAL_RESETPASSWORD_ACTION = 4400;
    /**
     * 本地指纹 重置密码的请求成功
     */
    public static final int FINGERPRINT_LOCAL_RESETPASSWORD_SUCCESSFUL = 4401;
    /**
     * 本地指纹 重置密码的请求失败
     */
    public static final int FINGERPRINT_LOCAL_RESETPASSWORD_ERROR = 4402;
    /**
     * 本地指纹 重置密码时超出次数或其它错误
     */
    public static final int FINGERPRINT_LOCAL_RESETPASSWORD_OTHERERROR = 4403;

    /*---------------------指纹 end-------------------------------*/
}
