/*
 * Wipes the local account when the user confirms a forgotten password, and returns the app to
 * first-run state. onComfirm closes every tracked activity and clears the login type, session and
 * attempt counters, and lock time. It also deletes the "vcard.db" database and the "yessafeID"
 * files, resets the static reset flags and stored error counters, and clears fingerprint data. It
 * then opens the login-choice screen. onCancel closes this screen and opens the normal login
 * screen.
 */
package com.galtenex.plus.module.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * ForgetPasswordActivity
 */
public class ForgetPasswordActivity extends BaseActivity {

    /**
     * TAG
     */
    public static final String TAG = "ForgetPasswordAct";
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[ForgetPasswordActivity.onCreate]");
        super.onCreate(savedInstanceState);
        TokenApplication.getAppManager().addActivity(this);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_forget_password);

    }

    /**
     * onComfirm
     */
    public void onComfirm(View v) {
        LogUtils.loge(TAG, "[ForgetPasswordActivity.onComfirm]");
        // All tracked screens are closed first, so no screen from the old session is left behind
        // the login-choice screen.
        TokenApplication.getAppManager().finishAllActivity();
        ((Global) getApplication()).setLoginType("");
        ((Global) getApplication()).setDefalutSessionAndPassTry();
        // Deleting this database changes routing elsewhere: WelcomeActivity and BaseActivity open
        // the login screen only while vcard.db exists, and otherwise treat the user as not set up.
        ClearData.cleanDatabaseByName(getApplicationContext(), "vcard.db");
        ((Global) getApplication()).setLastLockLoginTime(0L);
        Constants.RESET_PASS = false;
        Constants.RESET_GESTUREPASSWORD = false;
        TextLoginActivity.Login_Reset = false;
        // This is the static tab index shared through BaseActivity, so the reset reaches every
        // screen that reads it.
        witchSetCurrentTab = 0;
        // Stores activate_times = 0 and state_code = 100 in client_preferences.
        saveErrorTimes(0, 100);
        ClearData.cleanFilesByPath(getApplicationContext(), "yessafeID");
        ((Global) getApplication()).setMult(0);
        // Fingerprint data is cleared only on API 23 (M) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintFunctionImpl fingerprintFunctionImpl = FingerprintFunctionImpl.getInstance(this);
            fingerprintFunctionImpl.clear();
        }
        ActivityUtils.startChooseLogin(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * saveErrorTimes
     */
    private void saveErrorTimes(int activate_times, int state_code) {
        LogUtils.loge(NativeHelper.getString(2546), "[ForgetPasswordActivity.saveErrorTimes]");
        SharedPreferences sharedPrefs = getSharedPreferences("client_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("activate_times", activate_times);
        editor.putInt("state_code", state_code);
        // commit writes synchronously, so both values are on disk before onComfirm goes on to
        // start the next screen.
        editor.commit();
    }

    /**
     * onCancel
     */
    public void onCancel(View v) {
        LogUtils.loge(TAG, "[ForgetPasswordActivity.onCancel]");
        // Closes this screen before the login screen starts, so Back from login does not return
        // here.
        finish();
        ActivityUtils.startLogin(this);
    }


}
