/*
 * Launch screen that decides where the app starts. onCreate hides the action bar and records a
 * notification icon id in client_preferences. It then probes for the Firebase init provider class
 * and stores a NONSUPPORT_GCM marker if the probe fails. Finally it collects the listed
 * permissions that are not yet granted. If none are missing, LoginTask is posted to the handler;
 * otherwise they are requested, and onRequestPermissionsResult routes through redirectTo. Both
 * paths open the login screen when vcard.db exists and the login-choice screen when it does not,
 * then finish this activity.
 */
package com.galtenex.plus.module.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.fcmpush.FcmPush;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import app.strings.NativeHelper;

public class WelcomeActivity extends AppCompatActivity {

    public static final String TAG = "WelcomeActivity";
    private RelativeLayout bg;
    SharedPreferences.Editor editor;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so LoginTask runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * One instance is kept so onBackPressed can remove exactly the callback that onCreate posted.
     */
    LoginTask task = new LoginTask();
    boolean isCal = false;
    String xmppHost = null;
    int xmppPort = 0;
    String username = null;
    String password = null;
    SharedPreferences sharedPrefs = null;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_CAMERA = 2;
    /**
     * Each entry is checked in onCreate, and only those not yet granted are requested.
     */
    String[] permissions = new String[]{NativeHelper.getString(2352),
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_CONFIGURATION,
            Manifest.permission.NFC,
            Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Rebuilt on each onCreate; it holds only the permissions still missing at that moment.
     */
    List<String> mPermissionList = new ArrayList<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)

    {

        LogUtils.loge(TAG, "[WelcomeActivity.onRequestPermissionsResult]");

        // Only results for request code 2 are examined; any other code passes straight to super
        // and redirectTo.
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_CALL_CAMERA:

                //      判断用户是否同意获取权限
                for (int i = 0; i < grantResults.length; i++) {
                    // grantResults and permissions are paired by index, so entry i of each refers
                    // to the same permission.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        }
                    }
                }
                break;

            default:
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Navigation runs whether or not anything was granted, so a denial never stops startup.
        redirectTo();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[WelcomeActivity.onCreate]");
        super.onCreate(savedInstanceState);
        TokenApplication.getAppManager().addActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.is_activity_welcome);
        bg = (RelativeLayout) findViewById(R.id.bg);
        getResources().getConfiguration().locale.getLanguage();
        bg.setBackgroundResource(R.drawable.welcome);
        sharedPrefs = getSharedPreferences("client_preferences", MODE_PRIVATE);
        SharedPreferences.Editor iconEditor = sharedPrefs.edit();
        // Stores the drawable resource id as an int under NOTIFICATION_ICON.
        iconEditor.putInt("NOTIFICATION_ICON", R.drawable.ic_push_logo);
        iconEditor.commit();
        try {

            // Class.forName throws when the class is not on the classpath. An exception from
            // FcmPush.getToken lands in the same catch, so either case writes the NONSUPPORT_GCM
            // marker.
            Class.forName("com.google.firebase.provider.FirebaseInitProvider");//测试是否支持google推送
            LogUtils.loge("fcmpush", FcmPush.getToken());
        } catch (Exception e) {
            // Reuses the editor field; the marker is committed synchronously.
            editor = sharedPrefs.edit();
            editor.putString("NONSUPPORT_GCM", "NONSUPPORT_GCM");
            editor.commit();
            LogUtils.loge("lgGCMlg", "不支持google推送");
            e.printStackTrace();
        }
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // Empty means every listed permission is already granted. Posting the task defers
        // navigation until after onCreate returns.
        if (mPermissionList.isEmpty()) {
            LogUtils.loge(TAG, "已授予");
            handler.post(task);
        } else {
            // The list is copied into an array of exactly its size, so only missing permissions
            // appear in the system prompt.
            ActivityCompat.requestPermissions(WelcomeActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]),
                    MY_PERMISSIONS_REQUEST_CALL_CAMERA);
        }

    }


    /**
     * checkNotNull
     */
    private void checkNotNull(final Object reference, final String name) {
        LogUtils.loge(TAG, "[WelcomeActivity.checkNotNull]");
        if (reference == null) {
            throw new NullPointerException(
                    String.format("Please set the %1$s constant and recompile the app", name));
        }
    }

    /**
     * redirectTo
     */
    private void redirectTo() {
        LogUtils.loge(TAG, "[WelcomeActivity.redirectTo]");
        // The same vcard.db existence check as LoginTask.run, so both startup paths pick the same
        // screen.
        if (getDatabasePath("vcard.db").exists()) {
            ActivityUtils.startLogin(WelcomeActivity.this);
        } else {
            ActivityUtils.startChooseLogin(WelcomeActivity.this);
        }

        // The transition must follow startActivity to apply to that switch; finish then removes
        // this screen from the back stack.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();

    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[WelcomeActivity.onDestroy]");
        if (bg != null) {
            // Dropping the background drawable releases the view's reference to the welcome image.
            bg.setBackgroundDrawable(null);
        }
        super.onDestroy();
        // Pairs with addActivity in onCreate, so the app manager stops tracking this screen.
        TokenApplication.getAppManager().finishActivity(this);

    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[WelcomeActivity.onBackPressed]");
        // Removes a LoginTask that is still pending, so backing out does not later open a login
        // screen.
        handler.removeCallbacks(task);
        super.onBackPressed();
    }

    /**
     * LoginTask
     */
    class LoginTask implements Runnable {

        /**
         * run
         */
        @Override
        public void run() {
            LogUtils.loge(NativeHelper.getString(1591), "[WelcomeActivity.run]");
            if (getDatabasePath("vcard.db").exists()) {
                ActivityUtils.startLogin(WelcomeActivity.this);
            } else {
                ActivityUtils.startChooseLogin(WelcomeActivity.this);
            }
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }

    }


}
