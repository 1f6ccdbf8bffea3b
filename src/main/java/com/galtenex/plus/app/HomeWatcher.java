/*
 * Tells a listener about home-key presses, recent-apps presses and screen-off events by
 * registering a broadcast receiver. setOnHomePressedListener stores the listener and lazily
 * creates the receiver. startWatch registers the receiver with the filter built in the
 * constructor, and stopWatch unregisters it. The receiver reads the "reason" extra of
 * close-system-dialogs broadcasts and turns it into a callback.
 */
package com.galtenex.plus.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class HomeWatcher {
	public static final String TAG = "HomeWatcher";
	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerRecevier mRecevier;
	IntentFilter mScreen_off_filter = null;

	public HomeWatcher(Context context) {
		mContext = context;
		// The filter's first action comes from the native string table. Screen on and screen off
		// are added to it.
		mFilter = new IntentFilter(NativeHelper.getString(791));
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	/**
	 * Call this before startWatch, since startWatch does nothing while no receiver exists. The
	 * receiver is made on the first call and kept for later calls.
	 */
	public void setOnHomePressedListener(OnHomePressedListener listener) {
		LogUtils.loge(TAG, "[HomeWatcher.setOnHomePressedListener]");
		mListener = listener;
		if (mRecevier == null) {
			mRecevier = new InnerRecevier();
		}
	}

	public void startWatch() {
		LogUtils.loge(TAG, "[HomeWatcher.startWatch]");
		// Unregisters first, so calling startWatch twice does not register the same receiver
		// twice.
		stopWatch();
		if (mRecevier != null) {
			try {
				mContext.registerReceiver(mRecevier, mFilter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopWatch() {
		LogUtils.loge(TAG, "[HomeWatcher.stopWatch]");
		if (mRecevier != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered. That case, like any other failure, is ignored here.
				mContext.unregisterReceiver(mRecevier);
			} catch (Exception e) {

			}
		}
	}

	class InnerRecevier extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = NativeHelper.getString(206);
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.loge(TAG, "[HomeWatcher.onReceive]");
			String action = intent.getAction();
			AndroidUtility.writeLog(TAG, "action:[" + action + "]");
			// This branch runs only if the filter delivered that action.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					AndroidUtility.writeLog(TAG, "action:" + action + ",reason:" + reason);
					if (mListener != null) {
						// "homekey" maps to onHomePressed and "recentapps" maps to
						// onHomeLongPressed. "globalactions" and any other reason produce no
						// callback.
						if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
							mListener.onHomePressed();
						} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
							mListener.onHomeLongPressed();
						}
					}
				}
			}
			// Checked apart from the branch above. Screen-on broadcasts are received but trigger
			// no callback.
			if (Intent.ACTION_SCREEN_OFF.equals(action) && mListener != null) {
				mListener.onScreenOff();
			}
		}
	}

	public interface OnHomePressedListener {
		public void onHomePressed();

		public void onHomeLongPressed();

		public void onScreenOff();
	}

}
