/*
 * Declares getters and setters for two integer limits, plus a no-argument
 * modifyStartLockPwdMaxNum.
 */
package com.galtenex.plus.module.service.settingimpl;

public interface LockPwdMaxNumActivityImpl {

    public int getLockPwdMaxNum();

    public void setLockPwdMaxNum(int maxNum);

    public int getStartLockPwdMaxNum();

    public void setStartLockPwdMaxNum(int startLockPwdMaxNum);

    public void modifyStartLockPwdMaxNum();
}
