/*
 * Runs the text-password screen of the token app. The screen either checks an existing password or
 * sets a new one, and in both cases opens the SQLCipher card database with a key derived from that
 * password. One layout serves three modes, chosen in onCreate and onNewIntent from whether
 * vcard.db exists and from the static flags Constants.RESET_PASS and Login_Reset: plain login with
 * one field, first-time setup, and change of password with a confirmation row (passLay1 visible).
 * The verify button validates the input and then posts PwdOperate, which calls getPwdcorState
 * either to compare a SHA-1 hash kept in client_preferences or to re-encrypt every stored seed.
 * Failures come back as exceptions, which the click handler counts against limits held in Global.
 * Fingerprint login and re-enrolment go through an IFunctionPresenter whose answers arrive in
 * onFunctionResult.
 */
package com.galtenex.plus.module.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.impl.IFingerPrintPresenterCompl;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.CustomAlertDialog;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.utils.Utility;

import flexjson.JSONDeserializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.strings.C;

/**
 * 文本密码
 *
 */
public class TextLoginActivity extends BaseActivity implements View.OnFocusChangeListener, IFunctionView {
	private static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
	public static final String TAG = "TextLoginActivity";
	public Context mContext;
	public Activity mActivity;
	ProgressDialog mPD = null;
	/**
	 * Static flag set outside this screen. When true, onCreate shows the single-field layout even
	 * in reset mode. A successful check in PwdOperate turns it into Constants.RESET_PASS and
	 * clears it. It outlives any one instance, so every back path resets it to false.
	 */
	public static boolean Login_Reset = false;
	private TextView cancel_pass;
	private TextView login_text;
	/**
	 * Container of the confirmation field. Its visibility is the mode switch used throughout the
	 * class: VISIBLE means a new password is being typed twice, and GONE means an existing
	 * password is being checked.
	 */
	LinearLayout passLay1;

	/**
	 * 密码框
	 */
	EditText mPassword;
	/**
	 * 添加、切换密码框
	 */
	EditText mComfirmPassword;

	// ------------------------------------------------------------- Constant
	public static final int LockLoginTime = 60 * 1000;
	/**
	 * 锁屏状态提示框
	 */
	Dialog lockDialog;

	NavigationBar mNavigationBar;
	/**
	 * 登录
	 */
	TextView mVerifyPwd;
	View.OnClickListener mVerifyPwdListener;
	/**
	 * 密码错误提示
	 */
	TextView mPwd_Message;
	/**
	 * 忘记密码
	 */
	TextView mreset_pwd;
	TextView tv_passLay1;
	/**
	 * Countdown that reposts itself. It is posted together with unLockTask whenever a lock starts.
	 * It is removed in onStart, in onDestroy and by UnLockTask, so only one chain runs at a time.
	 */
	ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();
	/**
	 * Formats the remaining lock time. ShowUnlockTimeTask sets it to GMT before each use, so a
	 * Date built from a millisecond count prints as a plain duration rather than shifted by the
	 * local zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(C.a(1036));
	UnLockTask unLockTask = new UnLockTask();
	/**
	 * Created on the main thread, so every task posted here, including PwdOperate and the lock
	 * tasks, runs on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * 锁屏提示剩余时间
	 */
	TextView lock_timeTxt;
	LinearLayout passLay0;
	private ImageView iv_pic;
	RelativeLayout layout_textlogin;
	/**
	 * Fingerprint presenter and its beans. They are created in onCreate and filled with the
	 * activity, the context and PASSWORD_ENCYPYT before each doFunction call. Answers come back
	 * through onFunctionResult.
	 */
	IFunctionPresenter iFingerPrintPresenter;
	PresenterBean presenterBean;
	FingerprintBean fingerprintBean;
	/**
	 * Derived database key of the password last accepted or set. It is static, so it outlives this
	 * screen. The verify handler compares a new password's derived key with it to refuse reusing
	 * the current password.
	 */
	public static String mSysPwd;

	/**
	 * Turns a password and the database helper's mSecretID into the SQLCipher key through the SDK.
	 * Any exception passes straight to the caller; inside PwdOperate this makes it count as a
	 * failed attempt.
	 */
	public static String deriveDbKey(String password, String secretid) throws Exception {
		LogUtils.loge(TAG,"[TextLoginActivity.deriveDbKey]");
		try {
			return YESsafeTokenSDK.deriveDBEncryptionKey(password, secretid);
		} catch (Exception e) {
			throw e;
		}
	}

	public static boolean isRootSystem() {
		LogUtils.loge(TAG,"[TextLoginActivity.isRootSystem]");
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.loge(TAG, "[TextLoginActivity.onNewIntent]");
		super.onNewIntent(intent);
		mPassword.setText("");
		mComfirmPassword.setText("");
		mPassword.requestFocus();
		// 重置密码或者手势密码
		if (Constants.RESET_PASS) {
			mNavigationBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LogUtils.loge(C.a(456), "[TextLoginActivity.onClick]");
					finish();
				}
			});
			mNavigationBar.getLeftLayout().setVisibility(View.VISIBLE);
			mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.modify));
			mVerifyPwd.setText(R.string.OK);
			login_text.setVisibility(View.VISIBLE);
			login_text.setText(R.string.reset_pass_title);
			mPassword.setHint(R.string.enteroldpwd);
			if (passLay1.getVisibility() == View.VISIBLE) {
				mreset_pwd.setVisibility(View.VISIBLE);
				login_text.setVisibility(View.INVISIBLE);
				cancel_pass.setText(R.string.Reset);
				mPassword.setHint(R.string.login_input_pwd);

			} else {
				mreset_pwd.setVisibility(View.GONE);
			}
			// In reset mode with RESET_GESTUREPASSWORD also set, this screen is only passed
			// through: the gesture-setting screen opens and this one finishes.
			if (Constants.RESET_GESTUREPASSWORD) {
				ActivityUtils.startLocusSet(this);
				finish();
			} else {
				mreset_pwd.setVisibility(View.GONE);

			}
		} else {

			if (passLay1.getVisibility() == View.VISIBLE) {
				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.choose_login_login));
				mVerifyPwd.setText(R.string.OK);
			} else {
				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.locus_login));

				mreset_pwd.setVisibility(View.VISIBLE);
				mPwd_Message.setVisibility(View.INVISIBLE);
			}
		}


		// Shows the remaining attempts only after at least one wrong entry. With a maximum of 5
		// and 2 wrong entries, leftnum1 = 3 and the message appears. With 0 wrong entries,
		// leftnum1 equals the maximum and the message is left alone. Reset mode never shows the
		// count.
		int wrongnum = ((Global) this.getApplication()).getWrongInputnum();
		int pwdmaximum = ((Global) this.getApplication()).getPwdmaximum();
		int leftnum1 = pwdmaximum - wrongnum;
		if (leftnum1 != pwdmaximum) {
			if (Constants.RESET_PASS) {


			} else {
				String leftnumtxt = String.format(getString(R.string.leftnumtxt), leftnum1);
				mPwd_Message.setVisibility(View.VISIBLE);
				mPwd_Message.setText(leftnumtxt);
				mPwd_Message.setTextColor(Color.RED);
			}
		}



	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[TextLoginActivity.onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.is_activity_text_login);
		TokenPlusLogUtils.d(TAG, "Constants.RESET_PASS=" + Constants.RESET_PASS);
		mContext = this;
		mActivity = this;
		// A screen opened from a notification carries its text in NOTIFICATION_MESSAGE. That text
		// is stored through AndroidUtility before any password is entered.
		if (getIntent() != null){
			String message =  getIntent().getStringExtra("NOTIFICATION_MESSAGE");
			if(message != null){
				AndroidUtility.savePushMessage(this,message);
			}
		}
		
		// Registering with the app manager lets later finishAllActivity calls close this screen as
		// well.
		TokenApplication.getAppManager().addActivity(this);


		mNavigationBar = (NavigationBar) this.findViewById(R.id.layout_navigationbar);
		passLay0 = (LinearLayout) this.findViewById(R.id.passLay0);
		passLay1 = (LinearLayout) this.findViewById(R.id.passLay1);
		tv_passLay1 = (TextView) this.findViewById(R.id.tv_passLay1);
		lock_timeTxt = (TextView) this.findViewById(R.id.lock_time);

		mPwd_Message = (TextView) this.findViewById(R.id.pwd_message);

		login_text = (TextView) this.findViewById(R.id.login_text);
		mPassword = (EditText) this.findViewById(R.id.password);

		iv_pic = (ImageView) this.findViewById(R.id.iv_pic);
		cancel_pass = (TextView) this.findViewById(R.id.cancel_pass);
		layout_textlogin = (RelativeLayout) this.findViewById(R.id.layout_textlogin);

		// Clears both fields and returns focus to the first one. In reset mode this label reads
		// Reset.
		cancel_pass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LogUtils.loge(C.a(451), "[TextLoginActivity.onClick]");
				mPassword.setText("");
				mComfirmPassword.setText("");
				mPassword.requestFocus();
			}
		});
		mComfirmPassword = (EditText) this.findViewById(R.id.comfirmpassword);
		// Both fields keep the system keyboard from opening on focus; see hideSoftInputMethod.
		hideSoftInputMethod(mComfirmPassword);
		hideSoftInputMethod(mPassword);

		

		mreset_pwd = (TextView) this.findViewById(R.id.reset_pwd);
		mPwd_Message.setText(R.string.pwdnotification);

		mVerifyPwd = (TextView) this.findViewById(R.id.verifyPwd);
		// Main entry of a password attempt. It hides the keyboard, validates the fields for the
		// current mode, shows a spinner when a new password is being saved, and posts PwdOperate.
		// Exceptions from PwdOperate are counted below as wrong entries.
		mVerifyPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.loge(C.a(443), "[TextLoginActivity.onClick]");
				IsprintActivity.isStartLogin = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					// getCurrentFocus can be null when no view holds focus, so both the view and
					// its window token are checked before hiding the keyboard. Any exception here
					// is only logged.
					if(getCurrentFocus() !=null && getCurrentFocus().getApplicationWindowToken()!=null){
						imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isRootSystem()) {
					AndroidUtility.writeLog(TextLoginActivity.this
							.getApplicationContext(), R.string.mobileroot);
					((Global) TextLoginActivity.this.getApplication()).setTime(System.currentTimeMillis());
					return;
				}
				String pwd = mPassword.getText().toString();
				String repwd = mComfirmPassword.getText().toString();

				// Two-field mode checks the first field before the confirmation, and each failure
				// shows a message and ends the click. The order is: empty, shorter than 6, longer
				// than 20, checkString, then the confirmation for empty, mismatch, length and
				// pattern. For example "abc12" stops at the length check and "abcdefg" stops at
				// checkString.
				if (passLay1.getVisibility() == View.VISIBLE) {
					if (TextUtils.isEmpty(pwd) && TextUtils.isEmpty(repwd)) {
						showErrorLogin(getString(R.string.pwdInputallnull));
						return;
					}
					if (TextUtils.isEmpty(pwd)) {
						showErrorLogin(getString(R.string.pwdInputallnull));
						return;
					}
					if (pwd.length() < 6) {
						showErrorLogin(getString(R.string.pwdInput));
						return;
					}
					if (pwd.length() > 20) {
						showErrorLogin(getString(R.string.pwdInputlengthmost));
						return;
					}
					if (!checkString(pwd)) {
						showErrorLogin(getString(R.string.pwdInputcontentverify));
						return;
					}
					// In reset mode the new password is refused when its derived key equals
					// mSysPwd, the key of the current password. A failed derivation is only
					// logged, and validation goes on.
					if (Constants.RESET_PASS && passLay1.getVisibility() == View.VISIBLE) {
						try {

							String dbKey = deriveDbKey(pwd, SqlcipherDBOp.getInstance(TextLoginActivity.this).mSecretID);
							if (mSysPwd.equals(dbKey)) {
								showErrorLogin(getString(R.string.password_same));
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (TextUtils.isEmpty(repwd)) {
						showErrorLogin(getString(R.string.confirmpassnull));
						return;
					}
					if (!pwd.equals(repwd)) {
						showErrorLogin(getString(R.string.login_reset_error));
						return;
					}
					if (repwd.length() < 6) {
						showErrorLogin(getString(R.string.pwdInput));
						return;
					}
					if (repwd.length() > 20) {
						showErrorLogin(getString(R.string.pwdInputlengthmost));
						return;
					}
					if (!checkString(repwd)) {
						showErrorLogin(getString(R.string.pwdInputcontentverify));
						return;
					}
				} else {
					// Single-field mode only requires a non-empty entry; the comparison with the
					// stored hash happens in getPwdcorState. The message differs between plain
					// login and the old-password step of a reset.
					if (TextUtils.isEmpty(pwd)) {
						if (!Constants.RESET_PASS) {
							showErrorLogin(getString(R.string.password_null));
						} else {
							showErrorLogin(getString(R.string.oldpassword_null));
						}
						return;
					}
				}
				if (Constants.RESET_PASS && passLay1.getVisibility() == View.VISIBLE) {
					try {
						String dbKey = deriveDbKey(mPassword.getText().toString(), SqlcipherDBOp.getInstance(TextLoginActivity.this).mSecretID);
						if (mSysPwd.equals(dbKey)) {
							showErrorLogin(getString(R.string.password_same));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The anonymous Runnable is called directly, so the spinner shows synchronously
				// before PwdOperate is queued. An existing dialog is dismissed and replaced, so
				// mPD holds at most one. The spinner is shown only while a new password is being
				// saved, which is when every seed is re-encrypted.
				if (Constants.RESET_PASS && passLay1.getVisibility() == View.VISIBLE) {

					new Runnable() {
						@Override
						public void run() {
							LogUtils.loge(C.a(868), "[TextLoginActivity.run]");
							if (mPD == null) {
								mPD = new ProgressDialog(TextLoginActivity.this);
								mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mPD.setTitle(null);
								mPD.setMessage(TextLoginActivity.this.getResources().getString(
										R.string.loadingonlymsg));
								mPD.setCanceledOnTouchOutside(false);
								mPD.setCancelable(false);
								mPD.show();
							} else {
								mPD.dismiss();
								mPD = null;
								mPD = new ProgressDialog(TextLoginActivity.this);
								mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mPD.setTitle(null);
								mPD.setMessage(TextLoginActivity.this.getResources().getString(
										R.string.loadingonlymsg));
								mPD.setCanceledOnTouchOutside(false);
								mPD.setCancelable(false);
								mPD.show();
							}
						}
					}.run();
				}
				// Posting moves PwdOperate to a later turn of the main looper, after this click
				// returns, so the progress dialog can be drawn first.
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(C.a(884), "[TextLoginActivity.run]");
						try {
							PwdOperate();
						} catch (Exception e) {
							// Any exception from PwdOperate counts as a failed attempt, including
							// the RuntimeException that getPwdcorState throws on a hash mismatch.
							// In reset mode the counter is written back as 0 rather than
							// increased.
							e.printStackTrace();
							if (mPD != null && mPD.isShowing()) {
								mPD.dismiss();
								mPD = null;
							}
							// 输入密码次数超过限制次数，暂时锁屏功能
							int wrongnum = 0;
							if (!Constants.RESET_PASS) {
								wrongnum = ((Global) TextLoginActivity.this
										.getApplication()).getWrongInputnum() + 1;
							}

							((Global) TextLoginActivity.this.getApplication())
									.setWrongInputnum(wrongnum);
							int pwdmaximum = ((Global) TextLoginActivity.this
									.getApplication()).getPwdmaximum();
							// Worked example with a maximum of 5 and a lock threshold of 3. The
							// third and fourth failures give leftnum 2 and 1 and lock input for
							// LockLoginTime. The fifth gives leftnum 0, skips the lock and reaches
							// the clear-data prompt below.
							int leftnum = pwdmaximum - wrongnum;
							if (wrongnum >= ((Global) TextLoginActivity.this
									.getApplication()).getStartLockpwdmaxnum()
									&& leftnum > 0 && !Constants.RESET_PASS) {
								// Storing the lock start in Global lets onStart restore the
								// remaining lock if the screen is recreated. unLockTask ends the
								// lock after one minute, and showUnlockTimeTask starts the
								// countdown at once.
								setInputEnable(false);

								((Global) TextLoginActivity.this.getApplication())
										.setLastLockLoginTime(System.currentTimeMillis());

								String lock_message = getResources().getString(
										R.string.pwd_lock);
								String OK = getResources().getString(R.string.OK);

								lockDialog = new AlertDialog.Builder(
										TextLoginActivity.this)
										.setTitle(R.string.Message)
										.setMessage(lock_message)
										.setPositiveButton(OK, null).create();
								lockDialog.show();
								handler
										.postDelayed(unLockTask,
												LockLoginTime * 1);
								handler.post(showUnlockTimeTask);
							} else {
								setInputEnable(true);
							}
							String leftnumtxt;
							if (!Constants.RESET_PASS) {
								leftnumtxt = String.format(getResources()
										.getString(R.string.leftnumtxt),
										leftnum);

							} else {
								leftnumtxt = getString(R.string.oldpwdwrong);

							}
							// Both fields are cleared after every failure, so a rejected entry is
							// not left on screen.
							mPassword.setText("");
							mComfirmPassword.setText("");
							showErrorLogin(leftnumtxt);
							// Reaching the maximum opens only the wipe dialog. The message line is
							// then blanked, because the dialog takes over.
							if (wrongnum >= ((Global) TextLoginActivity.this
									.getApplication()).getPwdmaximum()
									&& !Constants.RESET_PASS) {
								promptClearData();
								showErrorLogin("");
							}

						}
					}
				});
				((Global) TextLoginActivity.this.getApplication()).setTime(System.currentTimeMillis());
			}
		});

		// Chooses the layout. An existing vcard.db outside reset mode, or Login_Reset, means a
		// password already exists: the confirmation row is hidden and the link offers password
		// recovery. Otherwise both fields are shown for setting a password, and the link offers
		// another login method. The Enter key is bound to whichever field is filled last.
		if ((dbexist("vcard.db") && !Constants.RESET_PASS) || Login_Reset) {

			mPwd_Message.setVisibility(View.INVISIBLE);
			passLay1.setVisibility(View.GONE);
			tv_passLay1.setVisibility(View.GONE);
			mreset_pwd.setText(R.string.forget_password);

			setEnterLogin(mPassword);
		} else {
			mreset_pwd.setText(R.string.change_login_way);

			setEnterLogin(mComfirmPassword);
		}
		// Dispatches on the link's current label, which is one of the two strings set just above.
		// Any other text simply closes the screen.
		mreset_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.loge(C.a(439), "[TextLoginActivity.onClick]");

				if (mreset_pwd.getText().toString()
						.equals(getString(R.string.forget_password))) {
					ActivityUtils.startForgetPass(TextLoginActivity.this);
					TextLoginActivity.this.overridePendingTransition(
							android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				} else if (mreset_pwd.getText().toString()
						.equals(getString(R.string.change_login_way))) {


					TextLoginActivity.this.finish();
					ActivityUtils.startLocusSet(TextLoginActivity.this);
					TextLoginActivity.this.overridePendingTransition(
							android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				} else {
					TextLoginActivity.this.finish();
				}
			}
		});
		// Reset mode: the back arrow closes this screen, and the title, button and hints switch to
		// change-of-password wording for the single-field step or the new-password step.
		if (Constants.RESET_PASS) {
			// 当重置密码时显示back返回键
			mNavigationBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LogUtils.loge(C.a(433), "[TextLoginActivity.onClick]");
					finish();
	
				}
			});
			mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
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
			// The reset link ends up hidden in reset mode whatever the branch above chose.
			mreset_pwd.setVisibility(View.GONE);
		
			layout_textlogin.setBackgroundResource(R.drawable.ic_login_setting_blackground);

		} else {
			// First-time setup outside reset mode keeps the navigation bar and closes the screen
			// from its left button. Plain login hides the whole bar and shows the forget-password
			// link.
			if (passLay1.getVisibility() == View.VISIBLE) {

				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.choose_login_login));
				mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
				mNavigationBar.setBarTitle(getString(R.string.choose_login_login));

				NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
					@Override
					public void OnNavigationButtonClick(int whichButton) {
						LogUtils.loge(C.a(424), "[TextLoginActivity.OnNavigationButtonClick]");
						if (whichButton == 0) {
							if (((Global) getApplication()).equals("login")) {
								Constants.RESET_PASS = false;
								Constants.RESET_GESTUREPASSWORD = false;
							}
							TextLoginActivity.this.finish();
						}
					}
				};
				mNavigationBar.setNavigationBarListener(listener);
				mVerifyPwd.setText(R.string.OK);
				layout_textlogin.setBackgroundResource(R.drawable.ic_login_blackground);
			} else {

				mNavigationBar.getLeftLayout().setVisibility(View.GONE);
				mNavigationBar.getRightLayout().setVisibility(View.GONE);
				mNavigationBar.setBarTitle(getString(R.string.locus_login));
				mNavigationBar.setVisibility(View.INVISIBLE);
				mreset_pwd.setVisibility(View.VISIBLE);
				layout_textlogin.setBackgroundResource(R.drawable.ic_login_blackground);
			}
		}
		iv_pic.setVisibility(View.VISIBLE);
		// The picture and login text appear only for plain login; any reset or setup mode hides
		// them. When the title is the modify title and either row is hidden, the message line
		// shows the change-of-password prompt instead.
		if (Constants.RESET_PASS
				|| passLay1.getVisibility() == View.VISIBLE) {
			iv_pic.setVisibility(View.GONE);
			login_text.setVisibility(View.GONE);
			if (getString(R.string.modify).equals(mNavigationBar.getBarTitle())) {
				if (passLay1.getVisibility() == View.GONE || passLay0.getVisibility() == View.GONE) {
					mPwd_Message.setVisibility(View.VISIBLE);
					mPwd_Message.setText(getString(R.string.reset_pass_title));
				}
			}

		} else {
			// Plain login screen: the login-success flag stays false until PwdOperate or a
			// fingerprint login sets it again.
			LoginSuccessBroadCast.isLoginSuccess = false;

		}
		try {
			// Fingerprint login is tried only when an existing password is being checked, on
			// Android 6.0 or later, and when the fingerprint module reports a registered login
			// method. Its answer arrives as FINGERPRINT_LOCAL_ISEXIST in onFunctionResult. Errors
			// while setting this up are only logged.
			iFingerPrintPresenter = new IFingerPrintPresenterCompl(this, mContext, this);
			// ANDROID版本不低于M（6.0）时才调用指纹登录接口
			presenterBean = new PresenterBean();
			fingerprintBean = new FingerprintBean();
			presenterBean.setFingerprintBean(fingerprintBean);
			if(passLay1.getVisibility() != View.VISIBLE && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if(FingerprintFunctionImpl.getInstance(mContext).hasLoginMethod() == true) {
					//是指纹登录方式，则调用指纹登录流程
					iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_ISEXIST_ACTION,presenterBean);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}



	@Override
	protected void onRestart() {
		LogUtils.loge(TAG, "[TextLoginActivity.onRestart]");
		super.onRestart();
		if(passLay1.getVisibility() == View.VISIBLE) {
			if (passLay0.getVisibility() == View.VISIBLE) {


			}
		}

	}

	@Override
	protected void onStart() {
		LogUtils.loge(TAG, "[TextLoginActivity.onStart]");
		super.onStart();
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		if (System.currentTimeMillis() > ((Global) getApplication())
				.getLastLockLoginTime() + LockLoginTime) {
			setInputEnable(true);
			lock_timeTxt.setVisibility(View.INVISIBLE);
		} else {
			setInputEnable(false);
			long second = (LockLoginTime - (System.currentTimeMillis() - ((Global) getApplication())
					.getLastLockLoginTime()));

			handler.postDelayed(unLockTask, second);
			handler.post(showUnlockTimeTask);
		}
	}

	/**
	 * Enables or greys out the password field and the verify button together; the confirmation
	 * field is left as it is.
	 */
	private void setInputEnable(boolean enable) {
		LogUtils.loge(TAG, "[TextLoginActivity.setInputEnable]");
		mPassword.setEnabled(enable);
		if(enable)
			mVerifyPwd.setTextColor(Color.WHITE);
		else
			mVerifyPwd.setTextColor(Color.GRAY);
		mVerifyPwd.setEnabled(enable);

	}

	/**
	 * Shows red text in the message line with a shake animation. Callers pass an empty string to
	 * blank it.
	 */
	private void showErrorLogin(String str) {
		LogUtils.loge(TAG, "[TextLoginActivity.showErrorLogin]");
		mPwd_Message.setVisibility(View.VISIBLE);
		mPwd_Message.setText(str);
		mPwd_Message.setTextColor(Color.RED);

		mPwd_Message.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.shake));
	}

	/**
	 * Ends a lock. It re-enables and shows the password field, stops the countdown, closes the
	 * lock dialog and resets the stored lock start to 0, so onStart treats the screen as unlocked.
	 */
	class UnLockTask implements Runnable {

		@Override
		public void run() {
			LogUtils.loge(C.a(1713), "[TextLoginActivity.run]");
			setInputEnable(true);
			mPassword.setVisibility(View.VISIBLE);

			handler.removeCallbacks(showUnlockTimeTask);
			lock_timeTxt.setVisibility(View.INVISIBLE);
			if (lockDialog != null && lockDialog.isShowing()) {
				lockDialog.dismiss();
			}
			((Global) TextLoginActivity.this.getApplication())
					.setLastLockLoginTime(0);

		}

	}

	class ShowUnlockTimeTask implements Runnable {

		@Override
		public void run() {
			LogUtils.loge(C.a(1285), "[TextLoginActivity.run]");
			// Remaining time counts down from a base of 61 000 ms. For example, 15 000 ms after
			// the lock began, s = 46 000; sdf formats it and the seconds label follows.
			long s = 61 * 1000 - (System.currentTimeMillis() - ((Global) TextLoginActivity.this
					.getApplication()).getLastLockLoginTime());

			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			lock_timeTxt.setVisibility(View.VISIBLE);
			String de = sdf.format(new Date(s));
			// Each tick re-applies the lock state (input disabled, field not focusable and hidden)
			// and then reposts itself one second later. The chain stops only when the callback is
			// removed.
			setInputEnable(false);
			mPassword.setFocusable(false);//锁定不能输入
			mPassword.setVisibility(View.GONE);
			String time = de + mContext.getResources().getString(R.string.second);
			String time1 = TextLoginActivity.this.getResources().getString(
					R.string.left_second);
			lock_timeTxt.setText(time1 + time);
			handler.postDelayed(this, 1000);
		}

	}

	/**
	 * 超过密码输入错误次数，提示清除数据：R.string.clear_data_prompt
	 *
	 */
	private void promptClearData() {
		// The dialog cannot be cancelled, so OK is the only way out. OK deletes vcard.db and the
		// yessafeID files, resets Global's login type, lock time, session and try counters, clears
		// fingerprint data on Android 6.0 or later, closes every activity and opens the
		// login-method chooser. The reset flags are cleared first, so the chooser starts in normal
		// mode.
		LogUtils.loge(TAG, "[TextLoginActivity.promptClearData]");
		new AlertDialog.Builder(TextLoginActivity.this).setMessage(
				getString(R.string.clear_data_prompt)).setTitle(
				getString(R.string.Message)).setPositiveButton(
				getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int which) {
						LogUtils.loge(C.a(414), "[TextLoginActivity.onClick]");
						Constants.RESET_PASS = false;
						Constants.RESET_GESTUREPASSWORD = false;
						ClearData
								.cleanDatabaseByName(
										TextLoginActivity.this
												.getApplicationContext(),
										"vcard.db");
						// 清空配置文件
						ClearData
								.cleanFilesByPath(getApplicationContext(),"yessafeID");


						((Global) TextLoginActivity.this.getApplication())
								.setLoginType("");
						BaseActivity.witchSetCurrentTab = 0;
						((Global) TextLoginActivity.this.getApplication())
								.setLastLockLoginTime(0);
						((Global) TextLoginActivity.this.getApplication())
								.setDefalutSessionAndPassTry();
						/** 清空指纹相关信息 */
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							FingerprintFunctionImpl.getInstance(TextLoginActivity.this).clear();
						}
						TokenApplication.getAppManager().finishAllActivity();
						ActivityUtils
								.startChooseLogin(TextLoginActivity.this);
					}
				}).setCancelable(false).create().show();
	}

	/**
	 * 设置回车键登录
	 * @param et
	 */
	private void setEnterLogin(EditText et) {
		// The GO action just clicks the verify button, so Enter goes through the same validation.
		// Returning false leaves the editor's own handling of the action in place.
		LogUtils.loge(TAG, "[TextLoginActivity.setEnterLogin]");
		// 点击软键盘上的回车键同样进行登录操作
		et.setImeOptions(EditorInfo.IME_ACTION_GO);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				LogUtils.loge(C.a(406), "[TextLoginActivity.onEditorAction]");
				if (actionId == EditorInfo.IME_ACTION_GO) {
					mVerifyPwd.performClick();
				}
				return false;
			}
		});
	}

	/**
	 * 判断数据库文件是否存在
	 * @param fileName
	 * @return
	 */
	private boolean dbexist(String fileName) {
		// Only checks for the file under the app's database directory. It does not tell whether
		// the current key opens it.
		LogUtils.loge(TAG, "[TextLoginActivity.dbexist]");
		boolean state = false;
		File dbfile = this.getDatabasePath(fileName);
		if (dbfile.exists()) {
			state = true;
		}
		return state;
	}

	/**
	 * 判断用户输入密码是否正确，如果正确，将密码密文存储到SharedPreference文件中，如果不正确抛出异常。
	 *
	 * @return
	 * @throws Exception
	 */
	private boolean getPwdcorState(Boolean flag) throws Exception {
		// Returns true or throws; a wrong password never comes back as false but as a
		// RuntimeException. There are three paths: no stored hash, a change of password with a
		// hash present, and plain verification against the hash.
		LogUtils.loge(TAG, "[TextLoginActivity.getPwdcorState]");

		boolean pwdFlag = false;
		SharedPreferences mSettings = getSharedPreferences("client_preferences",
				Context.MODE_PRIVATE);
		String password_hash = mSettings.getString("password_hash", "");
		// With no stored hash the entry is accepted without comparison. The derived key becomes
		// dbHelper.mSecret, and success means the Cards query returned a cursor with columns.
		if ("".equals(password_hash)) {//当PIN密码为空，创建密文密码，不验证用户输入的PIN密码是否正确
			String password;
			Cursor cursor = null;
			SqlcipherDBOp dbHelper = null;
			try {
				dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());
				String dbKey = TextLoginActivity.deriveDbKey(this.mPassword
						.getText().toString(), dbHelper.mSecretID);

				// b decides which query form is used below: the explicit-key query for an existing
				// database, or the plain query otherwise.
				boolean b = this.getDatabasePath("vcard.db").exists();
				if (dbKey != null) {
					dbHelper.mSecret = dbKey;
				} else {
					throw new Exception("password is null");
				}
				
				// Change of password: the column4 seed of each Cards row is re-encrypted from a
				// key built from the old wrapped PIN (encrypt) to one built from the new one
				// (newEncrypt). The old value comes from the password_encrpyt preference, or from
				// PASSWORD_ENCYPYT as set at the last login when that preference is empty.
				if (Constants.RESET_PASS && passLay1.getVisibility() == View.VISIBLE) {
					// 系统没有设置过密码，输入某密码，用该密码重新加密数据
					MessageDigest md = MessageDigest.getInstance("sha-1");
					new AES256Concrete();
					md.update(this.mPassword.getText().toString().getBytes());
					String encodedPwd = new String(Base64.encode(md.digest()));
					SharedPreferences.Editor ed = mSettings.edit();

					String encrypt = mSettings.getString("password_encrpyt", "");

					if (encrypt == null || "".equals(encrypt)) {
						encrypt = PASSWORD_ENCYPYT;// 原始密码
					}
					ed.putString("password_hash", encodedPwd);
					// The new wrapped PIN is the password AES-encrypted with the Android ID as key
					// and then Base64-encoded. It is also assigned to PASSWORD_ENCYPYT for later
					// fingerprint calls.
					String newEncrypt = PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete
							.encode(this.mPassword.getText().toString()
									.getBytes(), AndroidUtility
									.getAndroidId(mContext).getBytes())));// 新密码

					SqlcipherDBOp dbHelper1 = SqlcipherDBOp.getInstance(getApplicationContext());
					try {
						dbHelper1 = SqlcipherDBOp.getInstance(getApplicationContext());
						String newDbKey = TextLoginActivity.deriveDbKey(mPassword.getText().toString(), dbHelper1.mSecretID);
						dbHelper1.mSecret = newDbKey;
						if (newDbKey != null) {

							String selectSql = "select * from Cards";
							Cursor oldCursor = null;
							try {
								oldCursor = dbHelper1.query(selectSql, null);
								SeedInfoBean seedinfo = null;
								seedinfo = new SeedInfoBean();
								// column6 holds JSON for rows that have it, and its keyIter
								// selects the key form in UrlHandleUtils.getKey. Rows whose
								// column6 does not start with a brace keep the FileBean default.
								while (oldCursor.moveToNext()) {
									String js = oldCursor.getString(oldCursor
											.getColumnIndexOrThrow("column6"));
									FileBean file = new FileBean();
									if (js != null && js.startsWith("{")) {
										JSONDeserializer<TokenCardInfoBean> jsonSerializer = new JSONDeserializer<TokenCardInfoBean>();
										TokenCardInfoBean tokencardInfo = jsonSerializer
												.deserialize(js,
														TokenCardInfoBean.class);
										seedinfo.setTokenCardInfo(tokencardInfo);
										file.setKeyIter(tokencardInfo
												.getKeyIter());
									}
									file.setColumn1(oldCursor
											.getString(oldCursor
													.getColumnIndexOrThrow("column1")));
									file.setColumn4(oldCursor
											.getString(oldCursor
													.getColumnIndexOrThrow("column4")));
									file.setColumn5(oldCursor
											.getString(oldCursor
													.getColumnIndexOrThrow("column5")));
									byte[] decryptKey;
									// Old keys are cached in Global.map, keyed by the row's
									// current column4 text. A cached entry is Base64 text and is
									// decoded back into bytes.
									if (Global.map.get(file.getColumn4()) != null) {
										decryptKey = Base64.decode(Global.map
												.get(file.getColumn4())
												.toString());
									} else {
										decryptKey = UrlHandleUtils.getKey(
												encrypt, mContext, file.getKeyIter());
										Global.map.put(file.getColumn4(),
												new String(Base64
														.encode(decryptKey)));
									}
									byte[] encryptKey = UrlHandleUtils
											.getKey(newEncrypt, mContext, file
													.getKeyIter());
									// Each seed is re-encrypted from the old key to the new one
									// and written back by column1, so one update touches the rows
									// sharing that column1 value.
									String seed = YESsafeTokenSDK
											.getNewEncryptedSeed(decryptKey,
													encryptKey,
													file.getColumn4(), 0, false);
									ContentValues cc = new ContentValues();
									cc.put("column4", seed);
									dbHelper1.update("Cards", cc, "column1=?",
											new String[] { file.getColumn1() });
								}
								// The new hash is committed and both reset flags cleared only
								// after every row is rewritten. An exception part-way leaves the
								// old hash and reset mode in place.
								ed.commit();
								Constants.RESET_PASS = false;
								Constants.RESET_GESTUREPASSWORD = false;

							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {

								if (null != oldCursor) {
									oldCursor.close();
									oldCursor = null;
								}
								if (null != dbHelper1) {
									dbHelper1.close();
									dbHelper1 = null;
								}

							}
						} else {
							// Returns false here; the callers in this file act on exceptions, not
							// on this value.
							return pwdFlag;
						}
					} finally {
						if (dbHelper1 != null) {
							dbHelper1.close();

							dbHelper1 = null;
						}
					}
				}
				// An existing database is queried with the derived key, and the wrapped PIN is
				// refreshed. A missing one goes through the plain query, and its hash is stored at
				// once.
				if (b) {
					// 系统设置了密码
					cursor = dbHelper.query("select * from Cards",
							null, dbHelper.mSecret);
					new AES256Concrete();
					PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete
							.encode(this.mPassword.getText().toString()
									.getBytes(), AndroidUtility
									.getAndroidId(mContext).getBytes())));

				} else {

					// 生成系统密码
					cursor = dbHelper.query("select * from Cards",
							null);
					// AES256加密
					new AES256Concrete();
					MessageDigest md = MessageDigest.getInstance("sha-1");
					md.update(this.mPassword.getText().toString().getBytes());
					password = new String(Base64.encode(md.digest()));
					// 创建存取类
					SharedPreferences.Editor editor = mSettings.edit();
					// 把密码密文放到配置文件
					editor.putString("password_hash", password);

					PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete
							.encode(this.mPassword.getText().toString()
									.getBytes(), AndroidUtility
									.getAndroidId(mContext).getBytes())));

					editor.commit();

				}
				// Success is judged only by getting a Cards cursor with at least one column.
				if (cursor != null && cursor.getColumnCount() > 0) {
					pwdFlag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (null != cursor) {
					cursor.close();
					cursor = null;
				}
				if (null != dbHelper) {
					dbHelper.close();
				}
				// On success the key is kept in mSysPwd, rekey is called with it and an empty
				// string, and the hash and wrapped PIN are stored again. The next login therefore
				// takes the plain verification path.
				if (pwdFlag) {
					mSysPwd = dbHelper.mSecret;
					dbHelper.rekey(dbHelper.mSecret, "");
					MessageDigest md = MessageDigest.getInstance("sha-1");
					new AES256Concrete();
					md.update(this.mPassword.getText().toString().getBytes());
					String encodedPwd = new String(Base64.encode(md.digest()));
					SharedPreferences.Editor editor = mSettings.edit();
					// 把密码密文放到配置文件
					editor.putString("password_hash", encodedPwd);
					PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete
							.encode(this.mPassword.getText().toString()
									.getBytes(), AndroidUtility
									.getAndroidId(mContext).getBytes())));

					editor.commit();
				}
			}

			return pwdFlag;
		}

	
		// Change of password with a stored hash: the same seed re-encryption as above but without
		// the Global.map cache. pwdFlag becomes true only after the commit.
		if (Constants.RESET_PASS && passLay1.getVisibility() == View.VISIBLE) {
			MessageDigest md = MessageDigest.getInstance("sha-1");
			new AES256Concrete();
			md.update(this.mPassword.getText().toString().getBytes());
			String encodedPwd = new String(Base64.encode(md.digest()));// 原始密码
			SharedPreferences.Editor ed = mSettings.edit();
			String encrypt = mSettings.getString("password_encrpyt", "");
			if (encrypt == null || "".equals(encrypt)) {
				encrypt = PASSWORD_ENCYPYT;
			}
			ed.putString("password_hash", encodedPwd);
			String newEncrypt = PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode(
					this.mPassword.getText().toString().getBytes(),
					AndroidUtility.getAndroidId(mContext).getBytes())));// 新密码

			SqlcipherDBOp dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());

			try {
				dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());
				String dbKey = TextLoginActivity.deriveDbKey(this.mPassword
						.getText().toString(), dbHelper.mSecretID);
				dbHelper.mSecret = dbKey;
				if (dbKey != null) {
					String selectSql = "select * from Cards";
					Cursor oldCursor = null;
					try {
						oldCursor = dbHelper.query(selectSql, null);
						SeedInfoBean seedinfo = null;
						seedinfo = new SeedInfoBean();
						// num only numbers the rows for the log line.
						int num = 0;
						while (oldCursor.moveToNext()) {
							String js = oldCursor.getString(oldCursor
									.getColumnIndexOrThrow("column6"));
							num++;
							LogUtils.loge("textloginACtivity lg=============" + num, js);
							FileBean file = new FileBean();
							if (js != null && js.startsWith("{")) {
								JSONDeserializer<TokenCardInfoBean> jsonSerializer = new JSONDeserializer<TokenCardInfoBean>();
								TokenCardInfoBean tokencardInfo = jsonSerializer
										.deserialize(js,
												TokenCardInfoBean.class);
								seedinfo.setTokenCardInfo(tokencardInfo);
								file.setKeyIter(tokencardInfo.getKeyIter());
							}
							file.setColumn1(oldCursor.getString(oldCursor
									.getColumnIndexOrThrow("column1")));
							file.setColumn4(oldCursor.getString(oldCursor
									.getColumnIndexOrThrow("column4")));
							file.setColumn5(oldCursor.getString(oldCursor
									.getColumnIndexOrThrow("column5")));

							byte[] decryptKey = UrlHandleUtils.getKey(encrypt,
									mContext, file.getKeyIter());
							byte[] encryptKey = UrlHandleUtils.getKey(
									newEncrypt, mContext, file.getKeyIter());
							String seed = YESsafeTokenSDK
									.getNewEncryptedSeed(decryptKey,
											encryptKey, file.getColumn4(), 0,
											false);

							ContentValues cc = new ContentValues();
							cc.put("column4", seed);

							dbHelper.update("Cards", cc, "column1=?",
									new String[] { file.getColumn1() });
						}
						ed.commit();
						Constants.RESET_PASS = false;
						Constants.RESET_GESTUREPASSWORD = false;
						pwdFlag = true;

					} catch (Exception e) {
						e.printStackTrace();
						throw e;

					} finally {

						if (null != oldCursor) {
							oldCursor.close();
							oldCursor = null;
						}
						if (null != dbHelper) {
							dbHelper.close();
							dbHelper = null;
						}


					}
				}
			} finally {
				if (dbHelper != null) {
					dbHelper.close();

					dbHelper = null;
				}
			}
			return pwdFlag;
		}

		// Plain verification: the entry's SHA-1 Base64 form must equal password_hash exactly. On a
		// match the database key is derived into both dbHelper.mSecret and mSysPwd, and
		// PASSWORD_ENCYPYT is refreshed for later fingerprint calls.
		MessageDigest md = MessageDigest.getInstance("sha-1");
		if (md == null) {
			flag = false;
			throw new RuntimeException("password is wrong");
		}
		md.update(this.mPassword.getText().toString().getBytes());
		String encodedPwd = new String(Base64.encode(md.digest()));

		if (password_hash.equals(encodedPwd)) {
			pwdFlag = true;
			SqlcipherDBOp dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());
			// 生成系统密码
			mSysPwd = dbHelper.mSecret = deriveDbKey(this.mPassword.getText()
					.toString(), dbHelper.mSecretID);
			new AES256Concrete();
			PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode(
					this.mPassword.getText().toString().getBytes(),
					AndroidUtility.getAndroidId(mContext).getBytes())));// 新密码

		} else {

			// A mismatch throws, so the verify handler's catch counts the attempt.
			flag = false;
			throw new RuntimeException("password is wrong");
		}
		return pwdFlag;
	}

	/**
	 * Runs on the main thread after validation. With no vcard.db it creates the database under the
	 * entered password and finishes setup. Otherwise it calls getPwdcorState, which throws on a
	 * wrong password, and then routes by mode.
	 */
	private void PwdOperate() throws Exception {
		LogUtils.loge(TAG, "[TextLoginActivity.PwdOperate]");
		SqlcipherDBOp dbHelper = null;
		Cursor cursor = null;
		if (!dbexist("vcard.db")) {
			try {
				dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());
				// Deriving the key and querying here set up the new database. If anything fails,
				// the method returns without storing a hash, and because the exception is caught
				// here the attempt is not counted.
				mSysPwd = dbHelper.mSecret = deriveDbKey(this.mPassword
						.getText().toString(), dbHelper.mSecretID);
				cursor = dbHelper.query("select * from Cards",
						null);

			} catch (Exception e) {
				e.printStackTrace();
				return;

			} finally {
				if (null != cursor) {
					cursor.close();
					cursor = null;
				}
				if (null != dbHelper) {
					dbHelper.close();
					dbHelper = null;
				}
			}
			SharedPreferences settings = getSharedPreferences(
					"client_preferences", Context.MODE_PRIVATE);
			// Stores the hash used by later plain verification, logs the success, marks the user
			// logged in and asks the fingerprint module to initialise with the new wrapped PIN.
			// Its result arrives in onFunctionResult.
			MessageDigest md = MessageDigest.getInstance("sha-1");
			md.update(this.mPassword.getText().toString().getBytes());
			new AES256Concrete();
			String encodedPwd = new String(Base64.encode(md.digest()));
			SharedPreferences.Editor ed = settings.edit();
			ed.putString("password_hash", encodedPwd);
			PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete
					.encode(this.mPassword.getText().toString().getBytes(),
							AndroidUtility.getAndroidId(mContext)
									.getBytes())));
			ed.commit();

			writelog("Login|LoginSuccess|"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date()));
			((Global) getApplication()).setLoginType("login");
			Constants.LOGIN_AFTER_REGISTER = true;
			LoginSuccessBroadCast.isLoginSuccess = true;

			/* 设置指纹相关的信息 */
			fingerprintBean.setActivity(this);
			fingerprintBean.setContext(mContext.getApplicationContext());
			fingerprintBean.setEncodePin(PASSWORD_ENCYPYT);
			presenterBean.setFingerprintBean(fingerprintBean);
			iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ACTION, presenterBean);
			return;
		}
		// The return value is not used. A wrong password throws from here, which skips the counter
		// reset on the next line.
		this.getPwdcorState(true);
		((Global) getApplication()).setWrongInputnum(0);

		// Login_Reset alone means the old password was just verified: RESET_PASS is set and this
		// screen is replaced, by the gesture screen when RESET_GESTUREPASSWORD is set and
		// otherwise by the login screen, so the new password can be entered. passLay1 visible
		// means the new password was saved: the spinner closes, fingerprint login is disabled and
		// the success dialog appears.
		if (Login_Reset || passLay1.getVisibility() == View.VISIBLE) {
			if (Login_Reset) {
				Constants.RESET_PASS = true;
			}
			Login_Reset = false;
			if (passLay1.getVisibility() == View.VISIBLE) {
				((Global) getApplication()).setLoginType("login");

				if (mPD != null && mPD.isShowing()) {
					mPD.dismiss();
					mPD = null;
				}
				iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ACTION,presenterBean);
				showResetDialog();
			} else {
				TextLoginActivity.this.finish();
				TextLoginActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				if (Constants.RESET_GESTUREPASSWORD) {
					ActivityUtils.startLocusSet(mContext);
				} else {
					ActivityUtils.startLogin(TextLoginActivity.this);
				}
				TextLoginActivity.this.overridePendingTransition(
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			return;
		}
		// Plain login success: every screen closes and the account list opens. The fields are
		// cleared so the password does not stay in the widgets.
		writelog("Login|LoginSuccess|"
				+ Utility.TIME_SECODE.format(new Date()));
		TokenApplication.getAppManager().finishAllActivity();
		LoginSuccessBroadCast.isLoginSuccess = true;
		ActivityUtils.startUserListActivity(this);
		((Global) getApplication()).setLoginType("login");

		((Global) getApplication()).setWrongInputnum(0);
		mPassword.setText("");
		mComfirmPassword.setText("");
	}

	/**
	 * 重置密码成功后提示
	 */
	private void showResetDialog() {
		// When the device supports fingerprints, OK re-enrols the fingerprint under the new
		// wrapped PIN, and its outcome returns in onFunctionResult; cancel goes straight to
		// settings. Without fingerprint support a non-cancellable dialog leads to settings. Each
		// of these routes resets the wrong-entry counter and sets LOGIN_AFTER_RESET_PASS.
		LogUtils.loge(TAG, "[TextLoginActivity.showResetDialog]");
		if(BaseActivity.isSupportFinger(mContext)) {
			new AlertDialog.Builder(TextLoginActivity.this)
					.setMessage(R.string.modify_success_onpenfinger)
					.setTitle(R.string.Message)
					.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dia, int which) {

									fingerprintBean.setActivity(TextLoginActivity.this);
									fingerprintBean.setContext(mContext.getApplicationContext());
									fingerprintBean.setEncodePin(PASSWORD_ENCYPYT);
									presenterBean.setFingerprintBean(fingerprintBean);
									iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ACTION, presenterBean);
								}
							}
					).setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dia,
											int which) {
							TokenApplication.getAppManager().finishAllActivity();
							((Global) TextLoginActivity.this.getApplication()).setWrongInputnum(0);
							Constants.LOGIN_AFTER_RESET_PASS = true;
							ActivityUtils.startSettingActivity(mContext);
							TextLoginActivity.this.overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}
					}).create().show();

		}else {
			new AlertDialog.Builder(TextLoginActivity.this)
					.setMessage(R.string.modify_success)
					.setTitle(R.string.Message)
					.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dia, int which) {
									LogUtils.loge(C.a(1465), "[TextLoginActivity.onClick]");
									TokenApplication.getAppManager().finishAllActivity();
									((Global) TextLoginActivity.this.getApplication()).setWrongInputnum(0);
									Constants.LOGIN_AFTER_RESET_PASS = true;
									ActivityUtils.startSettingActivity(mContext);
									TextLoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

								}
							}).setCancelable(false).create().show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.loge(TAG, "[TextLoginActivity.onKeyDown]");

		// Back from plain login exits the app through the app manager. Back from a reset step, or
		// from a screen opened with needReturn, only closes this screen. Both paths clear the
		// static reset flags, so the next screen starts in normal mode.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!ChooseLoginActivity.needReturn
					&& !Constants.RESET_PASS&&!Login_Reset) {

				TokenApplication.getAppManager().AppExit(mContext);
				ChooseLoginActivity.needReturn = false;
				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;
				Login_Reset = false;
			} else {
				Constants.RESET_PASS = false;
				Constants.RESET_GESTUREPASSWORD = false;
				Login_Reset = false;
				finish();
				TextLoginActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

			}
		}

		return false;
	}



	/**
	 * Accepts only ASCII letters and digits, at least 6 of them, not all digits and not all
	 * letters. "abc123" passes; "123456" and "abcdef" fail, and "abc12!" fails on the symbol. The
	 * 20-character upper limit is checked by the caller.
	 */
	private boolean checkString(String str) {
		LogUtils.loge(TAG, "[TextLoginActivity.checkString]");
		Boolean isValid = str
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,}$");
		return isValid;

	}

	/**
	 * Appends one line to Log/log.txt under the app's files directory. If that directory is
	 * missing, FileWriter throws; the IOException is only logged, so writing the log never breaks
	 * a login.
	 */
	public void writelog(String message) {
		LogUtils.loge(TAG, "[TextLoginActivity.writelog]");
		FileWriter wtr = null;
		BufferedWriter bw = null;
		try {

			wtr = new FileWriter(getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/Log/log.txt", true);
			bw = new BufferedWriter(wtr);
			bw.write(message);
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			AndroidUtility.logError(e.getMessage(), TAG);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (wtr != null) {
				try {
					wtr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		LogUtils.loge(TAG, "[TextLoginActivity.onFocusChange]");
	}

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG, "[TextLoginActivity.onDestroy]");
		// Removes both lock tasks so neither runs against a destroyed activity. The lock start
		// stays in Global, so onStart of a new instance resumes it.
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In reset mode only the reset flags are cleared and the screen closes. Otherwise every
		// activity is closed.
		LogUtils.loge(TAG, "[TextLoginActivity.onBackPressed]");
		super.onBackPressed();
		if(Constants.RESET_PASS) {
			Constants.RESET_PASS = false;
			Constants.RESET_GESTUREPASSWORD = false;
			super.onBackPressed();
		}else {
			TokenApplication.getAppManager().finishAllActivity();
			Constants.RESET_PASS = false;
			Constants.RESET_GESTUREPASSWORD = false;
		}

	}

	/**
	 * Keeps the system keyboard from opening when the field gains focus, while the field stays
	 * editable, and sets the window's soft input mode to always hidden.
	 */
	public void hideSoftInputMethod(EditText ed) {
		LogUtils.loge(TAG, "[TextLoginActivity.hideSoftInputMethod]");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		int currentVersion = android.os.Build.VERSION.SDK_INT;
		String methodName = null;
		// API 16 and later use setShowSoftInputOnFocus, and 14 and 15 use
		// setSoftInputShownOnFocus, both found by reflection. Older versions, or a missing method,
		// fall back to TYPE_NULL. Other reflection errors are only logged.
		if (currentVersion >= 16) {
			// 4.1
			methodName = "setShowSoftInputOnFocus";
		} else if (currentVersion >= 14) {
			// 4.0
			methodName = "setSoftInputShownOnFocus";
		}

		if (methodName == null) {
			ed.setInputType(InputType.TYPE_NULL);
		} else {
			Class<EditText> cls = EditText.class;
			Method setShowSoftInputOnFocus;
			try {
				setShowSoftInputOnFocus = cls.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(ed, false);
			} catch (NoSuchMethodException e) {
				ed.setInputType(InputType.TYPE_NULL);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFunctionResult(PresenterBean presenterBean,int code){
		// Receives every fingerprint presenter result. Codes not listed fall to the default and do
		// nothing.
		TokenPlusLogUtils.d(TAG,"code=" + code);
		switch (code){

			// A registered fingerprint login exists. Outside reset mode it starts fingerprint
			// login with the current PASSWORD_ENCYPYT.
			case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST:
			{
				/** 设置指纹页面 */
				if (Constants.RESET_PASS) {


				} else {

					/** 设置指纹相关的信息 */
					fingerprintBean.setActivity(this);
					fingerprintBean.setContext(mContext.getApplicationContext());
					fingerprintBean.setEncodePin(PASSWORD_ENCYPYT);
					presenterBean.setFingerprintBean(fingerprintBean);
					iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ACTION, presenterBean);

				}
				break;
			}
			// Shows the presenter's response in a one-button dialog when the response is
			// non-empty, and logs the error either way.
			case -513:
			{
				if (null != presenterBean.getResponse() && !"".equals(presenterBean.getResponse())) {
					CustomAlertDialog(presenterBean.getResponse());
				}
				TokenPlusLogUtils.e(TAG,"OTHER_ERROR");
				break;
			}
			// Shows the response in a dialog that cannot be dismissed by touching outside. Its
			// confirm button closes every screen and opens the account list.
			case -514:
			{
				if (presenterBean.getResponse() != null) {
					CustomAlertDialog dialog = new CustomAlertDialog(mContext);
					dialog.setMessage(presenterBean.getResponse());
					dialog.setButtonNOVisibility(View.GONE);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
						@Override
						public void onSureClickListener() {
							TokenApplication.getAppManager().finishAllActivity();
							ActivityUtils.startUserListActivity(TextLoginActivity.this);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
						@Override
						public void onCancelClickListener() {

						}
					});
					dialog.show();
				}
				break;
			}
			// Enrolment after setup succeeded, so every screen closes and the account list opens.
			case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_SUCCESSFUL:
			{
				TokenApplication.getAppManager().finishAllActivity();
				ActivityUtils.startUserListActivity(this);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				break;
			}
			// A user who cancels enrolment still goes on to the account list. Any other error
			// shows its message first and goes on after confirm.
			case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ERROR:
			{
				if (presenterBean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL) {
					TokenApplication.getAppManager().finishAllActivity();
					ActivityUtils.startUserListActivity(this);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					CustomAlertDialog dialog = new CustomAlertDialog(mContext);
					dialog.setMessage(presenterBean.getAppLoginResponBean().getFingerErrorString());
					dialog.setButtonNOVisibility(View.GONE);
					dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
						@Override
						public void onSureClickListener() {
							TokenApplication.getAppManager().finishAllActivity();
							ActivityUtils.startUserListActivity(mContext);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
						@Override
						public void onCancelClickListener() {

						}
					});
					dialog.show();
				}
				break;
			}
			// Fingerprint login returns both the wrapped PIN and the PIN, and the PIN derives the
			// database key just as a typed password does. A failed derivation is only logged, and
			// login still goes on to the account list.
			case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_SUCCESSFUL://指纹登录成功
			{

				BaseActivity.PASSWORD_ENCYPYT = presenterBean.getAppLoginResponBean().getPassword_Encrypt();
				String finderPin = presenterBean.getAppLoginResponBean().getFingerPin();
				SqlcipherDBOp dbHelper = null;
				try {
					dbHelper = SqlcipherDBOp.getInstance(getApplicationContext());
					mSysPwd = dbHelper.mSecret = deriveDbKey(finderPin,dbHelper.mSecretID);
				} catch (Exception e) {
					e.printStackTrace();
					TokenPlusLogUtils.e(TAG,"Exception=" + e.getMessage());
				}
				writelog("Login|LoginSuccess|"
						+ Utility.TIME_SECODE.format(new Date()));
				TokenApplication.getAppManager().finishAllActivity();
				LoginSuccessBroadCast.isLoginSuccess = true;
				//直接进入到账户列表
				ActivityUtils.startUserListActivity(this);
				((Global) getApplication()).setLoginType("login");
				((Global) getApplication()).setWrongInputnum(0);
				// 清除明文密码
				mPassword.setText("");
				mComfirmPassword.setText("");
				break;
			}
			// Re-enrolment after a password change succeeded: the counter is reset and settings
			// opens, as on the dialog paths in showResetDialog.
			case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_SUCCESSFUL:
			{
				TokenApplication.getAppManager().finishAllActivity();

				((Global) this.getApplication()).setWrongInputnum(0);

				Constants.LOGIN_AFTER_RESET_PASS = true;

				ActivityUtils.startSettingActivity(mContext);

				this.overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			}
			// A user who cancels re-enrolment goes to settings as on success. Other errors show
			// their message first.
			case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ERROR:
			{
				if (presenterBean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL) {
					TokenApplication.getAppManager().finishAllActivity();
					((Global) this.getApplication()).setWrongInputnum(0);
					Constants.LOGIN_AFTER_RESET_PASS = true;
					ActivityUtils.startSettingActivity(mContext);
					this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				} else {
					CustomAlertDialog dialog = new CustomAlertDialog(mContext);
					dialog.setMessage(presenterBean.getAppLoginResponBean().getFingerErrorString());
					dialog.setButtonNOVisibility(View.GONE);
					dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
						@Override
						public void onSureClickListener() {
							TokenApplication.getAppManager().finishAllActivity();
							((Global) TextLoginActivity.this.getApplication()).setWrongInputnum(0);
							Constants.LOGIN_AFTER_RESET_PASS = true;
							ActivityUtils.startSettingActivity(mContext);
							TextLoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
						@Override
						public void onCancelClickListener() {

						}
					});
					dialog.show();
				}
				break;
			}
			// Errors other than user cancel show a dialog. Invalidated biometrics get the
			// new-enrolment text; otherwise the presenter's message is shown unless its finger
			// error code is 7. A user cancel shows nothing, leaving the password field in use.
			case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ERROR:
			{
				if (presenterBean.getAppLoginResponBean().getCode() != APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL) {
					if (presenterBean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED) {
						CustomAlertDialog(getResources().getString(R.string.new_fingerprint_enrolled_description));
					} else if (presenterBean.getAppLoginResponBean().getFingerErrorCode() != 7){
						TokenPlusLogUtils.d(TAG,"getAppLoginResponBean().getFingerErrorCode="+presenterBean.getAppLoginResponBean().getFingerErrorCode());
						CustomAlertDialog(presenterBean.getAppLoginResponBean().getFingerErrorString());
					}
				}
				break;
			}
			default:
			{

				break;
			}
		}
	}
	@Override
	public void onSetProgressBarVisibility(int visibility) {

	}
	/**
	 * Shows a message in a custom dialog with only the confirm button. Both click callbacks are
	 * empty, so the dialog just closes.
	 */
	void CustomAlertDialog(String str){
		CustomAlertDialog dialog = new CustomAlertDialog(mContext);
		dialog.setMessage(str);
		dialog.setButtonNOVisibility(View.GONE);
		dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
			@Override
			public void onSureClickListener() {
			}
			@Override
			public void onCancelClickListener() {
			}
		});
		dialog.show();
	}

}
