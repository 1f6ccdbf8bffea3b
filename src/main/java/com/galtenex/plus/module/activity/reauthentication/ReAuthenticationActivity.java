/*
 * Fetches and shows which re-authentication methods (PIN, face, fingerprint, voice) the server
 * holds for one token, and lets the user enroll or re-verify a face. onCreate reads the token
 * fields from the launching intent and packs them, with the Android ID, into reAuthenBean. It then
 * broadcasts to its own receiver, which shows a spinner and posts message 0 to mHandler. A worker
 * thread encrypts a request with encryptParam, posts it through getReAuthenticationInfo, decrypts
 * the reply with decryptString and parses it with getInfoBean, and mHandler case 3 then reveals
 * the layout through updateUI. Face switches and rows launch a capture activity for a result, and
 * onActivityResult passes the returned image to TrainDialog. The fields mPD, initState and isExist
 * are shared between UI callbacks, the broadcast receiver and the worker thread.
 */
package com.galtenex.plus.module.activity.reauthentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.model.bean.ReAuthenticationEnDeBean;
import com.galtenex.plus.model.bean.ReAuthenticationInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.face.LivenessActivity;
import com.galtenex.plus.module.activity.face.ResetFace;
import com.galtenex.plus.module.activity.face.TrainDialog;
import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.impl.IFingerPrintPresenterCompl;
import com.galtenex.plus.module.service.reauthenticationImpl.ReauthenticationActivityImpl;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.Constants;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.widget.NavigationBar;

import flexjson.JSONDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.C;

public class ReAuthenticationActivity extends BaseActivity implements ReauthenticationActivityImpl, View.OnClickListener, ResetFace,IFunctionView {
    public static final String TAG = "ReAuthenticationA";
    /**
     * One action string serves two jobs: registerBroadCast filters on it and onCreate sends it.
     * The data fetch therefore always starts inside the receiver, after registration.
     */
    private final static String BroadCastgetreautheninfo = "getreautheninfo";
    ReAuthenticationInfoBean mReAuthenticationBean;
    /**
     * Message code that makes mHandler show the token_delete_inserver text. The worker sends it
     * when the raw reply is the text 4001.
     */
    public static final int SHOW_ERROR_DIALOG = 1001;
    /**
     * Serves both as a handler message code and as the request code for face re-verification, so
     * onActivityResult and handleMessage both branch on it.
     */
    public static final int TO_RE_ENROLL = 1002;
    private NavigationBar mNavigationBar;
    private ViewStub viewstub_reauthen;
    public Context mContext;
    int algorithmType;
    String sn;
    String tokenstring;
    /**
     * Base request URL from the intent extra reaurl. The worker appends "/" plus sn to this field
     * in place before each request.
     */
    String path;
    LinearLayout layout_re_authenticiation;
    TextView tv_re_authentication_info;
    RelativeLayout layout_pin;
    RelativeLayout layout_face_setting;
    RelativeLayout layout_print_setting;
    RelativeLayout layout_voice_setting;
    Switch switch_pin;
    Switch switch_face;
    Switch switch_voice;
    Switch switch_print;
    /**
     * Integer tags attached to rows and switches in initUI. onClick casts the clicked view's tag
     * back to int and switches on these values to pick the action.
     */
    private final int switch_face_Tab = 1;
    private final int switch_voice_Tab = 5;
    private final int switch_print_Tab = 6;
    private final int layout_face_setting_Tab = 2;
    private final int layout_print_setting_Tab = 3;
    private final int layout_voice_setting_Tab = 4;
    /**
     * Static, so the value survives across instances. It is copied into every bundle sent to the
     * face activities and into each encrypt and decrypt call.
     */
    public static String udid;
    /**
     * Carries the token context to LivenessActivity, which onActivityResult assigns to its static
     * field before showing TrainDialog.
     */
    public ReAuthenticationEnDeBean reAuthenBean;
    /**
     * Raw reply bytes written by the worker thread. They are read again when a parse failure shows
     * them as the error text.
     */
    byte[] getinfo = null;
    /**
     * Stays false in this class. It is still passed to every SDK encrypt and decrypt call and into
     * every face bundle.
     */
    boolean checkRoot = false;
    String mResponse;
    /**
     * Spinner shown while the request runs. It is created on the UI thread but dismissed from the
     * worker, the handler, showException and onPause, and each of these sets it to null
     * afterwards.
     */
    ProgressDialog mPD = null;
    /**
     * True from onCreate until the first checked event on switch_face. That first event is
     * swallowed, so updateUI's setChecked(true) for an enrolled face does not launch a new
     * enrollment.
     */
    private Boolean initState = false;

    FingerprintBean fingerprintBean;
    IFunctionPresenter iFingerPresenter;
    PresenterBean presenterBean;
    /**
     * Whether a fingerprint login method is present. It is set in onCreate on API 23 and above,
     * and updated later by onFunctionResult. It drives both the fingerprint switch listener and
     * updateUI.
     */
    boolean isExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onCreate]");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_re_authentication_view_sub);
        mContext = this;
        // Resets the shared flag that onFaceDetectError(result, true) later sets to true.
        com.galtenex.plus.utils.Constants.contextIsUser = false;
        Intent intent = getIntent();
        // With no intent, the token fields keep their defaults (0 and null). A null sn then makes
        // the receiver show the UI_ERROR dialog instead of fetching.
        if (intent != null) {
            algorithmType = intent.getIntExtra("algorithmtype", 0);
            sn = intent.getStringExtra("sn");
            tokenstring = intent.getStringExtra("tokenstring");
            path = intent.getStringExtra("reaurl");
        }
        try {
            // A failure here only shows a toast. udid then keeps whatever the static field held
            // before, which may be null, and that value still goes into reAuthenBean.
            udid = AndroidUtility.getAndroidId(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Android ID Error", Toast.LENGTH_LONG).show();
            }
        }

        reAuthenBean = new ReAuthenticationEnDeBean();
        reAuthenBean.setAlgorithmtype(algorithmType);
        reAuthenBean.setCheckRoot(checkRoot);
        reAuthenBean.setContext(mContext);
        reAuthenBean.setPath(path);
        reAuthenBean.setTokenstring(tokenstring);
        reAuthenBean.setUdid(udid);
        reAuthenBean.setSn(sn);
        // Must be set before initUI attaches the face listener, so the first programmatic check is
        // skipped as described on the field.
        initState = true;
        initUI();
        setHead();
        // Registering before sending is required, or the receiver would miss its own broadcast and
        // no fetch would ever start.
        registerBroadCast(mContext);
        sendBroadcast(new Intent(BroadCastgetreautheninfo));
        try {
            // The presenter reports back through onFunctionResult, since this activity is passed
            // in as the IFunctionView.
            iFingerPresenter = new IFingerPrintPresenterCompl(this, mContext, this);
            presenterBean = new PresenterBean();
            fingerprintBean = new FingerprintBean();
            presenterBean.setFingerprintBean(fingerprintBean);
            // Fingerprint login is only queried from API 23 onward, the level where the platform
            // fingerprint API exists. Older devices always get isExist false.
            if (Build.VERSION.SDK_INT >= 23) {
                isExist = FingerprintFunctionImpl.getInstance(mContext).hasLoginMethod();
            } else {
                isExist = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The receiver is registered on the given context and unregistered in onDestroy, so one
     * registration per activity instance is expected.
     */
    void registerBroadCast(Context cont) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastgetreautheninfo);
        cont.registerReceiver(ReAuthenBroadcastReceiver, filter);
    }

    void initUI() {
        viewstub_reauthen = (ViewStub) findViewById(R.id.viewstub_reauthen);
        // Inflates the stub once. The content layout stays GONE until mHandler case 3 makes it
        // visible after a successful fetch.
        View view = viewstub_reauthen.inflate();
        layout_re_authenticiation = (LinearLayout) view.findViewById(R.id.layout_re_authenticiation);
        layout_re_authenticiation.setVisibility(View.GONE);
        layout_pin = (RelativeLayout) view.findViewById(R.id.layout_pin);
        layout_face_setting = (RelativeLayout) view.findViewById(R.id.layout_face_setting);
        layout_voice_setting = (RelativeLayout) view.findViewById(R.id.layout_voice_setting);
        layout_print_setting = (RelativeLayout) view.findViewById(R.id.layout_print_setting);
        tv_re_authentication_info = (TextView) view.findViewById(R.id.tv_re_authentication_info);
        tv_re_authentication_info.setMovementMethod(ScrollingMovementMethod.getInstance());
        //初始化switch
        switch_pin = (Switch) view.findViewById(R.id.switch_pin);
        switch_face = (Switch) view.findViewById(R.id.switch_face);
        switch_voice = (Switch) view.findViewById(R.id.switch_voice);
        switch_print = (Switch) view.findViewById(R.id.switch_print);
        // Only the three setting rows and the voice and print switches get tags. The face switch
        // reacts through its checked listener instead of onClick.
        layout_face_setting.setTag(layout_face_setting_Tab);
        layout_face_setting.setOnClickListener(this);
        layout_print_setting.setTag(layout_print_setting_Tab);
        layout_voice_setting.setTag(layout_voice_setting_Tab);
        layout_print_setting.setOnClickListener(this);
        layout_voice_setting.setOnClickListener(this);

        switch_voice.setTag(switch_voice_Tab);
        switch_print.setTag(switch_print_Tab);
        switch_voice.setOnClickListener(this);
        switch_print.setOnClickListener(this);
        // 注册一个CompoundButton.OnCheckedChangeListener.
        switch_face.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.loge(C.a(2520), "[ReAuthenticationActivity.onCheckedChanged]");
                if (isChecked) {
                    if (initState) {
                        initState = false;
                    } else {
                        Bundle param = new Bundle();
                        param.putString("act", "enrollFace");
                        param.putBoolean("settingface", false);
                        param.putInt("algorithmtype", algorithmType);
                        param.putBoolean("checkroot", checkRoot);
                        param.putString("tokenstring", tokenstring);
                        param.putString("udid", udid);
                        param.putString("sn", sn);
                        param.putString("reaurl", reAuthenBean.getPath());
                        // Picks the liveness activity unless the AndroidUtility overdue check is
                        // true, in which case the face detector activity is used. Both use request
                        // code 1, which onActivityResult treats as a new enrollment.
                        if (!AndroidUtility.isSenseTimeOverdue(mContext)) {
                            ActivityUtils.startLivenessActivityForResult(mContext, param, 1);
                        }else {

                            ActivityUtils.startFaceDetectorActivityForResult(mContext, param,1);
                        }
                    }
                }
            }
        });

        switch_print.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//判断指纹
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.loge(C.a(2516), "[ReAuthenticationActivity.onCheckedChanged]");
                // When a fingerprint method exists this listener does nothing. Otherwise, checking
                // the switch shows a warning whose OK button unchecks it again.
                if (!isExist) {
                    if (isChecked) {
                        AlertDialog loginwarning = new AlertDialog.Builder(mContext)
                                .setTitle(getResources().getString(R.string.Message))
                                .setMessage(getString(R.string.not_supported_fingerprint))
                                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtils.loge(C.a(2303), "[ReAuthenticationActivity.onClick]");
                                        switch_print.setChecked(false);
                                    }
                                }).show();
                        // Set after show so that only the OK button, which unchecks the switch,
                        // can close the dialog.
                        loginwarning.setCancelable(false);
                    }
                }
            }
        });


    }

    void setHead() {
        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.reauthen));
        //回退监听
        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(C.a(2532), "[ReAuthenticationActivity.OnNavigationButtonClick]");
                // Index 0 is the left arrow. Leaving returns result -2, the same code used by back
                // and by the error dialog.
                if (which == 0) {
                    setResult(-2);
                    finish();
                }
            }
        };
        //设置回退监听事件
        mNavigationBar.setNavigationBarListener(listener);
    }

    @Override
    protected void onRestart() {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onRestart]");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onPause]");
        super.onPause();
        // Drops the spinner when leaving the foreground. A later dismiss from the worker then
        // finds null and skips.
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
            mPD = null;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onDestroy]");
        super.onDestroy();
        if (ReAuthenBroadcastReceiver != null) {
            unregisterReceiver(ReAuthenBroadcastReceiver);
        }
        // Also removes this activity from the application's own activity stack, besides the
        // receiver cleanup above.
        TokenApplication.getAppManager().finishActivity(this);
    }


    private BroadcastReceiver ReAuthenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(C.a(2553), "[ReAuthenticationActivity.onReceive]");
            // Only the action registered in onCreate triggers a fetch. With no serial, the
            // UI_ERROR dialog is shown and no request is made.
            if (null != intent && intent.getAction().equals(BroadCastgetreautheninfo)) {
                if (null != sn) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.loge(C.a(1213), "[ReAuthenticationActivity.run]");
                            // Both branches end with one fresh spinner. An existing one is
                            // dismissed and replaced rather than reused.
                            if (null == mPD) {
                                mPD = new ProgressDialog(mContext);
                                mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mPD.setTitle(null);
                                mPD.setMessage(mContext.getResources().getString(R.string.loadingonlymsg));
                                mPD.setCanceledOnTouchOutside(false);
                                mPD.show();
                            } else {
                                mPD.dismiss();
                                mPD = null;
                                mPD = new ProgressDialog(mContext);
                                mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mPD.setTitle(null);
                                mPD.setMessage(mContext.getResources().getString(R.string.loadingonlymsg));
                                mPD.setCanceledOnTouchOutside(false);
                                mPD.show();
                            }
                        }
                    });

                    // The message is posted right after queuing the spinner. Both run on the main
                    // thread, so the spinner is shown before message 0 starts the worker.
                    mHandler.sendEmptyMessage(0);
                } else {
                    showException(getString(R.string.UI_ERROR));
                }
            }
        }
    };
    /**
     * Built with the no-arg constructor during field initialisation, so it binds to the main
     * thread's looper. Every case below therefore runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(C.a(2556), "[ReAuthenticationActivity.handleMessage]");
            super.handleMessage(msg);
            Intent mIntent = new Intent();
            switch (msg.what) {
                case 0:
                    // The network round trip runs on a new thread. Its outcome returns to the UI
                    // thread as message 2, 3 or SHOW_ERROR_DIALOG.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String charsetName = C.a(427);
                            LogUtils.loge(TAG, "[ReAuthenticationActivity.run]");
                            byte[] encryptionbyte = encryptParam(udid, tokenstring, algorithmType);
                            // Mutates the field, so each fetch extends the URL by another "/sn"
                            // segment. For example, path P becomes P/sn on the first run.
                            path = path + "/" + sn;
                            try {
                                // Any network or read failure sends message 2, which shows the
                                // UI_ERROR dialog, and ends the thread.
                                getinfo = getReAuthenticationInfo(mContext, path, encryptionbyte);//获取authentication信息
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message m2 = new Message();
                                m2.what = 2;
                                mHandler.sendMessage(m2);
                                return;
                            }
                            try {
                                String decryptinfo = new String(getinfo, charsetName).trim();
                                // Checked on the raw reply before decryption: a plain text reply
                                // of 4001 stops here with SHOW_ERROR_DIALOG instead of being
                                // decrypted.
                                if ("4001".equals(decryptinfo)) {
                                    //token不存在
                                    if (null != mPD && mPD.isShowing()) {
                                        mPD.dismiss();
                                        mPD = null;
                                    }
                                    Message m2 = new Message();
                                    m2.what = SHOW_ERROR_DIALOG;
                                    mHandler.sendMessage(m2);
                                    return;
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Never returns null: on any decryption failure it returns the text
                            // RE_AUTHENTICATION_RESULT_NULL, which then goes to getInfoBean like a
                            // real reply.
                            String reAuthenStr = decryptString(getinfo, udid, tokenstring, algorithmType);//解密reator信息
                            String errorstr = "";
                            if (null == getinfo) {
                                errorstr = "RE_AUTHENTICATION_RESULT_NULL";
                            }
                            mResponse = reAuthenStr;//获取的reator信息
                            if (mResponse != null) {
                                try {
                                    // If parsing throws, the raw reply is shown through
                                    // showException and the thread returns without sending message
                                    // 2 or 3.
                                    mReAuthenticationBean = getInfoBean(mResponse);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String error = "";
                                    try {
                                        error = new String(getinfo, charsetName);
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                    showException(error);
                                    return;
                                }
                            }
                            // errorstr is only set when getinfo is null. Every other path that
                            // reaches here sends message 3 to show the parsed bean.
                            if (errorstr.equals("RE_AUTHENTICATION_RESULT_NULL")) {//判断异常
                                mHandler.sendEmptyMessage(2);
                            } else {
                                mHandler.sendEmptyMessage(3);
                            }

                            // Reads mPD once into a local so the check and dismiss act on the same
                            // object, even if a UI-thread path clears the field meanwhile.
                            ProgressDialog pd = mPD;
                            if (null != pd && pd.isShowing()) {
                                pd.dismiss();
                                mPD = null;
                            }
                        }
                    }).start();
                    break;
                case 1:
                    break;
                case 2:
                    if (null != mPD && mPD.isShowing()) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    String exception = getString(R.string.UI_ERROR);
                    showException(exception);
                    break;
                case 3:
                    if (null != mPD && mPD.isShowing()) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    // The content layout first becomes visible here, then updateUI fills it from
                    // the bean the worker just parsed.
                    layout_re_authenticiation.setVisibility(View.VISIBLE);
                    updateUI(mReAuthenticationBean);
                    break;
                case SHOW_ERROR_DIALOG:
                    String showException = getString(R.string.token_delete_inserver);
                    showException(showException);
                    break;
                // Starts a fresh face enrollment with request code 1, so its result is handled as
                // an enrollment rather than a re-verification.
                case TO_RE_ENROLL:
                    Bundle param = new Bundle();
                    param.putString("act", "enrollFace");
                    param.putBoolean("settingface", false);
                    param.putInt("algorithmtype", algorithmType);
                    param.putBoolean("checkroot", checkRoot);
                    param.putString("tokenstring", tokenstring);
                    param.putString("reaurl", reAuthenBean.getPath());
                    param.putString("udid", udid);
                    param.putString("sn", sn);
                    if (!AndroidUtility.isSenseTimeOverdue(mContext)) {
                        ActivityUtils.startLivenessActivityForResult(mContext, param, 1);
                    }else {

                        ActivityUtils.startFaceDetectorActivityForResult(mContext, param,1);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    public byte[] getReAuthenticationInfo(Context context, String path, byte[] encryptionbyte) throws Exception {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.getReAuthenticationInfo]");
        ByteArrayOutputStream mBos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity requestHTTPClient  1");
            is = NetWorkUtil.requestHTTPClient(context, path, encryptionbyte);
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity requestHTTPClient  2");
            // The whole body is also logged as UTF-8 text before being returned.
            LogUtils.loge(TAG,   "requestHTTPClient" + is.toString());
            byte[] b = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(b)) != -1) {
                mBos.write(b, 0, bytesRead);
            }
            LogUtils.loge(TAG, new String(mBos.toByteArray(), "UTF-8"));
            return mBos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }


    @Override
    public void updateUI(final ReAuthenticationInfoBean infoBean) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.updateUI]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // CleanUI only logs, so rows revealed by an earlier call stay visible on the next
                // update.
                CleanUI();
                String authenType = infoBean.getAuthenType();
                LogUtils.loge(TAG, C.a(2526) + authenType);
                String message = infoBean.getMessage();
                int responseCode = infoBean.getResponseCode();
                //pin显示

                if (authenType.contains("Pin")) {
                    // PIN is always shown as on and locked when listed.
                    layout_pin.setVisibility(View.VISIBLE);
                    switch_pin.setChecked(true);
                    switch_pin.setEnabled(false);
                }
                if (authenType.contains("Face")) {
                    layout_face_setting.setVisibility(View.VISIBLE);
                    Boolean isOpenFaceIdentification = infoBean.getFace();
                    // An enrolled face is locked on. Otherwise initState is cleared first, so the
                    // user's next check of the switch launches enrollment instead of being
                    // swallowed.
                    if (isOpenFaceIdentification != null && isOpenFaceIdentification) {
                        switch_face.setChecked(true);
                        switch_face.setEnabled(false);
                    } else {
                        initState = false;
                        switch_face.setChecked(false);
                    }
                }
                if (authenType.contains("Finger")) {
                    layout_print_setting.setVisibility(View.VISIBLE);
                    // The fingerprint switch is disabled in both branches and only mirrors
                    // isExist, so the user cannot change it here.
                    if (isExist) {
                        switch_print.setChecked(true);
                        switch_print.setEnabled(false);
                    } else {
                        switch_print.setChecked(false);
                        switch_print.setEnabled(false);
                    }
                }
                if (authenType.contains("Vocie")) {
                    layout_voice_setting.setVisibility(View.VISIBLE);
                    Boolean isOpenVoicePrint = infoBean.getVoice();
                    if (isOpenVoicePrint != null && isOpenVoicePrint) {
                        switch_voice.setChecked(true);
                        switch_voice.setEnabled(false);
                    } else {
                        switch_voice.setChecked(false);
                    }
                }
                // The server's message text goes into a scrollable view, thanks to the movement
                // method set in initUI.
                tv_re_authentication_info.setText(message);
            }
        });
    }

    @Override
    public void showException(final String error) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.showException]");
        if (null != mPD && mPD.isShowing()) {
            mPD.dismiss();
            mPD = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.loge(C.a(2112), "[ReAuthenticationActivity.run]");
                Looper.prepare();
                new AlertDialog.Builder(ReAuthenticationActivity.this)
                        .setTitle(getResources().getString(R.string.Message))
                        .setMessage(error)
                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.loge(C.a(676), "[ReAuthenticationActivity.onClick]");
                                setResult(-2);
                                finish();
                            }
                        })
                        .show()
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Looper.myLooper().quit();
                            }
                        });
                Looper.loop();
            }
        }).start();
    }

    @Override
    public byte[] encryptParam(String udid, String tokenstring, int algorithmtype) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.encryptParam]");
        JSONObject json = new JSONObject();
        try {
            json.put("act", "getAuthenInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] encryptionbyte = null;
        if (null != json.toString()) {
            String encryptData = json.toString();
            LogUtils.loge(TAG, "3 返回值 encryptData" + encryptData);
            int keyIter = UrlHandleUtils.getKeyIter(tokenstring);
            try {
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity encryptBySymmetric  1");
                encryptionbyte = YESsafeTokenSDK.encryptBySymmetric(encryptData.toString().getBytes("UTF-8"), tokenstring, udid, keyIter, com.galtenex.plus.config.Constants.AES256, algorithmType,checkRoot);
                // Logs the encrypted bytes as a decimal array.
                LogUtils.loge(TAG, "4 加密 encryptionbyte" + Arrays.toString(encryptionbyte));
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity encryptBySymmetric  2");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != encryptionbyte) {
            return encryptionbyte;
        }
        return null;
    }

    @Override
    public String decryptString(byte[] getinfo, String udid, String tokenstring, int algorithmtype) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.decryptString]");
        int keyIter = UrlHandleUtils.getKeyIter(tokenstring);
        String str2 = null;
        try {
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity decryptBySymmetric  1");
            byte[] decryptbyte = YESsafeTokenSDK.decryptBySymmetric(getinfo, tokenstring, udid, keyIter, com.galtenex.plus.config.Constants.AES256, algorithmType,checkRoot);
            str2 = new String(decryptbyte, "UTF-8");
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","ReAuthenticationActivity decryptBySymmetric  2");
            LogUtils.loge(TAG, str2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != str2) {
            return str2;
        }
        return "RE_AUTHENTICATION_RESULT_NULL";
    }

    @Override
    public ReAuthenticationInfoBean getInfoBean(String jsonStr) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.getInfoBean]");
        JSONDeserializer<ReAuthenticationInfoBean> jsonDeserializer = new JSONDeserializer<>();
        ReAuthenticationInfoBean infoBean = jsonDeserializer.deserialize(jsonStr, ReAuthenticationInfoBean.class);
        return infoBean;
    }

    @Override
    public void CleanUI() {
        LogUtils.loge(C.a(769), "[ReAuthenticationActivity.CleanUI]");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onActivityResult]"+requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Relies on mReAuthenticationBean having been set by a prior successful fetch.
                    // Marks face as enrolled and locks the switch.
                    mReAuthenticationBean.setFace(true);
                    switch_face.setChecked(true);
                    switch_face.setEnabled(false);
                    // The static act and reAuthenBean are set before the TrainDialog is shown, so
                    // it enrolls with this token's data.
                    LivenessActivity.act = "enrollFace";
                    LivenessActivity.reAuthenBean = reAuthenBean;
                    byte[] image = data.getByteArrayExtra("FACE_DATA");

                    TrainDialog dialog = new TrainDialog(mContext, 0, this, image);
                    dialog.show();
                } else {
                    // On cancel or failure the switches are redrawn from the last server bean,
                    // which unchecks a face switch the user had just turned on.
                    updateUI(mReAuthenticationBean);
                    onFaceDetectError(resultCode, true);
                }
                break;
            case TO_RE_ENROLL:
                if (resultCode == Activity.RESULT_OK) {

                    byte[] image = data.getByteArrayExtra("FACE_DATA");
                    TrainDialog dialog = new TrainDialog(mContext, 0, this, image);
                    // Decodes the returned bytes into a Bitmap and verifies it through
                    // TrainDialog, with act verifyFace and settingface true.
                    Bitmap mbit = BitmapFactory.decodeByteArray(image, 0, image.length);
                    LivenessActivity.act = "verifyFace";
                    LivenessActivity.reAuthenBean = reAuthenBean;
                    LivenessActivity.settingface = true;
                    TrainDialog.VerifyFace(mbit, dialog);

                } else {
                    updateUI(mReAuthenticationBean);
                    this.onFaceDetectError(resultCode, true);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onClick]");
        int tag = (int) v.getTag();
        Bundle param = new Bundle();
        switch (tag) {
            case layout_face_setting_Tab:
                // The face row only reacts once a face is enrolled. It asks for confirmation, then
                // starts re-verification with request code TO_RE_ENROLL.
                if (switch_face.isChecked()) {//已开启
                    param.putInt("algorithmtype", algorithmType);
                    param.putBoolean("checkroot", checkRoot);
                    param.putString("tokenstring", tokenstring);
                    param.putString("udid", udid);
                    param.putString("sn", sn);
                    param.putString("act", "verifyFace");
                    param.putBoolean("settingface", true);
                    param.putString("reaurl", reAuthenBean.getPath());
                    AlertDialog tipDialog = new AlertDialog.Builder(mContext).setMessage(R.string.face_has_enrolled).setTitle(R.string.Message)
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtils.loge(C.a(2124), "[ReAuthenticationActivity.onClick]");
                                }
                            }).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtils.loge(C.a(2102), "[ReAuthenticationActivity.onClick]");
                                    // Stack trace index 2 is used to log the calling method's name
                                    // and line.
                                    LogUtils.loge(C.a(2102), Thread.currentThread().getStackTrace()[2].getMethodName() + "()|line=" + Thread.currentThread().getStackTrace()[2].getLineNumber());

                                    if (!AndroidUtility.isSenseTimeOverdue(mContext)) {
                                        ActivityUtils.startLivenessActivityForResult(mContext, param, TO_RE_ENROLL);
                                    }else {

                                        ActivityUtils.startFaceDetectorActivityForResult(mContext, param, TO_RE_ENROLL);
                                    }

                                }
                            }).create();
                    tipDialog.show();
                }
                break;
            // Voice settings only show a not-supported message.
            case layout_voice_setting_Tab:
                new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.Message))
                        .setMessage(getString(R.string.tv_nonsupportfunction))
                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.loge(C.a(2412), "[ReAuthenticationActivity.onClick]");
                            }
                        }).show();
                break;
            case switch_voice_Tab:
                // Tapping the voice switch clears it again at once, so it cannot be turned on from
                // this screen.
                switch_voice.setChecked(false);
                break;
            case switch_print_Tab:
                switch_voice.setChecked(false);
                break;
            // Builds the same enrollment bundle as the face switch listener and uses request code
            // 1.
            case switch_face_Tab:
                param.putString("act", "enrollFace");
                param.putBoolean("settingface", false);
                param.putInt("algorithmtype", algorithmType);
                param.putBoolean("checkroot", checkRoot);
                param.putString("tokenstring", tokenstring);
                param.putString("udid", udid);
                param.putString("sn", sn);
                param.putString("reaurl", reAuthenBean.getPath());
                if (!AndroidUtility.isSenseTimeOverdue(mContext)) {
                    ActivityUtils.startLivenessActivityForResult(mContext, param, 1);
                } else {
                    ActivityUtils.startFaceDetectorActivityForResult(mContext, param, 1);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onBackPressed]");
        // Sets result -2 before finishing, matching the navigation arrow and the error dialog.
        setResult(-2);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onSetProgressBarVisibility(int visibility) {

    }


    /**
     * Single-argument form for callers that are not user-initiated; it forwards with isUser false.
     */
    public void onFaceDetectError(int result) {
        onFaceDetectError(result, false);
    }

    /**
     * Only ever raises the shared flag to true. The reset happens in onCreate.
     */
    public void onFaceDetectError(int result, boolean isUser) {
        LogUtils.loge(TAG, "[ReAuthenticationActivity.onFaceDetectError]");
        if (isUser) {
            Constants.contextIsUser = true;
        }

    }

    @Override
    public void onConfirm() {
        if (switch_face.isChecked()) {//已开启
            Bundle param = new Bundle();
            param.putInt("algorithmtype", algorithmType);
            param.putBoolean("checkroot", checkRoot);
            param.putString("tokenstring", tokenstring);
            param.putString("udid", udid);
            param.putString("sn", sn);
            param.putString("act", "verifyFace");
            param.putBoolean("settingface", true);
            param.putString("reaurl", reAuthenBean.getPath());
            // Logs the name and line of the caller that triggered this confirmation.
            LogUtils.loge(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "()|line=" + Thread.currentThread().getStackTrace()[2].getLineNumber());
            if (!AndroidUtility.isSenseTimeOverdue(mContext)) {
                ActivityUtils.startLivenessActivityForResult(mContext, param, TO_RE_ENROLL);
            } else {
                ActivityUtils.startFaceDetectorActivityForResult(mContext, param, TO_RE_ENROLL);
            }
        }
    }

    @Override
    public void onFunctionResult(PresenterBean presenterBean, int resultTypes) {

        switch (resultTypes) {
            case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST://指纹正常
                isExist = true;
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_NON_EXISTENT:
                isExist = false;
                break;
            default:
                break;
        }
    }
}
