/*
 * Runs one numbered command using the inputs carried in a PresenterBean.
 */
package com.galtenex.plus.module.finger.presenter;

public interface IFunctionPresenter {
    public void doFunction(int command, PresenterBean presenterBean);
}
