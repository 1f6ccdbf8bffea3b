// Stand-in for the push SDK's cloud push service (Android-only, not served): there is no push channel on this host;
// register gives this installation a device id made here (a random UUID in hex, kept in the app's
// SharedPreferences) and reports it through CommonCallback.onSuccess.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CloudPushService {
    private static final String PREFS_NAME = "cloud_push_service";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context mContext;

    public CloudPushService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The id register gave this installation, or null before the first register. */
    public String getDeviceId() {
        return prefs().getString(KEY_DEVICE_ID, null);
    }

    public void register(Context context, CommonCallback callback) {
        String deviceId = getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        if (callback != null) {
            callback.onSuccess(deviceId);
        }
    }
}
