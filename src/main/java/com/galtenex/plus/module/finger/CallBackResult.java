/*
 * Hands back a status code and response bean from an asynchronous fingerprint flow.
 */
package com.galtenex.plus.module.finger;

import com.galtenex.plus.module.finger.apploginmodule.APPLoginResponBean;

public interface CallBackResult {
    public void returAPPLoginResponBean(int code,APPLoginResponBean returResult);
}
