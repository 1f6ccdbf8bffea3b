package com.galtenex.plus.config;

/**
 * 打印日志Tag
 */
public class LogTag {
    /**
     * 日志打印使用的TAG
     */
    public static final String TAG = "LogTag";
    /**
     * DefaultAsyncDecodeHandler 错误
     */
    public static final String LOGTAG_DEFAULTASYNCDECODEHANDLER_ERROR = "DefaultAsyncDecodeHandler";

    /**
     * TAG:REST 交易
     */
    public static final String LOGTAG_REST_TRANSFER = "LOGTAG_REST_TRANSFER_6974";
    /**
     * TAG:无网络环境下进行token激活操作
     */
    public static final String LOGTAG_OFFLINE_TRANSFER = "LOGTAG_OFFLINE_TRANSFER_6979";
    /**
     * TAG:首页appKey缓存
     */
    public static final String LOGTAG_APPKEY = "LOGTAG_APPKEY";
    /**
     * TAG:打开apk速度太慢
     */
    public static final String LOGTAG_APP_OPEN_SLOW = "LOGTAG_APP_OPEN_SLOW";
    /**
     * 小米平台广播问题
     */
    public static final String LOGTAG_NO_XIAO_MI_CRASH = "LOGTAG_NO_XIAO_MI_CRASH_7698";

    /***
     * TOTP value丢失
     */
    public static final String LOGTAG_NO_VALUE_FOR_TOTP = "LOGTAG_NO_VALUE_FOR_TOTP_6977";

    /**
     * 敏行推送
     */
    public static final String LOGTAG_MINXING_PUSH = "LOGTAG_MINXING_PUSH";
}
