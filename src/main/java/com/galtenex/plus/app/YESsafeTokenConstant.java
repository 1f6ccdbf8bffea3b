package com.galtenex.plus.app;

import com.galtenex.library.YESTokenAPIConstant;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONSerializer;

import app.strings.C;

/**
 * Error codes 100011 to 100020 are defined here, and the factories below also use the codes
 * that YESTokenAPIConstant defines. Every factory returns a plain Exception whose message is
 * the JSON form of an ErrorInfo. The code and text therefore travel in the message, not in the
 * exception type.
 */
public class YESsafeTokenConstant extends YESTokenAPIConstant {

    /**
     * 打印日志TAG
     */
    public static final String TAG = "YESsafeTokenConst";
    /**
     * 更新状态 DB错误
     */
    public static final int DB_ERROR = 100011;
    /**
     * 更新状态 UI错误
     */
    public static final int UI_ERROR = 100012;
    /**
     * 更新状态 服务器返回不合法
     */
    public static final int SERVER_ERROR = 100013;
    /**
     * 更新状态 格式错误
     */
    public static final int FORMATTER_ERROR = 100014;
    /**
     * 更新状态 时间错误
     */
    public static final int TIME_ERROR = 100015;
    /**
     * 更新状态 数据已存在
     */
    public static final int DATA_EXITS = 100016;
    /**
     * 更新状态 版本错误
     */
    public static final int VERSION_ERROR = 100017;
    /**
     * 更新状态 创建用户出错
     */
    public static final int CREATEUSER_ERROR = 100018;
    /**
     * 更新状态 Token为空
     */
    public static final int TOKEN_NULL_ERROR = 100019;
    /**
     * 不信任证书错误
     */
    public static final int CERTIFICATE_OF_DISTRUST = 100020;

    /**
     * 序列化时需要屏蔽的字段
     */
    private static String[] excludeFiled = {C.a(2439)};

    public YESsafeTokenConstant() {
        super();
    }

    /**
     * 调用方法,创建DB类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前DB类型的异常
     */
    public static Exception createDBExcetion(String description, String helpUrl) {
        // Every factory logs its own name at error level before building the exception, so each
        // creation shows in the log even if the exception is dropped later.
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createDBExcetion]");
        return createExceptionDetail(description, helpUrl, DB_ERROR);
    }

    /**
     * 调用方法,创建Decrypt类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前Decrypt类型的异常
     */
    public static Exception createDecryptExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createDecryptExcetion]");
        // The literal codes in these factories are repeated as case labels in createExceptionInfo.
        // A code changed in only one of the two places no longer round-trips through
        // createExceptionInfo.
        return createExceptionDetail(description, helpUrl, DECRYPT_ERROR);
    }

    /**
     * 调用方法,创建Encrypt类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前Encrypt类型的异常
     */
    public static Exception createEncryptExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createEncryptExcetion]");
        return createExceptionDetail(description, helpUrl, ENCRYPT_ERROR);
    }

    /**
     * 调用方法,创建IO类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前IO类型的异常
     */
    public static Exception createIOExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createIOExcetion]");
        return createExceptionDetail(description, helpUrl, IO_ERROR);
    }

    /**
     * 调用方法,创建Net类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前Net类型的异常
     */
    public static Exception createNetExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createNetExcetion]");
        return createExceptionDetail(description, helpUrl, NET_ERROR);
    }

    /**
     * 调用方法,创建HTTPS证书验证类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前HTTPS证书验证类型的异常
     */
    public static Exception createCertExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createCertExcetion]");
        return createExceptionDetail(description, helpUrl, CERTIFICATE_OF_DISTRUST);
    }

    /**
     * 调用方法,创建Other类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前Other类型的异常
     */
    public static Exception createOtherExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createOtherExcetion]");
        // OTHER_ERROR is also the code createExceptionInfo falls back to for any code it has no case
        // for.
        return createExceptionDetail(description, helpUrl, OTHER_ERROR);
    }

    /**
     * 调用方法,创建OTP Generation类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前OTP Generation类型的异常
     */
    public static Exception createOtpGenerationExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createOtpGenerationExcetion]");
        return createExceptionDetail(description, helpUrl, OTP_GENERATION_ERROR);
    }

    /**
     * 调用方法,创建ParameterNull类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前ParameterNull类型的异常
     */
    public static Exception createParameterNullExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createParameterNullExcetion]");
        return createExceptionDetail(description, helpUrl, PARAMETER_NULL_ERROR);
    }

    /**
     * 调用方法,创建SD类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前SD类型的异常
     */
    public static Exception createSdExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createSdExcetion]");
        return createExceptionDetail(description, helpUrl, SD_ERROR);
    }

    /**
     * 调用方法,创建UI类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前UI类型的异常
     */
    public static Exception createUIExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createUIExcetion]");
        return createExceptionDetail(description, helpUrl, UI_ERROR);
    }

    /**
     * 调用方法,创建Server类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前Server类型的异常
     */
    public static Exception createServerExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createServerExcetion]");
        return createExceptionDetail(description, helpUrl, SERVER_ERROR);
    }

    /**
     * 调用方法,创建RQFormatExcetion类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前RQFormatExcetion类型的异常
     */
    public static Exception createRQFormatExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createRQFormatExcetion]");
        return createExceptionDetail(description, helpUrl, RQ_FORMATTER_ERROR);
    }

    /**
     * 调用方法,创建FormatExcetion类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前FormatExcetion类型的异常
     */
    public static Exception createFormatExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createFormatExcetion]");
        return createExceptionDetail(description, helpUrl, FORMATTER_ERROR);
    }

    /**
     * 调用方法,创建TimeExcetion类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前TimeExcetion类型的异常
     */
    public static Exception createTimeExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createTimeExcetion]");
        return createExceptionDetail(description, helpUrl, TIME_ERROR);
    }

    /**
     * 调用方法,创建DataExitsException类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前DataExitsException类型的异常
     */
    public static Exception createDataExitsExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createDataExitsExcetion]");
        return createExceptionDetail(description, helpUrl, DATA_EXITS);
    }

    /**
     * 调用方法,创建DataErrorExcetion类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前DataErrorExcetion类型的异常
     */
    public static Exception createDataErrorExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createDataErrorExcetion]");
        return createExceptionDetail(description, helpUrl, DATA_ERROR);
    }

    /**
     * 调用方法,创建VersionErrorExcetion类型的异常
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @return 当前VersionErrorExcetion类型的异常
     */
    public static Exception createVersionErrorExcetion(String description, String helpUrl) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createVersionErrorExcetion]");
        return createExceptionDetail(description, helpUrl, VERSION_ERROR);
    }

    /**
     * 创建包含详细信息的异常对象
     *
     * @param description 错误描述
     * @param helpUrl 帮助信息
     * @param errorNumber 错误标识
     * @return 包含详细信息的异常对象
     */
    private static Exception createExceptionDetail(String description, String helpUrl, int errorNumber) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createExceptionDetail]");
        ErrorInfo errorInfo = new ErrorInfo(description, helpUrl, errorNumber);
        // deepSerialize includes nested objects, and the fields listed in excludeFiled are left
        // out of the JSON. The resulting text starts with "{", which is the marker
        // createExceptionInfo uses to recognise an exception this class already built.
        String jsonErrorInfo = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
        // The new exception has no cause attached, so only the serialized fields are kept.
        return new Exception(jsonErrorInfo);
    }

    /**
     * 创建ExceptionInfo
     *
     * @param e 当前异常对象
     * @param helpUrl 帮助信息
     * @param errorNumber 错误标识
     * @return 异常信息对象
     */
    public static Exception createExceptionInfo(Exception e, String helpUrl, int errorNumber) {
        LogUtils.loge(TAG, "[YESsafeTokenConstant.createExceptionInfo]");
        // A message that already begins with "{" is taken as one built by createExceptionDetail
        // and returned as is, ignoring helpUrl and errorNumber. This keeps repeated wrapping from
        // nesting JSON inside the description. Any other message starting with "{" is also passed
        // through unchanged.
        if (null != e && null != e.getMessage() && e.getMessage().startsWith("{")) {
            return e;
        }
        // A non-null e with a null message still reaches the switch, so the description becomes
        // null.
        if (null != e) {
            // Each case must name the same code its factory emits. Any code without a case label
            // becomes Other (OTHER_ERROR), so a new factory also needs its own case here to keep its
            // code.
            switch (errorNumber) {
                case SERVER_ERROR:
                    return createServerExcetion(e.getMessage(), helpUrl);
                case NET_ERROR:
                    return createNetExcetion(e.getMessage(), helpUrl);
                case IO_ERROR:
                    return createIOExcetion(e.getMessage(), helpUrl);
                case RQ_FORMATTER_ERROR:
                    return createRQFormatExcetion(e.getMessage(), helpUrl);
                case SD_ERROR:
                    return createSdExcetion(e.getMessage(), helpUrl);
                case DB_ERROR:
                    return createDBExcetion(e.getMessage(), helpUrl);
                case DECRYPT_ERROR:
                    return createDecryptExcetion(e.getMessage(), helpUrl);
                case ENCRYPT_ERROR:
                    return createEncryptExcetion(e.getMessage(), helpUrl);
                case OTP_GENERATION_ERROR:
                    return createOtpGenerationExcetion(e.getMessage(), helpUrl);
                case PARAMETER_NULL_ERROR:
                    return createParameterNullExcetion(e.getMessage(), helpUrl);
                case UI_ERROR:
                    return createUIExcetion(e.getMessage(), helpUrl);
                case FORMATTER_ERROR:
                    return createFormatExcetion(e.getMessage(), helpUrl);
                case TIME_ERROR:
                    return createTimeExcetion(e.getMessage(), helpUrl);
                case DATA_ERROR:
                    return createDataErrorExcetion(e.getMessage(), helpUrl);
                case DATA_EXITS:
                    return createDataExitsExcetion(e.getMessage(), helpUrl);
                case CERTIFICATE_OF_DISTRUST:
                    return createCertExcetion(e.getMessage(), helpUrl);
                case VERSION_ERROR:
                    return createVersionErrorExcetion(e.getMessage(), helpUrl);
                default:
                    return createOtherExcetion(e.getMessage(), helpUrl);
            }
        }
        // Unlike the other results, this message is not JSON. Passing it back into this method
        // therefore wraps it under errorNumber instead of returning it as is.
        return new Exception("data is null");
    }
}
