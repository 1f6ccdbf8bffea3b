/*
 * Drives a password screen in one of two modes. When the vcard.db file exists or Login_Reset is
 * set, it checks an entered password; otherwise it asks for a new password twice and validates its
 * form. The verify button's listener validates input and then calls PwdOperate, which runs
 * getPwdcorState. That method either compares a stored SHA-1 hash or opens the SQLCipher database
 * with a key from deriveDbKey, and any exception it throws counts as a wrong attempt. Failure
 * counts, limits and the lock start time live in the shared Global application object. A lock
 * disables input for LockLoginTime, using UnLockTask and ShowUnlockTimeTask on one Handler, and
 * onStart resumes or ends a lock still pending.
 */
package com.galtenex.plus.module.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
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
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.NavigationBar.NavigationBarListener;
import com.galtenex.calnoro.algorithm.AES256Concrete;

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
 * Text password login screen.
 */
@SuppressLint("InflateParams")
public class HomeStartTextLoginActivity extends BaseActivity implements android.view.View.OnFocusChangeListener {

	public final static String TAG = "HomeStartTextLogi";

	/**
	 * Action string constant kept with the class; nothing in this class reads it.
	 */
	private static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
	EditText mPassword;
	EditText mComfirmPassword;
	TextView mVerifyPwd;
	NavigationBar mNavigationBar;
	TextView mreset_pwd;
	public Context mContext;
	public Activity mActivity;
	View.OnClickListener mVerifyPwdListener;
	TextView mPwd_Message;
	private ImageView iv_pic;
	private TextView cancel_pass;
	private TextView login_text;
	TextView lock_timeTxt;
	/**
	 * Self-reposting countdown runnable; it runs on handler until UnLockTask or a lifecycle method
	 * removes it.
	 */
	ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();
	/**
	 * Formats the remaining lock time in ShowUnlockTimeTask, with its pattern supplied by
	 * NativeHelper at construction.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.get(1885));
	Dialog lockDialog;
	/**
	 * Posted once per lock with a delay, so it fires when the lock period ends.
	 */
	UnLockTask unLockTask = new UnLockTask();
	/**
	 * Length of a login lock in milliseconds, so 60000 is one minute; it is used both for
	 * scheduling and for the remaining-time arithmetic.
	 */
	public static final int LockLoginTime = 60000;
	Handler handler = new Handler();
	/**
	 * Static flag that forces existing-password mode in onCreate even with no database file, and
	 * makes the back key just finish this screen.
	 */
	public static boolean Login_Reset = false;
	RelativeLayout layout_textlogin;
	/**
	 * passLay1 holds the confirm-password row; whether it is visible is the test every method here
	 * uses to tell set-password mode from login mode.
	 */
	LinearLayout passLay0,passLay1;
	TextView tv_passLay1;

	// config the SysPwd
	public static String mSysPwd;

	/**
	 * Derives the database encryption key from the password and the secret id.
	 * 
	 * @Title: deriveDbKey
	 * @return String
	 */
	public static String deriveDbKey(String password, String secretid) throws Exception {
		// Any exception from the SDK key derivation propagates to the caller, where getPwdcorState
		// turns it into a failed login.
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.deriveDbKey]");
		try {
			return YESsafeTokenSDK.deriveDBEncryptionKey(password, secretid);

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 
	 * @Title: isRootSystem
	 * @return boolean
	 */
	public static boolean isRootSystem() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.isRootSystem]");
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onNewIntent]");
		super.onNewIntent(intent);
		// A reused instance may still hold typed text, so both fields are cleared and the caret
		// returns to the first one.
		mPassword.setText("");
		mComfirmPassword.setText("");
		mPassword.requestFocus();

		// Re-applies the title and button label for the current mode, as onCreate does, because
		// the activity is not recreated here.
		if (passLay1.getVisibility() == View.VISIBLE) {
			mNavigationBar.getLeftLayout().setVisibility(View.GONE);
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.choose_login_login));
			mVerifyPwd.setText(R.string.OK);
		}else {
			mNavigationBar.getLeftLayout().setVisibility(View.GONE);
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.locus_login));
			mreset_pwd.setVisibility(View.VISIBLE);
			mPwd_Message.setVisibility(View.INVISIBLE);
		}

		int wrongInputnum = ((Global) getApplication()).getWrongInputnum();
		int maxtime = ((Global) getApplication()).getPwdmaximum();
		// Remaining attempts: with a maximum of 10 and 3 recorded failures, wrongnum is 7 and the
		// red message reports 7 left; with no failures the message stays as it was.
		int wrongnum = maxtime - wrongInputnum;
		if (wrongnum == maxtime) {
		} else {
			String message = "";
			message = String.format(getString(R.string.leftnumtxt), wrongnum);
			mPwd_Message.setVisibility(View.VISIBLE);
			mPwd_Message.setText(message);
			mPwd_Message.setTextColor(Color.RED);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.is_activity_text_login);
		TokenPlusLogUtils.d(TAG,"Constants.RESET_PASS="+Constants.RESET_PASS);
		mContext = this;
		mActivity = this;

		// A launch from a notification carries the message text, which is stored before the screen
		// is built.
		if (getIntent() != null) {
			String str = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
			if (str != null) {
				AndroidUtility.savePushMessage(this, str);
			}
		}
		// Registers with the app-wide activity list so finishAllActivity and AppExit can close
		// this screen later.
		TokenApplication.getAppManager().addActivity(this);

		mVerifyPwdListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				LogUtils.loge(NativeHelper.get(2278), "[HomeStartTextLoginActivity.onClick]");
				IsprintActivity.isStartLogin = false;
				// Hides the soft keyboard first so the error message or next screen is not
				// covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View focusView = HomeStartTextLoginActivity.this.getCurrentFocus();
				if (focusView != null) {
					imm.hideSoftInputFromWindow(focusView.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (isRootSystem()) {
					AndroidUtility.writeLog(HomeStartTextLoginActivity.this.getApplicationContext(), R.string.mobileroot);
				} else {
					String str1 = mPassword.getText().toString();
					String str2 = mComfirmPassword.getText().toString();
					// Set-password mode checks in a fixed order so the first rule broken picks the
					// message: empty fields, first entry length 6 to 20, letter-digit mix, empty
					// confirmation, mismatch, then the same checks on the confirmation.
					if (passLay1.getVisibility() == View.VISIBLE) {
						if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
							showErrorLogin(getString(R.string.pwdInputallnull));
							return;
						} else if (TextUtils.isEmpty(str1)) {
							showErrorLogin(getString(R.string.pwdInputallnull));
							return;
						} else if (str1.length() < 6) {
							showErrorLogin(getString(R.string.pwdInput));
							return;
						} else if (str1.length() > 20) {
							showErrorLogin(getString(R.string.pwdInputlengthmost));
							return;
						} else if (!checkString(str1)) {
							showErrorLogin(getString(R.string.pwdInputcontentverify));
							return;
						} else if (TextUtils.isEmpty(str2)) {
							showErrorLogin(getString(R.string.confirmpassnull));
							return;
						} else if (!str1.equals(str2)) {
							showErrorLogin(getString(R.string.login_reset_error));
							return;
						} else if (str2.length() < 6) {
							showErrorLogin(getString(R.string.pwdInput));
							return;
						} else if (str2.length() > 20) {
							showErrorLogin(getString(R.string.pwdInputlengthmost));
							return;
						} else if (!checkString(str2)) {
							showErrorLogin(getString(R.string.pwdInputcontentverify));
							return;
						}
					} else {
						// Login mode only rejects an empty entry; length and format are left to
						// the hash or database check.
						if (TextUtils.isEmpty(str1)) {
							showErrorLogin(getString(R.string.password_null));
							return;
						}
					}
						// PwdOperate signals a wrong password only by throwing, so this catch is
						// the single place failed attempts are counted.
						try {
							PwdOperate();
						} catch (Exception ex) {
							ex.printStackTrace();
							// authenticate failed
							int inputnum = ((Global) getApplication()).getWrongInputnum() + 1;
							((Global) getApplication()).setWrongInputnum(inputnum);
							// Example: with a maximum of 10 and a lock threshold of 5, the fifth
							// failure gives inputnum 5 and wrongnum 5, which locks input for one
							// minute; the tenth gives wrongnum 0 and leads to promptClearData
							// instead.
							int displaynum = ((Global) getApplication()).getPwdmaximum();
							int wrongnum = displaynum - inputnum;

							// The lock starts only when the count equals the threshold exactly and
							// attempts remain, so later failures past the threshold do not start
							// another lock.
							if ((inputnum == ((Global) getApplication()).getStartLockpwdmaxnum()) && (wrongnum > 0)) {
								setInputEnable(false);
								((Global) getApplication()).setLastLockLoginTime(System.currentTimeMillis());
								String strLockTitle = getResources().getString(R.string.pwd_lock);
								String strOk = getResources().getString(R.string.OK);
								lockDialog = new AlertDialog.Builder(HomeStartTextLoginActivity.this).setTitle(R.string.Message)
										.setMessage(strLockTitle).setPositiveButton(strOk, null).create();
								lockDialog.show();
								// Two callbacks drive the lock: the delayed one ends it after
								// LockLoginTime, and the immediate one starts the per-second
								// countdown text.
								handler.postDelayed(unLockTask, LockLoginTime);
								handler.post(showUnlockTimeTask);
							} else {
								setInputEnable(true);
							}
							String wrongMessage = String.format(getResources().getString(R.string.leftnumtxt), wrongnum);
							mPassword.setText("");
							showErrorLogin(wrongMessage);
							// Once failures reach the maximum, the remaining-attempts text is
							// cleared and the user can only accept the wipe dialog.
							if (inputnum >= ((Global) getApplication()).getPwdmaximum()) {
								promptClearData();
								showErrorLogin("");
							}
						}
				}
				((Global) getApplication()).setTime(System.currentTimeMillis());
			}
		};

		mNavigationBar = (NavigationBar) findViewById(R.id.layout_navigationbar);
		
		// The views must be looked up before onCreate's mode checks below, since those read
		// passLay1's visibility.
		passLay0 = (LinearLayout)findViewById(R.id.passLay0);
		passLay1 = (LinearLayout)findViewById(R.id.passLay1);
		tv_passLay1 = (TextView)findViewById(R.id.tv_passLay1);
		
		lock_timeTxt = (TextView)findViewById(R.id.lock_time);
		mPwd_Message = (TextView) findViewById(R.id.pwd_message);
		login_text = (TextView)findViewById(R.id.login_text);
		mPassword = (EditText) findViewById(R.id.password);
		iv_pic = (ImageView)findViewById(R.id.iv_pic);
		cancel_pass = (TextView)findViewById(R.id.cancel_pass);
		
		layout_textlogin = (RelativeLayout)findViewById(R.id.layout_textlogin);
		// Clears both entry fields without touching the failure count or any lock.
		cancel_pass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.get(2284), "[HomeStartTextLoginActivity.onClick]");
				mPassword.setText("");
				mComfirmPassword.setText("");
				mPassword.requestFocus();
			}
		});
		// The confirm field is looked up here, after the cancel listener is created, but before
		// that listener can run on a click.
		mComfirmPassword = (EditText) findViewById(R.id.comfirmpassword);
		mreset_pwd = (TextView) findViewById(R.id.reset_pwd);

		mPwd_Message.setText(R.string.pwdnotification);

		mPassword.setOnFocusChangeListener(this);
		mComfirmPassword.setOnFocusChangeListener(this);

		mVerifyPwd = (TextView) findViewById(R.id.verifyPwd);
		mVerifyPwd.setOnClickListener(mVerifyPwdListener);
		// An existing database, or the reset flag, means a password was set before, so the confirm
		// row is hidden and Go on the single field submits; otherwise Go on the confirm field
		// submits.
		if (dbexist("vcard.db") || Login_Reset) {
			mPwd_Message.setVisibility(View.INVISIBLE);
			passLay1.setVisibility(View.GONE);
			tv_passLay1.setVisibility(View.GONE);
			mreset_pwd.setText(R.string.forget_password);
			setEnterLogin(mPassword);
		} else {
			mreset_pwd.setText(R.string.change_login_way);
			setEnterLogin(mComfirmPassword);
		}
		// The action depends on the label text chosen above, so changing those strings or the
		// label also changes which branch runs.
		mreset_pwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				LogUtils.loge(NativeHelper.get(2250), "[HomeStartTextLoginActivity.onClick]");
				if (mreset_pwd.getText().toString().equals(getString(R.string.forget_password))) {
					ActivityUtils.startForgetPass(HomeStartTextLoginActivity.this);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				} else if (mreset_pwd.getText().toString().equals(getString(R.string.change_login_way))) {
					// When a database exists this screen is closed before the pattern-setup screen
					// opens; otherwise it stays underneath.
					if ((HomeStartTextLoginActivity.this.mPassword.getVisibility() == View.VISIBLE)
							&& dbexist("vcard.db")) {
						HomeStartTextLoginActivity.this.finish();
					}
					ActivityUtils.startLocusSet(HomeStartTextLoginActivity.this);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				} else {
					HomeStartTextLoginActivity.this.finish();
				}
			}
		});
		
		// Set-password mode shows a back arrow on the navigation bar whose left button finishes
		// this screen; login mode hides the whole bar.
		if (passLay1.getVisibility() == View.VISIBLE) {
			mNavigationBar.getRightLayout().setVisibility(View.GONE);
			mNavigationBar.setBarTitle(getString(R.string.choose_login_login));
			mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
			mNavigationBar.setBarTitle(getString(R.string.choose_login_login));
			NavigationBarListener naviListener = new NavigationBarListener() {

				@Override
				public void OnNavigationButtonClick(final int which) {
					LogUtils.loge(NativeHelper.get(2245), "[HomeStartTextLoginActivity.OnNavigationButtonClick]");
					if (which == 0) {
						((Global) getApplication()).equals("login");
						HomeStartTextLoginActivity.this.finish();
					}
				}
			};
			mNavigationBar.setNavigationBarListener(naviListener);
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

		iv_pic.setVisibility(View.VISIBLE);	
		// In set-password mode the picture and login text are hidden; the reset title is shown
		// only if the bar title matches the modify string and passLay0 is hidden.
		if (passLay1.getVisibility() == View.VISIBLE) {
			iv_pic.setVisibility(View.GONE);
			login_text.setVisibility(View.GONE);
			if (getString(R.string.modify).equals(mNavigationBar.getBarTitle())
					&& ((passLay1.getVisibility() == View.GONE) || (passLay0.getVisibility() == View.GONE))) {
				mPwd_Message.setVisibility(View.VISIBLE);
				mPwd_Message.setText(getString(R.string.reset_pass_title));
			}
		}
		
	}

	@Override
	protected void onRestart() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onRestart]");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onStart]");
		super.onStart();
		// Removes callbacks posted earlier so a restart never leaves two countdowns running.
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		// lock period is over, unlock immediately
		if (System.currentTimeMillis() > (((Global) getApplication()).getLastLockLoginTime() + LockLoginTime)) {
			setInputEnable(true);
			lock_timeTxt.setVisibility(View.INVISIBLE);
		} else {
			setInputEnable(false);
			// Remaining lock time: a lock started 20000 ms ago gives a delay of 60000 - 20000 =
			// 40000 ms before UnLockTask runs.
			long delayTime = LockLoginTime - (System.currentTimeMillis() - ((Global) getApplication()).getLastLockLoginTime());

			handler.postDelayed(unLockTask, delayTime);
			handler.post(showUnlockTimeTask);
		}
	}

	/**
	 * 
	 * @Title: setInputEnable
	 * @param flag
	 * @return void
	 */
	private void setInputEnable(boolean flag) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.setInputEnable]");
		// Only the first field and the verify button are toggled, and the grey text color shows
		// the disabled state.
		mPassword.setEnabled(flag);
		if (flag)
			mVerifyPwd.setTextColor(Color.WHITE);
		else
			mVerifyPwd.setTextColor(Color.GRAY);
		mVerifyPwd.setEnabled(flag);
	}

	/**
	 * Every validation and login error goes through here, so the message is always shown in red
	 * and shakes.
	 */
	private void showErrorLogin(String errorStr) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.showErrorLogin]");
		mPwd_Message.setVisibility(View.VISIBLE);
		mPwd_Message.setText(errorStr);
		mPwd_Message.setTextColor(Color.RED);
		Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
		mPwd_Message.startAnimation(shakeAnim);
	}

	/**
	 * Shown after the last allowed failure; the dialog cannot be cancelled, so the only way on is
	 * to wipe the data.
	 */
	private void promptClearData() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.promptClearData]");
		String message = getString(R.string.clear_data_prompt);
		String Message = getString(R.string.Message);
		String ok = getString(R.string.OK);
		Builder builder = new AlertDialog.Builder(HomeStartTextLoginActivity.this).setMessage(message).setTitle(Message)
				.setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						LogUtils.loge(NativeHelper.get(2261), "[HomeStartTextLoginActivity.onClick]");
						Constants.RESET_PASS = false;
						Constants.RESET_GESTUREPASSWORD = false;
						// Deletes the card database, resets the stored login type, lock time and
						// attempt counters, then closes every registered activity and opens the
						// login-choice screen.
						ClearData.cleanDatabaseByName(HomeStartTextLoginActivity.this.getApplicationContext(),"vcard.db");
						((Global) getApplication()).setLoginType("");
						BaseActivity.witchSetCurrentTab = 0;
						((Global) getApplication()).setLastLockLoginTime(0);
						((Global) getApplication()).setDefalutSessionAndPassTry();
						TokenApplication.getAppManager().finishAllActivity();
						ActivityUtils.startChooseLogin(HomeStartTextLoginActivity.this);
					}

				}).setCancelable(false);
		builder.create().show();

	}

	private void setEnterLogin(final EditText mEditText) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.setEnterLogin]");
		mEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				LogUtils.loge(NativeHelper.get(2253), "[HomeStartTextLoginActivity.onEditorAction]");
				// Go is sent to the verify button's click handler so keyboard submits follow the
				// same validation path as taps.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					mVerifyPwd.performClick();
					return false;
				}
				return false;
			}
		});

	}

	/**
	 * 
	 * @Title: dbexist
	 * @param dbName
	 * @return boolean
	 */
	private boolean dbexist(final String dbName) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.dbexist]");
		// Only checks for the file at the app's database path; it does not open it or check the
		// key.
		File file = getDatabasePath(dbName);
		if (file.exists()) {
			return true;
		} else
			return false;
	}

	private boolean getPwdcorState(Boolean keepkey) throws Exception {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.getPwdcorState]");
		String pwdencyptString;
		Boolean result = false;
		// A non-empty password_hash preference means a hash of an earlier password is stored, so
		// the fast hash check below is used instead of opening the database.
		SharedPreferences preferenceKey = this.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		pwdencyptString = preferenceKey.getString("password_hash", "");
		if ("".equals(pwdencyptString)) {
			result = false;
			SqlcipherDBOp sqlcipherhlp = null;
			Cursor cursor = null;
			try {

				sqlcipherhlp = SqlcipherDBOp.getInstance(getApplicationContext());
				// The database key is derived from the typed password and the helper's secret id;
				// it is also stored on the helper, where later queries read it.
				String secret = HomeStartTextLoginActivity.deriveDbKey(mPassword.getText().toString(), sqlcipherhlp.mSecretID);
				boolean dbFileExist = getDatabasePath("vcard.db").exists();
				if (secret == null) {
					throw new Exception("password is null");
				}
				sqlcipherhlp.mSecret = secret;

				// With an existing file, querying under the derived key is what checks the
				// password; a failure throws and becomes a wrong attempt.
				if (dbFileExist) {
					cursor = sqlcipherhlp.query("select * from Cards", null, sqlcipherhlp.mSecret);
				} else {
					// With no file yet, the query runs without the derived key, and the new
					// password's Base64 SHA-1 hash is saved as the reference for later logins.
					cursor = sqlcipherhlp.query("select * from Cards", null);
					AES256Concrete aesc = new AES256Concrete();
					MessageDigest sha = MessageDigest.getInstance("sha-1");
					sha.update(mPassword.getText().toString().getBytes());
					String passwordstring = new String(Base64.encode(sha.digest()));
					SharedPreferences.Editor editor = preferenceKey.edit();
					editor.putString("password_hash", passwordstring);
					PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode(mPassword.getText().toString()
							.getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
					editor.commit();
				}

				// An empty result (null cursor or no columns) sets keepkey to false, which skips
				// the key-saving step in the finally block.
				if ((cursor == null) || (cursor.getColumnCount() <= 0)) {
					keepkey = result; // 判断密码的正确性
				}

			} catch (Exception e) {
				keepkey = result;
				e.printStackTrace();
				// Rethrown after logging so the caller's catch counts the failed attempt.
				throw e;

			} finally {

				// Cleanup runs on success and failure alike, so the cursor and helper are closed
				// before any key work below.
				if (cursor != null) {

					cursor.close();

				}
				if (sqlcipherhlp != null)

					sqlcipherhlp.close();
				// On success the derived key is kept in mSysPwd for the session, rekey is called
				// on the helper, and the hash and encoded password are stored again.
				if ((keepkey) && (sqlcipherhlp != null)) {

					mSysPwd = sqlcipherhlp.mSecret;
					sqlcipherhlp.rekey(sqlcipherhlp.mSecret, "");
					MessageDigest sha = MessageDigest.getInstance("sha-1");
					AES256Concrete aesc = new AES256Concrete();
					sha.update(mPassword.getText().toString().getBytes());
					String passwordstring = new String(Base64.encode(sha.digest()));
					SharedPreferences.Editor editor = preferenceKey.edit();
					editor.putString("password_hash", passwordstring);
					PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode(mPassword.getText().toString()
							.getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
					editor.commit();

				}

			}
		} else {
			// Hash path: the typed password's SHA-1 digest, Base64-encoded, must equal the stored
			// string exactly, or a RuntimeException marks the attempt as wrong.
			MessageDigest sha = MessageDigest.getInstance("sha-1");
			if (sha == null) {
				result = false;
				throw new RuntimeException("password is wrong");
			}
			sha.update(mPassword.getText().toString().getBytes());

			if (!pwdencyptString.equals(new String(Base64.encode(sha.digest())))) {
				result = false;
				throw new RuntimeException("password is wrong");
			}

			SqlcipherDBOp sqlcipherhlp = SqlcipherDBOp.getInstance(getApplicationContext());
			// After a hash match the database key is still derived, because mSysPwd and the
			// helper's secret must hold it for the screens opened next.
			mSysPwd = HomeStartTextLoginActivity.deriveDbKey(mPassword.getText().toString(), sqlcipherhlp.mSecretID);
			sqlcipherhlp.mSecret = mSysPwd;
			keepkey = true;
		}
		// The boolean result is not read by PwdOperate; success there means only that no exception
		// was thrown.
		return keepkey;
	}

	private void PwdOperate() throws Exception {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.PwdOperate]");
		if (dbexist("vcard.db")) {
			// Any exception from the check skips the reset and navigation below and goes back to
			// the caller's failure counting.
			getPwdcorState(true);
			((Global) getApplication()).setWrongInputnum(0);
			// When the screen was opened by the home-start flow, finishing it returns to the
			// screen beneath instead of opening the user list.
			if (homeStartFlag) {
				homeStartFlag = false;
				HomeStartTextLoginActivity.this.finish();
			} else {
				ActivityUtils.startUserListActivity(HomeStartTextLoginActivity.this);
			}
			((Global) getApplication()).setWrongInputnum(0);
			mPassword.setText("");
			mComfirmPassword.setText("");
		} else {
			// In set-password mode the same check runs, creating the hash on first use, and then
			// the user list opens.
			getPwdcorState(true);
			((Global) getApplication()).setWrongInputnum(0);
			ActivityUtils.startUserListActivity(HomeStartTextLoginActivity.this);
			mPassword.setText("");
			mComfirmPassword.setText("");
		}

	}
	

	/**
	 * Confirms a changed password, then closes all registered screens, resets the failure count
	 * and opens settings.
	 */
	private void showResetDialog() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.showResetDialog]");
		String message = getString(R.string.modify_success);
		String Message = getString(R.string.Message);
		String ok = getString(R.string.OK);
		Builder builder = new AlertDialog.Builder(this).setMessage(message).setTitle(Message)
				.setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						LogUtils.loge(NativeHelper.get(2231), "[HomeStartTextLoginActivity.onClick]");
						TokenApplication.getAppManager().finishAllActivity();
						((Global) getApplication()).setWrongInputnum(0);
						ActivityUtils.startSettingActivity(mContext);
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
				}).setCancelable(false);
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onKeyDown]");
		// Back ends the app unless a reset flow or the choose-login screen asked for a plain
		// return, in which case only this screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!ChooseLoginActivity.needReturn) {
				if (Login_Reset) {
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					TokenApplication.getAppManager().AppExit(mContext);
				}
				ChooseLoginActivity.needReturn = false;
			} else {
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

		}

		// Returning false leaves every key event, back included, unconsumed, so normal processing
		// of it continues.
		return false;
	}

	/**
	 * Checks that the password has at least six letters and digits and is
	 * neither only digits nor only letters.
	 * 
	 * @param str
	 * @return boolean
	 */
	private boolean checkString(final String str) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.checkString]");
		// The two lookaheads reject all-digit and all-letter strings, and the class allows only
		// ASCII letters and digits: "abc123" passes, "123456", "abcdef" and "abc12!" fail.
		String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,}$";
		return str.matches(regex);
	}

	class UnLockTask implements Runnable {

		@Override
		public void run() {
			LogUtils.loge(NativeHelper.get(672), "[HomeStartTextLoginActivity.run]");
			// Ends the lock: re-enables input, stops the countdown, hides its text, closes the
			// lock dialog and sets the stored start time to 0 so onStart sees no active lock.
			setInputEnable(true);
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
			LogUtils.loge(NativeHelper.get(2375), "[HomeStartTextLoginActivity.run]");
			// Elapsed time since the lock started, in milliseconds, taken from the shared Global
			// value.
			long time = System.currentTimeMillis() - ((Global) getApplication()).getLastLockLoginTime(); // millisecond
			// The extra second rounds the shown value up: after 15500 ms elapsed, 61000 - 15500 =
			// 45500 ms, shown as 45 seconds rather than 44.
			long totalTime = LockLoginTime + 1000 - time;
			// The millisecond count is formatted as a Date in GMT so no local offset is added to
			// the remaining time.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			lock_timeTxt.setVisibility(View.VISIBLE);
			lock_timeTxt.setText(getResources().getString(R.string.left_second) + sdf.format(new Date(totalTime))
					+ mContext.getResources().getString(R.string.second));
			// Reposts itself every second until UnLockTask, onStart or onDestroy removes it.
			handler.postDelayed(this, 1000);
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onFocusChange]");
	}
	

	@Override
	protected void onDestroy() {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.onDestroy]");
		// Pending callbacks are removed so neither runnable touches views after the activity is
		// destroyed.
		handler.removeCallbacks(unLockTask);
		handler.removeCallbacks(showUnlockTimeTask);
		super.onDestroy();
	}

	public void writelog(final String msg) {
		LogUtils.loge(TAG, "[HomeStartTextLoginActivity.writelog]");
		FileWriter out = null;
		BufferedWriter iout = null;
		try {

			// Opens in append mode so each call adds one line; if the Log folder is missing the
			// IOException is logged and nothing is written.
			out = new FileWriter(getApplicationContext().getFilesDir().getAbsolutePath() + "/Log/log.txt", true);
			iout = new BufferedWriter(out);
			iout.write(msg);
			iout.newLine();
			iout.flush();

		} catch (IOException e) {
			AndroidUtility.logError(e.getMessage(), TAG);
		} finally {
			// The buffered writer is closed first, then the underlying FileWriter, each in its own
			// try so one failure does not skip the other.
			if (iout != null) {
				try {
					iout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
