/*
 * Integer result codes for the login module: 0 means success and every failure is negative. The
 * presenter compares callback and disable results against YESSAFE_SUCCESS only.
 */
package com.galtenex.plus.module.finger.apploginmodule;

public final class APPLoginErrorCode {
    public static final int YESSAFE_FAILED = -1;//失敗
    public static final int YESSAFE_SUCCESS = 0;//成功
    public static final int YESSAFE_PARAMETER_ERROR =  -10001; // 參數錯誤
    public static final int YESSAFE_BIOMETRIC_DISABLE =  -10301; // 沒有設定生物識別
    public static final int YESSAFE_BIOMETRIC_USER_CANCEL =  -10302; // 生物識別取消
    public static final int YESSAFE_BIOMETRIC_AUTH_FAILED =  -10303; // 生物識別驗證失敗
    public static final int YESSAFE_BIOMETRIC_INVALIDATED = -10307; // 重新註冊生物識別
    public static final int YESSAFE_PIN_FAILED = -10101; // 執行失敗
}
