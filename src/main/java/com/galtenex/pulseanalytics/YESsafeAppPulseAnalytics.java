package com.galtenex.pulseanalytics;

import app.monitor.SdkInitializer;

import android.app.Application;

import app.strings.NativeHelper;

/**
 * Public API of the pulse analytics agent.
 */
public class YESsafeAppPulseAnalytics {

    /**
     * Starts the analytics agent service with the given application.
     */
    public static void start(Application context) throws Exception {
        SdkInitializer sdkInitializer;
        // Lazily creates the shared initializer
        synchronized (SdkInitializer.class) {
            // The check and creation share the class lock, so concurrent first calls still create
            // only one initializer.
            if (SdkInitializer.instance == null) {
                SdkInitializer.instance = new SdkInitializer();
            }
            sdkInitializer = SdkInitializer.instance;
        }
        // This call runs outside the lock, so parallel callers may each reach start on the shared
        // instance.
        sdkInitializer.start(context);
    }

    /**
     * Returns the version of the current SDK.
     *
     * @return The version of the current SDK.
     */
    public static String getVersion() {
        return NativeHelper.getString(2259);
    }
}
