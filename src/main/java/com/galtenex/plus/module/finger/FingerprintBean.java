package com.galtenex.plus.module.finger;

import android.app.Activity;
import android.content.Context;

/**
 * What a fingerprint request needs: the screen that shows the dialog, a context for the
 * preferences, and the encoded app PIN to protect with the fingerprint key.
 */
public class FingerprintBean {
    private Activity activity;
    private Context context;
    private String encodePin;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getEncodePin() {
        return encodePin;
    }

    public void setEncodePin(String encodePin) {
        this.encodePin = encodePin;
    }
}
