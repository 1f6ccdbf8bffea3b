/*
 * Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android module (not served). The native library
 * comes from the served OpenCV jar: loading hands on to nu.pattern.OpenCV.loadLocally(). There is no
 * separate OpenCV Manager, so initAsync loads the same way and reports the outcome to the callback.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {

	private static final String TAG = "OpenCVLoader";

	public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

	private static boolean loaded = false;

	public static synchronized boolean initDebug() {
		if (!loaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				loaded = true;
			} catch (Throwable e) {
				Log.e(TAG, "OpenCV native library could not be loaded: " + e);
			}
		}
		return loaded;
	}

	public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
		boolean ok = initDebug();
		callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
		return ok;
	}
}
