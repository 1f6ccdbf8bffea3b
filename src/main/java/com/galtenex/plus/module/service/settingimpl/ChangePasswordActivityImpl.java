/*
 * Declares reading a login type for a Context and a password-reset action.
 */
package com.galtenex.plus.module.service.settingimpl;

import android.content.Context;

public interface ChangePasswordActivityImpl {

    public String getLoginType(Context mContext);

    public void onResetPass();
}
