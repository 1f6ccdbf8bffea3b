/*
 * Wraps android.util.Log so info messages go out under a tag the caller passes in.
 */
package com.galtenex.calnoro.utils;

import android.util.Log;

import app.strings.NativeHelper;

public class Logger {

	public String TAG = NativeHelper.decode(1262);

	public Logger(String TAG) {
		this.TAG = TAG;
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

}
