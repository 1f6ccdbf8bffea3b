/*
 * Takes a download code typed by the user and uses it to turn the scanned text from the launching
 * intent into a result returned through setResult. The confirm button checks that the field is not
 * empty, posts messages to mHandler to hide the keyboard and show a spinner, then runs ToDecryPath
 * on a worker thread. ToDecryPath picks a path from the text: otpauth flag 1 decrypts through
 * UrlHandleUtils, text with act=1005 and no "version" goes through downloadDecrypt, and other text
 * passes through unchanged. Failures are posted to mHandler as SHOWERRMSG, ErrorDownload or
 * NOTSUPPORT_DIALOG, which reset the title for a retry or show a dialog that finishes the
 * activity.
 */
package com.galtenex.plus.module.activity.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;

import app.strings.NativeHelper;

public class DownloadCardActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message codes posted by ToDecryPath and downloadDecrypt and handled in mHandler's switch
	 * next to the Constants codes, so their values must differ from those case labels.
	 */
	public final static int SHOWERRMSG = 10;
	public final static int ErrorDownload = 11;
	public final static String TAG = "DownloadCardActiv";
	private Button btntracancel;
	private Button btntracon;
	private EditText download_code;
	private TextView title;
	private NavigationBar mNavigationBar;
	/**
	 * Read from the launching intent's extras and handed back unchanged in the result intent.
	 */
	int statecode;
	/**
	 * A value of 1 selects the UrlHandleUtils.decryptotpauth path in ToDecryPath; any other value,
	 * including the default 0, uses the URL-content checks instead.
	 */
	private int otpauth;
	/**
	 * Replaced in onCreate by the intent's "url" extra, and on the otpauth path overwritten again
	 * with the decrypted text.
	 */
	private String url = NativeHelper.a(722);
	/**
	 * A value of 1 makes initUI show the download-error text in red as soon as the screen opens.
	 */
	private int errorCode;
	/**
	 * Holds at most one spinner; it is created and dismissed only inside runOnUiThread blocks of
	 * mHandler.
	 */
	ProgressDialog mPD = null;
	Context mContext;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.a(1300), "[DownloadCardActivity.handleMessage]");
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOWERRMSG:
				// A failure first queues DISMISS_PROGRESS_DIALOG to close the spinner, then resets
				// the title, clears the code field and re-enables both buttons so the user can try
				// another code.
				msg = new Message();
				msg.what = Constants.DISMISS_PROGRESS_DIALOG;
				mHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(NativeHelper.a(261), "[DownloadCardActivity.run]");
						title.setText(R.string.msg_downloaderror);
						title.setTextColor(getResources().getColor(R.color.red));
						download_code.setText("");
						btntracon.setEnabled(true);
						btntracancel.setEnabled(true);
					}
				});
				break;
			case ErrorDownload:
				String errorText = getString(R.string.downloadurl_err);
				// errDialog's OK button finishes the activity, and ToDecryPath has already
				// returned without calling setResult on this path.
				errDialog(errorText);
				break;
			// 系统版本小于18不合法
			case Constants.NOTSUPPORT_DIALOG:
				errDialog(getResources().getString(
						R.string.nonsupport_android));
				break;
			// show progress
			case Constants.SHOW_PROGRESS_DIALOG:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(NativeHelper.a(1009), "[DownloadCardActivity.run]");
						// An existing spinner is dismissed and replaced, so repeated SHOW messages
						// never leave two dialogs on screen; both branches build the same untitled
						// spinner that ignores outside touches.
						if (mPD == null) {
							mPD = new ProgressDialog(DownloadCardActivity.this);
							mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPD.setTitle(null);
							mPD.setMessage(getResources()
									.getString(R.string.loading));
							mPD.setCanceledOnTouchOutside(false);
							mPD.show();
						} else {
							mPD.dismiss();
							mPD = null;
							mPD = new ProgressDialog(DownloadCardActivity.this);
							mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPD.setTitle(null);
							mPD.setMessage(getResources()
									.getString(R.string.loading));
							mPD.setCanceledOnTouchOutside(false);
							mPD.show();
						}
					}
				});
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(NativeHelper.a(247), "[DownloadCardActivity.run]");
						// The buttons stay disabled while the worker runs and are re-enabled only
						// in the SHOWERRMSG case; every other outcome ends in finish() or in a
						// dialog that finishes.
						btntracon.setEnabled(false);
						btntracancel.setEnabled(false);
					}
				});
				break;
			// hide progress
			case Constants.DISMISS_PROGRESS_DIALOG:
				DownloadCardActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(NativeHelper.a(252), "[DownloadCardActivity.run]");
						// The guard makes repeated dismiss messages harmless; on the act=1005
						// success path ToDecryPath sends two in a row.
						if (mPD != null && mPD.isShowing()) {
							mPD.dismiss();
							mPD = null;
						}
					}
				});
				break;
            // close input method
            case Constants.CLOSED_INPUT:
                closeInput();
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[DownloadCardActivity.onCreate]");
		// The extras are read before initUI because initUI depends on errorCode; the launching
		// intent must carry an extras bundle, since getExtras() is dereferenced directly for
		// statecode.
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_activationcard);
		mContext = this;
		url = this.getIntent().getStringExtra("url");
		errorCode = getIntent().getIntExtra("ERROR", 0);
		otpauth = getIntent().getIntExtra("otpauth", 0);
		statecode = getIntent().getExtras().getInt("statecode");
		setHead();
		initUI();
	}

	void setHead() {

		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		// The right side of the bar is hidden; only the left arrow (which == 0) is handled, and it
		// closes the screen without setting a result.
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.title_scan_downloadtoken));

		NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {

				LogUtils.loge(NativeHelper.a(1311), "[DownloadCardActivity.OnNavigationButtonClick]");
				switch (which) {
				case 0:
					finish();
					break;
				}
			}

		};
		mNavigationBar.setNavigationBarListener(navigationBarListener);
	}

	void initUI() {
		btntracancel = (Button) findViewById(R.id.btntracancel);
		btntracon = (Button) findViewById(R.id.btntracon);
		download_code = (EditText) findViewById(R.id.download_code);
		title = (TextView) findViewById(R.id.title);
		btntracancel.setOnClickListener(this);
		btntracon.setOnClickListener(this);
		btntracancel.setText(getString(R.string.cancel));
		btntracon.setText(getString(R.string.OK));
		title.setText(R.string.msg_downloadCode);
		// An errorCode of 1 replaces the prompt just set with the red error text.
		if (errorCode == 1) {
			title.setText(R.string.msg_downloaderror);
			title.setTextColor(getResources().getColor(R.color.red));
		}
	}

    /**
     * Hides the soft keyboard for whichever view currently has focus; when no view is focused
     * nothing happens.
     */
    public void closeInput() {
        LogUtils.loge(TAG, "[DownloadCardActivity.closeInput]");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.loge(NativeHelper.a(1347), "[DownloadCardActivity.run]");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }).start();
    }

	@Override
	protected void onPause() {
		LogUtils.loge(TAG, "[DownloadCardActivity.onPause]");
        LogUtils.loge("lg================","onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG, "[DownloadCardActivity.onDestroy]");
        LogUtils.loge("lg================","onDestroy");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG, "[DownloadCardActivity.onClick]");
		switch (v.getId()) {
		case R.id.btntracancel:
			finish();
			break;
		case R.id.btntracon:
			// An empty field only shows the red prompt and returns, with no thread started and the
			// buttons left enabled.
			if ("".equals(download_code.getText().toString())) {
				title.setText(R.string.msg_downloadnull);
				title.setTextColor(getResources().getColor(R.color.red));
				return;
			}
            // CLOSED_INPUT and SHOW_PROGRESS_DIALOG are queued in that order, and the decryption
            // then runs on a new thread so the work stays off the main thread.
            Message msg=new Message();
            msg.what=Constants.CLOSED_INPUT;
            mHandler.sendMessage(msg);

			msg = new Message();
			msg.what = Constants.SHOW_PROGRESS_DIALOG;
			mHandler.sendMessage(msg);

			new Thread(new Runnable() {
				@Override
				public void run() {
					LogUtils.loge(NativeHelper.a(1356), "[DownloadCardActivity.run]");
					ToDecryPath();
				}
			}).start();
			break;

		default:
			break;
		}
	}

	void ToDecryPath() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("qrtext", url);
		if (otpauth == 1) {
			try {

                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","DownloadCardActivity decryptotpauth");
				url = UrlHandleUtils.decryptotpauth(url,
						download_code.getText() + "");
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","DownloadCardActivity decryptotpauth2");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure SHOWERRMSG is posted and the method returns, leaving the screen open
				// for another attempt.
				mHandler.sendEmptyMessage(SHOWERRMSG);
				return;
			}
			resultIntent.putExtra("qrtext", url);
		} else {
			if (url.contains("appKey=")) {
				if (url.contains("&")) {

				}
			}
			// Texts with act=1006 or a TOTP URI are returned untouched; only act=1005 texts
			// without "version" are decrypted.
			if (url.contains("act=1006") || url.contains("otpauth://totp/")) {

			} else if (url.contains("act=1005")
					&& !url.contains("version")) {
				String text = downloadDecrypt(url,
						download_code.getText().toString());
                // The static HAFLAG and HA_ACTIVE_CODE on UserListActivity carry this outcome:
                // decrypted text containing "ha=1" stores the code, and anything else, including a
                // null result, clears the flag.
                if (text != null && text.contains("ha=1")) {
                    UserListActivity.HAFLAG = true;
                    UserListActivity.HA_ACTIVE_CODE = download_code.getText().toString();
                } else {
                    UserListActivity.HAFLAG = false;
                }
				Message msg = new Message();
				msg.what = Constants.DISMISS_PROGRESS_DIALOG;
				mHandler.sendMessage(msg);
				// null means downloadDecrypt has already posted an error message, so no result is
				// set here.
				if (text == null) {
					return;
				}
				resultIntent.putExtra("qrtext", text);
			}
		}
		Message msg = new Message();
		msg.what = Constants.DISMISS_PROGRESS_DIALOG;
		mHandler.sendMessage(msg);
		// The result carries OK=1, the typed code twice under "downloadCode" and "mActcode", and
		// the statecode from the launch intent.
		resultIntent.putExtra("OK", 1);
		resultIntent.putExtra("downloadCode", "" + download_code.getText());
		resultIntent.putExtra("mActcode", "" + download_code.getText());
        resultIntent.putExtra("statecode",statecode);
        LogUtils.loge("lg================","setResult");
		setResult(RESULT_OK, resultIntent);
        LogUtils.loge("lg================","finish");
		finish();
	}

	/**
	 * Expects "<base64 ciphertext>|<code>"; for "CIPHER|100501" the ciphertext is "CIPHER" and
	 * Global.download_act_code becomes "100501", which contains "10050" and so selects AES-256.
	 * Text without "|" makes str[1] throw, which ends in SHOWERRMSG.
	 */
	String downloadDecrypt(String text, String mActCode) {
		String url = "";
		AES256Concrete aESConcrete = new AES256Concrete(256);
		try {
			String[] str = text.split("\\|");
			text = str[0];
			Global.download_act_code = str[1];

			// codes containing 10050 use AES-256, all others SM4
			if (Global.download_act_code != null
					&& Global.download_act_code.contains("10050")) {
				final int IT_ITER = Constants.DEFAULT_KEYITER;
				byte[] decryptedText;
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","Userlist Base64.decode  lglglglg1111");
				// The AES key comes from getEncryptedPassword, called with the typed code as both
				// the string and the byte argument and with DEFAULT_KEYITER.
				decryptedText = AES256Concrete.decode(
						Base64.decode(text.getBytes("UTF-8")), aESConcrete
								.getEncryptedPassword(mActCode,
										mActCode.getBytes("UTF-8"), IT_ITER));
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","Userlist Base64.decode   lglglglg1112");

				url = new String(decryptedText, "UTF-8");
				// A decrypted URL containing "&type=60" is rejected on SDK versions below 18 with
				// the unsupported-version dialog.
				if (url.contains("&type=60")
						&& Build.VERSION.SDK_INT < 18) {
					Message msg = new Message();
					msg.what = Constants.NOTSUPPORT_DIALOG;
					mHandler.sendMessage(msg);
					return null;
				}
			} else {
				byte[] base64key = Base64.decode(text
						.getBytes("UTF-8"));
				// The SM4 branch decodes the base64 text and decrypts it in ECB mode without
				// padding, using a key that SM4Utils.getCipherKey builds from the typed code
				// passed twice.
				byte[] cipherKey = SM4Utils.getCipherKey(mActCode,
						mActCode);
				byte[] vsm = SM4Utils.decryptSm4EcbNoPadding(
						cipherKey, base64key);
				url = new String(vsm, "UTF-8");
			}

            if (url.startsWith("https") || url.startsWith("http")) {
                return url;
            } else {
                Message msg = new Message();
                msg.what = ErrorDownload;
                mHandler.sendMessage(msg);
                return null;
            }

		} catch (Exception e) {
			// Any exception thrown while splitting, decoding or decrypting becomes SHOWERRMSG, so
			// a bad code resets the form instead of crashing.
			Message msg = new Message();
			msg.what = SHOWERRMSG;
			mHandler.sendMessage(msg);
			return null;
		}
	}

    /**
     * Shows a message dialog whose only button finishes the activity; it is called from mHandler
     * for ErrorDownload and NOTSUPPORT_DIALOG.
     */
    public void errDialog(String m) {
        LogUtils.loge(TAG, "[DownloadCardActivity.errDialog]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Message).setMessage(m)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                LogUtils.loge(NativeHelper.a(1329), "[DownloadCardActivity.onClick]");
                                finish();
                            }
                        }).create().show();
    }

}
