/*
 * Turns a push message of the form sn|url into a token operation: when no login has succeeded it
 * stores the message and opens a login screen, otherwise it shows a spinner and processes the
 * message on a worker thread. initData looks sn up in the Cards table, derives algorithm and OTP
 * type codes, the key iteration count and a certificate key from the stored card data, applies the
 * card's root policy, and passes a DealBean to UrlHandleUtils.dealUrl. dealUrl's callbacks reach
 * the UI only through the handler field, whose message codes dismiss the spinner, show result
 * dialogs or start transaction confirmation. onActivityResult collects PKI extras and calls
 * dealUrl again with the DealBean and seed left by the last initData run, so that run must come
 * first. The inner TractionConfirmAsynchTask sends a transaction request, decrypts the reply and
 * reports failures through mHandler's error codes.
 */
package com.galtenex.plus.module.activity.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.DealBean;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.LocusLoginActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.xmlrpc.android.HttpsXMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCException;
import com.galtenex.plus.xmlrpc.android.XMLRPCRequest;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONDeserializer;
import flexjson.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONObject;

import app.strings.NativeHelper;

public class HandleRPCActivity extends BaseActivity {

    public static final String TAG = "HandleRPCActivity";

    /**
     * Sent by each worker thread before initData so the spinner is visible while the push message
     * is processed.
     */
    private static final int SHOW_MSG = 0;

    /**
     * Every dealUrl callback in both callback objects sends this first, so the spinner is gone
     * before any follow-up dialog or screen appears.
     */
    private static final int CANCEL_DIALOG = -1;

    /**
     * The payload must be a String; it is shown in msgTxt and in a dialog whose OK button finishes
     * the activity.
     */
    public static final int SHOW_INFO = 2;

    /**
     * The payload is the JSON text handed to onDualChannel; the handler turns it into a result
     * dialog.
     */
    private static final int LOGIN_SUCCESS = 3;

    /**
     * Posted by initData when the card forbids rooted devices and the root check reports true.
     */
    private static final int BAN_ROOT_TOKEN = 4;

    /**
     * Starts true and is set to false in onStop.
     */
    public  boolean isStopFlag = true;

    /**
     * These four fields start from the same NativeHelper lookup; the three mOcra values are passed
     * unchanged into each OparationInfoBean, while loginurls is replaced in initData by the part
     * of the message after the first '|'.
     */
    String mOcrasuite=NativeHelper.get(671);
    String mOcraseed=NativeHelper.get(671);
    String mOcrasn=NativeHelper.get(671);
    String loginurls=NativeHelper.get(671);
    private Context mContext;

    /**
     * The notification fields are refreshed from the launching intent each time initUI runs.
     */
    String notificationId;

    String notificationApiKey;

    String notificationTitle;

    String notificationMessage;

    String notificationUri;

    /**
     * Built for each card row in initData and reused as is by onActivityResult, so its URL, token
     * bean and types are those of the last row processed.
     */
    DealBean dp;

    /**
     * Holds the Android ID; stays null when the lookup in onCreate throws.
     */
    String key;

    /**
     * The single spinner dialog; showProgress and showDialog replace it with a new instance and
     * dissProgress only hides it, so the reference stays non-null after first use.
     */
    ProgressDialog mPD;

    TextView msgTxt;

    private static String mAmount;

    /**
     * Static, so it is shared across instances; set per card row to the public key read from the
     * card's certificate file, or null when the card names no certificate.
     */
    public static PublicKey mCertkey;
    String function;
    SeedInfoBean seed;

    /**
     * Codes used here: 0 hmac, 1 sm, 2 sm3, 3 sm4, 4 SHA256. Being static, an algorithm name that
     * matches none of these leaves the value from an earlier card or run.
     */
    public static int algorithm_type;
    /**
     * Same code table as algorithm_type, but taken from the card's otpAlg entry.
     */
    public static  int otp_Type;

    /**
     * First '|' field of the push message; used as the card key for the Cards query and for
     * loadSnTokeData.
     */
    protected String sn = null;

    /**
     * Constructed with no Looper argument while the activity is created, so it is bound to the
     * main thread; worker code posts here to touch views and dialogs. A what value without a case,
     * such as the 1 posted by onSign, falls through and does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The suffix is appended to the payload both before JSON parsing and before the "0"
            // comparison below, so both results depend on it.
            String suffix = NativeHelper.get(2244);
            try {
                LogUtils.loge(TAG, "[HandleRPCActivity.handleMessage]");
                switch (msg.what) {
                    case SHOW_MSG :
                        showProgress();
                        break;
                    case BAN_ROOT_TOKEN :
                        // The spinner is dismissed first so the alert is not left underneath it.
                        if (mPD != null && mPD.isShowing()) {
                            mPD.dismiss();
                        }
                        new AlertDialog.Builder(HandleRPCActivity.this, 3)
                                .setTitle(R.string.Message).setMessage(getString(R.string.tv_ban_root)).setCancelable(false)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        LogUtils.loge(NativeHelper.get(2168), "[HandleRPCActivity.onClick]");
                                        dissProgress();
                                        finish();
                                    }
                                }).create().show();
                        break;
                    case SHOW_INFO :
                        // A non-String payload throws ClassCastException here, which the outer
                        // catch swallows without showing anything.
                        msgTxt.setText((String) msg.obj);
                        new AlertDialog.Builder(HandleRPCActivity.this, 3)
                                .setTitle(R.string.Message).setMessage((String) msg.obj).setCancelable(false)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        LogUtils.loge(NativeHelper.get(2171), "[HandleRPCActivity.onClick]");
                                        dissProgress();
                                        finish();
                                    }
                                }).create().show();

                        break;
                    case LOGIN_SUCCESS :
                        dissProgress();
                        AlertDialog.Builder builder = new AlertDialog.Builder(HandleRPCActivity.this);
                        builder.setTitle(R.string.Message);
                        try {
                            // A payload that parses as ResultInfoBean shows the server's message
                            // text.
                            ResultInfoBean resultInfoBean = new JSONDeserializer<ResultInfoBean>().deserialize(msg.obj + suffix, ResultInfoBean.class);
                            builder.setMessage(resultInfoBean.getMessage());
                        } catch (Exception e) {
                            // When parsing fails the text decides: the payload plus suffix equal
                            // to exactly "0" shows login_successful, anything else shows
                            // login_fail; a null payload always shows login_fail.
                            if (msg.obj != null) {
                                if ("0".equals(msg.obj + suffix)) {
                                    builder.setMessage(R.string.login_successful);
                                } else {
                                    builder.setMessage(R.string.login_fail);
                                }
                            } else {
                                builder.setMessage(R.string.login_fail);

                                e.printStackTrace();
                            }
                        }
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                LogUtils.loge(NativeHelper.get(2161), "[HandleRPCActivity.onClick]");
                                finish();
                            }
                        });
                        builder.create().show();
                        break;
                    case CANCEL_DIALOG :
                        dissProgress();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Filled from onActivityResult extras and reset to null in
     * TractionConfirmAsynchTask.onPostExecute once a transaction reply is handled.
     */
    private String pkiHardPublicKey = null;

    public String getPkiHardPublicKey() {
        LogUtils.loge(TAG, "[HandleRPCActivity.getPkiHardPublicKey]");
        return pkiHardPublicKey;
    }

    public void setPkiHardPublicKey(String pkiHardPublicKey) {
        LogUtils.loge(TAG, "[HandleRPCActivity.setPkiHardPublicKey]");
        this.pkiHardPublicKey = pkiHardPublicKey;
    }

    private String pkiHardSignedData = null;

    public String getPkiHardSignedData() {
        LogUtils.loge(TAG, "[HandleRPCActivity.getPkiHardSignedData]");
        return pkiHardSignedData;
    }

    public void setPkiHardSignedData(String pkiHardSignedData) {
        LogUtils.loge(TAG, "[HandleRPCActivity.setPkiHardSignedData]");
        this.pkiHardSignedData = pkiHardSignedData;
    }

    /**
     * Also read from the launching intent's pkiHardCert extra in initUI; onActivityResult
     * overwrites it with a PEM-wrapped value.
     */
    private String pkiHardCert = null;

    public String getPkiHardCert() {
        LogUtils.loge(TAG, "[HandleRPCActivity.getPkiHardCert]");
        return pkiHardCert;
    }

    public void setPkiHardCert(String pkiHardCert) {
        LogUtils.loge(TAG, "[HandleRPCActivity.setPkiHardCert]");
        this.pkiHardCert = pkiHardCert;
    }

    /**
     * Runs the login gate before any layout is set; only a logged-in session gets the RPC screen
     * and starts processing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[HandleRPCActivity.onCreate]");
        super.onCreate(savedInstanceState);

        mContext = this;

        // The static flag is the only login check; onNewIntent does not repeat it.
        if (!LoginSuccessBroadCast.isLoginSuccess) {

            if (getIntent() != null) {
                // The message is saved so initUI can read it back through getPushMessage when a
                // later launch carries no message extra.
                String str = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
                if (str != null) {
                    AndroidUtility.savePushMessage(this, str);
                }
            }

            Intent intent = null;

            Global global = (Global) this.getApplication();
            // A login type of "locus" opens the pattern login screen; any other value, including
            // null, opens the text login screen.
            String type = global.getLoginType();
            if ("locus".equals(type)) {
                intent = new Intent(this, LocusLoginActivity.class);
            } else {
                intent = new Intent(this, TextLoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // finish and return stop onCreate here, so setContentView, msgTxt and initUI are never
            // reached for a logged-out session.
            finish();
            return;

        }

        setContentView(R.layout.is_activity_handle_rpc);
        try {
            // A failed Android ID lookup is reported in a toast (its message, or a fixed text when
            // the message is null) and onCreate still continues.
            key = AndroidUtility.getAndroidId(this);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            if (e.getMessage() != null)
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(mContext, "Android ID Error", Toast.LENGTH_LONG).show();
        }
        // msgTxt must be bound before initUI starts the worker, because SHOW_INFO writes to it.
        msgTxt = (TextView) findViewById(R.id.msg);


        initUI();
    }
    /**
     * Lets an already open instance handle a newer push; setIntent matters because initUI reads
     * its extras from getIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.loge(TAG, "[HandleRPCActivity.onNewIntent]");
        super.onNewIntent(intent);
        // setting new intent for activity
        setIntent(intent);

        // refreshing the activity
        initUI();
    }
    /**
     * Reads the notification extras, falls back to the saved push message, and starts a worker
     * thread that runs initData; with no message at all it only shows a toast.
     */
    private void initUI() {
        LogUtils.loge(TAG, "[HandleRPCActivity.initUI]");
        Intent notificationIntent = getIntent();
        notificationId = notificationIntent.getStringExtra("NOTIFICATION_ID");
        notificationApiKey = notificationIntent.getStringExtra("NOTIFICATION_API_KEY");
        notificationTitle = notificationIntent.getStringExtra("NOTIFICATION_TITLE");
        notificationMessage = notificationIntent.getStringExtra("NOTIFICATION_MESSAGE");
        notificationUri = notificationIntent.getStringExtra("NOTIFICATION_URI");
        pkiHardCert = notificationIntent.getStringExtra("pkiHardCert");
        // Covers launches after a login redirect, where onCreate saved the message instead of
        // processing it.
        if (TextUtils.isEmpty(notificationMessage)) {
            notificationMessage = AndroidUtility.getPushMessage(this);

        }

        if (TextUtils.isEmpty(notificationMessage)) {
            Toast.makeText(HandleRPCActivity.this, "RPC message is null", Toast.LENGTH_LONG).show();
            return;
        }


        // initData queries the database and calls dealUrl, so it runs off the main thread; its
        // results reach the UI only through handler messages.
        new Thread(new Runnable() {

            @Override
            public void run() {
                LogUtils.loge(NativeHelper.get(2232), "[HandleRPCActivity.run]");
                handler.sendEmptyMessage(SHOW_MSG);
                // Gives the worker its own Looper for code in initData that needs one on this
                // thread. Calling quitSafely before loop makes loop handle only messages already
                // due and then return, so the thread ends instead of blocking.
                Looper.prepare();

                initData(notificationMessage);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }
    /**
     * Reruns the same flow as initUI with the current notificationMessage; unlike initUI it
     * rejects only null, not an empty string.
     */
    public void onComfirm(View view) {
        LogUtils.loge(TAG, "[HandleRPCActivity.onComfirm]");
        if (notificationMessage == null) {
            Toast.makeText(HandleRPCActivity.this, "RPC message is null", Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                LogUtils.loge(NativeHelper.get(2372), "[HandleRPCActivity.run]");
                handler.sendEmptyMessage(SHOW_MSG);
                Looper.prepare();
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPCActivity initData  lglglglg1111");
                initData(notificationMessage);
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPCActivity initData  lglglglg1112");
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Parses the message, reads each matching card row, configures the shared algorithm, OTP,
     * key-iteration and certificate state, and hands a DealBean to dealUrl. Every outcome is
     * reported by posting to handler, and the finally block closes the cursor and database on
     * every path, early returns included.
     */
    private void initData(String message) {
        LogUtils.loge(TAG, "[HandleRPCActivity.initData]");
        SqlcipherDBOp database = SqlcipherDBOp.getInstance(getApplicationContext());

        // The database takes its secret from the login screen's stored password before any query
        // runs.
        database.mSecret = TextLoginActivity.mSysPwd;

        sn = message.split("\\" + '|')[0];
        // Takes the text after the first '|' and turns spaces into '+'; for "SN01|a b" the URL is
        // "a+b". With no '|', indexOf gives -1 and the whole message is kept. It reads the
        // notificationMessage field, which is the same string passed in by both callers.
        loginurls = notificationMessage.substring(notificationMessage.indexOf('|') + 1).replace(" ", "+");
        Cursor cursor = null;
        try {
            // sn comes from the push message, so it is bound as an argument
            cursor = database.query("select * from Cards where column1=?", new String[]{sn});
            // An unknown sn posts SHOW_INFO after 2000 ms with the formatted no_exit_sn text and
            // removes the saved push message so it is not replayed.
            if (cursor.getCount() == 0) {
                Message msg = handler.obtainMessage();
                msg.what = SHOW_INFO;
                msg.obj = MessageFormat.format(getString(R.string.no_exit_sn), sn);
                handler.sendMessageDelayed(msg, 2000);
                AndroidUtility.removePushMessage(this);
                return;
            }

            while (cursor.moveToNext()) {
                String finalcode = cursor.getString(cursor.getColumnIndex("column4"));
                FileBean bean = new FileBean();
                // Concatenating with "" turns a null column into the text "null" instead of a null
                // reference.
                String tokenid = "" + cursor.getString(cursor.getColumnIndex("column1"));
                bean.setColumn1(tokenid);
                bean.setColumn4("" + cursor.getString(cursor.getColumnIndex("column4")));
                String datajson = "" + cursor.getString(cursor.getColumnIndex("column6"));

                // Card data that contains "otpauth" is handled by substring tests; any other data
                // is parsed as JSON into TokenCardInfoBean.
                if (!datajson.contains("otpauth")) {
                    TokenCardInfoBean tcb = new JSONDeserializer<TokenCardInfoBean>().deserialize(datajson, TokenCardInfoBean.class);

                    // Names are compared exactly and case-sensitively; a missing or unmatched name
                    // leaves algorithm_type unchanged.
                    if (datajson.contains("algorithm")) {
                        if (tcb.getAlgorithm() != null) {
                            if (tcb.getAlgorithm().equals("hmac")) {
                                algorithm_type = 0;
                            } else if (tcb.getAlgorithm().equals("sm")) {
                                algorithm_type = 1;
                            } else if (tcb.getAlgorithm().equals("sm3")) {
                                algorithm_type = 2;
                            } else if (tcb.getAlgorithm().equals("sm4")) {
                                algorithm_type = 3;

                            } else if (tcb.getAlgorithm().equals("SHA256")) {
                                algorithm_type = 4;
                            }
                        }
                    }

                    if (datajson.contains("otpAlg")) {
                        if (tcb.getOtpAlg() != null) {
                            if (tcb.getOtpAlg().equals("hmac")) {
                                otp_Type = 0;
                            } else if (tcb.getOtpAlg().equals("sm")) {
                                otp_Type = 1;
                            } else if (tcb.getOtpAlg().equals("sm3")) {
                                otp_Type = 2;
                            } else if (tcb.getOtpAlg().equals("sm4")) {
                                otp_Type = 3;

                            } else if (tcb.getOtpAlg().equals("SHA256")) {
                                otp_Type = 4;
                            }
                        }
                    }
                } else {
                    // Any card text holding both "algorithm" and "sm" gives 1, so an otpauth card
                    // with sm3 or sm4 also ends up with algorithm type 1; everything else gives 0.
                    if (datajson != null && datajson.contains("algorithm") && datajson.contains("sm")) {
                        algorithm_type = 1;

                    } else {
                        algorithm_type = 0;
                    }

                    // The order matters because "sm" is a substring of "sm3" and "sm4": for text
                    // with otpAlg and sm4, testing sm first would give 1 instead of 3. No match
                    // gives 0.
                    if (datajson != null && datajson.contains("otpAlg") && datajson.contains("sm3")) {
                        otp_Type = 2;
                    } else if (datajson != null && datajson.contains("otpAlg") && datajson.contains("sm4")) {
                        otp_Type = 3;
                    } else if (datajson != null && datajson.contains("otpAlg") && datajson.contains("sm")) {
                        otp_Type = 1;
                    } else if (datajson != null && datajson.contains("otpAlg") && datajson.contains("SHA256")) {
                        otp_Type = 4;
                    } else {
                        otp_Type = 0;
                    }

                }

                String allowJailbreak = null;
                // Root use is allowed by default; the flag changes only when allowJailbreak is
                // present and non-empty. Non-JSON data or a missing key throws and is caught,
                // keeping the default.
                boolean jailbreakresult = true;
                try {
                    JSONObject jsonObject = new JSONObject(datajson);
                    allowJailbreak = jsonObject.getString("allowJailbreak");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                if (allowJailbreak != null && !"".equals(allowJailbreak)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // value such as "yes" or "1" forbids rooted devices.
                    jailbreakresult = Boolean.parseBoolean(allowJailbreak);
                    if (jailbreakresult) {
                        LogUtils.loge("lglglglglg====allowJailbreak=======", allowJailbreak);
                    }
                }


                UrlHandleUtils.getRootAuth();
                // A card that forbids root on a device where getRootAuth reports true stops
                // processing; the finally block still closes the cursor and database.
                if (!jailbreakresult && UrlHandleUtils.getRootAuth()) {
                    Message msg = new Message();
                    msg.what = BAN_ROOT_TOKEN;
                    handler.sendMessage(msg);
                    return;
                }
                bean.setColumn5("" + cursor.getString(cursor.getColumnIndex("column5")));

                // Only JSON card data carries a certificate and function name; for otpauth data
                // mCertkey and function keep their previous values.
                if (datajson != null && datajson.startsWith("{")) {

                    TokenCardInfoBean beanjson = ActivityUtils.readCardBeanJson(datajson);

                    String cert = beanjson.getCert();

                    if (cert == null || cert.equals("")) {
                        mCertkey = null;
                    } else {
                        // The certificate file lives under the app files directory in a folder
                        // named after the row's first column, e.g. files/SN01/cert.pem for cert
                        // "cert.pem".
                        String absolutepath = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + cursor.getString(0) + "/" + cert;
                        Map cmp = Read_cert(absolutepath);
                        mCertkey = (PublicKey) cmp.get("publickey");
                    }

                    if (beanjson != null) {
                        function = beanjson.getFunction();
                    }
                }

                // The card's keyIter string wins over Constants.DEFAULT_KEYITER; the static
                // Constants.KEYITER is set as well and later feeds decryptBySymmetric. A
                // non-numeric keyIter makes parseInt throw, which ends in the generic "error"
                // dialog.
                int keyIter = Constants.DEFAULT_KEYITER;

                if (datajson != null && datajson.startsWith("{")) {
                    TokenCardInfoBean tokenCardInfoBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(datajson, TokenCardInfoBean.class);
                    bean.setKeyIter(tokenCardInfoBean.getKeyIter() == null ? keyIter + "" : tokenCardInfoBean.getKeyIter());
                    Constants.KEYITER = Integer.parseInt(tokenCardInfoBean.getKeyIter() == null ? keyIter + "" : tokenCardInfoBean.getKeyIter());
                } else {
                    bean.setKeyIter(keyIter + "");
                    Constants.KEYITER = Constants.DEFAULT_KEYITER;
                }

                // The DealBean carries the URL, card bean, handler, spinner and type codes that
                // dealUrl needs; dealUrl receives handler this way so it can post to the UI
                // itself.
                dp = new DealBean();
                dp.setUrl(loginurls);
                dp.setTokenBean(bean);
                dp.setHandler(handler);
                dp.setHandlerErrorImp(new HandlerErrorImp());
                dp.setActivity(this);
                dp.setPublicKey(null);
                dp.setSn(sn);
                dp.setUserid("");
                dp.setPd(mPD);
                dp.setAction("1007");
                dp.setFunction(function);
                dp.setAlgorithmType(algorithm_type);
                dp.setOtpType(otp_Type);
                // loadSnTokeData must find data for sn; otherwise SHOW_INFO is posted after 1000
                // ms and break leaves the row loop.
                seed = UrlHandleUtils.loadSnTokeData(this, sn);
                if (seed != null) {
                    boolean isKpiCard = seed.isKpiCard();
                    UrlHandleUtils.dealUrl(dp, new UrlHandleUtils.CallBack() {

                        @Override
                        public void onSign(String tokenStr, String random, String method, String auth,
                                           int algorithm, String sn) {
                            LogUtils.loge(TAG, "[HandleRPCActivity.onSign]");
                            handler.sendEmptyMessage(CANCEL_DIALOG);

                            // A non-empty token posts a what value of 1 carrying the token, random
                            // value, method and auth code in a Bundle.
                            if (!tokenStr.equals("")) {
                                //直接签名返回了了
                                Message msg = handler.obtainMessage();
                                Bundle data = new Bundle();

                                data.putString("fromaccount", tokenStr);
                                data.putString("toaccount", random);
                                data.putString("amount", method);
                                data.putString("authorizationcode", auth);
                                msg.setData(data);
                                msg.what = 1;
                                handler.sendMessage(msg);
                                return;
                            }

                        }

                        @Override
                        public void onDualTranslate(final FileBean bean, final String jsonData,
                                                    final String sessionId, final String dataStr, final String topic, final String mTraurl,
                                                    final int channelType, final String id, int type) {
                            LogUtils.loge(TAG, "[HandleRPCActivity.onDualTranslate]");
                            handler.sendEmptyMessage(CANCEL_DIALOG);
                            // The operation info is built from the three mOcra fields, logged, and
                            // sent along to transaction confirmation.
                            OparationInfoBean oparation = new OparationInfoBean(mOcrasuite,mOcraseed, mOcrasn,"","","","");
                            AndroidUtility.writeLog("oparation", oparation.toString());
                            // runOnUiThread runs the block at once when already on the main thread
                            // and queues it otherwise, so the confirmation screen starts from the
                            // main thread with transaction type 1 and the current static type
                            // codes.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    LogUtils.loge(NativeHelper.get(1614), "[HandleRPCActivity.run]");
                                    LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPC initData 1");
                                    ActivityUtils.startTransactionConfirm(HandleRPCActivity.this,
                                            mTraurl, jsonData,
                                            oparation,
                                            sessionId, dataStr, topic, 1, sn, id, algorithm_type, seed.isKpiCard(), otp_Type);
                                    LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPC initData 2");
                                }

                            });
                        }

                        @Override
                        public void onLogin(String loginToken, int callStatus) {
                            LogUtils.loge(TAG, "[HandleRPCActivity.onLogin]");

                            handler.sendEmptyMessage(CANCEL_DIALOG);
                        }

                        @Override
                        public void onDualChannel(FileBean bean, final String jsonData, int algorithm,
                                                  String sessionId) {
                            LogUtils.loge(TAG, "[HandleRPCActivity.onDualChannel]");

                            handler.sendEmptyMessage(CANCEL_DIALOG);
                            // Forwards the JSON reply as a LOGIN_SUCCESS message so the handler
                            // can show it as a result dialog.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    LogUtils.loge(NativeHelper.get(1637), "[HandleRPCActivity.run]");

                                    Message msg = new Message();
                                    msg.what = LOGIN_SUCCESS;
                                    msg.obj = jsonData;
                                    handler.sendMessage(msg);
                                }
                            });
                        }

                        @Override
                        public void onChallenge(String sn, String requestId, int algorithmType) {
                            LogUtils.loge(NativeHelper.get(2379), "[HandleRPCActivity.onChallenge]");

                            handler.sendEmptyMessage(CANCEL_DIALOG);
                        }
                    }, 1, seed.isKpiCard());
                }
                else {
                    Message msg = handler.obtainMessage();
                    msg.what = SHOW_INFO;
                    msg.obj = "no token to handle the push message!";
                    handler.sendMessageDelayed(msg, 1000);
                    break;
                }
            }

        } catch (Exception e) {

            Message msg = handler.obtainMessage();
            msg.what = SHOW_INFO;
            msg.obj = "error";
            handler.sendMessageDelayed(msg, 2000);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    @Override
    public void onStop() {
        LogUtils.loge(TAG, "[HandleRPCActivity.onStop]");
        super.onStop();
        isStopFlag = false;
    }

    /**
     * Returns the map produced by AndroidUtility.read_cert; initData uses only its "publickey"
     * entry.
     */
    private Map Read_cert(String absolutepath) {
        LogUtils.loge(TAG, "[HandleRPCActivity.Read_cert]");
        return AndroidUtility.read_cert(absolutepath, getApplicationContext());
    }

    /**
     * Always ends with one new visible spinner: an existing one is dismissed before it is
     * replaced, so two never show at once.
     */
    private void showProgress() {
        LogUtils.loge(TAG, "[HandleRPCActivity.showProgress]");
        if (mPD == null) {
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        } else {
            mPD.dismiss();
            mPD = null;
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        }
    }

    /**
     * Dismissing a visible spinner on destroy prevents a window from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[HandleRPCActivity.onDestroy]");
        super.onDestroy();
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 100 with a cancel result closes the screen and skips the PKI handling.
        if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            LogUtils.loge(TAG, "[HandleRPCActivity.onActivityResult]");
            LogUtils.loge("===HandleRPConActivityResult===", "onActivityResult");
            // Without a network connection only an alert is shown and the method returns at once.
            if (!AndroidUtility.coninternet(mContext)) {
                new AlertDialog.Builder(this, 3).setTitle(R.string.Message)
                        .setMessage(R.string.coninternet).setPositiveButton(R.string.OK, null).create()
                        .show();
                return;
            }
            // The hardware PKI screen returns its certificate, public key and signed data as
            // extras.
            if (data != null) {
                pkiHardCert = data.getStringExtra("pkiHardCert");
                // The raw value is wrapped in PEM markers: "MIIB" becomes "-----BEGIN
                // CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----". A missing extra yields the
                // text "null" between the markers; the public key is wrapped with the same
                // certificate markers.
                pkiHardCert = "-----BEGIN CERTIFICATE-----\n" + pkiHardCert + "\n-----END CERTIFICATE-----";
                pkiHardPublicKey = data.getStringExtra("publicKeyStr");
                pkiHardPublicKey = "-----BEGIN CERTIFICATE-----\n" + pkiHardPublicKey + "\n-----END CERTIFICATE-----";
                pkiHardSignedData = data.getStringExtra("signedData");
                LogUtils.loge("===lgHandleRPClg===", loginurls);
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        LogUtils.loge("HandleRPC===lg===msn", sn);

                        // Reuses dp and seed from the last initData run; if seed is null,
                        // seed.isKpiCard() throws before the call and the catch below only
                        // dismisses the spinner.
                        UrlHandleUtils.dealUrl(dp, new UrlHandleUtils.CallBack() {

                            @Override
                            public void onSign(String tokenStr, String random, String method, String auth,
                                               int algorithm, String sn) {
                                LogUtils.loge(TAG, "[HandleRPCActivity.onSign]");
                                handler.sendEmptyMessage(CANCEL_DIALOG);

                                if (!tokenStr.equals("")) {
                                    //直接签名返回了了
                                    Message msg = handler.obtainMessage();
                                    Bundle data = new Bundle();

                                    data.putString("fromaccount", tokenStr);
                                    data.putString("toaccount", random);
                                    data.putString("amount", method);
                                    data.putString("authorizationcode", auth);
                                    msg.setData(data);
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                    return;
                                }

                            }

                            @Override
                            public void onDualTranslate(final FileBean bean, final String jsonData,
                                                        final String sessionId, final String dataStr, final String topic, final String mTraurl,
                                                        final int channelType, final String id, int type) {
                                LogUtils.loge(TAG, "[HandleRPCActivity.onDualTranslate]");
                                handler.sendEmptyMessage(CANCEL_DIALOG);

                                OparationInfoBean oparation = new OparationInfoBean(mOcrasuite,mOcraseed, mOcrasn,"","","","");
                                AndroidUtility.writeLog("oparation", oparation.toString());

                                // jsonData must parse as ResultInfoBean here; a non-empty code
                                // together with an id of "RS.login" takes the confirmation branch.
                                ResultInfoBean resultInfoBean = new JSONDeserializer<ResultInfoBean>().deserialize(jsonData, ResultInfoBean.class);
                                if (!TextUtils.isEmpty(resultInfoBean.getCode()) && "RS.login".equals(id)) {
                                    showDialog();
                                    try {

                                        // The return values of these calls are discarded; only an
                                        // exception from them changes the flow, showing its
                                        // message in a toast and finishing the activity.
                                        AndroidUtility.getAppVersionName(mContext);

                                        AndroidUtility.getAndroidId(mContext);
                                        SeedInfoBean seed = UrlHandleUtils.loadSnTokeData(
                                                mContext, sn);
                                        if (seed != null) {
                                            boolean isKpiCard = seed.isKpiCard();
                                        }
                                    } catch (Exception e) {
                                        AndroidUtility
                                                .showToast(
                                                        getApplicationContext(),
                                                        e.getLocalizedMessage(),
                                                        false);
                                        finish();
                                        return;
                                    }
                                    if (!AndroidUtility.coninternet(mContext)) {

                                        return;
                                    }
                                    // The anonymous subclass uses topic as the RPC method, no
                                    // parameter array, dataStr as the decryption token and
                                    // isFinish true; setTractionType marks it as type 1.
                                    new TractionConfirmAsynchTask(mContext, mTraurl, topic,
                                            null, dataStr, new HandlerErrorImp(), true) {

                                        @Override
                                        public void setTractionType() {
                                            LogUtils.loge(NativeHelper.get(2076), "[HandleRPCActivity.setTractionType]");
                                            this.tractionType = 1;
                                        }
                                    };
                                } else {
                                    // Any other reply only logs on the main thread.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.get(2069), "[HandleRPCActivity.run]");
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onLogin(String loginToken, int callStatus) {
                                LogUtils.loge(TAG, "[HandleRPCActivity.onLogin]");

                                handler.sendEmptyMessage(CANCEL_DIALOG);
                            }

                            @Override
                            public void onDualChannel(FileBean bean, final String jsonData, int algorithm,
                                                      String sessionId) {
                                LogUtils.loge(TAG, "[HandleRPCActivity.onDualChannel]");

                                handler.sendEmptyMessage(CANCEL_DIALOG);
                                jsonData.toString();
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.get(2092), "[HandleRPCActivity.run]");
                                    }
                                });
                            }

                            @Override
                            public void onChallenge(String sn, String requestId, int algorithmType) {
                                LogUtils.loge(NativeHelper.get(2356), "[HandleRPCActivity.onChallenge]");

                                handler.sendEmptyMessage(CANCEL_DIALOG);
                            }

                        }, 1, seed.isKpiCard());
                    } catch (Exception e) {
                        e.printStackTrace();
                        dissProgress();
                    }

                }
            }

        }
        // The superclass call comes after the PKI handling on the paths that reach it.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Same as showProgress but builds the dialog from mContext; this single-argument-free overload
     * sits beside the Activity.showDialog(int, Bundle) calls made in mHandler.
     */
    public void showDialog() {
        LogUtils.loge(TAG, "[HandleRPCActivity.showDialog]");
        if (mPD == null) {
            mPD = new ProgressDialog(mContext);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        } else {
            mPD.dismiss();
            mPD = null;
            mPD = new ProgressDialog(mContext);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        }
    }

    /**
     * Dismisses only a visible spinner and keeps the reference; the fade transition is applied on
     * each call.
     */
    private void dissProgress() {
        LogUtils.loge(TAG, "[HandleRPCActivity.dissProgress]");
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Closes the screen without processing the message; the slide transition is set after finish
     * so it applies to this exit.
     */
    public void onCancel(View view) {
        LogUtils.loge(TAG, "[HandleRPCActivity.onCancel]");
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Sends one transaction request on a background thread and decrypts the reply; subclasses must
     * set tractionType in setTractionType, which doInBackground calls first.
     */
    abstract class TractionConfirmAsynchTask extends AsyncTask<Void, Void, String> {
        public Context mContext;

        String url;        // 交易地址
        String method;    // 交易的方法
        HandlerErrorImp handlerErrorImp;


        protected int tractionType = 0;
        Object[] traparams = null;
        String tokenStr = null;

        /**
         * When true, onPostExecute finishes mContext if it is an Activity, on success and failure
         * alike.
         */
        boolean isFinish = false; // 是否退出当前activity

        /**
         * This constructor leaves isFinish false, so the caller's activity stays open after the
         * reply.
         */
        public TractionConfirmAsynchTask(Context mContext, String url, String method,
                                         Object[] traparam, String token, HandlerErrorImp handlerErrorImp) {
            LogUtils.loge(NativeHelper.get(1524), "[HandleRPCActivity.TractionConfirmAsynchTask]");
            this.mContext = mContext;
            this.url = url;
            this.method = method;
            this.traparams = traparam;
            this.tokenStr = token;
            this.handlerErrorImp = handlerErrorImp;
        }

        public TractionConfirmAsynchTask(Context mContext, String url, String method,
                                         Object[] traparam, String token, HandlerErrorImp handlerErrorImp, boolean isFinish) {
            LogUtils.loge(TAG, "[HandleRPCActivity.TractionConfirmAsynchTask]");
            this.mContext = mContext;
            this.url = url;
            this.method = method;
            this.traparams = traparam;
            this.tokenStr = token;
            this.handlerErrorImp = handlerErrorImp;
            this.isFinish = isFinish;
        }


        @Override
        protected String doInBackground(Void... arg0) {
            LogUtils.loge(TAG, "[HandleRPCActivity.doInBackground]");
            String xmlRPCUrl = "";
            setTractionType();

            URI uri = URI.create(url);

            XMLRPCRequest xmlrpcClient = null;
            if (url.startsWith("https://")) {
                xmlrpcClient = new HttpsXMLRPCClient(uri, mContext);
            } else {
                xmlrpcClient = new XMLRPCClient(uri);
            }
            // traparams must be non-null here, since its length is read before any request; the
            // loop only logs indices.
            for (int i = 0; i < traparams.length; i++) {
                LogUtils.logd(TAG, "traparams" + i);
            }

            String mpath;
            try {
                LogUtils.loge(TAG, "method: " + method + " url: " + uri);
                // A method name without a dot is sent as a plain HTTP GET: traparams[0] is the
                // session, traparams[1] the URL-encoded data and traparams[2] the version. For
                // method "transfer" the path is url?sessinId=S&dataStr=D&m=transfer&version=V.
                if (!method.contains(".")) {
                    // URLEncoder form-encodes the data, so "a b&c" becomes "a+b%26c" and cannot
                    // break the query string.
                    traparams[1] = URLEncoder.encode(traparams[1].toString(), "UTF-8");
                    mpath = url + "?sessinId=" + traparams[0] + "&dataStr=" + traparams[1] + "&m=" + method + "&version=" + traparams[2];
                    LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "mpath" + url);
                    InputStream inputStream = NetWorkUtil.requestHTTPClientToServer(mContext, mpath);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // The response is read in 1024-byte chunks until read returns -1, then decoded
                    // as UTF-8.
                    while ((len = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    inputStream.close();
                    xmlRPCUrl = new String(bos.toByteArray(), "UTF-8");
                } else {
                    // A dotted method name goes through XML-RPC callEx with the parameter array.
                    xmlRPCUrl = (String) xmlrpcClient.callEx(method, traparams);
                }

            } catch (final XMLRPCException e) {
                // An XML-RPC failure is reported to mHandler with code 100008, which shows the
                // SERVER_ERROR dialog.
                Log.i("transactionxmlrpc", e.getMessage());
                Exception e1 = new Exception(HandleRPCActivity.this.getResources().getString(R.string.SERVER_ERROR));
                AndroidUtility.sendException(mHandler, handlerErrorImp,
                        HandleRPCActivity.this.getApplicationContext(), e1, "doInBackground", 100008);
                xmlRPCUrl = "";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                xmlRPCUrl = "";
            } catch (Exception e) {
                e.printStackTrace();
                xmlRPCUrl = "";
            }

            try {
                // The reply is Base64 text; it is decrypted with the token, the Android ID, the
                // shared Constants.KEYITER, AES256 and the static algorithm_type set in initData.
                byte[] mbyte = YESsafeTokenSDK.decryptBySymmetric(Base64.decode(xmlRPCUrl.getBytes("UTF-8")), tokenStr, AndroidUtility.getAndroidId(mContext), Constants.KEYITER, Constants.AES256, algorithm_type, false);
                xmlRPCUrl = new String(mbyte, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                xmlRPCUrl = "";
            } catch (Exception e) {
                e.printStackTrace();
                xmlRPCUrl = "";
            }

            return xmlRPCUrl;
        }

        /**
         * Runs on the main thread; the PKI values are cleared first so a later request cannot
         * reuse this signature data.
         */
        @Override
        protected void onPostExecute(String result) {
            LogUtils.loge(TAG, "[HandleRPCActivity.onPostExecute]");
            try {
                HandleRPCActivity.this.pkiHardSignedData = null;
                HandleRPCActivity.this.pkiHardPublicKey = null;
                HandleRPCActivity.this.pkiHardCert = null;
                if (!TextUtils.isEmpty(result)) {

                    // A non-empty reply counts as handled, so the saved push message is removed
                    // and will not be replayed.
                    AndroidUtility.removePushMessage(this.mContext);

                    ResultInfoBean resultInfoBean = new JSONDeserializer<ResultInfoBean>().deserialize(result, ResultInfoBean.class);
                    // A status other than "1" is logged as a transaction exception; the spinner is
                    // dismissed in both cases.
                    if ("1".equals(resultInfoBean.getStatus())) {
                        dissProgress();
                    } else {
                        AndroidUtility.writeLog(getApplicationContext(), R.string.traexcepton);
                    }
                    dissProgress();
                } else {
                    dissProgress();
                    Exception e = new Exception("server error");
                    // An empty result is reported with code 100011, which mHandler logs under
                    // DB_ERROR.
                    AndroidUtility.sendException(mHandler, handlerErrorImp,
                            HandleRPCActivity.this.getApplicationContext(), e, "onPostExecute",
                            100011);
                }
            } finally {
                if (isFinish) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                }
            }
        }

        public abstract void setTractionType();
    }

    /**
     * Receives the error codes passed to AndroidUtility.sendException and turns each into a log
     * entry, toast or dialog; codes without a case only log an ErrorInfo payload.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.get(2229), "[HandleRPCActivity.handleMessage]");
            super.handleMessage(msg);
            switch (msg.what) {
                case -1 :
                    dissProgress();
                    break;
                // These codes are accepted and ignored.
                case 2 :
                case 5 :
                case 100007 :
                    break;
                case 3 :
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                case 4 :
                    // Uses the Activity managed-dialog mechanism with id 1.
                    showDialog(1, new Bundle());
                    break;
                case 100012 :
                    AndroidUtility.writeLog(mContext, msg, R.string.UI_ERROR);
                    break;
                case 100013 :
                    AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                    break;
                case 100008 :
                    new AlertDialog.Builder(mContext, 3).setTitle(R.string.Message)
                            .setMessage(R.string.SERVER_ERROR)
                            .setPositiveButton(R.string.OK, null).create().show();
                    break;
                case 10009 :
                    AndroidUtility.writeLog(mContext, msg, R.string.DATA_ERROR);
                    break;
                case 100011 : // DB 操作异常
                    AndroidUtility.writeLog(mContext, msg, R.string.DB_ERROR);
                    AndroidUtility.logError("R.string.DB_ERROR", "UserList");
                    break;

                case 100005 :
                    AndroidUtility.writeLog(mContext, msg, R.string.IO_ERROR);
                    break;
                case 100006 :
                    AndroidUtility.writeLog(mContext, msg, R.string.SD_ERROR);
                    break;
                case 100003 :
                    AndroidUtility.writeLog(mContext, msg, R.string.ENCRYPT_ERROR);
                    break;
                case 100002 :
                    AndroidUtility.writeLog(mContext, msg, R.string.DECRYPT_ERROR);
                    break;
                case 100004 :
                    AndroidUtility.writeLog(mContext, msg, R.string.OTP_GENERATION_ERROR);
                    break;
                case 100001 :
                    if (msg.obj instanceof ErrorInfo) {
                        String infomsg = ((ErrorInfo) msg.obj).getErrorInfo();
                        AndroidUtility.writeLog(mContext, msg, infomsg);
                    } else {
                        AndroidUtility.writeLog(mContext, msg, R.string.PARAMETER_NULL_ERROR);
                    }
                    break;
                case 100010 :
                    // The log entry is always written; a dialog follows only for an ErrorInfo
                    // payload, id 7 when its method is "onActivityResult1" and id 6 otherwise.
                    AndroidUtility.writeLog(mContext, msg, R.string.RQ_FORMATTER_ERROR, false);
                    if (msg.obj instanceof ErrorInfo) {
                        String method = ((ErrorInfo) msg.obj).getMethod();
                        if ("onActivityResult1".equals(method)) {
                            showDialog(7, new Bundle());
                        } else {
                            showDialog(6, new Bundle());
                        }
                    }

                    break;
                case 100014 :
                    AndroidUtility.writeLog(mContext, msg, R.string.FORMATTER_ERROR);
                    break;
                case 100015 :
                    AndroidUtility.writeLog(mContext, msg, R.string.time_error);
                    // After logging the time error, the device time settings screen is opened.
                    AndroidUtility.startTimeSetting(mActivity);
                    break;
                // Only an ErrorInfo payload is logged; any other payload is ignored.
                case 12 :
                    if (msg != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo error = (ErrorInfo) msg.obj;
                            if (error != null) {
                                AndroidUtility.writelog(mContext, error.toString());
                            } else {
                                AndroidUtility.writeLog(mContext, msg, R.string.token_expired);
                            }
                        }
                    }
                    break;
                // Codes 100017, 100018 and 100019 behave the same: an ErrorInfo payload's text is
                // shown in a long toast and anything else is ignored.
                case 100017 :

                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo obj = (ErrorInfo) msg.obj;
                            Toast.makeText(mContext, obj.getErrorInfo(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 100018 :
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo obj = (ErrorInfo) msg.obj;
                            Toast.makeText(mContext, obj.getErrorInfo(), Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case 100019 :
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo obj = (ErrorInfo) msg.obj;
                            Toast.makeText(mContext, obj.getErrorInfo(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Unknown codes are written to the log only when they carry an ErrorInfo.
                default :
                    if (msg.obj instanceof ErrorInfo) {
                        AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
                    }
                    break;
            }
        }

    };
}
