/*
 * Collects a code from the user for a URL passed in through the intent, optionally decrypts that
 * URL with the code, and hands the result back to the caller through setResult. onCreate reads the
 * "url", "otpauth" and "statecode" extras and picks the prompt from the hundreds digit of
 * statecode, using and resetting an "is_cancel" flag in the "client_preferences" preferences that
 * the back key and navigation left button set to 1. Confirming queues keyboard-close and
 * progress-dialog messages to mHandler, then runs onDecrypUrl on a new thread, which either posts
 * SHOWERRMSG so the user can retry or finishes with the code in the result intent. The delete
 * button clears stored data after a confirmation dialog.
 */
package com.galtenex.plus.module.activity.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtenex.plus.config.Constants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

/**
 * Registered in initUI as the click listener for both buttons; onClick dispatches on the view id.
 */
public class ActivationCardActivity extends BaseActivity implements
		View.OnClickListener {
	
	public static final String TAG = "ActivationCardAct";
	
	private TextView title;
	/**
	 * Remaining attempts shown in the retry prompt, set only for a 2xx statecode.
	 */
	private int errorTime;
	/**
	 * Replaced in onCreate by the "url" extra, which is null when absent; onDecrypUrl may
	 * overwrite it with the decrypted form.
	 */
	private String url = NativeHelper.getString(2593);
	private Button btntracancel;
	private Button btntracon;
	private EditText download_code;
	private NavigationBar mNavigationBar;
	Context mContext;
	/**
	 * Only the value 1 turns on decryption in onDecrypUrl; it defaults to 0 when the extra is
	 * missing.
	 */
	private int otpauth;
	SharedPreferences sharedPrefs = null;
	/**
	 * Set to null whenever it is dismissed, so the next SHOW_PROGRESS_DIALOG builds a fresh
	 * dialog.
	 */
	ProgressDialog mPD = null;
	/**
	 * Posted from onDecrypUrl's worker thread when the typed code fails to decrypt the URL.
	 */
	public static final int SHOWERRMSG = 0x000A;

	/*
	 * SHOW_PROGRESS_DIALOG also disables the buttons, and OPEN_INPUT focuses the input before
	 * showing the soft keyboard.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.getString(814), "[ActivationCardActivity.handleMessage]");
			super.handleMessage(msg);
			switch (msg.what) {

			case SHOWERRMSG:{
				// Dismisses the loading dialog first, then clears the input and refocuses it
				// through OPEN_INPUT.
				Message message = new Message();
				message.what = Constants.DISMISS_PROGRESS_DIALOG;
				mHandler.sendMessage(message);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(2210), "[ActivationCardActivity.run]");
						// The red error text replaces whichever prompt onCreate chose.
						title.setTextColor(getResources().getColor(R.color.red));
						title.setText(getString(R.string.error_active));
						download_code.setText("");
						btntracon.setEnabled(true);
						btntracancel.setEnabled(true);
						Message msg = new Message();
						msg.what = Constants.OPEN_INPUT;
						mHandler.sendMessage(msg);
					}
				});
				break;
			}

			case Constants.SHOW_PROGRESS_DIALOG:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(2222), "[ActivationCardActivity.run]");
						// An existing dialog is dismissed and replaced rather than reused, so
						// repeated show messages do not leave two dialogs visible.
						if (mPD == null) {
							mPD = new ProgressDialog(ActivationCardActivity.this);
							mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPD.setTitle(null);
							mPD.setMessage(getResources().getString(
									R.string.loading));
							mPD.setCanceledOnTouchOutside(false);
							mPD.show();

						} else {
							mPD.dismiss();
							mPD = null;
							mPD = new ProgressDialog(ActivationCardActivity.this);
							mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPD.setTitle(null);
							mPD.setMessage(getResources().getString(
									R.string.loading));
							mPD.setCanceledOnTouchOutside(false);
							mPD.show();
						}
					}

				});

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(2206), "[ActivationCardActivity.run]");
						// The buttons stay disabled until SHOWERRMSG re-enables them; on success
						// the activity finishes instead.
						btntracon.setEnabled(false);
						btntracancel.setEnabled(false);
					}
				});

				break;

			case Constants.DISMISS_PROGRESS_DIALOG:

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(2211), "[ActivationCardActivity.run]");
						// A dialog that exists but is not showing keeps its reference here.
						if (mPD != null && mPD.isShowing()) {
							mPD.dismiss();
							mPD = null;
						}
					}
				});

				break;

			case Constants.CLOSED_INPUT:

				closeInput();
				break;

			case Constants.OPEN_INPUT:

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(2391), "[ActivationCardActivity.run]");
						download_code.requestFocus();
						download_code.setFocusable(true);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// toggleSoftInput flips the keyboard's state, so it is shown only if it
						// was hidden at this point.
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});

				break;
			}
		}
	};

	/**
	 * Hundreds digit selects the prompt in onCreate; the value is returned unchanged in the result
	 * intent.
	 */
	int statecode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[ActivationCardActivity.onCreate]");
		String dataStr = null;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_activationcard);
		mContext = this;
		url = getIntent().getStringExtra("url");
		otpauth = getIntent().getIntExtra("otpauth", 0);

		title = (TextView) findViewById(R.id.title);

		Bundle bundle = getIntent().getExtras();
		// getInt yields 0 when the key is missing; 0 / 100 is 0, which matches neither branch, so
		// the default prompt stays.
		statecode = bundle.getInt("statecode");
		sharedPrefs = getSharedPreferences("client_preferences", 0);
		title.setText(getString(R.string.msg_actprompt_title));
		// Integer division picks the case: 150 / 100 = 1 gives the first-entry prompt, 230 / 100 =
		// 2 gives the retry prompt.
		if (statecode / 100 == 1) {
			title.setText(getString(R.string.msg_actprompt_title));
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("is_cancel", 0);
			editor.commit();
		} else if (statecode / 100 == 2) {
			// For example an "errorTime" extra of 2 gives 5 - 2 = 3, which is formatted into the
			// prompt text.
			errorTime = 5 - bundle.getInt("errorTime");
			//表示如果点击了 取消/<-按钮
			if (sharedPrefs.getInt("is_cancel", 0) == 1) {
				dataStr = String.format(getString(R.string.msg_acterror_cancel),
						errorTime);
				// Black text when the last exit was a cancel, red when it followed a failed
				// attempt.
				title.setTextColor(getResources().getColor(R.color.black));
				title.setText(dataStr);
			} else {
				dataStr = String.format(getString(R.string.msg_acterror),
						errorTime);
				title.setTextColor(getResources().getColor(R.color.red));
				title.setText(dataStr);
			}

			// The flag is consumed: it is reset to 0 after being read, so only the next launch
			// sees the cancel.
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("is_cancel", 0);
			editor.commit();
		}

		setHead();
		initUI();
	}

	/**
	 * Hides the right side of the bar; only the left button (which == 0) is handled, and it counts
	 * as a cancel.
	 */
	void setHead() {
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.title_scan_downloadtoken));
		NavigationBar.NavigationBarListener mListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(821), "[ActivationCardActivity.OnNavigationButtonClick]");
				// 左侧按钮
				if (which == 0) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Read back by onCreate on the next 2xx launch to show the neutral black
					// prompt.
					editor.putInt("is_cancel", 1);
					editor.commit();
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mListener);
	}

	
	/**
	 * 初始化界面
	 */
	void initUI() {
		btntracancel = (Button) findViewById(R.id.btntracancel);
		btntracon = (Button) findViewById(R.id.btntracon);
		download_code = (EditText) findViewById(R.id.download_code);
		// tv_msgtitle is declared near the end of the class.
		tv_msgtitle = (TextView) findViewById(R.id.tv_msgtitle);
		tv_msgtitle.setText(getResources().getString(R.string.has_download));
		btntracancel.setText(getString(R.string.delete));
		btntracancel.setOnClickListener(this);
		btntracancel.setTextColor(android.graphics.Color.RED);
		btntracon.setText(getString(R.string.OK));
		btntracon.setOnClickListener(this);

	}

	/**
	 * Writes both values in one commit; the delete path passes (0, 100), which resets the count
	 * and stores a 1xx state.
	 */
	private void saveErrorTimes(int counter, int flag) {
		LogUtils.loge(TAG, "[ActivationCardActivity.saveErrorTimes]");
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("activate_times", counter);
		editor.putInt("state_code", flag);
		editor.commit();
	}

	/**
	 * Sends a fixed action with no extras, so receivers learn only that user data changed.
	 */
	private void sendDataChangeBroadcast() {
		LogUtils.loge(TAG, "[ActivationCardActivity.sendDataChangeBroadcast]");
		Intent intent = new Intent("com.galtenex.calnoro.UserDataChange");
		sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG, "[ActivationCardActivity.onClick]");
		int id = v.getId();
		switch (id) {
		case R.id.btntracancel:
			// 删除
			AndroidUtility.showMessageDialog(mContext, R.string.Message,
					R.string.isdel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtils.loge(NativeHelper.getString(824), "[ActivationCardActivity.onClick]");
							// Order: reset the stored counters, remove the stored files, notify
							// receivers, then reset the application's mult value before closing.
							saveErrorTimes(0, 100);
							ClearData.cleanFilesByPath(getApplicationContext(),
									"yessafeID");
							sendDataChangeBroadcast();
							((Global) getApplication()).setMult(0);
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtils.loge(NativeHelper.getString(828), "[ActivationCardActivity.onClick]");
							dialog.dismiss();
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							LogUtils.loge(NativeHelper.getString(1783), "[ActivationCardActivity.onCancel]");
							dialog.dismiss();

						}
					});

			break;

		case R.id.btntracon:
			// Only an exactly empty string is rejected; input made only of spaces goes on to
			// decryption.
			if ("".equals(download_code.getText().toString())) {
				title.setTextColor(getResources().getColor(R.color.red));
				title.setText(getString(R.string.msg_actnull));
			} else {
				// Keyboard hiding is queued before the loading dialog, and the handler processes
				// them in that order.
				Message m = new Message();
				m.what = Constants.CLOSED_INPUT;
				mHandler.sendMessage(m);

				Message message = new Message();
				message.what = Constants.SHOW_PROGRESS_DIALOG;
				mHandler.sendMessage(message);
				// Decryption runs off the main thread; its outcome returns through mHandler
				// messages or through setResult and finish.
				new Thread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(1790), "[ActivationCardActivity.run]");
						onDecrypUrl();
					}
				}).start();
			}

			break;

		default:
			break;
		}
	}

	void onDecrypUrl() {
		Intent respData = new Intent();
		respData.putExtra("qrtext", url); // 扫描结果

		// Keeps the encrypted original so url can be restored after a bad decryption.
		String tempurl = url;

		if (otpauth == 1) {
			try {
				url = UrlHandleUtils.decryptotpauth(url, download_code.getText()
						+ "");
			} catch (Exception e) {
				e.printStackTrace();
				// The assignment never happened when decryptotpauth throws, so url here is still
				// the original text.
				if(url.contains("act=1006") || url.contains("otpauth://totp/")){
					Message message = new Message();
					message.what = SHOWERRMSG;
					mHandler.sendMessage(message);
				return;
				}
			}

			if (url.contains("act=")) {
				// Overwrites the earlier "qrtext" with the decrypted URL.
				respData.putExtra("qrtext", url); // 扫描结果
			} else {
				if (tempurl.contains("act=1006") || tempurl.contains("otpauth://totp/")) {
					// Restoring the original means the next attempt decrypts the encrypted URL,
					// not the failed output.
					url = tempurl;
					Message message = new Message();
					message.what = SHOWERRMSG;
					mHandler.sendMessage(message);
					return;
				}
			}
		}

		Message m = new Message();
		m.what = Constants.DISMISS_PROGRESS_DIALOG;
		mHandler.sendMessage(m);

		respData.putExtra("OK", 1);
		// "downloadCode" and "mActcode" both carry the same typed code.
		respData.putExtra("downloadCode", download_code.getText() + "");
		respData.putExtra("mActcode", download_code.getText() + "");
		respData.putExtra("statecode", statecode);
		setResult(RESULT_OK, respData);
		finish();

	}

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG, "[ActivationCardActivity.onDestroy]");
		// onDestroy runs on the UI thread, so runOnUiThread executes this at once and the dialog
		// is gone before super.onDestroy.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LogUtils.loge(NativeHelper.getString(1793), "[ActivationCardActivity.run]");
				if (mPD != null && mPD.isShowing()) {
					mPD.dismiss();
					mPD = null;
				}
			}
		});
		super.onDestroy();
	}
	/**
	 * Hides the keyboard for the window of the focused view; does nothing when no view has focus.
	 */
	public void closeInput() {
		LogUtils.loge(TAG, "[ActivationCardActivity.closeInput]");
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtils.loge(NativeHelper.getString(1799), "[ActivationCardActivity.run]");
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (inputMethodManager != null && getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}).start();
	}

	private TextView tv_msgtitle;
	
	@Override
	public void  onBackPressed(){
		LogUtils.loge(TAG, "[ActivationCardActivity.onBackPressed]");
		//表示点击了 取消按钮
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Same flag the navigation left button sets, read by onCreate on the next 2xx launch.
		editor.putInt("is_cancel", 1);
		editor.commit();
		super.onBackPressed();
	}
}
