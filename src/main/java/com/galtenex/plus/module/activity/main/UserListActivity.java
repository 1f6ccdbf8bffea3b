/*
 * Lists the stored token cards from the Cards table in a ListView or GridView and routes taps,
 * scans, activity results and broadcasts to activation, token-detail, download and delete flows.
 * getData turns each row into a ListDataItem map, and initAdapter binds that list to the view
 * chosen by the list_or_grid preference. Server OTP confirmation and activation-code decoding
 * report back through mHandler or MyHandler, which share the single progress dialog mPD. Deletions
 * and activation attempts send the USER_DATA broadcast, which this activity's own receiver answers
 * by reloading the list. Static fields such as TYPE, OTPTYPE, list and isFirstLogin keep state
 * between calls and across instances.
 */
package com.galtenex.plus.module.activity.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.app.YESsafeTokenConstant;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.ActivateMsgBean;
import com.galtenex.plus.model.bean.DealBean;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.ResponseBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.module.activity.push.HandleRPCActivity;
import com.galtenex.plus.module.adapter.TokenGridAdapter;
import com.galtenex.plus.module.adapter.TokenListAdapter;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.AsyncDecodeHandlerBase;
import com.galtenex.plus.utils.ClearData;
import com.galtenex.plus.utils.DefaultAsyncDecodeHandler;
import com.galtenex.plus.utils.FileUtils;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.PreferenceHelper;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.IOSActionSheetDialog;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.SlidingDeleteView;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.CardBean;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.Utility;
import com.galtenex.calnoro.xml.XMLParseException;

import flexjson.JSONDeserializer;
import flexjson.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * onClick handles only the drawer's logout row and the per-card delete buttons. The list, grid,
 * navigation bar and drawer menu use the listeners installed in initUI and setHead, and system
 * events arrive through mBroadcast.
 */
public class UserListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * What codes for mHandler. Some share numbers: SHOW_ERROR and EXPIRING are 3, DATA_DELETE and
     * DELETE_CARD are 1, CALEN_MSG and HARD_PKI are 8. A code is therefore only meaningful
     * together with the place that sends it. SHOW_ERROR toasts msg.obj.toString(), so its sender
     * must supply a non-null obj.
     */
    public static final int SHOW_ERROR = 3;
    /**
     * DISMISS_PROGRESS_DIALOG and SHOW_PROGRESS_DIALOG close and open mPD from the handler.
     * decwithactcode sends the show code before it starts a decode.
     */
    public static final int DISMISS_PROGRESS_DIALOG = 223;
    public static final int SHOW_PROGRESS_DIALOG = 222;
    /**
     * Broadcast actions this activity sends and also listens for. registerReceiver adds each of
     * them to the filter, and onReceive dispatches on them.
     */
    public static final String SEND_OTP_SUCCESSFULLY = "SEND_OTP_SUCCESSFULLY";
    public static final String EXPIRE_TOKEN = "EXPIRE_TOKEN";
    public static final String HA_ACTIVE = "HA_ACTIVE";
    public static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
    public static final String SOFT_PKI_INSERT = "com.galtenex.calnoro.SoftPKIInsert";
    public static final String HARD_PKI_INSERT = "com.galtenex.calnoro.HardPKIInsert";
    public static final int TIME_ERROR = 10;
    /**
     * Set on every card tap and in startTokenInfo. TYPE is 1 when the card's algorithm is "sm" and
     * 0 otherwise. Because the field is static, the value outlives the activity instance. It is
     * handed to startTokenInfoActivity, and the scan flow puts it in DealBean.
     */
    public static int TYPE;
    /**
     * Maps otpAlg to a number: hmac 0, sm 1, sm3 2, sm4 3, SHA256 4. An unrecognised or missing
     * otpAlg leaves the previous card's value in place. The exception is the grid tap handler,
     * which then copies TYPE.
     */
    public static int OTPTYPE;
    public static final int NET_ERROR = 11;
    public static final int CALEN_MSG = 8;
    public static final int DATA_DELETE = 1;
    public static final int SHOW_TOKENBEAN = 2;
    public static final int SHOW_DIALOG = 4;
    public static final int showExpiringDialog = 5;
    public static final int showExpiring = 12;
    public static final int EXPIRING = 3;
    /**
     * ACTIVATION and PICKED_QRCODE_ACTIVATION are request codes checked in onActivityResult.
     * OTPAUTH_ACTIVATION is compared against the result code instead, and it takes precedence over
     * every request code.
     */
    public static final int ACTIVATION = 100000;
    public static final int OTPAUTH_ACTIVATION = 200000;
    public static final int PICKED_QRCODE_ACTIVATION = 400000;
    private static final int CANCEL_DIALOG = -1;
    public static final String ATTRIBUTE_FUNCTION_DEFAULT = "0";
    public static final String ATTRIBUTE_FUNCTION_CHALLENG = "1";
    public static final String ATTRIBUTE_FUNCTION_SCAN = "2";
    public static final String ATTRIBUTE_FUNCTION_DUAL = "3";
    public static final String ATTRIBUTE_FUNCTION_PUSH = "4";
    public static final String ATTRIBUTE_FUNCTION_INPUT = "5";
    public static final String ATTRIBUTE_FUNCTION_EASYLOGIN = "6";
    public static final String ATTRIBUTE_FUNCTION_IM = "7";
    /**
     * Results of the server OTP check in getActivatedMsg. Server code "0" becomes
     * ACTIVATE_SUCCESS, "1" ACTIVATE_FAILED, "2" ACTIVATE_FAILED_MAX and "3"
     * ACTIVATE_FAILED_NOT_EXISTS. Timeouts and I/O errors become ACTIVATE_FAILED_TIMEOUT, and
     * ACTIVATE_START opens the progress dialog before the request.
     */
    public static final int ACTIVATE_SUCCESS = 100;
    public static final int ACTIVATE_FAILED = 101;
    public static final int ACTIVATE_FAILED_MAX = 102;
    public static final int ACTIVATE_FAILED_NOT_EXISTS = 103;
    public static final int ACTIVATE_FAILED_TIMEOUT = 104;
    public static final int CONNECT_TIME_OUT = 106;
    public static final int ACTIVATE_START = 105;
    /**
     * Request codes for the PKI device screens. CERT_DOWNLOAD, CERT_LOGIN and DELETE have branches
     * in onActivityResult. DELETE is also a handler code, carrying the column0 index in arg1 and
     * the list position in arg2.
     */
    public static final int REQUEST_PKI_HARDWARE_CERT_DOWNLOAD = 13;
    public static final int REQUEST_PKI_HARDWARE_CERT_LOGIN = 14;
    public static final int REQUEST_PKI_HARDWARE_CERT_TRANS = 15;
    public static final int REQUEST_PKI_HARDWARE_MODIFY_PIN = 16;
    public static final int REQUEST_PKI_HARDWARE_DELETE = 17;
    /**
     * These are the same numbers that getCardType returns for column5 "61" and "60", and the tap
     * handlers switch on them.
     */
    public static final int HARD_PKI = 8;
    public static final int PKI = 6;
    public static final int MINTUI_PUSH = 224;
    public static final String TAG = "UserListActivity";
    /**
     * Dialog ids chosen when code 100010 reaches mHandler. RE_SCAN_DOWNLOAD is used when the
     * ErrorInfo method is "onActivityResult1", and RE_SCAN otherwise.
     */
    public static final int RE_SCAN = 6;
    public static final int RE_SCAN_DOWNLOAD = 7;
    /**
     * DELETE_CARD is the only id showUserListDelDialog acts on; any other id makes it return
     * without deleting.
     */
    public static final int DELETE_CARD = 1;
    public static final int DELETE_REPEATCARD = 2;
    /**
     * Holds column0 indices of expired cards and is rebuilt by each removeExpireToken call.
     * showUserListDelDialog deletes those rows and then sets both lists to null. The SHOW_DIALOG
     * handler therefore skips its delete until the next scan fills the list again.
     */
    private static List<Integer> list;
    private static List<Integer> expiringList;
    /**
     * Static so that it survives recreating the activity. startTokenInfo runs only on the first
     * onCreate after login, and logout sets the flag back to true.
     */
    private static Boolean isFirstLogin = true;
    public static boolean HAFLAG;
    /**
     * Activation code that the HA_ACTIVE broadcast hands to DecwithCode. It must be set before
     * that broadcast is sent.
     */
    public static String HA_ACTIVE_CODE = "";
    /**
     * Set from the PKI insert broadcast extras. After a successful download the flag is reset to
     * the failed value, so each broadcast is judged only on its own extra.
     */
    public static boolean downloadSoftIsSucc;
    public static boolean downloadHardIsSucc;
    /**
     * Shared across instances and filled on the first card tap. A failed lookup is swallowed, and
     * the next tap tries again.
     */
    public static Location location;
    /**
     * 0 means list and 1 means grid. The value is read from the list_or_grid preference, with 1 as
     * the default.
     */
    public int ListORGridType;
    /**
     * SN of the card most recently opened or auto-opened. The scan, PKI download and PKI login
     * flows put it in DealBean, so it belongs to whichever card was handled last.
     */
    public String mSN;
    /**
     * getData creates it for each row with the yyyy-MM-dd HH:mm pattern. startTokenInfo parses
     * endtime with it only after getData has read at least one row, so it is set by then.
     */
    SimpleDateFormat sdf;
    /**
     * Count of failed activation attempts, saved as activate_times together with statecode. When a
     * decode attempt fails and the count goes past 4, deleteCardNoActivated asks the user to
     * discard the pending card. setHead and the pending-card delete paths reset it to 0.
     */
    public int errorTime = 0;
    TokenListAdapter listAdapter = null;
    TokenGridAdapter gridAdapter = null;
    Timer timer = null;
    HandlerErrorImp handlerErrorImp = null;
    SharedPreferences sharedPrefs = null;
    /**
     * Activation state, saved as state_code. Its hundreds digit picks the branch of the ACTIVATION
     * result. defaultDecwithact sets it to 400 plus the attempt count.
     */
    int statecode = 100;
    PreferenceHelper preferenceHelper = null;
    /**
     * The one progress dialog shared by every flow. Each show path dismisses any existing instance
     * before creating a new one, so at most one is referenced. dissProgress clears it only when it
     * is showing.
     */
    ProgressDialog mPD = null;
    /**
     * Value of the mult parameter in the last scanned URL, or 0 when the URL has none. It is
     * copied to Global and to DealBean.
     */
    int mult = 0;
    AES256Concrete aes = new AES256Concrete();
    private boolean isCreate = false;
    private Context mContext;
    private GridView mGrid;
    private ListView mList;
    private String mDownloadurl;
    private Calendar mCalendar;
    private List<ListDataItem> mTokenList;
    List<IOSActionSheetDialog.SheetItem> sheetItemList = new ArrayList<IOSActionSheetDialog.SheetItem>();
    private NavigationBar mNavigationBar;
    /**
     * Replaced by the mActcode extra of an ACTIVATION result, then used by DecwithCode and
     * defaultDecwithact.
     */
    private String mActcode = NativeHelper.getString(1968);
    /**
     * PKI values from the device screens. onActivityResult wraps the certificate and public key in
     * PEM headers before storing them, and the getters at the end of the class expose them.
     */
    private String pkiHardCert = null;
    private String pkiHardPublicKey = null;
    private String pkiHardSignedData = null;
    private String pkiDeviceName = null;
    private String scanResultUrl;
    /**
     * Main-thread handler: the no-argument constructor binds it to the looper of the thread that
     * builds the activity. Background threads, such as the one in getActivatedMsg, post here so
     * that dialogs and toasts run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // tag comes from NativeHelper and is used only for logging.
            String tag = NativeHelper.getString(1400);
            LogUtils.loge(tag, "[UserListActivity.handleMessage]");
            super.handleMessage(msg);
            switch (msg.what) {
                case CANCEL_DIALOG:
                    dissProgress();
                    break;
                // Only ErrorInfo objects are logged; any other message object is ignored.
                case showExpiring:
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                            if (errorInfo != null) {
                                AndroidUtility.writelog(mContext,
                                        errorInfo.toString());
                            } else {
                                AndroidUtility.writeLog(mContext, msg,
                                        R.string.token_expired);
                            }
                        }
                    }
                    break;
                // Sent after PkiHardDeviceListActivity returns for a delete. It deletes at once
                // with delcard and skips the confirmation dialog that DATA_DELETE shows.
                case REQUEST_PKI_HARDWARE_DELETE:
                    int index = msg.arg1;
                    int position = msg.arg2;
                    delcard(index, position);
                    break;
                case 10009:
                    AndroidUtility.writeLog(mContext, msg,
                            R.string.DATA_ERROR);
                    break;
                // Asks the user to confirm before delcard runs. arg1 is the column0 index (-1 for
                // the pending card) and arg2 is the list position.
                case DATA_DELETE:
                    deleteCard(msg);
                    break;
                case SHOW_TOKENBEAN:
                    break;
                case SHOW_ERROR:
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                // Posted 100 ms after removeExpireToken finds expired cards. The null check drops
                // the message when the list was already consumed.
                case SHOW_DIALOG:
                    LogUtils.loge(tag, "mHandler: showDialog(DELETE_CARD, new Bundle());");
                    if (list != null) {
                        showUserListDelDialog(DELETE_CARD, new Bundle());
                    }
                    break;
                case showExpiringDialog:
                    break;
                // Success only closes the dialog. The row update and the SEND_OTP_SUCCESSFULLY
                // broadcast already happened on the worker thread in getActivatedMsg.
                case ACTIVATE_SUCCESS:
                    dissProgress();
                    break;
                case ACTIVATE_FAILED:
                    dissProgress();
                    showNotSupportDialog(msg.obj.toString());
                    break;
                // These two codes carry a HashMap with the server message under "msg".
                // deleteSendOtpFailedCard shows that message with a delete button.
                case ACTIVATE_FAILED_MAX:
                case ACTIVATE_FAILED_NOT_EXISTS:
                    dissProgress();
                    deleteSendOtpFailedCard(msg);
                    break;
                case ACTIVATE_FAILED_TIMEOUT:
                case CONNECT_TIME_OUT:
                    dissProgress();
                    showNotSupportDialog(getResources().getString(R.string.request_timeout));
                    break;
                // Sent by getActivatedMsg just before it starts its worker thread.
                case ACTIVATE_START:
                    showProgressDialog(R.string.VERRIFY_OTP_WITH_SERVER);
                    break;
                // Wrapped in runOnUiThread even though handleMessage already runs on the main
                // looper. An existing dialog is dismissed and replaced, so only one stays visible,
                // showing the loading text.
                case SHOW_PROGRESS_DIALOG:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.loge(NativeHelper.getString(2474), "[UserListActivity.run]");
                            if (mPD == null) {
                                mPD = new ProgressDialog(UserListActivity.this);
                                mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mPD.setTitle(null);
                                mPD.setMessage(getResources().getString(R.string.loading));
                                mPD.setCanceledOnTouchOutside(false);
                                mPD.show();
                            } else {
                                mPD.dismiss();
                                mPD = null;
                                mPD = new ProgressDialog(UserListActivity.this);
                                mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mPD.setTitle(null);
                                mPD.setMessage(getResources().getString(R.string.loading));
                                mPD.setCanceledOnTouchOutside(false);
                                mPD.show();
                            }
                        }
                    });

                    break;
                case DISMISS_PROGRESS_DIALOG:
                    if (mPD != null && mPD.isShowing()) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    break;
                case MINTUI_PUSH:
                    break;
                // Codes from 100001 upward are exception statuses, the same numbers callers give
                // sendException: 100011 for database failures and 100014 for a rejected QR code.
                // Each case writes a log entry with a matching string resource through
                // AndroidUtility.writeLog. A few also show a dialog, a toast or the time settings.
                case 100001:
                    if (msg.obj instanceof ErrorInfo) {
                        String obj = ((ErrorInfo) msg.obj).getErrorInfo();
                        AndroidUtility.writeLog(mContext, msg, obj);
                    } else {
                        AndroidUtility.writeLog(mContext, msg,
                                R.string.PARAMETER_NULL_ERROR);
                    }
                    break;

                case 100002:
                    AndroidUtility.writeLog(mContext, msg, R.string.DECRYPT_ERROR);
                    break;

                case 100003:
                    AndroidUtility.writeLog(mContext, msg, R.string.ENCRYPT_ERROR);
                    break;

                case 100004:
                    AndroidUtility.writeLog(mContext, msg,
                            R.string.OTP_GENERATION_ERROR);
                    break;

                case 100005:
                    AndroidUtility.writeLog(mContext, msg, R.string.IO_ERROR);
                    break;

                case 100006:
                    AndroidUtility.writeLog(mContext, msg, R.string.SD_ERROR);
                    break;

                case 100007:
                    break;

                case 100008:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Message)
                            .setMessage(R.string.request_timeout)
                            .setPositiveButton(R.string.OK, null).create()
                            .show();
                    break;

                // Logs the formatter error, then calls showDialog with RE_SCAN_DOWNLOAD when the
                // failing method was "onActivityResult1" and with RE_SCAN otherwise. An obj that
                // is not an ErrorInfo gets only the log entry.
                case 100010:
                    AndroidUtility.writeLog(mContext, msg,
                            R.string.RQ_FORMATTER_ERROR, false);
                    if (msg.obj instanceof ErrorInfo) {
                        String info = ((ErrorInfo) msg.obj).getMethod();
                        if ("onActivityResult1".equals(info)) {
                            showDialog(RE_SCAN_DOWNLOAD, new Bundle());
                        } else {
                            showDialog(RE_SCAN, new Bundle());
                        }
                    }
                    break;

                case 100011:
                    AndroidUtility.writeLog(mContext, msg, R.string.DB_ERROR);
                    AndroidUtility.logError("R.string.DB_ERROR", tag);
                    break;

                case 100012:
                    AndroidUtility.writeLog(mContext, msg, R.string.UI_ERROR);
                    break;

                case 100013:
                    AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                    break;

                case 100014:
                    AndroidUtility.writeLog(mContext, msg,
                            R.string.FORMATTER_ERROR);
                    break;

                // After logging the time error, AndroidUtility.startTimeSetting is called with
                // this activity.
                case 100015:
                    AndroidUtility.writeLog(mContext, msg, R.string.time_error);
                    AndroidUtility.startTimeSetting(UserListActivity.this);
                    break;
                // 100017, 100018 and 100019 act only when obj is an ErrorInfo. The first shows a
                // fixed version message, and the other two toast the ErrorInfo text.
                case 100017:
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.Message)
                                    .setMessage(R.string.error_version)
                                    .setPositiveButton(R.string.OK, null).create()
                                    .show();
                        }
                    }
                    break;
                case 100018: {
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                            Toast.makeText(mContext, errorInfo.getErrorInfo(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 100019: {
                    if (msg.obj != null) {
                        if (msg.obj instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                            Toast.makeText(mContext, errorInfo.getErrorInfo(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 100020:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Message)
                            .setMessage(R.string.url_distrust)
                            .setPositiveButton(R.string.OK, null).create()
                            .show();
                    break;
                // Unlisted codes are logged only when they carry an ErrorInfo; otherwise they are
                // dropped.
                default:
                    if (msg.obj instanceof ErrorInfo) {
                        AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
                    }
            }
        }
    };
    /**
     * Drawer menu clicks. The row is identified by comparing its text with the two labels initUI
     * put into the adapter, so those labels and these checks must use the same string resources.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            LogUtils.loge(NativeHelper.getString(1371),
                    "[UserListActivity.onItemClick]");
            // getChildAt indexes the rows currently laid out. With only two rows, both are
            // visible, so the index matches position.
            TextView itemText = (TextView) parent.getChildAt(position).findViewById(R.id.tv_items);
            String modeTxt = itemText.getText().toString();
            // Closes any progress dialog before leaving the screen; each branch also closes the
            // drawer before starting the next screen.
            dissProgress();
            if (modeTxt.equals(getResources().getString(R.string.tv_liststyle))) {
                drawer_layout.closeDrawers();
                ActivityUtils.startListStyleActivity(mContext);
            } else if (modeTxt.equals(getResources().getString(R.string.settings))) {
                drawer_layout.closeDrawers();
                ActivityUtils.startSettingActivity(mContext);
            }
        }
    };
    /**
     * Receiver for the actions added in registerReceiver. It is registered without a handler, so
     * onReceive runs on the main thread and can touch views and mPD directly.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String tag = NativeHelper.getString(1406);
            LogUtils.loge(tag, "[UserListActivity.onReceive]");
            if (intent == null) {
            } else {
                String action = intent.getAction();
                AndroidUtility.logError("action===", action);
                // Reloads only while a system password exists. initAdapter calls getData, and
                // without the password getData sends the user to login instead.
                if (UserListActivity.USER_DATA.equals(action)) {
                    if (TextLoginActivity.mSysPwd != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.loge(NativeHelper.getString(318),
                                        "[UserListActivity.run]");
                                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
                                        "UserDataChangeBroadcast initAdapter1");
                                initAdapter();
                                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
                                        "UserDataChangeBroadcast initAdapter2");
                            }
                        });
                    }
                    AndroidUtility.logError("USER_DATA===", UserListActivity.USER_DATA);
                } else if (UserListActivity.HA_ACTIVE.equals((action))) {
                    // Posting DecwithCode makes decwithact run on the main looper after onReceive
                    // has returned.
                    mHandler.post(new DecwithCode(UserListActivity.this, HA_ACTIVE_CODE));
                } else if (UserListActivity.SOFT_PKI_INSERT.equals(action)) {
                    LogUtils.loge("SOFT_PKI_INSERT",
                            "================\u786c\u4ef6pki\u6dfb\u52a0============mBroadcast intent====="
                                    + intent.hashCode() + "======"
                                    + context.hashCode() + "=============");
                    // A missing extra reads as the failed value. On success the static flag is
                    // reset first, then decwithact runs with the SDK constant SOFT_PKI_ACT_CODE.
                    // The hard PKI branch below does the same with HARD_PKI_ACT_CODE.
                    downloadSoftIsSucc = intent.getBooleanExtra(Constants.BROADCAST_SOFT_PKI_DOWNLOAD, Constants.BROADCAST_SOFT_PKI_DOWNLOADFAILED);
                    if (downloadSoftIsSucc) {
                        LogUtils.loge("HARD_PKI_INSERT",
                                "================decwithact=======");
                        downloadSoftIsSucc = Constants.BROADCAST_SOFT_PKI_DOWNLOADFAILED;
                        decwithact(YESsafeTokenSDK.SOFT_PKI_ACT_CODE);
                    }

                } else if (UserListActivity.HARD_PKI_INSERT.equals(action)) {
                    LogUtils.loge("SOFT_PKI_INSERT",
                            "================\u8f6f\u4ef6pki\u6dfb\u52a0============mBroadcast intent====="
                                    + intent.hashCode() + "======"
                                    + context.hashCode() + "=============");
                    downloadHardIsSucc = intent.getBooleanExtra(Constants.BROADCAST_HARD_PKI_DOWNLOAD, Constants.BROADCAST_HARD_PKI_DOWNLOADFAILED);
                    if (downloadHardIsSucc) {
                        LogUtils.loge("SOFT_PKI_INSERT",
                                "================decwithact=======");
                        downloadHardIsSucc = Constants.BROADCAST_HARD_PKI_DOWNLOADFAILED;
                        decwithact(YESsafeTokenSDK.HARD_PKI_ACT_CODE);
                    }

                } else if (UserListActivity.EXPIRE_TOKEN.equals(action)
                        && LoginSuccessBroadCast.isLoginSuccess) {
                    removeExpireToken();
                } else if (SEND_OTP_SUCCESSFULLY.equals(action)) {
                    // Sent by getActivatedMsg after the server accepts the OTP. By then the item's
                    // isOtpSend is "1", so replaying the click at the same position skips the
                    // server check and opens the token. Which view gets the click follows
                    // list_or_grid, defaulting to 1 for the grid.
                    int position = intent.getIntExtra("position", 0);
                    long id = intent.getLongExtra("id", 0);
                    int list_or_grid_type = mContext
                            .getSharedPreferences(
                                    "client_preferences",
                                    Context.MODE_PRIVATE)
                            .getInt("list_or_grid", 1);
                    if (list_or_grid_type == 0) {
                        mList.performItemClick(mList, position, id);

                    } else {
                        mGrid.performItemClick(mGrid, position, id);

                    }
                } else if ("EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG".equals(action)) {
                    String str = intent.getStringExtra("EXPIRETOKEM_DEL_MSG");
                    LogUtils.loge(tag,
                            "sendbroast_isDownExpireToken");
                    if (str != null) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.Message)
                                .setMessage(str)
                                .setPositiveButton(R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                LogUtils.loge(
                                                        NativeHelper.getString(2287),
                                                        "[UserListActivity.onClick]");
                                            }
                                        }).setCancelable(false).show();
                    }

                } else if (Constants.TOKENDOWNING.equals(action)) {
                    LogUtils.loge("lglgtoken_downloade",
                            "*************************************");
                    if (mPD == null) {
                        mPD = new ProgressDialog(UserListActivity.this);
                        mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mPD.setTitle(null);
                        mPD.setMessage(getResources().getString(
                                R.string.token_downloade));
                        mPD.setCanceledOnTouchOutside(false);
                        mPD.show();
                    } else {
                        mPD.dismiss();
                        mPD = null;
                        mPD = new ProgressDialog(UserListActivity.this);
                        mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mPD.setTitle(null);
                        mPD.setMessage(getResources().getString(
                                R.string.token_downloade));
                        mPD.setCanceledOnTouchOutside(false);
                        mPD.show();
                    }
                    LogUtils.loge("lglgtoken_downloade2",
                            "*************************************");
                } else if (Constants.TOKENDOWNINGSUCC.equals(action)) {
                    showDialog();
                    LogUtils.loge("lglgtoken_downloade3",
                            "*************************************");
                } else if (action.equals(Constants.MX_PUSH_START_SERVICE_BROADCAST)) {
                }
            }
        }
    };
    private RelativeLayout logout_layout;
    private DrawerLayout drawer_layout;
    private ListView lv_settting;

    /**
     * Builds a quoted SQL IN list from the string forms of the array items. For {3, 7, 12},
     * deepToString gives "[3, 7, 12]", dropping the brackets leaves "3, 7, 12", and replacing each
     * ", " gives "('3','7','12')". An empty array gives "('')".
     */
    public static String getDBString(Object[] s) {
        LogUtils.loge("UserListActivity", "[UserListActivity.getDBString]");
        String result = "('";
        String s2 = Arrays.deepToString(s);
        s2 = s2.substring(1, s2.length() - 1);
        result += s2.replace(", ", "','") + "')";
        return result;
    }

    /**
     * Works the same way as the array version. showUserListDelDialog calls it with the
     * expired-card list, so [4, 9] becomes "('4','9')".
     */
    private static String getDBString(List<Integer> s) {
        LogUtils.loge("UserListActivity", "[UserListActivity.getDBString]");
        String result = "('";
        String s2 = Arrays.deepToString(s.toArray());
        s2 = s2.substring(1, s2.length() - 1);
        result += s2.replace(", ", "','") + "')";
        return result;
    }

    /**
     * Reads allowJailbreak from the column6 JSON. A null column6, a column without that key, or a
     * parse failure all give true. Otherwise Boolean.parseBoolean decides, so "false" or any text
     * other than "true" (ignoring case) gives false.
     */
    public static Boolean getallowRoot(Map<String, Object> mapObj) {
        LogUtils.loge("UserListActivity", "[UserListActivity.getallowRoot]");
        String column6 = (String) mapObj.get("column6");
        String allowJailbreakStr = null;
        try {
            if (column6 == null) {
                return true;
            }
            // The substring test skips parsing columns that cannot hold the key, such as otpauth
            // text.
            if (column6.contains("allowJailbreak")) {
                JSONObject jsa = new JSONObject(column6);
                allowJailbreakStr = jsa.getString("allowJailbreak");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        boolean allowJailbreak = true;
        if (allowJailbreakStr != null && !"".equals(allowJailbreakStr)) {
            allowJailbreak = Boolean.parseBoolean(allowJailbreakStr);
            if (allowJailbreak) {
                LogUtils.loge("lglglglglg====allowJailbreak=======",
                        allowJailbreakStr);
            }
        }
        return allowJailbreak;
    }

    /**
     * True from onStart or onResume until onPause. Other code can read it through this getter.
     */
    public boolean isCreate() {
        LogUtils.loge("UserListActivity", "[UserListActivity.isCreate]");
        return isCreate;
    }

    public void setCreate(boolean isCreate) {
        LogUtils.loge("UserListActivity", "[UserListActivity.setCreate]");
        this.isCreate = isCreate;
    }

    /**
     * The order of steps matters. initUI must run before initAdapter, because initAdapter sets
     * adapters on mList and mGrid. initAdapter must run before startTokenInfo, because
     * startTokenInfo reads mTokenList and needs the sdf that getData creates. The receiver
     * registered here is released in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge("UserListActivity", "[UserListActivity.onCreate]");
        super.onCreate(savedInstanceState);
        // Lets EXPIRE_TOKEN broadcasts be handled; logout and back clear the flag again.
        LoginSuccessBroadCast.isLoginSuccess = true;
        LogUtils.loge("UserListActivity", "oncreate_isDownExpireToken");
        // Inherited flag, cleared on create and set by onActivityResult. While it is set,
        // showUserListDelDialog replaces its message with expire_token_download.
        isDownExpireToken = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_userlist);
        mContext = this;
        sharedPrefs = this.getSharedPreferences(
                "client_preferences", Context.MODE_PRIVATE);
        handlerErrorImp = new HandlerErrorImp();
        preferenceHelper = PreferenceHelper.getInstance(this);
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "MXPushinit");
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "MXPushinit end");
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "setHead");
        setHead();
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "setHead end");
        registerReceiver();
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "initUI");
        initUI();
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "initUI end");
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "initAdapter");
        initAdapter();
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "initAdapter end");
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "startTokenInfo");
        // Opens the single card automatically only once per login.
        if (isFirstLogin) {
            isFirstLogin = false;
            startTokenInfo();
        }
        LogUtils.loge("LOGTAG_APP_OPEN_SLOW",
                "startTokenInfo end");
        TokenPlusLogUtils.d(TAG);
        Log.e(TAG, "IOSActionSheetDialog color  = " + R.color.bule);
        // Two action-sheet entries, album photo and camera, both coloured R.color.bule.
        sheetItemList.add(new IOSActionSheetDialog.SheetItem(getString(R.string.album_photo),
                R.color.bule));
        sheetItemList.add(new IOSActionSheetDialog.SheetItem(getString(R.string.camera),
                R.color.bule));
    }

    /**
     * Whenever the activity restarts with a stored push message waiting, HandleRPCActivity is
     * started as a new task with CLEAR_TOP.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        TokenPlusLogUtils.d(TAG);
        if (!TextUtils.isEmpty(AndroidUtility.getPushMessage(mContext))) {
            Intent i = new Intent();
            i.setClass(mContext, HandleRPCActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(i);
        }
    }

    /**
     * Binds the navigation bar. Button 0 opens the left drawer. Button 1 starts the portrait
     * scanner with request code 1, and onActivityResult handles its result.
     */
    void setHead() {

        mNavigationBar = (NavigationBar) findViewById(R.id.layout_navigation);
        mNavigationBar.setBarTitle(getResources().getString(R.string.tokenList));
        NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(1391),
                        "[UserListActivity.OnNavigationButtonClick]");
                if (which == 0) {
                    drawer_layout.openDrawer(Gravity.LEFT);
                }
                // Scanning is refused while any entry is unactivated. That includes the pending
                // cardinfo.zip entry, which getData marks with isActivated "false".
                if (which == 1) {
                    for (int i = 0; i < mTokenList.size(); i++) {
                        String isActivated = (String) mTokenList.get(i).mapObj
                                .get("isActivated");
                        if ("false".equals(isActivated)) {
                            Toast.makeText(mContext,
                                    R.string.token_unactivate_hint,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // A new scan starts a fresh activation cycle, so attempts go back to 0 and
                    // state_code to 100 in preferences. The errorTime field is reset as well,
                    // while the statecode field keeps its value.
                    errorTime = 0;
                    saveErrorTimes(errorTime, 100);
                    Bundle extras = new Bundle();
                    extras.putString(
                            "msg",
                            UserListActivity.this
                                    .getResources()
                                    .getString(R.string.title_scan_addtoken));
                    extras.putString(
                            "activity",
                            UserListActivity.class
                                    .getName());

                    ActivityUtils.startCaptureActivityPortrait(
                            UserListActivity.this, 1, extras);
                }
            }
        };
        mNavigationBar.setNavigationBarListener(navigationBarListener);
    }

    /**
     * Opens the only card straight away when mTokenList has exactly one entry; with zero or
     * several entries nothing happens. A pending entry goes to activation, and a card blocked by
     * the jailbreak rule is skipped. An unconfirmed card with an activeUrl goes through
     * getActivatedMsg. Otherwise the token screen opens unless the card has expired.
     */
    void startTokenInfo() {
        if (mTokenList != null && mTokenList.size() == 1) {
            Map<String, Object> mapObj = mTokenList.get(mTokenList.size() - 1).mapObj;

            boolean allowJailbreak = getallowRoot(mapObj);
            // Stops when the card forbids jailbroken devices and UrlHandleUtils.getRootAuth()
            // returns true.
            if (!allowJailbreak && UrlHandleUtils.getRootAuth()) {
                return;
            }
            String isActivated = (String) mapObj.get("isActivated");
            if ("false".equals(isActivated)) {
                errorTime = sharedPrefs.getInt("activate_times", 0);
                statecode = sharedPrefs.getInt("state_code", 100);
                Bundle extras = new Bundle();
                extras.putInt("statecode", statecode);
                extras.putInt("errorTime", errorTime);
                ActivityUtils.startActivationCardActivity(mContext, extras);
            } else {
                String algorithm = (String) mapObj.get("algorithm");
                String otpAlg = (String) mapObj.get("otpAlg");
                // Same otpAlg and algorithm mapping as the tap handlers, written into the static
                // OTPTYPE and TYPE.
                if (otpAlg != null && otpAlg.equals("sm3")) {
                    OTPTYPE = 2;
                } else if (otpAlg != null && otpAlg.equals("sm4")) {
                    OTPTYPE = 3;
                } else if (otpAlg != null && otpAlg.equals("hmac")) {
                    OTPTYPE = 0;
                } else if (otpAlg != null && otpAlg.equals("sm")) {
                    OTPTYPE = 1;
                } else if (otpAlg != null && otpAlg.equals("SHA256")) {
                    OTPTYPE = 4;
                }

                if ("sm".equals(algorithm))
                    TYPE = 1;
                else
                    TYPE = 0;

                String isOtpSend = (String) mapObj.get("isOtpSend");
                // isOtpSend "1" means the server already accepted this card's OTP; getData derives
                // it from column9 being "2".
                if (!"1".equals(isOtpSend)) {
                    Object activeUrlObj = mapObj.get("activeUrl");
                    String activeUrl = null;
                    if (activeUrlObj != null) {
                        activeUrl = activeUrlObj + "";
                    }
                    if (activeUrl != null && !"".equals(activeUrl)
                            && !"null".equals(activeUrl)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("column1", mapObj.get("column1") + "");
                        contentValues.put("column4", mapObj.get("column4") + "");
                        contentValues.put("column6", mapObj.get("column6") + "");
                        // Passes the last index as both position and id. mList is passed only so
                        // that the success path sends SEND_OTP_SUCCESSFULLY, and the replayed
                        // click then opens the card.
                        this.getActivatedMsg(contentValues, true,
                                this.mList, mTokenList.size() - 1, mTokenList.size() - 1);
                        return;
                    }
                }

                int index = (Integer) mapObj.get("index");
                mSN = (String) mapObj.get("SN");
                if ("".equals(mSN)) {
                    mSN = (String) mapObj.get("sn");
                }
                Integer type = (Integer) mapObj.get("type");
                final String time = (String) mapObj.get("endtime");
                // If endtime cannot be parsed, millionSeconds stays 0 and the check below returns,
                // so the card is not opened automatically. An empty endtime throws ParseException
                // and ends the same way.
                long millionSeconds = 0;
                Date d;
                try {
                    d = sdf.parse(time);
                    millionSeconds = d.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mCalendar = Calendar.getInstance();
                if (mCalendar.getTimeInMillis() >= millionSeconds)
                    return;
                // Types 6 and 8 (the PKI cards) are not opened automatically; only the listed
                // types reach startTokenInfoActivity.
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                time, true, type + "", mapObj, TYPE, OTPTYPE);
                        break;
                }
                return;
            }
        }
    }

    /**
     * Reloads mTokenList from the database on every call and builds a fresh adapter for the chosen
     * view. A list_or_grid value other than 0 or 1 leaves both views with their previous adapters.
     */
    private void initAdapter() {
        LogUtils.loge("UserListActivity", "[UserListActivity.initAdapter]");
        mTokenList = getData();
        int list_or_grid_type = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getInt("list_or_grid", 1);
        ListORGridType = list_or_grid_type;
        if (list_or_grid_type == 0) {
            listAdapter = new TokenListAdapter(this, mTokenList);
            mList.setAdapter(listAdapter);
        } else if (list_or_grid_type == 1) {
            gridAdapter = new TokenGridAdapter(this, mTokenList);
            mGrid.setAdapter(gridAdapter);
        }
    }

    /**
     * Asks the card's activation server to confirm a freshly generated OTP, and returns silently
     * when offline or when column6 has no activeUrl. column1 supplies the SN and column4 goes to
     * getOtp as the encrypted seed. column6 JSON gives keyIter (default "27692"), activeUrl and
     * uuid. The request runs on a new thread and reports back through mHandler.
     */
    protected void getActivatedMsg(final ContentValues values,
                                   final boolean isToastMessage, final View v, final int position,
                                   final long id) {
        LogUtils.loge("UserListActivity", "[UserListActivity.getActivatedMsg]");
        if (!AndroidUtility.coninternet(mContext)) {
            return;
        }
        final String sn = values.get("column1").toString();
        String othervalues = values.get("column6") + "";
        final String userId = values.get("column4") + "";
        final String otherTitle = othervalues;
        String keyIter = "27692";
        String activeUrl = "";
        String uuid = "";
        // Only JSON text is parsed. otpauth text keeps the defaults, so activeUrl stays empty and
        // no request is made.
        if (othervalues != null && othervalues.startsWith("{")) {
            JSONDeserializer<TokenCardInfoBean> ds = new JSONDeserializer<TokenCardInfoBean>();
            TokenCardInfoBean activeBean = ds.deserialize(othervalues,
                    TokenCardInfoBean.class);
            if (activeBean.getKeyIter() != null) {
                keyIter = activeBean.getKeyIter();
            }
            activeUrl = activeBean.getActiveUrl();
            uuid = activeBean.getUuid();
        }
        if (activeUrl != null && !"".equals(activeUrl)
                && !"null".equals(activeUrl)) {

            Message m1 = new Message();
            m1.what = ACTIVATE_START;
            mHandler.sendMessage(m1);
            final String finalKeyIter = keyIter;
            final String finalActiveUrl = activeUrl;
            final String finalUuid = uuid;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Column key from NativeHelper, used to read the SN back from values when
                    // updating the row and matching list entries.
                    String valueKey = NativeHelper.getString(1397);
                    LogUtils.loge("UserListActivity", "[UserListActivity.run]");
                    Message message = new Message();
                    BufferedReader reader = null;
                    try {
                        HttpClient client = new DefaultHttpClient();
                        HttpGet request = new HttpGet();
                        String otpType = "";
                        String alg = "";
                        int algType;
                        // For JSON text, alg and otpType come from the bean. For otpauth text,
                        // they come from the substring tests below.
                        if (otherTitle != null && !otherTitle.contains("otpauth")) {
                            JSONDeserializer<TokenCardInfoBean> ds = new JSONDeserializer<TokenCardInfoBean>();
                            TokenCardInfoBean cardbean = ds.deserialize(otherTitle,
                                    TokenCardInfoBean.class);
                            if (otherTitle.contains("algorithm") && cardbean.getAlgorithm() != null) {
                                alg = cardbean.getAlgorithm();
                            }
                            if (otherTitle.contains("otpAlg") && cardbean.getOtpAlg() != null) {
                                otpType = cardbean.getOtpAlg();
                            }
                        }

                        if (otherTitle != null && otherTitle.contains("otpauth")) {
                            if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("hmac")) {
                                alg = "hmac";
                            } else if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("sm")) {
                                alg = "sm";
                            } else if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("SHA256")) {
                                alg = "SHA256";
                                if (otherTitle != null && otherTitle.contains("otpauth"))
                                    otpType = "SHA256";
                            }
                            // sm3 and sm4 are tested before plain sm because both contain "sm".
                            // For example, text with otpAlg and sm3 yields "sm3", not "sm".
                            if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm3")) {
                                otpType = "sm3";
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm4")) {
                                otpType = "sm4";
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("hmac")) {
                                otpType = "hmac";
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm")) {
                                otpType = "sm";
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("SHA256")) {
                                otpType = "SHA256";
                            }
                        }


                        // algType starts from alg: 1 for sm, else 0. A recognised otpType then
                        // overrides it. So alg "hmac" with otpType "sm4" gives 3, and alg "sm"
                        // with no otpType gives 1.
                        if ("sm".equals(alg))
                            algType = 1;
                        else
                            algType = 0;

                        if (otpType != null && otpType.equals("sm3")) {
                            algType = 2;
                        } else if (otpType != null && otpType.equals("sm4")) {
                            algType = 3;
                        } else if (otpType != null && otpType.equals("hmac")) {
                            algType = 0;
                        } else if (otpType != null && otpType.equals("sm")) {
                            algType = 1;
                        } else if (otpType != null && otpType.equals("SHA256")) {
                            algType = 4;
                        }
                        String otp = getOtp(userId, finalKeyIter, algType);
                        // Values are appended without URL encoding. activeUrl A, uuid u1, sn S1
                        // and otp 123456 give A?uuid=u1&sn=S1&otp=123456.
                        request.setURI(new URI(finalActiveUrl + "?uuid="
                                + finalUuid + "&sn=" + sn + "&otp=" + otp));
                        HttpResponse httpResponse = client.execute(request);
                        reader = new BufferedReader(new InputStreamReader(httpResponse
                                .getEntity().getContent()));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line + NL);
                        }
                        reader.close();
                        String response = buffer.toString();
                        ActivateMsgBean msgBean = new JSONDeserializer<ActivateMsgBean>()
                                .deserialize(response, ActivateMsgBean.class);
                        // On code "0", column9 is stored as "2" and the matching in-memory item
                        // gets isOtpSend "1", so the next tap or the replayed click skips this
                        // request.
                        if ("0".equals(msgBean.getCode())) {
                            message.obj = msgBean.getMsg();
                            values.put("column9", "2");
                            SqlcipherDBOp op = SqlcipherDBOp.getInstance(getApplicationContext());
                            op.update("Cards", values, "column1=?", new String[]{values.get(valueKey).toString()});
                            if (mTokenList != null) {
                                for (int i = 0; i < mTokenList.size(); i++) {
                                    if (values.get(valueKey).toString().equals("" + mTokenList.get(i).mapObj.get(valueKey))) {
                                        mTokenList.get(i).mapObj.put("isOtpSend", "1");
                                    }
                                }
                            }
                            message.what = ACTIVATE_SUCCESS;
                            mHandler.sendMessage(message);
                            // v is null when MyHandler calls this after a decode, so no click is
                            // replayed in that case.
                            if (v != null) {
                                Intent intent = new Intent(SEND_OTP_SUCCESSFULLY);
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position);
                                bundle.putLong("id", id);
                                intent.putExtras(bundle);
                                sendBroadcast(intent);
                            }
                        } else if ("1".equals(msgBean.getCode())) {
                            message.obj = msgBean.getMsg();
                            message.what = ACTIVATE_FAILED;
                            mHandler.sendMessage(message);
                        } else if ("2".equals(msgBean.getCode())) {
                            message.what = ACTIVATE_FAILED_MAX;
                            HashMap<String, Object> mapMsg = new HashMap<String, Object>();
                            mapMsg.put("msg", msgBean.getMsg());
                            mapMsg.put("column4", values.get("column4").toString());
                            message.obj = mapMsg;
                            mHandler.sendMessage(message);
                        } else if ("3".equals(msgBean.getCode())) {
                            message.what = ACTIVATE_FAILED_NOT_EXISTS;
                            HashMap<String, Object> mapMsg = new HashMap<String, Object>();
                            mapMsg.put("msg", msgBean.getMsg());
                            mapMsg.put("column4", values.get("column4").toString());
                            message.obj = mapMsg;
                            mHandler.sendMessage(message);
                        } else {
                            // Unknown server codes only close the progress dialog.
                            mHandler.sendEmptyMessage(CANCEL_DIALOG);
                        }
                        return;
                    } catch (ClientProtocolException e) {
                        mHandler.sendEmptyMessage(CANCEL_DIALOG);
                        e.printStackTrace();
                    } catch (SocketTimeoutException e) {
                        message.what = ACTIVATE_FAILED_TIMEOUT;
                        mHandler.sendMessage(message);
                        e.printStackTrace();
                    } catch (IOException e) {
                        message.what = ACTIVATE_FAILED_TIMEOUT;
                        mHandler.sendMessage(message);
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        mHandler.sendEmptyMessage(CANCEL_DIALOG);
                        e.printStackTrace();
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(CANCEL_DIALOG);
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * @param seedEncoded 经过 aes256加密的字符串
     */
    private String getOtp(String seedEncoded, String keyIter, int otpType) {
        // Generates a TOTP from the stored encrypted seed with the device key, the Android ID,
        // keyIter iterations and AES256. A keyIter that is not a number, or any failure inside the
        // SDK, is caught and yields an empty string.
        LogUtils.loge("UserListActivity", "[UserListActivity.getOtp]");
        String otp = "";
        try {
            otp = YESsafeTokenSDK.generateOTPByEncryptSeed(seedEncoded,
                    AndroidUtility.getKey(this),
                    AndroidUtility.getAndroidId(this),
                    Integer.parseInt(keyIter), Constants.AES256, "",
                    "TOTP", otpType, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return otp;
    }

    /**
     * Reads every Cards row into a ListDataItem map, then adds a pending entry (index -1,
     * isActivated "false") when a non-empty cardinfo.zip exists. Without a system password it
     * starts login and returns an empty list. An exception outside the per-row inner tries ends
     * the loop. In that case the rows read so far are kept, the zip check is skipped, and the
     * cursor and database are still closed.
     */
    private List<ListDataItem> getData() {
        LogUtils.loge("UserListActivity", "[UserListActivity.getData]");
        List<ListDataItem> data = new ArrayList<ListDataItem>();
        if (TextLoginActivity.mSysPwd == null) {
            ActivityUtils.startLogin(mActivity);
            return data;
        }
        SqlcipherDBOp op = null;
        Cursor cursor = null;

        try {
            op = SqlcipherDBOp.getInstance(getApplicationContext());
            cursor = op.query("select * from Cards", null);
            while (cursor.moveToNext()) {
                cursor.getCount();
                Map<String, Object> mapObj = new HashMap<String, Object>();
                String isAcitvated = "true";
                mapObj.put("isActivated", isAcitvated);

                String title = "";
                String otherTitle = "";
                String function = "";
                // A failure in this block only loses the fields not yet stored for this row; the
                // row itself is still added.
                try {
                    title = cursor.getString(cursor.getColumnIndex("column5"));
                    otherTitle = cursor.getString(cursor.getColumnIndex("column6"));
                    mapObj.put("index", cursor.getInt(cursor.getColumnIndex("column0")));
                    mapObj.put("column1", cursor.getString(cursor.getColumnIndex("column1")));
                    mapObj.put("column2", cursor.getString(cursor.getColumnIndex("column2")));
                    mapObj.put("column3", cursor.getString(cursor.getColumnIndex("column3")));
                    mapObj.put("column4", cursor.getString(cursor.getColumnIndex("column4")) + "");
                    mapObj.put("column5", title);
                    mapObj.put("column6", otherTitle);
                    mapObj.put("column7", cursor.getString(cursor.getColumnIndex("column7")));
                    mapObj.put("column8", cursor.getString(cursor.getColumnIndex("column8")));
                    mapObj.put("column9", cursor.getString(cursor.getColumnIndex("column9")));
                    mapObj.put("column10", cursor.getString(cursor.getColumnIndex("column10")));
                    // SN is read by position from the second result column, and becomes an empty
                    // string when that is null.
                    mapObj.put("SN", cursor.getString(1) != null ? cursor.getString(1) : "");
                    // Default iteration count. It is replaced by the JSON keyIter, possibly with
                    // null, when column6 is JSON.
                    mapObj.put("keyIter", "27692");
                    JSONDeserializer<TokenCardInfoBean> ds = new JSONDeserializer<TokenCardInfoBean>();
                    // JSON column6 goes through TokenCardInfoBean, while otpauth text is scanned
                    // with substring tests instead.
                    if (otherTitle != null) {
                        if (!otherTitle.contains("otpauth")) {
                            TokenCardInfoBean cardBean = ds.deserialize(
                                    otherTitle, TokenCardInfoBean.class);
                            if (otherTitle.contains("algorithm") && cardBean.getAlgorithm() != null) {
                                mapObj.put("algorithm", cardBean.getAlgorithm());
                            }

                            if (otherTitle.contains("otpAlg") && cardBean.getOtpAlg() != null) {
                                mapObj.put("otpAlg", cardBean.getOtpAlg());
                            }
                            mapObj.put("activeUrl", cardBean.getActiveUrl());
                            mapObj.put("uuid", cardBean.getUuid());
                            mapObj.put("userid", cardBean.getUserid());
                            mapObj.put("keyIter", cardBean.getKeyIter());
                            mapObj.put("totp_time_interval", cardBean.getTotp_time_interval());
                        }
                        if (otherTitle.contains("otpauth")) {
                            if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("hmac")) {
                                mapObj.put("algorithm", "hmac");
                            } else if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("sm")) {
                                mapObj.put("algorithm", "sm");
                            } else if (otherTitle != null && otherTitle.contains("algorithm") && otherTitle.contains("SHA256")) {
                                mapObj.put("algorithm", "SHA256");

                                if (otherTitle != null && otherTitle.contains("otpauth")) {
                                    mapObj.put("otpAlg", "SHA256");
                                }
                            }
                            // sm3 and sm4 are tested before plain sm, since both contain it.
                            if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm3")) {
                                mapObj.put("otpAlg", "sm3");
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm4")) {
                                mapObj.put("otpAlg", "sm4");
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("SHA256")) {
                                mapObj.put("otpAlg", "SHA256");
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("sm")) {
                                mapObj.put("otpAlg", "sm");
                            } else if (otherTitle != null && otherTitle.contains("otpAlg") && otherTitle.contains("hmac")) {
                                mapObj.put("otpAlg", "hmac");
                            }
                            // totp_time_interval is everything after the first "period=" up to the
                            // end of the text. For text ending in period=30 it is "30".
                            if (otherTitle != null && otherTitle.contains("period=")) {
                                mapObj.put("totp_time_interval", otherTitle.substring(otherTitle.indexOf("period=") + 7));

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String typeTitle;
                try {
                    typeTitle = cursor.getString(cursor.getColumnIndex("column5"));
                } catch (Exception e) {
                    e.printStackTrace();
                    typeTitle = "";
                }
                String pki = "";
                // column5 "60" or "61" marks a PKI card; the pki value selects the title and
                // end-time branch below.
                if ("60".equals(title) || "61".equals(title)) {
                    mapObj.put("pki", "pki");
                    pki = "pki";
                }
                // column9 "2" means the server confirmed the OTP, and becomes isOtpSend "1". Every
                // other value, null included, becomes "0".
                String isOtpSend = cursor.getString(cursor.getColumnIndex("column9"));
                if ("2".equals(isOtpSend)) {
                    isOtpSend = "1";
                } else {
                    isOtpSend = "0";
                }
                mapObj.put("isOtpSend", isOtpSend);
                mapObj.put("type", getCardType(typeTitle));
                if (otherTitle != null && otherTitle.startsWith("{")) {
                    JSONDeserializer<ResponseBean> response = new JSONDeserializer<ResponseBean>();
                    ResponseBean responseBean = response.deserialize(
                            otherTitle, ResponseBean.class);
                    if (responseBean != null) {
                        function = responseBean.getFunction();
                        if (function != null) {
                            mapObj.put("function", function);
                            // function is matched by substring, so "1,3" counts as dual. The flag
                            // is saved under the SN plus "3" and read back when a type 8 card is
                            // tapped.
                            if (function.contains(ATTRIBUTE_FUNCTION_DUAL)) {
                                preferenceHelper.setDataSave(
                                        (cursor.getString(1) != null ? cursor.getString(1) : "")
                                                + ATTRIBUTE_FUNCTION_DUAL, ATTRIBUTE_FUNCTION_DUAL);
                            }
                        }
                    }
                }
                mapObj.put("cardtitle", otherTitle);
                mapObj.put("index", cursor.getInt(0));
                // The pattern used for the endtime string, which startTokenInfo later parses back.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // otpauth cards and PKI cards take their expiry from result column 8 as epoch
                // milliseconds, with "" when that column is empty. Other cards take it from the
                // JSON end field, or "0" when column6 is not JSON.
                if (otherTitle != null && otherTitle.length() > 7 && otherTitle.substring(0, 7).toString().equals("otpauth")) {
                    mapObj.put("cardtitle", otherTitle);
                    if ("".equals(cursor.getString(8)))
                        mapObj.put("endtime",
                                "");
                    else
                        mapObj.put("endtime", sdf.format(new Date(Long.parseLong(cursor.getString(8)))));
                } else if ("pki".equals(pki)) {
                    if ("pki".equals(pki)) {
                        mapObj.put("index", cursor.getInt(0));
                        if (otherTitle != null && otherTitle.startsWith("{")) {
                            CardBean jsonBean = readjson(otherTitle);
                            mapObj.put("cardtitle", jsonBean.getTitle());
                        } else {
                            mapObj.put("cardtitle", "");
                        }

                        if ("".equals(cursor.getString(8)))
                            mapObj.put("endtime",
                                    "");
                        else
                            mapObj.put("endtime", sdf.format(new Date(Long.parseLong(cursor.getString(8)))));
                    }
                } else {
                    // Only flexjson's JSONException is caught here. A missing or non-numeric end
                    // value throws NumberFormatException into the outer catch.
                    try {
                        if (otherTitle != null && otherTitle.startsWith("{")) {
                            CardBean jsonBean = readjson(otherTitle);
                            mapObj.put("cardtitle", jsonBean.getTitle());
                        } else {
                            mapObj.put("cardtitle", "");
                        }
                    } catch (JSONException e1) {
                    }
                    try {
                        if (otherTitle != null && otherTitle.startsWith("{")) {
                            CardBean jsonBean = readjson(otherTitle);
                            mapObj.put("endtime", sdf.format(new Date(Long.parseLong(jsonBean.getEnd()))));
                        } else {
                            mapObj.put("endtime", "0");
                        }
                    } catch (JSONException e) {
                    }
                }

                ListDataItem ldi = new ListDataItem();
                ldi.mapObj = mapObj;
                data.add(ldi);

            }
            // Sets FileUtils.SDPATH as a side effect, pointing it at the app's private files
            // directory.
            FileUtils.SDPATH = mContext.getFilesDir().getAbsolutePath();
            File file = new File(FileUtils.SDPATH + "/yessafeID/cardinfo.zip");
            // A non-empty cardinfo.zip means a card is waiting for activation. Its entry holds
            // only index and isActivated, so code that reads type, SN or otpAlg must check
            // isActivated first.
            if (file.exists() && file.length() > 0) {
                Map<String, Object> mapObj = new HashMap<String, Object>();
                int index = -1;
                mapObj.put("index", index);
                mapObj.put("isActivated", "false");
                ListDataItem ldi = new ListDataItem();
                ldi.mapObj = mapObj;
                data.add(ldi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtility.writeLog(mContext, e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (op != null) {
                op.close();
            }

        }
        return data;

    }

    /**
     * Deserializes column6 JSON into a CardBean. A JSONException is logged and rethrown, so each
     * caller decides whether a bad row is skipped or aborts its loop.
     */
    private CardBean readjson(String otherTitle) {
        LogUtils.loge("UserListActivity", "[UserListActivity.readjson]");
        CardBean jsonBean = new CardBean();
        JSONDeserializer<CardBean> ds = new JSONDeserializer<CardBean>();
        try {
            jsonBean = ds.deserialize(otherTitle, CardBean.class);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return jsonBean;
    }


    //function get the cardType
    public int getCardType(String title) {
        // Maps column5 to a card type. Text starting with "{" gives 5; "10", "20", "30" and "40"
        // give 1 to 4; "60" gives 6 and "61" gives 8. Anything else, null included, gives 7.
        LogUtils.loge("UserListActivity", "[UserListActivity.getCardType]");
        if (title != null && title.startsWith("{")) {
            return 5;
        }
        if ("10".equals(title))
            return 1;
        else if ("20".equals(title))
            return 2;
        else if ("30".equals(title))
            return 3;
        else if ("40".equals(title))
            return 4;
        else if ("60".equals(title))
            return 6;
        else if ("61".equals(title))
            return 8;
        else
            return 7;
    }

    /**
     * Refreshes both adapters and marks the screen as no longer created.
     */
    @Override
    protected void onPause() {
        LogUtils.loge("UserListActivity", "[UserListActivity.onPause]");
        super.onPause();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        setCreate(false);
    }

    @Override
    protected void onStart() {
        LogUtils.loge("UserListActivity", "[UserListActivity.onStart]");
        super.onStart();
        LogUtils.loge("UserListActivity", "onStart_isDownExpire");

        setCreate(true);
        // Mirrors the password check in getData, sending the user to login before any card data is
        // read.
        if (TextLoginActivity.mSysPwd == null) {
            ActivityUtils.startLogin(mActivity);
            return;
        }
        LogUtils.loge("UserListActivity",
                "onStart:removeExpireToken");
    }

    /**
     * Broadcasts the login success action to this package only, then switches view visibility by
     * list_or_grid. It reloads whenever an adapter already exists, which includes the first resume
     * after onCreate.
     */
    @Override
    protected void onResume() {
        LogUtils.loge("UserListActivity", "[UserListActivity.onResume]");
        super.onResume();
        int list_or_grid_type;
        setCreate(true);

        sendBroadcast(new Intent("com.galtenex.calnoro.LoginSuccessAction").setPackage(getPackageName()));

        list_or_grid_type = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getInt("list_or_grid", 1);
        ListORGridType = list_or_grid_type;
        // Any value other than 0 shows the grid, although initAdapter fills the grid only for 1.
        if (list_or_grid_type == 0) {
            mList.setVisibility(View.VISIBLE);
            mGrid.setVisibility(View.GONE);
            mList.requestFocus();
        } else {
            mGrid.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mGrid.requestFocus();
        }

        if (listAdapter != null || gridAdapter != null) {
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "onResume listAdapter1");
            initAdapter();
            LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "onResume listAdapter2");
        }
    }

    /**
     * Looks up the drawer, settings list, token list and grid, and installs their click handlers.
     * The grid and list tap handlers follow the same steps with some differences. Only the grid
     * checks position against mTokenList and copies TYPE into OTPTYPE when otpAlg is missing. Only
     * the list refuses types 6 and 8 below API 18.
     */
    void initUI() {

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.setOnClickListener(this);
        logout_layout= (RelativeLayout) findViewById(R.id.logout_layout);
        logout_layout.setOnClickListener(this);
        lv_settting = (ListView) findViewById(R.id.lv_settting);
        ArrayAdapter<String> mWeekAdapter = new ArrayAdapter<String>(mContext, R.layout.is_item_listview,
                R.id.tv_items, new String[]{getResources().getString(R.string.tv_liststyle), getResources().getString(R.string.settings)});
        lv_settting.setAdapter(mWeekAdapter);
        lv_settting.setOnItemClickListener(mItemClickListener);

        mList = (ListView) findViewById(R.id.userlist);
        mGrid = (GridView) findViewById(R.id.usergrid);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                LogUtils.loge(NativeHelper.getString(1314), "[UserListActivity.onItemClick]");
                // Taps past the loaded entries are ignored.
                if (position >= mTokenList.size())
                    return;
                try {
                    if (location == null) {
                        location = YESsafeTokenSDK.getLocation(UserListActivity.this);
                        if (location != null) {
                            LogUtils.loge("lglocationlg", location.getAltitude() + "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, Object> listDataObj = ((ListDataItem) parent.getAdapter()
                        .getItem(position)).mapObj;
                String isActivated = (String) listDataObj.get("isActivated");
                // A pending entry reopens activation with the saved attempt count and state.
                if ("false".equals(isActivated)) {
                    errorTime = sharedPrefs.getInt("activate_times", 0);
                    statecode = sharedPrefs.getInt("state_code", 100);
                    Bundle extras = new Bundle();
                    extras.putInt("statecode", statecode);
                    extras.putInt("errorTime", errorTime);
                    ActivityUtils.startActivationCardActivity(mContext, extras);
                } else {
                    String otpAlg = (String) listDataObj.get("otpAlg");
                    if (otpAlg != null && otpAlg.equals("sm3")) {
                        OTPTYPE = 2;
                    } else if (otpAlg != null && otpAlg.equals("sm4")) {
                        OTPTYPE = 3;
                    } else if (otpAlg != null && otpAlg.equals("hmac")) {
                        OTPTYPE = 0;
                    } else if (otpAlg != null && otpAlg.equals("sm")) {
                        OTPTYPE = 1;
                    } else if (otpAlg != null && otpAlg.equals("SHA256")) {
                        OTPTYPE = 4;
                    }

                    String algorithm = (String) listDataObj.get("algorithm");
                    if ("sm".equals(algorithm))
                        TYPE = 1;
                    else
                        TYPE = 0;
                    if (otpAlg == null) {
                        OTPTYPE = TYPE;
                    }
                    // An unconfirmed card with an activeUrl triggers the server OTP check instead
                    // of opening. A successful check replays this tap through
                    // SEND_OTP_SUCCESSFULLY.
                    String isOtpSend = (String) listDataObj.get("isOtpSend");
                    if (!"1".equals(isOtpSend)) {
                        Object activeUrlObj = listDataObj.get("activeUrl");
                        String activeUrl = null;
                        if (activeUrlObj != null) {
                            activeUrl = activeUrlObj + "";
                        }
                        if (activeUrl != null && !"".equals(activeUrl)
                                && !"null".equals(activeUrl)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("column1", listDataObj.get("column1") + "");
                            contentValues.put("column4", listDataObj.get("column4") + "");
                            contentValues.put("column6", listDataObj.get("column6") + "");

                            getActivatedMsg(contentValues, true, view, position, id);
                            return;
                        }
                    }

                    int index = (Integer) listDataObj.get("index");
                    mSN = (String) listDataObj.get("SN");
                    if ("".equals(mSN)) {
                        mSN = (String) listDataObj.get("sn");
                    }
                    Integer type = (Integer) listDataObj.get("type");
                    String time = (String) listDataObj.get("endtime");
                    // When a card forbids jailbroken devices and getRootAuth is true, it is
                    // offered for deletion through DATA_DELETE instead of being opened.
                    boolean allowJailbreak = getallowRoot(listDataObj);
                    if (!allowJailbreak && UrlHandleUtils.getRootAuth()) {
                        deleteCard(position);
                        return;
                    }
                    switch (type) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                    time, true, type + "", listDataObj, TYPE, OTPTYPE);
                            break;
                        // Type 8: the SN is saved for the scan screen. Without the dual flag that
                        // getData saved, the tap ends here; otherwise the open-scan flag is set
                        // and the token screen opens.
                        case 8:
                            SharedPreferences sharedPreferences = getSharedPreferences("oPenScanSharedPreferences",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(
                                    "mSNScanSharedPreferences", mSN);
                            editor.commit();

                            String challenge = preferenceHelper.getSavedData(mSN + ATTRIBUTE_FUNCTION_DUAL, "");
                            if (!ATTRIBUTE_FUNCTION_DUAL.equals(challenge))
                                break;

                            editor.putBoolean(
                                    "oPenScanSharedPreferences", true);
                            editor.commit();
                            Bundle extras = new Bundle();
                            extras.putString("msg",
                                    getResources().getString(
                                            R.string.challenge_otp));
                            extras.putString("action", "information");
                            ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                    time, true, type + "", listDataObj, TYPE, OTPTYPE);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // Same flow as the grid listener, without the position bound check or the OTPTYPE
        // fallback, and with an API level check for the PKI types.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                LogUtils.loge(NativeHelper.getString(1323), "[UserListActivity.onItemClick]");
                try {
                    if (location == null) {
                        location = YESsafeTokenSDK.getLocation(UserListActivity.this);
                        if (location != null) {
                            LogUtils.loge("lglocationlg", location.getAltitude() + "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, Object> listDataObj = ((ListDataItem) parent.getAdapter()
                        .getItem(position)).mapObj;
                String isActivated = (String) listDataObj.get("isActivated");
                if ("false".equals(isActivated)) {
                    errorTime = sharedPrefs.getInt("activate_times", 0);
                    statecode = sharedPrefs.getInt("state_code", 100);
                    Bundle extras = new Bundle();
                    extras.putInt("statecode", statecode);
                    extras.putInt("errorTime", errorTime);
                    ActivityUtils.startActivationCardActivity(mContext, extras);
                } else {
                    String otpAlg = (String) listDataObj.get("otpAlg");
                    if (otpAlg != null && otpAlg.equals("sm3")) {
                        OTPTYPE = 2;
                    } else if (otpAlg != null && otpAlg.equals("sm4")) {
                        OTPTYPE = 3;
                    } else if (otpAlg != null && otpAlg.equals("hmac")) {
                        OTPTYPE = 0;
                    } else if (otpAlg != null && otpAlg.equals("sm")) {
                        OTPTYPE = 1;
                    } else if (otpAlg != null && otpAlg.equals("SHA256")) {
                        OTPTYPE = 4;
                    }

                    String algorithm = (String) listDataObj.get("algorithm");
                    if ("sm".equals(algorithm))
                        TYPE = 1;
                    else
                        TYPE = 0;

                    String isOtpSend = (String) listDataObj.get("isOtpSend");
                    if (!"1".equals(isOtpSend)) {
                        Object activeUrlObj = listDataObj.get("activeUrl");
                        String activeUrl = null;
                        if (activeUrlObj != null) {
                            activeUrl = activeUrlObj + "";
                        }
                        if (activeUrl != null && !"".equals(activeUrl)
                                && !"null".equals(activeUrl)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("column1", listDataObj.get("column1") + "");
                            contentValues.put("column4", listDataObj.get("column4") + "");
                            contentValues.put("column6", listDataObj.get("column6") + "");
                            getActivatedMsg(contentValues, true, view, position, id);
                            return;
                        }
                    }

                    int index = (Integer) listDataObj.get("index");
                    mSN = (String) listDataObj.get("SN");
                    if ("".equals(mSN)) {
                        mSN = (String) listDataObj.get("sn");
                    }
                    Integer type = (Integer) listDataObj.get("type");
                    String time = (String) listDataObj.get("endtime");
                    boolean allowJailbreak = getallowRoot(listDataObj);
                    if (!allowJailbreak && UrlHandleUtils.getRootAuth()) {
                        deleteCard(position);
                        return;
                    }
                    switch (type) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                            ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                    time, true, type + "", listDataObj, TYPE, OTPTYPE);
                            break;
                        case 6:
                            // Types 6 and 8 need API level 18 or newer; older devices get the
                            // nonsupport_android dialog instead.
                            if (Build.VERSION.SDK_INT < 18) {
                                showNotSupportDialog(getResources().getString(R.string.nonsupport_android));
                                return;
                            }
                            ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                    time, true, type + "", listDataObj, TYPE, OTPTYPE);
                            break;
                        case 8:
                            if (Build.VERSION.SDK_INT < 18) {
                                showNotSupportDialog(getResources().getString(R.string.nonsupport_android));
                                return;
                            }
                            SharedPreferences sharedPreferences = getSharedPreferences("oPenScanSharedPreferences",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(
                                    "mSNScanSharedPreferences", mSN);
                            editor.commit();

                            String challenge = preferenceHelper.getSavedData(mSN + ATTRIBUTE_FUNCTION_DUAL, "");
                            if (!ATTRIBUTE_FUNCTION_DUAL.equals(challenge))
                                break;

                            editor.putBoolean(
                                    "oPenScanSharedPreferences", true);
                            editor.commit();

                            Bundle extras = new Bundle();
                            extras.putString("msg",
                                    getResources().getString(
                                            R.string.challenge_otp));
                            extras.putString("action", "information");
                            ActivityUtils.startTokenInfoActivity(UserListActivity.this, index + "",
                                    time, true, type + "", listDataObj, TYPE, OTPTYPE);
                            break;
                        default:
                            break;
                    }

                }
            }
        });

    }

    /**
     * Turns a URI into a file path. No scheme or the file scheme returns the path, and the content
     * scheme reads the MediaStore DATA column of the first row. A null URI, any other scheme, an
     * empty cursor or a missing column all give null.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Decodes a QR code from an image URI in two passes. The first pass reads only the bounds. The
     * second decodes with inSampleSize = height / 400, so a 3000-pixel-tall image uses 7 and one
     * under 400 pixels uses 1. The pixels feed ZXing's HybridBinarizer and MultiFormatReader with
     * a utf-8 hint. Any exception (including no code found) and OutOfMemoryError return null.
     */
    private Result parseQRcodeBitmap(Uri uri) {

        Result result = null;
        try {
            Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                boundsStream.close();
            }
            Log.d(TAG, "1.parseQRcodeBitmap: decodeStream finished ");
            options.inSampleSize = options.outHeight / 400;
            if (options.inSampleSize <= 0) {
                options.inSampleSize = 1; // 防止其值小于或等于0
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            // The second pass opens a new stream, because the bounds decode consumed the first
            // one.
            InputStream bitmapStream = getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
            } finally {
                bitmapStream.close();
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled once its pixels are copied; decoding then works only from the
            // int array.
            bitmap.recycle();
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            Log.d(TAG, "2.parseQRcodeBitmap: RGBLuminanceSource finished ");
            Log.e(TAG, "3.parseQRcodeBitmap: 开始解析 ");
            result = reader.decode(binaryBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "parseQRcodeBitmap: error = " + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(TAG, "parseQRcodeBitmap: error = " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the QR text from the picked image. It returns null after a toast when there is no
     * URI, and null when no code is decoded.
     */
    String getPhotoQRCode(Intent data) {
        Result result;
        Uri uri = data.getData();
        if (uri == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.get_photo_failed), Toast.LENGTH_SHORT).show();
        } else {
            result = parseQRcodeBitmap(uri);
            if (result != null) {
                String mRsult = result.getText();
                Log.e(TAG, "onActivityResult: mRsult = " + mRsult);
                return mRsult;
            }
        }
        return null;
    }

    /**
     * Dispatches on result and request codes in this order: the OTPAUTH_ACTIVATION result code
     * first, then activation results, then scanned or picked QR codes, then network and time
     * retries, and finally the PKI device results. super runs last, except after early returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge("UserListActivity", "[UserListActivity.onActivityResult]");
        LogUtils.loge("UserListActivity", "onActivityReslut_isDownExpireToken");
        // Every result sets this flag, which makes showUserListDelDialog use the
        // expire_token_download text.
        isDownExpireToken = true;

        LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "Userlist  onActivityResult1");
        if (resultCode == OTPAUTH_ACTIVATION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.Message);
            builder.setMessage(R.string.input_max_times);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
        } else if (requestCode == ACTIVATION) {
            //profile activation
            if (data == null)
                return;
            Bundle bundle = data.getExtras();
            mActcode = bundle.getString("mActcode");
            if ("".equals(mActcode))
                return;
            int statecode = bundle.getInt("statecode");//状态码
            // The hundreds digit picks the activation kind, and within each kind a value above x05
            // means too many attempts. For example, 203 falls in case 2 and is at most 205, so
            // DecwithCode runs; 206 triggers deleteCardNoActivated instead.
            switch (statecode / 100) {
                case 1:
                    if (statecode > 105) {
                        deleteCardNoActivated();
                        return;
                    }
                    DecwithCode decwithcode = new DecwithCode(this, mActcode);
                    mHandler.post(decwithcode);
                    break;
                case 2:
                    if (statecode > 205) {
                        deleteCardNoActivated();
                        return;
                    }
                    decwithcode = new DecwithCode(this, mActcode);
                    mHandler.post(decwithcode);
                    break;
                case 3:

                    if (statecode > 305) {
                        deleteCardNoActivated();
                        return;
                    }
                    // Kinds 3 and 4 decrypt an otpauth URL from the url extra through
                    // defaultDecwithact; a missing url does nothing.
                    String baseUrl = bundle.getString("url");
                    if (baseUrl != null) {
                        defaultDecwithact(mActcode, baseUrl, bundle);
                    }
                    break;
                case 4:

                    if (statecode > 405) {
                        deleteCardNoActivated();
                        return;
                    }
                    baseUrl = bundle.getString("url");
                    if (baseUrl != null) {
                        defaultDecwithact(mActcode, baseUrl, bundle);
                    }
                    break;
                // Kind 5 restarts the scanner with the same extras plus isShow false.
                case 5:
                    bundle.putString("msg",
                            getResources().getString(
                                    R.string.title_scan_addtoken));
                    bundle.putBoolean("isShow", false);
                    ActivityUtils.startCaptureActivityPortrait(this, 1, bundle);
                    break;
            }
        } else if ((requestCode == 1 || requestCode == PICKED_QRCODE_ACTIVATION) && resultCode == RESULT_OK) {
            try {
                int okFlag;
                // A picked photo carries no OK flag, so okFlag 0 sends an act=1005 code to the
                // download activity in mode 0.
                if (requestCode == PICKED_QRCODE_ACTIVATION) {
                    mDownloadurl = getPhotoQRCode(data);
                    if (mDownloadurl == null || mDownloadurl.equals("")) {
                        new AlertDialog.Builder(mContext).setTitle(R.string.Message).setMessage(getString(R.string.wrong_qrcode)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                        return;
                    }
                    okFlag = 0;
                } else {
                    // The camera result carries the text, the OK flag and the download code. The
                    // download code is kept in Global for the decryption below.
                    Bundle extras = data.getExtras();
                    mDownloadurl = extras.getString("qrtext");
                    okFlag = extras.getInt("OK");
                    Global.download_code = extras.getString("downloadCode");
                }
                if (!"".equals(mDownloadurl)) {
                    if (mDownloadurl.contains("appKey=") && mDownloadurl.contains("&")) {
                        String[] params = mDownloadurl.split("&");
                        if (params.length > 0) {
                            // looks for the appKey parameter; the result is not used
                            for (int i = 0; i < params.length && !params[i].contains("appKey="); i++) {
                            }
                        }
                    }
                    // otpauth text is URL-decoded before it is parsed further.
                    if (mDownloadurl.contains("otpauth://totp/")) {
                        mDownloadurl = URLDecoder.decode(mDownloadurl, "utf-8");
                    }
                    // Only act=1005 codes that are not act=1006, not otpauth and not versioned are
                    // decrypted here; everything else goes straight to dealUrl.
                    if (!mDownloadurl.contains("act=1006") && !mDownloadurl.contains("otpauth://totp/")
                            && mDownloadurl.contains("act=1005") && !mDownloadurl.contains("version")) {
                        // Unless OK equals 1, the encrypted code goes to the download activity in
                        // mode 0.
                        if (okFlag != 1) {
                            ActivityUtils.startDownloadCardActivity(this, mDownloadurl, 0);
                            return;
                        }
                        final AES256Concrete encrypt = new AES256Concrete(256);
                        // The text has the form base|actcode. Without a |, the index lookup throws
                        // before the inner try, and the outer catch only logs it.
                        String baseUrl = mDownloadurl.split("\\|")[0];
                        Global.download_act_code = mDownloadurl.split("\\|")[1];
                        try {
                            byte[] s1 = null;
                            String decodedUrl;
                            // An act code containing "10050" selects AES-256, with a key derived
                            // from the download code used as both password and salt over
                            // DEFAULT_KEYITER rounds. Any other act code selects SM4 ECB with a
                            // key from SM4Utils.getCipherKey. Both modes read the base part as
                            // Base64.
                            if (Global.download_act_code != null && Global.download_act_code.contains("10050")) {
                                int keyIter = Constants.DEFAULT_KEYITER;
                                s1 = AES256Concrete.decode(Base64.decode(baseUrl.getBytes("UTF-8")), encrypt.getEncryptedPassword(Global.download_code, Global.download_code.getBytes("UTF-8"), keyIter));
                                decodedUrl = new String(s1, "UTF-8");
                                LogUtils.loge("==========url=====lglglg======", decodedUrl);
                                if (decodedUrl.contains("&type=60")
                                        && Build.VERSION.SDK_INT < 18) {
                                    showNotSupportDialog(getResources().getString(R.string.nonsupport_android));
                                    return;
                                }
                            } else {
                                s1 = Base64.decode(baseUrl.getBytes("UTF-8"));
                                byte[] cipherKey = SM4Utils.getCipherKey(
                                        Global.download_code,
                                        Global.download_code);
                                s1 = SM4Utils.decryptSm4EcbNoPadding(cipherKey, s1);
                                decodedUrl = new String(s1, "UTF-8");
                            }

                            // A result that does not start with http, or any decryption error,
                            // sends the original text to the download activity in mode 1.
                            if (!decodedUrl.startsWith("http") && !decodedUrl.startsWith("https")) {
                                ActivityUtils.startDownloadCardActivity(UserListActivity.this, UserListActivity.this.mDownloadurl, 1);
                                return;
                            }
                            mDownloadurl = decodedUrl;
                        } catch (Exception e) {
                            ActivityUtils.startDownloadCardActivity(UserListActivity.this, UserListActivity.this.mDownloadurl, 1);
                            return;
                        }

                    }
                    String ip = "";
                    String port = "";
                    String reserve = "";
                    String[] mDownloadurlsplit = mDownloadurl.split("\\:");
                    if (mDownloadurlsplit.length > 1) {
                        String[] mDownloadurlsplit2 = mDownloadurlsplit[1].split("\\/");
                        ip = mDownloadurlsplit2.length > 2
                                ? mDownloadurlsplit[0].toString() + "://" + mDownloadurlsplit2[2].toString() : "";
                        if (mDownloadurlsplit.length > 2) {
                            String[] mDownloadurlsplit3 = mDownloadurlsplit[2].split("\\/");
                            if (mDownloadurlsplit3.length > 1) {
                                port = mDownloadurlsplit3[0];
                                reserve = mDownloadurlsplit3[1];
                            }
                        } else {
                            if (mDownloadurlsplit2.length > 3) {
                                reserve = mDownloadurlsplit2[3].toString();
                            }
                        }
                    }
                    LogUtils.loge("UserListActivity", "ip: " + ip.toString() + " port: " + port.toString());
                }
                if ("".equals(mDownloadurl)) return;
                // Download-site codes (containing siteid, sitename and download?) are rejected
                // with status 100014.
                if (mDownloadurl.contains("siteid=") && mDownloadurl.contains("sitename=") && mDownloadurl.contains("download?")) {
                    Exception e = new Exception("not a download QR code");
                    sendException(e, "onActivityResult", 100014);
                    dissProgress();
                    return;
                }
                // Takes the first &-separated segment whose text contains mult, isolating the part
                // after a | first. So a=1&mult=3|x gives 3. A segment such as xmult=2 leaves mult
                // unchanged. A non-numeric value throws into the outer catch, which aborts the
                // scan.
                if (mDownloadurl.contains("mult=")) {
                    String[] splitUrl = mDownloadurl.split("&");
                    if (splitUrl.length > 0) {
                        for (String key : splitUrl) {
                            if (key.contains("mult")) {
                                if (key.contains("|")) {
                                    String[] str = key.split("\\|");
                                    for (String strKey : str) {
                                        if (strKey.contains("mult")) {
                                            key = strKey;
                                            break;
                                        }
                                    }
                                }
                                if (key.contains("=")) {
                                    String[] splitMult = key.split("=");
                                    if (splitMult.length > 1) {
                                        if (splitMult[0].equals("mult")) {
                                            mult = Integer.parseInt(splitMult[1].toString());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    mult = 0;
                }
                ((Global) getApplication()).setMult(mult);
                // DealBean carries the URL, the handlers, the progress dialog and the static TYPE
                // and OTPTYPE into UrlHandleUtils.dealUrl. The callbacks passed here only log.
                DealBean dealBean = new DealBean();
                dealBean.setUrl(mDownloadurl);
                dealBean.setTokenBean(new FileBean());
                dealBean.setHandler(mHandler);
                dealBean.setHandlerErrorImp(handlerErrorImp);
                dealBean.setActivity(this);
                dealBean.setPublicKey(null);
                dealBean.setSn(mSN);
                dealBean.setUserid("");
                dealBean.setPd(mPD);
                dealBean.setAction("");
                dealBean.setMult(mult);
                dealBean.setAlgorithmType(TYPE);
                dealBean.setOtpType(OTPTYPE);

                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "Userlist dealUrl  lglglglg1111");
                String checksn = UrlHandleUtils.dealUrl(dealBean,
                        new UrlHandleUtils.CallBack() {

                            @Override
                            public void onLogin(String sn, int mult) {
                                LogUtils.loge("UserListActivity",
                                        "[UserListActivity.onLogin]");
                            }

                            @Override
                            public void onSign(String checksn, String target,
                                               String sessionid, String sn, int mult,
                                               String publickeystr) {
                                LogUtils.loge("UserListActivity",
                                        "[UserListActivity.onSign]");
                            }

                            @Override
                            public void onChallenge(String sn, String dp1,
                                                    int mult) {
                                LogUtils.loge(NativeHelper.getString(1307),
                                        "[UserListActivity.onChallenge]");
                            }

                            @Override
                            public void onDualChannel(FileBean tokenBean,
                                                      String checkSN, int mult, String channelpath) {
                                LogUtils.loge("UserListActivity",
                                        "[UserListActivity.onDualChannel]");

                            }

                            @Override
                            public void onDualTranslate(FileBean tokenBean,
                                                        String checkSN, String target, String pin,
                                                        String sessionid, String sn,
                                                        int mult, String publickeystr, int action) {
                                LogUtils.loge("UserListActivity",
                                        "[UserListActivity.onDualTranslate]");

                            }

                        }, 0, false);
                LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "Userlist dealUrl lglglglg1112");
                if ("".equals(checksn)) {// 如果出现错误直接中断流程
                    dissProgress();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == NET_ERROR) {
            // After a network error, the scanner reopens only once a connection is back.
            if (AndroidUtility.coninternet(mContext)) {
                Bundle extras = new Bundle();
                extras.putString("msg",
                        getResources().getString(R.string.title_scan_addtoken));
                ActivityUtils.startCaptureActivityPortrait(this, 1, extras);
            }
        } else if (requestCode == TIME_ERROR) {
            // statecode++ puts the current value into the extras and increments the field
            // afterwards. With errorTime 0 and statecode 100, the extras get 100 and the field
            // becomes 101. Otherwise statecode is first reset to 200, so the extras get 200 and
            // the field becomes 201.
            if (errorTime == 0) {
                Bundle extras = new Bundle();
                extras.putInt("statecode", statecode++);
                dissProgress();
                ActivityUtils.startActivationCardActivity(mContext, extras);
            } else {
                Bundle extras = new Bundle();
                statecode = 200;
                extras.putInt("errorTime", errorTime);
                extras.putInt("statecode", statecode++);
                dissProgress();
                ActivityUtils.startActivationCardActivity(mContext, extras);
            }
        } else if (requestCode == REQUEST_PKI_HARDWARE_CERT_DOWNLOAD) {
            // PKI certificate download needs a network. The request text is wrapped as a PEM
            // certificate request and sent along with mDownloadurl, so an earlier scan must have
            // set that URL.
            if (!AndroidUtility.coninternet(mContext))
                return;
            if (data != null) {
                pkiHardCert = data.getStringExtra("pkiHardCert");
                pkiDeviceName = data.getStringExtra("pkiDeviceName");
                LogUtils.loge("===lg===", pkiDeviceName);
                pkiHardCert = "-----BEGIN CERTIFICATE REQUEST-----\n"
                        + pkiHardCert
                        + "\n-----END CERTIFICATE REQUEST-----";
                DealBean dealBean = new DealBean();
                dealBean.setUrl(mDownloadurl);
                dealBean.setTokenBean(new FileBean());
                dealBean.setHandler(mHandler);
                dealBean.setHandlerErrorImp(handlerErrorImp);
                dealBean.setActivity(this);
                dealBean.setPublicKey(null);
                dealBean.setSn(mSN);
                dealBean.setUserid("");
                dealBean.setPd(mPD);
                dealBean.setAction("");
                dealBean.setMult(mult);
                try {
                    String checksn = UrlHandleUtils.dealUrl(dealBean,
                            new UrlHandleUtils.CallBack() {

                                @Override
                                public void onLogin(String sn, int mult) {
                                    LogUtils.loge("UserListActivity",
                                            "[UserListActivity.onLogin]");
                                }

                                @Override
                                public void onSign(String checksn, String target,
                                                   String sessionid, String sn, int mult,
                                                   String publickeystr) {
                                    LogUtils.loge("UserListActivity",
                                            "[UserListActivity.onSign]");
                                }

                                @Override
                                public void onChallenge(String sn, String dp1,
                                                        int mult) {
                                    LogUtils.loge(
                                            NativeHelper.getString(604),
                                            "[UserListActivity.onChallenge]");
                                }

                                @Override
                                public void onDualChannel(FileBean tokenBean,
                                                          String checkSN, int mult, String channelpath) {
                                    LogUtils.loge("UserListActivity",
                                            "[UserListActivity.onDualChannel]");

                                }

                                @Override
                                public void onDualTranslate(FileBean tokenBean,
                                                            String checkSN, String target, String pin,
                                                            String sessionid, String sn,
                                                            int mult, String publickeystr, int action) {
                                    LogUtils.loge("UserListActivity",
                                            "[UserListActivity.onDualTranslate]");

                                }

                            }, 0, false);

                    if ("".equals(checksn)) {// 如果出现错误直接中断流程
                        dissProgress();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

        } else if (requestCode == REQUEST_PKI_HARDWARE_CERT_LOGIN) {
            // PKI login: the certificate and public key are both wrapped as PEM certificates, and
            // only RESULT_OK continues. The card data for mSN is loaded, its stored public key is
            // replaced, and kpiDeal runs with scanResultUrl. A missing card returns quietly.
            if (!AndroidUtility.coninternet(mContext))
                return;
            if (data != null) {
                pkiHardCert = data.getStringExtra("pkiHardCert");
                pkiHardCert = "-----BEGIN CERTIFICATE-----\n"
                        + pkiHardCert
                        + "\n-----END CERTIFICATE-----";
                pkiHardPublicKey = data.getStringExtra("publicKeyStr");
                pkiHardPublicKey = "-----BEGIN CERTIFICATE-----\n"
                        + pkiHardPublicKey
                        + "\n-----END CERTIFICATE-----";
                pkiHardSignedData = data.getStringExtra("signedData");
                if (resultCode == RESULT_OK) {
                    try {
                        SeedInfoBean seedInfoBean = UrlHandleUtils.loadSnTokeData(this, mSN);
                        if (seedInfoBean == null) {
                            return;
                        }
                        boolean isSoftPki = seedInfoBean.isKpiCard();
                        showDialog();
                        DealBean dealBean = new DealBean();
                        dealBean.setUrl(scanResultUrl);
                        dealBean.setHandler(mHandler);
                        dealBean.setHandlerErrorImp(new HandlerErrorImp());
                        dealBean.setActivity(this);
                        dealBean.setPublicKey(null);
                        dealBean.setSn(mSN);
                        dealBean.setUserid("");
                        dealBean.setPd(mPD);
                        dealBean.setAction("");
                        dealBean.setTokenBean(seedInfoBean.getToken());
                        seedInfoBean.getKpiInfo().setPublicKeyStr(pkiHardPublicKey);//保存公钥
                        dealBean.setKpiInfo(seedInfoBean.getKpiInfo());
                        UrlHandleUtils.kpiDeal(dealBean, null, 0, isSoftPki);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dissProgress();
                    }
                }
            }
        } else if (requestCode == REQUEST_PKI_HARDWARE_DELETE && data != null) {
            // Forwarded to mHandler, whose REQUEST_PKI_HARDWARE_DELETE case calls delcard without
            // asking again.
            int index = data.getIntExtra("index", 0);
            int position = data.getIntExtra("position", 0);
            LogUtils.loge("UserListActivity", " sn: " + " index: " + index + " position: " + position);
            AndroidUtility.sendMessage(mHandler, REQUEST_PKI_HARDWARE_DELETE, index, position);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logout clears the login flags, resets isFirstLogin, finishes every activity and opens login.
     * A delete button carries its list position as its tag; the entry's column0 index is looked
     * up, falling back to the position.
     */
    @Override
    public void onClick(View view) {
        LogUtils.loge("UserListActivity", "[UserListActivity.onClick]");
        switch (view.getId()) {
            case R.id.logout_layout:
                TextLoginActivity.Login_Reset = false;
                LoginSuccessBroadCast.isLoginSuccess = false;
                Constants.RESET_PASS = false;
                isFirstLogin = true;
                TokenApplication.getAppManager().finishAllActivity();
                ActivityUtils.startLogin(this);
                break;
            case R.id.delete:
                int position = (Integer) view.getTag();
                int index = position;
                try {
                    index = (Integer) mTokenList.get(position).mapObj
                            .get("index");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The pending entry has no database row, so it goes straight to the confirmation
                // dialog.
                if (index == -1) {
                    AndroidUtility.sendMessage(mHandler, DATA_DELETE, index, position);
                } else {
                    SqlcipherDBOp op = null;
                    Cursor c = null;
                    try {
                        op = SqlcipherDBOp.getInstance(getApplicationContext());
                        if (op != null) {
                            c = op.query(
                                    "select * from Cards where column0=?", new String[]{index + ""});
                            if (c != null) {
                                if (c.getCount() >= 1) {
                                    c.moveToFirst();
                                    // column5 "61" (card type 8) goes through
                                    // PkiHardDeviceListActivity first, and its result returns with
                                    // REQUEST_PKI_HARDWARE_DELETE. Other cards go to the
                                    // confirmation dialog. When no row matches the index, nothing
                                    // happens.
                                    if ("61".equals(c.getString(c.getColumnIndex("column5")))) {
                                        Intent i = new Intent(mContext, PkiHardDeviceListActivity.class);
                                        i.putExtra("action", "delete");
                                        String sn = "" + c.getString(c.getColumnIndex("column1"));
                                        i.putExtra("sn", sn);
                                        i.putExtra("index", index);
                                        i.putExtra("position", position);
                                        LogUtils.loge("UserListActivity", " sn: " + " index: " + index + " position: " + position);
                                        startActivityForResult(i, REQUEST_PKI_HARDWARE_DELETE);
                                    } else {
                                        AndroidUtility.sendMessage(mHandler, DATA_DELETE, index, position);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendException(e, "imCard", 100011);
                    } finally {
                        if (op != null) {
                            op.close();
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * commit writes synchronously, so both values are stored before the next activation screen
     * reads them.
     */
    private void saveErrorTimes(int errorTime, int statecode) {
        LogUtils.loge("UserListActivity", "[UserListActivity.saveErrorTimes]");
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("activate_times", errorTime);
        editor.putInt("state_code", statecode);
        editor.commit();
    }

    /**
     * Registered in onCreate and removed in onDestroy. A new action handled in onReceive also
     * needs an addAction here.
     */
    private void registerReceiver() {
        LogUtils.loge("UserListActivity", "[UserListActivity.registerReceiver]");
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserListActivity.USER_DATA);
        filter.addAction(UserListActivity.SOFT_PKI_INSERT);
        filter.addAction(UserListActivity.HARD_PKI_INSERT);
        filter.addAction(UserListActivity.EXPIRE_TOKEN);
        filter.addAction(UserListActivity.HA_ACTIVE);

        filter.addAction(UserListActivity.SEND_OTP_SUCCESSFULLY);
        filter.addAction("EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG");
        filter.addAction(Constants.TOKENDOWNING);
        filter.addAction(Constants.TOKENDOWNINGSUCC);
        filter.addAction(Constants.MX_PUSH_START_SERVICE_BROADCAST);
        UserListActivity.this.registerReceiver(mBroadcast, filter);
    }

    private void unregisterReceiver() {
        LogUtils.loge("UserListActivity",
                "[UserListActivity.unregisterReceiver]");
        UserListActivity.this.unregisterReceiver(mBroadcast);
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge("UserListActivity", "[UserListActivity.onDestroy]");
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Runnable that calls decwithact with its code on whichever thread runs it; both callers post
     * it to mHandler, so it runs on the main looper. The constructor's setThreadPriority(-4)
     * applies to the thread that constructs the object, not to the one that later runs it.
     */
    static class DecwithCode implements Runnable {
        private UserListActivity userlist;
        private String code;

        public DecwithCode(UserListActivity userlist, String code) {
            LogUtils.loge(NativeHelper.getString(1030),
                    "[UserListActivity.DecwithCode]");
            android.os.Process.setThreadPriority(-4);
            this.userlist = userlist;
            this.code = code;
        }

        @Override
        public void run() {
            LogUtils.loge("UserListActivity", "[UserListActivity.run]");
            userlist.decwithact(code);
        }
    }

    /**
     * Starts decoding an activation code through decwithactcode. Any failure other than the listed
     * I/O and parse types counts as a failed attempt and is saved together with statecode. Once
     * the count passes 4 (for example going from 4 to 5), deleteCardNoActivated asks to discard
     * the card. Every path then dismisses the dialog on the UI thread and sends USER_DATA, which
     * reloads the list.
     */
    public void decwithact(String code) {
        LogUtils.loge("UserListActivity", "[UserListActivity.decwithact]");
        try {
            int retcode = decwithactcode(code);
            if (retcode != 0) {
                cancelTimer(timer);
            } else {
                dissProgress();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (XMLParseException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (NegativeArraySizeException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (IOException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (Exception e) {
            e.printStackTrace();
            errorTime = errorTime + 1;
            saveErrorTimes(errorTime, statecode);
            if (errorTime > 4) {
                deleteCardNoActivated();
            }
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.loge(NativeHelper.getString(569),
                            "[UserListActivity.run]");
                    dissProgress();
                }
            });
            this.sendDataChangeBroadcast();
        }
    }

    /**
     * Only a showing dialog is dismissed and forgotten. A dialog that is not showing stays
     * referenced until the next show call replaces it.
     */
    public void dissProgress() {
        LogUtils.loge("UserListActivity", "[UserListActivity.dissProgress]");
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
            mPD = null;
        }
    }

    /**
     * Same replace-then-show steps as SHOW_PROGRESS_DIALOG, but with a message chosen by the
     * caller. mHandler calls it for ACTIVATE_START.
     */
    public void showProgressDialog(int resId) {
        LogUtils.loge(TAG, "[UserListActivity.showProgressDialog]");
        if (mPD == null) {
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(resId));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        } else {
            mPD.dismiss();
            mPD = null;
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(resId));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        }
    }

    /**
     * USER_DATA is sent without a package restriction, and this activity's receiver reloads the
     * list when it arrives.
     */
    private void sendDataChangeBroadcast() {
        LogUtils.loge(TAG, "[UserListActivity.sendDataChangeBroadcast]");
        Intent intent = new Intent(USER_DATA);
        UserListActivity.this.sendBroadcast(intent);
    }

    /**
     * Scans all cards, collects expired column0 indices in list and soon-to-expire ones in
     * expiringList, and posts the matching handler codes 100 ms later. JSON cards use their end
     * field; other cards use result column 8, ignoring empty values. Returns the number of expired
     * cards, or 0 after reporting an error with status 100011.
     */
    private int removeExpireToken() {
        LogUtils.loge(TAG, "[UserListActivity.removeExpireToken]");
        SqlcipherDBOp op = null;
        Cursor cursor = null;
        try {
            op = SqlcipherDBOp.getInstance(UserListActivity.this);
            cursor = op.query("select * from Cards", null);
            list = new ArrayList<Integer>();
            expiringList = new ArrayList<Integer>();
            int count = 0;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String args = cursor.getString(cursor.getColumnIndex("column6"));
                    CardBean jsonBean = args != null && args.startsWith("{") ? readjson(args) : null;
                    if (jsonBean != null && jsonBean.getEnd() != null) {
                        String timeEnd = jsonBean.getEnd();

                        long millionSeconds = Long.parseLong(timeEnd);
                        mCalendar = Calendar.getInstance();
                        long currentTime = mCalendar.getTimeInMillis();
                        int index = cursor.getInt(0);
                        if (currentTime >= millionSeconds) {
                            list.add(index);
                            count += 1;
                        }
                        // expires within five days
                        boolean expireTime = millionSeconds - currentTime < 5 * 24 * 3600 * 1000;
                        // The window is 5 × 24 × 3600 × 1000 = 432,000,000 ms, which fits in an
                        // int. A card 3 days from its end is listed; an expired card is not,
                        // because before is false.
                        boolean before = currentTime < millionSeconds;
                        if (expireTime & before) {
                            expiringList.add(index);
                        }
                    } else {
                        // Only JSON cards can be marked as expiring; other cards are checked for
                        // expiry alone.
                        String endTime = cursor.getString(8);
                        mCalendar = Calendar.getInstance();
                        long currentTime = mCalendar.getTimeInMillis();
                        int index = cursor.getInt(0);
                        if (endTime != null && !"".equals(endTime)
                                && currentTime >= Long.parseLong(endTime)) {
                            list.add(index);
                            count += 1;
                        }
                    }
                }
            }
            if (list.size() >= 1) {
                LogUtils.loge(TAG, "removeExpireToken list sendMessageDelayed");
                AndroidUtility.sendMessageDelayed(mHandler, SHOW_DIALOG, 100);
            }
            if (expiringList.size() >= 1) {
                LogUtils.loge(TAG, "removeExpireToken expiringList sendMessageDelayed");
                AndroidUtility.sendMessageDelayed(mHandler, showExpiringDialog, 100);
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            sendException(ex, "removeExpireToken",
                    100011);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (op != null) {
                op.close();
            }
            System.gc();
        }
    }

    /**
     * Shows a non-cancelable max-attempts message. OK posts a task that resets the attempt count
     * and state to 0 and 100 and has ClearData clean the directory getData looks in for
     * cardinfo.zip. The task then sends USER_DATA so the list reloads. The database handle is only
     * opened and closed, and no Cards rows are deleted.
     */
    private void deleteCardNoActivated() {
        LogUtils.loge("UserListActivity", "[UserListActivity.deleteCardNoActivated]");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        dissProgress();
        builder.setTitle(R.string.Message);
        builder.setMessage(R.string.input_max_times);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.getString(559),
                                "[UserListActivity.onClick]");
                        Runnable deleteCardNoAct = new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.loge(NativeHelper.getString(185),
                                        "[UserListActivity.run]");
                                SqlcipherDBOp op = null;
                                try {
                                    op = SqlcipherDBOp.getInstance(getApplicationContext());
                                    if (op != null) {
                                        errorTime = 0;
                                        saveErrorTimes(errorTime, 100);
                                        ClearData.cleanFilesByPath(getApplicationContext(), "yessafeID");
                                        sendDataChangeBroadcast();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sendException(e, "deleteCard",
                                            100011);
                                } finally {
                                    if (op != null) {
                                        op.close();
                                    }
                                }
                            }
                        };
                        mHandler.post(deleteCardNoAct);
                    }
                });
        AlertDialog alert = builder.show();
        alert.setCancelable(false);
    }

    /**
     * Posts SHOW_PROGRESS_DIALOG and hands the code to DefaultAsyncDecodeHandler along with a
     * MyHandler on the main looper; results arrive later in MyHandler. Returns 0 unless
     * construction throws.
     */
    private int decwithactcode(String actCode) throws Exception {
        LogUtils.loge(TAG, "[UserListActivity.decwithactcode]");
        mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
        SqlcipherDBOp op = SqlcipherDBOp.getInstance(getApplicationContext());

        new DefaultAsyncDecodeHandler(op,
                getApplicationContext(), new MyHandler(Looper.getMainLooper()),
                actCode);
        return 0;
    }

    private void showNotSupportDialog(String msg) {
        LogUtils.loge(TAG, "[UserListActivity.showNotSupportDialog]");
        new AlertDialog.Builder(this)
                .setTitle(R.string.Message)
                .setMessage(msg).setPositiveButton(R.string.OK, null).create()
                .show();
    }

    public void defaultDecwithact(String localActcode, String baseUrl, Bundle extras) {
        LogUtils.loge(TAG, "[UserListActivity.defaultDecwithact]");
        try {
            String actUrl = requestHttp(baseUrl, mActcode);
            String url = null;
            if (actUrl != null) {
                url = "otpauth://" + actUrl;
                if (url != null && url.startsWith("otpauth://totp")) {
                    UrlHandleUtils.decwithactcodePath(url, this, mHandler, handlerErrorImp);
                }
            }
        } catch (MalformedURLException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (XMLParseException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (NegativeArraySizeException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (IOException e) {
            AndroidUtility.writeLog(getApplicationContext(),
                    e.getLocalizedMessage(), true);
        } catch (Exception e) {
            e.printStackTrace();
            errorTime = errorTime + 1;
            saveErrorTimes(errorTime, statecode);
            if (errorTime > 4) {
                deleteCardNoActivated();
                return;
            }
            statecode = 400 + errorTime;
            extras.putInt("errorTime", errorTime);
            extras.putInt("statecode", statecode);
            extras.putString("url", baseUrl);
            dissProgress();
            ActivityUtils.startActivationCardActivity(mContext, extras);
        } finally {
            this.sendDataChangeBroadcast();
        }
    }

    public String requestHttp(String baseUrl, String seed) throws Exception {
        LogUtils.loge(TAG, "[UserListActivity.requestHttp]");
        int keyIter = Constants.DEFAULT_KEYITER;
        AES256Concrete encrypt = new AES256Concrete(256);
        String encrypted = baseUrl.split("//")[1];
        byte[] encs21 = Base64.decode(encrypted.getBytes("UTF-8"));
        byte[] k = encrypt.getEncryptedPassword(seed, seed.getBytes("UTF-8"),
                keyIter);
        byte[] s1 = AES256Concrete.decode(encs21, k);
        String url21 = new String(s1, "UTF-8");
        return url21;
    }

    /**
     * Shows mPD with the connecting message, replacing any dialog already open; it is used for
     * finished downloads and for PKI login.
     */
    public void showDialog() {
        LogUtils.loge("UserListActivity", "[UserListActivity.showDialog]");
        LogUtils.loge(TAG, "loading============");
        if (mPD == null) {
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.connecting));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        } else {
            mPD.dismiss();
            mPD = null;
            mPD = new ProgressDialog(this);
            mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPD.setTitle(null);
            mPD.setMessage(getResources().getString(R.string.connecting));
            mPD.setCanceledOnTouchOutside(false);
            mPD.show();
        }
    }

    /**
     * Deletes the expired cards in list and reports them through the
     * EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG broadcast, which the receiver shows as an alert.
     * It builds no Dialog and always returns null. For list [4, 9] the query selects column0 in
     * ('4','9'). For each returned row the next list entry is deleted, so list order drives the
     * deletions. Both lists are then cleared.
     */
    private Dialog showUserListDelDialog(int id, Bundle args) {
        LogUtils.loge(TAG, "[UserListActivity.showUserListDelDialog]");
        LogUtils.loge(TAG, "showUserListDialog");
        if (list == null) {
            LogUtils.loge("UserListActivitylglglglg+++",
                    "onCreateDialog default");
            return null;
        }
        Cursor cursor = null;
        String msg = null;
        SqlcipherDBOp op = null;
        switch (id) {
            case DELETE_CARD:
                LogUtils.loge(TAG, "onCreateDialog DELETE_CARD");
                msg = getCurResources().getString(R.string.delete_card);
                // delete_card holds a placeholder that is filled with list.size().
                msg = String.format(msg, list.size());
                try {
                    if (list != null && list.size() > 0) {
                        op = SqlcipherDBOp
                                .getInstance(getApplicationContext());
                        if (op != null) {
                            cursor = op.query("select * from Cards where column0 in " + UserListActivity.getDBString(list), null);
                        }
                        int i = 0;
                        while (cursor != null && cursor.moveToNext()) {
                            op.delete("Cards", "column0 ='"
                                    + String.valueOf(list.get(i)) + "'", null);
                            sendDataChangeBroadcast();
                            removeDialog(id);
                            AndroidUtility.writelog(mContext, "Card_Delete"
                                    + "|" + "Card_Delete" + "|"
                                    + UserListActivity.getDBString(list) + Utility.TIME_SECODE.format(new Date()));
                            i = i + 1;
                        }
                        list = null;
                        expiringList = null;
                    }
                } catch (Exception e) {
                    sendException(e, "removeExpireToken",
                            100011);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (op != null) {
                        op.close();
                    }
                }
                break;
            default:
                LogUtils.loge("UserListActivitylglglglg===",
                        "onCreateDialog default");
                return null;
        }
        // After an activity result, the download message replaces the count message.
        if (isDownExpireToken) {
            msg = getResources().getString(R.string.expire_token_download);
        }
        Intent intent = new Intent("EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG");
        intent.putExtra("EXPIRETOKEM_DEL_MSG", msg);
        sendBroadcast(intent);
        return null;

    }

    /**
     * Wraps the exception with the service name and status, turns it into a handler message, and
     * passes it to handlerErrorImp. Does nothing until onCreate has created handlerErrorImp.
     */
    public void sendException(Exception e, String serviceName,
                              int exceptionStatus) {
        LogUtils.loge(TAG, "[UserListActivity.sendException]");
        if (mHandler != null && handlerErrorImp != null) {
            e = YESsafeTokenConstant.createExceptionInfo(e, serviceName,
                    exceptionStatus);
            Message msg = HandlerErrorImp.createMessage(mHandler, e);
            if (msg != null) {
                handlerErrorImp.handleError(mHandler, msg);
            }
        }
    }

    /**
     * Returns application-level resources rather than the activity's own.
     */
    public Resources getCurResources() {
        LogUtils.loge(TAG, "[UserListActivity.getCurResources]");
        return mContext.getApplicationContext().getResources();
    }

    /**
     * Gives other classes the handler that accepts the message codes declared at the top.
     */
    public Handler getHandle() {
        LogUtils.loge(TAG, "[UserListActivity.getHandle]");
        return mHandler;
    }

    public HandlerErrorImp getHandlerErrorImp() {
        LogUtils.loge(TAG, "[UserListActivity.getHandlerErrorImp]");
        return handlerErrorImp;
    }

    public String getPkiHardCert() {
        LogUtils.loge(TAG, "[UserListActivity.getPkiHardCert]");
        return pkiHardCert;
    }

    public void setPkiHardCert(String pkiHardCert) {
        LogUtils.loge(TAG, "[UserListActivity.setPkiHardCert]");
        this.pkiHardCert = pkiHardCert;
    }

    /**
     * Shows the server message from a failed OTP check in a cancelable dialog. The OK button calls
     * delcard(String) with the map's column1 entry as text, then dismisses.
     */
    private void deleteSendOtpFailedCard(Message msg) {
        LogUtils.loge(TAG, "[UserListActivity.deleteSendOtpFailedCard]");
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.Message);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        String message = "" + data.get("msg");
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(
                getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.getString(546),
                                "[UserListActivity.onClick]");
                        delcard("" + String.valueOf(data.get("column1")));
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Deletes one card. Index -1 is the pending entry: attempts reset, ClearData cleans the card
     * directory, USER_DATA is sent, Global mult goes to 0, and the method returns. Otherwise the
     * row with that column0 is deleted, and the default token is cleared when its value equals the
     * list position. USER_DATA then reloads the list. Errors are reported with status 100011.
     */
    private void delcard(int index, int position) {
        LogUtils.loge(TAG, "[UserListActivity.delcard]");
        SqlcipherDBOp op = null;
        Cursor c = null;
        try {
            op = SqlcipherDBOp.getInstance(getApplicationContext());
            if (op != null) {
                if (index == -1) {
                    errorTime = 0;
                    saveErrorTimes(errorTime, 100);
                    ClearData.cleanFilesByPath(getApplicationContext(), "yessafeID");
                    sendDataChangeBroadcast();
                    ((Global) getApplication()).setMult(0);
                    return;
                } else {
                    c = op.query(
                            "select column1,column6 from Cards where column0=?",
                            new String[]{index + ""});
                    if (c != null) {
                        if (c.getCount() >= 1) {
                            c.moveToFirst();
                        }
                    }
                    op.delete("Cards", "column0=?", new String[]{index + ""});
                }
            }

            if (((Global) getApplication()).getDefaultToken() == position) {
                ((Global) getApplication()).setDefaultToken(0, "");
            }
            this.sendDataChangeBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            sendException(e, "deleteCard", 100011);
        } finally {

            if (op != null) {
                op.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes every row whose column1 equals sn, then sends USER_DATA. Errors are reported with
     * status 100011.
     */
    private void delcard(String sn) {
        LogUtils.loge(TAG, "[UserListActivity.delcard]");
        SqlcipherDBOp op = null;
        try {
            op = SqlcipherDBOp.getInstance(getApplicationContext());
            if (op != null) {
                op.delete("Cards", "column1=?", new String[]{sn});
                op.close();
                this.sendDataChangeBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendException(e, "deleteCard", 100011);
        } finally {
            if (op != null) {
                op.close();
            }
        }
    }

    /**
     * Confirmation step before delcard. Declining or cancelling only refreshes both adapters.
     */
    private void deleteCard(Message msg) {
        LogUtils.loge(TAG, "[UserListActivity.deleteCard]");
        final Integer index = msg.arg1;
        final Integer position = msg.arg2;
        AndroidUtility.showMessageDialog(mContext, R.string.Message, R.string.isdel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.getString(540),
                                "[UserListActivity.onClick]");
                        delcard(index, position);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.loge(NativeHelper.getString(589),
                                "[UserListActivity.onClick]");
                        dialog.dismiss();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtils.loge(NativeHelper.getString(584),
                                "[UserListActivity.onCancel]");
                        dialog.dismiss();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    public String getPkiHardPublicKey() {
        LogUtils.loge(TAG, "[UserListActivity.getPkiHardPublicKey]");
        return pkiHardPublicKey;
    }

    public void setPkiHardPublicKey(String pkiHardPublicKey) {
        LogUtils.loge(TAG, "[UserListActivity.setPkiHardPublicKey]");
        this.pkiHardPublicKey = pkiHardPublicKey;
    }

    public String getPkiHardSignedData() {
        LogUtils.loge(TAG, "[UserListActivity.getPkiHardSignedData]");
        return pkiHardSignedData;
    }

    public void setPkiHardSignedData(String pkiHardSignedData) {
        LogUtils.loge(TAG, "[UserListActivity.setPkiHardSignedData]");
        this.pkiHardSignedData = pkiHardSignedData;
    }

    public String getPkiDeviceName() {
        LogUtils.loge(TAG, "[UserListActivity.getPkiDeviceName]");
        return pkiDeviceName;
    }

    public void setPkiDeviceName(String pkiDeviceName) {
        LogUtils.loge(TAG, "[UserListActivity.setPkiDeviceName]");
        this.pkiDeviceName = pkiDeviceName;
    }

    /**
     * Cancels the timer when it is non-null, logging any exception it throws.
     */
    public void cancelTimer(Timer timer) {
        LogUtils.loge(TAG, "[UserListActivity.cancelTimer]");
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the column0 index of the entry at position, falling back to the position itself,
     * and sends DATA_DELETE so the user confirms first.
     */
    void deleteCard(int position) {
        int index;
        try {
            index = (Integer) mTokenList.get(position).mapObj.get("index");
        } catch (Exception e) {
            e.printStackTrace();
            index = position;
        }
        AndroidUtility.sendMessage(mHandler, DATA_DELETE, index, position);
    }

    /**
     * Back acts as logout: it clears the login flags and the stored encrypted password, finishes
     * every activity and starts login.
     */
    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[UserListActivity.onBackPressed]");
        super.onBackPressed();
        TextLoginActivity.Login_Reset = false;
        LoginSuccessBroadCast.isLoginSuccess = false;
        Constants.RESET_PASS = false;
        BaseActivity.PASSWORD_ENCYPYT = "";
        TokenApplication.getAppManager().finishAllActivity();
        ActivityUtils.startLogin(this);
    }

    void MXPushinit() {
    }

    public enum CardType {
        DBS_CARD, VIRTUAL_CARD, GOOGLE_CARD, PUSH_CARD
    }

    /**
     * One row of the list. getData builds mapObj from the raw columns plus derived keys such as
     * index, SN, type, isActivated, isOtpSend, endtime, cardtitle, algorithm, otpAlg and function.
     * The pending entry carries only index -1 and isActivated "false".
     */
    public class ListDataItem {
        public Map<String, Object> mapObj;
        public SlidingDeleteView slideView;

    }

    /**
     * Receives DefaultAsyncDecodeHandler results on the main looper, and every message's obj must
     * be a WorkerArgs. 11 means success: the server OTP check runs without a view, so no click is
     * replayed; then the list reloads and the dialog closes. 14 reopens activation with the
     * returned Bundle, and 15 prompts deletion of the pending card.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
            LogUtils.loge(NativeHelper.getString(2242),
                    "[UserListActivity.MyHandler]");
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(TAG, "[UserListActivity.handleMessage]");
            super.handleMessage(msg);

            AsyncDecodeHandlerBase.WorkerArgs wa = (AsyncDecodeHandlerBase.WorkerArgs) msg.obj;
            switch (msg.what) {
                case 11:
                    FileBean t = (FileBean) wa.result;
                    ContentValues v = wa.values;
                    getActivatedMsg(v, false, null, 0, 0);
                    initAdapter();
                    dissProgress();
                    break;
                case 14:
                    Bundle bundle = (Bundle) wa.result;
                    ActivityUtils.startActivationCardActivity(mContext, bundle);
                    dissProgress();
                    break;
                case 15:
                    deleteCardNoActivated();
                    break;
            }
        }
    }

}
