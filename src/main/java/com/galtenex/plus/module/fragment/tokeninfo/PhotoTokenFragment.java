/*
 * Shows one stored token card inside a fragment. It reads the card's row from the Cards table and
 * draws the card face from the layout JSON stored in that row. On the legacy layout path it also
 * refreshes a one-time password, an optional QR code and a countdown bar once per second.
 * onCreateView reads the arguments, sets the static scale factors from the display metrics and
 * registers the receiver, then calls initUI and setHead in that order; initUI needs token, metric,
 * mMainlayout and mNB to be assigned first. Broadcasts link the side drawer, the re-authentication
 * launch, card deletion and transaction messages, while mHandler turns error codes into log
 * entries and closes the progress dialog. onDestroy stops both repeating tasks and unregisters the
 * receiver.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.CardAllInfo;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.model.bean.ViewEntry;
import com.galtenex.plus.model.bean.ViewPropBean;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.ImageUtils;
import com.galtenex.plus.utils.InitViewMap;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UIUtils;
import com.galtenex.plus.utils.ViewBuilder;
import com.galtenex.plus.widget.CardFrameLayout;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.RedToast;
import com.galtenex.plus.widget.TokenProgress;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.bean.JSONItem;
import com.galtenex.calnoro.utils.StringUtils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class PhotoTokenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Action sent by ProgressTask every 10 ms from the host activity, for as long as that task
     * stays posted on mHandler.
     */
    public final static String PROGRESS_ACTION =
            "com.galtenex.calnoro.virtualCar.PROGRESSCHAGE";
    public final static String TAG = "PhotoTokenFragment";
    public static final int REQUEST_PHOTO = 1;
    private Context mContext;
    private Activity mActivity;
    public String sn;
    /**
     * This anonymous subclass replaces MyBroadcast.onReceive, so the tmpMap check in the base
     * class does not run for this instance. It handles the actions added in registerReceiver.
     */
    private MyBroadcast mBroadcast = new MyBroadcast() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = NativeHelper.get(1038);
            LogUtils.loge(tag,
                    "[PhotoTokenFragment.onReceive]");
            if (intent != null) {
                String action = intent.getAction();
                // Sent by the drawer's re-authentication item in mItemClickListener. Any dialog
                // already in mPD is dismissed before a new spinner is built, so two spinners never
                // stack.
                if (action.equals("showprogreszsToReAuthen")) {
                    if (mPD == null) {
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
                    // The bundle carries the reaUrl taken from column6, the algorithm type from
                    // the arguments, the current sn and the tokenstring serialized in
                    // onCreateView. The started activity reads them by these exact keys.
                    Bundle bundle = new Bundle();
                    bundle.putString("reaurl", reaurl);
                    bundle.putInt("algorithmtype", type);
                    bundle.putString("sn", sn);
                    bundle.putString("tokenstring", tokenstring);
                    LogUtils.loge(tag,
                            "\u4e8c\u6b21\u8ba4\u8bc1\uff1a algorithmtype\uff1a" + type
                                    + " sn: " + sn);
                    // The spinner is closed before the connectivity check. When offline, the
                    // method returns with no dialog left open and nothing started.
                    if (mPD != null && mPD.isShowing()) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    if (!AndroidUtility.coninternet(context)) {
                        return;
                    }
                    ActivityUtils.startReAuthenticationActivity(mContext, bundle);
                } else if ("START_USERLISTACTIVITY".equals(action)) {
                    getActivity().finish();
                    ActivityUtils.startUserListActivity(mContext);
                } else if ("TRANSACTIONCON_SUCCESSFUL".equals(action)) {
                    // The message extra may be absent. The dialog then shows only its title and OK
                    // button.
                    String msg = intent.getStringExtra("TRANSACTION_SUCCESSFUL_MSG");
                    showRemindDialog(getActivity(), msg);
                }
            }
        }
    };
    /**
     * Filled by initUI from the database row. It is later read by runnable (period and user id),
     * by onActivityResult (sn) and by the photo click listeners (photoFrom).
     */
    public CardAllInfo mCardAllInfo = new CardAllInfo();
    static public String mTotpsn = "";
    /**
     * mScan and customScan are static, so all instances share them. onCreateView resets both from
     * the display metrics before initUI adjusts customScan, so the fragment whose view was created
     * last sets the values.
     */
    static public double mScan = 1;
    static public String mOffset = "";
    public boolean isCustomStyle = false;
    static public String mOcraseed = "";
    static public String action_user = "";
    static public String mOcrasuite = "";
    static public double customScan = 1;
    int headRightype = 0;
    static public String mOcrasn = "";
    boolean mBool = true;
    FileBean token;
    /**
     * Key matched against column0 of Cards and used as the folder name of the certificate path.
     * The userlistindex argument replaces it when that argument is present.
     */
    String mUli = NativeHelper.get(535);
    String mReservedfield = "";
    RelativeLayout layout_bottom;
    RedToast redToast;

    /**
     * Passed with mHandler to AndroidUtility.sendException, which reports failures from initUI and
     * isCustomStyle.
     */
    HandlerErrorImp handlerErrorImp = null;
    String action_time;
    Handler handler = new Handler();
    ProgressTask progressTask;
    private String tokenstring;
    private String reaurl;
    DisplayMetrics metric;
    /**
     * Both come from the arguments. otpType is passed to OTP generation, and algorithmType is
     * copied into type for the re-authentication bundle.
     */
    int algorithmType, otpType;
    private String index;
    String userid;
    private Map<String, Object> map;
    String function;
    private int type;
    private boolean isHasOtp = true;
    private Button authorizationBut;
    public static PublicKey mCertkey;

    /**
     * ProgressTask is created once per instance. onCreateView posts it and onDestroy removes it.
     */
    public PhotoTokenFragment() {
        super();
        progressTask = new ProgressTask();
    }

    /**
     * Each run sends PROGRESS_ACTION and posts itself again 10 ms later, so it keeps running until
     * removeCallbacks in onDestroy. It depends on mActivity, which onCreateView assigns before
     * posting it.
     */
    class ProgressTask implements Runnable {
        @Override
        public void run() {
            LogUtils.loge(NativeHelper.get(2472), "[PhotoTokenFragment.run]");
            mActivity.sendBroadcast(new Intent(PROGRESS_ACTION));
            mHandler.postDelayed(this, 10);
        }
    }

    /**
     * Static, so it takes the dialog as a parameter. It only dismisses a dialog that is showing
     * and leaves the caller's field pointing at the dismissed dialog.
     */
    public static void hiddleProgressDialog(ProgressDialog mPD) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.hiddleProgressDialog]");
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
        }
    }

    /**
     * flexjson maps the JSON keys onto TokenCardInfoBean properties. Malformed JSON throws, and
     * initUI catches that in its first try block.
     */
    public static TokenCardInfoBean readCardBeanJson(String json) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.readCardBeanJson]");
        JSONDeserializer<TokenCardInfoBean> deserializer =
                new JSONDeserializer<TokenCardInfoBean>();
        TokenCardInfoBean cb = deserializer.deserialize(json, TokenCardInfoBean.class);
        return cb;
    }

    /**
     * Plain value holder whose setters only store the value and whose getters only return it, each
     * logging the call.
     */
    protected static class URLResultInfo {
        private String type;
        private String m;
        private String message;
        private String code;
        private String o;
        private String status;
        private String s;

        public String getType() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getType]");
            return type;
        }

        public void setType(String type) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setType]");
            this.type = type;
        }

        public String getS() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getS]");
            return s;
        }

        public void setS(String s) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setS]");
            this.s = s;
        }

        public String getM() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getM]");
            return m;
        }

        public void setM(String m) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setM]");
            this.m = m;
        }

        public String getMessage() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getMessage]");
            return message;
        }

        public void setMessage(String message) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setMessage]");
            this.message = message;
        }

        public String getCode() {
            LogUtils.loge(NativeHelper.get(1810),
                    "[PhotoTokenFragment.getCode]");
            return code;
        }

        public void setCode(String code) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setCode]");
            this.code = code;
        }

        public String getO() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getO]");
            return o;
        }

        public void setO(String o) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setO]");
            this.o = o;
        }

        public String getStatus() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getStatus]");
            return status;
        }

        public void setStatus(String status) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setStatus]");
            this.status = status;
        }
    }

    /**
     * Value holder like URLResultInfo, except that c and v are int fields and the others are
     * strings.
     */
    public static class ResultInfo {
        private String code;
        private String p;
        private String message;
        private int c;
        private String o;
        private String status;
        private int v;

        public String getP() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getP]");
            return p;
        }

        public void setP(String p) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setP]");
            this.p = p;
        }

        public int getV() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getV]");
            return v;
        }

        public void setV(int v) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setV]");
            this.v = v;
        }

        public int getC() {
            LogUtils.loge(NativeHelper.get(1784),
                    "[PhotoTokenFragment.getC]");
            return c;
        }

        public void setC(int c) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setC]");
            this.c = c;
        }

        public String getMessage() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getMessage]");
            return message;
        }

        public void setMessage(String message) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setMessage]");
            this.message = message;
        }

        public String getCode() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getCode]");
            return code;
        }

        public void setCode(String code) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setCode]");
            this.code = code;
        }

        public String getO() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getO]");
            return o;
        }

        public void setO(String o) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setO]");
            this.o = o;
        }

        public String getStatus() {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.getStatus]");
            return status;
        }

        public void setStatus(String status) {
            LogUtils.loge(TAG,
                    "[PhotoTokenFragment.setStatus]");
            this.status = status;
        }
    }

    /**
     * drawer_layout is static, so this acts on the drawer found by the most recent initUI that got
     * that far. The null check covers calls made before any initUI has assigned it.
     */
    public static void hideDrawerLayout() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.hideDrawerLayout]");
        if (drawer_layout != null)
            drawer_layout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void onStart() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onStart]");
        super.onStart();

    }

    @Override
    public void onResume() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onResume]");
        super.onResume();
        // Sent on every resume, not only on the first one.
        final Intent progressintent = new Intent("STAR_TTOKENINFOFRAGMENT");
        mContext.sendBroadcast(progressintent);
        SharedPreferences sp = mActivity.getSharedPreferences("oPenScanSharedPreferences", Context.MODE_PRIVATE);
        // The flag is handled only while set. If reOPenScanSharedPreferences is also set, both
        // flags are cleared and the authorization button is clicked. Otherwise
        // oPenScanSharedPreferences is written back as true, so its stored value ends up
        // unchanged.
        if (sp.getBoolean("oPenScanSharedPreferences", false)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("oPenScanSharedPreferences", false);
            if (sp.getBoolean("reOPenScanSharedPreferences", false)) {
                editor.putBoolean("reOPenScanSharedPreferences", false);
                editor.commit();
                authorizationBut.performClick();
            } else {
                editor.putBoolean("oPenScanSharedPreferences", true);
                editor.commit();
            }
        }
    }

    @Override
    public void onPause() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onPause]");
        super.onPause();
        // redToast exists only when onCreate showed an expiry notice, so the null check covers
        // every other case.
        if (redToast != null)
            redToast.cancel();
    }

    @Override
    public void onStop() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onStop]");
        super.onStop();
    }

    /**
     * Builds the card face. It loads the card row, optionally loads a certificate key, then builds
     * views from the layout JSON. After that it sets visibility from function and wires the
     * drawer. Any failure returns early, and the later steps, including the drawer setup, are then
     * skipped.
     */
    public void initUI(View view) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.initUI]");
        SqlcipherDBOp db = null;
        Cursor cursor = null;
        try {
            db = SqlcipherDBOp.getInstance(mActivity.getApplicationContext());
            // The shared session password from the login screen must be set on the helper before
            // the query reads the table.
            db.mSecret = TextLoginActivity.mSysPwd;
            cursor = db.query("select * from Cards where column0=?",
                    new String[] {mUli});
            // Every row whose column0 equals mUli is visited. If several match, each later row
            // overwrites mCardAllInfo, sn and token, so the last row wins.
            while (cursor.moveToNext()) {
                TokenCardInfoBean cb = null;
                String json = cursor.getString(6);
                // Only values starting with "{" are parsed. Otherwise cb stays null, the fields
                // taken from the card JSON are skipped and keyIter is not set on token.
                if (json != null && json.startsWith("{")) {
                    cb = readCardBeanJson(json);
                    mCardAllInfo.setCb(cb);
                    mCardAllInfo.setCompany(cursor.getString(5));
                    mCardAllInfo.setUserid(cb.getUserid());
                    mCardAllInfo.setUsername(cb.getUsername());
                    mCardAllInfo.setExpiretime(cursor.getString(8));
                    mCardAllInfo.setStarttime(cb.getStart());
                    mCardAllInfo.setPhotoFrom(cb.getPhotoFrom());
                    // The interval goes through a string into a short. A non-numeric value or one
                    // above 32767 throws NumberFormatException. The catch below reports it as code
                    // 100011, which mHandler handles in its default branch, and initUI returns.
                    short max = Short.parseShort("" + cb.getTotp_time_interval());
                    mCardAllInfo.setMax(max);
                }
                sn = cursor.getString(1);
                mCardAllInfo.setSn(sn);
                mCardAllInfo.setPhoto(cursor.getBlob(cursor
                        .getColumnIndex("column16")));

                mCardAllInfo.setBG(cursor.getBlob(cursor
                        .getColumnIndex("column17")));
                // token receives the sn from column1 and the value in column4. getOTP passes
                // column4 as the encrypted seed.
                token.setColumn1(cursor.getString(1));
                token.setColumn4(cursor.getString(4));
                if (cb != null) {
                    token.setKeyIter(cb.getKeyIter());
                }
            }
        } catch (Exception e) {
            // On this early return the finally block still closes the cursor and the database.
            e.printStackTrace();
            AndroidUtility
                    .sendException(mHandler, handlerErrorImp, mActivity
                                    .getApplicationContext(), e,
                            "initUI", 100011);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // When the field is non-empty, the key is read from the app files directory plus "/" +
        // mUli + "/" + mReservedfield, using the "publickey" entry of the returned map. Otherwise
        // the static mCertkey is cleared, so an older card's key does not carry over.
        if (mReservedfield != null && !mReservedfield.equals("")) { // certificate
            String filePath = this.mActivity.getApplicationContext().getFilesDir()
                    .getAbsolutePath() + "/"
                    + mUli + "/" + mReservedfield;
            Map temp = Read_cert(filePath);
            PublicKey publickey = (PublicKey) temp.get("publickey");
            mCertkey = publickey;
        } else {
            mCertkey = null;
        }

        try {
            // Column 5, stored through setCompany, holds the layout JSON. When it is empty, initUI
            // returns before building views, setting up the drawer or starting the refresh task.
            if (!StringUtils.isEmpty((mCardAllInfo.getCompany()))) {
                String mPwd = getOTP(token);
                // An empty OTP clears isHasOtp, so onCreateView does not post ProgressTask.
                if (mPwd == null || "".equals(mPwd)) {
                    isHasOtp = false;
                }

                String json = mCardAllInfo.getCompany();
                // The new format is built with ViewBuilder and scaled by customScan through
                // dip2px1. The legacy format is built with UIUtils and scaled by mScan through
                // dip2px.
                if (isNewJsonCard(json)) {
                    InitViewMap initViewMap = new InitViewMap();
                    HashMap<String, ViewEntry> hashMap = initViewMap.initViewMap(json);
                    ViewEntry entry = hashMap.get("item1");
                    // Up to 200 passes adjust customScan until item1's pixel width falls between
                    // 80% and 90% of the screen width. A ratio of 1.3 divides the scale by 1.2, a
                    // ratio of 0.95 divides it by 1.05 and a ratio of 0.5 multiplies it by 1.05. A
                    // ratio of exactly 0.9 takes the multiplying branch.
                    for (int i = 0; i < 200; i++) {
                        int min = dip2px1(Integer.toString(entry.w));
                        double a = (double) min / metric.widthPixels;

                        if (a >= 0.8 && a < 0.9) {
                            break;
                        } else if (a > 0.9) {
                            if (a >= 1.2) {
                                customScan = customScan / 1.2;
                            } else {
                                customScan = customScan / 1.05;
                            }

                            int w = dip2px1(Integer.toString(entry.w));
                        } else {
                            customScan = customScan * 1.05;

                            int w = dip2px1(Integer.toString(entry.w));
                        }
                    }
                    // Old children are cleared so that a repeated initUI does not stack a second
                    // set of item views.
                    mMainlayout.removeAllViews();

                    float dm = getResources().getDisplayMetrics().density;
                    WindowManager wm = (WindowManager) mActivity
                            .getSystemService(Context.WINDOW_SERVICE);
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    // The scale is then stretched by the screen width over item1's pixel width.
                    // For example, a 1080-pixel screen and a 918-pixel item multiply customScan by
                    // about 1.176.
                    customScan = customScan * ((double) screenWidth / dip2px1(Double.toString(entry.w)));

                    // Sized from item1's w and h, using the customScan value just stretched.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            dip2px1(Double.toString(entry.w)), dip2px1(Double.toString(entry.h)));

                    mMainlayout.setLayoutParams(params);
                    ViewBuilder viewBuilder = new ViewBuilder(mContext, token, mMainlayout,
                            mCardAllInfo, customScan);
                    // Each entry is converted with the final customScan and then added. HashMap
                    // iteration order is unspecified, so items are added in no fixed order.
                    for (ViewEntry entryController : hashMap.values()) {
                        entryController.parseViewEntryToViewProp(mContext, customScan, entryController);
                        LogUtils.loge("VirtualCardActivity", "" + entryController);
                        viewBuilder.addItemView(entryController);
                    }
                    viewBuilder.setOnImageChangeClickListener(new ViewBuilder.OnImageChangeClick() {

                        @Override
                        public void onClick(View v) {
                            LogUtils.loge(NativeHelper.get(1100),
                                    "[PhotoTokenFragment.onClick]");
                            // A photoFrom of "1" locks the picture. Otherwise the picker opens,
                            // and the clicked view is remembered so onActivityResult knows which
                            // ImageView to update.
                            if (!"1".equals(mCardAllInfo.getPhotoFrom())) {
                                pickOrTakePicture(REQUEST_PHOTO);
                                photoView = (ImageView) v;
                            }
                        }

                    });

                } else {
                    // Legacy layout: flexjson builds a map from item names to JSONItem values.
                    Map<String, JSONItem> map = new JSONDeserializer<HashMap<String, JSONItem>>()
                            .use("values", JSONItem.class)
                            .deserialize(json);
                    JSONItem entry = map.get("item1");
                    // Same 80% to 90% search as the new format, but it changes the static mScan.
                    // No final stretch to the screen width follows in this branch.
                    for (int i = 0; i < 200; i++) {
                        double a = (double) (dip2px(entry.getW())) / metric.widthPixels;
                        if (a >= 0.8 && a < 0.9) {
                            break;
                        } else if (a > 0.9) {
                            if (a >= 1.2) {
                                mScan = mScan / 1.2;
                            } else {
                                mScan = mScan / 1.05;
                            }

                            int w = dip2px(entry.getW());
                        } else {
                            mScan = mScan * 1.05;

                            int w = dip2px(entry.getW());
                        }
                    }
                    mMainlayout.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            dip2px(entry.getW()), dip2px(entry.getH()));

                    mMainlayout.setLayoutParams(params);
                    // UIUtils receives the current template type and QR size. Its updated values
                    // are copied back into this fragment below.
                    uiUtils = new UIUtils(mScan, token, mActivity, mMainlayout, mCardAllInfo,
                            mTemptype, mQrw, mQrh);
                    for (JSONItem entryController : map.values()) {
                        ViewPropBean vpb = new ViewPropBean();
                        vpb.parseJSONItemToViewProp(mContext, mScan, entryController);
                        uiUtils.addView(vpb);
                    }
                    uiUtils.setOnImageChangeClickListener(new UIUtils.OnImageChangeClick() {

                        @Override
                        public void onClick(View v) {
                            LogUtils.loge(NativeHelper.get(1076),
                                    "[PhotoTokenFragment.onClick]");
                            if (!"1".equals(mCardAllInfo.getPhotoFrom())) {
                                pickOrTakePicture(REQUEST_PHOTO);
                                photoView = (ImageView) v;
                            }
                        }

                    });
                    // The progress bar, template type, QR ImageView and QR size are copied out
                    // because runnable uses them on every tick.
                    mPB = uiUtils.mPB;
                    mTemptype = uiUtils.mTemptype;
                    mImvqr = uiUtils.mImvqr;
                    mQrw = uiUtils.mQrw;
                    mQrh = uiUtils.mQrh;
                    // Removing before posting keeps a repeated initUI from starting a second
                    // once-per-second chain.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, TIME);

                }

                // If function contains any of "2", "3", "5" or "6", the navigation bar's right
                // layout is shown. "5" also sets headRightype to 1.
                if (function != null) {
                    if (function.contains("3") || function.contains("2") ||
                            function.contains("6") || function.contains("5")) {
                        mNB.getRightLayout().setVisibility(View.VISIBLE);
                        if (function.contains("5")) {
                            headRightype = 1;
                        }
                    }
                }
            } else {
                return;
            }
        } catch (Exception e) {
            // Any failure while building views logs the layout JSON and returns before the drawer
            // setup. The finally block logs the JSON on every path.
            e.printStackTrace();
            AndroidUtility.writeLog(PhotoTokenFragment.class.getSimpleName(),
                    mCardAllInfo.getCompany());
            return;
        } finally {
            AndroidUtility.writeLog(PhotoTokenFragment.class.getSimpleName(),
                    "mCompany:" + mCardAllInfo.getCompany());
        }

        // Reached only after a successful build. This assignment is what hideDrawerLayout and
        // setHead's drawer button rely on.
        drawer_layout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawer_layout.setOnClickListener(this);
        lv_tokeninfo_settting = (ListView) view
                .findViewById(R.id.lv_tokeninfo_settting);
        layout_delete_token = (RelativeLayout) view
                .findViewById(R.id.layout_delete_token);
        layout_delete_token.setOnClickListener(this);

        // The drawer list gets its single re-authentication item only when reaurl contains "http".
        // Otherwise the list stays without an adapter.
        if (reaurl != null && reaurl.contains("http")) {
            String[] listString = new String[] {
                    getString(R.string.reauthen)
            };
            ArrayAdapter<String> aa = new ArrayAdapter<String>(BaseFragment.mContext,
                    R.layout.is_item_listview, R.id.tv_items, listString);
            lv_tokeninfo_settting.setAdapter(aa);
            lv_tokeninfo_settting.setOnItemClickListener(mItemClickListener);
        }
    }

    /**
     * Asks for confirmation first. OK deletes the row keyed by index, the "index" value from the
     * arguments map, and Cancel only closes the dialog.
     */
    public void deleteCard(String title, String msg) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.deleteCard]");
        Dialog dialog = new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                LogUtils.loge(NativeHelper.get(1085),
                                        "[PhotoTokenFragment.onClick]");
                                delcard(index);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                LogUtils.loge(NativeHelper.get(2032),
                                        "[PhotoTokenFragment.onClick]");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                            }
                        })
                .show();
        dialog.setCancelable(true);
    }

    private ListView lv_tokeninfo_settting;
    private RelativeLayout layout_delete_token;
    private static DrawerLayout drawer_layout;

    /**
     * Deletes the Cards rows whose column0 equals index2. It then sends the user-data-change
     * action and START_USERLISTACTIVITY, and this fragment's own receiver handles the latter by
     * finishing the activity.
     */
    private void delcard(String index2) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.delcard]");
        SqlcipherDBOp db = null;
        try {
            db = SqlcipherDBOp.getInstance(getActivity()
                    .getApplicationContext());
            if (db != null) {

                db.delete("Cards", "column0=?", new String[] {index2});
                db.close();

                getActivity().sendBroadcast(new Intent("com.galtenex.calnoro.UserDataChange"));
                getActivity().sendBroadcast(new Intent("START_USERLISTACTIVITY"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Base receiver. It shows the progress dialog when the action is a key in tmpMap and the
     * intent carries mBool set to true.
     */
    public class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(NativeHelper.get(1689),
                    "[PhotoTokenFragment.onReceive]");
            if (intent != null) {
                if (tmpMap.containsKey(intent.getAction())) {
                    if (intent.getBooleanExtra("mBool", false)) {
                        showProgressDialog();
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * 当前json是否是新格式
     */
    private boolean isNewJsonCard(String json) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.isNewJsonCard]");
        // The first item that has a "type" key decides the result. {"item1":{"type":3}} gives true
        // and {"item1":{"type":"text"}} gives false. It also returns false when no item has a
        // "type" key, or when any value before the deciding one is not a JSON object.
        try {
            JSONObject jo = new JSONObject(json);
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                // get the view item
                String itemName = iterator.next();
                // get view item json string
                String viewJSON = jo.getString(itemName);
                JSONObject jsonObject = new JSONObject(viewJSON);
                if (jsonObject.has("type")) {
                    if (jsonObject.get("type") instanceof Integer) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Legacy-layout conversion using the static mScan. AndroidUtility.dip2px does the actual
     * calculation.
     */
    public int dip2px(String sdip) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.dip2px]");
        return AndroidUtility.dip2px(mContext, sdip, mScan);
    }

    /**
     * New-layout conversion, the same helper but with the static customScan.
     */
    public int dip2px1(String sdip) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.dip2px1]");
        return AndroidUtility.dip2px(mContext, sdip, customScan);
    }

    private void showRemindDialog(Context context, String msg) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.showRemindDialog]");
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Message);
        builder.setMessage(msg);
        // A null listener still closes the dialog when OK is pressed.
        builder.setPositiveButton(R.string.OK, null);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtils.loge(NativeHelper.get(2009),
                        "[PhotoTokenFragment.onDismiss]");
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void registerReceiver() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.registerReceiver]");
        // These actions are handled by the anonymous onReceive in mBroadcast.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering them, and onDestroy must
        // unregister the receiver because it is tied to mActivity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtenex.calnoro.SCAN_SUCCESS");
        filter.addAction("showprogreszsToReAuthen");
        filter.addAction("START_USERLISTACTIVITY");
        filter.addAction("TRANSACTIONCON_SUCCESSFUL");
        ContextCompat.registerReceiver(mActivity, mBroadcast, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.unregisterReceiver]");
        if (mBroadcast != null) {
            mActivity.unregisterReceiver(mBroadcast);
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            LogUtils.loge(NativeHelper.get(1044),
                    "[PhotoTokenFragment.onItemClick]");

            // The tapped row's text is compared with the re-authentication label. When it matches,
            // the drawer is closed on the UI thread and showprogreszsToReAuthen is broadcast for
            // this fragment's receiver to handle.
            ListView mListView = (ListView) parent;
            View v = mListView.getChildAt(position);

            TextView tv = (TextView) v.findViewById(R.id.tv_items);
            if (getString(R.string.reauthen).toString()
                    .equals(tv.getText().toString())) {
                new Thread(new Runnable() {
                    public void run() {
                        LogUtils.loge(NativeHelper.get(1215),
                                "[PhotoTokenFragment.run]");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.loge(NativeHelper.get(662),
                                        "[PhotoTokenFragment.run]");
                                hideDrawerLayout();
                            }
                        });
                    }
                }).start();
                Intent intent = new Intent("showprogreszsToReAuthen");
                mContext.sendBroadcast(intent);
            }
        }
    };

    /**
     * Does nothing before mNB is found. A missing "cardtitle" key shows the text "null", because
     * the value is concatenated into a string.
     */
    public void setHead() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.setHead]");
        if (mNB == null) {
            return;
        }
        String title = "" + map.get("cardtitle");
        mNB.setBarTitle(title);
        mNB.setImageRightLayout(R.drawable.ic_right_menu);

        mNB.setImageLeftLayout(R.drawable.ic_left_red_arrow);

        NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {

            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.get(2020),
                        "[PhotoTokenFragment.OnNavigationButtonClick]");
                // Button 0 finishes the host activity and button 1 opens the right-hand drawer set
                // up in initUI.
                switch (which) {
                case 0:
                    getActivity().finish();
                    break;
                case 1:
                    drawer_layout.openDrawer(Gravity.RIGHT);
                    break;
                }
            }
        };
        mNB.setNavigationBarListener(mNavigationBarListener);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.get(1048),
                    "[PhotoTokenFragment.handleMessage]");
            super.handleMessage(msg);
            // Maps error codes to log messages. 100001 and 100017 use ErrorInfo text when present,
            // and the other codes use fixed strings. Every branch dismisses mPD, including the
            // default branch, which also handles 100011 from sendException.
            switch (msg.what) {
            case 100001:
                if (msg.obj instanceof ErrorInfo) {
                    String errorInfo = ((ErrorInfo) msg.obj).getErrorInfo();
                    AndroidUtility.writeLog(mContext, msg, errorInfo);
                } else {
                    AndroidUtility.writeLog(mContext, msg,
                            R.string.PARAMETER_NULL_ERROR);
                }
                hiddleProgressDialog(mPD);
                break;
            case 100010:
                AndroidUtility.writeLog(mContext, msg, R.string.RQ_FORMATTER_ERROR);
                hiddleProgressDialog(mPD);
                break;
            case 100014:
                AndroidUtility.writeLog(mContext, msg, R.string.FORMATTER_ERROR);
                hiddleProgressDialog(mPD);
                break;
            case 100002:
                AndroidUtility.writeLog(mContext, msg, R.string.DECRYPT_ERROR);
                hiddleProgressDialog(mPD);
                break;
            case 100013:
                AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                hiddleProgressDialog(mPD);
                break;
            case 100008:
                // Code 100008 with connectivity is logged as a server error. Without connectivity,
                // the system settings are opened instead.
                if (AndroidUtility.coninternet(mContext)) {
                    AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                } else {
                    AndroidUtility.startSetting(mActivity);
                }
                hiddleProgressDialog(mPD);
                break;
            case 100017:
                if (msg.obj != null && msg.obj instanceof ErrorInfo) {
                    ErrorInfo eInfo = (ErrorInfo) msg.obj;
                    Toast.makeText(mContext, eInfo.getErrorInfo(), Toast.LENGTH_LONG)
                            .show();
                }
                hiddleProgressDialog(mPD);
                break;

            default:
                if (msg.obj instanceof ErrorInfo) {
                    AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
                }
                hiddleProgressDialog(mPD);
                break;
            }
        }
    };

    private void showProgressDialog() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.showProgressDialog]");
        // A new dialog is built on every call and replaces whatever mPD held, which mHandler's
        // branches then dismiss.
        mPD = new ProgressDialog(mActivity);
        mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置样式为圆形样式
        mPD.setTitle(null);
        mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
        mPD.setCanceledOnTouchOutside(false);
        AndroidUtility.logError("mPDscan", "====scanlogin.show====");
        mPD.show();
    }

    /**
     * Looks only at column2 of the first row for mUli, because the loop breaks after one row. It
     * returns true when that value starts with "{" and false for an empty result, another value or
     * a failure.
     */
    public boolean isCustomStyle(String json) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.isCustomStyle]");
        SqlcipherDBOp db = null;
        Cursor cursor = null;
        try {
            // With no session password, the login screen is started but the query still runs. A
            // failure there is reported as code 100011 and the method returns false.
            if (TextLoginActivity.mSysPwd == null) {
                ActivityUtils.startLogin(mActivity);
            }
            db = SqlcipherDBOp.getInstance(mActivity.getApplicationContext());
            db.mSecret = TextLoginActivity.mSysPwd;
            cursor = db.query("select column2 from Cards where column0=?",
                    new String[] {mUli});
            while (cursor.moveToNext()) {
                String jsonCard = cursor.getString(0);
                if (jsonCard != null && jsonCard.startsWith("{")) {
                    return true;
                }
                break;
            }
        } catch (Exception e) {
            AndroidUtility.sendException(mHandler, handlerErrorImp,
                    mActivity.getApplicationContext(), e, "isCustomStyle", 100011);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout_bottom = (RelativeLayout) getActivity().findViewById(R.id.layout_bottom);
        // getArguments() is read without a null check, so this fragment must always be given
        // arguments.
        boolean showEndToast = getArguments().getBoolean("showEndToast", false);
        long endTime = getArguments().getLong("endTime", 0);
        if (showEndToast) {
            if (layout_bottom == null)
                return;

            // The warning window is 5 days, which is 432,000,000 ms. An endTime of now plus 2 days
            // shows the expiry notice, and the default endTime of 0 makes remainTime negative,
            // which shows the expired notice.
            long remainTime = endTime - System.currentTimeMillis();
            if (remainTime < 5 * 24 * 60 * 60 * 1000L && remainTime > 0) {
                redToast = new RedToast(getContext(),
                        getString(R.string.expirenotice), layout_bottom);
                redToast.show(1);
            } else if (remainTime <= 0) {
                redToast = new RedToast(getContext(),
                        getString(R.string.token_expired), layout_bottom);
                redToast.show(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onCreateView]");
        View view = inflater.inflate(R.layout.vcardlist_dynamic, container, false);
        // Guards against the inflated view already having a parent before it is returned.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Reset for each new view, because initUI may clear it when no OTP can be generated.
        isHasOtp = true;
        mActivity = getActivity();
        mContext = getActivity();
        registerReceiver();
        token = new FileBean();
        CharSequence cs = getArguments().getCharSequence("userlistindex");
        algorithmType = getArguments().getInt("algorithmType", 0);
        otpType = getArguments().getInt("otpType", 0);
        type = algorithmType;
        // The "map" argument must be a SerializableMap. If it is missing, this line throws a
        // NullPointerException.
        map = ((SerializableMap) getArguments().get("map")).getMap();
        // Concatenation turns a missing key into the string "null" and never into a null
        // reference.
        index = "" + map.get("index");
        FileBean bean = new FileBean();
        bean.setColumn1("" + map.get("column1"));
        bean.setColumn4("" + map.get("column4"));
        bean.setColumn5("" + map.get("column5"));
        bean.setKeyIter("" + map.get("keyIter"));
        // flexjson writes the four bean fields without their class property. The resulting string
        // goes into the re-authentication bundle.
        tokenstring = new JSONSerializer().exclude("*.class").deepSerialize(bean);
        if (cs != null) {
            mUli = cs.toString();
        }
        metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density; // 屏幕密度
        String json = new JSONSerializer().deepSerialize(metric);
        System.out.println(json);
        // Displays at least 640 pixels wide use widthPixels/640, so 1080x1920 gives 1.6875.
        // Narrower displays use (height/width)/1.5, so 480x800 gives about 1.111.
        double start = metric.widthPixels * 1.0 / 640;
        double end = (metric.heightPixels * 1.0 / (metric.widthPixels * 1.0)) / 1.5;
        if (start < 1) {
            mScan = end;
            customScan = end;
        } else {
            mScan = (metric.widthPixels * 1.0) / 640;
            customScan = (metric.widthPixels * 1.0) / 640;
        }

        AndroidUtility.writeLog(TAG,
                " mScan:   " + mScan);
        mMainlayout = (CardFrameLayout) view.findViewById(R.id.mainlayout);

        // Tapping the card toggles the navigation bar between visible and gone.
        mMainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                LogUtils.loge(NativeHelper.get(2022),
                        "[PhotoTokenFragment.onClick]");
                if (mNB != null) {
                    if (mNB.getVisibility() == View.GONE) {
                        mNB.setVisibility(View.VISIBLE);
                    } else {
                        mNB.setVisibility(View.GONE);
                    }
                }

            }

        });
        if (mBroadcast == null) {
            mBroadcast = new MyBroadcast();
        }

        handlerErrorImp = new HandlerErrorImp();
        mNB = (NavigationBar) view.findViewById(R.id.navigationBar1);

        if (getArguments() != null) {
            if (!getArguments().getBoolean("isShow", true)) {
                mBool = false;
            }
        }

        // Column6 is tried as JSON and its "reaUrl" field is kept. If parsing fails, the raw
        // column value stays, and a missing column gives "null".
        reaurl = "" + map.get("column6");

        try {
            JSONObject object = new JSONObject(reaurl);
            reaurl = object.getString("reaUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (reaurl != null) {
            LogUtils.loge(TAG, reaurl);
        }

        // initUI must run before setHead and the task start. It sets isHasOtp and the drawer used
        // by the navigation listener.
        initUI(view);
        setHead();
        if (isHasOtp) {
            mHandler.post(progressTask);
        }
        SharedPreferences sp = mActivity.getSharedPreferences("oPenScanSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Cleared each time the view is built, so onResume acts only after something else sets the
        // flag again.
        editor.putBoolean("oPenScanSharedPreferences", false);
        editor.commit();
        return view;
    }

    private void pickOrTakePicture(int request) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.pickOrTakePicture]");

        // Opens a chooser that offers the gallery and, as an extra option, the camera. The camera
        // writes into a new file in the cache directory, whose name comes from
        // ImageUtils.getHexRandomString(4) plus ".jpg".
        storeFolder = mActivity.getCacheDir();
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "");
        final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pickFile = new File(storeFolder, ImageUtils.getHexRandomString(4) + ".jpg");

        try {
            // Creation and permission failures are only logged. The intent is still sent with this
            // file as the camera output.
            if (!pickFile.createNewFile()) {
                LogUtils.loge(TAG, "fail to create new file");
            }
            if (!pickFile.setWritable(true, false)) {
                LogUtils.loge(TAG, "fail to set writable");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                .fromFile(pickFile));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[] {
                        takePhotoIntent
                });
        startActivityForResult(chooserIntent, request);
    }

    File storeFolder;
    File pickFile;
    ImageView photoView;

    protected String getOTP(FileBean token) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.getOTP]");
        String mPwd = "";
        try {
            final String json = new JSONSerializer().exclude("*.class").deepSerialize(token);
            // The OTP comes from the encrypted seed in column4, the app key, the Android ID, the
            // keyIter count and otpType, as TOTP with AES256. A keyIter of "null", for example
            // when no card JSON was parsed, fails to parse, and the method then returns "".
            mPwd = YESsafeTokenSDK.generateOTPByEncryptSeed(token.getColumn4(),
                    AndroidUtility.getKey(mActivity), AndroidUtility.getAndroidId(mActivity),
                    Integer.parseInt("" + token.getKeyIter()), Constants.AES256, "", "TOTP",
                    otpType, false);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getLocalizedMessage() != null) {
                LogUtils.loge("LOGTAG_NO_VALUE_FOR_TOTP_6977",
                        e.getLocalizedMessage());
            }
        }
        return mPwd;
    }

    public void showToast(String str) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.showToast]");
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    public void showToast(int strId) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.showToast]");
        Toast.makeText(mContext, strId, Toast.LENGTH_LONG).show();
    }

    private Map Read_cert(String input) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.Read_cert]");
        return AndroidUtility.read_cert(input, mActivity.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onDestroy]");
        // Both repeating chains are removed first, so neither posts again after the fragment is
        // gone.
        mHandler.removeCallbacks(progressTask);
        handler.removeCallbacks(runnable);
        if (mBroadcast != null) {
            unregisterReceiver();
        }
        SharedPreferences sp = mActivity.getSharedPreferences("oPenScanSharedPreferences", Context.MODE_PRIVATE);
        // The re-open flag is cleared so that a later onResume of a new instance does not click
        // the authorization button.
        sp.edit().putBoolean("reOPenScanSharedPreferences", false).commit();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onActivityResult]");
        if (requestCode == REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery pick returns its URI in data. A camera capture returns none, and the
                // method falls back to the file created in pickOrTakePicture.
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                if (uri == null) {
                    uri = Uri.fromFile(pickFile);
                }
                if (uri != null && photoView != null) {

                    Bitmap bitmap = null;
                    SqlcipherDBOp db = null;
                    try {
                        // The image is decoded with ImageUtils.decodeSampledBitmapFromUri, passing
                        // 320 and 100. The EXIF rotation is always read from pickFile.
                        // Orientations other than the three rotations handled below leave rotate
                        // at 0.
                        bitmap = ImageUtils.decodeSampledBitmapFromUri(mActivity
                                .getContentResolver(), uri, 320, 100);
                        ExifInterface exif = null;
                        int rotate = 0;
                        try {
                            exif = new ExifInterface(pickFile.toString());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (exif != null) {
                            // 读取图片中相机方向信息
                            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            switch (ori) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotate = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotate = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotate = 270;
                                    break;
                                case ExifInterface.ORIENTATION_NORMAL:
                                    rotate = 1;
                                    break;
                            }
                        }
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect. The resulting
                        // bytes replace column16 of the row whose column1 equals the card's sn.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] photo = baos.toByteArray();

                        db = SqlcipherDBOp
                                .getInstance(mActivity);
                        db.mSecret = TextLoginActivity.mSysPwd;
                        ContentValues values = new ContentValues();
                        values.put("column16", photo);
                        sn = mCardAllInfo.getSn();

                        // With no sn, the new picture is still shown but not saved.
                        if (sn != null && !"".equals(sn)) {
                            LogUtils.loge("sn:",
                                    sn);
                            db.update("Cards", values, "column1=?",
                                    new String[] {sn});
                        }
                        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                        photoView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(
                                mActivity).setTitle(R.string.Message)
                                .setMessage("upload failed!")
                                .setPositiveButton(R.string.OK, null).create()
                                .show();
                    } finally {
                        if (db != null)
                            db.close();
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on handler every TIME ms from the legacy layout path. It posts its next run before
     * doing any work, so an exception or the uiUtils null return later in the same run does not
     * stop the chain.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.loge(NativeHelper.get(1032),
                    "[PhotoTokenFragment.run]");
            try {
                final String mPwd = getOTP(token);
                handler.postDelayed(this, TIME);
                if (mTemptype.equals("QRCODE")) {
                    String userid = mCardAllInfo.getUserid();
                    // If the user id contains ";", its last character is removed. For example,
                    // "u1;" becomes "u1". The QR code then encodes userid + "|" + OTP.
                    if (userid != null && userid.contains(";")) {
                        userid = userid.substring(0, userid.length() - 1);
                    }
                    if (uiUtils == null) {
                        return;
                    }
                    Bitmap qrcode = uiUtils.Create2DCode(userid + "|"
                            + mPwd);
                    mImvqr.setImageBitmap(null);
                    mImvqr.setImageBitmap(qrcode);
                }
                int max = mCardAllInfo
                        .getMax()
                        .shortValue();

                // Seconds within the minute, folded into the period. With max 30, second 47
                // becomes 17; with max 20, second 47 becomes 7.
                int current = Calendar.getInstance().get(Calendar.SECOND);
                if (current >= max) {
                    // For a period of zero or less, current is always at least max, and it becomes
                    // current - max. For example, second 47 with max 0 stays 47.
                    current = max > 0 ? current % max : current - max;
                }
                mPB.setOtp(mPwd);
                mPB.setProgress(current);
                // The bar turns red in the last five steps of the period. With max 30, current
                // values 25 to 29 are red.
                if (current > max - 6) {
                    mPB.setProgressDrawable(getResources()
                            .getDrawable(R.drawable.progressbar_red));
                } else {
                    mPB.setProgressDrawable(getResources()
                            .getDrawable(R.drawable.progressbar));
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Toggles the navigation bar only between VISIBLE and GONE. An INVISIBLE bar is left as it is.
     */
    private View.OnClickListener otpViewlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.loge(NativeHelper.get(1095),
                    "[PhotoTokenFragment.onClick]");
            int visibility = mNB.getVisibility();
            AndroidUtility.logError("mNB.getVisibility()",
                    String.valueOf(visibility));
            if (visibility == View.VISIBLE) {
                mNB.setVisibility(View.GONE);
            } else if (visibility == View.GONE) {
                mNB.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Opens the portrait capture screen with request code 1 and the challenge prompt as its "msg"
     * extra.
     */
    private View.OnClickListener challeangelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.loge(NativeHelper.get(1092),
                    "[PhotoTokenFragment.onClick]");
            Bundle bundle = new Bundle();
            bundle.putString("msg", getResources().getString(R.string.challenge_otp));
            ActivityUtils.startCaptureActivityPortrait(mActivity, 1, bundle);
        }
    };

    /**
     * Period of the OTP refresh, in milliseconds.
     */
    private int TIME = 1000;

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG,
                "[PhotoTokenFragment.onClick]");
        // Only the delete row is handled here. Other views that route clicks to this listener,
        // such as the drawer, fall through with no effect.
        switch (v.getId()) {
        case R.id.layout_delete_token:
            deleteCard(getString(R.string.Message),
                    getString(R.string.isdel));
            break;
        default:
            break;
        }
    }

    /**
     * Shared with UIUtils: the values are passed into its constructor in initUI and copied back
     * after the views are built.
     */
    Integer mQrw = 0, mQrh = 0;
    ImageView mImvqr;
    String mTemptype = "";
    NavigationBar mNB;
    CardFrameLayout mMainlayout;
    /**
     * Keys are the broadcast actions for which MyBroadcast.onReceive may show the progress dialog.
     */
    HashMap<String, Object> tmpMap = new HashMap<String, Object>();
    TokenProgress mPB;
    /**
     * Shared by the receiver, showProgressDialog and every mHandler branch. Each of them may
     * replace or dismiss it.
     */
    ProgressDialog mPD;
    UIUtils uiUtils = null;

}
