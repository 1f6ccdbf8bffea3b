/*
 * Shows the result of a light-authentication login request. onCreateView copies the OCRA, serial
 * and raw-result arguments into a CardInfoLogin, then parses the "result" argument as JSON into a
 * ResultInfoBean. Status "1" shows the success icon and any other status shows the failure icon.
 * If parsing fails, a raw "0" counts as success and anything else counts as failure. A receiver
 * registered in onCreateView and unregistered in onDestroy can open a loading dialog, and the
 * Handler turns error codes into log messages and dismisses that dialog. Each view creation also
 * stores false under the "oPenScanSharedPreferences" preference key.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONDeserializer;

import java.util.HashMap;

import app.strings.NativeHelper;

/**
 * 【模块】
 * 轻认证操作的结果页面
 *
 */
public class EasyLoginResultFragment extends BaseFragment {

    public static final String TAG = "EasyLoginResultFr";

    /**
     * Cleared only when the "isShow" argument is explicitly false; it defaults to true.
     */
    boolean mBool = true;

    ProgressDialog mPD;

    OparationInfoBean mOparation = null;

    NavigationBar navigationBar;
    TextView mTvMessage;

    /**
     * All three action fields start with the same native string and are overwritten only where
     * arguments supply them.
     */
    String action = NativeHelper.getString(2004), action_time = NativeHelper.getString(2004), action_user = NativeHelper.getString(2004);
    int type = 0;
    String sn = NativeHelper.getString(2004);

    Button mBtnTransFerScan;

    String function, userid;
    private Context mContext;

    public String mTraurl;
    String mHttpLoginUrl = NativeHelper.getString(2004);
    String mLoginXmlrpcUrl = NativeHelper.getString(2004);

    /**
     * Null-safe and idempotent, so every Handler branch can call it even when no dialog was ever
     * created or the dialog is already closed.
     */
    public static void hiddleProgressDialog(ProgressDialog mProgressDialog) {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.hiddleProgressDialog]");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    int algorithm_type = 0;


    /**
     * Each known msg.what code writes its matching error string to the log through
     * AndroidUtility.writeLog, and every branch ends by hiding mPD.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            LogUtils.loge(NativeHelper.getString(686), "[EasyLoginResultFragment.handleMessage]");
            super.handleMessage(msg);

            switch (msg.what) {

                case 100013:
                    AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                    hiddleProgressDialog(mPD);
                    break;
                case 100002:
                    AndroidUtility.writeLog(mContext, msg, R.string.DECRYPT_ERROR);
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
                // A server error is logged only while a connection exists; offline, the dialog is
                // just hidden.
                case 100008:
                    if (AndroidUtility.coninternet(mContext)) {
                        AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
                    }
                    hiddleProgressDialog(mPD);
                    break;
                // This is the only code that shows a Toast, and only when obj is an ErrorInfo;
                // otherwise the dialog is hidden silently.
                case 100017:
                    if (msg.obj != null && msg.obj instanceof ErrorInfo) {
                        ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                        Toast.makeText(mContext, errorInfo.getErrorInfo(), Toast.LENGTH_LONG).show();
                    }
                    hiddleProgressDialog(mPD);
                    break;
                // This branch prefers the ErrorInfo's own text and falls back to the
                // parameter-null string resource.
                case 100001:
                    if (msg.obj instanceof ErrorInfo) {
                        ErrorInfo mErrorInfo = (ErrorInfo) msg.obj;
                        String errormsg = mErrorInfo.getErrorInfo();
                        AndroidUtility.writeLog(mContext, msg, errormsg);
                    } else {
                        AndroidUtility.writeLog(mContext, msg, R.string.PARAMETER_NULL_ERROR);
                    }
                    hiddleProgressDialog(mPD);
                    break;
                // Unknown codes log the ErrorInfo's toString through the context-free writeLog
                // overload; other payloads are not logged.
                default:
                    if (msg.obj instanceof ErrorInfo) {
                        AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
                    }
                    hiddleProgressDialog(mPD);
                    break;
            }
        }
    };

    /**
     * Extends CardInfo with four extra string fields, each starting with the same native string
     * until a setter replaces it; onCreateView sets httPres from the raw result.
     */
    public static class CardInfoLogin extends CardInfo {
        private String httPres = NativeHelper.getString(2357);

        private String traurl = NativeHelper.getString(2357);
        private String tempSessionid = NativeHelper.getString(2357);
        private String traotp = NativeHelper.getString(2357);

        public String getHttPres() {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.getHttPres]");
            return httPres;
        }

        public void setHttPres(String httPres) {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.setHttPres]");
            this.httPres = httPres;
        }

        public String getTraurl() {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.getTraurl]");
            return traurl;
        }

        public void setTraurl(String traurl) {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.setTraurl]");
            this.traurl = traurl;
        }

        public String getTempSessionid() {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.getTempSessionid]");
            return tempSessionid;
        }

        public void setTempSessionid(String tempSessionid) {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.setTempSessionid]");
            this.tempSessionid = tempSessionid;
        }

        public String getTraotp() {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.getTraotp]");
            return traotp;
        }

        public void setTraotp(String traotp) {
            LogUtils.loge("EasyLoginResultFr", "[EasyLoginResultFragment.setTraotp]");
            this.traotp = traotp;
        }

    }

    Object[] mTraparams = null;
    boolean menupush = false;

    HandlerErrorImp handlerErrorImp = null;

    /**
     * Keys are the broadcast actions that MyBroadcast reacts to; an action that is not a key here
     * is ignored.
     */
    HashMap<String, Object> tmpMap = new HashMap<String, Object>();

    private CardInfoLogin mCardInfo = new CardInfoLogin();

    /**
     * 注册广播
     */
    private void registerReceiver() {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.registerReceiver]");
        IntentFilter mFilter = new IntentFilter();
        // Only this single action reaches MyBroadcast.
        mFilter.addAction("com.galtenex.calnoro.DUAL_CHANNEL_SUCCESS");
        this.getActivity().registerReceiver(mBroadcast, mFilter);
    }

    /**
     * 取消注册广播
     */
    private void unregisterReceiver() {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.unregisterReceiver]");
        this.getActivity().unregisterReceiver(mBroadcast);
    }

    private MyBroadcast mBroadcast = new MyBroadcast();

    TextView mAuth;
    ImageView mIvScanLoginRes;

    @Override
    public void onDestroy() {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.onDestroy]");
        super.onDestroy();
        // Pairs with the registration in onCreateView, which relies on getActivity() still
        // returning the host activity at this point.
        if (mBroadcast != null)
            unregisterReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.onCreate]");
        super.onCreate(savedInstanceState);
        LogUtils.logd(TAG, "onCreate------");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LogUtils.loge(TAG, "[EasyLoginResultFragment.onCreateView]");
        /**
         * 获取布局文件
         */
        View layoutView = inflater.inflate(R.layout.is_fragment_easy_login_result,
                container, false);


        mAuth = (TextView) layoutView.findViewById(R.id.transfertxt);
        mIvScanLoginRes = (ImageView) layoutView.findViewById(R.id.scanloginres);
        mBtnTransFerScan = (Button) layoutView.findViewById(R.id.transferscan);

        // Defaults to 0 when the argument is absent.
        algorithm_type = getArguments().getInt("algorithmType", 0);

        if (mBroadcast == null)
            mBroadcast = new MyBroadcast();
        registerReceiver();

        if (getArguments() != null) {
            if (!getArguments().getBoolean("isShow", true)) {
                mBool = false;
            }
            mOparation = getArguments().getParcelable("oparation");
        }
        handlerErrorImp = new HandlerErrorImp();

        // The same "result" key is read twice, once as a CharSequence for parsing and once as a
        // String.
        CharSequence httpresult = getArguments().getCharSequence("result");
        String scanresult = getArguments().getString("result");
        CharSequence ocrasuite = getArguments().getCharSequence("ocrasuite");
        CharSequence ocraseed = getArguments().getCharSequence("ocraseed");

        CharSequence ocrasn = getArguments().getCharSequence("ocrasn");
        CharSequence totpsn = getArguments().getCharSequence("totpsn");

        function = getArguments().getString("function");
        // A cast is used here, so it throws ClassCastException if "sn" holds a CharSequence that
        // is not a String.
        sn = (String) getArguments().getCharSequence("sn");
        action_user = getArguments().getString("action_user");
        userid = getArguments().getString("userid");

        // Only non-null arguments are copied, so absent values keep CardInfoLogin's defaults.
        if (ocrasuite != null) {
            mCardInfo.setOcrasuite(ocrasuite.toString());
        }
        if (ocraseed != null) {
            mCardInfo.setOcraseed(ocraseed.toString());
        }

        if (httpresult != null) {
            mCardInfo.setHttPres(httpresult.toString());
        }
        if (ocrasn != null) {
            mCardInfo.setOcrasn(ocrasn.toString());
        }
        if (totpsn != null) {
            mCardInfo.setTotpsn(totpsn.toString());
        }

        // If deserialization throws, the catch decides from the raw text. "0" is a success and any
        // other text a failure. A null result makes toString throw here and also ends in failure.
        try {
            JSONDeserializer<ResultInfoBean> json = new JSONDeserializer<ResultInfoBean>();
            ResultInfoBean mResultInfoBean = json.deserialize(httpresult.toString(), ResultInfoBean.class);
            // The status is compared as the string "1". Any other value, including null, hides the
            // button and turns the message red.
            if ("1".equals(mResultInfoBean.getStatus())) {
                mIvScanLoginRes.setImageResource(R.drawable.dualsuccess);
            } else {
                mIvScanLoginRes.setImageResource(R.drawable.cross);
                mBtnTransFerScan.setVisibility(View.GONE);
                mAuth.setTextColor(getResources().getColor(R.color.red));
            }
            mAuth.setText(mResultInfoBean.getMessage());
        } catch (Exception e1) {
            // Any exception from the try block leads here, including one thrown after the success
            // icon was already set.
            if (httpresult != null) {
                if ("0".equals(httpresult.toString())) {
                    mIvScanLoginRes.setImageResource(R.drawable.dualsuccess);
                    mAuth.setText(R.string.login_successful);
                } else {
                    mIvScanLoginRes.setImageResource(R.drawable.cross);
                    mBtnTransFerScan.setVisibility(View.GONE);
                    mAuth.setTextColor(getResources().getColor(R.color.red));
                    mAuth.setText(R.string.login_fail);
                }
            } else {
                mIvScanLoginRes.setImageResource(R.drawable.cross);
                mBtnTransFerScan.setVisibility(View.GONE);
                mAuth.setTextColor(getResources().getColor(R.color.red));
                mAuth.setText(R.string.login_fail);
                e1.printStackTrace();
            }
        }

        mBtnTransFerScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.loge(NativeHelper.getString(682), "[EasyLoginResultFragment.onClick]");
                // Nothing further happens when there is no active network, apart from the log
                // written by coninternet.
                if (coninternet()) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("msg", getResources().getString(
                            R.string.transferscan));
                }
            }
        });
        // The button and the extra message view are hidden here whatever the result above was.
        mBtnTransFerScan.setVisibility(View.GONE);
        mTvMessage = (TextView) layoutView.findViewById(R.id.scanloginresmessage);
        mTvMessage.setVisibility(View.GONE);
        // 设置标题栏
        setHead(layoutView);

        // commit() writes synchronously before the view is returned.
        SharedPreferences.Editor mEditor = this.getActivity().getSharedPreferences("oPenScanSharedPreferences", Context.MODE_PRIVATE).edit();
        mEditor.putBoolean("oPenScanSharedPreferences", false);
        mEditor.commit();
        return layoutView;
    }

    /**
     * A missing or wrong navigation bar is logged through writeLog instead of crashing view
     * creation.
     */
    public void setHead(View layoutView) {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.setHead]");
        try {
            // 隐藏左右返回页面的布局
            navigationBar = (NavigationBar) layoutView.findViewById(R.id.navigationBar1);
            navigationBar.getLeftLayout().setVisibility(View.GONE);
            navigationBar.getRightLayout().setVisibility(View.GONE);
        } catch (Exception e) {
            AndroidUtility.writeLog(this.getActivity().getApplicationContext(), e.getLocalizedMessage());
        }

    }


    public class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(NativeHelper.getString(953), "[EasyLoginResultFragment.onReceive]");
            // The dialog opens only for a non-null intent whose action is a key in tmpMap and
            // whose "mBool" extra is true; the extra defaults to false.
            if (intent!=null&&tmpMap.containsKey(intent.getAction())&&intent.getBooleanExtra("mBool", false)) {
                mPD = new ProgressDialog(getActivity());
                mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mPD.setTitle(null);
                mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
                mPD.setCanceledOnTouchOutside(false);
                AndroidUtility.logError("mPDscan", "====scanlogin.show====");
                mPD.show();

            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself available; otherwise it
     * logs the coninternet string and returns false.
     */
    private boolean coninternet() {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.coninternet]");
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        AndroidUtility.writeLog(getActivity().getApplicationContext(), R.string.coninternet);
        return false;
    }

    /**
     * The dialog setup matches the one in MyBroadcast. A new dialog replaces mPD, so only the
     * newest one can be hidden by hiddleProgressDialog.
     */
    private void showProgressDialog() {
        LogUtils.loge(TAG, "[EasyLoginResultFragment.showProgressDialog]");
        mPD = new ProgressDialog(getActivity());
        mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPD.setTitle(null);
        mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
        mPD.setCanceledOnTouchOutside(false);
        AndroidUtility.logError("mPDscan", "====scanlogin.show====");
        mPD.show();
    }


}
