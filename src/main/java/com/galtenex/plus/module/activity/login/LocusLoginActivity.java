/*
 * Shows a gesture-pattern unlock screen that checks the drawn pattern against a stored Base64
 * SHA-1 hash or, when no hash is stored yet, by opening the encrypted card database with a key
 * derived from the pattern. The static Constants.RESET_PASS flag switches the screen between two
 * modes. Normal login opens the user list on success, and reset mode verifies the old pattern
 * before routing to a setup screen. Wrong attempts are counted in the Global application object;
 * reaching the start-lock count disables input for 60 seconds, and reaching the maximum forces a
 * data wipe prompt. On creation it also asks the fingerprint presenter whether a local fingerprint
 * login exists, and every presenter result returns through onFunctionResult.
 */
package com.galtenex.plus.module.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wind.smjce.util.encoders.Base64;

import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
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
import com.galtenex.plus.widget.CustomAlertDialog;
import com.galtenex.plus.widget.LockPatternView;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.utils.Utility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.strings.NativeHelper;

public class LocusLoginActivity extends BaseActivity implements
		IFunctionView {
	public final static String TAG = "LocusLoginActivity";
	private LockPatternView lpv;
	/**
	 * msgTxt shows the remaining-attempts message in login mode; lock_timeTxt shows the lockout
	 * countdown, or the reset title and the wrong-old-pattern message in reset mode.
	 */
	TextView lock_timeTxt, msgTxt, login_text, forgetTxt;

	/**
	 * One handler runs the delayed pattern check, the unlock and the countdown ticks;
	 * removeCallbacks only works because the same task instances below are posted and removed.
	 */
	Handler handler = new Handler();
	ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();
	/**
	 * ShowUnlockTimeTask sets this formatter to GMT, so the remaining milliseconds are formatted
	 * as a plain duration with no local offset added.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.getString(1935));
	UnLockTask unLockTask = new UnLockTask();
	/**
	 * Kept as a field so UnLockTask can dismiss the lock notice when the 60 second lockout ends.
	 */
	Dialog lockDialog;
	private NavigationBar mNavigationBar;
	public Context mContext;
	ImageView login_icon;
	RelativeLayout layout_locuslogin;
	private RelativeLayout forget_layout;

	/**
	 * The presenter and beans are created once in onCreate and reused; onFunctionResult fills
	 * fingerprintBean before starting fingerprint login.
	 */
	IFunctionPresenter iFingerPrintPresenter;
	PresenterBean presenterBean;
	FingerprintBean fingerprintBean;

	@Override
	public void onLowMemory() {
		LogUtils.loge(TAG, "[LocusLoginActivity.onLowMemory]");
		LogUtils.loge(TAG, "==========LocusLoginActivity======onLowMemory==============");
	}

	@Override
	public void onTrimMemory(int level) {
		LogUtils.loge(TAG, "[LocusLoginActivity.onTrimMemory]");
		LogUtils.loge(TAG, "==========LocusLoginActivity======onTrimMemory==============");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[LocusLoginActivity.onCreate]");
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the pattern screen out of screenshots and the recent-apps preview.
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.is_activity_locus_login);
		TokenPlusLogUtils.d(TAG, "Constants.RESET_PASS=" + Constants.RESET_PASS);
		TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
		mContext = this;
		lpv = (LockPatternView) findViewById(R.id.locusView);
		forgetTxt = (TextView) findViewById(R.id.forget);
		lock_timeTxt = (TextView) findViewById(R.id.lock_time);
		msgTxt = (TextView) findViewById(R.id.pwd_message);
		login_icon = (ImageView) findViewById(R.id.login_icon);
		login_text = (TextView) findViewById(R.id.login_text);
		layout_locuslogin = (RelativeLayout) findViewById(R.id.layout_locuslogin);
		forget_layout = (RelativeLayout) findViewById(R.id.forget_layout);
		
		lpv.setTactileFeedbackEnabled(true);
		// 设置手势解锁密码输入时事件监听
		lpv.setOnPatternListener(new PatterListener());
		forget_layout.setVisibility(View.VISIBLE);

		// A push message delivered with the launching intent is saved before the login UI is set
		// up.
		if(getIntent()!=null&&getIntent().getStringExtra("NOTIFICATION_MESSAGE")!=null){
			AndroidUtility.savePushMessage(mContext, getIntent().getStringExtra("NOTIFICATION_MESSAGE"));
		}

		// Reset mode hides the login icon, text and forget link and reuses lock_timeTxt as a black
		// title.
		if (Constants.RESET_PASS) {
			lock_timeTxt.setText(getString(R.string.reset_pass_title));
			lock_timeTxt.setTextColor(Color.BLACK);
			lock_timeTxt.setVisibility(View.VISIBLE);
			forgetTxt.setVisibility(View.GONE);
			msgTxt.setVisibility(View.GONE);
			login_text.setVisibility(View.GONE);
			login_icon.setVisibility(View.GONE);
			forget_layout.setVisibility(View.GONE);
			layout_locuslogin
					.setBackgroundResource(R.drawable.ic_login_setting_blackground);
		} else {
			// In login mode the success flag starts false here and is set true only by PwdOperate
			// or a fingerprint login success.
			LoginSuccessBroadCast.isLoginSuccess = false;
			login_text.setVisibility(View.VISIBLE);
			forgetTxt.setVisibility(View.VISIBLE);
			layout_locuslogin
					.setBackgroundResource(R.drawable.ic_login_blackground);
		}
		setHead();

		// The exist-check answer arrives in onFunctionResult as FINGERPRINT_LOCAL_ISEXIST, which
		// then starts fingerprint login; an exception here is only printed, so pattern login still
		// works.
		try {
			iFingerPrintPresenter = new IFingerPrintPresenterCompl(this,
					mContext, this);
			presenterBean = new PresenterBean();
			fingerprintBean = new FingerprintBean();
			presenterBean.setFingerprintBean(fingerprintBean);
			iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_ISEXIST_ACTION, presenterBean);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
	}

	/**
	 * The navigation bar is shown only in reset mode, where it lets the user leave without
	 * verifying.
	 */
	void setHead() {
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.modify));
		NavigationBar.NavigationBarListener mListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int buttonId) {
				LogUtils.loge(NativeHelper.getString(2409), "[LocusLoginActivity.OnNavigationButtonClick]");
				// Only button id 0 is handled, and it closes this screen.
				if (buttonId == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mListener);

		if (Constants.RESET_PASS) {
			mNavigationBar.setVisibility(View.VISIBLE);

		} else {
			mNavigationBar.setVisibility(View.GONE);
		}

	}

	/**
	 * 解锁任务
	 */
	class UnLockTask implements Runnable {

		/**
		 * Ends a lockout: re-enables input, stops the countdown and dismisses the notice. It
		 * resets the stored lock time to 0 so that onStart treats the lock as over.
		 */
		@Override
		public void run() {
			LogUtils.loge(NativeHelper.getString(73), "[LocusLoginActivity.run]");
			lpv.setEnabled(true);
			handler.removeCallbacks(showUnlockTimeTask);
			lock_timeTxt.setVisibility(View.INVISIBLE);
			if (lockDialog != null && lockDialog.isShowing()) {
				lockDialog.dismiss();
			}
			((Global) getApplication()).setLastLockLoginTime(0);
		}
	}

	class ShowUnlockTimeTask implements Runnable {

		@Override
		public void run() {

			LogUtils.loge(NativeHelper.getString(1990), "[LocusLoginActivity.run]");
			// Remaining time is 61000 minus the time since the lock. At 15000 ms elapsed it
			// formats 46000 ms. At 60000 ms, when UnLockTask fires, the last tick still shows one
			// second rather than zero.
			long lockLoginTime = 61000
					- (System.currentTimeMillis() - ((Global) getApplication())
							.getLastLockLoginTime());// 解锁时间
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			lock_timeTxt.setVisibility(View.VISIBLE);
			String time = sdf.format(new Date(lockLoginTime))
					+ mContext.getResources().getString(R.string.second);
			String txt = getResources().getString(R.string.left_second);
			lock_timeTxt.setText(txt + time);
			// The task reposts itself every second; only removeCallbacks in UnLockTask, onStart or
			// onDestroy stops it.
			handler.postDelayed(this, 1000);
		}
	}

	@Override
	protected void onStart() {
		LogUtils.loge(TAG, "[LocusLoginActivity.onStart]");
		super.onStart();
		// Pending tasks are removed first so that returning to the screen does not run two
		// countdowns or two unlocks.
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);

		long now = System.currentTimeMillis();
		long lastLockLoginTime = ((Global) getApplication())
				.getLastLockLoginTime();
		// A lock time of 0 always passes this test. If the lock began 20000 ms ago, the else
		// branch disables input, schedules the unlock after 40000 ms and starts the countdown at
		// once.
		if (now > lastLockLoginTime + 60 * 1000) {

			if (!Constants.RESET_PASS) {
				lpv.setEnabled(true);
				lock_timeTxt.setVisibility(View.INVISIBLE);
				msgTxt.setVisibility(View.INVISIBLE);
			}

		} else {
			lpv.setEnabled(false);
			handler.postDelayed(unLockTask, 60 * 1000 - (now - lastLockLoginTime));
			handler.post(showUnlockTimeTask);
		}
		// Reset mode always shows the message line, whatever the lock state.
		if (Constants.RESET_PASS) {
			msgTxt.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG, "[LocusLoginActivity.onDestroy]");
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		lpv.removeAllView();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.loge(TAG, "[LocusLoginActivity.onNewIntent]");
		super.onNewIntent(intent);
		if (Constants.RESET_PASS) {
			forgetTxt.setVisibility(View.GONE);
			msgTxt.setText(getString(R.string.reset_pass_title));
			msgTxt.setTextColor(Color.WHITE);
			msgTxt.setVisibility(View.VISIBLE);
		} else {
			forgetTxt.setVisibility(View.VISIBLE);
			msgTxt.setVisibility(View.GONE);
		}

		// With a maximum of 5 and 2 wrong attempts, 3 is left; the warning is built only after at
		// least one wrong attempt, when left differs from the maximum.
		int wrongInputnum = ((Global) getApplication()).getWrongInputnum();
		int pwdmaximum = ((Global) getApplication()).getPwdmaximum();
		int leftinputnum = pwdmaximum - wrongInputnum;
		if (leftinputnum != pwdmaximum) {
			if (!Constants.RESET_PASS) {
				String message = String.format(
						getString(R.string.leftnumtxt), leftinputnum);
				msgTxt.setText(message);
				msgTxt.setTextColor(Color.RED);
				if (lock_timeTxt.getVisibility() == View.VISIBLE) {
					msgTxt.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 图案密码事件监听
	 */
	class PatterListener implements LockPatternView.OnPatternListener {

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			LogUtils.loge(NativeHelper.getString(1584), "[LocusLoginActivity.onPatternCellAdded]");
		}

		public void onPatternStart() {
			LogUtils.loge(TAG, "[LocusLoginActivity.onPatternStart]");
		}

		public void onPatternCleared() {
			LogUtils.loge(TAG, "[LocusLoginActivity.onPatternCleared]");
		}

		/**
		 * Reads the pattern string from the view, disables input and checks it after 300 ms.
		 * PwdOperate throwing means a wrong pattern; otherwise the login time is recorded through
		 * setTime.
		 */
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			LogUtils.loge(TAG, "[LocusLoginActivity.onPatternDetected]");
			final String password = lpv.getPassword();
			IsprintActivity.isStartLogin = false;
			lpv.setEnabled(false);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					LogUtils.loge(NativeHelper.getString(504), "[LocusLoginActivity.run]");
					try {
						PwdOperate(password);
						((Global) getApplication())
								.setTime(System.currentTimeMillis());
					} catch (Exception e) {
						e.printStackTrace();
						// In reset mode the counter is set to 0 instead of incremented, so wrong
						// old patterns there never lead to a lockout or a wipe.
						int pwdcorInputwdcornum = 0;
						if (!Constants.RESET_PASS) {
							pwdcorInputwdcornum = ((Global) getApplication())
									.getWrongInputnum() + 1;
						}
						((Global) getApplication())
								.setWrongInputnum(pwdcorInputwdcornum);
						int pwdmaximum = ((Global) getApplication())
								.getPwdmaximum();
						// 剩余输入次数
						int leftinputnum = pwdmaximum - pwdcorInputwdcornum;
						int startLockpwdmaxnum = ((Global) getApplication())
								.getStartLockpwdmaxnum();
						// With a start-lock count of 3 and a maximum of 5, the third wrong attempt
						// leaves 2 and locks for 60 seconds. The fifth leaves 0, skips the lock
						// and reaches the wipe prompt below. A start-lock count of 0 disables
						// lockout.
						if (pwdcorInputwdcornum >= startLockpwdmaxnum
								&& leftinputnum > 0 && startLockpwdmaxnum != 0) {
							if (Constants.RESET_PASS) {
								lpv.setEnabled(true);
							} else {
								// The lock time is stored in Global rather than here, so onStart
								// can resume the countdown after the activity is recreated.
								lpv.setEnabled(false);
								((Global) getApplication())
										.setLastLockLoginTime(System
												.currentTimeMillis());
								String content = getResources().getString(
										R.string.pwd_lock);
								String sure = getResources().getString(
										R.string.OK);

								lockDialog = new AlertDialog.Builder(
										LocusLoginActivity.this)
										.setTitle(R.string.Message)
										.setMessage(content)
										.setPositiveButton(sure, null)
										.create();

								lockDialog.show();
								handler.postDelayed(unLockTask, 60 * 1000);
								handler.post(showUnlockTimeTask);
							}
						} else {

							lpv.setEnabled(true);
						}
						if (!Constants.RESET_PASS) {

							String message = String.format(
									getResources().getString(
											R.string.leftnumtxt),
									leftinputnum);
							lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							msgTxt.setText(message);
							msgTxt.setVisibility(View.VISIBLE);
							msgTxt.setTextColor(Color.RED);
							msgTxt.startAnimation(AnimationUtils.loadAnimation(
									LocusLoginActivity.this, R.anim.shake));

							// Once the attempt count reaches the maximum, the only way forward is
							// the non-cancelable wipe prompt.
							if (pwdcorInputwdcornum >= ((Global) getApplication())
									.getPwdmaximum()&&!Constants.RESET_PASS) {
								promptClearData();
								witchSetCurrentTab = 0;
								msgTxt.setVisibility(View.INVISIBLE);
							}
						} else {
							// 旧密码错误提示
							String oldpwdWrong = getString(R.string.oldpwdwrong);
							lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							lock_timeTxt.setText(oldpwdWrong);
							lock_timeTxt.setVisibility(View.VISIBLE);
							lock_timeTxt.setTextColor(Color.RED);
							lock_timeTxt.startAnimation(AnimationUtils
									.loadAnimation(LocusLoginActivity.this,
											R.anim.shake));

						}

					}
				}
			}, 300);

		}

	}

	/**
	 * Throws when the pattern is wrong, so the caller's catch block counts the attempt. In reset
	 * mode success opens pattern setup if RESET_GESTUREPASSWORD is set and text login otherwise,
	 * then finishes. In login mode it logs the success, marks the login type and success flag,
	 * opens the user list and zeroes the wrong-attempt count.
	 */
	private void PwdOperate(String password) throws Exception {
		LogUtils.loge(TAG, "[LocusLoginActivity.PwdOperate]");
		try {
			if (!getPwdcorState(password)) {
				throw new RuntimeException("password is wrong");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		lpv.setEnabled(true);

		if (Constants.RESET_PASS) {
			if (Constants.RESET_GESTUREPASSWORD) {

				ActivityUtils.startLocusSet(this);
			} else {
				ActivityUtils.startTextLoginActivity(this);
			}
			finish();
		} else {
			writelog("Login|LoginSuccess|"
					+ Utility.TIME_SECODE.format(new Date()));
			((Global) getApplication()).setLoginType("locus");
			lpv.clearPattern();

			LoginSuccessBroadCast.isLoginSuccess = true;
			// homeStartFlag is cleared when set; the user list opens in both cases.
			if (homeStartFlag) {
				homeStartFlag = false;
				ActivityUtils.startUserListActivity(this);
			} else {
				ActivityUtils.startUserListActivity(this);
			}
			((Global) getApplication()).setWrongInputnum(0);
			msgTxt.setText("");
			msgTxt.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Confirming wipes the vcard.db database and the yessafeID files and resets the lock time,
	 * login type and session. It clears fingerprint data on API 23 and above, where the
	 * fingerprint APIs exist, then closes all activities and opens the choose-login screen. The
	 * dialog cannot be cancelled.
	 */
	private void promptClearData() {
		LogUtils.loge(TAG, "[LocusLoginActivity.promptClearData]");
		AlertDialog dialog = new AlertDialog.Builder(LocusLoginActivity.this)
				.setMessage(getString(R.string.clear_data_prompt))
				.setTitle(getString(R.string.Message))
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								LogUtils.loge(NativeHelper.getString(2426), "[LocusLoginActivity.onClick]");
								Constants.RESET_PASS = false;
								Constants.RESET_GESTUREPASSWORD = false;
								ClearData.cleanDatabaseByName(
										getApplicationContext(), "vcard.db");
								ClearData.cleanFilesByPath(
										getApplicationContext(),
										"yessafeID");
								// 清空计时
								((Global) getApplication())
										.setLastLockLoginTime(0);
								((Global) getApplication()).setLoginType("");
								// 清空session和输入正确的密码
								((Global) getApplication())
										.setDefalutSessionAndPassTry();
								witchSetCurrentTab = 0;
								if(Build.VERSION.SDK_INT>=23){
									FingerprintFunctionImpl.getInstance(LocusLoginActivity.this).clear();
								}

								TokenApplication.getAppManager()
										.finishAllActivity();
								ActivityUtils
										.startChooseLogin(LocusLoginActivity.this);

							}

						}).setCancelable(false).create();
		dialog.show();
	}

	/**
	 * With no stored hash, a key derived from the pattern and the database's secret ID must open
	 * the Cards table. A returned cursor counts as correct; the hash is then stored so later
	 * logins take the other branch. With a stored hash, the Base64 SHA-1 of the pattern must match
	 * it, and a mismatch throws. Both success paths set TextLoginActivity.mSysPwd and the
	 * encrypted pattern.
	 */
	private boolean getPwdcorState(String mpwd) throws Exception {
		LogUtils.loge(TAG, "[LocusLoginActivity.getPwdcorState]");
		boolean rVal = false;
		SharedPreferences settings = getSharedPreferences(
				"client_preferences", 0);
		String password_hash = settings.getString("password_hash", "");
		// An empty value is the default for a missing key, so this branch runs until a first
		// successful database check stores the hash.
		if ("".equals(password_hash)) {
			Cursor results = null;
			SqlcipherDBOp dbOp = null;
			try {
				dbOp = SqlcipherDBOp.getInstance(getApplicationContext());
				dbOp.mSecret = TextLoginActivity.deriveDbKey(mpwd,
						dbOp.mSecretID);
				if (dbOp.mSecret != null) {
					results = dbOp
							.query("select * from Cards", null, dbOp.mSecret);
				} else {
					// A null derived key returns false, and PwdOperate then throws as for a wrong
					// pattern.
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// for security
				if (results != null) {
					results.close();
				}
				if (dbOp != null) {
					dbOp.close();
				}
			}
			// Only the reference is tested here; a non-null cursor means the query ran with the
			// derived key.
			rVal = false;
			if (results != null) {
				rVal = true;
			}

			// 使用SQLCryper密码作为loc密码
			if (rVal) {
				TextLoginActivity.mSysPwd = dbOp.mSecret;
				dbOp.rekey(dbOp.mSecret, "");

				// The hash is Base64 of SHA-1 over the pattern bytes, the same computation as the
				// stored-hash branch, so the saved value matches on the next login.
				MessageDigest hasher = MessageDigest.getInstance("sha-1");

				AES256Concrete crypto = new AES256Concrete();
				hasher.update(mpwd.getBytes());
				String pwd = new String(
						Base64.encode(hasher.digest()));

				SharedPreferences.Editor editor = settings.edit();
						// PASSWORD_ENCYPYT, the field the log calls BaseActivity.PASSWORD_ENCYPYT,
						// gets the pattern AES-encoded with the Android ID as key material and
						// then Base64-encoded. onFunctionResult passes it to fingerprint login as
						// the encoded pin.
						PASSWORD_ENCYPYT = new String(
								Base64.encode((crypto.encode(mpwd.getBytes(),
										AndroidUtility.getAndroidId(mContext)
												.getBytes()))));
				editor.putString("password_hash", pwd);

				// commit writes the preference synchronously before the login continues.
				editor.commit();
			}
		} else {
			MessageDigest hasher = MessageDigest.getInstance("sha-1");
			if (hasher == null) {
				throw new RuntimeException("password is wrong");
			}
			hasher.update(mpwd.getBytes());
			String pwd = new String(
					Base64.encode(hasher.digest()));
			// On a hash match the database is not opened; the key is only derived and kept for
			// later use.
			if (password_hash.equals(pwd)) {
				SqlcipherDBOp dbOp = SqlcipherDBOp
						.getInstance(getApplicationContext());
				dbOp.mSecret = TextLoginActivity.deriveDbKey(mpwd,
						dbOp.mSecretID);
				TextLoginActivity.mSysPwd = dbOp.mSecret;

				AES256Concrete crypto = new AES256Concrete();

					PASSWORD_ENCYPYT = new String(
							Base64.encode(crypto.encode(
									mpwd.getBytes(),
									AndroidUtility.getAndroidId(mContext)
											.getBytes())));
				return true;
			} else {

				throw new RuntimeException("password is wrong");
			}

		}
		return rVal;
	}

	/**
	 * 跳转数据忘记密码页面
	 */
	public void onForget(View view) {
		// Opens the forgot-password screen with a left-slide transition.
		LogUtils.loge(TAG, "[LocusLoginActivity.onForget]");
		ActivityUtils.startForgetPass(this);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Appends one line to Log/log.txt under the app's files directory. IOExceptions are logged and
	 * not thrown, so a failed write never blocks login. Each writer is closed in its own try block
	 * so that one failure does not skip the other close.
	 */
	public void writelog(String content) {
		LogUtils.loge(TAG, "[LocusLoginActivity.writelog]");
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			fw = new FileWriter(getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/Log/log.txt", true);
			bw = new BufferedWriter(fw);
			bw.write(content);
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			AndroidUtility.logError(e.getMessage(), TAG);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/** 系统返回键事件 */
	@Override
	public void onBackPressed() {
		// Reset mode clears both reset flags and goes back normally. Login mode closes every
		// activity through the app manager, so back never returns to a screen behind this login.
		LogUtils.loge(TAG, "[LocusLoginActivity.onBackPressed]");
		if (Constants.RESET_PASS) {
			Constants.RESET_PASS = false;
			Constants.RESET_GESTUREPASSWORD=false;			
			super.onBackPressed();
		} else {
			TokenApplication.getAppManager().finishAllActivity();
			Constants.RESET_PASS=false;
			Constants.RESET_GESTUREPASSWORD=false;	
			
		}
	}

	@Override
	public void onFunctionResult(PresenterBean bean, int funcId) {
		switch (funcId) {
		case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST:
			fingerprintBean.setActivity(this);
			fingerprintBean.setContext(mContext.getApplicationContext());
			fingerprintBean.setEncodePin(PASSWORD_ENCYPYT);
			bean.setFingerprintBean(fingerprintBean);
			iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ACTION, bean);
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_SUCCESSFUL:
			PASSWORD_ENCYPYT = bean.getAppLoginResponBean()
					.getPassword_Encrypt();
			TokenPlusLogUtils.d(TAG, "  BaseActivity.PASSWORD_ENCYPYT set=" + (PASSWORD_ENCYPYT != null));
			String fingerPin = bean.getAppLoginResponBean()
					.getFingerPin();
			writelog("Login|FingerSuccess|"
					+ Utility.TIME_SECODE.format(new Date()));
			((Global) getApplication())
					.setLoginType("locus");
			lpv.clearPattern();

			LoginSuccessBroadCast.isLoginSuccess = true;
			// A failure to derive the key is only logged; the user list still opens.
			try {
				SqlcipherDBOp mSQlcipherDbop = SqlcipherDBOp.getInstance(getApplicationContext());
				mSQlcipherDbop.mSecret = TextLoginActivity.deriveDbKey(fingerPin, mSQlcipherDbop.mSecretID);
				TextLoginActivity.mSysPwd = mSQlcipherDbop.mSecret;
			} catch (Exception e) {
				e.printStackTrace();
				TokenPlusLogUtils.e(TAG, "Exception=" + e.getMessage());
			}
			if (homeStartFlag) {
				homeStartFlag = false;
				ActivityUtils.startUserListActivity(this);
			} else {
				ActivityUtils.startUserListActivity(this);
			}
			((Global) getApplication()).setWrongInputnum(0);
			msgTxt.setText("");
			msgTxt.setVisibility(View.INVISIBLE);
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ERROR:
			// A user cancel shows nothing; an invalidated fingerprint shows the new-enrolment
			// message, and any other code shows the presenter's error string.
			if (bean.getAppLoginResponBean().getCode() != APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL) {
				if (bean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED) {
					CustomAlertDialog(getResources().getString(R.string.new_fingerprint_enrolled_description));
				} else {
					CustomAlertDialog(bean.getAppLoginResponBean().getFingerErrorString());
				}
			}
			break;
		// The response text is shown only when it is non-null and non-empty.
		case -513:
			if (bean.getResponse() != null
					&& !"".equals(bean.getResponse())) {
				CustomAlertDialog(bean.getResponse());
			}
			TokenPlusLogUtils.e(TAG, "OTHER_ERROR");
			break;
		default:
			break;
		}
	}

	@Override
	public void onSetProgressBarVisibility(int visibility) {
		
	}
	
	
	/**
	 * Shows a single-button dialog: the no button is hidden and both click handlers are empty.
	 */
	void CustomAlertDialog(String msg){
		CustomAlertDialog chooseDialog = new CustomAlertDialog(mContext);
		
		chooseDialog.setMessage(msg);
		chooseDialog.setButtonNOVisibility(View.GONE);
		chooseDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
			@Override
			public void onSureClickListener() {

			}

			@Override
			public void onCancelClickListener() {
			}
		});

		chooseDialog.show();
	}
}
