/*
 * Lets the user draw a lock pattern twice to set the gesture password that unlocks the encrypted
 * card database, or to change it when Constants.RESET_PASS is on. The inner pattern listener runs
 * a two-stage flow tracked by needverify: the first draw is checked, and the second must match it.
 * On a match, setDB derives the database key from the pattern. During a reset it also re-encrypts
 * each card seed, then stores a SHA-1 hash and an AES-encoded copy of the pattern in preferences.
 * A fingerprint presenter is then asked to initialise or disable local biometrics, and its results
 * return through onFunctionResult, which shows dialogs or clears the activity stack and opens the
 * user list or the settings screen.
 */
package com.galtenex.plus.module.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.wind.smjce.util.encoders.Base64;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.impl.IFingerPrintPresenterCompl;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.CustomAlertDialog;
import com.galtenex.plus.widget.IndexView;
import com.galtenex.plus.widget.LockPatternView;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.algorithm.AES256Concrete;

import flexjson.JSONDeserializer;

import java.security.MessageDigest;
import java.util.List;

import app.strings.C;

/**
 * Acts as both the screen and the IFunctionView callback target of the fingerprint presenter, so
 * every presenter outcome arrives in onFunctionResult and onSetProgressBarVisibility.
 */
public class LocusSetActivity extends BaseActivity implements IFunctionView {
    public static final String TAG = "LocusSetActivity";
    private NavigationBar mNavigationBar;
    private LockPatternView lpv;
    private IndexView indexView;
    private TextView titleTxt;
    private TextView other;

    Handler handler = new Handler();
    /**
     * Set to this activity in onCreate; it is used as the dialog context and as the source of the
     * Android ID that keys the AES encoding.
     */
    public Context mContext;
    /**
     * The presenter owns the fingerprint work; presenterBean carries fingerprintBean into each
     * doFunction call. If construction in onCreate throws, the exception is only printed and these
     * fields keep their earlier values.
     */
    IFunctionPresenter iFunctionPresenter;
    PresenterBean presenterBean;
    FingerprintBean fingerprintBean;
    boolean resetDB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[LocusSetActivity.onCreate]");
        super.onCreate(savedInstanceState);
        TokenApplication.getAppManager().addActivity(this);
        mContext = this;
        setContentView(R.layout.is_activity_locus_set);
        TokenPlusLogUtils.d(TAG, "Constants.RESET_PASS=" + Constants.RESET_PASS);
        titleTxt = findViewById(R.id.reset_title);
        lpv = findViewById(R.id.locusView);
        indexView = findViewById(R.id.indexView);
        other = findViewById(R.id.other);
        mNavigationBar = findViewById(R.id.layout_navigationbar);
        // The reset flag picks the screen mode: a change-password title with a back arrow that
        // simply finishes, and the alternative-login link hidden; otherwise a first-setup title
        // with a navigation listener.
        if (Constants.RESET_PASS) {
            mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);

            mNavigationBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.loge(C.a(1903), "[LocusSetActivity.onClick]");
                    finish();
                }
            });
            mNavigationBar.getRightLayout().setVisibility(View.GONE);
            mNavigationBar.getLeftLayout().setVisibility(View.VISIBLE);
            mNavigationBar.setBarTitle(getString(R.string.modify));
            other.setVisibility(View.GONE);
        } else {
            mNavigationBar.getRightLayout().setVisibility(View.GONE);
            mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
            mNavigationBar.setBarTitle(getString(R.string.choose_login_locus));
            NavigationBar.NavigationBarListener navigationListener = new NavigationBar.NavigationBarListener() {
                // Only button index 0 is handled and it closes the screen; any other index is
                // ignored.
                public void OnNavigationButtonClick(int which) {
                    LogUtils.loge(C.a(1898), "[LocusSetActivity.OnNavigationButtonClick]");
                    switch (which) {
                        case 0:
                            if (((Global) getApplication()).equals("login")) {
                                Constants.RESET_PASS = false;
                                Constants.RESET_GESTUREPASSWORD = false;
                            }
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            };
            mNavigationBar.setNavigationBarListener(navigationListener);
        }
        // The pattern listener below drives all password logic; the view itself only collects
        // cells and compares draws.
        lpv.setTactileFeedbackEnabled(true);
        lpv.setOnPatternListener(new PatterListener());
        try {
            // The activity is passed both as the host and as the view, so presenter results call
            // back into this instance.
            iFunctionPresenter = new IFingerPrintPresenterCompl(this, mContext, this);
            presenterBean = new PresenterBean();
            fingerprintBean = new FingerprintBean();
            presenterBean.setFingerprintBean(fingerprintBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        LogUtils.loge(TAG, "[LocusSetActivity.onRestart]");
        super.onRestart();
    }

    /**
     * Derives the database key from the drawn pattern and installs it on the shared database
     * object. During a reset it rewrites every card seed under the new pattern. It then saves the
     * pattern hash and the encrypted pattern to preferences. It returns true only when the card
     * table query returns a cursor, and false on any exception or null key. Cursors and database
     * handles are closed in the finally blocks on every path.
     */
    private boolean setDB() {
        // Name of the Cards column whose value is read into column4 and later overwritten with the
        // re-encrypted seed.
        String seedColumn = C.a(741);
        SqlcipherDBOp sqlcipherDBOp = SqlcipherDBOp.getInstance(getApplicationContext());
        SharedPreferences prefs = getSharedPreferences("client_preferences", MODE_PRIVATE);

        LogUtils.loge(TAG, "[LocusSetActivity.setDB]");
        Cursor cursor = null;
        try {
            // The key comes from the pattern plus the database's mSecretID and must be set on
            // mSecret before any query, since the queries below use this instance.
            String password = TextLoginActivity.deriveDbKey(lpv.getPassword(), sqlcipherDBOp.mSecretID);
            sqlcipherDBOp.mSecret = password;
            if (Constants.RESET_PASS) {
                // The stored hash is Base64 of the SHA-1 digest of the pattern string's
                // default-charset bytes.
                MessageDigest digest = MessageDigest.getInstance("sha-1");
                AES256Concrete aes = new AES256Concrete();
                digest.update(lpv.getPassword().toString().getBytes());
                String seedPwdHash = new String(Base64.encode(digest.digest()));
                SharedPreferences.Editor edit = prefs.edit();
                // The previous encrypted pattern is read from preferences; when absent or empty,
                // the in-memory PASSWORD_ENCYPYT is used instead, so old seed keys can still be
                // derived.
                String oldPWD_ENCPYPT = prefs.getString("password_encrpyt", "");
                if (null == oldPWD_ENCPYPT || "".equals(oldPWD_ENCPYPT)) {
                    oldPWD_ENCPYPT = PASSWORD_ENCYPYT;
                }
                // Staged only; a separate editor and commit below decide what is persisted, and an
                // exception before commit discards this edit.
                edit.putString("password_hash", seedPwdHash);
                // The new pattern is AES-encoded with the Android ID bytes as key and
                // Base64-wrapped. It is assigned to both the local value and the shared
                // BaseActivity field, so the later fingerprint calls see the new value.
                String newPWD_ENCPYPT = PASSWORD_ENCYPYT = new String(Base64.encode(aes.encode(lpv.getPassword().toString().getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
                SqlcipherDBOp sqlcipherDBOpOld = SqlcipherDBOp.getInstance(getApplicationContext());
                Cursor oldCursor = null;
                try {
                    sqlcipherDBOpOld = SqlcipherDBOp.getInstance(getApplicationContext());
                    sqlcipherDBOpOld.mSecret = TextLoginActivity.deriveDbKey(lpv.getPassword(), sqlcipherDBOpOld.mSecretID);
                    // A null derived key aborts the whole reset with false before any row is
                    // touched.
                    if (sqlcipherDBOpOld.mSecret == null) {
                        return false;
                    }
                    oldCursor = sqlcipherDBOpOld.query("select * from Cards", null);
                    SeedInfoBean seedInfoBean = new SeedInfoBean();
                    // Re-encrypt every stored seed from the old password key to the new one
                    while (oldCursor.moveToNext()) {
                        String column6 = oldCursor.getString(oldCursor.getColumnIndexOrThrow("column6"));
                        FileBean fileBean = new FileBean();
                        // Only values that start with "{" are parsed as TokenCardInfoBean JSON to
                        // obtain the key-iteration setting; otherwise the FileBean keeps its
                        // default keyIter.
                        if (column6 != null && column6.startsWith("{")) {
                            JSONDeserializer<TokenCardInfoBean> deserializer = new JSONDeserializer<TokenCardInfoBean>();
                            TokenCardInfoBean tokenCardInfoBean = deserializer.deserialize(column6, TokenCardInfoBean.class);
                            seedInfoBean.setTokenCardInfo(tokenCardInfoBean);
                            fileBean.setKeyIter(tokenCardInfoBean.getKeyIter());
                        }
                        fileBean.setColumn1(oldCursor.getString(oldCursor.getColumnIndexOrThrow("column1")));
                        fileBean.setColumn4(oldCursor.getString(oldCursor.getColumnIndexOrThrow(seedColumn)));
                        fileBean.setColumn5(oldCursor.getString(oldCursor.getColumnIndexOrThrow("column5")));
                        byte[] oldKey;
                        // Global.map caches each card's old seed key in Base64, keyed by the
                        // stored encrypted seed. A cache hit skips re-deriving the key from the
                        // old encrypted pattern; a miss derives it and stores it for the next
                        // lookup.
                        if (Global.map.get(fileBean.getColumn4()) != null) {
                            oldKey = Base64.decode(Global.map.get(fileBean.getColumn4()).toString());
                        } else {
                            oldKey = UrlHandleUtils.getKey(oldPWD_ENCPYPT, mContext, fileBean.getKeyIter());
                            Global.map.put(fileBean.getColumn4(), new String(Base64.encode(oldKey)));
                        }
                        // The SDK receives the old and new keys, both derived with the same
                        // keyIter, plus the current encrypted seed, and returns the seed encrypted
                        // for the new key.
                        String newSeed = YESsafeTokenSDK.getNewEncryptedSeed(oldKey, UrlHandleUtils.getKey(newPWD_ENCPYPT, mContext, fileBean.getKeyIter()),
                                fileBean.getColumn4(), 0, false);
                        ContentValues values = new ContentValues();
                        values.put(seedColumn, newSeed);
                        // Rows are matched by column1, so each card is updated in place one at a
                        // time; an exception partway stops the loop and returns false.
                        sqlcipherDBOpOld.update("Cards", values, "column1=?", new String[]{fileBean.getColumn1()});
                    }
                    // the new hash is kept only once every seed opens with the new password
                    edit.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                    if (sqlcipherDBOpOld != null) {
                        sqlcipherDBOpOld.close();
                    }
                }
            }
            // After a reset the new password is also stored like a first-time setup
            TextLoginActivity.mSysPwd = password;
            if (null == TextLoginActivity.mSysPwd) {
                return false;
            }
            // The query only confirms that the derived key opens the card table; its result
            // decides the return value.
            cursor = sqlcipherDBOp.query("select * from Cards", null);
            MessageDigest digest = MessageDigest.getInstance("sha-1");
            AES256Concrete aes = new AES256Concrete();
            digest.update(lpv.getPassword().toString().getBytes());
            String seedPwdHash = new String(Base64.encode(digest.digest()));
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("password_hash", seedPwdHash);
            byte[] pass = AndroidUtility.getAndroidId(mContext).getBytes();
            // Same encoding as the reset branch: pattern bytes AES-encoded with the Android ID,
            // Base64-wrapped into the shared PASSWORD_ENCYPYT, which the fingerprint steps later
            // pass as the encode pin.
            byte[] retArray = aes.encode(lpv.getPassword().toString().getBytes(), pass);
            PASSWORD_ENCYPYT = new String(Base64.encode(retArray));
            edit.commit();
            return cursor != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqlcipherDBOp != null) {
                sqlcipherDBOp.close();
            }
        }
    }

    /**
     * Receives pattern-view events; start, clear and cell-added only log, and all decisions happen
     * in onPatternDetected.
     */
    class PatterListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            LogUtils.loge(TAG, "[LocusSetActivity.onPatternStart]");
        }

        @Override
        public void onPatternCleared() {
            LogUtils.loge(TAG, "[LocusSetActivity.onPatternCleared]");
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(C.a(1456), "[LocusSetActivity.onPatternCellAdded]");
        }

        /**
         * First stage (needverify true): rejects short patterns and, during a reset, a pattern
         * whose derived key equals the current one, then asks the view to accept the draw. Second
         * stage: the draw must match the first one, and a match triggers setDB and the fingerprint
         * follow-up. Each rejection shakes the title, marks the pattern wrong and returns without
         * changing the stage.
         */
        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            LogUtils.loge(TAG, "[LocusSetActivity.onPatternDetected]");
            String oldPass = lpv.getPassword();
            // For example, with MIN_LOCK_PATTERN_SIZE 4, a three-cell draw gives a password of
            // length 3 and is refused with the formatted "too short" message.
            if (needverify && oldPass.length() < LockPatternView.MIN_LOCK_PATTERN_SIZE) {
                titleTxt.setText(String.format(getString(R.string.locus_short), LockPatternView.MIN_LOCK_PATTERN_SIZE));
                titleTxt.startAnimation(AnimationUtils.loadAnimation(LocusSetActivity.this, R.anim.shake));
                lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                titleTxt.setTextColor(Color.RED);
                return;
            }
            String mSecret;
            // A derivation failure is printed and replaced by an empty string, so the equals call
            // below cannot throw.
            try {
                mSecret = TextLoginActivity.deriveDbKey(lpv.getPassword(), SqlcipherDBOp.getInstance(LocusSetActivity.this).mSecretID);
            } catch (Exception e) {
                mSecret = "";
                e.printStackTrace();
            }
            if (Constants.RESET_PASS && mSecret.equals(TextLoginActivity.mSysPwd) && needverify) {
                titleTxt.setText(getString(R.string.password_same));
                titleTxt.startAnimation(AnimationUtils.loadAnimation(LocusSetActivity.this, R.anim.shake));
                lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                titleTxt.setTextColor(Color.RED);
                return;
            }
            // On acceptance the first pattern is shown in indexView, needverify flips to false,
            // and other gets tag 1 so onOther can tell it is in the confirm stage.
            if (needverify) {
                if (lpv.verifyPasswordString(oldPass)) {
                    indexView.setPassword(oldPass);
                    titleTxt.setText(getString(R.string.locus_input_again));
                    titleTxt.setTextColor(Color.BLACK);
                    needverify = false;
                    lpv.clearPattern();
                    other.setTag(1);
                    other.setVisibility(View.GONE);
                }
            } else {
                if (lpv.verifyPasswordStringAgain(oldPass)) {

                    if (Constants.RESET_PASS) {
                        // Passes 0 before the database work and 1 after it;
                        // onSetProgressBarVisibility matches these against its ON and OFF
                        // constants.
                        onSetProgressBarVisibility(0);
                    }
                    // When called on the UI thread, Android runs this at once, so setDB executes
                    // synchronously inside the pattern callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.loge(C.a(635), "[LocusSetActivity.run]");
                            if (setDB()) {// 成功
                                // The view is disabled while the follow-up runs and re-enabled
                                // right after the presenter call returns.
                                lpv.setEnabled(false);
                                ((Global) getApplication()).setLoginType("locus");
                                // Reset path: both reset flags are cleared so later screens act
                                // normally, local fingerprint data tied to the old pattern is
                                // disabled, and the result dialog follows.
                                if (Constants.RESET_PASS) {
                                    Constants.RESET_PASS = false;
                                    Constants.RESET_GESTUREPASSWORD = false;
                                    onSetProgressBarVisibility(1);
                                    iFunctionPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ACTION, presenterBean);
                                    showResetDialog();
                                } else {
                                    // First-setup path: the bean receives this activity, the
                                    // application context and the new encrypted pattern, and the
                                    // presenter's initialise result comes back as an INITIALIZE
                                    // code in onFunctionResult.
                                    fingerprintBean.setActivity(LocusSetActivity.this);
                                    fingerprintBean.setContext(mContext.getApplicationContext());
                                    fingerprintBean.setEncodePin(BaseActivity.PASSWORD_ENCYPYT);
                                    presenterBean.setFingerprintBean(fingerprintBean);
                                    iFunctionPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ACTION, presenterBean);
                                }
                                lpv.setEnabled(true);
                            } else {
                                Toast.makeText(LocusSetActivity.this, getString(R.string.locus_set_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Mismatch on the confirm draw keeps needverify false, so the user can retry
                    // the second draw without redrawing the first.
                    titleTxt.setText(getString(R.string.locus_redone_error));
                    titleTxt.startAnimation(AnimationUtils.loadAnimation(LocusSetActivity.this, R.anim.shake));
                    lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    titleTxt.setTextColor(Color.RED);
                }
            }
        }

    }

    /**
     * True while waiting for the first draw, false while waiting for the confirming draw; onOther
     * can set it back to true.
     */
    private boolean needverify = true;

    /**
     * Shows the post-reset message. On devices with fingerprint support, OK asks the presenter to
     * re-enrol the fingerprint with the new encrypted pattern, and Cancel resets the wrong-input
     * count, closes every activity and opens settings. Without support, a single non-cancelable OK
     * does that reset and navigation.
     */
    private void showResetDialog() {
        if (BaseActivity.isSupportFinger(mContext)) {
            LogUtils.loge(TAG, "[LocusSetActivity.showResetDialog]");
            new android.app.AlertDialog.Builder(this).setMessage(R.string.modify_success_onpenfinger).setTitle(R.string.Message)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fingerprintBean.setActivity(LocusSetActivity.this);
                            fingerprintBean.setContext(mContext.getApplicationContext());
                            fingerprintBean.setEncodePin(BaseActivity.PASSWORD_ENCYPYT);
                            presenterBean.setFingerprintBean(fingerprintBean);
                            // The presenter reports back with the RESETPASSWORD codes, which
                            // onFunctionResult turns into navigation or an error dialog.
                            iFunctionPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ACTION, presenterBean);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Global) getApplication()).setWrongInputnum(0);

                    TokenApplication.getAppManager().finishAllActivity();
                    ActivityUtils.startSettingActivity(mContext);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            }).create().show();
        } else {
            LogUtils.loge(TAG, "[LocusSetActivity.showResetDialog]");
            new AlertDialog.Builder(this).setMessage(R.string.modify_success).setTitle(R.string.Message)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtils.loge(C.a(1961), "[LocusSetActivity.onClick]");

                            ((Global) getApplication()).setWrongInputnum(0);

                            TokenApplication.getAppManager().finishAllActivity();
                            ActivityUtils.startSettingActivity(mContext);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }).setCancelable(false).create().show();
        }
    }

    /**
     * A view tagged 1 means the confirm stage: the method returns to the first-draw state, clears
     * the shown pattern and resets the tag to 0. Any other tag opens the login screen; in reset
     * mode this screen stays on the back stack, otherwise it finishes.
     */
    public void onOther(View view) {
        LogUtils.loge(TAG, "[LocusSetActivity.onOther]");
        if (view.getTag() != null && (Integer) view.getTag() == 1) {
            other.setVisibility(View.VISIBLE);
            other.setText(getString(R.string.change_login_way));
            needverify = true;
            indexView.setPassword("");
            titleTxt.setText(getString(R.string.locus_set));
            view.setTag(0);
        } else {
            if (Constants.RESET_PASS) {
                ActivityUtils.startLogin(this);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            } else {
                ActivityUtils.startLogin(this);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[LocusSetActivity.onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[LocusSetActivity.onBackPressed]");
        if (((Global) getApplication()).equals("login")) {
            Constants.RESET_PASS = false;
            Constants.RESET_GESTUREPASSWORD = false;
        }
        // The reset flags are cleared only when the check above holds; otherwise back navigation
        // leaves them as they are.
        super.onBackPressed();
    }

    @Override
    public void onFunctionResult(PresenterBean presenterBean, int function) {
        switch (function) {
            case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_SUCCESSFUL:
                ((Global) getApplication()).setWrongInputnum(0);
                TokenApplication.getAppManager().finishAllActivity();
                ActivityUtils.startSettingActivity(mContext);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case -514:
                // A null response shows nothing, leaving the user on this screen.
                if (presenterBean.getResponse() != null) {
                    CustomAlertDialog(presenterBean.getResponse());
                }
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ERROR:
                CustomAlertDialog cd = new CustomAlertDialog(mContext);
                cd.setMessage(presenterBean.getAppLoginResponBean().getFingerErrorString());
                cd.setButtonNOVisibility(View.GONE);
                cd.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {

                    @Override
                    public void onSureClickListener() {
                        ((Global) getApplication()).setWrongInputnum(0);
                        TokenApplication.getAppManager().finishAllActivity();
                        ActivityUtils.startSettingActivity(mContext);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }

                    @Override
                    public void onCancelClickListener() {
                    }
                });
                cd.show();
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_OTHERERROR:
                CustomAlertDialog cd1 = new CustomAlertDialog(mContext);
                cd1.setMessage(presenterBean.getResponse());
                cd1.setButtonNOVisibility(View.GONE);
                cd1.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {

                    @Override
                    public void onSureClickListener() {
                        ((Global) getApplication()).setWrongInputnum(0);
                        TokenApplication.getAppManager().finishAllActivity();
                        ActivityUtils.startSettingActivity(mContext);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }

                    @Override
                    public void onCancelClickListener() {
                    }
                });
                cd1.show();
                break;
            case -513:
                CustomAlertDialog(presenterBean.getAppLoginResponBean().getFingerErrorString());
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_SUCCESSFUL:
                ((Global) getApplication()).setWrongInputnum(0);
                TokenApplication.getAppManager().finishAllActivity();
                // isStartLogin is cleared before opening the user list, the same as in the helper
                // dialog's OK handler.
                isStartLogin = false;
                ActivityUtils.startUserListActivity(this);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ERROR:
                // Outside a reset, a user cancel of biometric enrolment is treated like success
                // and goes to the user list, while any other error shows the helper dialog. During
                // a reset neither branch runs and the result is ignored.
                if (presenterBean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL && !Constants.RESET_PASS) {
                    ((Global) getApplication()).setWrongInputnum(0);
                    TokenApplication.getAppManager().finishAllActivity();
                    isStartLogin = false;
                    ActivityUtils.startUserListActivity(this);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                } else if (presenterBean.getAppLoginResponBean().getCode() != APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL && !Constants.RESET_PASS) {
                    CustomAlertDialog(presenterBean.getAppLoginResponBean().getFingerErrorString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSetProgressBarVisibility(int visibility) {
        switch (visibility) {
            case Constants.ON_PROGRESS_DIALOG:
                Log.d(TAG, "Constants.ON_PROGRESS_DIALOG");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(R.string.loadingonlymsg);
                    }
                });
                break;
            case Constants.OFF_PROGRESS_DIALOG:
                Log.d(TAG, "Constants.OFF_PROGRESS_DIALOG");
                dissProgress();
                break;
        }
    }

    /**
     * The single progress dialog shared by show and dismiss; null means none is tracked.
     */
    ProgressDialog mPD = null;

    /**
     * The log line names the caller through stack index 2. The dialog is dismissed and forgotten
     * only while showing; a non-showing dialog stays referenced until the next show replaces it.
     */
    public void dissProgress() {
        Log.d(TAG, "" + Thread.currentThread().getStackTrace()[2].getMethodName() + "()| line=" + Thread.currentThread().getStackTrace()[2].getLineNumber() + " mPD= " + mPD);
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
            mPD = null;
        }
    }

    /**
     * Always ends with one fresh, showing spinner dialog that ignores outside touches. Any earlier
     * dialog is dismissed first, so repeated calls never stack dialogs.
     */
    public void showProgressDialog(int strid) {
        Log.d(TAG, "" + Thread.currentThread().getStackTrace()[2].getMethodName() + "()| line=" + Thread.currentThread().getStackTrace()[2].getLineNumber() + " mPD= " + mPD + " message="
                + getResources().getString(strid));
        if (mPD == null) {
            mPD = new ProgressDialog(mContext);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(strid));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        } else {
            mPD.dismiss();
            mPD = null;
            mPD = new ProgressDialog(mContext);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(strid));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        }
    }

    /**
     * One-button dialog used for the error cases. Its OK resets the wrong-input count, closes
     * every activity and opens the user list, and cancel does nothing.
     */
    void CustomAlertDialog(String message) {
        CustomAlertDialog cd1 = new CustomAlertDialog(mContext);
        cd1.setMessage(message);
        cd1.setButtonNOVisibility(View.GONE);
        cd1.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {

            @Override
            public void onSureClickListener() {
                ((Global) getApplication()).setWrongInputnum(0);
                TokenApplication.getAppManager().finishAllActivity();
                isStartLogin = false;
                ActivityUtils.startUserListActivity(LocusSetActivity.this);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }

            @Override
            public void onCancelClickListener() {
            }
        });
        cd1.show();
    }
}
