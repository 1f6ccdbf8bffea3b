/*
 * Gesture-pattern unlock screen: a LockPatternView listener takes the drawn pattern's password
 * string and, after 300 ms, passes it to PwdOperate, which checks it through getPwdcorState. On
 * success it opens the user list, or, when Constants.RESET_PASS is set, the pattern or text setup
 * screen. The wrong-input count, the maximum and lock-threshold counts and the time of the last
 * lock live in the Global application object, so they outlive this activity. Hitting the threshold
 * disables the pattern for 60 seconds: UnLockTask re-enables it while ShowUnlockTimeTask refreshes
 * a countdown every second on the shared handler. Hitting the maximum offers a data wipe, and
 * onStart restores a lock that is still running when the screen comes back.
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
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.strings.C;

/**
 * login screen, gesture password
 */
public class OldLocusLoginActivity extends BaseActivity {

    private LockPatternView lpv;

    TextView forgetTxt, msgTxt, lock_timeTxt;

    ImageView login_icon;// logo
    TextView login_text;

    private RelativeLayout forget_layout;// forget password layout

    private NavigationBar mNavigationBar;// head part
    RelativeLayout layout_locuslogin;// layout

    /**
     * Runs the delayed pattern check, the unlock task and the countdown on the main thread.
     * onStart and onDestroy remove both tasks so they never stack up or run after the views are
     * gone.
     */
    Handler handler = new Handler();

    /**
     * A single shared instance, so that removeCallbacks can cancel the self-reposting countdown
     * from onStart, onDestroy and UnLockTask.
     */
    ShowUnlockTimeTask showUnlockTimeTask = new ShowUnlockTimeTask();

    /**
     * Kept so that UnLockTask can dismiss the lock notice if it is still open when the 60 seconds
     * end.
     */
    Dialog lockDialog;

    /**
     * Formats the remaining lock time. ShowUnlockTimeTask sets it to GMT so that a millisecond
     * count prints as a duration, not as a local clock time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(C.a(2492));

    /**
     * Set in onCreate and used by ShowUnlockTimeTask for resources and by getPwdcorState for the
     * Android ID.
     */
    public Context mContext;

    public static final String TAG = "OldLocusLoginActi";

    @Override
    public void onLowMemory() {
        // Only logs; nothing is released here or in onTrimMemory.
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onLowMemory]");
        LogUtils.loge("LOGTAG_NO_XIAO_MI_CRASH_7698", "==========LocusLoginActivity======onLowMemory==============");
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onTrimMemory]");
        LogUtils.loge("LOGTAG_NO_XIAO_MI_CRASH_7698", "==========LocusLoginActivity======onTrimMemory==============");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onCreate]");

        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content from the recent-apps preview
        // while the pattern is entered.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.is_activity_locus_login);
        TokenPlusLogUtils.d(TAG, "Constants.RESET_PASS=" + Constants.RESET_PASS);
        mContext = this;
        // set up
        lpv = (LockPatternView) findViewById(R.id.locusView);
        forgetTxt = (TextView) findViewById(R.id.forget);
        lock_timeTxt = (TextView) findViewById(R.id.lock_time);
        msgTxt = (TextView) findViewById(R.id.pwd_message);
        login_icon = (ImageView) findViewById(R.id.login_icon);
        login_text = (TextView) findViewById(R.id.login_text);
        layout_locuslogin = (RelativeLayout) findViewById(R.id.layout_locuslogin);

        forget_layout = (RelativeLayout) findViewById(R.id.forget_layout);
        lpv.setTactileFeedbackEnabled(true);
        lpv.setOnPatternListener(new PatterListener());
        forget_layout.setVisibility(View.VISIBLE);

        // A push message carried in the launching intent is saved before the screen is set up, so
        // it is not lost behind the login.
        if (getIntent() != null) {
            String message = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
            if (message != null) {
                AndroidUtility.savePushMessage(mContext, message);
            }

        }
        // In reset mode the screen asks for the current pattern before it is changed: branding,
        // the forgot link and the message are hidden, and lock_timeTxt shows the reset title.
        if (Constants.RESET_PASS) {
            lock_timeTxt.setText(getString(R.string.reset_pass_title));
            lock_timeTxt.setTextColor(Color.BLACK);
            lock_timeTxt.setVisibility(View.VISIBLE);
            forgetTxt.setVisibility(View.GONE);
            msgTxt.setVisibility(View.GONE);
            login_text.setVisibility(View.GONE);
            login_icon.setVisibility(View.GONE);
            forget_layout.setVisibility(View.GONE);
            layout_locuslogin.setBackgroundResource(R.drawable.ic_login_setting_blackground);
        } else {
            login_text.setVisibility(View.VISIBLE);
            forgetTxt.setVisibility(View.VISIBLE);
            layout_locuslogin.setBackgroundResource(R.drawable.ic_login_blackground);

        }
        setHead();
    }

    /**
     * set head
     */
    void setHead() {
        // init
        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        // The bar is shown only in reset mode, where its left button (index 0) closes this screen
        // and returns to the caller; in normal login it stays hidden.
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.modify));
        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {

            @Override
            public void OnNavigationButtonClick(int whichButton) {
                LogUtils.loge(C.a(2326), "[OldLocusLoginActivity.OnNavigationButtonClick]");

                switch (whichButton) {
                    case 0:// left button
                        finish();
                        break;
                    default:
                        break;
                }

            }
        };
        mNavigationBar.setNavigationBarListener(listener);
        if (Constants.RESET_PASS) {
            mNavigationBar.setVisibility(View.VISIBLE);
        } else {
            mNavigationBar.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onStart]");
        super.onStart();

        // Pending tasks are cleared before any are reposted, so repeated starts never run two
        // countdown loops at once.
        handler.removeCallbacks(unLockTask);
        handler.removeCallbacks(showUnlockTimeTask);
        long currentTime = System.currentTimeMillis();
        long lastLockLoginTime = ((Global) getApplication())
                .getLastLockLoginTime();
        // A lock is active for 60 s after lastLockLoginTime. Example: locked at 100 000 ms and
        // started at 130 000 ms gives 130 000 ≤ 160 000, so unLockTask fires after 60 000 − 30 000
        // = 30 000 ms. UnLockTask stores 0, which makes this test pass from then on.
        if (currentTime > lastLockLoginTime + 60 * 1000) {
            // In reset mode the pattern view and labels keep their state from onCreate, and msgTxt
            // is shown below instead.
            if(!Constants.RESET_PASS) {
                lpv.setEnabled(true);
                lock_timeTxt.setVisibility(View.INVISIBLE);
                msgTxt.setVisibility(View.INVISIBLE);
            }
        } else {
            lpv.setEnabled(false);
            handler.postDelayed(unLockTask, 1000 * 60 - (currentTime - lastLockLoginTime));
            handler.post(showUnlockTimeTask);
        }
        if (Constants.RESET_PASS) {
            msgTxt.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onDestroy]");
        handler.removeCallbacks(unLockTask);
        handler.removeCallbacks(showUnlockTimeTask);
        lpv.removeAllView();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onNewIntent]");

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

        // leftnum equals maxno only when there were no wrong inputs. Example: a maximum of 5 with
        // 2 wrong inputs shows 3 tries left. The message is made visible only while lock_timeTxt
        // shows a running countdown.
        int wronginputnum = ((Global) getApplication())
                .getWrongInputnum();
        int maxno = ((Global) getApplication())
                .getPwdmaximum();
        int leftnum = maxno - wronginputnum;
        if (leftnum != maxno) {
            if (!Constants.RESET_PASS) {
                String msg = String.format(getString(R.string.leftnumtxt),
                        leftnum);
                msgTxt.setText(msg);
                msgTxt.setTextColor(Color.RED);
                if (lock_timeTxt.getVisibility() == View.VISIBLE) {
                    msgTxt.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * PassWord is operated accordingly
     *
     * @param masterPwd
     * @throws Exception
     */
    private void PwdOperate(String masterPwd) throws Exception {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.PwdOperate]");

        // getPwdcorState either returns false or throws on a wrong pattern. Both cases leave here
        // as an exception, which the caller in PatterListener counts as a wrong attempt.
        try {
            if (!getPwdcorState(masterPwd)) {
                throw new RuntimeException("password is wrong");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // 登录成功
        lpv.setEnabled(true);
        // After the old pattern is verified, reset mode opens pattern setup when
        // RESET_GESTUREPASSWORD is set and text login otherwise. finish() keeps the back button
        // from returning to this check.
        if (Constants.RESET_PASS) {
            if (Constants.RESET_GESTUREPASSWORD) {
                ActivityUtils.startLocusSet(OldLocusLoginActivity.this);
            } else {
                ActivityUtils.startTextLoginActivity(OldLocusLoginActivity.this);
            }
            finish();

        } else {
            // Normal login appends a success line to the file log and records the login type
            // "locus" before leaving for the user list.
            writelog("Login|LoginSuccess|" + Utility.TIME_SECODE.format(new Date()));
            ((Global) getApplication()).setLoginType("locus");
            lpv.clearPattern();
            String text = getResources().getString(R.string.log_login);
            String loginTime = Utility.TIME_SECODE.format(new Date());

            // homeStartFlag is cleared when set; both branches open the user list.
            if (BaseActivity.homeStartFlag) {
                BaseActivity.homeStartFlag = false;
                ActivityUtils.startUserListActivity(OldLocusLoginActivity.this);
            } else {
                ActivityUtils.startUserListActivity(OldLocusLoginActivity.this);

            }

            ((Global) getApplication()).setWrongInputnum(0);
            msgTxt.setText("");
            msgTxt.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * data is cleared
     */
    private void promptClearData() {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.promptClearData]");
        // The dialog cannot be cancelled and has only an OK button, so the user can only go on to
        // the wipe.
        AlertDialog.Builder builder = new AlertDialog.Builder(OldLocusLoginActivity.this)
                .setMessage(getString(R.string.clear_data_prompt))
                .setTitle(getString(R.string.Message))
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                LogUtils.loge(C.a(2322), "[OldLocusLoginActivity.onClick]");

                                // The wipe clears the reset flags, deletes "vcard.db", resets the
                                // lock time, login type and session and password-try values, and
                                // selects tab 0. It finishes every activity before opening the
                                // choose-login screen, so that screen becomes the only one left.
                                Constants.RESET_PASS = false;
                                Constants.RESET_GESTUREPASSWORD = false;
                                ClearData.cleanDatabaseByName(OldLocusLoginActivity.this.getApplicationContext(), "vcard.db");

                                // Reset three variables
                                ((Global) (getApplication())).setLastLockLoginTime(0);
                                ((Global) (getApplication())).setLoginType("");
                                ((Global) (getApplication())).setDefalutSessionAndPassTry();

                                BaseActivity.witchSetCurrentTab = 0;
                                // Destroy all pages
                                TokenApplication.getAppManager().finishAllActivity();
                                // Jump to choose the login page
                                ActivityUtils.startChooseLogin(OldLocusLoginActivity.this);
                            }
                        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * A single shared instance, so the pending unlock can be removed in onStart and onDestroy.
     */
    UnLockTask unLockTask = new UnLockTask();

    class UnLockTask implements Runnable {

        @Override
        public void run() {
            LogUtils.loge(C.a(575), "[OldLocusLoginActivity.run]");

            // Ends the lock: enables the pattern, stops the countdown, hides the timer and
            // dismisses the notice. Storing 0 as the lock time makes onStart see no lock.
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
            LogUtils.loge(C.a(2217), "[OldLocusLoginActivity.run]");

            // Remaining time is measured against 61 s, not the 60 s lock. Example: 10 000 ms after
            // locking gives 61 000 − 10 000 = 51 000 ms, which prints as 51 seconds in GMT.
            long time = 1000 * 61
                    - (System.currentTimeMillis() - ((Global) getApplication())
                    .getLastLockLoginTime() );
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            lock_timeTxt.setVisibility(View.VISIBLE);

            String formatTime = sdf.format(new Date(time))
                    + mContext.getResources().getString(R.string.second);
            String head = getResources().getString(R.string.left_second);
            lock_timeTxt.setText(head + formatTime);

            // Reposts itself every second until UnLockTask, onStart or onDestroy removes it.
            handler.postDelayed(this, 1000);
        }

    }

    /**
     * Only onPatternDetected acts; the other callbacks just log.
     */
    class PatterListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            LogUtils.loge(TAG, "[OldLocusLoginActivity.onPatternStart]");
        }

        @Override
        public void onPatternCleared() {
            LogUtils.loge(TAG, "[OldLocusLoginActivity.onPatternCleared]");
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(C.a(1447), "[OldLocusLoginActivity.onPatternCellAdded]");
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(TAG, "[OldLocusLoginActivity.onPatternDetected]");
            // The password is read before the view is disabled and is kept in a final local, so
            // the delayed runnable checks exactly the pattern that was drawn.
            final String masterPwd = lpv.getPassword();
            IsprintActivity.isStartLogin = false;
            // Disabling the view blocks further input during the 300 ms wait and the check; each
            // outcome below decides whether it is enabled again.
            lpv.setEnabled(false);

            // check the pattern after a short delay
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LogUtils.loge(C.a(362), "[OldLocusLoginActivity.run]");

                    try {
                        // Success stores a login timestamp and returns. Any exception, whether a
                        // wrong pattern or a database failure, falls through to the wrong-attempt
                        // handling.
                        PwdOperate(masterPwd);
                        ((Global) getApplication())
                                .setTime(System.currentTimeMillis());// Sign in successfully timestamp
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // In reset mode num stays 0, so the setWrongInputnum call below zeroes the
                    // counter rather than raising it.
                    int num = 0;
                    int pwdraltenum = 0;
                    if (!Constants.RESET_PASS) {
                        num = ((Global) getApplication())
                                .getWrongInputnum();
                        num++;
                    }
                    int pwdmaximum = ((Global) getApplication())
                            .getPwdmaximum();

                    ((Global) getApplication()).setWrongInputnum(num);

                    pwdraltenum = pwdmaximum - num;
                    int startLockpwdmaxnum = ((Global) getApplication())
                            .getStartLockpwdmaxnum();// wrong inputs after which the pattern is locked for 60 seconds

                    // Example with threshold 3 and maximum 5: the 3rd wrong input gives num 3 and
                    // 2 left, so a lock starts; the 5th gives 0 left, so there is no lock and the
                    // wipe is prompted below. A threshold of 0 turns locking off.
                    if (num >= startLockpwdmaxnum && pwdraltenum > 0 && startLockpwdmaxnum != 0) {
                        if (Constants.RESET_PASS) {
                            lpv.setEnabled(true);
                        } else {
                            // The lock time is stored before the unlock is posted, so a restart in
                            // the meantime computes the same remaining time in onStart. The
                            // countdown starts at once and the unlock fires after 60 000 ms.
                            lpv.setEnabled(false);
                            ((Global) getApplication())
                                    .setLastLockLoginTime(System
                                            .currentTimeMillis());
                            String msg = getResources().getString(
                                    R.string.pwd_lock);
                            String btn = getResources().getString(
                                    R.string.OK);
                            lockDialog = new AlertDialog.Builder(
                                    OldLocusLoginActivity.this)
                                    .setTitle(R.string.Message)
                                    .setMessage(msg)
                                    .setPositiveButton(btn, null).create();
                            lockDialog.show();

                            handler.postDelayed(unLockTask, 1000 * 60);
                            handler.post(showUnlockTimeTask);
                        }
                    } else {
                        lpv.setEnabled(true);
                    }
                    // Normal mode shows the remaining tries in red with a shake. Once num reaches
                    // the maximum, the wipe prompt opens and the message is hidden.
                    if (!Constants.RESET_PASS) {
                        String msg = String.format(getResources().getString(
                                R.string.leftnumtxt), pwdraltenum);
                        lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        msgTxt.setText(msg);
                        msgTxt.setVisibility(View.VISIBLE);
                        msgTxt.setTextColor(Color.RED);
                        Animation animation = AnimationUtils.loadAnimation(
                                OldLocusLoginActivity.this, R.anim.shake);
                        msgTxt.startAnimation(animation);
                        if (num >= ((Global) getApplication())
                                .getPwdmaximum() && !Constants.RESET_PASS) {
                            promptClearData();
                            BaseActivity.witchSetCurrentTab = 0;
                            msgTxt.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // In reset mode the failure is reported in lock_timeTxt with the
                        // old-pattern-wrong text, and no tries are counted.
                        String msg = getString(R.string.oldpwdwrong);
                        lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        lock_timeTxt.setText(msg);
                        lock_timeTxt.setVisibility(View.VISIBLE);
                        lock_timeTxt.setTextColor(Color.RED);
                        Animation animation = AnimationUtils.loadAnimation(
                                OldLocusLoginActivity.this, R.anim.shake);
                        lock_timeTxt.startAnimation(animation);
                    }
                }
            }, 300);
        }
    }

    /**
     * Whether the password matches
     *
     * @throws Exception
     */
    private boolean getPwdcorState(String masterPwd) throws Exception {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.getPwdcorState]");

        // Which path runs depends on whether a pattern hash was stored earlier in
        // "client_preferences".
        SharedPreferences settings = getSharedPreferences("client_preferences", 0);
        String password_hash = settings.getString("password_hash", "");
        // With no stored hash, the pattern is checked against the database itself. A key is
        // derived from the pattern and the database's mSecretID, and it counts as correct only if
        // a query on Cards returns a cursor. A null key returns false, and query exceptions are
        // rethrown.
        if ("".equals(password_hash)) {
            SqlcipherDBOp instance = null;
            Cursor c = null;
            try {
                instance = SqlcipherDBOp.getInstance(getApplicationContext());
                instance.mSecret = TextLoginActivity.deriveDbKey(masterPwd,
                        instance.mSecretID);
                if (instance.mSecret == null) {
                    return false;
                }
                c = instance.query("select * from Cards",
                        null, instance.mSecret);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (c != null) {
                    c.close();
                }
                if (instance != null) {
                    instance.close();
                }

            }
            // The cursor is already closed here; only whether it was non-null is used.
            boolean returnValue = !(c == null);

            if (returnValue == false) {
                return false;
            }

            // The derived key is kept in TextLoginActivity.mSysPwd for later database access, and
            // the database is rekeyed with it and "".
            TextLoginActivity.mSysPwd = instance.mSecret;
            instance.rekey(instance.mSecret, "");

            // The Base64 SHA-1 of the pattern is stored as password_hash, so later logins take the
            // else branch. PASSWORD_ENCYPYT receives the pattern AES-encoded with the Android ID.
            MessageDigest md = MessageDigest.getInstance("sha-1");
            AES256Concrete mc = new AES256Concrete();
            md.update(masterPwd.getBytes());
            byte[] digest = md.digest();
            String hash = new String(Base64.encode(digest));

            SharedPreferences.Editor edit = settings.edit();
            BaseActivity.PASSWORD_ENCYPYT = new String(Base64.encode(mc.encode(masterPwd.getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
            edit.putString("password_hash", hash);
            // commit() writes synchronously, so the hash is saved before this method returns.
            edit.commit();
            return returnValue;

        } else {
            // With a stored hash, the Base64 SHA-1 of the pattern is compared to it. A mismatch
            // throws instead of returning false.
            boolean returnValue = false;
            MessageDigest md = MessageDigest.getInstance("sha-1");
            if (md == null) {
                throw new RuntimeException(
                        "password is wrong");
            }
            md.update(masterPwd.getBytes());
            byte[] digest = md.digest();
            String newHash = new String(Base64.encode(digest));
            returnValue = password_hash.equals(newHash);
            if (!returnValue) {
                throw new RuntimeException(
                        "password is wrong");
            }

            // A match re-derives the database key into mSysPwd without opening the database.
            SqlcipherDBOp instance = SqlcipherDBOp
                    .getInstance(this.getApplicationContext());
            instance.mSecret = TextLoginActivity.deriveDbKey(masterPwd,
                    instance.mSecretID);
            TextLoginActivity.mSysPwd = instance.mSecret;

            return returnValue;

        }
    }

    /**
     * Takes a View so it can act as a click handler, and opens the forgot-password screen with a
     * slide animation.
     */
    public void onForget(View v) {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onForget]");

        ActivityUtils.startForgetPass(this);

        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

    }

    /**
     * Appends one line to Log/log.txt under the app's internal files directory. FileWriter opens
     * in append mode and throws FileNotFoundException, an IOException, if the Log folder is
     * absent. Write failures are only logged, so a login never fails because of the log.
     */
    public void writelog(String str) {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.writelog]");

        FileWriter fw = null;
        BufferedWriter out = null;
        try {
            fw = new FileWriter(getApplicationContext().getFilesDir()
                    .getAbsolutePath() + "/Log/log.txt", true);
            out = new BufferedWriter(fw);
            out.write(str);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            AndroidUtility.logError(e.getMessage(), TAG);
        } finally {
            // Each writer is closed in its own try, so a failure on the first close does not skip
            // the second.
            try {
                if (out != null) {
                    out.close();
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

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[OldLocusLoginActivity.onBackPressed]");

        // Both branches clear the reset flags. In reset mode back returns normally to the caller;
        // at login every activity is finished, so no screen behind the login can be reached.
        if (Constants.RESET_PASS) {
            Constants.RESET_PASS = false;
            Constants.RESET_GESTUREPASSWORD = false;
            super.onBackPressed();
        } else {
            TokenApplication.getAppManager().finishAllActivity();
            Constants.RESET_PASS = false;
            Constants.RESET_GESTUREPASSWORD = false;
        }
    }

}
