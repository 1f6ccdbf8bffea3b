/*
 * Passes a command's input and output between presenter and view: the FingerprintBean input, a
 * response message set when the presenter fails, and the APPLoginResponBean a login or enable
 * callback returns. Fields start null and are set without checks.
 */
package com.galtenex.plus.module.finger.presenter;

import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginResponBean;

public class PresenterBean {
    String response;
    FingerprintBean fingerprintBean;

    APPLoginResponBean appLoginResponBean;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public FingerprintBean getFingerprintBean() {
        return fingerprintBean;
    }

    public void setFingerprintBean(FingerprintBean fingerprintBean) {
        this.fingerprintBean = fingerprintBean;
    }

    public APPLoginResponBean getAppLoginResponBean() {
        return appLoginResponBean;
    }

    public void setAppLoginResponBean(APPLoginResponBean appLoginResponBean) {
        this.appLoginResponBean = appLoginResponBean;
    }
}
