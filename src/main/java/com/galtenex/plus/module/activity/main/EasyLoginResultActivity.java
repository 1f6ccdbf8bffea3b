/*
 * Shows the outcome of an easy login on one screen. onCreate reads the result text and related
 * values from the launching intent and tries to parse the text as a ResultInfoBean. From that it
 * picks a success or failure icon, message and colour, and it falls back to comparing the raw text
 * when parsing fails. A broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, and an open-scan flag in shared preferences is set to false. mHandler maps numeric
 * error codes to logged or toasted messages; it and MyBroadcast share the progress dialog field
 * mPD.
 */
package com.galtenex.plus.module.activity.main;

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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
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
 * Shows the result of an easy login.
 * <p>
 *  功能：简易登录
 */
public class EasyLoginResultActivity extends BaseActivity {
	public static final String TAG = "EasyLoginResultAc";

	String function;

	Button mBtnTransFerScan;

	private Context mContext;
	ProgressDialog mPD;

	public String mTraurl;

	/**显示传输的结果*/
	TextView mAuth;

	ImageView mIvScanLoginRes;

	/**是否显示转身份转扫一扫*/
	boolean mBool = true;

	OparationInfoBean mOparation = null;

	NavigationBar nb;

	private MyBroadcast mBroadcast = new MyBroadcast();

	String action = NativeHelper.getString(838);

	String action_time = NativeHelper.getString(838);

	String action_user = NativeHelper.getString(838);

	int type = 0;

	String sn = NativeHelper.getString(838);

	String userid;

	int algorithm_type = 0;

	String mHttpLoginUrl = NativeHelper.getString(838);

	String mLoginXmlrpcUrl = NativeHelper.getString(838);

	Object[] mTraparams = null;

	boolean menupush = false;
	/** 接受错误码的工具 */
	HandlerErrorImp handlerErrorImp = null;

	/**
	 * Keys are the broadcast actions MyBroadcast reacts to; an intent whose action is not a key
	 * here is ignored even though the filter delivered it.
	 */
	HashMap<String, Object> tmpMap = new HashMap<String, Object>();

	/**
	 * Every branch ends by calling hiddleProgressDialog(mPD), so any handled code closes a showing
	 * spinner; the branches differ only in which message is written or shown.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			LogUtils.loge(NativeHelper.getString(489), "[EasyLoginResultActivity.handleMessage]");

			super.handleMessage(msg);
			switch (msg.what) {
			case 100008:
				// Code 100008 is reported as a server error only while AndroidUtility.coninternet
				// reports a connection; offline it just closes the dialog.
				if (AndroidUtility.coninternet(mContext)) {
					AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
				}
				hiddleProgressDialog(mPD);
				break;
			case 100001:
				// Uses the ErrorInfo text when one is attached and otherwise the parameter-null
				// string; a null obj also takes that second path because instanceof is false for
				// null.
				if (msg.obj instanceof ErrorInfo) {
					String errorInfo = ((ErrorInfo) msg.obj).getErrorInfo();
					AndroidUtility.writeLog(mContext, msg, errorInfo);
				} else {
					AndroidUtility.writeLog(mContext, msg, R.string.PARAMETER_NULL_ERROR);
				}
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
			case 100013:
				AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
				hiddleProgressDialog(mPD);
				break;
			case 100017:
				// Only this code shows the error text to the user as a long toast instead of
				// passing it to AndroidUtility.writeLog.
				if (msg.obj != null && msg.obj instanceof ErrorInfo) {
					ErrorInfo e = (ErrorInfo) msg.obj;
					Toast.makeText(mContext, e.getErrorInfo(), Toast.LENGTH_LONG).show();
				}
				hiddleProgressDialog(mPD);
				break;
			default:
				// Unknown codes are logged only when they carry an ErrorInfo; without one they
				// just close the dialog.
				if (msg.obj instanceof ErrorInfo) {
					ErrorInfo error = (ErrorInfo) msg.obj;

					AndroidUtility.writeLog(error.toString());
				}
				hiddleProgressDialog(mPD);
				break;
			}

		}
	};

	/**
	 * Static and accepts a null or already hidden dialog, so handler branches can call it on every
	 * message without checking whether a spinner was ever shown.
	 */
	static public void hiddleProgressDialog(ProgressDialog pd) {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.hiddleProgressDialog]");

		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Extends CardInfo with four extra string properties, each starting from the same NativeHelper
	 * string, and every accessor logs its call.
	 */
	public static class CardInfoLogin extends CardInfo {

		private String httPres = NativeHelper.getString(1259);
		private String traurl = NativeHelper.getString(1259);
		private String tempSessionid = NativeHelper.getString(1259);

		private String traotp = NativeHelper.getString(1259);

		public String getHttPres() {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.getHttPres]");

			return httPres;
		}

		public void setHttPres(String httPres) {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.setHttPres]");

			this.httPres = httPres;
		}

		public String getTraurl() {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.getTraurl]");

			return traurl;
		}

		public void setTraurl(String traurl) {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.setTraurl]");

			this.traurl = traurl;
		}

		public String getTempSessionid() {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.getTempSessionid]");

			return tempSessionid;
		}

		public void setTempSessionid(String tempSessionid) {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.setTempSessionid]");

			this.tempSessionid = tempSessionid;
		}

		public String getTraotp() {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.getTraotp]");

			return traotp;
		}

		public void setTraotp(String traotp) {
			LogUtils.loge(TAG, "[EasyLoginResultActivity.setTraotp]");

			this.traotp = traotp;
		}

	}

	@Override
	public void onDestroy() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.onDestroy]");

		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, which releases the receiver held by
		// this activity.
		if (mBroadcast != null) {
			unregisterReceiver();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.onCreate]");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_easy_login_result);

		mAuth = (TextView) findViewById(R.id.transfertxt);
		mIvScanLoginRes = (ImageView) findViewById(R.id.scanloginres);
		mBtnTransFerScan = (Button) findViewById(R.id.transferscan);
		// A missing algorithmType extra gives 0.
		algorithm_type = getIntent().getIntExtra("algorithmType", 0);

		if (mBroadcast == null) {

			mBroadcast = new MyBroadcast();
		}
		registerReceiver();

		if (getIntent() != null) {
			// isShow defaults to true, so only an explicit false clears mBool.
			if (getIntent().getBooleanExtra("isShow", true) == false) {
				mBool = false;
			}

			mOparation = (OparationInfoBean) getIntent().getParcelableExtra("oparation");

		}

		handlerErrorImp = new HandlerErrorImp();
		// This CharSequence read of the result extra is the value parsed below; if it is null,
		// strRe.toString() throws and control reaches the catch block's null branch.
		CharSequence strRe = getIntent().getCharSequenceExtra("result");

		String result = getIntent().getStringExtra("result");

		sn = (String) getIntent().getCharSequenceExtra("sn");

		action_user = getIntent().getStringExtra("action_user");

		userid = getIntent().getStringExtra("userid");

		try {
			JSONDeserializer<ResultInfoBean> mJsonSignRe;
			mJsonSignRe = new JSONDeserializer<ResultInfoBean>();
			// Any parse or conversion failure here falls through to the raw-text checks in the
			// catch block.
			ResultInfoBean rec = mJsonSignRe.deserialize(strRe.toString(), ResultInfoBean.class);

			// Status "1" means success; any other status, null included, shows the cross, hides
			// the transfer button and turns the text red. The bean's message is shown in both
			// cases.
			if ("1".equals(rec.getStatus())) {
				mIvScanLoginRes.setImageResource(R.drawable.dualsuccess);

			}
			else {
				mIvScanLoginRes.setImageResource(R.drawable.cross);
				mBtnTransFerScan.setVisibility(View.GONE);

				mAuth.setTextColor(getResources().getColor(R.color.red));

			}
			mAuth.setText(rec.getMessage());

		}
		catch (Exception e1) {
			if (strRe != null) {

				// Fallback for a plain-text result: exactly "0" counts as success and shows the
				// stock success string, while any other text, such as "1" or "error", shows the
				// failure state.
				if ("0".equals(strRe.toString())) {
					mIvScanLoginRes.setImageResource(R.drawable.dualsuccess);
					mAuth.setText(R.string.login_successful);

				}
				else {
					mIvScanLoginRes.setImageResource(R.drawable.cross);
					mBtnTransFerScan.setVisibility(View.GONE);
					mAuth.setTextColor(getResources().getColor(R.color.red));
					mAuth.setText(R.string.login_fail);

				}
			}
			else {
				mIvScanLoginRes.setImageResource(R.drawable.cross);
				mBtnTransFerScan.setVisibility(View.GONE);
				mAuth.setTextColor(getResources().getColor(R.color.red));
				mAuth.setText(R.string.login_fail);
				e1.printStackTrace();
			}
		}

		mBtnTransFerScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LogUtils.loge(NativeHelper.getString(483), "[EasyLoginResultActivity.onClick]");

				// The click goes on only when coninternet finds an active network; otherwise
				// coninternet has already written the no-connection message.
				if (coninternet()) {

					Bundle b = new Bundle();
					b.putString("msg", getResources().getString(R.string.transferscan));

				}

			}
		});

		// Hidden after both outcome branches, so the button stays hidden whatever the result.
		mBtnTransFerScan.setVisibility(View.GONE);

		mTvMessage = (TextView) findViewById(R.id.scanloginresmessage);
		mTvMessage.setVisibility(View.GONE);
		setHead();

		// 通知主界面不打开扫一扫
		SharedPreferences sharedPreferences = getSharedPreferences("oPenScanSharedPreferences", Context.MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The same name serves as both the preferences file and the key; commit() writes
		// synchronously, so the value is stored before onCreate returns.
		editor.putBoolean("oPenScanSharedPreferences", false);

		// 提交当前数据
		editor.commit();
	}

	TextView mTvMessage;

	public void setHead() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.setHead]");

		try {
			// Only locates the navigation bar; any exception is written through
			// AndroidUtility.writeLog instead of ending onCreate.
			nb = (NavigationBar) this.findViewById(R.id.navigationBar1);
		}
		catch (Exception e) {
			AndroidUtility.writeLog(getApplicationContext(), e.getLocalizedMessage());
		}

	}

	private boolean coninternet() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.coninternet]");

		// Connected means an active network exists and reports isAvailable; with no active
		// network, getActiveNetworkInfo returns null and the no-connection message is written
		// before returning false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		}
		else {
			AndroidUtility.writeLog(getApplicationContext(), R.string.coninternet);

			return false;
		}
	}

	private void showProgressDialog() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.showProgressDialog]");

		// The new spinner is stored in mPD so the handler branches can dismiss it; outside touches
		// do not cancel it.
		mPD = new ProgressDialog(this);
		mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPD.setTitle(null);
		mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
		mPD.setCanceledOnTouchOutside(false);
		AndroidUtility.logError("mPDscan", "====scanlogin.show====");
		mPD.show();

	}

	private void registerReceiver() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.registerReceiver]");

		IntentFilter intentFilter = new IntentFilter();
		// Only this action reaches MyBroadcast, and it must also be a key of tmpMap for onReceive
		// to act on it.
		intentFilter.addAction("com.galtenex.calnoro.DUAL_CHANNEL_SUCCESS");
		registerReceiver(mBroadcast, intentFilter);// 注册广播
	}

	private void unregisterReceiver() {
		LogUtils.loge(TAG, "[EasyLoginResultActivity.unregisterReceiver]");

		// Needs an earlier matching registerReceiver call; onDestroy is its only caller.
		unregisterReceiver(mBroadcast);// 注销广播
	}

	/**
	 * 接受广播
	 */
	public class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.loge(NativeHelper.getString(199), "[EasyLoginResultActivity.onReceive]");

			if (intent != null) {
				// Acts only on actions present in tmpMap, and only when the sender sets the mBool
				// extra to true; it then builds the same spinner as showProgressDialog, replacing
				// mPD.
				if (tmpMap.containsKey(intent.getAction())) {
					boolean tmpBool = intent.getBooleanExtra("mBool", false);
					if (tmpBool) {

						mPD = new ProgressDialog(EasyLoginResultActivity.this);
						mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mPD.setTitle(null);
						mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
						mPD.setCanceledOnTouchOutside(false);
						AndroidUtility.logError("mPDscan", "====scanlogin.show====");
						mPD.show();
					}
				}
			}
		}
	}
}
