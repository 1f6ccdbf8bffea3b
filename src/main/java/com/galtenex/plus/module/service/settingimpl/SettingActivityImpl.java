/*
 * Declares read access to both integer limits and UpdateCert taking a string.
 */
package com.galtenex.plus.module.service.settingimpl;

public interface SettingActivityImpl {

    public int getLockPwdMaxNum();

    public int getStartLockPwdMaxNum();

    public void UpdateCert(String str);
}
