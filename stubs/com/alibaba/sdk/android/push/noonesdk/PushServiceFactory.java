// Stand-in for com.alibaba.sdk.android.push.noonesdk.PushServiceFactory (push SDK, Android-only, not served):
// init keeps the context; getCloudPushService returns the local CloudPushService for it.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService sService;

    public static synchronized void init(Context context) {
        if (sService == null) {
            sService = new CloudPushService(context);
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (sService == null) {
            throw new IllegalStateException("PushServiceFactory.init was not called");
        }
        return sService;
    }
}
