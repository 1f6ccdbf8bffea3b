/*
 * Base screen that shares static login state across activities and forces a return to the login
 * screen. onCreate installs a HomeWatcher whose home-press, long-press and screen-off callbacks
 * set isStartLogin and homeStartFlag, and clear LoginSuccessBroadCast.isLoginSuccess and
 * isDownExpireToken. The next onResume sees isStartLogin and, while vcard.db exists, opens the
 * login screen and clears the flag. onRestart opens it as well when TextLoginActivity.mSysPwd is
 * null. onPause records the time in Global, and onDestroy stops the watcher and resets a scan
 * preference.
 */
package com.galtenex.plus.module.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.HomeWatcher;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.ToolUtils;

import app.strings.NativeHelper;

public class BaseActivity extends Activity {
    /**
     * TAG
     */
    public static final String TAG = "BaseActivity";
    /**
     * The static fields below are shared by every activity in the process. For example,
     * ForgetPasswordActivity resets witchSetCurrentTab to 0.
     */
    public static int currentPage = 0;
    /**
     * TmpHandler
     */
    public Handler tmpHandler = null;
    public static boolean isStartLogin = false;
    public static boolean homeStartFlag = false;
    public static String PASSWORD_ENCYPYT = "";
    public static int witchSetCurrentTab = 0;
    public static String APIKey = "YOUR_API_KEY";
    public static String APISecret = "YOUR_API_SECRET";

    /**
     * mActivity
     */
    public Activity mActivity;

    public boolean isFinish = true;

    /**
     * mHomeWatcher
     */
    protected HomeWatcher mHomeWatcher = null;
    public static boolean SETTING_OLD_PASSWORD_FLAG = false;

    public static boolean isDownExpireToken = false;

    public BaseActivity() {
    }

    /**
     * onRestart
     */
    @Override
    protected void onRestart() {
        LogUtils.loge(TAG, "[BaseActivity.onRestart]");
        super.onRestart();
        TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
        AndroidUtility.writeLog(TAG, "onRestart");
        // A null in-memory password while the database exists means the user must log in again.
        // Both reset flags are cleared so the login screen does not resume a reset flow.
        if (TextLoginActivity.mSysPwd == null && getDatabasePath("vcard.db").exists()) {
            ActivityUtils.startLogin(BaseActivity.this);
            Constants.RESET_PASS = false;
            Constants.RESET_GESTUREPASSWORD = false;
        }
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        LogUtils.loge(TAG, "[BaseActivity.onStart]");
        super.onStart();

        TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
        AndroidUtility.writeLog(TAG, "onStart");
        // onCreate assigns mHomeWatcher before onStart runs, so this block builds a watcher only
        // if the field is null at this point.
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    TokenPlusLogUtils.d(TAG, "[BaseActivity.onHomePressed]");
                    AndroidUtility.writeLog("UserList", "[onHomePressed]");
                    BaseActivity.isStartLogin = true;

                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;
                    // This listener, unlike the one installed in onCreate, also empties the static
                    // PASSWORD_ENCYPYT.
                    PASSWORD_ENCYPYT = "";
                }


                @Override
                public void onHomeLongPressed() {

                    LogUtils.loge(NativeHelper.getString(2582), "[BaseActivity.onHomeLongPressed]");
                    AndroidUtility.writeLog("UserList", "[onHomeLongPressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;
                    PASSWORD_ENCYPYT = "";
                }

                @Override
                public void onScreenOff() {

                    LogUtils.loge(TAG, "[BaseActivity.onScreenOff]");
                    AndroidUtility.writeLog("UserList", "[onScreenOff]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;
                    PASSWORD_ENCYPYT = "";
                }
            });
            mHomeWatcher.startWatch();
        }
    }


    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String tag = NativeHelper.getString(1209);
        LogUtils.loge(tag, "[BaseActivity.onCreate]");
        super.onCreate(savedInstanceState);
        // Debug builds only. The thread policy logs disk reads, disk writes and network use on
        // this thread. The VM policy logs a leaked SQLite object and then ends the process.
        if (AndroidUtility.debugBool) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites().detectNetwork().penaltyLog().build());
            StrictMode
                .setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                        .penaltyDeath().build());

        }
        TokenApplication.getAppManager().addActivity(this);
        mActivity = BaseActivity.this;
        AndroidUtility.writeLog(tag, "onCreate");
        // The Handler is created on the thread running onCreate, the main thread, so work posted
        // to it runs on the UI thread.
        tmpHandler = new Handler();
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {

                    TokenPlusLogUtils.d(TAG, "[BaseActivity.onHomePressed]");
                    AndroidUtility.writeLog("UserList", "[onHomePressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;

                }

                @Override
                public void onHomeLongPressed() {

                    LogUtils.loge(NativeHelper.getString(2596), "[BaseActivity.onHomeLongPressed]");
                    AndroidUtility.writeLog("UserList", "[onHomeLongPressed]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;
                    // When AndroidUtility.getSystem returns "sys_miui", onResume is called
                    // directly, so the re-login check runs at once with isStartLogin just set to
                    // true.
                    if ("sys_miui".equals(AndroidUtility.getSystem())) {
                        BaseActivity.this.onResume();
                    }

                }

                @Override
                public void onScreenOff() {

                    LogUtils.loge(TAG, "[BaseActivity.onScreenOff]");
                    AndroidUtility.writeLog("UserList", "[onScreenOff]");
                    BaseActivity.isStartLogin = true;
                    LoginSuccessBroadCast.isLoginSuccess = false;
                    BaseActivity.homeStartFlag = true;
                    isDownExpireToken = false;
                }
            });

            mHomeWatcher.startWatch();
        }
    }

    /**
     * 判断设备是否支持指纹
     */
    public static boolean isSupportFinger(Context context) {
        // Both checks always run; the result is true only when keystore hardware is present and a
        // fingerprint is enrolled.
        final boolean supportFP = ToolUtils.checkHardwarKeyStore(context);
        return ToolUtils.checkHasEnrollFingerprint(context) && supportFP;
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        LogUtils.loge(TAG, "[BaseActivity.onResume]");
        super.onResume();
        // Example: after a home press, isStartLogin and homeStartFlag are both true, so login
        // opens and the reset flags stay as they are. isStartLogin is then cleared so later
        // resumes do not open login again.
        if (isStartLogin && getDatabasePath("vcard.db").exists()) {
            ActivityUtils.startLogin(BaseActivity.this);
            if (!homeStartFlag) {
                Constants.RESET_PASS = false;
                Constants.RESET_GESTUREPASSWORD = false;
            }
            isStartLogin = false;
        }
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        LogUtils.loge(TAG, "[BaseActivity.onPause]");
        super.onPause();

        ((Global) getApplication()).setTime(System.currentTimeMillis());
        AndroidUtility.writeLog(TAG, "onPause");
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[BaseActivity.onDestroy]");

        super.onDestroy();
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
            // homeStartFlag is static, so destroying any screen that has a watcher clears it for
            // every screen.
            BaseActivity.homeStartFlag = false;
        }
        SharedPreferences sharedPrefs =
                getSharedPreferences("oPenScanSharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPrefs.edit();
        // Each destroy writes false for reOPenScanSharedPreferences in the
        // oPenScanSharedPreferences file.
        mEditor.putBoolean("reOPenScanSharedPreferences", false);
        mEditor.commit();

    }


}
