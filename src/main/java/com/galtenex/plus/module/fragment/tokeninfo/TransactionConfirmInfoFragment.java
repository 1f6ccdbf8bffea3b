/*
 * Runs the accept-or-reject step of a transaction or login: the server message is shown, and
 * either button picks an authentication route (PIN dialog, fingerprint presenter, face activity or
 * Bluetooth hardware PKI card), builds encrypted parameters through UrlHandleUtils and posts them
 * in TractionConfirmAsynchTask. Worker threads report through mHandler codes, which drive the
 * progress dialog, result dialogs and re-clicks. The card route runs in order: query finds the
 * device name, PKI_CONNECT connects, getCert shows the PIN pad, the right navigation button logs
 * in, signs and exports the certificate, and BUTTON_RECLICK repeats the pending click.
 * onPostExecute clears the card fields afterwards.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.wind.smjce.util.encoders.Base64;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.face.ResetFace;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.impl.IFingerPrintPresenterCompl;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.IPAddressUtil;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ModifyAlertDialogTypeface;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.ToolUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.net.KeyUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.TokenClearEditText;
import com.galtenex.plus.xmlrpc.android.HttpsXMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCException;
import com.galtenex.plus.xmlrpc.android.XMLRPCRequest;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.bean.CardInfoTC;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.Utility;
import com.galtenex.widget.securekeyboard.ConfirmDialog;
import com.galtenex.widget.securekeyboard.SecureEditText;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.rt.BASE64Encoder;

import flexjson.JSONDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.C;

/**
 * Implements ResetFace so onConfirm can relaunch face verification, and IFunctionView so the
 * fingerprint presenter can report back through onFunctionResult. Its own onClick only serves the
 * ten digit keys of the hardware PIN pad; the two main buttons have their own anonymous listeners.
 */
public class TransactionConfirmInfoFragment extends BaseFragment implements OnClickListener, ResetFace,IFunctionView {

	public static final String TAG = "TransactionConfirmInfoFragment";
	/**
	 * Handler codes for the hardware card flow. mHandler also receives the raw codes -1 (hide
	 * loading), 0 (failure dialog), 1 (success) and 100008 (server error), which are sent without
	 * named constants.
	 */
	private static final int PKI_CONNECT = 100;
	private static final int BUTTON_RECLICK = 102;
	private static final int MSG_ERROR = 101;
	private static final int CONNECT_PKI_DEVICE = 103;
	protected static final int EXPORT_CERT = 104;
	protected static final int LOGIN_PKI = 105;
	/**
	 * These two are kinds for showRemindDialog rather than mHandler codes, and share that
	 * numbering with the NO_ constants below and the literal kind 1 used for the location prompt.
	 */
	private static final int TRASACTION_RESULT = 5;
	private static final int TRASACTIOM_SUCCESSFUL = 6;
	
	/**
	 * Kinds passed to showRemindDialog when the server asks for a biometric the device has not set
	 * up; NO_TOUCHID and NO_VOICE also make its OK button leave the fragment.
	 */
	private static final int NO_TOUCHID = 2;
	private static final int NO_FACE = 3;
	private static final int NO_VOICE = 4;
	/**
	 * RE_GET_CERT and SHOW_PROGRESSDIALOG are mHandler codes: the first redisplays the PIN pad
	 * after a failed card login, the second replaces the loading dialog from a non-UI caller such
	 * as the broadcast receiver.
	 */
	protected static final int RE_GET_CERT = 7;
	protected static final int SHOW_PROGRESSDIALOG = 8;
	
	/**
	 * Static reference to the most recently created instance, assigned in onCreateView; it keeps
	 * pointing at that instance after it is destroyed.
	 */
	public static TransactionConfirmInfoFragment transactionConfirmInfo;
	String tokenType;
	String pkiHardCert;
	String pkiHardPublicKey;
	/**
	 * The three pkiHard fields are filled by exportCert or by the hard_pki_tran_get_cert broadcast
	 * and cleared in onPostExecute. While pkiHardSignedData is null, a click with token type "61"
	 * starts the card flow instead of sending.
	 */
	String pkiHardSignedData;
	View fragment_layoutView;
	NavigationBar nb;
	private TokenClearEditText edtext;
	private RelativeLayout easyloginresultlayout;

	LinearLayout linear_state;
	LinearLayout linear_button;

	private LinearLayout tran_info;
	private LinearLayout pin_input;
	private LinearLayout tranconfirminfolayout;
	ImageView authfailed;
	ImageView authsuccess;
	TextView transInfo_title;
	TextView msgTxt;
    ProgressDialog pd;
	/**
	 * Serial used to load seed data through UrlHandleUtils.loadSnTokeData and as the card
	 * container name; overwritten from the "sn" argument in setData. An empty sn with a non-PKI
	 * seed selects the plain encryptStringState route.
	 */
	public String sn = C.a(2096);
	/**
	 * Serial sent as "sn" to the face verification activities, taken from the "ReSn" argument
	 * rather than from sn.
	 */
	public String Re_Authesn = C.a(2096);
	private Button num_0;
	private Button num_1;
	private Button num_2;
	private Button num_3;
	private Button num_4;
	private Button num_5;
	private Button num_6;
	private Button num_7;
	private Button num_8;
	private Button num_9;
	private TextView yessafe_tv;

	/**
	 * Remembers which button started the Bluetooth or card flow, so BUTTON_RECLICK,
	 * onActivityResult and the certificate broadcast all repeat that same button.
	 */
	boolean isConfirmClick = false;
	private WebView transInfo_message;
    Button btntracon;
	Button btntracancel;
	boolean mBool = true;
	OparationInfoBean mOparation = null;

    boolean checkRoot = false;
    /**
     * Set true by the cancel button and false by confirm; while true, the OK button of any
     * showRemindDialog leaves the fragment.
     */
    boolean CANCELLED_TRANSACTION = false;
	boolean isCancel = false;
    /**
     * These statics are shared by all instances and filled by the button handlers; the fingerprint
     * success branch of onFunctionResult reuses secretID and version set by the earlier confirm
     * click.
     */
    static String version;
    static SeedInfoBean seedInfo;
    static String secretID;

    /**
     * Encrypted request parameters built by the click handlers or inside setTractionType;
     * doInBackground reads indices 0 to 2 for form posts and cancels the task when this is null.
     */
    Object[] traparams = null;
    static boolean isPKI;
	/**
	 * Extra JSON handed to encryptStringState; set by showConfirmDialog (verifyPin data) or by the
	 * TRANREAUTHEN broadcast, and kept between clicks until replaced.
	 */
	String paramStr = null;
	HandlerErrorImp handlerErrorImp = null;
	HashMap<String,Object> tmpMap =new HashMap<String, Object>();
	ResultInfoBean resultInfo = null;
	
	/**
	 * Created with the no-argument constructor during field initialisation, so it runs on the
	 * looper of the thread that builds the fragment; worker threads in query, the Done handler and
	 * exportCert post here so that views are only touched on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(TAG, C.a(582));
			super.handleMessage(msg);
			switch (msg.what) {
				// Code -1 only hides the loading dialog; it is sent by showRemindDialog, getCert,
				// a failed database lookup in query and an empty task result.
				case -1:
					dismissLoading();
					break;
				// Code 0 carries the server's failure text (reaMsg, else message) or SERVER_ERROR,
				// shown as a TRASACTION_RESULT dialog that keeps the fragment open unless the
				// cancel button was used.
				case 0:
					dismissLoading();
					showRemindDialog(getContext(), TRASACTION_RESULT, "" + msg.obj);
					break;
				// Code 1 is success: the message and current time in milliseconds go out in a
				// TRANSACTIONCON_SUCCESSFUL broadcast, then the fragment is popped; removeMessages
				// drops any queued duplicate success.
				case 1: {
					dismissLoading();
					Intent intent = new Intent("TRANSACTIONCON_SUCCESSFUL");
					intent.putExtra("TRANSACTION_SUCCESSFUL_MSG", "" + msg.obj);
					intent.putExtra("time", "" + System.currentTimeMillis());
					getActivity().sendBroadcast(intent);
					TokenFragmentActivity.popCurrentFragment();
					removeMessages(1);
					break;
				}
				// Posted when SOF_Login fails: the entered PIN is cleared, Done is disabled and
				// greyed, and the PIN pad is shown again through getCert with the current-PIN
				// error text.
				case RE_GET_CERT: {
					String errorPin = getResources().getString(R.string.error_current_pin);
					yessafe_tv.setTextColor(Color.RED);
					nb.getRightTextView().setEnabled(false);
					nb.getRightTextView().setTextColor(Color.GRAY);
					edtext.setText("");
					getCert(sn, errorPin);
					break;
				}
				case SHOW_PROGRESSDIALOG:
					LogUtils.loge(TAG, "****************SHOW_PROGRESSDIALOG");
					// Each show builds a fresh dialog, dismissing any previous one first, so at
					// most one spinner from this field is on screen.
					if (pd == null) {
						LogUtils.loge(TAG, "+++++++++++++++++SHOW_PROGRESSDIALOGpd == null");
						pd = new ProgressDialog(getContext());
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setTitle(null);
						pd.setMessage(getResources().getString(R.string.loadingonlymsg));
						pd.setCanceledOnTouchOutside(false);
						pd.setCancelable(false);
					} else {
						LogUtils.loge(TAG, "_________________________SHOW_PROGRESSDIALOGpd != null");
						pd.dismiss();
						pd = null;
						pd = new ProgressDialog(getContext());
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setTitle(null);
						pd.setMessage(getResources().getString(R.string.loadingonlymsg));
						pd.setCanceledOnTouchOutside(false);
					}
					LogUtils.loge(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%SHOW_PROGRESSDIALOGpd != null");
					pd.show();
					break;
				// Sent by doInBackground when the XML-RPC call throws. The fragment is popped only
				// when a network is available and msg.obj is an ErrorInfo whose method is
				// "doInBackground"; otherwise the error is just logged.
				case 100008:
					if (AndroidUtility.coninternet(mActivity)) {
						AndroidUtility.writeLog(mActivity, msg, R.string.SERVER_ERROR);
						if (msg.obj instanceof ErrorInfo
								&& "doInBackground".equals(((ErrorInfo) msg.obj).getMethod())) {
							TokenFragmentActivity.popCurrentFragment();
						}
					}
					break;
				// Posted by the query thread after device enumeration, so connectHardWare and its
				// dialog run on the handler thread rather than the worker.
				case PKI_CONNECT:
					connectHardWare();
					break;
				// From sendErrorMsg: after the error dialog, setHead switches the screen back from
				// the PIN pad to the message pane.
				case MSG_ERROR:
					dismissLoading();
					showErrorDialog((String) msg.obj);
					setHead(fragment_layoutView);
					break;
				// From exportCert once the card has produced signed data: setHead restores the
				// message pane, and the repeated click now passes the pkiHardSignedData check and
				// builds the request.
				case BUTTON_RECLICK:
					setHead(fragment_layoutView);
					if (isConfirmClick) {
						btntracon.performClick();
					} else {
						btntracancel.performClick();
					}
					break;
				case CONNECT_PKI_DEVICE:
					showLoading(getResources().getString(R.string.connect_pki_device));
					break;
				case EXPORT_CERT:
					showLoading(getResources().getString(R.string.export_pki_cert));
					break;
				case LOGIN_PKI:
					showLoading(getResources().getString(R.string.login_pki_device));
					break;
				// Any other code, for example 100011 sent from onPostExecute on an empty result,
				// is only logged when it carries an ErrorInfo.
				default:
					if (msg.obj instanceof ErrorInfo) {
						AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
					}
					break;
			}
		}
	};
	
  	/**
  	 * Request values copied from the fragment arguments in setData; reaurl comes from the reaUrl
  	 * key of the column6 JSON and method picks form post versus XML-RPC in doInBackground.
  	 */
  	String result = C.a(2096);
    String reaurl = C.a(2096);
    String traurl = C.a(2096);
    String sessionId = C.a(2096);
    String tokenStr = C.a(2096);
    String method = C.a(2096);
    /**
     * Set to 1 when the user dismisses a PIN dialog; it only changes which retry title
     * (error_pin_cancel or error_pin) those dialogs show.
     */
    private int is_cancel;

    protected BluetoothAdapter mBluetoothAdapter;
    int algorithmType = 0;
    int otpType = 0;
    private Activity mActivity;

    int type = 0;
    private Map<String,Object> map;
    boolean menupush = false;

    /**
     * CardInfoTC with an extra httPres string; this fragment only sets its ocra fields and traurl,
     * in setData.
     */
    public static class CardInfoTCon extends CardInfoTC{
        private String httPres = C.a(1889);
        public String getHttPres() {
        	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.getHttPres]");
			return httPres;
		}
        public void setHttPres(String httPres)
        {
        	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.setHttPres]");
        	this.httPres = httPres;
        }
    }
    /**
     * traurl on this object is set in setData only when an "oparation" argument was supplied, and
     * doInBackground builds its URI from it, so sending needs that argument.
     */
    private CardInfoTCon mCardInfo = new CardInfoTCon();
    private ProgressDialogBroadcast mBroadcast = new ProgressDialogBroadcast();
    /**
     * Receives re-authentication data, loading triggers and a certificate delivered by broadcast;
     * registered in onCreateView and unregistered in onDestroy.
     */
    public class ProgressDialogBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String tag = C.a(2038);
			LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onReceive]");
			// Re-authentication data arrives as a string and is sent as a confirm (state "1"); if
			// encryption throws, traparams becomes null and no task is started.
			if(intent!=null&&intent.getAction().equals("TRANREAUTHEN")){
				String mtrantreauthstr = intent.getStringExtra("transactionreautheninfo");
				if( mtrantreauthstr != null) {
	        		paramStr = mtrantreauthstr;
	        		try {
	        			LogUtils.loge(tag, "TransactionConfirmInfoFragment ProgressDialogBroadcast encryptStringState1");
						traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"1", version,algorithmType,paramStr,otpType);		
						LogUtils.loge(tag, "TransactionConfirmInfoFragment ProgressDialogBroadcast encryptStringState2");
					} catch (Exception e) {
						e.printStackTrace();
						traparams = null;
					}
	            	AndroidUtility.logError("TransactionConfirmInfo:btntracon", "[" + Arrays.deepToString(traparams) + "]");
	    			if(traparams != null) {
	    				if (AndroidUtility.coninternet(mActivity))  {
	    					// The spinner is requested through mHandler with SHOW_PROGRESSDIALOG
	    					// rather than shown directly.
	    					Message msg = new Message();
							msg.what = SHOW_PROGRESSDIALOG;
							mHandler.sendMessage(msg);
	    					new TractionConfirmAsynchTask() {
		            			public void setTractionType() {
		            				LogUtils.loge(TAG,C.a(655));
		            				tractionType = 1;
		            			}
	    					}.execute();

	            		}else {
	            			LogUtils.loge(TAG,"dismissLoading");
	            		}
					}
				}
			}else if(intent!=null&&tmpMap.containsKey(intent.getAction())&&intent.getBooleanExtra("mBool",false)){
				showLoading();
			}
			// Independent of the branch above. A certificate, public key and signed data obtained
			// elsewhere fill the same fields exportCert fills, after which the pending button is
			// clicked again to send.
			if(intent!=null&&"com.galtenex.easy.hard_pki_tran_get_cert".equals(intent.getAction())){
					mHandler.sendEmptyMessage(-1);
					pkiHardCert = intent.getStringExtra("pkiHardCert");
					// The incoming certificate body is wrapped in PEM BEGIN/END lines, the same
					// format exportCert produces.
					pkiHardCert = "-----BEGIN CERTIFICATE-----\n" + pkiHardCert + "\n-----END CERTIFICATE-----" ;
					pkiHardPublicKey = intent.getStringExtra("publicKeyStr");
					pkiHardSignedData = intent.getStringExtra("signedData");
					if (isConfirmClick){
						btntracon.performClick();
					}else {
						btntracancel.performClick();
					}
			}
		}
    	
    }
    /**
     * Registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to
     * mBroadcast.
     */
    private void registerReceiver(){
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.registerReceiver]");
    	IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtenex.calnoro.DUAL_CHANNEL_SUCCESS");
        intentFilter.addAction("TRANREAUTHEN");
        intentFilter.addAction("com.galtenex.easy.hard_pki_tran_get_cert");
        ContextCompat.registerReceiver(mActivity, mBroadcast, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterReceiver(){
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.unregisterReceiver]");
    	mActivity.unregisterReceiver(mBroadcast);
    }
	
  	/**
  	 * Copies the first outputLen[0] bytes of a device output buffer into an exact-size array, e.g.
  	 * a 2048-byte buffer with length 294 gives 294 bytes. If the length exceeds the buffer, the
  	 * exception is caught and the remaining bytes stay zero.
  	 */
  	private static byte[] toByteArray(byte[] outBuffer, int[] outputLen) {

		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.toByteArray]");
		byte[] out = new byte[outputLen[0]];

		try {
			for (int i = 0; i < outputLen[0]; i++) {
				out[i] = outBuffer[i];
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return out;		
	}


    @Override
	public void onResume() {
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onResume]");
    	super.onResume();
    	this.isStopFlag = false;
    	this.dismissLoading();
    	btntracon.setEnabled(true);
	  	btntracancel.setEnabled(true);
	}

	@Override
	public void onDestroy() {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onDestroy]");
		super.onDestroy();
		// Balances registerReceiver from onCreateView.
		if (this.mBroadcast != null) {
			unregisterReceiver();
		}
	}


	@Override
	public void onConfirm() {
		try {
			if (resultInfo.getFace() != null) {
					boolean face = resultInfo.getFace();
					if (face) {
						String udid = AndroidUtility.getAndroidId(getContext());
						Bundle bundle2 = new Bundle();
						bundle2.putString("reaurl", reaurl);
						bundle2.putInt("algorithmtype", algorithmType);
						bundle2.putBoolean("checkroot", checkRoot);
						bundle2.putString("tokenstring", tokenStr);
						bundle2.putString("udid", udid);
						bundle2.putString("sn", Re_Authesn);
						bundle2.putString("act", "verifyFace");
						bundle2.putBoolean("settingface", false);
						bundle2.putBoolean("transaction", true);
						if (AndroidUtility.isSenseTimeOverdue(getContext())) {
							ActivityUtils.startFaceDetectorActivityForResult(getContext(), bundle2, 1002);
						} else {
							ActivityUtils.startLivenessActivityForResult(getContext(), bundle2, 1004);
						}
					} else {
						dismissLoading();
						showRemindDialog(mActivity,NO_FACE,null);
					}
				}

			} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onCreateView]");
		// Inflated with attachToRoot false; the parent check below detaches the view if it already
		// has one.
		fragment_layoutView = inflater.inflate(R.layout.is_fragment_transaction_confirm_info, container,false);
		
		ViewGroup parent = (ViewGroup) fragment_layoutView.getParent();
		if (parent != null) {
			parent.removeView(fragment_layoutView);
		}
		transactionConfirmInfo = this;
		if (mBroadcast == null) {
			mBroadcast = new ProgressDialogBroadcast();
		}

		mActivity = getActivity();
		
		// Fetches a location once into the shared UserListActivity.location; failures are only
		// logged, and the click handlers retry when a location is required.
		if(UserListActivity.location == null) {
			try {
				UserListActivity.location =  YESsafeTokenSDK.getLocation(mActivity);
				if(UserListActivity.location!=null){
					LogUtils.loge("lglocationlg", UserListActivity.location.getAltitude() + "");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		registerReceiver();
		is_cancel = 0;
		authfailed = (ImageView)fragment_layoutView.findViewById(R.id.authfailed);
		authsuccess = (ImageView)fragment_layoutView.findViewById(R.id.authsuccess);
		linear_state = (LinearLayout)fragment_layoutView.findViewById(R.id.linear_state);

		tran_info = (LinearLayout)fragment_layoutView.findViewById(R.id.tran_info);
		pin_input = (LinearLayout)fragment_layoutView.findViewById(R.id.pin_input);
		edtext = (TokenClearEditText)fragment_layoutView.findViewById(R.id.edtext);
		edtext.setImage(R.drawable.pin_del);
		yessafe_tv = (TextView)fragment_layoutView.findViewById(R.id.yessafe_tv);

		num_0 = (Button)fragment_layoutView.findViewById(R.id.num_0);
		num_1 = (Button)fragment_layoutView.findViewById(R.id.num_1);
		num_2 = (Button)fragment_layoutView.findViewById(R.id.num_2);
		num_3 = (Button)fragment_layoutView.findViewById(R.id.num_3);
		num_4 = (Button)fragment_layoutView.findViewById(R.id.num_4);
		num_5 = (Button)fragment_layoutView.findViewById(R.id.num_5);
		num_6 = (Button)fragment_layoutView.findViewById(R.id.num_6);
		num_7 = (Button)fragment_layoutView.findViewById(R.id.num_7);
		num_8 = (Button)fragment_layoutView.findViewById(R.id.num_8);
		num_9 = (Button)fragment_layoutView.findViewById(R.id.num_9);

		num_0.setOnClickListener(this);
		num_1.setOnClickListener(this);
		num_2.setOnClickListener(this);
		num_3.setOnClickListener(this);
		num_4.setOnClickListener(this);
		num_5.setOnClickListener(this);
		num_6.setOnClickListener(this);
		num_7.setOnClickListener(this);
		num_8.setOnClickListener(this);
		num_9.setOnClickListener(this);


		tranconfirminfolayout = (LinearLayout)fragment_layoutView.findViewById(R.id.tranconfirminfolayout);
		easyloginresultlayout = (RelativeLayout)fragment_layoutView.findViewById(R.id.easyloginresultlayout);
		tranconfirminfolayout.setVisibility(View.VISIBLE);
		easyloginresultlayout.setVisibility(View.GONE);
		linear_button = (LinearLayout)fragment_layoutView.findViewById(R.id.linear_button);

        // Passed to AndroidUtility.sendException by the task when reporting server errors.
        handlerErrorImp = new HandlerErrorImp();

        transInfo_title = (TextView) fragment_layoutView.findViewById(R.id.transInfo_title);
        transInfo_message = (WebView) fragment_layoutView.findViewById(R.id.transInfo_message);
        transInfo_message.setOnClickListener(null);
        transInfo_message.setOnTouchListener(null);
        msgTxt = (TextView)fragment_layoutView.findViewById(R.id.tv_sign_success);

		// setData must run after transInfo_message is found, because its runnable loads the server
		// message into that WebView; setHead later needs msgTxt, edtext and the layouts found
		// above.
		this.setData();
      
		btntracon = (Button)fragment_layoutView.findViewById(R.id.btntracon);
		btntracon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String mprivateKeyStr = C.a(561);
				LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onClick]");
				showLoading();
		    	CANCELLED_TRANSACTION = false;
		    	isConfirmClick = true;
				/**
				 * judeg  PKI CARD
				 */
				if ("61".equals(tokenType) && pkiHardSignedData == null) {
					showLoading();
					BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 2);
					} else {
						query();
					}
					return;
				} else {
					// Both buttons stay disabled until a dialog, onResume, the offline branch or a
					// presenter result re-enables them, preventing a second submission.
					btntracon.setEnabled(false);
					btntracancel.setEnabled(false);
				}
		    	
				isCancel = false;
		    	try {
		    		// The static version, secretID, seedInfo and isPKI are refreshed here; the PIN
		    		// dialog and the fingerprint success path read them later.
		    		version = AndroidUtility.getAppVersionName(mActivity);
		    		secretID = AndroidUtility.getAndroidId(mActivity);
		    		seedInfo = UrlHandleUtils.loadSnTokeData(mActivity,sn);
					if (seedInfo != null) {
						isPKI = seedInfo.isKpiCard();
					}
					// When resultInfo.getC() concatenated with mprivateKeyStr equals "1", a
					// location is required: the GPS provider must be on, otherwise the kind 1
					// reminder sends the user to location settings.
					if("1".equals(resultInfo.getC() + mprivateKeyStr)) {
			    		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			    		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    			try {
								if ( UserListActivity.location == null  ) {
									UserListActivity.location = YESsafeTokenSDK.getLocation(mActivity);
								}

			    			} catch (Exception e) {
								e.printStackTrace();
			    			}
			    		} else {
			    			TransactionConfirmInfoFragment.this.showRemindDialog(mActivity,1, null);
			    			return;
			    		}
					}

					// Only one route runs, checked in order PIN, fingerprint, face, voice, and
					// each returns; the request is then sent from that route's callback. If
					// getAuthenType is null the click falls through to a direct send.
					if(resultInfo.getAuthenType() != null) {
						if (resultInfo.getPin() != null && resultInfo.getPin()) {
							dismissLoading();
							showConfirmDialog(isPKI,secretID,version,seedInfo);
							return;
			            } else if (resultInfo.getFinger() != null) {
			            	dismissLoading();
			            	if (resultInfo.getFinger()) {
								iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_ISEXIST_ACTION,presenterBean);
			            	} else {
			            		// Not open , tip .
			            		showRemindDialog(mActivity, NO_TOUCHID, null);
			            	}
			            	return;
						} else if(resultInfo.getFace() != null) {
	    					boolean face = resultInfo.getFace();
	    					if(face) {
	    						String udid = AndroidUtility.getAndroidId(getContext());
	    						Bundle bundle = new Bundle(); 
	    				        bundle.putString("reaurl", reaurl); 
	    				        bundle.putInt("algorithmtype", algorithmType);
	    				        bundle.putBoolean("checkroot",checkRoot);
	    				        bundle.putString("tokenstring", tokenStr);
	    				        bundle.putString("udid", udid);
	    				        bundle.putString("sn", Re_Authesn);
	    				        bundle.putString("act","verifyFace");
	    				        bundle.putBoolean("settingface",false);
	    				        bundle.putBoolean("transaction",true);
	    						if (AndroidUtility.isSenseTimeOverdue(getContext())) {
	    							ActivityUtils.startFaceDetectorActivityForResult(getContext(), bundle, 1002);
	    						} else {
	    							ActivityUtils.startLivenessActivityForResult(getContext(), bundle, 1004);
	    						}
	    					} else {
	    						dismissLoading();
	    						// Not open , tip .
	    						showRemindDialog(mActivity, NO_FACE, null);
	    					}
	
				        	return;
						}
						else if (resultInfo.getVoice() != null) {
							dismissLoading();
							showRemindDialog(mActivity, NO_VOICE, null);
			            	return;
						}
					}

					// Parameter route: empty sn without a PKI seed and the final else both use
					// encryptStringState with state "1"; a PKI seed signs through
					// encryptKpiStringState.
					if (TextUtils.isEmpty(sn) && isPKI == false) {
				        traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"1", version,algorithmType,paramStr,otpType);
				        AndroidUtility.logError("TransactionConfirmInfo:btntracon", "[" + Arrays.deepToString(traparams) + "]");
					} else if(seedInfo != null && isPKI == true){
						String mpublicKeyStr;
						// For "61" the public key comes from column6, which holds either card JSON
						// whose certBody is used or the certificate body itself, and the card's
						// signed data replaces a software key.
						if ("61".equals(tokenType)) {
							mpublicKeyStr = seedInfo.getToken().getColumn6() + mprivateKeyStr;
							/**
							 * column6 is either JSON card info or the certificate body
							 */
							if(mpublicKeyStr != null && mpublicKeyStr.startsWith("{")) {
								mpublicKeyStr = new JSONDeserializer<TokenCardInfoBean>().deserialize(mpublicKeyStr,
										TokenCardInfoBean.class).getCertBody();
							}
							seedInfo.getKpiInfo().setPrivateKeyStr(mprivateKeyStr);
							seedInfo.getKpiInfo().setPublicKeyStr(mpublicKeyStr);
							traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
									"1", version, seedInfo.getKpiInfo(), pkiHardSignedData, algorithmType);
						} else {
							// Other PKI seeds sign with a private key rebuilt from the stored
							// KpiInfo.
							PrivateKey pk = KeyUtils.getPrivateKey(seedInfo.getKpiInfo());
							traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
									"1", version, seedInfo.getKpiInfo(), pk, algorithmType);
						}						
					} else {
				    	traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"1", version,algorithmType,paramStr,otpType);
				    	AndroidUtility.logError("TransactionConfirmInfo:btntracon", "[" + Arrays.deepToString(traparams) + "]");
					}
				} catch (Exception e) {
			    	AndroidUtility.showToast(mActivity.getApplicationContext(), e.getLocalizedMessage(), false);
			    	TokenFragmentActivity.popCurrentFragment();
			    	return;
				}
				// The task's setTractionType only sets 1, which selects the success texts in
				// onPostExecute; without a network the buttons are re-enabled.
				if (AndroidUtility.coninternet(mActivity))  {
	            	new TractionConfirmAsynchTask() {
            			public void setTractionType() {
            				LogUtils.loge(TAG,C.a(856));
            				tractionType = 1;
            			}
        			}.execute();
	        	}
	        	else {
				    btntracon.setEnabled(true);
		            btntracancel.setEnabled(true);
	        	}
			}
		});
		btntracancel = (Button)fragment_layoutView.findViewById(R.id.btntracancel);
		btntracancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mprivateKeyStr = C.a(572);
				LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onClick]");
				// Unlike confirm, cancel does not consult the authentication routes; it sends
				// state "0" after the optional card and location steps.
				CANCELLED_TRANSACTION = true;
				showLoading();
				isConfirmClick = false;
				if ("61".equals(tokenType) && pkiHardSignedData == null) {
					showLoading();
					BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 2);
					} else {
						query();
					}
					return;
				} else {
					btntracon.setEnabled(false);
					btntracancel.setEnabled(false);
				}
		    	
				isCancel = true;

            	try {
		    		version = AndroidUtility.getAppVersionName(mActivity);
		    		secretID = AndroidUtility.getAndroidId(mActivity);
		    		seedInfo = UrlHandleUtils.loadSnTokeData(mActivity,sn);
					// A local pkiCard value is used here instead of the static isPKI, which keeps
					// whatever the last confirm click stored.
					boolean pkiCard = seedInfo != null ? seedInfo.isKpiCard() : false;
					// The cancel path only needs some location fix, asking the SDK if none is
					// cached; it does not check that the GPS provider is enabled.
					if("1".equals(resultInfo.getC() + mprivateKeyStr) && UserListActivity.location == null) {
		    			try {
							UserListActivity.location = YESsafeTokenSDK.getLocation(mActivity);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
			    		if (UserListActivity.location == null) {
							showRemindDialog(mActivity, 1, null);
							return;					
			    		}
					}

					// Same parameter route as the confirm button but with state "0".
					if (TextUtils.isEmpty(sn) && pkiCard == false) {
			        	showLoading();
			        	traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"0", version,algorithmType,paramStr,otpType);
			        	AndroidUtility.logError("TransactionConfirmInfo:btntracancel", "[" + Arrays.deepToString(traparams) + "]");
					} else if(seedInfo != null && pkiCard == true){
						String mpublicKeyStr;
						if ("61".equals(tokenType)) {
							mpublicKeyStr = seedInfo.getToken().getColumn6() + mprivateKeyStr;
							/**
							 * column6 is either JSON card info or the certificate body
							 */
							if(mpublicKeyStr != null && mpublicKeyStr.startsWith("{")) {
								mpublicKeyStr = new JSONDeserializer<TokenCardInfoBean>().deserialize(mpublicKeyStr,
										TokenCardInfoBean.class).getCertBody();
							}
							seedInfo.getKpiInfo().setPrivateKeyStr(mprivateKeyStr);
							seedInfo.getKpiInfo().setPublicKeyStr(mpublicKeyStr);
							traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
									"0", version, seedInfo.getKpiInfo(), pkiHardSignedData, algorithmType);
						} else {
							PrivateKey privateKey = KeyUtils.getPrivateKey(seedInfo.getKpiInfo());
							traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
									"0", version, seedInfo.getKpiInfo(), privateKey, algorithmType);
						}	
					} else {
			        	traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"0", version,algorithmType,paramStr,otpType);
			        	AndroidUtility.logError("TransactionConfirmInfo:btntracancel", "[" + Arrays.deepToString(traparams) + "]");
					}
		    	} catch (Exception e) {
                    AndroidUtility.showToast(mActivity.getApplicationContext(), e.getLocalizedMessage(), false);
                    TokenFragmentActivity.popCurrentFragment();
                    return;
		    	}
            	if (AndroidUtility.coninternet(mActivity))  {
            		new TractionConfirmAsynchTask() {
            			public void setTractionType() {
            				LogUtils.loge(TAG,C.a(1218));
            				// tractionType 0 selects the failure texts in onPostExecute.
            				tractionType = 0;
            			}
            		}.execute();
        		} else {
        			btntracon.setEnabled(true);
                    btntracancel.setEnabled(true);
        		}
			}
		});
		// The device IP address is stored in a static field of IPAddressUtil.
		IPAddressUtil.ipAddress = IPAddressUtil.getIpAddress(mActivity);
		this.setHead(fragment_layoutView);
		try{
			// The fingerprint presenter, its bean and the fingerprint bean are created here; an
			// exception is only logged.
			iFingerPrintPresenter = new IFingerPrintPresenterCompl(this,this.getContext(),this.getActivity());
			presenterBean = new PresenterBean();
			fingerprintBean = new FingerprintBean();
			presenterBean.setFingerprintBean(fingerprintBean);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return fragment_layoutView;
	}
	FingerprintBean fingerprintBean;
	PresenterBean presenterBean;
	IFunctionPresenter iFingerPrintPresenter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onCreate]");
		super.onCreate(savedInstanceState);
	}
	
    private int time = 0;
    /**
     * PIN dialog for the cancel path. Its OK button stays disabled until at least six characters
     * are typed, stores the PIN in IPAddressUtil.PIN and starts a task that builds state "0"
     * parameters inside setTractionType. Its negative button sets is_cancel.
     */
    protected void showCancelDialog(final boolean isPKI,final String secretID,final String version, final SeedInfoBean seedInfo) {
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showCancelDialog]");
    	btntracon.setEnabled(true);
    	btntracancel.setEnabled(true);
        String title = getResources().getString(R.string.input_pin);
		// Retry title: with time 0 the plain prompt is used; with time 2 the format receives 3 - 2
		// = 1.
		if (time > 0) {
			if(is_cancel  == 1) {
		    	title = String.format(getResources().getString(R.string.error_pin_cancel), 3 - time);
		    } else {
		    	title = String.format(getResources().getString(R.string.error_pin), 3 - time);
		    }
		}
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_modify_pin, null);
        final EditText oldEdit = (EditText) view.findViewById(R.id.old_pin);
        final EditText newEdit = (EditText) view.findViewById(R.id.new_pin);
		newEdit.setVisibility(View.GONE);
        b.setTitle(title);
        b.setView(view);
        b.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
		    	LogUtils.loge(TAG,C.a(542));				
				// The typed PIN goes into a static field of IPAddressUtil before the task starts.
				IPAddressUtil.PIN = oldEdit.getText() + "";
				
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(oldEdit.getWindowToken(), 0);
				
		        if (AndroidUtility.coninternet(mActivity))  {
		        	showLoading();
		        	new TractionConfirmAsynchTask() {
            			public void setTractionType() {
            				LogUtils.loge(TAG,C.a(1773));
            				 // This runs inside doInBackground, on the task's worker thread, so
            				 // the parameters are built there.
            				 try {
            					 if (TextUtils.isEmpty(sn) && isPKI == false) {
						        	traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"0", version,algorithmType,paramStr,otpType);
						        	AndroidUtility.logError("TransactionConfirmInfo:btntracancel", "[" + Arrays.deepToString(traparams) + "]");
            					 } else if(seedInfo != null && seedInfo.isKpiCard()) {
									if ("61".equals(tokenType)) {
										traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
												"0", version, seedInfo.getKpiInfo(), pkiHardSignedData, algorithmType);
									} else {
										PrivateKey privateKey = KeyUtils.getPrivateKey(seedInfo.getKpiInfo());
										traparams = UrlHandleUtils.encryptKpiStringState(resultInfo,tokenStr,secretID,sessionId,
												"0", version, seedInfo.getKpiInfo(), privateKey, algorithmType);
									}

            					 } else {
						        	traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"0", version,algorithmType,paramStr,otpType);
						        	AndroidUtility.logError("TransactionConfirmInfo:btntracancel", "[" + Arrays.deepToString(traparams) + "]");
            					 }
            				 }
                		 	 catch (Exception e) {
				            AndroidUtility.showToast(mActivity.getApplicationContext(), e.getLocalizedMessage(), false);
				            TokenFragmentActivity.popCurrentFragment();
				            dialog.dismiss();
				            return;
                		 	 }
            				tractionType = 0;
            			}
        			}.execute();
	        	   }
		                else {
						btntracon.setEnabled(true);
		                btntracancel.setEnabled(true);
	                }
						
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	LogUtils.loge(TAG,C.a(552));
				dialog.dismiss();
				is_cancel = 1;
			}
		});
		final AlertDialog dialog =b.create();
		dialog.show();
		ModifyAlertDialogTypeface.modify(dialog);
		final Button buttonPositive = ModifyAlertDialogTypeface.getButtonPositive();

		// Initial state for an empty field; the watcher below keeps the OK button in step as the
		// user types.
		if (oldEdit.getText().toString().length() < 6){
			buttonPositive.setEnabled(false);
		} else {
			buttonPositive.setEnabled(true);
		}

		oldEdit.addTextChangedListener(new TextWatcher() {
			Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();

			@Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                    LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.beforeTextChanged]");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onTextChanged]");
            	if(oldEdit.getText().toString().length() < 6){
					PositiveButton.setEnabled(false);
				}else{
					PositiveButton.setEnabled(true);
				}
            }

            @Override
            public void afterTextChanged(Editable s) {
	    	  	LogUtils.loge(TAG,C.a(533));
            }
		});

    }
    
    @SuppressWarnings("deprecation")
	private void setData() {

    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.setData]");
        Bundle bundle = getArguments();
	    // The arguments must contain a SerializableMap under "map"; its entries give column6 here
	    // and "index" for the card query.
	    map = ((SerializableMap) getArguments().get("map")).getMap();
		// The + "" makes key non-null: a missing column6 becomes the text "null", parsing fails,
		// and reaurl keeps that raw text instead of a reaUrl value.
		Object key = map.get("column6") + "";
	    if(key != null) {
	    	try {
	    	    reaurl = key.toString();
	    	    JSONObject mje = new JSONObject(reaurl);
	    	    reaurl = mje.getString("reaUrl");
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    	LogUtils.loge(TAG,reaurl);
	    }
    	if(bundle != null) {
    	    traurl = bundle.getString("traurl");
    	    result = bundle.getString("result");
    	    sessionId = bundle.getString("sessionId");
    	    tokenStr = bundle.getString("tokenStr");
    	    method = bundle.getString("method");
    	    sn = bundle.getString("sn");
    	    Re_Authesn = bundle.getString("ReSn");
    	    type = bundle.getInt("type", 0);
    	    // Without an oparation, mCardInfo keeps no traurl and the task has no URL to post to.
    	    mOparation = (OparationInfoBean)bundle.getParcelable("oparation");
			tokenType = bundle.getString("tokenType");
    	    algorithmType = bundle.getInt("algorithmType", 0);
    	    otpType = bundle.getInt("otpType", 0);
    	    
    	    if(mOparation != null) {
    	    	 mCardInfo.setOcraseed(mOparation.getOcraseed());
    	    	 mCardInfo.setOcrasn(mOparation.getOcrasn());
	    		 mCardInfo.setOcrasuite(mOparation.getOcrasuite());	    		  
	    		 mCardInfo.setTraurl(traurl);
    	    }    	    
    	}

        try {
			LogUtils.loge(TAG,"result: "+result+" traurl: "+traurl+" sessionId: "+sessionId+" sessionId: "+" mOparation: " + mOparation);

            // Every click handler reads resultInfo, so a failure here leaves it null for them.
            resultInfo = new JSONDeserializer<ResultInfoBean>().deserialize(result,ResultInfoBean.class);

            if(resultInfo.getMessage()!=null){
				// The message is HTML: software layer type, image loading by API level, network
				// images blocked, then loadData with an explicit UTF-8 content type.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.loge(TAG,C.a(537));
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							transInfo_message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						}
						if (Build.VERSION.SDK_INT >= 19) {
							transInfo_message.getSettings().setLoadsImagesAutomatically(true);
						} else {
							transInfo_message.getSettings().setLoadsImagesAutomatically(false);
						}
						transInfo_message.getSettings().setBlockNetworkImage(true);
						transInfo_message.loadData(resultInfo.getMessage(),"text/html; charset=UTF-8",null);
					}
				});
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Resets the screen to the message pane with the Done button hidden and wires the navigation
     * bar: left pops the fragment, right (Done on the PIN pad) runs the card login on a worker
     * thread. It is called again after card errors and before each BUTTON_RECLICK.
     */
    public void setHead(View view) {
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.setHead]");
    	nb = (NavigationBar)fragment_layoutView.findViewById(R.id.navigationBar1);


    	type = this.getArguments().getInt("type", 0);

        // The login success text is used only for type 1 with a method containing "login"; every
        // other case shows the transaction success text.
        if (1 == type && method.contains("login")) {
			msgTxt.setText(R.string.rpc_login_success);
        } else {
			msgTxt.setText(R.string.scan_transaction_success);
        }

    	tran_info.setVisibility(View.VISIBLE);
		pin_input.setVisibility(View.GONE);
		nb.getRightTextView().setEnabled(false);
		nb.getRightTextView().setTextColor(Color.GRAY);
    	NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(TAG,C.a(523));
				switch (which) {
					case 0:

						TokenFragmentActivity.popCurrentFragment();
						break;

					// Done: an empty PIN shows pki_error_pin; otherwise a worker thread logs in to
					// the card, exports the public key, signs the code and exports the
					// certificate. Each failure posts MSG_ERROR, a rejected PIN posts RE_GET_CERT,
					// and success continues through exportCert to BUTTON_RECLICK.
					case 1:
						final String checkpin = edtext.getText().toString();
						if("".equals(checkpin)){
							String need_pin = getResources().getString(R.string.pki_error_pin);
							nb.getRightTextView().setEnabled(false);
							nb.getRightTextView().setTextColor(Color.GRAY);
							edtext.setText("");
							yessafe_tv.setText(need_pin);

						}else{
							closeInput(edtext);
							showLoading();

							new Thread(new Runnable() {

								@Override
								public void run() {
									LogUtils.loge(TAG,C.a(967));
									SOF_K5AppLib  appLib = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
									int[] nretry = new int[1];
									// No device instance means the container could not be created,
									// reported as create_container_fail.
									if (appLib != null){
										mHandler.sendEmptyMessage(LOGIN_PKI);
										int iRet = appLib.SOF_Login(checkpin, nretry);
										if(iRet == 0){
											String publicstr = exportPublickey(sn,appLib);
											LogUtils.loge("===vvvlgvvv===", "finish publickeystr");
											if(publicstr != null && !"".equals(publicstr)){
												String signcert = signcert(sn,appLib);
												if(signcert != null && !"".equals(signcert)) {
													LogUtils.loge("===lg===", "signcert:" + signcert);
													exportCert(appLib, publicstr, signcert, sn);
												} else {
													sendErrorMsg(getResources().getString(R.string.pki_connect_fail));
												}
											} else {
												sendErrorMsg(getResources().getString(R.string.pki_connect_fail));
											}
										} else {
											mHandler.sendEmptyMessage(RE_GET_CERT);
										}
									} else {
										String erroinfo = getResources().getString(R.string.create_container_fail);
										sendErrorMsg(erroinfo);
									}
								}
							}).start();
						}
					default:
						break;
				}
			}
        };

		try{
			UrlHandleUtils.loadSnTokeData(mActivity,sn);

		}catch(Exception e){
			e.printStackTrace();
		}

		// Done is enabled, and coloured, as soon as the pad holds at least one digit.
		edtext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.beforeTextChanged]");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onTextChanged]");
				if(edtext.getText().toString().length() < 1){
					nb.getRightTextView().setEnabled(false);
					nb.getRightTextView().setTextColor(Color.GRAY);
				}else{
					nb.getRightTextView().setTextColor(Color.rgb(88, 13, 45));
					nb.getRightTextView().setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				LogUtils.loge(TAG,C.a(528));
			}
		});
		nb.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		// The right layout stays hidden until getCert shows it for PIN entry.
		nb.getRightLayout().setVisibility(View.GONE);
    	nb.setNavigationBarListener(listener);
    }

    /**
     * Reports connectivity from the active network; when none is available it writes the
     * coninternet message to the log before returning false.
     */
    private boolean coninternet() {
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.coninternet]");
    	ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	if (info != null && info.isAvailable()) {
    		return true;
    	} else {
         	AndroidUtility.writeLog(mActivity.getApplicationContext(), R.string.coninternet);
		    return false;
    	}
    }

    /**
     * Pops the fragment once an animation finishes.
     */
    private class RemoveAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            LogUtils.loge(TAG, C.a(144));
            TokenFragmentActivity.popCurrentFragment();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            LogUtils.loge(TAG, "[TransactionConfirmInfoFragment.onAnimationRepeat]");
        }

        @Override
        public void onAnimationStart(Animation animation) {
            LogUtils.loge(TAG, "[TransactionConfirmInfoFragment.onAnimationStart]");
        }
    }

    /**
     * Subclasses implement setTractionType, which runs first inside doInBackground on the worker
     * thread, so they may build traparams there and must set tractionType (1 confirm, 0 cancel)
     * for onPostExecute.
     */
    abstract class TractionConfirmAsynchTask extends AsyncTask<Void,Void, String> {

    	protected int tractionType = 0;

        @Override
        protected String doInBackground(Void... unused) {
        	String encodedstr = C.a(1732);
        	String result = "";
        	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.doInBackground]");
			setTractionType();
			// With no parameters the task cancels itself; AsyncTask then skips onPostExecute, so
			// no handler message follows and callers that can fail here hide the loading dialog
			// themselves.
			if (traparams == null) {
				cancel(false);
				return result;
			}
    		// The scheme picks the client: an https URL uses HttpsXMLRPCClient with the activity,
    		// anything else the plain XMLRPCClient.
    		String surl = mCardInfo.getTraurl();

        	URI uri = URI.create(surl);
        	XMLRPCRequest client = surl.startsWith("https://") ? new HttpsXMLRPCClient(uri, mActivity) : new XMLRPCClient(uri);
        	
			for (int i = 0; i < traparams.length; i++) {
			}
			try {
				LogUtils.loge(TAG,"method: "+ method+" url: "+uri);
		        // A method name without a dot is sent as a form post: sessinId, dataStr and
		        // version come from traparams[0..2], URL-encoded with encodedstr, while method is
		        // appended as is.
		        if (!method.contains("."))
		        {
	            	String params = "";
		        	params += "sessinId=" + 
		        			URLEncoder.encode("" + traparams[0], encodedstr) + 
		        			"&dataStr=" +
		        			URLEncoder.encode("" + traparams[1], encodedstr) +
		        			"&m=" + 
		        			method + 
		        			"&version=" +
		        			URLEncoder.encode("" + traparams[2], encodedstr);
		        	InputStream requstInStream = NetWorkUtil.requestHTTPClientToServer(getContext(),surl,params);
		        	try {
		        	ByteArrayOutputStream requestOutputStream = new ByteArrayOutputStream();  
		        	byte[] data = new byte[1024];
		        	int len = 0;
		                 // Reads the whole response in 1 KB chunks before decoding it as UTF-8.
		                 while((len = requstInStream.read(data)) != -1){
		                	 requestOutputStream.write(data,0,len);
		                 }
		                 data = requestOutputStream.toByteArray();
		                 result = new String(data,"UTF-8");
		        	} finally {
		        		if (requstInStream != null) {
		        			requstInStream.close();
		        		}
		        	}
		        } else {

					// A dotted method name is an XML-RPC call that receives the whole traparams
					// array.
					result = (String) client.callEx(method, traparams);
				}
	        } catch (XMLRPCException e) {
	            Log.i("transactionxmlrpc", e.getMessage());
	            Exception ex = new Exception(getResources().getString(R.string.SERVER_ERROR));
	    		AndroidUtility.sendException(mHandler,handlerErrorImp,mActivity.getApplicationContext(),
	    				ex,"doInBackground",100008);
	        } catch (Exception e) {
				e.printStackTrace();
			}
			// The response is Base64 text decrypted with AES-256 using a key derived from
			// tokenStr, the Android ID and the token's key iteration. If decoding or decryption
			// throws, result keeps the raw response text.
			int keyIter = UrlHandleUtils.getKeyIter(tokenStr);
			try {
				result = new String(YESsafeTokenSDK.decryptBySymmetric(com.galtenex.calnoro.algorithm.Base64.decode(result.getBytes("UTF-8")),
						tokenStr, AndroidUtility.getAndroidId(mActivity), keyIter, Constants.AES256, algorithmType, false),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
            return result;
        }

		public abstract void setTractionType();
        
        @Override
        protected void onPostExecute(final String result) {
	      	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onPostExecute]");
			// Clearing the card fields means the next click with token type "61" must go through
			// the card again.
			pkiHardSignedData = null;
			pkiHardPublicKey = null;
			pkiHardCert = null;
			// An empty result hides the spinner with -1 and reports code 100011.
			if (!TextUtils.isEmpty(result)) {
                AndroidUtility.removePushMessage(mActivity);
                try {
                	ResultInfoBean info = new JSONDeserializer<ResultInfoBean>().deserialize(result,ResultInfoBean.class);
                	// Status "1" posts code 1 with the message; any other status posts code 0 with
                	// reaMsg, falling back to message, and writes traexcepton to the log.
                	if("1".equals(info.getStatus())) {
                		Message msg = new Message();
                		msg.what = 1;
                		msg.obj = info.getMessage();
                    	mHandler.sendMessage(msg);
                    	String returnInfo = null;
                        if(tractionType == 1) {
                        	if(method != null && method.indexOf("login") != -1) {
                                returnInfo = getResources().getString(R.string.log_login_successful);
                        	} else {
                                returnInfo = getResources().getString(R.string.transfer_success);
                        	}
                    
                        } else if(tractionType == 0) {
                        	if(method != null && method.indexOf("login") != -1) {
                        		returnInfo = getResources().getString(R.string.log_login_fail);
                        	} else {
                                returnInfo = getResources().getString(R.string.transfer_fail);
                        	}
                        }
                        
                		Date date = new Date();
                        String time = Utility.TIME_SECODE.format(date);
                        String message = resultInfo.getMessage() != null ? resultInfo.getMessage() : "";
                        String msgs[] = message.split("\\s");
                        if(msgs.length > 1) {
                        	message = msgs[0];
                        }

            		} else {

                		Message msg = new Message();
                		msg.what = 0;
                		msg.obj = info.getReaMsg();
                		if(msg.obj == null) {
                    		msg.obj = info.getMessage();
                		}
                    	mHandler.sendMessage(msg);
                		AndroidUtility.writeLog(mActivity.getApplicationContext(), R.string.traexcepton);
                        String returnInfo = getResources().getString(R.string.transfer_fail);
                		Date date = new Date();
                        String time = Utility.TIME_SECODE.format(date);
                        String message = resultInfo.getMessage() != null ? resultInfo.getMessage() : "";
                        String msgs[] = message.split("\\s");
                        if(msgs.length > 1) {
                        	message = msgs[0];
                        }

            		}
                	
                } catch (Exception e) {
					e.printStackTrace();

                	Message msg = new Message();
                	msg.what = 0;
            		msg.obj = getResources().getString(R.string.SERVER_ERROR);
            		mHandler.sendMessage(msg);

                }
            } else {
                Message msg = new Message();
                msg.what = -1;
                mHandler.sendMessage(msg);

        		Exception ex = new Exception("server error");
        		AndroidUtility.sendException(mHandler,handlerErrorImp,mActivity.getApplicationContext(),
        				ex,"onPostExecute",100011);
            }
		
        }
    }

	
	/**
	 * Does nothing while isStopFlag is set, that is between onStop and onResume; otherwise any
	 * existing dialog is dismissed and a new spinner replaces it.
	 */
	private void showLoading() {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showLoading]");
		if (this.isStopFlag)
			return;
		if (pd == null) {
				pd = new ProgressDialog(this.getContext());
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setTitle(null);
				pd.setMessage(this.getResources().getString(R.string.loadingonlymsg));
				pd.setCanceledOnTouchOutside(false);
				pd.setCancelable(false);
			} else {
				pd.dismiss();
				pd = null;
				pd = new ProgressDialog(this.getContext());
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setTitle(null);
				pd.setMessage(getContext().getResources().getString(R.string.loadingonlymsg));
				pd.setCanceledOnTouchOutside(false);
			}
		pd.show();
		
	}
    private boolean isStopFlag = false;
    @Override
	public void onStop() {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onStop]");
		super.onStop();
		this.isStopFlag = true;
	}

	/**
	 * Shows a spinner with a custom text on the activity context, replacing any current dialog;
	 * unlike the no-argument form it ignores isStopFlag.
	 */
	private void showLoading(String msg) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showLoading]");
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (pd == null) {
				pd = new ProgressDialog(mActivity);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setTitle(null);
				pd.setMessage(msg);
				pd.setCanceledOnTouchOutside(false);
				pd.setCancelable(false);
			}
			pd.show();
	}
	/**
	 * Hides the spinner but keeps the pd reference; the show methods replace it next time.
	 */
	private void dismissLoading() {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.dismissLoading]");
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		
	}

    /**
     * 在交易结果页显示pin的dialog
     *
     * @param isPKI
     * @param secretID
     * @param version
     * @param seedInfo
     */
	ConfirmDialog confirmDialog = null;
    /**
     * Re-enables the buttons because the confirm click returns here without sending.
     */
    private void showConfirmDialog(final boolean isPKI, final String secretID, final String version, final SeedInfoBean seedInfo) {
        btntracon.setEnabled(true);
        btntracancel.setEnabled(true);
        LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showConfirmDialog]");
		// With time greater than zero the title reports 3 - time remaining tries; the non-cancel
		// variant is coloured red across its whole length.
		CharSequence title = getResources().getString(R.string.input_pin_reauth);
		if (time > 0) {
			if (is_cancel == 1) {
				title = String.format(getResources().getString(R.string.error_pin_cancel), 3 - time);
			} else {
                String format = String.format(getResources().getString(R.string.error_pin),
                        3 - time);
                SpannableString styledText = new SpannableString(format);
                styledText.setSpan(new ForegroundColorSpan(Color.RED), 0, format.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = styledText;
			}
		}
        confirmDialog = new ConfirmDialog(getActivity(), title, R.string.OK, R.string.cancel);
        confirmDialog.show();
        final SecureEditText oldEdit = (SecureEditText) confirmDialog.getView().findViewById(R.id.pin_edit);
        confirmDialog.setClicklistener(new ConfirmDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                // Confirm copies the PIN to IPAddressUtil.PIN and, when reaurl is set, wraps it in
                // the verifyPin JSON that becomes paramStr for encryptStringState.
                confirmDialog.dismiss();
                LogUtils.loge(TAG, "[TransactionConfirmInfoFragment.onClick]");
                IPAddressUtil.PIN = oldEdit.getText() + "";

                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(oldEdit.getWindowToken(), 0);
                showLoading();
                // Without reaurl, paramStr keeps its previous value.
                if (reaurl != null) {
                    String Reauth_url = reaurl;

                    LogUtils.loge(TAG, " Reauth_url: " + Reauth_url);

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("act", "verifyPin");
                    map.put("data", oldEdit.getText().toString());
                    map.put("reaUrl", Reauth_url);
                    JSONObject mj = new JSONObject(map);
                    paramStr = mj.toString();
                    // paramStr carries the PIN, so its content is not logged
                    LogUtils.loge(TAG, " paramStr set");

                }
                if (AndroidUtility.coninternet(mActivity)) {

                    new TractionConfirmAsynchTask() {
                        @Override
                        public void setTractionType() {
                            LogUtils.loge(TAG, C.a(2368));
                            try {
                                // Runs inside doInBackground, so the state "1" parameters are
                                // built on the worker thread.
                                if (TextUtils.isEmpty(sn) && isPKI == false) {
                                    traparams = UrlHandleUtils
                                            .encryptStringState(mActivity, resultInfo, tokenStr,
                                                    Global.mCertkey, secretID, sessionId,
                                                    "1", version, algorithmType, paramStr, otpType);
                                    AndroidUtility.logError("TransactionConfirmInfo:btntracon", "[" + Arrays.deepToString(traparams) + "]");
                                } else if (seedInfo != null && isPKI == true) {
                                    if ("61".equals(tokenType)) {
                                        traparams = UrlHandleUtils.encryptKpiStringState(resultInfo, tokenStr, secretID, sessionId,
                                                "1", version, seedInfo.getKpiInfo(), pkiHardSignedData, algorithmType);
                                    } else {
                                        PrivateKey privateKey = KeyUtils.getPrivateKey(seedInfo.getKpiInfo());
                                        traparams = UrlHandleUtils.encryptKpiStringState(resultInfo, tokenStr, secretID, sessionId,
                                                "1", version, seedInfo.getKpiInfo(), privateKey, algorithmType);
                                    }

                                } else {
                                    traparams = UrlHandleUtils
                                            .encryptStringState(mActivity, resultInfo, tokenStr,
                                                    Global.mCertkey, secretID, sessionId,
                                                    "1", version, algorithmType, paramStr, otpType);
                                    AndroidUtility.logError("TransactionConfirmInfo:btntracon", "[" + Arrays.deepToString(traparams) + "]");
                                }
                            } catch (Exception e) {
                                // Nulling traparams makes doInBackground cancel the task; the
                                // cleanup is posted to the UI thread because this code runs on the
                                // worker.
                                traparams = null;
                                final String errorMsg = e.getLocalizedMessage();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        AndroidUtility.showToast(mActivity.getApplicationContext(), errorMsg, false);
                                        TokenFragmentActivity.popCurrentFragment();
                                        confirmDialog.dismiss();
                                    }
                                });
                                return;
                            }
                            tractionType = 1;
                        }
                    }.execute();
                } else {
                    btntracon.setEnabled(true);
                    btntracancel.setEnabled(true);
                }
            }

            // Cancelling the dialog hides the loading and marks is_cancel, which switches the
            // title text on the next PIN dialog.
            @Override
            public void doCancel() {
                confirmDialog.dismiss();
                LogUtils.loge(TAG, C.a(707));
                is_cancel = 1;
                dismissLoading();
            }
        });
        if (oldEdit instanceof SecureEditText) {
            // The secure keyboard popup is anchored at top-centre with a y offset of the fragment
            // height minus the popup height, e.g. 1800 - 600 = 1200, so it sits at the bottom of
            // the fragment.
            oldEdit.setShowDialog(new SecureEditText.ShowDialog() {

                @Override
                public void show(PopupWindow mPopuwindow) {
                    mPopuwindow.showAtLocation(oldEdit.getRootView(), Gravity.TOP | Gravity.CENTER, 0,
                            fragment_layoutView.getHeight() -mPopuwindow.getContentView().getMeasuredHeight());
                }

                @Override
                public void hide(PopupWindow mPopuwindow) {

                }
            });
            // The confirm action is enabled, with its colour switched, only while the PIN field
            // holds at least one character.
            if (oldEdit.getText().toString().length() < 1) {
                confirmDialog.getTvConfirm().setEnabled(false);
                confirmDialog.getTvConfirm().setTextColor(getResources().getColor(R.color.btn_back));
            } else {
                confirmDialog.getTvConfirm().setEnabled(true);
                confirmDialog.getTvConfirm().setTextColor(getResources().getColor(R.color.button_black));

            }

            oldEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    LogUtils.loge(TAG, "[TransactionConfirmInfoFragment.beforeTextChanged]");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            LogUtils.loge(TAG, C.a(1327));
                            if (oldEdit.getText().toString().length() < 1) {
                                confirmDialog.getTvConfirm().setEnabled(false);
                                confirmDialog.getTvConfirm().setTextColor(getResources().getColor(R.color.btn_back));
                            } else {
                                confirmDialog.getTvConfirm().setEnabled(true);
                                confirmDialog.getTvConfirm().setTextColor(getResources().getColor(R.color.button_black));

                            }
                        }
                    });

                }

                @Override
                public void afterTextChanged(Editable s) {
                    LogUtils.loge(TAG, C.a(862));
                }
            });
        }
        // The dialog cannot be dismissed with Back; only its own confirm or cancel actions close
        // it.
        confirmDialog.setCancelable(false);
    }
    
	/**
	 * Builds a one-button dialog whose text depends on mindtype; the -1 message first hides any
	 * spinner.
	 */
	private void showRemindDialog(final Context context,final int mindtype,String messageinfo) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showRemindDialog]");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Message);
		this.mHandler.sendEmptyMessage(-1);
		if(mindtype == 1) {
			builder.setMessage(R.string.ERROR_MAP);
		} else if(mindtype == NO_TOUCHID) {
			builder.setMessage(R.string.no_open_touchID);
		} else if(mindtype == NO_FACE) {
			builder.setMessage(R.string.no_open_Face);
		} else if(mindtype == NO_VOICE) {
			builder.setMessage(R.string.no_open_Voice);
		} else if(mindtype == TRASACTION_RESULT) {
			builder.setTitle(R.string.Message);
			builder.setMessage(messageinfo);
		} else if(mindtype == TRASACTIOM_SUCCESSFUL) {
			builder.setTitle(R.string.Message);
			builder.setMessage(messageinfo);
		}
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(TAG,C.a(870));
				btntracon.setEnabled(true);

				btntracancel.setEnabled(true);
				// Kind 1 (location unavailable) opens the system location settings and leaves the
				// fragment.
				if(mindtype == 1){
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);

					TokenFragmentActivity.popCurrentFragment();
				} else if (CANCELLED_TRANSACTION || mindtype == TRASACTIOM_SUCCESSFUL || mindtype == NO_VOICE
					|| mindtype == NO_TOUCHID){
					TokenFragmentActivity.popCurrentFragment();
				}
			}
		});
		final Dialog dialog = builder.create();
		// Any dismissal re-enables both buttons, so the user can retry after a reminder.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LogUtils.loge(TAG,C.a(874));

				btntracon.setEnabled(true);

				btntracancel.setEnabled(true);
				dialog.dismiss();
			}
		});
		if(!dialog.isShowing()) {
			dialog.show();
		}

    }
    /**
     * On a worker thread, finds the Cards row whose column0 equals the map's "index", decrypts its
     * column4 JSON and takes the device name from its SIGN object into pkiDeviceName. It then
     * enumerates devices and posts PKI_CONNECT even if the lookup failed.
     */
    private void query() {
    	LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.query]");
    	LogUtils.loge(TAG,"query");
    	showLoading();
    	final String serialNo = map.get("index") + "";
    	new Thread(new Runnable() {
			@Override
			public void run() {
				String deviceNameKey = C.a(882);
				LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.run]");
                SqlcipherDBOp sqlcipherDBOp = null;
                Cursor cursor = null;
				try {
					sqlcipherDBOp = SqlcipherDBOp.getInstance(mActivity.getApplicationContext());
					if(sqlcipherDBOp!=null) {
						StringBuilder sql = new StringBuilder();
						sql.append("select * from Cards where ");
						sql.append("column0");
						sql.append("=");
						sql.append("?");
						cursor = sqlcipherDBOp.query(sql.toString(), new String[] {
								serialNo + ""
						});
						if(cursor != null){
							if(cursor.getCount() >= 1) {
								cursor.moveToFirst();
								AES256Concrete mCipher = new AES256Concrete();
								// column8 holds the value of column6; when it is JSON, its keyIter
								// is used to derive the key.
								String column8 = cursor.getString(cursor.getColumnIndex("column6")) + "";
								String column4 = cursor.getString(cursor.getColumnIndex("column4"))+ "";
								//check is pki
								String iter = "";
								if(column8 != null && column8.startsWith("{")){
									TokenCardInfoBean bean = new JSONDeserializer<TokenCardInfoBean>().deserialize(column8, TokenCardInfoBean.class);
									iter = bean.getKeyIter();
								}

								byte[] secretKey;
								// Keys are cached in Global.map as Base64 text under the column4
								// value, so later lookups of the same row skip
								// UrlHandleUtils.getKey.
								if(Global.map.get(column4) != null){
									secretKey = Base64.decode(Global.map.get(column4).toString());
								}else {
									secretKey = UrlHandleUtils.getKey(getContext(), iter);
									Global.map.put(column4, new String(Base64.encode(secretKey)));
								}
								byte[] dericvalue = AES256Concrete.decode(Base64.decode(cursor.getString(cursor.getColumnIndex("column4")) + ""), secretKey);
								String jsonStr = new String(dericvalue);
								JSONObject jsonObject = new JSONObject(jsonStr);
								if(jsonObject.has("SIGN")) {
									JSONObject jsonObject1 = jsonObject.getJSONObject("SIGN");
									if (jsonObject1.has(deviceNameKey)) {
										pkiDeviceName = jsonObject1.getString(deviceNameKey);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
                     mHandler.sendEmptyMessage(-1);
				} finally {
					if(sqlcipherDBOp != null) {
						sqlcipherDBOp.close();
					}
					if(cursor != null) {
						cursor.close();
					}
				}
				// SOF_EnumDevices fills slots before PKI_CONNECT is posted to the handler.
				final ArrayList<String> slots = new ArrayList<String>();
				SOF_K5DeviceLib.SOF_EnumDevices(getContext(), slots);
				Message msg = mHandler.obtainMessage();
				msg.what = PKI_CONNECT;
				mHandler.sendMessage(msg);
			}
		}).start();

    }
    private String pkiDeviceName;

	/**
	 * Runs on the handler's thread after query. On a successful SOF_Connect the PIN pad is shown;
	 * otherwise the spinner is hidden, the device disconnected and a connection-failure dialog
	 * shown.
	 */
	private void connectHardWare() {

		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.connectHardWare]");
		mHandler.sendEmptyMessage(CONNECT_PKI_DEVICE);
		
		String secretid = "12345678";

		int iRet = SOF_K5DeviceLib.SOF_Connect(pkiDeviceName,secretid);
		
		if(iRet == 0) {
			getCert(sn, "");
		} else {
			mHandler.sendEmptyMessage(-1);
			SOF_K5DeviceLib.SOF_Disconnect();
			AlertDialog.Builder dialoge = new AlertDialog.Builder(getContext());
			dialoge.setTitle(R.string.Message);
			dialoge.setMessage(R.string.pki_connect_fail);
			dialoge.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtils.loge(TAG,C.a(888));
					dialog.dismiss();
				}
			});
			dialoge.setCancelable(false);
			dialoge.show();

		}
		
	}
	/**
	 * Switches the screen from the message pane to the PIN pad with Cancel and Done in the
	 * navigation bar. An empty messageString becomes the input_pin prompt; only the pki_error_pin
	 * text is shown in red.
	 */
	private void getCert(String sn, String messageString) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.getCert]");
		mHandler.sendEmptyMessage(-1);

		tran_info.setVisibility(View.GONE);
		pin_input.setVisibility(View.VISIBLE);

		nb.setBarTitle("");
		nb.setTitleLeftLayout(getString(R.string.cancel));
		nb.setTitleRightLayout(getString(R.string.done));

		nb.getLeftLayout().setVisibility(View.VISIBLE);
		nb.getRightLayout().setVisibility(View.VISIBLE);
		if(messageString.equals("")){
			messageString = getResources().getString(R.string.input_pin);
		}
		yessafe_tv.setTextColor(android.graphics.Color.BLACK);
		if(getResources().getString(R.string.pki_error_pin).equals(messageString)){
			yessafe_tv.setTextColor(Color.RED);
		}
		yessafe_tv.setText(messageString);
		
	}

	/**
	 * Hides the soft keyboard for the given field's window.
	 */
	public void closeInput(EditText editText) {

		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.closeInput]");
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }


	/**
	 * Exports the card's public key blob (up to 2048 bytes) for container sn and returns the key's
	 * encoded form in Base64. It returns an empty string when the export fails, which the Done
	 * handler treats as a connection failure.
	 */
	private String exportPublickey(String sn,SOF_K5AppLib appLib){
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.exportPublickey]");
		String strEncode = "";
		byte[] rsaSymPubKeyOut = new byte[2048];
		int[] outputLen = new int[1];
		int iRet = appLib.SOF_ExportPublicKeyBlob(sn, 1, rsaSymPubKeyOut, outputLen);
		LogUtils.loge("===lg===","exportPublickey:");
		if(iRet == 0) {
			LogUtils.loge("===lg===","exportPublickey success");
			final PublicKey pubKey = PkiController.getPublicKey(toByteArray(rsaSymPubKeyOut, outputLen));
			final BASE64Encoder encoder2 = new BASE64Encoder();
			strEncode = encoder2.encode(pubKey.getEncoded());
		}
		return strEncode;
	}
	/**
	 * Digests the UTF-8 bytes of resultInfo's code into a 128-byte buffer, signs the digest with
	 * the card key for container sn and returns the signature in Base64. It uses a fresh device
	 * instance rather than appLib, and returns an empty string if either step fails.
	 */
	private String signcert(String sn, SOF_K5AppLib appLib) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.signcert]");
		String code = resultInfo.getCode();
		LogUtils.loge("===lg===code", code);
		String strEncode = "";
		SOF_K5AppLib signLib = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");// 得到设备类
		byte[] hashValue = new byte[128];
		int[] outputLen = new int[1];

		try {
			int iRet = signLib.SOF_DigestData(4, code.getBytes("UTF-8"), code.getBytes("UTF-8").length,
					hashValue, outputLen);// 计算摘要
			if (iRet == 0) {
				LogUtils.loge("===lg===", "DigestData success");
				byte[] Signature = new byte[2048];
				int[] outSignatureLen = new int[1];

				iRet = signLib.SOF_SignData(sn, 1, 4, hashValue,
						outputLen[0], Signature, outSignatureLen);
				if (iRet == 0) {
					LogUtils.loge("===lg===", "SignData success");
					byte[] retSignData = toByteArray(Signature, outSignatureLen);
					strEncode = new String(org.apache.commons.codec.binary.Base64.encodeBase64(retSignData), "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strEncode;
	}
	/**
	 * Exports the user certificate (up to 4096 bytes), parses it as X.509, disconnects the card,
	 * then stores the PEM certificate, public key and signature and posts BUTTON_RECLICK. A failed
	 * export or parse posts a connection-failure error instead.
	 */
	private void exportCert(SOF_K5AppLib appLib , String publicstr, String signcert,String sn){
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.exportCert]");

		byte[] rsaSymCertOut = new byte[4096];
		final int[] outputLen = new int[1];
		mHandler.sendEmptyMessage(EXPORT_CERT);
		int iRet = appLib.SOF_ExportUserCert(sn, 1, rsaSymCertOut,
				outputLen);
		if(iRet == 0){
			X509Certificate cert = null;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(rsaSymCertOut,0,outputLen[0]);
				cert = X509Certificate.getInstance(out.toByteArray());
				if(cert != null){
					SOF_K5DeviceLib.SOF_Disconnect();
					
					byte[] mvalue = cert.getEncoded();
					BASE64Encoder encoder1 = new BASE64Encoder();
					pkiHardCert = encoder1.encode(mvalue);
					pkiHardCert = "-----BEGIN CERTIFICATE-----\n"+pkiHardCert+"\n-----END CERTIFICATE-----";
					pkiHardPublicKey = publicstr;
					pkiHardSignedData = signcert;
					
					Message msg1 = mHandler.obtainMessage();
					msg1.what = BUTTON_RECLICK;
					mHandler.sendMessage(msg1);
				}
			} catch (CertificateException e) {
				e.printStackTrace();
				sendErrorMsg(getResources().getString(R.string.pki_connect_fail));
			}
		} else {
			sendErrorMsg(getResources().getString(R.string.pki_connect_fail));
		}
	}
	
	/**
	 * Posts the text as MSG_ERROR so worker threads can report card failures; the handler shows it
	 * and returns to the message pane.
	 */
	private void sendErrorMsg(String errorStr) {

		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.sendErrorMsg]");
		Message msg = mHandler.obtainMessage();
		msg.obj = errorStr;
		msg.what = MSG_ERROR;
		mHandler.sendMessage(msg);
	}

	/**
	 * Plain one-button dialog; a null text is shown as "null" because of the string concatenation.
	 */
	private void showErrorDialog(String errorinfo) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.showErrorDialog]");
		AlertDialog.Builder dialoge = new AlertDialog.Builder(getContext());
		dialoge.setTitle(R.string.Message);
		dialoge.setMessage(errorinfo + "");
		dialoge.setPositiveButton(R.string.OK, null);
		dialoge.create().show();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge(TAG, "[TransactionConfirmInfoFragment.onActivityResult]");
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (2 == requestCode) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if(isConfirmClick) {
						btntracon.performClick();
					} else {
						btntracancel.performClick();
                    }
                }
            }
        }
    }

	@Override
	public void onClick(View view) {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onClick]");
		switch (view.getId()) {
			case R.id.num_0:
				edtext.setText(edtext.getText() + "0");
				break;
			case R.id.num_1:
				edtext.setText(edtext.getText() + "1");
				break;
			case R.id.num_2:
				edtext.setText(edtext.getText() + "2");
				break;
			case R.id.num_3:
				edtext.setText(edtext.getText() + "3");
				break;
			case R.id.num_4:
				edtext.setText(edtext.getText() + "4");
				break;
			case R.id.num_5:
				edtext.setText(edtext.getText() + "5");
				break;
			case R.id.num_6:
				edtext.setText(edtext.getText() + "6");
				break;
			case R.id.num_7:
				edtext.setText(edtext.getText() + "7");
				break;
			case R.id.num_8:
				edtext.setText(edtext.getText() + "8");
				break;
			case R.id.num_9:
				edtext.setText(edtext.getText() + "9");
				break;
			default:
				break;
		}
	}

	/**
	 * Besides the base handling, pops this fragment's back stack entry.
	 */
	@Override
	public void onBackPressed() {
		LogUtils.loge(TAG,"[TransactionConfirmInfoFragment.onBackPressed]");
		super.onBackPressed();
		getFragmentManager().popBackStack();
	}

	@Override
	public void onSetProgressBarVisibility(int recode) {

	}

	@Override
	public void onFunctionResult(final PresenterBean presenterBean, int code) {
		TokenPlusLogUtils.d(TAG, "onFunctionCode=" + code);
		switch (code) {
			// For codes -514 and -513 the presenter's response text, if any, is shown in a dialog.
			case -514:
				if(presenterBean.getResponse()!=null) {
					ToolUtils.CustomAlertDialog(presenterBean.getResponse(), getContext());
				}
				btntracon.setEnabled(true);
				btntracancel.setEnabled(true);
				break;
			case -513:
				if (presenterBean.getResponse() != null) {
					ToolUtils.CustomAlertDialog(presenterBean.getResponse(), getContext());
				}
				btntracon.setEnabled(true);
				btntracancel.setEnabled(true);
				break;
			// Enrolment exists: the bean gets the activity, application context and encoded
			// password, and the presenter starts the local fingerprint login.
			case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST:
				fingerprintBean.setActivity(getActivity());
				fingerprintBean.setContext(getContext().getApplicationContext());
				fingerprintBean.setEncodePin(BaseActivity.PASSWORD_ENCYPYT);
				presenterBean.setFingerprintBean(fingerprintBean);
			    iFingerPrintPresenter.doFunction(FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ACTION,presenterBean);
				break;
			case FunctionConstants.FINGERPRINT_LOCAL_NON_EXISTENT:
				ToolUtils.CustomAlertDialog(getResources().getString(R.string.please_openfingerprint), getContext());
				btntracon.setEnabled(true);
				btntracancel.setEnabled(true);
				break;
			// Fingerprint passed: state "1" parameters are built with the secretID and version
			// stored by the confirm click. Without a network nothing is sent and the buttons stay
			// disabled.
			case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_SUCCESSFUL:
				try {
					traparams = UrlHandleUtils.encryptStringState(mActivity,resultInfo,tokenStr, Global.mCertkey,secretID,sessionId,"1", version,
							algorithmType,paramStr,otpType);
					if (AndroidUtility.coninternet(mActivity))  {
						new TractionConfirmAsynchTask() {
							public void setTractionType() {
								LogUtils.loge(TAG,C.a(893));
								tractionType = 1;
							}
						}.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
					TokenPlusLogUtils.e(TAG,"Exception=" + e.getMessage());
				}
				break;
			// A user cancel is silent; an invalidated enrolment shows the new-fingerprint message,
			// and any other error shows the presenter's text when it is non-empty.
			case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ERROR:
				if(presenterBean.getAppLoginResponBean().getCode() != APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL){
					if (presenterBean.getAppLoginResponBean().getCode() == APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED) {
						ToolUtils.CustomAlertDialog(getResources().getString(R.string.new_fingerprint_enrolled_description), getContext());
					} else if (presenterBean.getAppLoginResponBean().getFingerErrorString() != null
							&& !"".equals(presenterBean.getAppLoginResponBean().getFingerErrorString())) {
						ToolUtils.CustomAlertDialog(presenterBean.getAppLoginResponBean().getFingerErrorString(),getContext());
					}
				}
				btntracon.setEnabled(true);
				btntracancel.setEnabled(true);
				break;
		}
	}
}
