/*
 * Declares byte and string operations: encryptParam and getReAuthenticationInfo return bytes,
 * decryptString turns bytes and a key into text, getInfoBean builds a ReAuthenticationInfoBean
 * from a string, and three methods update, clear or report errors.
 */
package com.galtenex.plus.module.service.reauthenticationImpl;

import android.content.Context;

import com.galtenex.plus.model.bean.ReAuthenticationInfoBean;

public interface ReauthenticationActivityImpl {

    public void updateUI(ReAuthenticationInfoBean reAuthenticationInfoBean);

    public void showException(String message);

    public String decryptString(byte[] RS, String key, String Strlogin, int type);

    public byte[] encryptParam(String ak, String strParam, int type);

    public byte[] getReAuthenticationInfo(Context mContext, String AK, byte[] PwEn )throws Exception;

    public ReAuthenticationInfoBean getInfoBean(String strContent);

    public void CleanUI();
}
