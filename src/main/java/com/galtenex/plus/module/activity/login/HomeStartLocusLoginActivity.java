/*
 * Unlocks the app with a drawn pattern. PatterListener waits 300 ms, then passes each finished
 * pattern to PwdOperate, which checks it through getPwdcorState. That check compares against a
 * Base64 SHA-1 hash kept in shared preferences, or, when no hash is stored yet, derives the
 * encrypted database key and queries with it. On success a log line is written, the user list
 * opens and the wrong-try count resets. Failures raise the count held in the Global application
 * object, which can lock the view for 60 seconds through UnLockTask and ShowUnlockTimeTask on the
 * main-thread handler, and reaching pwdmaximum offers to wipe the data.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wind.smjce.util.encoders.Base64;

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
import com.galtenex.plus.widget.LockPatternView;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.utils.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.strings.NativeHelper;

/**
 * 手势登录的页面
 */
public class HomeStartLocusLoginActivity extends BaseActivity {

    public static final String TAG = "HomeStartLocusLog";

    /**
     * The enabled state of this view is the gate for input: it is disabled while a check is
     * pending and during the 60-second lock.
     */
    private LockPatternView lpv;
    /**
     * Set to this activity in onCreate; ShowUnlockTimeTask and getPwdcorState read resources and
     * the Android ID through it.
     */
    public Context mContext;

    TextView forgetTxt, lock_timeTxt, msgTxt, login_text;
    ImageView login_icon;

    /**
     * 导航栏
     */
    private NavigationBar mNavigationBar;

    /**
     * 该Handler会创建在主线程中，可以与主线程进行交互
     */
    Handler handler = new Handler();
    /**
     * Assigned only when the 60-second lock starts; UnLockTask dismisses it if it is still
     * showing.
     */
    Dialog lockDialog;
    RelativeLayout layout_locuslogin;
    private RelativeLayout forget_layout;

    @Override
    public void onLowMemory() {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onLowMemory]");
        LogUtils.loge("LOGTAG_NO_XIAO_MI_CRASH_7698", "================onLowMemory==============");
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onTrimMemory]");
        LogUtils.loge("LOGTAG_NO_XIAO_MI_CRASH_7698", "================onTrimMemory==============");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onCreate]");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);// flag防截屏录屏
        setContentView(R.layout.is_activity_locus_login);
        // Logs the static reset flag, which promptClearData sets to false.
        TokenPlusLogUtils.d(TAG, "Constants.RESET_PASS=" + Constants.RESET_PASS);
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
        // Every drawn pattern is routed through PatterListener; only onPatternDetected acts on it.
        lpv.setOnPatternListener(new PatterListener());

        forget_layout.setVisibility(View.VISIBLE);
        // 获取Intent
        Intent i = getIntent();
        // A push message carried by the launching intent is stored through
        // AndroidUtility.savePushMessage; without the extra nothing is saved.
        if (i != null) {
            String notification_msg = i.getStringExtra("NOTIFICATION_MESSAGE");
            if (notification_msg != null) {
                AndroidUtility.savePushMessage(mContext, notification_msg);
            }
        }
        login_text.setVisibility(View.VISIBLE);

        forgetTxt.setVisibility(View.VISIBLE);
        layout_locuslogin.setBackgroundResource(R.drawable.ic_login_blackground);
        setHead();
    }

    /**
     * Configures the navigation bar with the right part hidden and a left button that finishes the
     * activity, then hides the whole bar.
     */
    void setHead() {
        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.modify));
        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.get(922), "[HomeStartLocusLoginActivity.OnNavigationButtonClick]");
                switch (which) {
                    // Index 0 is the left button; any other index is ignored.
                    case 0: // left navigation button
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        mNavigationBar.setNavigationBarListener(listener);
        mNavigationBar.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onStart]");
        super.onStart();
        // Removes pending tasks first, so restarting the activity does not leave two countdowns
        // posting to the same handler.
        handler.removeCallbacks(unLockTask);
        handler.removeCallbacks(showUnlockTimeTask);

        long now = System.currentTimeMillis();
        // This value is 0 when no lock is active, because UnLockTask and promptClearData reset it,
        // so the check below passes at once.
        long unlockTime = ((Global) getApplication()).getLastLockLoginTime();

        // Example: locked at t=100000 ms and started at t=130000. Since 130000 is not greater than
        // 160000, the view stays disabled and unLockTask runs after 60000 - 30000 = 30000 ms.
        if (now > unlockTime + 60000) {
            lpv.setEnabled(true);
            lock_timeTxt.setVisibility(View.INVISIBLE);
            msgTxt.setVisibility(View.INVISIBLE);
        } else {
            lpv.setEnabled(false);
            handler.postDelayed(unLockTask, 60000 - (now - unlockTime));
            // Starts the once-per-second countdown right away instead of after the first second.
            handler.post(showUnlockTimeTask);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onDestroy]");

        // Removing both tasks stops the self-reposting countdown from touching views after the
        // activity is gone.
        handler.removeCallbacks(unLockTask);
        handler.removeCallbacks(showUnlockTimeTask);

        lpv.removeAllView();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onNewIntent]");
        super.onNewIntent(intent);

        forgetTxt.setVisibility(View.VISIBLE);
        msgTxt.setVisibility(View.GONE);

        int wrongInputnum = ((Global) this.getApplication()).getWrongInputnum();
        int pwdmaximum = ((Global) this.getApplication()).getPwdmaximum();
        // Turns the wrong-try count into tries left, e.g. max 5 with 2 wrong gives 3. With no
        // wrong tries the value equals the max and no message is set.
        wrongInputnum = pwdmaximum - wrongInputnum;
        if (wrongInputnum != pwdmaximum) {
            String msg = String.format(getString(R.string.leftnumtxt), wrongInputnum);
            msgTxt.setText(msg);
            msgTxt.setTextColor(Color.RED);
            // The tries-left text is made visible only while the lock countdown is showing.
            if (lock_timeTxt.getVisibility() == View.VISIBLE){
                msgTxt.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Runs when the 60-second lock ends. It re-enables input, stops the countdown, hides the timer
     * and closes the lock dialog. It also zeroes the lock time so onStart no longer treats the
     * view as locked.
     */
    class UnLockTask implements Runnable {
        @Override
        public void run() {
            LogUtils.loge(NativeHelper.get(746), "[HomeStartLocusLoginActivity.run]");

            HomeStartLocusLoginActivity.this.lpv.setEnabled(true);
            handler.removeCallbacks(showUnlockTimeTask);
            lock_timeTxt.setVisibility(View.INVISIBLE);

            if (lockDialog != null && lockDialog.isShowing()) {
                lockDialog.dismiss();
            }

            ((Global) getApplication()).setLastLockLoginTime(0);
        }
    }

    /**
     * Refreshes the remaining lock time and reposts itself every second until UnLockTask or
     * onDestroy removes it.
     */
    class ShowUnlockTimeTask implements Runnable {
        @Override
        public void run() {
            LogUtils.loge(NativeHelper.get(1914), "[HomeStartLocusLoginActivity.run]");

            // Example: locked at t=0 and now at t=15000, count is 0 + 61000 - 15000 = 46000 ms.
            // Formatting that as a Date in GMT keeps any timezone offset out of the shown value.
            long count = ((Global) getApplication()).getLastLockLoginTime() + 61000 - System.currentTimeMillis();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            lock_timeTxt.setVisibility(View.VISIBLE);
            String timeStr = sdf.format(new Date(count));

            String timestr = timeStr + mContext.getResources().getString(R.string.second);
            String str = getResources().getString(R.string.left_second);
            timestr = str + timestr;
            lock_timeTxt.setText(timestr);
            // Has no end condition of its own; only removeCallbacks stops the repeat.
            handler.postDelayed(this, 1000);

        }
    }

    /**
     * Shared with ShowUnlockTimeTask, which sets its time zone to GMT on each run.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.get(1319));
    /**
     * These are single instances, so the removeCallbacks calls elsewhere can find exactly the
     * posted runnables.
     */
    ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();
    UnLockTask unLockTask = new UnLockTask();

    class PatterListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onPatternStart]");
        }

        @Override
        public void onPatternCleared() {
            LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onPatternCleared]");
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(NativeHelper.get(667), "[HomeStartLocusLoginActivity.onPatternCellAdded]");
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onPatternDetected]");

            // The pattern is read before the delayed check. Input is disabled so nothing new can
            // be drawn while the check is waiting.
            final String password = lpv.getPassword();
            IsprintActivity.isStartLogin = false;
            HomeStartLocusLoginActivity.this.lpv.setEnabled(false);
            // The check runs 300 ms later on the handler's main thread.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LogUtils.loge(NativeHelper.get(2533), "[HomeStartLocusLoginActivity.run]");
                    try {
                        // PwdOperate throws when the pattern is wrong. The catch below treats any
                        // Exception the same way, including failures in key derivation or the
                        // database.
                        PwdOperate(password);
                        ((Global) getApplication()).setTime(System.currentTimeMillis());
                    } catch (Exception e) {
                        e.printStackTrace();
                        int wrongInputnum = ((Global) HomeStartLocusLoginActivity.this.getApplication()).getWrongInputnum();
                        wrongInputnum++;
                        ((Global) HomeStartLocusLoginActivity.this.getApplication()).setWrongInputnum(wrongInputnum);
                        int pwdmaximum = ((Global) HomeStartLocusLoginActivity.this.getApplication()).getPwdmaximum();
                        // Now holds tries left, e.g. max 5 with 3 wrong gives 2.
                        pwdmaximum = pwdmaximum - wrongInputnum;
                        int startLockpwdmaxnum = ((Global) getApplication()).getStartLockpwdmaxnum();

                        // Stays enabled below the lock threshold, when no tries are left, or when
                        // the threshold is 0. Example with threshold 3 and max 5: wrong counts 1
                        // and 2 stay enabled, 3 and 4 lock for 60 s, and 5 leaves 0 tries and
                        // falls through to the clear-data prompt.
                        if (wrongInputnum < startLockpwdmaxnum
                                || pwdmaximum <= 0
                                || startLockpwdmaxnum == 0
                                ) {
                            lpv.setEnabled(true);
                        } else {
                            lpv.setEnabled(false);
                            ((Global) getApplication()).setLastLockLoginTime(System.currentTimeMillis());
                            String messageStr = getResources().getString(R.string.pwd_lock);
                            String buttonStr = getResources().getString(R.string.OK);
                            lockDialog = new AlertDialog.Builder(HomeStartLocusLoginActivity.this)
                                    .setTitle(R.string.Message)
                                    .setMessage(messageStr)
                                    .setPositiveButton(buttonStr, null)
                                    .create();
                            lockDialog.show();

                            // Schedules the unlock after the full 60 s and starts the visible
                            // countdown immediately.
                            handler.postDelayed(unLockTask, 60000);
                            handler.post(showUnlockTimeTask);
                        }
                        // The tries-left value computed above can be 0 or below once the maximum
                        // is reached.
                        String msg = String.format(getResources().getString(R.string.leftnumtxt), pwdmaximum);
                        lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        msgTxt.setText(msg);
                        msgTxt.setVisibility(View.VISIBLE);
                        msgTxt.setTextColor(Color.RED);

                        Animation shake = AnimationUtils.loadAnimation(HomeStartLocusLoginActivity.this, R.anim.shake);
                        msgTxt.startAnimation(shake);

                        // Reaching the maximum opens the clear-data prompt, which cannot be
                        // cancelled, and hides the tries message.
                        if (wrongInputnum >= ((Global) getApplication()).getPwdmaximum()) {
                            promptClearData();
                            BaseActivity.witchSetCurrentTab = 0;
                            msgTxt.setVisibility(View.INVISIBLE);
                        }
                    }

                }
            }, 300L);

        }
    }

    /**
     * A failed or erroring check is rethrown to the caller with no state changed. On success it
     * re-enables input, appends a "Login|LoginSuccess|time" line, records the login type as
     * "locus", clears the pattern, opens the user list and resets the wrong-try count.
     */
    private void PwdOperate(String password) throws Exception {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.PwdOperate]");
        try {
            if (!getPwdcorState(password)) {
                throw new RuntimeException("password is wrong");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        HomeStartLocusLoginActivity.this.lpv.setEnabled(true);
        String DateTime;
        String type = "Login";
        String logTime = "LoginSuccess";
        String stringtemp;
        DateTime = Utility.TIME_SECODE.format(new Date());
        stringtemp = type + "|" + logTime + "|"
                + DateTime;
        writelog(stringtemp);

        ((Global) getApplication()).setLoginType("locus");
        lpv.clearPattern();
        // log
        String operateType = getResources().getString(R.string.log_login);
        String operateTime;
        operateTime = Utility.TIME_SECODE.format(new Date());

        // Both branches open the user list; the first also clears homeStartFlag so it applies to
        // one start only.
        if (BaseActivity.homeStartFlag) {
            BaseActivity.homeStartFlag = false;
            ActivityUtils.startUserListActivity(this);

        } else {
            ActivityUtils.startUserListActivity(this);
        }
        ((Global) getApplication()).setWrongInputnum(0);
        msgTxt.setText("");
        msgTxt.setVisibility(View.INVISIBLE);

    }

    /**
     * On OK it clears both reset flags, deletes vcard.db, and zeroes the lock time and login type.
     * It then resets session and try settings through Global, closes every registered activity and
     * returns to the choose-login screen.
     */
    private void promptClearData() {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.promptClearData]");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.clear_data_prompt))
                .setTitle(getString(R.string.Message))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.get(912), "[HomeStartLocusLoginActivity.onClick]");
                        Constants.RESET_PASS = false;
                        Constants.RESET_GESTUREPASSWORD = false;
                        ClearData.cleanDatabaseByName(getApplicationContext(), "vcard.db");
                        ((Global) getApplication()).setLastLockLoginTime(0);
                        ((Global) getApplication()).setLoginType("");
                        ((Global) getApplication()).setDefalutSessionAndPassTry();
                        BaseActivity.witchSetCurrentTab = 0;
                        TokenApplication.getAppManager().finishAllActivity();
                        ActivityUtils.startChooseLogin(HomeStartLocusLoginActivity.this);
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Returns false only on the database path when key derivation yields null. A hash mismatch, or
     * any error, is thrown instead.
     */
    private boolean getPwdcorState(String password) throws Exception {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.getPwdcorState]");
        boolean result;
        SharedPreferences applicationPreferences = getSharedPreferences("client_preferences",
                Context.MODE_PRIVATE);
        String hash = applicationPreferences.getString("password_hash", "");
        // When no hash is stored, the pattern is verified by opening the encrypted database with
        // the key derived from it.
        if ("".equals(hash)) {
            SqlcipherDBOp mdb = null;
            Cursor c = null;
            try {
                mdb = SqlcipherDBOp.getInstance(getApplicationContext());
                mdb.mSecret = TextLoginActivity.deriveDbKey(password, mdb.mSecretID);
                // A null key skips the query, so c stays null and the result below is false.
                if (mdb.mSecret != null) {
                    c = mdb.query("select * from Cards", null, mdb.mSecret);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (c != null) {
                    c.close();
                }
                if (mdb != null) {
                    mdb.close();
                }
            }
            // Only whether a cursor was obtained matters here; it was already closed in the
            // finally block.
            result = null != c;
            // 确定输入正确
            if (result) {
                // On a correct pattern, the derived key is kept in TextLoginActivity.mSysPwd and
                // rekey is called. An AES-encoded copy of the pattern, keyed by the Android ID and
                // Base64-encoded, goes into BaseActivity.PASSWORD_ENCYPYT. The hash is saved so
                // later logins take the hash path.
                TextLoginActivity.mSysPwd = mdb.mSecret;
                mdb.rekey(mdb.mSecret, "");
                MessageDigest md = MessageDigest.getInstance("sha-1");
                new AES256Concrete();
                md.update(password.getBytes());
                hash = new String(Base64.encode(md.digest()));
                SharedPreferences.Editor e = applicationPreferences.edit();
                BaseActivity.PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode(
                        password.getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
                e.putString("password_hash", hash);
                // commit writes synchronously, so the hash is stored before the user list opens.
                e.commit();
            }
        } else {
            // The Base64 SHA-1 of the pattern must match the stored string exactly. On a match the
            // database key is derived again for mSysPwd without opening the database.
            MessageDigest md = MessageDigest.getInstance("sha-1");
            if (md != null) {
                md.update(password.getBytes());
                if (hash.equals(new String(Base64.encode(md.digest())))) {
                    result = true;
                    SqlcipherDBOp mdb = SqlcipherDBOp.getInstance(getApplicationContext());
                    mdb.mSecret = TextLoginActivity.deriveDbKey(password, mdb.mSecretID);
                    TextLoginActivity.mSysPwd = mdb.mSecret;
                } else {
                    throw new RuntimeException("password is wrong");
                }
            } else {
                throw new RuntimeException("password is wrong");
            }
        }
        return result;
    }

    public void onForget(View v) {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onForget]");
        ActivityUtils.startForgetPass(this);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Appends one line to Log/log.txt under the app's files directory. IOExceptions while opening
     * or writing are swallowed, so a missing Log folder just means no line is written.
     */
    public void writelog(String log) {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.writelog]");
        FileWriter filewriter = null;
        BufferedWriter bufferedwriter = null;
        try {
            File dir = getApplicationContext().getFilesDir();
            String logpath = dir.getAbsolutePath() + "/Log/log.txt";
            // The second argument opens the file in append mode, keeping earlier lines.
            filewriter = new FileWriter(logpath, true);
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write(log);
            bufferedwriter.newLine();
            bufferedwriter.flush();
        } catch (IOException e) {
        } finally {
            if (bufferedwriter != null) {
                try {
                    bufferedwriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[HomeStartLocusLoginActivity.onBackPressed]");

        // Closes every registered activity instead of returning to a previous screen.
        TokenApplication.getAppManager().finishAllActivity();

    }

}
