/*
 * Stand-in for org.opencv.android.BaseLoaderCallback of the OpenCV Android module (not served). Its callers
 * handle SUCCESS themselves and pass any other status here, which logs it.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

	private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

	protected Context mAppContext;

	public BaseLoaderCallback(Context appContext) {
		mAppContext = appContext;
	}

	@Override
	public void onManagerConnected(int status) {
		if (status != SUCCESS) {
			Log.e(TAG, "OpenCV library could not be loaded, status " + status);
		}
	}
}
