/*
 * Declares reading both integer limits and setting only the start limit.
 */
package com.galtenex.plus.module.service.settingimpl;

public interface StartLockPwdMaxNumActivityImpl {

    public int getLockPwdMaxNum();

    public int getStartLockPwdMaxNum();

    public void setStartLockPwdMaxNum(int startLockPwdMaxNum);
}
