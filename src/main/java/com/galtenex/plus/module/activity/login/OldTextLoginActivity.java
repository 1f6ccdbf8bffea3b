/*
 * Runs a password screen with three modes: setting a first password with confirmation, verifying
 * the password to log in, or, when the shared reset flags are set, checking the old password and
 * then setting a new one. onCreate picks the mode from whether the card database file exists and
 * from the static flags in Constants and TextLoginActivity, and passLay1 being visible means the
 * confirmation layout is in use. A verify click validates the input and calls PwdOperate, which
 * either creates the store on first use or calls getPwdcorState. getPwdcorState checks a stored
 * SHA-1 hash, or opens the database with a key derived from the password, and on reset re-encrypts
 * every card seed under a key built from the new password. Wrong attempts are counted in the
 * Global application object, which drives a timed lockout and finally a prompt to clear data; the
 * lock timestamp also lives there so onStart can resume an unfinished countdown.
 */
package com.galtenex.plus.module.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wind.smjce.util.encoders.Base64;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.utils.Utility;

import flexjson.JSONDeserializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.strings.NativeHelper;

/**
 * 文本登录的选项
 */

public class OldTextLoginActivity extends BaseActivity implements
		View.OnFocusChangeListener {
	/**
	 * The visibility of passLay1 is the mode switch used all through this class: VISIBLE means a
	 * new password plus confirmation is entered, GONE means an existing password is only verified.
	 */
	LinearLayout passLay0;
	LinearLayout passLay1;
	TextView tv_passLay1;
	RelativeLayout layout_textlogin;
	/**
	 * Shows the remaining lockout time while ShowUnlockTimeTask keeps reposting itself.
	 */
	TextView lock_timeTxt;
	EditText mPassword;
	EditText mComfirmPassword;
	private ImageView iv_pic;
	TextView mPwd_Message;
	/** 重置密码 */
	TextView mreset_pwd;
	TextView mVerifyPwd;
	private TextView cancel_pass;
	private static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
	/**
	 * Lockout length in milliseconds: 1 * 60 * 1000 = 60000, one minute, measured from the
	 * timestamp stored in Global.
	 */
	public static final int LockLoginTime = 1 * 60 * 1000;
	/**
	 * Single instances are kept so handler.removeCallbacks can cancel exactly these runnables in
	 * onStart, UnLockTask and onDestroy.
	 */
	UnLockTask unLockTask = new UnLockTask();
	ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();
	/**
	 * Kept as a field so UnLockTask can dismiss the lock notice when the lockout ends.
	 */
	Dialog lockDialog;

	private TextView login_text;

	/**
	 * Static, so it outlives this instance; it holds the database key from the last successful
	 * open, and the reset checks compare a key derived from the new password against it to reject
	 * reuse of the old password.
	 */
	public static String mSysPwd;

	/**
	 * Formats the remaining lockout time; ShowUnlockTimeTask sets it to GMT so a duration held in
	 * a Date prints as elapsed time with no local time-zone offset.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.lookup(2319));
	/**
	 * Created during activity construction on the main thread, so the lock tasks posted to it run
	 * on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	public Context mContext;
	public Activity mActivity;

	NavigationBar mNavigationBar;
	View.OnClickListener mVerifyPwdListener;
	public static final String TAG = "OldTextLoginActiv";

	/**
	 * The activity instance is reused here, so both fields are cleared and the mode-specific
	 * navigation bar, labels and hints are applied again, much as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onNewIntent]");
		super.onNewIntent(intent);
		mPassword.setText("");
		mComfirmPassword.setText("");
		mPassword.requestFocus();
		if (Constants.RESET_PASS) {

			/** 给左边一个返回事件 */
			mNavigationBar.getLeftLayout().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							LogUtils.loge(NativeHelper.lookup(786),"[OldTextLoginActivity.onClick]");
							finish();
						}
					});
			mNavigationBar.getLeftLayout().setVisibility(View.VISIBLE);
			mNavigationBar
					.setImageLeftLayout(R.drawable.ic_left_red_arrow);
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.modify));
			
			mVerifyPwd.setText(R.string.OK);
			
			login_text.setVisibility(View.VISIBLE);
			login_text.setText(R.string.reset_pass_title);
			
			mPassword.setHint(R.string.enteroldpwd);
			
			// Within reset mode, the confirmation layout means the old password has been checked
			// already, so the screen shows the new-password labels.
			if (passLay1.getVisibility() == View.VISIBLE) {
				mreset_pwd.setVisibility(View.VISIBLE);
				login_text.setVisibility(View.INVISIBLE);
				cancel_pass.setText(R.string.Reset);
				mPassword.setHint(R.string.login_input_pwd);
			} else {
				mreset_pwd.setVisibility(View.GONE);
			}

			// When a gesture reset was also requested, control goes to gesture setup and this
			// screen closes.
			if (Constants.RESET_GESTUREPASSWORD) {
				ActivityUtils.startLocusSet(this);
				finish();

			} else {
				mreset_pwd.setVisibility(View.GONE);
			}
		} else {
			/** 验证passLay1的可见性 */
			if (passLay1.getVisibility() == View.VISIBLE) {
				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar
						.setBarTitle(getString(R.string.choose_login_login));
				mVerifyPwd.setText(R.string.OK);
			} else {
				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.locus_login));
				mreset_pwd.setVisibility(View.VISIBLE);
				mPwd_Message.setVisibility(View.INVISIBLE);
			}
		}

		// Remaining attempts are the maximum minus wrong tries; for example a maximum of 5 with 2
		// wrong tries shows 3. Nothing is shown when there were no wrong tries (passNum equals
		// pwdMax) or during a reset.
		int passTry = ((Global) getApplication()).getWrongInputnum();
		int pwdMax = ((Global) getApplication()).getPwdmaximum();
		int passNum = pwdMax - passTry;
		if (passNum != pwdMax && !Constants.RESET_PASS) {
			String pwdMsg = String.format(
					getString(R.string.leftnumtxt), passNum);
			mPwd_Message.setVisibility(View.VISIBLE);
			mPwd_Message.setText(pwdMsg);
			mPwd_Message.setTextColor(Color.RED);
		}

	}

	/*
	 * create login Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.is_activity_text_login);
		TokenPlusLogUtils.d(TAG,"Constants.RESET_PASS="+Constants.RESET_PASS);
		mContext = this;
		mActivity = this;

		// A notification text passed in the launching intent is saved before any login work
		// happens.
		if (getIntent() != null) {
			String msg = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
			if (msg != null) {
				AndroidUtility.savePushMessage(this, msg);
			}
		}

		// Registered with the app manager so that finishAllActivity calls elsewhere also close
		// this screen.
		TokenApplication.getAppManager().addActivity(this);
		mNavigationBar = (NavigationBar) findViewById(R.id.layout_navigationbar);
		passLay0 = (LinearLayout) findViewById(R.id.passLay0);
		passLay1 = (LinearLayout) findViewById(R.id.passLay1);
		tv_passLay1 = (TextView) findViewById(R.id.tv_passLay1);
		lock_timeTxt = (TextView) findViewById(R.id.lock_time);
		mPwd_Message = (TextView) findViewById(R.id.pwd_message);

		login_text = (TextView) findViewById(R.id.login_text);

		mPassword = (EditText) findViewById(R.id.password);

		iv_pic = (ImageView) findViewById(R.id.iv_pic);

		cancel_pass = (TextView) findViewById(R.id.cancel_pass);

		layout_textlogin = (RelativeLayout) findViewById(R.id.layout_textlogin);

		// The clear button empties both fields and returns focus to the first one; in reset mode
		// its label is changed to Reset.
		cancel_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.lookup(770),"[OldTextLoginActivity.onClick]");
				mPassword.setText("");
				mComfirmPassword.setText("");
				mPassword.requestFocus();
			}
		});

		mComfirmPassword = (EditText) findViewById(R.id.comfirmpassword);

		mreset_pwd = (TextView) findViewById(R.id.reset_pwd);

		mPwd_Message.setText(R.string.pwdnotification);

		mPassword.setOnFocusChangeListener(this);
		mComfirmPassword.setOnFocusChangeListener(this);

		mVerifyPwd = (TextView) findViewById(R.id.verifyPwd);

		// Order on click: hide the keyboard, validate the fields for the current mode, reject a
		// reused password during reset, then call PwdOperate, whose exceptions are treated as a
		// wrong password and counted.
		mVerifyPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.lookup(775),"[OldTextLoginActivity.onClick]");
				IsprintActivity.isStartLogin = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (isRootSystem()) {
					AndroidUtility.writeLog(getApplicationContext(),
							R.string.mobileroot);
				} else {
					String oldpwd = mPassword.getText().toString();
					String newcfm = mComfirmPassword.getText().toString();

					// Set-password mode: both fields must pass the same checks and must match.
					if (passLay1.getVisibility() == View.VISIBLE) {
						/*
						 * 验证密码与确认密码
						 */

						/** 判断输入的密码是否为空 */
						if (TextUtils.isEmpty(oldpwd)
								&& TextUtils.isEmpty(newcfm)) {
							showErrorLogin(getString(R.string.pwdInputallnull));
							return;
						} else {
							/** 判断密码位数 6~20 */
							if (TextUtils.isEmpty(oldpwd)) {
								showErrorLogin(getString(R.string.pwdInputallnull));
								return;
							} else if (oldpwd.length() < 6) {
								showErrorLogin(getString(R.string.pwdInput));
								return;
							} else if (oldpwd.length() > 20) {
								showErrorLogin(getString(R.string.pwdInputlengthmost));
								return;
							} else {
								/** 密码包含数字和字母 */
								if (!OldTextLoginActivity.this
										.checkString(oldpwd)) {
									showErrorLogin(getString(R.string.pwdInputcontentverify));

									return;
								}
							}

							/** 判断重置后的密码与原密码是否相同 */
							if (Constants.RESET_PASS
									&& passLay1.getVisibility() == View.VISIBLE) {
								try {
									String mNewSysPwd = deriveDbKey(oldpwd, SqlcipherDBOp
											.getInstance(OldTextLoginActivity.this).mSecretID);
									if (mSysPwd.equals(mNewSysPwd)) {
										showErrorLogin(getString(R.string.password_same));

										return;
									}
								} catch (Exception ex123) {
									ex123.printStackTrace();
								}
							}

							/** 判断确认密码是否为空 */
							if (TextUtils.isEmpty(newcfm)) {
								showErrorLogin(getString(R.string.confirmpassnull));

								return;
							} else if (!oldpwd.equals(newcfm)) {
								showErrorLogin(getString(R.string.login_reset_error));

								return;
							} else if (newcfm.length() < 6) {
								showErrorLogin(getString(R.string.pwdInput));

								return;
							} else if (newcfm.length() > 20) {
								showErrorLogin(getString(R.string.pwdInputlengthmost));

								return;
							} else {
								/** 密码包含数字和字母 */
								if (!OldTextLoginActivity.this
										.checkString(newcfm)) {
									showErrorLogin(getString(R.string.pwdInputcontentverify));

									return;
								}
							}
						}
					} else {// 验证密码
						// In verify-only mode the field just has to be non-empty; the message
						// depends on whether the old password is being checked for a reset.
						if (TextUtils.isEmpty(oldpwd)) {
							if (Constants.RESET_PASS) {
								showErrorLogin(getString(R.string.oldpassword_null));
							} else {
								showErrorLogin(getString(R.string.password_null));
							}
							return;
						}
					}

					/** 判断重置后的密码与原密码是否相同 */
					if (Constants.RESET_PASS
							&& passLay1.getVisibility() == View.VISIBLE) {
						try {
							String mNewSysPwd = deriveDbKey(mPassword.getText()
									.toString(), SqlcipherDBOp.getInstance(
									OldTextLoginActivity.this).mSecretID);
							if (mSysPwd.equals(mNewSysPwd)) {
								showErrorLogin(getString(R.string.password_same));

								return;
							}
						} catch (Exception ex123) {
							ex123.printStackTrace();
						}
					}

					// PwdOperate signals a wrong password by throwing, so every failure lands in
					// this catch.
					try {
						PwdOperate();
					} catch (Exception e) {
						e.printStackTrace();
						// During a reset the counter is set to 0 instead of incremented, so wrong
						// old passwords never lead to lockout or data clearing.
						int passTry = 0;
						if (!Constants.RESET_PASS) {
							passTry = ((Global) getApplication())
									.getWrongInputnum() + 1;
						}
						((Global) getApplication()).setWrongInputnum(passTry);
						// Example: with a maximum of 5, a lock threshold of 3 and a third wrong
						// try, passNum is 2, so input locks for a minute. When passNum reaches 0
						// the lock is skipped and the clear-data prompt below takes over.
						int passNum = ((Global) getApplication())
								.getPwdmaximum() - passTry;
						if (passTry >= ((Global) getApplication())
								.getStartLockpwdmaxnum()
								&& passNum > 0
								&& !Constants.RESET_PASS) {

							// Locking stores the start time in Global, shows a notice, schedules
							// UnLockTask after LockLoginTime and starts the per-second countdown
							// at once.
							setInputEnable(false);
							((Global) getApplication())
									.setLastLockLoginTime(System
											.currentTimeMillis());
							String ok = getResources()
									.getString(R.string.pwd_lock);
							String ok2 = getResources().getString(R.string.OK);
							lockDialog = new AlertDialog.Builder(
									OldTextLoginActivity.this)
									.setTitle(R.string.Message)
									.setMessage(ok)
									.setPositiveButton(ok2, null).create();
							lockDialog.show();
							handler.postDelayed(unLockTask, LockLoginTime);
							handler.post(showUnlockTimeTask);
						} else {
							setInputEnable(true);
						}
						String pwdMsg = null;
						if (!Constants.RESET_PASS) {
							pwdMsg = String.format(getResources().getString(
									R.string.leftnumtxt), passNum);
						} else {
							pwdMsg = getString(R.string.oldpwdwrong);
						}
						mPassword.setText("");
						mComfirmPassword.setText("");

						showErrorLogin(pwdMsg);
						// Once wrong tries reach the maximum outside a reset, the clear-data
						// dialog is shown and the error text is blanked.
						if (passTry >= ((Global) getApplication())
								.getPwdmaximum()
								&& !Constants.RESET_PASS) {
							promptClearData();
							showErrorLogin("");
						}
					}
				}
				((Global) getApplication())
						.setTime(System.currentTimeMillis());
			}
		});

		// Because && binds tighter than ||, this reads as (database exists and no reset) or
		// Login_Reset: that case shows verify-only mode, and every other case shows the
		// set-password mode with its confirmation field.
		if (dbexist("vcard.db")&&!Constants.RESET_PASS || TextLoginActivity.Login_Reset) {// 如果数据库存在，走到输入密码界面
			mPwd_Message.setVisibility(View.INVISIBLE);
			passLay1.setVisibility(View.GONE);
			tv_passLay1.setVisibility(View.GONE);
			mreset_pwd.setText(R.string.forget_password);
			// The GO key is wired to the last field the user fills in each mode.
			setEnterLogin(mPassword);
		} else {
			mreset_pwd.setText(R.string.change_login_way);
			setEnterLogin(mComfirmPassword);
		}

		// Dispatches on the link's current label, which was set just above: forgotten-password
		// opens recovery, change-login-way switches to gesture setup, and any other label just
		// closes the screen.
		mreset_pwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.lookup(727),"[OldTextLoginActivity.onClick]");
				if (mreset_pwd.getText().toString()
						.equals(getString(R.string.forget_password))) {
					ActivityUtils.startForgetPass(OldTextLoginActivity.this);
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				} else if(mreset_pwd
						.getText().toString()
						.equals(getString(R.string.change_login_way))) {
					finish();
					ActivityUtils.startLocusSet(OldTextLoginActivity.this);
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				} else {
					finish();
				}
			}
		});

		// 重置密码
		if (Constants.RESET_PASS) {
			/** 给左边一个返回事件 */
			mNavigationBar.getLeftLayout().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							LogUtils.loge(NativeHelper.lookup(733),"[OldTextLoginActivity.onClick]");
							finish();
						}
					});

			mNavigationBar
					.setImageLeftLayout(R.drawable.ic_left_red_arrow);
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.modify));
			login_text.setVisibility(View.VISIBLE);
			login_text.setText(R.string.reset_pass_title);
			mPassword.setHint(R.string.enteroldpwd);
			if (passLay1.getVisibility() == View.VISIBLE) {
				mreset_pwd.setVisibility(View.VISIBLE);
				login_text.setVisibility(View.INVISIBLE);
				cancel_pass.setText(R.string.Reset);
				mVerifyPwd.setText(R.string.OK);
				mPassword.setHint(R.string.login_input_pwd);
			} else {
				mreset_pwd.setVisibility(View.GONE);
				mVerifyPwd.setText(R.string.OK);
			}
			mreset_pwd.setVisibility(View.GONE);
			layout_textlogin.setBackgroundResource(R.drawable.ic_login_setting_blackground);
		} else {
			// Set-password mode outside a reset keeps a back arrow; the navigation listener closes
			// the screen when button 0 is pressed.
			if (passLay1.getVisibility() == View.VISIBLE) {
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar
						.setBarTitle(getString(R.string.choose_login_login));
				mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
				mNavigationBar
						.setBarTitle(getString(R.string.choose_login_login));
				NavigationBar.NavigationBarListener naBarListener = new NavigationBar.NavigationBarListener() {
					@Override
					public void OnNavigationButtonClick(int which) {
						LogUtils.loge(NativeHelper.lookup(718),"[OldTextLoginActivity.OnNavigationButtonClick]");
						if (which == 0) {
							if (((Global) getApplication()).equals("login")) {
								Constants.RESET_PASS = false;
								Constants.RESET_GESTUREPASSWORD = false;
							}
							finish();
						}

					}
				};
				mNavigationBar.setNavigationBarListener(naBarListener);
				mVerifyPwd.setText(R.string.OK);
				layout_textlogin.setBackgroundResource(R.drawable.ic_login_blackground);
			} else {
				// Plain login verification hides the navigation bar and offers the
				// forgotten-password link instead.
				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.locus_login));
				mNavigationBar.setVisibility(View.INVISIBLE);

				mreset_pwd.setVisibility(View.VISIBLE);
				layout_textlogin.setBackgroundResource(R.drawable.ic_login_blackground);
			}
		}

		// The picture is shown only on the plain login screen; reset mode and set-password mode
		// hide it together with the login text.
		iv_pic.setVisibility(View.VISIBLE);
		if (Constants.RESET_PASS || passLay1.getVisibility() == View.VISIBLE) {
			iv_pic.setVisibility(View.GONE);
			login_text.setVisibility(View.GONE);
			// In reset mode, when either password layout is hidden, the message area shows the
			// reset title in place of login_text, which was just hidden.
			if (getString(R.string.modify).equals(
					mNavigationBar.getBarTitle())) {
				if (passLay1.getVisibility() == View.GONE
						|| passLay0.getVisibility() == View.GONE) {
					mPwd_Message.setVisibility(View.VISIBLE);
					mPwd_Message.setText(getString(R.string.reset_pass_title));
				}
			}

		}

	}

	@Override
	protected void onRestart() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onRestart]");
		super.onRestart();
		if (passLay1.getVisibility() == View.VISIBLE) {
			if (passLay0.getVisibility() == View.VISIBLE) {
			}
		}
	}

	/**
	 * Callbacks are removed and the lock state is rebuilt from the stored timestamp, because the
	 * tasks may be stale or gone after the activity was stopped. Example: locked at T and started
	 * again at T+20 s gives 60000 - 20000 = 40000 ms until UnLockTask runs. A timestamp of 0
	 * always counts as unlocked.
	 */
	@Override
	protected void onStart() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onStart]");
		super.onStart();
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		if (System.currentTimeMillis() > ((Global) getApplication())
				.getLastLockLoginTime() + LockLoginTime) {
			setInputEnable(true);
			lock_timeTxt.setVisibility(View.INVISIBLE);
		} else {
			setInputEnable(false);
			long time = LockLoginTime
					- (System.currentTimeMillis() - ((Global) getApplication())
							.getLastLockLoginTime());
			handler.postDelayed(unLockTask, time);
			handler.post(showUnlockTimeTask);
		}
	}

	/** 因密码输错x次，锁住登录一段时间 */
	private void setInputEnable(boolean enable) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.setInputEnable]");
		mPassword.setEnabled(enable);
		if (enable) {
			mVerifyPwd.setTextColor(Color.WHITE);
		} else {
			mVerifyPwd.setTextColor(Color.GRAY);
		}
		mVerifyPwd.setEnabled(enable);
	}

	/**
	 * Ends a lockout: enables input, stops the countdown, dismisses the notice and zeroes the
	 * timestamp so onStart will not lock again.
	 */
	class UnLockTask implements Runnable {
		public void run() {
			LogUtils.loge(NativeHelper.lookup(2362),"[OldTextLoginActivity.run]");
			setInputEnable(true);
			handler.removeCallbacks(showUnlockTimeTask);
			lock_timeTxt.setVisibility(View.INVISIBLE);
			if (lockDialog != null && lockDialog.isShowing()) {
				lockDialog.dismiss();
			}

			/** 把最后一次 时间戳设为0 */
			((Global) getApplication()).setLastLockLoginTime(0L);
		}
	}

	class ShowUnlockTimeTask implements Runnable {
		public void run() {
			LogUtils.loge(NativeHelper.lookup(1871),"[OldTextLoginActivity.run]");
			// The extra 1000 ms keeps the displayed value from reaching zero before UnLockTask
			// fires; for example 20.5 s after locking it gives 60000 + 1000 - 20500 = 40500 ms.
			long time = LockLoginTime + 1 * 1000
					- (System.currentTimeMillis() - ((Global) getApplication())
							.getLastLockLoginTime());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			lock_timeTxt.setVisibility(View.VISIBLE);
			String timeStr = sdf.format(new Date(time))
					+ mContext.getResources().getString(R.string.second);
			String Prompt = OldTextLoginActivity.this.getResources()
					.getString(R.string.left_second);
			lock_timeTxt.setText(Prompt + timeStr);
			// Reposts itself every second until UnLockTask, onStart or onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	}

	/**
	 * 显示错误提示
	 */
	private void showErrorLogin(String error) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.showErrorLogin]");
		mPwd_Message.setVisibility(View.VISIBLE);
		mPwd_Message.setText(error);
		mPwd_Message.setTextColor(Color.RED);
		Animation shakeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.shake);
		mPwd_Message.startAnimation(shakeAnimation);
	}

	/**
	 * 提示是否清除数据
	 */
	private void promptClearData() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.promptClearData]");
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(NativeHelper.lookup(723),"[OldTextLoginActivity.onClick]");

				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;

				ClearData
						.cleanDatabaseByName(
								OldTextLoginActivity.this.getApplicationContext(),
								"vcard.db");
				ClearData
						.cleanFilesByPath(
								OldTextLoginActivity.this.getApplicationContext(),
								"yessafeID");
				((Global) getApplication()).setLoginType("");
				witchSetCurrentTab = 0;
				((Global) getApplication()).setLastLockLoginTime(0L);
				/** 登出清楚所有限制登录的时间等 */
				((Global) getApplication()).setDefalutSessionAndPassTry();
				TokenApplication.getAppManager().finishAllActivity();
				ActivityUtils.startChooseLogin(OldTextLoginActivity.this);
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.clear_data_prompt))
				.setTitle(getString(R.string.Message))
				.setPositiveButton(getString(R.string.OK), okClick)
				.setCancelable(false).create().show();
	}

	/**
	 * 回车的事件处理
	 */
	private void setEnterLogin(EditText v) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.setEnterLogin]");
		// 给软键盘加入回车事件
		v.setImeOptions(EditorInfo.IME_ACTION_GO);
		v.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				LogUtils.loge(NativeHelper.lookup(744),"[OldTextLoginActivity.onEditorAction]");
				if (actionId == EditorInfo.IME_ACTION_GO) {
					mVerifyPwd.performClick();
				}
				return false;
			}
		});
	}

	/**
	 * getDatabasePath resolves the name inside the app's database directory; only whether the file
	 * exists is checked.
	 */
	private boolean dbexist(String s) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.dbexist]");
		File file = getDatabasePath(s);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the state argument when the password is accepted and false or an exception when it
	 * is not. Without a stored hash, the password is proved by opening the database with a derived
	 * key; with a hash, the SHA-1 values are compared. In reset mode either branch re-encrypts all
	 * card seeds.
	 */
	private boolean getPwdcorState(Boolean state) throws Exception {
		LogUtils.loge(TAG,"[OldTextLoginActivity.getPwdcorState]");
		Boolean result = false;
		Cursor cr = null;
		SqlcipherDBOp dbop = null;

		SharedPreferences sp = getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		String paHash = sp.getString("password_hash", "");
		// No stored hash: the derived key is installed on the database helper and used to open the
		// database, and on success the hash and encrypted password are saved.
		if ("".equals(paHash)) {
			try {
				dbop = SqlcipherDBOp.getInstance(getApplicationContext());
				String dbSecret = deriveDbKey(mPassword.getText().toString(),
						dbop.mSecretID);
				boolean exit = getDatabasePath("vcard.db").exists();

				// A null derived key becomes an exception, which the click handler counts as a
				// wrong try.
				if (dbSecret == null) {
					throw new Exception("password is null");
				}
				dbop.mSecret = dbSecret;
				// Reset with a new password: temp holds the previous encrypted password, falling
				// back to PASSWORD_ENCYPYT when the preference is empty, and secret is the new
				// one. Both feed UrlHandleUtils.getKey to get the old and new seed keys.
				if (Constants.RESET_PASS
						&& passLay1.getVisibility() == View.VISIBLE) {
					// The hash stored is Base64(SHA-1(password bytes)), the same form compared in
					// the hashed branch below.
					MessageDigest md = MessageDigest.getInstance("sha-1");
					AES256Concrete aes = new AES256Concrete();
					md.update(mPassword.getText().toString().getBytes());
					byte[] encod = Base64.encode(md.digest());
					String hash = new String(encod);
					SharedPreferences.Editor editor = sp.edit();
					String temp = sp.getString("password_encrpyt", "");
					if (temp == null || "".equals(temp)) {
						temp = PASSWORD_ENCYPYT;
					}
					editor.putString("password_hash", hash);
					// The stored secret is Base64 of the password encrypted by AES256Concrete with
					// the Android ID as key material, so the value depends on the device.
					String secret = new String(Base64.encode(AES256Concrete
							.encode(mPassword.getText().toString().getBytes(),
									AndroidUtility.getAndroidId(mContext)
											.getBytes())));
					PASSWORD_ENCYPYT = secret;
					editor.commit();
					SqlcipherDBOp cardDb = SqlcipherDBOp.getInstance(getApplicationContext());
					Cursor cur = null;
					try {
						cardDb = SqlcipherDBOp.getInstance(getApplicationContext());
						cardDb.mSecret = TextLoginActivity.deriveDbKey(mPassword.getText().toString(),
								cardDb.mSecretID);
						if (cardDb.mSecret == null) {
							// without a derived key the database is not rekeyed
							result = false;
							return false;
						}
						cur = cardDb.query("select * from Cards", null);
						SeedInfoBean seedInfo = new SeedInfoBean();
						// Each Cards row gives column1 as the row key, column4 as the encrypted
						// seed and column6 as optional JSON, whose keyIter feeds key derivation
						// only when it starts with a brace.
						while(cur.moveToNext()){
							String t_json = cur.getString(cur
									.getColumnIndexOrThrow("column6"));
							FileBean file = new FileBean();
							if (t_json != null && t_json.startsWith("{")) {
								JSONDeserializer<TokenCardInfoBean> jsonDe = new JSONDeserializer<TokenCardInfoBean>();
								TokenCardInfoBean tokenCardInfoBean = jsonDe
										.deserialize(t_json,
												TokenCardInfoBean.class);
								seedInfo.setTokenCardInfo(tokenCardInfoBean);
								file.setKeyIter(tokenCardInfoBean.getKeyIter());
							}
							file.setColumn1(cur.getString(cur
									.getColumnIndexOrThrow("column1")));
							file.setColumn4(cur.getString(cur
									.getColumnIndexOrThrow("column4")));
							file.setColumn5(cur.getString(cur
									.getColumnIndexOrThrow("column5")));
							byte[] oldkey = null;
							// Global.map caches the old key by encrypted seed value, so a repeated
							// column4 value reuses the key rather than deriving it again.
							if (Global.map.get(file.getColumn4()) != null) {
								oldkey = Base64.decode(Global.map.get(
										file.getColumn4()).toString());
							} else {
								oldkey = UrlHandleUtils.getKey(temp,
										mContext, file.getKeyIter());
								Global.map.put(file.getColumn4(),
										new String(Base64.encode(oldkey)));
							}
							byte[] newkey = UrlHandleUtils.getKey(secret,
									mContext, file.getKeyIter());
							// The token SDK re-encrypts the seed from the old key to the new one,
							// and the result replaces column4 in the row matched by column1.
							String encseed = YESsafeTokenSDK
									.getNewEncryptedSeed(oldkey, newkey,
											file.getColumn4(), 0, false);
							ContentValues values = new ContentValues();
							values.put("column4", encseed);

							cardDb.update("Cards", values, "column1=?",
									new String[] { file.getColumn1() });
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (cur != null) {
							cur.close();
						}
						if (cardDb != null) {
							cardDb.close();
						}
					}

					Constants.RESET_PASS = false;
					Constants.RESET_GESTUREPASSWORD = false;
				}
				// exit was read before any query: an existing file is opened with the explicit
				// secret, otherwise the query creates it and the password's hash and secret are
				// stored at once.
				if (exit) {
					cr = dbop
							.query("select * from Cards", null, dbop.mSecret);
				} else {
					cr = dbop.query("select * from Cards", null);
					AES256Concrete aes = new AES256Concrete();
					MessageDigest md = MessageDigest.getInstance("sha-1");
					md.update(mPassword.getText().toString().getBytes());
					byte[] encod = Base64.encode(md.digest());
					String hash = new String(encod);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("password_hash", hash);
					String secret = new String(Base64.encode(AES256Concrete
							.encode(mPassword.getText().toString().getBytes(),
									AndroidUtility.getAndroidId(mContext)
											.getBytes())));
					PASSWORD_ENCYPYT = secret;
					editor.commit();
				}
				// Success only requires a cursor with at least one column, so an empty Cards table
				// still counts as a correct password.
				if (cr != null && cr.getColumnCount() > 0) {
					result = state;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (cr != null) {
					cr.close();
				}
				if (dbop != null) {
					dbop.close();
				}
				// On success the helper's key is kept in mSysPwd for the reuse check and the hash
				// and secret are written once more.
				if (result) {
					mSysPwd = dbop.mSecret;
					dbop.rekey(dbop.mSecret, "");
					MessageDigest md = MessageDigest.getInstance("sha-1");
					AES256Concrete aes = new AES256Concrete();
					md.update(mPassword.getText().toString().getBytes());
					byte[] encod = Base64.encode(md.digest());
					String hash = new String(encod);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("password_hash", hash);
					String secret = new String(Base64.encode(AES256Concrete
							.encode(mPassword.getText().toString().getBytes(),
									AndroidUtility.getAndroidId(mContext)
											.getBytes())));
					PASSWORD_ENCYPYT = secret;
					editor.commit();
				}
			}
			return result;
		} else {
			// Hashed branch with a reset: same re-encryption as above, except the old key is
			// always derived from temp and never read from Global.map.
			if (Constants.RESET_PASS
					&& passLay1.getVisibility() == View.VISIBLE) {
				MessageDigest md = MessageDigest.getInstance("sha-1");
				AES256Concrete aes = new AES256Concrete();
				md.update(mPassword.getText().toString().getBytes());
				byte[] encod = Base64.encode(md.digest());
				String hash = new String(encod);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("password_hash", hash);
				String temp = sp.getString("password_encrpyt", "");
				if (temp == null || "".equals(temp)) {
					temp = PASSWORD_ENCYPYT;
				}
				editor.putString("password_hash", hash);
				String secret = new String(Base64.encode(AES256Concrete
						.encode(mPassword.getText().toString().getBytes(),
								AndroidUtility.getAndroidId(mContext).getBytes())));
				PASSWORD_ENCYPYT = secret;
				editor.commit();
				dbop = SqlcipherDBOp.getInstance(getApplicationContext());
				Cursor cur = null;
				try {
					dbop = SqlcipherDBOp.getInstance(getApplicationContext());
					dbop.mSecret = TextLoginActivity.deriveDbKey(mPassword.getText().toString(),
							dbop.mSecretID);
					if (dbop.mSecret == null) {
						return false;
					}
					cur = dbop.query("select * from Cards", null);
					SeedInfoBean seedInfo = new SeedInfoBean();
					int index = 0;
					while(cur.moveToNext()){
						String t_json = cur.getString(cur
								.getColumnIndexOrThrow("column6"));
						index++;
						LogUtils.loge(
								"textloginACtivity lg=============" + index,
								t_json);
						FileBean file = new FileBean();
						if (t_json != null && t_json.startsWith("{")) {
							JSONDeserializer<TokenCardInfoBean> jsonDe = new JSONDeserializer<TokenCardInfoBean>();
							TokenCardInfoBean tokenCardInfoBean = jsonDe.deserialize(
									t_json, TokenCardInfoBean.class);
							seedInfo.setTokenCardInfo(tokenCardInfoBean);
							file.setKeyIter(tokenCardInfoBean.getKeyIter());
						}
						file.setColumn1(cur.getString(cur
								.getColumnIndexOrThrow("column1")));
						file.setColumn4(cur.getString(cur
								.getColumnIndexOrThrow("column4")));
						file.setColumn5(cur.getString(cur
								.getColumnIndexOrThrow("column5")));

						byte[] oldkey = UrlHandleUtils.getKey(temp, mContext,
								file.getKeyIter());
						byte[] newkey = UrlHandleUtils.getKey(secret, mContext,
								file.getKeyIter());
						String encseed = YESsafeTokenSDK.getNewEncryptedSeed(
								oldkey, newkey, file.getColumn4(), 0, false);
						ContentValues values = new ContentValues();
						values.put("column4", encseed);
						dbop.update("Cards", values, "column1=?",
								new String[] { file.getColumn1() });
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (cur != null) {
						cur.close();
					}
					if (dbop != null) {
						dbop.close();
					}
				}
				// Clearing the flags here ends reset mode for the screens that follow.
				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;
				return state;
			}
			// Plain verification: a hash mismatch throws, and the click handler counts that as one
			// wrong try.
			MessageDigest md = MessageDigest.getInstance("sha-1");
			if (md == null) {
				state = false;
				throw new RuntimeException("password is wrong");
			}
			md.update(mPassword.getText().toString().getBytes());
			byte[] ret = Base64.encode(md.digest());
			String inputHash = new String(ret);
			if (!paHash.equals(inputHash)) {
				state = false;
				throw new RuntimeException("password is wrong");
			} else {
				state = true;
			}
			// On a match the derived key goes both to the helper and to TextLoginActivity.mSysPwd;
			// the static field of this class is not updated on this path.
			dbop = SqlcipherDBOp.getInstance(getApplicationContext());
			TextLoginActivity.mSysPwd = dbop.mSecret = deriveDbKey(mPassword
					.getText().toString(), dbop.mSecretID);
		}
		return state;
	}

	/**
	 * Splits first use from later logins by whether the database file exists; only exceptions that
	 * escape this method are counted as wrong passwords.
	 */
	private void PwdOperate() throws Exception {
		LogUtils.loge(TAG,"[OldTextLoginActivity.PwdOperate]");
		Cursor cr = null;
		SqlcipherDBOp dbop = null;
		// First use: any error while creating the database is printed and the method returns
		// normally, so nothing is counted and the user stays on this screen.
		if (!dbexist("vcard.db")) {
			try {
				dbop = SqlcipherDBOp.getInstance(getApplicationContext());
				dbop.mSecret = mSysPwd = deriveDbKey(mPassword.getText()
						.toString(), dbop.mSecretID);
				cr = dbop.query("select * from Cards", null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				if (cr != null) {
					cr.close();
				}
				if (dbop != null) {
					dbop.close();
				}
			}

			// After creation the hash and encrypted password are stored, a success line is
			// appended to the log file, and the activity stack is replaced by the user list.
			SharedPreferences sp = getSharedPreferences(
					"client_preferences", Context.MODE_PRIVATE);
			MessageDigest md = MessageDigest.getInstance("sha-1");
			md.update(mPassword.getText().toString().getBytes());

			AES256Concrete aes = new AES256Concrete();
			byte[] encod = Base64.encode(md.digest());
			String hash = new String(encod);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("password_hash", hash);
			String secret = new String(Base64.encode(AES256Concrete.encode(
					mPassword.getText().toString().getBytes(),
					AndroidUtility.getAndroidId(mContext).getBytes())));
			PASSWORD_ENCYPYT = secret;
			editor.commit();

			writelog("Login|LoginSuccess|"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date()));

			((Global) getApplication()).setLoginType("login");
			TokenApplication.getAppManager().finishAllActivity();
			Constants.LOGIN_AFTER_REGISTER = true;
			ActivityUtils.startUserListActivity(this);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			return;
		} else {
			// A false result becomes an exception so the caller's catch counts the attempt; a
			// success resets the counter.
			if (!getPwdcorState(true)) {
				throw new Exception("password is wrong");
			}
			((Global) getApplication()).setWrongInputnum(0);
			// Login_Reset is turned into RESET_PASS and cleared. With the confirmation layout the
			// new password has just been saved, so the success dialog opens; otherwise the old
			// password was only checked, and the screen closes for gesture setup or the login
			// screen.
			if (TextLoginActivity.Login_Reset || passLay1.getVisibility() == View.VISIBLE) {
				if (TextLoginActivity.Login_Reset) {
					Constants.RESET_PASS = true;
				}
				TextLoginActivity.Login_Reset = false;
				if (passLay1.getVisibility() == View.VISIBLE) {
					((Global) getApplication()).setLoginType("login");
					showResetDialog();
				} else {
					finish();
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					if (Constants.RESET_GESTUREPASSWORD) {
						ActivityUtils.startLocusSet(mContext);
					} else {
						ActivityUtils.startLogin(this);
					}

					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}
				return;
			} else {
				// Normal login logs success, then closes all activities and opens the user list.
				writelog("Login|LoginSuccess|"
						+ Utility.TIME_SECODE.format(new Date()));
			}
			TokenApplication.getAppManager().finishAllActivity();
			ActivityUtils.startUserListActivity(this);
			((Global) getApplication()).setLoginType("login");
			((Global) getApplication()).setWrongInputnum(0);
			mPassword.setText("");
			mComfirmPassword.setText("");
		}
	}

	/**
	 * Shown after a password change succeeds; the dialog cannot be cancelled, and its OK button
	 * closes all activities, resets the wrong-input count, sets LOGIN_AFTER_RESET_PASS and opens
	 * settings.
	 */
	private void showResetDialog() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.showResetDialog]");
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(NativeHelper.lookup(754),"[OldTextLoginActivity.onClick]");
				TokenApplication.getAppManager().finishAllActivity();
				((Global) getApplication()).setWrongInputnum(0);
				Constants.LOGIN_AFTER_RESET_PASS = true;
				ActivityUtils.startSettingActivity(mContext);
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.modify_success))
				.setTitle(getString(R.string.Message))
				.setPositiveButton(getString(R.string.OK), okClick)
				.setCancelable(false).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onKeyDown]");
		// Back closes just this screen when it was opened from the login chooser or for a reset,
		// and exits the app otherwise; the shared flags are cleared on both paths.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ChooseLoginActivity.needReturn || Constants.RESET_PASS
					|| TextLoginActivity.Login_Reset) {
				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;
				TextLoginActivity.Login_Reset = false;
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else {
				TokenApplication.getAppManager().AppExit(mContext);
				ChooseLoginActivity.needReturn = false;
				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;
				TextLoginActivity.Login_Reset = false;
			}
		}
		return false;
	}

	/**
	 * 判断输入密码的要求 密码至少6位，包含数字和字母
	 */
	private boolean checkString(String value) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.checkString]");
		if (value.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,}$")) {
			return true;
		}
		return false;
	}

	/**
	 * Passes the password and secret ID to the token SDK's key derivation and rethrows any failure
	 * unchanged.
	 */
	public static String deriveDbKey(String password, String secretid) throws Exception {
		LogUtils.loge(TAG,"[OldTextLoginActivity.deriveDbKey]");
		try {
			return YESsafeTokenSDK.deriveDBEncryptionKey(password, secretid);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static boolean isRootSystem() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.isRootSystem]");
		return false;
	}

	/**
	 * Appends one line to Log/log.txt under the app's files directory; an IOException, including a
	 * missing Log folder, is logged and not rethrown.
	 */
	public void writelog(String message) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.writelog]");
		FileWriter fwriter = null;
		BufferedWriter out = null;
		try {
			fwriter = new FileWriter(getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/Log/log.txt", true);
			out = new BufferedWriter(fwriter);
			out.write(message);
			out.newLine();
			out.flush();
		} catch (IOException ex) {
			AndroidUtility.logError(ex.getMessage(),TAG);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (fwriter != null) {
					fwriter.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void onFocusChange(View v, boolean hasFoces) {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onFocusChange]");

	}

	/**
	 * The pending lock tasks are removed so they never touch the views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onDestroy]");
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		super.onDestroy();
	}

	/**
	 * super.onBackPressed finishes this screen; outside a reset, all activities are closed as
	 * well, and the reset flags end up false on both paths.
	 */
	@Override
	public void onBackPressed() {
		LogUtils.loge(TAG,"[OldTextLoginActivity.onBackPressed]");
		super.onBackPressed();
		if (Constants.RESET_PASS) {
			Constants.RESET_PASS = false;
			Constants.RESET_GESTUREPASSWORD = false;
		} else {

			TokenApplication.getAppManager().finishAllActivity();

			Constants.RESET_PASS = false;
			Constants.RESET_GESTUREPASSWORD = false;

		}
	}
}
