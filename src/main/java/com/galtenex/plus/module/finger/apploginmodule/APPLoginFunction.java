/*
 * Fingerprint login contract: login and enable each have a direct form returning an
 * APPLoginResponBean and a form reporting through CallBackResult, plus status, disable and
 * key-clearing calls.
 */
package com.galtenex.plus.module.finger.apploginmodule;

import com.galtenex.plus.module.finger.CallBackResult;

public interface APPLoginFunction {
    //登入
    APPLoginResponBean login(Object object) throws Exception;

    //登入 Callback
    void loginCallBack(Object object, CallBackResult callBackResult) throws Exception;

    //註冊
    APPLoginResponBean enable(Object object) throws Exception;

    //註冊 callback
    void enableCallBack(Object object, CallBackResult callBackResult) throws Exception;

    //註冊狀態
    boolean hasLoginMethod();

    //清除註冊狀態
    int disable();

    //清除Key
    void clear();

}
