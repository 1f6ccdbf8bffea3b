/*
 * Finds a PKI hardware token over Bluetooth, unlocks it with a PIN the user types, and then acts
 * on it according to the 'action' extra. For login or trans it exports the public key, a signature
 * and the user certificate; for delete it removes a container. The result goes back to the caller
 * through setResult. Once Bluetooth is confirmed on, query reads a Cards row on a worker thread,
 * decrypts its stored JSON to learn the device name and container, and posts PKI_CONNECT. The
 * main-thread handler then connects and opens the PIN dialog, whose OK button starts a second
 * worker thread that logs in and branches on the action. Worker threads mostly report progress and
 * errors by posting message codes to the shared handler, which owns the single progress dialog.
 */
package com.galtenex.plus.module.activity.pki;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ModifyAlertDialogTypeface;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.rt.BASE64Encoder;

import flexjson.JSONDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * 扫描PKI设备
 */
public class PkiHardWareActivity extends IsprintActivity {
	
	public static final String TAG = "PkiHardWareActivi";
	/**
	 * Card serial: read from the 'sn' extra for login or trans, then overwritten by query with
	 * column 1 of the matching Cards row, which also becomes containerName.
	 */
	String sn;
	/**
	 * Device name from the SIGN object of the decrypted card JSON; stays null when that key is
	 * absent, and is the first argument to SOF_Connect.
	 */
	String pkiDeviceName;
	Context mContext;
	/**
	 * Value of the 'action' extra: 'login' and 'trans' select the export-and-sign path, 'delete'
	 * removes a container, and both worker threads call equals on it.
	 */
	String action;
	String title;
	/**
	 * The chained assignment gives title and code the same decoded value; title is the first PIN
	 * dialog title, and signcert replaces code with the 'code' extra before hashing it.
	 */
	String code = title = NativeHelper.decode(1712);
	/**
	 * Handler message codes: PKI_CONNECT runs the connection step, the four codes from 101 to 104
	 * only replace the progress text, MSG_ERROR shows msg.obj in an alert and SHOW_LOADING shows a
	 * generic spinner.
	 */
	public static final int PKI_CONNECT = 3;
	private static final int MSG_ERROR = 1;
	private static final int CONNECT_PKI_DEVICE = 101;
	public static final int SHOW_LOADING = 4;
	/**
	 * Request code for the system Bluetooth prompt, matched again in onActivityResult.
	 */
	public static final int REQUEST_PKI_HARDWARE_OPEN_BULE = 2;
	protected static final int DELETE_CERT = 102;
	protected static final int EXPORT_CERT = 103;
	protected static final int LOGIN_PKI = 104;
	
	BluetoothAdapter mBluetoothAdapter;
	String containerName;
	ProgressDialog progressDialog;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main thread's looper; this is what lets worker threads change dialogs by posting codes here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.decode(1251),"[PkiHardWareActivity.handleMessage]");
			switch (msg.what) {
			case PKI_CONNECT:
				connectHardWare();
				break; 
			case LOGIN_PKI:
				String loginpki = getResources().getString(R.string.login_pki_device);
				showLoading(loginpki);
				break;
			case EXPORT_CERT:
				String exportCert = getResources().getString(R.string.export_pki_cert);
				showLoading(exportCert);
				break;
			case DELETE_CERT:
				String deleteCert = getResources().getString(R.string.delete_pki_container);
				showLoading(deleteCert);
				break;
			case CONNECT_PKI_DEVICE:
				String connectDevice = getResources().getString(R.string.connect_pki_device);
				showLoading(connectDevice);
			break;
			case MSG_ERROR:
				dismissLoading();
				showErrorDialog((String) msg.obj);
				break;
			// An existing progress dialog is reused whatever its message, so a spinner left by
			// showLoading(String) keeps its earlier text.
			case SHOW_LOADING: {
				if(progressDialog == null){
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle(null);
					progressDialog.setMessage(getResources().getString(R.string.loadingonlymsg));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
				} 
				progressDialog.show();
				break;
			}
			default: 
				break;
			}
		}

		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.onCreate]");
		super.onCreate(savedInstanceState);
		mContext = PkiHardWareActivity.this; 
		LogUtils.loge(TAG, "oncreate");
		if(getIntent() != null){
			action = getIntent().getStringExtra("action");
		}
		// Without an adapter, or with Bluetooth off, the system enable prompt is shown and the
		// lookup waits for onActivityResult; otherwise the card lookup starts at once.
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null
				|| !mBluetoothAdapter.isEnabled()) {
			// 如果不支持蓝牙，或者蓝牙没有被打开，那么请求打开手机蓝牙
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent,	REQUEST_PKI_HARDWARE_OPEN_BULE);

		} else {
			query();
		}
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.onActivityResult]");
		super.onActivityResult(requestCode, resultCode, data);
		// query runs only if the user accepted the prompt and the adapter now reports enabled; a
		// refusal leaves the activity open with no lookup started.
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_PKI_HARDWARE_OPEN_BULE) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				query();
			}
			
		} 
	}
	/**
	 * Runs on the main thread from PKI_CONNECT, after query has filled pkiDeviceName and
	 * containerName. A zero return from SOF_Connect opens the PIN dialog with the default title;
	 * any other code disconnects and shows a non-cancelable alert whose OK closes the activity.
	 */
	private void connectHardWare(){
		LogUtils.loge(TAG,"[PkiHardWareActivity.connectHardWare]");
		LogUtils.loge(TAG, "connectHardWare");
		handler.sendEmptyMessage(CONNECT_PKI_DEVICE);
		int iRet = SOF_K5DeviceLib.SOF_Connect(pkiDeviceName, "12345678");
		if (iRet == 0) {
			getCert(containerName,title);
		} else {
			dismissLoading();
			SOF_K5DeviceLib.SOF_Disconnect();
			LogUtils.loge(TAG, "\u6769\u70b4\u5e34\u6fb6\u8fab\u89e6");
			AlertDialog.Builder builder = new AlertDialog.Builder(PkiHardWareActivity.this);
			builder.setTitle(R.string.Message);
			builder.setMessage(R.string.pki_connect_fail);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtils.loge(NativeHelper.decode(1240),"[PkiHardWareActivity.onClick]");
					PkiHardWareActivity.this.finish();
				}
			});
			builder.setCancelable(false);
			builder.show();
		} 
	}
  
	/**
	 * Shows the PIN dialog for containerName; a non-empty msgTitle replaces the default input-pin
	 * title, which is how an empty or rejected PIN reopens the dialog with the error text. Each
	 * retry calls this method again and builds a new dialog.
	 */
	private void getCert(final String containerName,String msgTitle){
		LogUtils.loge(TAG,"[PkiHardWareActivity.getCert]");
		LogUtils.loge(TAG, "getCert");
		AlertDialog.Builder builer = new AlertDialog.Builder(
				PkiHardWareActivity.this);
		View view = getLayoutInflater().inflate(R.layout.pki_input_pin, null);
		String title;
		if (msgTitle.equals("")) {
			title = getResources().getString(R.string.input_pin);
		} else {
			title = msgTitle;
		}
		builer.setTitle(title);
		builer.setView(view);
		final EditText edit = (EditText) view.findViewById(R.id.pki_input);
		// Cancel disconnects and finishes with RESULT_OK but no data, so the caller can tell
		// cancellation from success only by the missing extras.
		builer.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogUtils.loge(NativeHelper.decode(1292),"[PkiHardWareActivity.onClick]");
						SOF_K5DeviceLib.SOF_Disconnect();
						dismissLoading();
						setResult(RESULT_OK,null);
						finish();
					}
				});

		builer.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtils.loge(NativeHelper.decode(1286),"[PkiHardWareActivity.onClick]");
						final String pin = edit.getText().toString();
						if ("".equals(pin)) {
							String pkiPin = getResources().getString(R.string.error_pin);
							getCert(containerName, pkiPin);
						} else {
					    closeInput(edit);
						showLoading();
						// Login and token calls run off the main thread; dialog changes go back
						// through the handler or runOnUiThread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								String tag = NativeHelper.decode(776);
								LogUtils.loge(tag,"[PkiHardWareActivity.run]");
								// A null instance for the K5RSA type is reported to the user as a
								// container creation failure.
								SOF_K5AppLib sof = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
								// One-element out-array the login call can write into; it is not
								// read afterwards.
								int[] pnRetry = new int[1];
								if (sof != null) {
									handler.sendEmptyMessage(LOGIN_PKI);
									int flag = sof.SOF_Login(pin, pnRetry);
									if (flag==0) {
										if(action.equals("login") || action.equals("trans")){
										String exportpublickey = exportPublickey(containerName,sof); 
										LogUtils.loge("===vvvlgvvv===", "finish publickeystr");
										// exportPublickey returns "" on failure, so an empty key
										// skips signing and export. signcert also returns ""
										// rather than null on failure, and an empty signature
										// skips the export too.
										if(exportpublickey!=null && !"".equals(exportpublickey)){
											String signcert = signcert(containerName, sof);
												if(signcert!=null && !"".equals(signcert)){
													LogUtils.loge("===lg===","signcert:"+signcert);
													exportCert(sof, exportpublickey, signcert,containerName);
												}
									}
										}else if(action.equals("delete")){
											// For deletion the container name comes from the 'sn'
											// extra rather than from query; index and position
											// default to 0 and are passed back unchanged so the
											// caller can find its entry.
											int index = getIntent().getIntExtra("index", 0);
											int position = getIntent().getIntExtra("position", 0);
											String containerName = getIntent().getStringExtra("sn");
											handler.sendEmptyMessage(DELETE_CERT);
											sof.SOF_DeleteContainer(containerName);
											SOF_K5DeviceLib.SOF_Disconnect();
											Intent i = new Intent();
											i.putExtra("index", index);
											i.putExtra("position", position);
											
											LogUtils.loge(tag, " sn: "+" index: "+index+" position: "+position);
											setResult(RESULT_OK, i);
											finish();
										}
									} else {
										// A nonzero login result reopens the PIN dialog on the
										// main thread with the error title; the worker then falls
										// through to remove the spinner.
										LogUtils.loge(tag,"SOF_Login fail");
										final String pkiPin = getResources().getString(R.string.error_pin);
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												getCert(containerName, pkiPin);
											}
										});
									}
								} else {
									LogUtils.loge(tag,"\u947e\u5cf0\u5f47\u7039\u70b0\u7de5\u6fb6\u8fab\u89e6 fail");
									String createFail = getResources().getString(R.string.create_container_fail);
									sendErrorMsg(createFail);
								}
								// Reached on every branch, so the spinner is removed even after a
								// path above finished the activity or reopened the dialog.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.decode(2301),"[PkiHardWareActivity.run]");
										dismissLoading();
									}
								});
								}

						}).start();
						}
					}
				});
		AlertDialog ad = builer.create();
		ad.show();
		ModifyAlertDialogTypeface.modify(ad);
		Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();
		// OK starts disabled for PINs shorter than four characters; for example 'abc' leaves it
		// off, and a fourth character turns it on through the watcher below.
		if(edit.getText().toString().length() < 4){
			PositiveButton.setEnabled(false);
		}else{
			PositiveButton.setEnabled(true);
		}
		edit.addTextChangedListener(new TextWatcher(){
			Button PositiveButton= ModifyAlertDialogTypeface.getButtonPositive();
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	LogUtils.loge(TAG,"[PkiHardWareActivity.beforeTextChanged]");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	LogUtils.loge(TAG,"[PkiHardWareActivity.onTextChanged]");
				if(edit.getText().toString().length() < 4){
					PositiveButton.setEnabled(false);
				}else{
					PositiveButton.setEnabled(true);
				}
            }

            @Override
            public void afterTextChanged(Editable s) {
            	LogUtils.loge(NativeHelper.decode(1277),"[PkiHardWareActivity.afterTextChanged]");
            }
        });
	
		// Back behaves like Cancel: disconnect, then finish with an empty OK result; returning
		// false leaves the key event unconsumed.
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				LogUtils.loge(NativeHelper.decode(1267),"[PkiHardWareActivity.onKey]");
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					SOF_K5DeviceLib.SOF_Disconnect();
					dismissLoading();
					setResult(RESULT_OK,null);
					finish();
				}
				return false;
			}
		});
	}

	/**
	 * Reads the user certificate of container sn into a 4096-byte buffer, trims it to the reported
	 * length, parses it as X.509 and Base64-encodes its encoded form. On success the launching
	 * intent gets pkiHardCert, publicKeyStr and signedData and is returned with RESULT_OK; a
	 * nonzero code or a parse exception returns nothing from here and does not disconnect.
	 */
	private void exportCert(SOF_K5AppLib sof, String publickeystr, String signcert,String sn) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.exportCert]");
		byte[] pbCert = new byte[4096];
		int[] pnLen = new int[1];
		handler.sendEmptyMessage(EXPORT_CERT);
		int iRet = sof.SOF_ExportUserCert(sn, 1, pbCert, pnLen);
		if (iRet == 0) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Only the reported length is kept; for example, a reported length of 1200 copies the
			// first 1200 bytes of the buffer.
			os.write(pbCert, 0, pnLen[0]);
			X509Certificate x509 = null;
			try {
				x509 = X509Certificate.getInstance(os.toByteArray());
				if(null!=x509){
					dismissLoading();
					SOF_K5DeviceLib.SOF_Disconnect();
					byte[] encode = x509.getEncoded();
					String pkiHardCert = new BASE64Encoder().encode(encode);
					LogUtils.logd("===lg===pkiHardCert", pkiHardCert);
					LogUtils.loge("===lg===publickeystr", publickeystr);
					Intent intent = getIntent();
					intent.putExtra("pkiHardCert", pkiHardCert);
					intent.putExtra("publicKeyStr", publickeystr);
					intent.putExtra("signedData", signcert);
					setResult(RESULT_OK,intent);
					finish();
				}
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hashes the 'code' extra as UTF-8 and signs the digest with the key of containerName,
	 * returning the signature in Base64, or "" when either call returns nonzero. It takes a new
	 * K5RSA instance from the device library instead of the sof argument.
	 */
	private String signcert(String containerName, SOF_K5AppLib sof) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.signcert]");
		String signcertdata="";
		code = getIntent().getStringExtra("code");
		LogUtils.loge("===lg===code",code);
		SOF_K5AppLib k5 = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
		byte[] pbDigest = new byte[128];
		int[] pnLen = new int[1];
		try {
			// The value 4 is passed both here and as the algorithm to the sign call; pnLen
			// receives the digest length, which limits how much of pbDigest is signed.
			int iRet = k5.SOF_DigestData(4, code.getBytes("UTF-8"), code.getBytes("UTF-8").length, pbDigest, pnLen);
			if (iRet == 0) {
				LogUtils.loge("===lg===","DigestData success");
				byte[] pbSignature = new byte[2048];
				int[] pnSigLen = new int[1];
				// The 1 matches the value passed to the export calls; only the first pnLen[0]
				// bytes of the 128-byte digest buffer are signed.
				int iRet1 = k5.SOF_SignData(containerName, 1, 4, pbDigest, pnLen[0], pbSignature, pnSigLen);
				if (iRet1 == 0) {
					LogUtils.loge("===lg===","SignData success");
					byte[] temp = toByteArray(pbSignature,pnSigLen);
					String content = new String(Base64.encodeBase64(temp),"UTF-8");
					signcertdata = content;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return signcertdata;
	}
	/**
	 * Exports the raw public-key blob of containerName, converts it with
	 * PkiController.getPublicKey and returns the Base64 of its standard encoding, or "" when the
	 * export call returns nonzero.
	 */
	private String exportPublickey(String containerName,SOF_K5AppLib sof){
		LogUtils.loge(TAG,"[PkiHardWareActivity.exportPublickey]");
		byte[] pbPublicKeyBlob = new byte[2048];
		int[] pnLen = new int[1];
		String publickeystr="";
		int iRet = sof.SOF_ExportPublicKeyBlob(containerName, 1, pbPublicKeyBlob, pnLen);
		LogUtils.loge("===lg===", "exportPublickey:");
		if (iRet == 0) {
			LogUtils.loge("===lg===", "exportPublickey success");
			byte[] temp = toByteArray(pbPublicKeyBlob,pnLen);
			PublicKey publicKey = PkiController.getPublicKey(temp);
			String publickey = new BASE64Encoder().encode(publicKey.getEncoded());
			publickeystr =publickey;
			}
		return publickeystr;
	}
	/**
	 * Copies the first pnLen[0] bytes of a token output buffer into an exact-size array. If
	 * pnLen[0] exceeds the buffer, the copy exception is caught and the remaining bytes stay zero.
	 */
	private static byte[] toByteArray(byte[] bytes, int[] pnLen) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.toByteArray]");
		byte[] temp = new byte[pnLen[0]];
		try {
			for (int i = 0; i < pnLen[0]; i++) {
				temp[i] = bytes[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
	/**
	 * Posts the text as MSG_ERROR so a worker thread can reach the main-thread alert, which first
	 * dismisses the spinner.
	 */
	private void sendErrorMsg(String error) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.sendErrorMsg]");
		Message msg = handler.obtainMessage();
		msg.obj = error;
		msg.what = MSG_ERROR;
		handler.sendMessage(msg);
	}

	/**
	 * The OK button has no listener, so it only closes the alert and the activity stays open.
	 */
	private void showErrorDialog(String error) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.showErrorDialog]");
		new AlertDialog.Builder(this).setTitle(R.string.Message)
				.setMessage(error)
				.setPositiveButton(R.string.OK, null).create().show();
	}
	public void closeInput(EditText editext){
		LogUtils.loge(TAG,"[PkiHardWareActivity.closeInput]");
		InputMethodManager inputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(editext.getWindowToken(),0); // 强制隐藏键盘
	}
	/**
	 * Posts SHOW_LOADING instead of touching the dialog directly, so it can be called from any
	 * thread.
	 */
	private void showLoading() {
		LogUtils.loge(TAG,"[PkiHardWareActivity.showLoading]");
		Message msg = handler.obtainMessage();
		msg.what = SHOW_LOADING;
		handler.sendMessage(msg);
	}
	/**
	 * The message is set only when a new dialog is built; dismissLoading clears the field only if
	 * the dialog was showing, so a hidden leftover dialog would be shown again with its old text.
	 */
	private void showLoading(String msgStr) {
		LogUtils.loge(TAG,"[PkiHardWareActivity.showLoading]");
		dismissLoading();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(null);
			progressDialog.setMessage(msgStr);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}
	/**
	 * Clearing the field makes the next showLoading build a fresh dialog with its own message.
	 */
	private void dismissLoading() {
		LogUtils.loge(TAG,"[PkiHardWareActivity.dismissLoading]");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Shows the spinner, then on a worker thread finds the card row, decrypts its data to set
	 * pkiDeviceName, sn and containerName, enumerates devices and posts PKI_CONNECT.
	 */
	private void query() {
		LogUtils.loge(TAG,"[PkiHardWareActivity.query]");
		LogUtils.loge(TAG, "query");

		showLoading();
		final String index = getIntent().getStringExtra("index");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String pkiDevice = NativeHelper.decode(1128);
				LogUtils.loge(TAG,"[PkiHardWareActivity.run]");
				SqlcipherDBOp dbop = null;
				Cursor cursor = null;
				try {
					dbop = SqlcipherDBOp.getInstance(getApplicationContext());
					if (dbop != null) {
						// For login or trans, column1 is matched against the 'sn' extra; otherwise
						// column0 is matched against 'index'. The "" + turns a missing extra into
						// the text "null".
						if(action.equals("login") || action.equals("trans") ){
							sn = getIntent().getStringExtra("sn");
							cursor = dbop.query("select * from Cards where column1=?",
									new String[] { "" + sn });
						}else{
							cursor = dbop.query(
									"select * from Cards where column0=?",
									new String[] { "" + index });
						}
						// Only the first matching row is used.
						if (cursor != null && cursor.getCount() >= 1) {
							cursor.moveToFirst();
							AES256Concrete mAES256Concrete = new AES256Concrete();
							String keyiter="";
						// column6 may hold TokenCardInfoBean JSON carrying keyIter; if it does not
						// start with '{', keyiter stays "".
						String column5 = ""	+ cursor.getString(cursor.getColumnIndex("column6"));
						String username = "" +cursor.getString(cursor.getColumnIndex("column4"));
 						if (column5!=null && column5.startsWith("{")) {
							TokenCardInfoBean mCardInfoBean = new JSONDeserializer<TokenCardInfoBean>()
									.deserialize(column5,TokenCardInfoBean.class);
							keyiter = mCardInfoBean.getKeyIter();
						}
						byte[] key;
						// Global.map caches the derived key in Base64 under the column4 value, so
						// later lookups for the same card skip UrlHandleUtils.getKey.
						if(Global.map.get(username)!=null){
							String mapkey = Global.map.get(username).toString();
							key = cn.wind.smjce.util.encoders.Base64.decode(mapkey);
						}else{
							key = UrlHandleUtils.getKey(mContext, keyiter);
							Global.map.put(username, new String(cn.wind.smjce.util.encoders.Base64.encode(key)));
						}
						
						// column4 is both the cache key and the Base64 ciphertext; it is decrypted
						// with AES256Concrete into JSON text.
						byte[] column4Decrypt = cn.wind.smjce.util.encoders.Base64.decode(""+ cursor
								.getString(cursor.getColumnIndex("column4")));
				        byte[] clearText = mAES256Concrete.decode(
				    			column4Decrypt,key);
						String message = new String(clearText);
						JSONObject results = new JSONObject(message);
						if (results.has("SIGN")) {
							JSONObject pki = results.getJSONObject("SIGN");
							// pkiDeviceName is assigned only when the SIGN object contains the
							// decoded key name.
							if (pki != null && pki.has(pkiDevice)) {
								pkiDeviceName = pki.getString(pkiDevice);
							}
						}
						// Cursor column 1 becomes both sn and the containerName that
						// connectHardWare passes to getCert.
						sn = cursor.getString(1);
						containerName = sn;
					}
				 }
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoading();
				} finally {
					if (dbop != null) {
						dbop.close();
					}
					if(cursor!=null){
						cursor.close();
					}
				}

				ArrayList<String> arrays = new ArrayList<String>();
				// Enumeration fills arrays on this worker thread before the connection is
				// requested; the list is not read afterwards.
				SOF_K5DeviceLib.SOF_EnumDevices(mContext, arrays);
				Message msg = handler.obtainMessage();
				msg.what = PKI_CONNECT;
				handler.sendMessage(msg);
			} 

		}).start();
	}
	
	/**
	 * Throws and logs when mSecret is null; otherwise stores it on dbop.mSecret.
	 */
	private void setPassword(SqlcipherDBOp dbop, String mSecret)
			throws Exception {
		LogUtils.loge(TAG,"[PkiHardWareActivity.setPassword]");
		if (null == mSecret) {
			AndroidUtility.writeLog(TAG,"[password=" + mSecret+"]");
			throw new Exception("password is null");
		}
		dbop.mSecret = mSecret;
	}

}
