/*
 * Sets up process-wide state when the Android application starts and keeps the persisted lockout
 * and login settings. Static initializers run first: they call the native string loader, register
 * an extra JCA security provider and build the nine `columns` strings. onCreate then stores the
 * instance, opens the "Settings" preferences, installs the crash handler, registers the cloud push
 * channel, creates the log file and starts FCM push only if the Firebase provider class is
 * present. Every getter and setter goes through `sSettings`, so none of them works until onCreate
 * has assigned it.
 */
package com.galtenex.plus.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.fcmpush.FcmPush;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.strings.Loader;
import app.strings.NativeHelper;

public class Global extends MultiDexApplication {
	static {
		// Runs once, when the class is loaded and before any Global instance exists.
		Loader.init();
		// Registers the provider JVM-wide through java.security.Security, so later JCA lookups can
		// use its algorithms; addProvider returns -1 and changes nothing if a provider with that
		// name is already installed.
		java.security.Security.addProvider(new cn.wind.smjce.jce.provider.SMProvider());
	}

	public final static String TAG = "Global";
	public static SharedPreferences sSettings;
	public static Map<String, Object> map = new HashMap<String, Object>();
	private static Global mInstance;

	/**
	 * Returns the object stored by onCreate. Before onCreate has run, it builds a Global with its
	 * constructor, and the system has given that object no context.
	 */
	public static Context getInstance() {
		LogUtils.loge(NativeHelper.getString(677), "[Global.getInstance]");
		if (mInstance == null) {
			mInstance = new Global();
		}
		return mInstance;
	}

	public final static String APP_NAME = "K5RSA";
	public static final String LOGIN_LOCUS = "locus";
	public static final String LOGIN_LOGIN = "login";

	/**
	 * Nine interned strings of seven characters each. They are filled by the static block below
	 * and are fixed after class load.
	 */
	public static final String columns[];

	// column names are assembled from char arrays at class load
	static {
		// Each block seeds one character from the XOR of two constants, then derives the rest by
		// XOR from characters already set. The order of the assignments inside a block therefore
		// matters: a character must be written before another is derived from it.
		String[] ss = new String[9];
		char[] cs = new char[7];
		cs[0] = (char) (0x4268 ^ 0x421e);
		cs[1] = (char) (cs[0] ^ 0x13);
		cs[6] = (char) (cs[1] ^ 0xb);
		cs[2] = (char) (cs[0] ^ 4);
		cs[3] = (char) (cs[1] ^ 0x16);
		cs[5] = (char) (cs[0] ^ 0x19);
		cs[4] = (char) (cs[5] ^ 6);
		ss[0] = new String(cs).intern();
		char[] cs1 = new char[7];
		cs1[2] = (char) (0xffffaf62 ^ 0xffffaf0e);
		cs1[5] = (char) (cs1[2] ^ 2);
		cs1[1] = (char) (cs1[2] ^ 3);
		cs1[6] = (char) (cs1[5] ^ 0x5f);
		cs1[3] = (char) (cs1[2] ^ 0x19);
		cs1[4] = (char) (cs1[5] ^ 3);
		cs1[0] = (char) (cs1[2] ^ 0xf);
		ss[1] = new String(cs1).intern();
		char[] cs2 = new char[7];
		cs2[4] = (char) (0xffffddd8 ^ 0xffffddb5);
		cs2[1] = (char) (cs2[4] ^ 2);
		cs2[0] = (char) (cs2[1] ^ 0xc);
		cs2[2] = (char) (cs2[4] ^ 1);
		cs2[5] = (char) (cs2[0] ^ 0xd);
		cs2[6] = (char) (cs2[5] ^ 0x5c);
		cs2[3] = (char) (cs2[5] ^ 0x1b);
		ss[2] = new String(cs2).intern();
		char[] cs3 = new char[7];
		cs3[4] = (char) (0x6de7 ^ 0x6d8a);
		cs3[0] = (char) (cs3[4] ^ 0xe);
		cs3[5] = (char) (cs3[0] ^ 0xd);
		cs3[2] = (char) (cs3[4] ^ 1);
		cs3[6] = (char) (cs3[4] ^ 0x5e);
		cs3[3] = (char) (cs3[0] ^ 0x16);
		cs3[1] = (char) (cs3[6] ^ 0x5c);
		ss[3] = new String(cs3).intern();
		char[] cs4 = new char[7];
		cs4[3] = (char) (0x2262 ^ 0x2217);
		cs4[0] = (char) (cs4[3] ^ 0x16);
		cs4[2] = (char) (cs4[0] ^ 0xf);
		cs4[1] = (char) (cs4[3] ^ 0x1a);
		cs4[4] = (char) (cs4[3] ^ 0x18);
		cs4[5] = (char) (cs4[2] ^ 2);
		cs4[6] = (char) (cs4[5] ^ 0x5a);
		ss[4] = new String(cs4).intern();
		char[] cs5 = new char[7];
		cs5[2] = (char) (0x7329 ^ 0x7345);
		cs5[5] = (char) (cs5[2] ^ 2);
		cs5[6] = (char) (cs5[5] ^ 0x5b);
		cs5[1] = (char) (cs5[2] ^ 3);
		cs5[3] = (char) (cs5[1] ^ 0x1a);
		cs5[0] = (char) (cs5[5] ^ 0xd);
		cs5[4] = (char) (cs5[6] ^ 0x58);
		ss[5] = new String(cs5).intern();
		char[] cs6 = new char[7];
		cs6[5] = (char) (0x1af9 ^ 0x1a97);
		cs6[1] = (char) (cs6[5] ^ 1);
		cs6[6] = (char) (cs6[5] ^ 0x58);
		cs6[4] = (char) (cs6[6] ^ 0x5b);
		cs6[2] = (char) (cs6[6] ^ 0x5a);
		cs6[0] = (char) (cs6[2] ^ 0xf);
		cs6[3] = (char) (cs6[5] ^ 0x1b);
		ss[6] = new String(cs6).intern();
		char[] cs7 = new char[7];
		cs7[4] = (char) (0xfffff9e2 ^ 0xfffff98f);
		cs7[2] = (char) (cs7[4] ^ 1);
		cs7[0] = (char) (cs7[4] ^ 0xe);
		cs7[1] = (char) (cs7[0] ^ 0xc);
		cs7[5] = (char) (cs7[2] ^ 2);
		cs7[3] = (char) (cs7[5] ^ 0x1b);
		cs7[6] = (char) (cs7[2] ^ 0x5b);
		ss[7] = new String(cs7).intern();
		char[] cs8 = new char[7];
		cs8[5] = (char) (0x2b90 ^ 0x2bfe);
		cs8[0] = (char) (cs8[5] ^ 0xd);
		cs8[1] = (char) (cs8[5] ^ 1);
		cs8[6] = (char) (cs8[0] ^ 0x5b);
		cs8[4] = (char) (cs8[5] ^ 3);
		cs8[3] = (char) (cs8[4] ^ 0x18);
		cs8[2] = (char) (cs8[6] ^ 0x54);
		ss[8] = new String(cs8).intern();
		// Assigned only after all nine entries are filled, so no reader of the final field sees a
		// partly built array.
		columns = ss;
	}

	/**
	 * Mutable static fields shared by the whole process with no synchronization. IS_STOP starts
	 * true and AppExit sets it true again.
	 */
	public static PublicKey mCertkey = null;
	public static boolean IS_STOP = true;
	public static String action_user = "";
	public static String download_code = "";
	public static String download_act_code = "";
	public static String requestCertificationStr = "";
	public static boolean IS_HARD_PKI = false;
	public static String password_encrypt = "";

	@Override
	public void onCreate() {
		LogUtils.loge(TAG, "[Global.onCreate]");
		super.onCreate();
		// From here on getInstance returns this system-created object instead of building one.
		mInstance = this;
		AndroidUtility.writeLog(TAG, "Starting");
		// Must run before any getter or setter below, because each of them dereferences
		// `sSettings`.
		sSettings = getSharedPreferences("Settings", MODE_PRIVATE);
		CrashExceptionHandler.getInstance().init(getApplicationContext());

		// CreateLog catches every exception itself, so this catch block is there only to satisfy
		// its `throws IOException` clause.
		try {
			initCloudChannel(this);
			CreateLog();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Probes for the Firebase provider class. If it is absent, ClassNotFoundException
			// skips FcmPush.init and is logged, and startup goes on.
			Class.forName("com.google.firebase.provider.FirebaseInitProvider");
			FcmPush.init(this);
		} catch (Exception e) {
			e.printStackTrace();
			TokenPlusLogUtils.e(TAG, "Exception=" + e.getMessage());
		}

	}

	/**
	 * Registration is asynchronous. The callback runs later and writes the push device id to the
	 * separate "client_preferences" file, not to `sSettings`.
	 */
	private void initCloudChannel(Context applicationContext) {
		LogUtils.loge(TAG, "[Global.initCloudChannel]");
		PushServiceFactory.init(applicationContext);
		PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				LogUtils.loge(TAG, "[Global.onSuccess]");
				LogUtils.loge(TAG, "init cloudchannel success");
				String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
				SharedPreferences sp = Global.this.getSharedPreferences("client_preferences", MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString(Constants.ALIYUN_PUSH_ID, deviceId);
				// commit writes synchronously, so the id is on disk when onSuccess returns.
				edit.commit();
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				// This local TAG hides the class constant inside onFailed.
				String TAG = NativeHelper.getString(2380);
				LogUtils.loge(TAG, "[Global.onFailed]");
				LogUtils.loge(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context base) {
		LogUtils.loge(TAG, "[Global.attachBaseContext]");
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext because it needs the base context to be attached.
		MultiDex.install(this);
	}

	public int getPwdmaximum() {
		LogUtils.loge(TAG, "[Global.getPwdmaximum]");
		// Defaults to 5 when nothing is stored, the same value setDefalutSessionAndPassTry writes.
		return sSettings.getInt("pwdmaximum", 5);
	}

	public void setPwdmaximum(int maximum) {
		LogUtils.loge(TAG, "[Global.setPwdmaximum]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putInt("pwdmaximum", maximum);
		editor.commit();
	}

	public long getTime() {
		LogUtils.loge(TAG, "[Global.getTime]");
		// With no stored value this returns the current time, so on a fresh install it reports
		// "now" rather than 0.
		return sSettings.getLong("time", new Date().getTime());
	}

	public void setTime(long time) {
		LogUtils.loge(TAG, "[Global.setTime]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putLong("time", time);
		editor.commit();
	}

	public int getStartLockpwdmaxnum() {
		LogUtils.loge(TAG, "[Global.getStartLockpwdmaxnum]");
		// The key "lockpwdmaxinum" must match the setter's key exactly. The default here is 3.
		return sSettings.getInt("lockpwdmaxinum", 3);
	}

	public void setStartLockpwdmaxmun(int maxNum) {
		LogUtils.loge(TAG, "[Global.setStartLockpwdmaxmun]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putInt("lockpwdmaxinum", maxNum);
		editor.commit();
	}

	public int getWrongInputnum() {
		LogUtils.loge(TAG, "[Global.getWrongInputnum]");
		return sSettings.getInt("wrongInputnum", 0);
	}

	public void setWrongInputnum(int count) {
		LogUtils.loge(TAG, "[Global.setWrongInputnum]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putInt("wrongInputnum", count);
		editor.commit();
	}

	public int getDefaultToken() {
		LogUtils.loge(TAG, "[Global.getDefaultToken]");
		return sSettings.getInt("deftoken", 0);
	}

	public String getDefaultTokenType() {
		LogUtils.loge(TAG, "[Global.getDefaultTokenType]");
		return sSettings.getString("type", "");
	}

	/**
	 * The id and the type are written in one commit, so they are saved together.
	 */
	public void setDefaultToken(int id, String type) {
		LogUtils.loge(TAG, "[Global.setDefaultToken]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putInt("deftoken", id);
		editor.putString("type", type);
		editor.commit();
	}

	public String getLoginType() {
		LogUtils.loge(TAG, "[Global.getLoginType]");
		return sSettings.getString("loginType", "");
	}

	public void setLoginType(String loginType) {
		LogUtils.loge(TAG, "[Global.setLoginType]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putString("loginType", loginType);
		editor.commit();
	}

	/**
	 * Resets the wrong-input count to 0 and the limits to 5 and 3, which match the getters'
	 * defaults.
	 */
	public void setDefalutSessionAndPassTry() {
		LogUtils.loge(TAG, "[Global.setDefalutSessionAndPassTry]");
		setWrongInputnum(0);
		setPwdmaximum(5);
		setStartLockpwdmaxmun(3);
	}

	public int getMult() {
		LogUtils.loge(TAG, "[Global.getMult]");
		return sSettings.getInt("mult", 0);
	}



	public void setMult(int mult) {
		LogUtils.loge(TAG, "[Global.setMult]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putInt("mult", mult);
		editor.commit();
	}

	public long getLastLockLoginTime() {
		LogUtils.loge(TAG, "[Global.getLastLockLoginTime]");
		// Returns 0 when no lock time has been recorded.
		return sSettings.getLong("lastLockTime", 0);
	}

	public void setLastLockLoginTime(long lastTime) {
		LogUtils.loge(TAG, "[Global.setLastLockLoginTime]");
		SharedPreferences.Editor editor = sSettings.edit();
		editor.putLong("lastLockTime", lastTime);
		editor.commit();
	}

	/**
	 * Makes sure filesDir/Log/log.txt exists. Each failure is logged and swallowed, so startup
	 * goes on even when the log cannot be created.
	 */
	public void CreateLog() throws IOException {
		LogUtils.loge(TAG, "[Global.CreateLog]");
		try {
			File logDir = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/Log");
			if (!logDir.exists()) {
				try {
					boolean mkdirs = logDir.mkdirs();
					if (mkdirs == false) {
						LogUtils.loge(TAG, "[fail to create log dir]");
					}
				} catch (Exception e) {
					AndroidUtility.logError(e.getMessage(), TAG);
				}
			}

			File logFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/Log/log.txt");

			if (!logFile.exists()) {
				try {
					boolean newFile = logFile.createNewFile();
					// A false result means the file appeared between the exists() check and this
					// call.
					if (newFile == false) {
						LogUtils.loge(TAG, "[log file is exists]");
					}
				} catch (Exception e) {
					AndroidUtility.logError(e.getMessage(), TAG);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
