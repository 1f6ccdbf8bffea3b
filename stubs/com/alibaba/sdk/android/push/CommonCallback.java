// Stand-in for com.alibaba.sdk.android.push.CommonCallback (push SDK, Android-only, not served): the result
// callback of CloudPushService.register.
package com.alibaba.sdk.android.push;

public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
