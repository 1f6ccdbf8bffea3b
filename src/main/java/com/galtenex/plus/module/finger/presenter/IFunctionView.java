/*
 * Receives each command's result bean and code, and progress-bar visibility changes.
 */
package com.galtenex.plus.module.finger.presenter;

public interface IFunctionView {

    public void onFunctionResult(PresenterBean resultXML, int resultCode);

    public void onSetProgressBarVisibility(int visibility);

}
