/*
 * Hosts the screen for one stored card: a bottom bar of camera, challenge and transaction tabs
 * over a single fragment container, where the card type and function string from the starting
 * intent choose the first fragment and which tabs stay visible. Fragments are swapped by tab
 * clicks, by activity results from the QR scanner and face check, and by app broadcasts that this
 * activity's own receiver turns into fragment transactions, with the intent's serialized card map
 * passed to each new fragment. Scanned QR text goes to UrlHandleUtils.dealUrlScan, whose callbacks
 * broadcast back into the same receiver. A hardware PKI flow runs query, connectHardWare, getCert,
 * then exportPublickey, signcert and exportCert in that order, moving between worker threads and
 * mHandler, which owns the progress and error dialogs.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.face.ResetFace;
import com.galtenex.plus.module.activity.face.TrainDialog;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.opencv.FragileQRFragmentActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.EasyLoginTask;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ModifyAlertDialogTypeface;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.scan.QRCodeParam;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.rt.BASE64Encoder;

import flexjson.JSONDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.json.JSONObject;

import app.strings.NativeHelper;

public class TokenFragmentActivity extends FragmentActivity implements View.OnClickListener, ResetFace{

	public static final String TAG = "TokenFragmentActi";

	/**
	 * True from onResume until onPause, so isCreate() tells callers whether this activity is in
	 * the foreground.
	 */
	private boolean isCreate = false;

	/**
	 * Static so that popAllFragments and popCurrentFragment can be called without an instance. It
	 * holds the manager of the most recently created instance of this activity until that instance
	 * is destroyed.
	 */
	private static FragmentManager mFragmentManager;
	//fragment的唯一标示INDEX
	static final int capture_fragment_tab = 2;
	/**
	 * These values are stored as view tags on the three radio buttons in initUI and read back in
	 * onClick to pick a branch, so each one only has to differ from the others.
	 */
	static final int challenge_fragment_tab = 3;
	static final int transaction_fragment_tab = 4;

	////设置radioButton的背景颜色,fragment的切换,以及设置其可见与隐藏

	public RadioButton rb_camera;
	private RadioButton rb_challenge;
	private RadioButton rb_transaction;
	public RelativeLayout layout_bottom;
	TokenInfoFragment tokenInfoFragment;
	/**
	 * Both values come from the starting intent and are passed unchanged in the arguments of the
	 * token, photo and PKI fragments built in initFragment and showTokenInfoFragment.
	 */
	public boolean showEndToast;
	public long endTime;
	/** 页面传值传过来的userlistindex */
	private String mID;
	/** 标志 */
	private boolean flag = false;
	/** 传值过来的用于判断是什么类型的卡 */
	private int cardType ;
	/**
	 * algorithmType and otpType default to 0 when the intent omits them, and each fragment built
	 * here receives both.
	 */
	private int algorithmType ;
	private int otpType = 0;
	/**
	 * The value set here is replaced in onCreate by the map's "function" entry; initFragment hides
	 * tabs according to which digit characters it contains, and a null value skips that step.
	 */
	private String function = NativeHelper.getString(1932);
	private String mSN;
	/**
	 * Read only in onActivityResult for request code 2; while it is null that branch does nothing,
	 * so query is never started.
	 */
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Passed to UrlHandleUtils.dealUrlScan with each scanned QR text.
	 */
	public PublicKey mCertkey;

	/** 序列化传值 */
	private SerializableMap sMap;
	/** 传值过来的参数集合 */
	private Map<String, Object> tokenMap;
	/**
	 * Holds the QR text of the most recent scan, whether it arrived through onActivityResult or
	 * doScanLogin.
	 */
	public String loginurls;
	Context mContext;
	/**
	 * Set when a confirm-info broadcast shows the confirmation page; onConfirm forwards to it, and
	 * it stays null until then.
	 */
	TransactionConfirmInfoFragment transactionConfirmInfoFragment = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
	 * this instance exists.
	 */
	private FragmentBreakBroadcast mBroadcast = new FragmentBreakBroadcast();
	/**
	 * Turns app broadcasts into UI changes for this activity: each action sets up a fragment with
	 * the activity's card fields and commits it, resets tab icons, or hands a result to mHandler.
	 */
	public class FragmentBreakBroadcast extends BroadcastReceiver
	{
		/**
		 * Runs on the main thread, so the fragment transactions and view changes below need no
		 * extra posting.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtils.loge(NativeHelper.getString(179), "[TokenFragmentActivity.onReceive]");
			// Each branch matches one of the actions added in registerReceiver; an unlisted action
			// falls through every branch and is ignored.
			if(null==intent) return;
			String action = intent.getAction();
			// Re-selecting the camera tab through performClick runs the same path as a user tap in
			// onClick, which opens the QR scanner.
			if("com.galtenex.re.camare".equals(action)){
				rb_camera.performClick();
			}else if("com.galtenex.easy.login".equals(action)){
				// Without a connection the scan is dropped silently, and doScanLogin is not
				// called.
				if(!AndroidUtility.coninternet(mContext))return;
				//不开扫描识别
				doScanLogin(intent);
			}else if("com.galtenex.easy.login.result.fragment".equals(action)){
				// The "result" extra becomes msg.obj, and the LOGIN_SUCCESS case in mHandler
				// parses it to build the message of its dialog.
				LogUtils.loge("gggggg", "=lg888===========sendBroadcast=================");
				Message msg = new Message();
				msg.what = LOGIN_SUCCESS;
				msg.obj = intent.getStringExtra("result");
				LogUtils.loge("gggggg", "=lg888=========== msg.obj ================="+msg.obj);
				mHandler.sendMessage(msg);
			}else if("com.galtenex.easy.tran.comfirm.info".equals(action)){
				dismissLoading();
				// The confirmation page reuses the broadcast's own extras as its arguments, such
				// as the operation bean and the URL fields that onDualTranslate put there, plus
				// the card map.
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				transactionConfirmInfoFragment = new TransactionConfirmInfoFragment();
				// getExtras returns the intent's extras bundle, so the confirm-info broadcast has
				// to carry extras for putSerializable to work.
				Bundle bundle = intent.getExtras();
				//序列化
				bundle.putSerializable("map", sMap);
				transactionConfirmInfoFragment.setArguments(bundle);
				transaction.replace(R.id.layout_base_navigationbar, transactionConfirmInfoFragment,"transactionConfirmInfoFragment");
				transaction.addToBackStack("transactionConfirmInfoFragment");
				transaction.commit();
			}else if("com.galtenex.easy.tran.comfirm.result".equals(action)){
				// popAllFragments keeps the bottom back-stack entry and removes the others, so the
				// new input page is stacked directly above the first page.
				dismissLoading();
				// 确认完后返回到输入页面
				popAllFragments();
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				TransactionInputFragment tokenFragment = new TransactionInputFragment();
				Bundle bundle = intent.getExtras();
				// Setting flag makes the transaction tab rebuild the input page on its next tap
				// and makes the STAR_TTOKENINFOFRAGMENT branch leave the icons alone.
				flag = true;
				rb_camera.setBackgroundResource(R.drawable.ic_camera);
				rb_challenge.setBackgroundResource(R.drawable.ic_challenge) ;
				rb_transaction.setBackgroundResource(R.drawable.ic_transaction2);
				bundle.putBoolean("ISRESULT", true);
				bundle.putString("userlistindex", mID);
				bundle.putInt("algorithmType", algorithmType);
				bundle.putInt("otpType", otpType);
				bundle.putInt("type", cardType);
				bundle.putSerializable("map", sMap);
				tokenFragment.setArguments(bundle);
				transaction.replace(R.id.layout_base_navigationbar, tokenFragment,"transactionInputFragment");
				transaction.addToBackStack("transactionInputFragment");
				transaction.commit();
			}else if("com.galtenex.easy.hard_pki_info".equals(action)){
				dismissLoading();
				// The tab visibility changes here last until another branch or initFragment
				// changes them again.
				rb_challenge.setVisibility(View.GONE);
				rb_camera.setVisibility(View.VISIBLE);
				rb_transaction.setVisibility(View.GONE);
				PKIInfoFragment fragment = new PKIInfoFragment();
				Bundle data = intent.getExtras();
				data.putString("userlistindex", mID);
				data.putInt("algorithmType", algorithmType);
				data.putInt("type", cardType);
				data.putSerializable("map", sMap);
				fragment.setArguments(data);
				FragmentTransaction transact = mFragmentManager.beginTransaction();
				transact.replace(R.id.layout_base_navigationbar, fragment,"softKPIFragment");
				transact.addToBackStack("softKPIFragment");
				transact.commit();
			}else if("com.galtenex.easy.hard_pki_tran_info".equals(action)){
				dismissLoading();
				HardPKIFragment fragment = new HardPKIFragment();
				Bundle data = intent.getExtras();
				data.putString("userlistindex", mID);
				data.putInt("algorithmType", algorithmType);
				data.putInt("type", cardType);
				data.putSerializable("map", sMap);
				fragment.setArguments(data);
				FragmentTransaction transact = mFragmentManager.beginTransaction();
				transact.replace(R.id.layout_base_navigationbar, fragment,"hardPKIFragment");
				transact.addToBackStack("hardPKIFragment");
				transact.commit();
			}else if("STAR_TTOKENINFOFRAGMENT".equals(action)){
				List<Fragment> list = mFragmentManager.getFragments();
				// With one fragment or fewer there is no second entry to check, and nothing
				// changes.
				if(list!=null&&list.size()>1&&!flag){
					if(!(list.get(1) instanceof TransactionInputFragment)&&!(list.get(1) instanceof CaptureFragment)&&!(list.get(1) instanceof ChallengeFragment)){
						cleanUI();
					}
				}
			}
		}
	};
	/** 提取弹出所有fragment */

	public static void popAllFragments()
	{
		// popBackStack only queues its work, so these pops and any transaction committed right
		// afterwards run later in the order they were requested.
		LogUtils.loge(TAG, "[TokenFragmentActivity.popAllFragments]");
		if( mFragmentManager != null)
		{
			// Pops one entry fewer than the back stack holds; for a count of 3, top starts at 2
			// and the loop pops twice, leaving the bottom entry, and for a count of 0 or 1 it pops
			// nothing.
			int top = mFragmentManager.getBackStackEntryCount() - 1;
			while( top-- > 0)
			{
				mFragmentManager.popBackStack();
			}
		}
	}

	/** 提取弹出当前fragment */

	public static void popCurrentFragment()
	{
		// Does nothing when no instance currently owns the static manager.
		LogUtils.loge(TAG, "[TokenFragmentActivity.popCurrentFragment]");
		if( mFragmentManager != null)
		{
			mFragmentManager.popBackStack();
		}
	}
	/**
	 * Returns a new array holding the first length[0] bytes of bT, for example length {5} gives a
	 * 5-byte copy. If length[0] is larger than bT, the index exception is caught and printed and
	 * the remaining bytes stay zero. A negative length throws before the try.
	 */
	private static byte[] toByteArray(byte[] bT, int[] length) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.toByteArray]");
		byte[] bL = new byte[length[0]];
		try {
			for (int i = 0; i < length[0]; i++) {
				bL[i] = bT[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bL;
	}
	/**
	 * Reports the flag that onResume and onPause keep up to date.
	 */
	public boolean isCreate() {
		return isCreate;
	}

	public void setCreate(boolean isCreate) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.setCreate]");
		this.isCreate = isCreate;
	}
	@Override
	protected void onResume() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onResume]");
		super.onResume();
		setCreate(true);
	}

	@Override
	protected void onPause() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onPause]");
		super.onPause();
		setCreate(false);
	}

	/**
	 * Every message sent by the receiver, the PKI flow and dealUrlScan goes to the handler
	 * returned here.
	 */
	public Handler getmHandler() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.getmHandler]");
		return mHandler;
	}

	/**
	 * Replacing the handler changes where later progress, error and login messages go, including
	 * those from worker threads already running, because they read the field when they send.
	 */
	public void setmHandler(Handler mHandler) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.setmHandler]");
		this.mHandler = mHandler;
	}
	/**
	 * The what codes handled by mHandler; CONNECT_PKI_DEVICE, EXPORT_CERT and LOGIN_PKI only
	 * change the text of the progress dialog.
	 */
	private static final int CONNECT_PKI_DEVICE = 103;
	/** 导出证书的标记 */
	protected static final int EXPORT_CERT = 104;
	/** 登录标记 */
	protected static final int LOGIN_PKI = 105;
	/**
	 * MSG_ERROR expects a String in msg.obj, which handleMessage shows in an error dialog.
	 */
	private static final int MSG_ERROR = 100;
	protected static final int PKI_CONNECT = 101;
	public static final int LOGIN_SUCCESS = 102;
	/**
	 * The single progress dialog shared by both showLoading overloads and dismissLoading; the
	 * one-argument showLoading replaces it, and the other reuses it.
	 */
	private ProgressDialog pd;
	// 动态获取
	private String pkiDeviceName;
	// 导出硬证书
	private String pkiHardCert;
	/** 导出签名公钥 */
	private String pkiHardPublicKey;
	/**
	 * exportCert fills this field together with the certificate and public key strings before it
	 * broadcasts that the hardware PKI result is ready.
	 */
	public String pkiHardSignedData;
	/**
	 * Passed to dealUrlScan and to AndroidUtility.sendException so that errors there are reported
	 * through mHandler.
	 */
	private HandlerErrorImp handlerErrorImp;
	/**
	 * signcert digests and signs the UTF-8 bytes of this value, so it must be non-null before a
	 * hardware PKI login goes ahead.
	 */
	public String resultCode;
	/**
	 * Steps run in a fixed order: the title feature before setContentView, the static manager
	 * before any fragment work, and initUI before initFragment, because initFragment changes the
	 * buttons that initUI looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onCreate]");
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_bottom_navigationbar);
		mContext = this;
		//加入到集合
		TokenApplication.getAppManager().addActivity(this); 
		// 记录者fragmentmanager
		mFragmentManager = getSupportFragmentManager();
		// "userlistindex" is optional; without it mID stays null and fragments receive a null
		// index.
		CharSequence id = getIntent().getCharSequenceExtra("userlistindex");
		algorithmType = getIntent().getIntExtra("algorithmType", 0);
		otpType = getIntent().getIntExtra("otpType", 0);
		if(null!=id){
			mID = id.toString();
		}
		showEndToast = getIntent().getBooleanExtra("showEndToast", false);
		endTime = getIntent().getLongExtra("endTime",0);
		// "type" is read as text and parsed, so a non-numeric value throws NumberFormatException
		// here; a missing or empty value leaves cardType at 0, which matches no branch in
		// initFragment.
		CharSequence codType = getIntent().getCharSequenceExtra("type");
		if(null!=codType&&!"".equals(codType)){
			cardType = Integer.parseInt(codType.toString());
		}

		// The "map" extra is required: its SerializableMap supplies tokenMap, from which SN,
		// function and all later column values are read.
		sMap = (SerializableMap) getIntent().getExtras().get("map");
		tokenMap = sMap.getMap();
		mSN = (String) tokenMap.get("SN");
		// This overwrites the default value of function, and a map without "function" sets it to
		// null.
		function = (String) tokenMap.get("function");
		BaseFragment.newInstance(mContext.getApplicationContext());
		// 初始化UI
		initUI();
		// Receivers are registered only after the UI exists, since every broadcast branch uses the
		// tab buttons or the static manager.
		initFragment();
		registerReceiver();
		handlerErrorImp = new HandlerErrorImp();
	}
	/**
	 * Picks the first page from cardType and then hides tabs. Types 1, 2, 3 and 7 show the token
	 * info page, with 2 hiding the camera tab and 3 and 7 hiding all three. Type 5 shows the photo
	 * token page, 6 the soft PKI page and 8 the hardware PKI page.
	 */
	void initFragment(){
		if (cardType == 1
				|| cardType == 3
				|| cardType == 7
				|| cardType == 2) {

			// Types 3 and 7 hide every tab and type 2 hides only the camera; type 1 keeps all
			// three.
			if (cardType == 3 || cardType == 7){
				rb_camera.setVisibility(View.GONE);
				rb_challenge.setVisibility(View.GONE);
				rb_transaction.setVisibility(View.GONE);
			}
			else if(cardType == 2)
				rb_camera.setVisibility(View.GONE);
			// showTokenInfoFragment clears the back stack first and reuses a token info page that
			// is already attached.
			showTokenInfoFragment();
		} else if(cardType == 5){
			// The photo token page receives the same set of arguments as the token info page.
			PhotoTokenFragment tokenFragment = new PhotoTokenFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userlistindex", mID);
			bundle.putLong("endTime", endTime);
			bundle.putInt("algorithmType", algorithmType);
			bundle.putInt("otpType", otpType);
			bundle.putBoolean("showEndToast", showEndToast);
			bundle.putInt("type", cardType);
			bundle.putSerializable("map", sMap);
			tokenFragment.setArguments(bundle);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.layout_base_navigationbar, tokenFragment,"photoTokenFragment");
			transaction.addToBackStack("photoTokenFragment");
			transaction.commit();
		} else if (cardType == 6){
			// Soft PKI cards keep only the camera tab, unless the function digits below hide it
			// too.
			rb_challenge.setVisibility(View.GONE);
			rb_transaction.setVisibility(View.GONE);
			PKIInfoFragment fragment = new PKIInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userlistindex", mID);
			bundle.putLong("endTime", endTime);
			bundle.putInt("algorithmType", algorithmType);
			bundle.putInt("otpType", otpType);
			bundle.putBoolean("showEndToast", showEndToast);
			bundle.putInt("type", cardType);
			bundle.putSerializable("map", sMap);
			fragment.setArguments(bundle);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.layout_base_navigationbar, fragment,"softKPIFragment");
			transaction.addToBackStack("softKPIFragment");
			transaction.commit();
		} else if (cardType == 8){
			// Hardware PKI cards keep only the camera tab and also pass the serial number.
			rb_challenge.setVisibility(View.GONE);
			rb_transaction.setVisibility(View.GONE);
			HardPKIFragment fragment = new HardPKIFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userlistindex", mID);
			bundle.putString("sn", mSN);
			// The "information" action is passed to the hardware PKI page together with the serial
			// number.
			bundle.putString("action", "information");
			bundle.putLong("endTime", endTime);
			bundle.putInt("algorithmType", algorithmType);
			bundle.putInt("otpType", otpType);
			bundle.putBoolean("showEndToast", showEndToast);
			bundle.putInt("type", cardType);
			bundle.putSerializable("map", sMap);
			fragment.setArguments(bundle);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.layout_base_navigationbar, fragment,"hardPKIFragment");
			transaction.addToBackStack("hardPKIFragment");
			transaction.commit();
		}
		// Digit checks on function can only hide tabs and never show one again. For "25" both 2
		// and 5 are present, so nothing more is hidden; for "2" the missing 5 hides challenge and
		// transaction; for "1" all three tabs are hidden.
		if(null!=function){
			boolean iscamera = function.contains("2");
			boolean istransaction = function.contains("3");
			boolean isLogin = function.contains("6");
			boolean chal = function.contains("5");
			// The single & evaluates all three checks; the camera is hidden only when the string
			// has none of the digits 2, 3 or 6.
			if(!iscamera&!istransaction&!isLogin){
				rb_camera.setVisibility(View.GONE);
				if(!chal){
					rb_camera.setVisibility(View.GONE);
					rb_challenge.setVisibility(View.GONE);
					rb_transaction.setVisibility(View.GONE);
				}
			}
			// Without 5 the transaction tab is hidden along with the challenge tab, whatever the
			// other digits are.
			if(!chal){
				rb_challenge.setVisibility(View.GONE);
				rb_transaction.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Each button carries its tab constant as a tag, which onClick unboxes with a cast to Integer,
	 * so every view that calls onClick must carry an Integer tag.
	 */
	void initUI() {
		layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		rb_camera = (RadioButton) findViewById(R.id.rb_camera);
		rb_camera.setTag(capture_fragment_tab);
		rb_camera.setOnClickListener(this);
		rb_challenge = (RadioButton) findViewById(R.id.rb_challenge);
		rb_challenge.setTag(challenge_fragment_tab);
		rb_challenge.setOnClickListener(this);
		rb_transaction = (RadioButton) findViewById(R.id.rb_transaction);
		rb_transaction.setTag(transaction_fragment_tab);
		rb_transaction.setOnClickListener(this);
		// Starts with all three icons unselected; onClick highlights the tapped one.
		cleanUI();
	}
	/**
	 * Resets all three icons to their unselected images; each selection path calls it first and
	 * then sets one selected image.
	 */
	void cleanUI() {
		rb_camera.setBackgroundResource(R.drawable.ic_camera);
		rb_challenge.setBackgroundResource(R.drawable.ic_challenge);
		rb_transaction.setBackgroundResource(R.drawable.ic_transaction);
	}

	/**
	 * Highlights the tapped tab and opens its page unless that page is already the manager's
	 * second fragment, in which case it returns early and also skips hideDrawerLayout.
	 */
	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onClick]");
		// 记录选中tab的index
		int tabIndex = (Integer) v.getTag();
		// Neither branch below commits this transaction; the show methods and the scanner launch
		// do their own work.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		List<Fragment> list = mFragmentManager.getFragments();
		// Clearing the icons first means exactly one icon is highlighted after the switch.
		cleanUI();
		switch (tabIndex) {
			// The camera tab opens the QR scanner activity; its result comes back to
			// onActivityResult with request code 1.
			case capture_fragment_tab:
				rb_camera.setBackgroundResource(R.drawable.ic_camera2);
				// A capture page that is already showing leaves the highlight in place and does
				// nothing else.
				if(list!=null&&list.size()>1&&list.get(1) instanceof CaptureFragment){
					return ;
				}else {
					if(list!=null){
						list.clear();
					}
					// The scanner is set to scan QR codes only, with the zoom at 200, the flash
					// off and the layout for this screen.
					QRCodeParam param = new QRCodeParam();
					param.setOnlyScanQRcode(true);
					param.setZoom(200);
					param.setFalsh(false);
					param.setLayoutId(R.layout.qr_surface_view3);
					Intent intent = new Intent();
					intent.setClass(this, FragileQRFragmentActivity.class);
					intent.putExtra("qrCodeParam", param);
					intent.putExtra("title", mContext.getString(R.string.scan));
					//处理重定义相机
					startActivityForResult(intent, 1);
				}
				break;
			// showChallengeFragment clears the back stack before it adds a new challenge page.
			case challenge_fragment_tab:
				rb_challenge.setBackgroundResource(R.drawable.ic_challenge2) ;
				// Only a challenge page that is already showing returns early; any other page is
				// replaced.
				if(list!=null&&list.size()>1&&list.get(1) instanceof ChallengeFragment){
					return ;
				}
				if(list!=null){
					list.clear();
				}
				showChallengeFragment();
				break;
			// The transaction tab reuses a showing input page only when flag is false; after a
			// confirmed transaction set flag, a tap always builds a fresh input page.
			case transaction_fragment_tab:
				rb_transaction.setBackgroundResource(R.drawable.ic_transaction2);
				if(list!=null&&list.size()>1&&!flag){
					//判断是否为点击确认交易进入到输入页面，如果是begintransaction，如果不是并登陆不用进入到输入页面
					if(list.get(1) instanceof TransactionInputFragment){
						return ;
					}
				}
				if(list!=null){
					list.clear();
				}
				// Clearing flag here makes a later tap on a showing input page return early again.
				flag = false;
				showTransactionInputFragment();
				break;
			default:
				break;

		}
		//点击其他键收起侧边键
		hideDrawerLayout();
	}

	/**
	 * 启动TokenInfoFragment
	 * */
	private void showTokenInfoFragment() {
		// Clears the back stack down to its bottom entry, then either reuses an attached token
		// info page or adds a new one with the card's arguments.
		LogUtils.loge(TAG, "[TokenFragmentActivity.showTokenInfoFragment]");
		// 清理fragment Stack
		popAllFragments();
		// An attached page found by its tag is reused as it is: the field points to it and nothing
		// is committed, so its old arguments remain.
		Fragment fragments = mFragmentManager.findFragmentByTag("tokenInfoFragment");
		if(null!=fragments){//判断是否存在
			tokenInfoFragment = (TokenInfoFragment) fragments;
            return ;
		}
		// The arguments mirror those that initFragment gives the other first pages, so every page
		// reads the same keys.
		tokenInfoFragment = new TokenInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userlistindex", mID);
		bundle.putLong("endTime", endTime);
		bundle.putInt("algorithmType", algorithmType);
		bundle.putInt("otpType", otpType);
		bundle.putBoolean("showEndToast", showEndToast);
		bundle.putInt("type", cardType);
		bundle.putSerializable("map", sMap);
		tokenInfoFragment.setArguments(bundle);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if(mFragmentManager.findFragmentByTag("tokenInfoFragment")!= null){
			transaction.remove(tokenInfoFragment);
		}
		transaction.replace(R.id.layout_base_navigationbar, tokenInfoFragment,"tokenInfoFragment");
		transaction.addToBackStack("TokenInfoFragment");
		transaction.commit();
	}
	/**
	 * 启动挑战码Fragment
	 * */
	private void showChallengeFragment() {
		// The challenge page gets the index, algorithm, OTP type, card type and map, but not the
		// end time or the toast flag.
		LogUtils.loge(TAG, "[TokenFragmentActivity.showChallengeFragment]");
		//清理fragment Stack
		popAllFragments();
		ChallengeFragment challengeFragment = new ChallengeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userlistindex", mID);
		bundle.putInt("algorithmType", algorithmType);
		bundle.putInt("otpType", otpType);
		bundle.putInt("type", cardType);
		bundle.putSerializable("map", sMap);
		challengeFragment.setArguments(bundle);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.layout_base_navigationbar, challengeFragment,"challengeFragment");
		transaction.addToBackStack("ChallengeFragment");
		transaction.commit();
	}

	/**
	 * 启动交易输入Fragment
	 * */
	private void showTransactionInputFragment() {
		// The transaction input page gets the same arguments as the challenge page; receiver-built
		// input pages also carry the result extras.
		LogUtils.loge(TAG, "[TokenFragmentActivity.showTransactionInputFragment]");
		//清理fragment Stack
		popAllFragments();
		TransactionInputFragment transactionFragment = new TransactionInputFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userlistindex", mID);
		bundle.putInt("algorithmType", algorithmType);
		bundle.putInt("otpType", otpType);
		bundle.putInt("type", cardType);
		bundle.putSerializable("map", sMap);
		transactionFragment.setArguments(bundle);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.layout_base_navigationbar, transactionFragment,"transactionFragment");
		transaction.addToBackStack("TransactionFragment");
		transaction.commit();
	}
	/**
	 * 点击其他键，隐藏侧边键
	 * */
	private void hideDrawerLayout() {
		// For each of the four tags that is attached, calls the token info page's
		// hideDrawerLayout, so it can run up to four times in one call when tokenInfoFragment is
		// set.
		LogUtils.loge(TAG, "[TokenFragmentActivity.hideDrawerLayout]");
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if (mFragmentManager.findFragmentByTag("tokenInfoFragment") != null) {
			transaction.hide(mFragmentManager.findFragmentByTag("tokenInfoFragment"));
			if (tokenInfoFragment != null) {
				tokenInfoFragment.hideDrawerLayout();
			}
		}
		if (mFragmentManager.findFragmentByTag("photoTokenFragment") != null) {
			transaction.hide(mFragmentManager.findFragmentByTag("photoTokenFragment"));
			if (tokenInfoFragment != null) {
				tokenInfoFragment.hideDrawerLayout();
			}
		}
		if (mFragmentManager.findFragmentByTag("softKPIFragment") != null) {
			transaction.hide(mFragmentManager.findFragmentByTag("softKPIFragment"));
			if (tokenInfoFragment != null) {
				tokenInfoFragment.hideDrawerLayout();
			}
		}
		if (mFragmentManager.findFragmentByTag("outLineCardFragment") != null) {
			transaction.hide(mFragmentManager.findFragmentByTag("outLineCardFragment"));
			if (tokenInfoFragment != null) {
				tokenInfoFragment.hideDrawerLayout();
			}
		}
	}

	/*
	 * 摄像头识别标记
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onActivityResult]"+"resultCode:"+resultCode+","+"requestCode"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent, such as a cancelled activity that sets no result, skips every
		// branch, including forwarding to fragments.
		if (data != null) {
			// "challenge" and "transaction" return at once, while "login" runs the scan login and
			// then continues to the checks below.
			String type = data.getStringExtra("nav_type");
			if ("challenge".equals(type)) {
				showChallengeFragment();
				hideDrawerLayout();
				return;
			}else if ("transaction".equals(type)) {
				showTransactionInputFragment();
				hideDrawerLayout();
				return;
			}else if ("login".equals(type)) {
				// The scan login starts before the token info page is rebuilt, so the progress
				// dialog from doScanLogin appears over the page change.
				doScanLogin(data);
				showTokenInfoFragment();
				hideDrawerLayout();
			}
			//摄像扫描的返回值是通过data数据返回的
			int reqcode = data.getIntExtra("qrresult", -1);
			// Scanner codes 0, 1 and 2 are all handled the same way, as a scan login, and any
			// other code or a missing extra (−1) skips it.
			if (reqcode == 2 || reqcode == 1 || reqcode == 0) {
				if(!AndroidUtility.coninternet(mContext))return ;

				loginurls = data.getStringExtra("qrtext");
				if(loginurls!=null&&!"".equals(loginurls)){
					doScanLogin(data);
					showTokenInfoFragment();
					hideDrawerLayout();
				}
			}
			// 人脸验证结果
			if(requestCode == 1004||requestCode==1002){
				// A face image is expected only for request codes 1004 and 1002; without the
				// "FACE_DATA" bytes nothing is sent.
				byte[] byteArray = data.getByteArrayExtra("FACE_DATA");
				if (byteArray != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						// The image is decoded and re-encoded as PNG at quality 100, then passed
						// through TrainDialog.comp before it is Base64 encoded.
						Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
						bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
						byte[] dataByte = TrainDialog.comp(baos);
						// The "reaUrl" string comes from the JSON in the map's column6 entry; a
						// missing key or invalid JSON throws, which the catch below prints.
						JSONObject jobj = new JSONObject(tokenMap.get("column6")+"");
						String reaUrl = jobj.getString("reaUrl");
						String baseData = new String(Base64.encode(dataByte), "UTF-8");
						Map<String, Object> tranMap = new HashMap<String, Object>();
						tranMap.put("act", "verifyFace");
						tranMap.put("data", baseData);
						tranMap.put("reaUrl", reaUrl);
						JSONObject json_cert_id = new JSONObject(tranMap);
						// The verifyFace request goes out as a "TRANREAUTHEN" broadcast carrying
						// JSON with the act, data and reaUrl keys.
						Intent intent = new Intent("TRANREAUTHEN");
						intent.putExtra("transactionreautheninfo", json_cert_id.toString());
						mContext.sendBroadcast(intent); 
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Request code 1 forwards the result to the last fragment in the manager's list, so
			// the page currently on top can react to the scan.
			if (requestCode == 1) {
				List<Fragment> list = mFragmentManager.getFragments();
				if(list!=null&&list.size()>0){
					Fragment fragment = list.get(list.size()-1);
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 2) {
				// An enabled Bluetooth adapter starts query, which begins the hardware PKI
				// connection chain.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {//只要打开了，蓝牙可用，就直接调用
					query();
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onBackPressed]");
		cleanUI();
		//指定最后一个fragment弹出时直接退出
		if(mFragmentManager.getBackStackEntryCount() == 1)
		{
			// With one entry left, popping would leave the container empty, so the activity closes
			// instead.
			rb_camera = null;
			finish();
		}
		else if(mFragmentManager.getBackStackEntryCount() > 0)
		{
			// A single pop: with three entries back leaves two, and the next press with one entry
			// finishes.
			popCurrentFragment();
		}
		else
		{
			// With no back stack, such as cardType 0 where no page was committed, the default
			// handling closes the activity.
			super.onBackPressed();
		}
	}
	/**
	 * 扫描解析二维码
	 * @param data
	 */
	private void doScanLogin(Intent data) {
		// Shows the progress dialog, then passes the scanned QR text with the card's stored
		// columns to UrlHandleUtils.dealUrlScan, whose callbacks below send the outcome back as
		// broadcasts or update the challenge tab.
		LogUtils.loge(TAG, "[TokenFragmentActivity.doScanLogin]");
		try {
			showLoading();
			// getExtras must be non-null, or the exception handler below reports a format error.
			loginurls = data.getExtras().getString("qrtext");
			if(loginurls!=null&&!"".equals(loginurls)){
				if(AndroidUtility.debugBool){
					AndroidUtility.writeLog("VCardlistDynamic", ""+loginurls);
				}

				// Each column value is concatenated with "", so a missing map entry becomes the
				// text "null" rather than null.
				FileBean fileBean = new FileBean();
				fileBean.setColumn1(tokenMap.get("column1")+"");
				fileBean.setColumn4(tokenMap.get("column4")+"");
				fileBean.setColumn5(tokenMap.get("column5")+"");
				fileBean.setColumn6(tokenMap.get("column6")+"");
				fileBean.setKeyIter(tokenMap.get("keyIter")+"");
				// The static EasyLoginTask.mID is set before the scan is handled.
				EasyLoginTask.mID = mID;
				// The shared handler, error helper, certificate key and progress dialog go in with
				// the text, so dealUrlScan can report results and errors on this activity.
				UrlHandleUtils.dealUrlScan(loginurls,fileBean, mHandler, handlerErrorImp, TokenFragmentActivity.this,mCertkey, pd, new UrlHandleUtils.CallBack() {
					@Override
					public void onSign(String fromAccount, String toAccount,
									   String amount, String authorizationCode, int type, String info) {
						// Both branches send the same confirm-result broadcast, so it goes out
						// when fromAccount or info is non-empty; a null fromAccount also counts as
						// non-empty, because "".equals(null) is false.
						LogUtils.loge(TAG, "[TokenFragmentActivity.onSign]");
						// Only when both values are empty strings is nothing sent and the input
						// page left unchanged.
						if (!"".equals(fromAccount)) {
							Intent intent1 = new Intent("com.galtenex.easy.tran.comfirm.result");
							intent1.putExtra("fromaccount", fromAccount);
							intent1.putExtra("userlistindex",mID);
							intent1.putExtra("toaccount", toAccount);
							intent1.putExtra("amount", amount);
							intent1.putExtra("authorizationcode", authorizationCode);
							intent1.putExtra("type", 0);
							intent1.putExtra("traninfo", info);
							sendBroadcast(intent1);
						}else if (!"".equals(info)) {
							Intent intent1 = new Intent("com.galtenex.easy.tran.comfirm.result");
							intent1.putExtra("fromaccount", fromAccount);
							intent1.putExtra("userlistindex",mID);
							intent1.putExtra("toaccount", toAccount);
							intent1.putExtra("amount", amount);
							intent1.putExtra("authorizationcode", authorizationCode);
							intent1.putExtra("type", 0);
							intent1.putExtra("traninfo", info);
							sendBroadcast(intent1);
						}
					}
					@Override
					public void onLogin(String uid, int login_status) {
						// A login callback only logs here; login results reach the UI through
						// onDualChannel.
						LogUtils.loge(TAG, "[TokenFragmentActivity.onLogin]");
					}
					@Override
					public void onDualTranslate(final FileBean fileBean, final String traName, final String traInfo,
							final String authCode, String loginName,
							String loginPassword, int login_status, String loginPhone,
							int funtype) {
						// Sends the confirm-info broadcast, which this activity's receiver turns
						// into the confirmation page, but only when traName is non-null.
						LogUtils.loge(TAG, "[TokenFragmentActivity.onDualTranslate]");
						if (null != traName) {
							// The operation bean carries the map's ocraSuite and ocraSeed with the
							// serial number; its other four fields are empty strings.
							OparationInfoBean oparationInfoBean = new OparationInfoBean(tokenMap.get("ocraSuite")
									+ "",tokenMap.get("ocraSeed")
									+ "",mSN,"", "", "", "");
							AndroidUtility.writeLog("oparation", oparationInfoBean.toString());
							SeedInfoBean seedInfoBean = null;
							// A failed seed lookup is printed and leaves seedInfoBean null, so the
							// "sn" extra is then left out.
							try {
								seedInfoBean = UrlHandleUtils.loadSnTokeData(TokenFragmentActivity.this, mSN);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Intent broadcast = new Intent("com.galtenex.easy.tran.comfirm.info");
							Bundle bundle = new Bundle();
							bundle.putParcelable("oparation", oparationInfoBean);
							// The callback's arguments are stored under other keys: loginPassword
							// as "traurl", traName as "result", traInfo as "sessionId", authCode
							// as "tokenStr", loginName as "method" and loginPhone as "tokenType".
							bundle.putString("traurl", loginPassword);
							bundle.putString("result", traName);
							bundle.putString("sessionId", traInfo);
							bundle.putString("tokenStr", authCode);
							bundle.putString("method", loginName);
							bundle.putInt("type", login_status);
							// "sn" is added only when the stored seed reports a KPI card.
							if(null!=seedInfoBean&&seedInfoBean.isKpiCard()){
								bundle.putString("sn", mSN);
							}
							bundle.putString("tokenType", loginPhone);
							bundle.putInt("algorithmType", algorithmType);
							bundle.putInt("otpType", otpType);
							broadcast.putExtras(bundle);
							sendBroadcast(broadcast);
						}
					}
					@Override
					public void onDualChannel(final FileBean fileBean,final String traName, int status, String info) {
						// Sends the login-result broadcast, which the receiver turns into a
						// LOGIN_SUCCESS message for mHandler.
						LogUtils.loge(TAG, "[TokenFragmentActivity.onDualChannel]");
						// An empty traName or a null fileBean sends nothing, so no result dialog
						// appears.
						if(!TextUtils.isEmpty(traName)&&fileBean!=null) {
							// The receiver reads only "result"; the other extras stay on the
							// intent.
							Intent intent = new Intent("com.galtenex.easy.login.result.fragment");
							Bundle bundle = new Bundle();
							bundle.putString("result", traName);
							bundle.putString("column4", fileBean.getColumn4());
							bundle.putString("keyIter", fileBean.getKeyIter());
							bundle.putString("action_user", Global.action_user);
							bundle.putInt("type", 0);
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
					}
					@Override
					public void onChallenge(final String result, final String sessionId, int loginType) {
						// The callback can arrive off the main thread, hence runOnUiThread before
						// any view or fragment work.
						LogUtils.loge(NativeHelper.getString(419), "[TokenFragmentActivity.onChallenge]");
						// The spinner closes and the response shows on the challenge tab, where a
						// typed challenge's response shows; the tab's views exist once it is committed.
						runOnUiThread(new Runnable() {
							public void run() {
								dismissLoading();
								// Calling onClick with the challenge button selects the tab
								// exactly as a tap would, including its early return when the
								// challenge page is already showing.
								onClick(rb_challenge);
								mHandler.post(new Runnable() {
									public void run() {
										((TextView) findViewById(R.id.otp_edit)).setText(result);
										((TextView) findViewById(R.id.otp_show)).setText(sessionId);
										findViewById(R.id.response_code).setVisibility(View.VISIBLE);
									}
								});
							}
						});
					}
				},
						0, tokenMap.get("userid") + "", mSN,(String) tokenMap.get("function"), algorithmType,UserListActivity.OTPTYPE);
			}
		} catch (Exception e) {
			// The stack trace is printed only in debug builds, but every failure is still reported
			// with code 100010.
			if(AndroidUtility.debugBool){
				e.printStackTrace();
			}
			// Whatever the cause, the user sees the format error text from the resources.
			Exception client = new Exception(getResources().getString(R.string.FORMATTER_ERROR));
			AndroidUtility.sendException(mHandler, handlerErrorImp, getApplicationContext(), client, "onActivityResult", 100010);
		}
	}

	/**
	 * 注册广播
	 * */
	private void registerReceiver() {
		// The actions listed here must match the branches in FragmentBreakBroadcast.onReceive; the
		// "com.galtenex.easy.hard_pki_result" action that exportCert sends is not in this filter,
		// so this receiver ignores it.
		LogUtils.loge(TAG, "[TokenFragmentActivity.registerReceiver]");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtenex.re.camare");
		filter.addAction("com.galtenex.easy.login");
		filter.addAction("com.galtenex.easy.login.result.fragment");
		filter.addAction("com.galtenex.easy.tran.comfirm.info");
		filter.addAction("com.galtenex.easy.tran.comfirm.result");
		filter.addAction("com.galtenex.easy.hard_pki_info");
		filter.addAction("com.galtenex.easy.hard_pki_tran_info");
		filter.addAction("STAR_TTOKENINFOFRAGMENT");
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver, so the actions
		// reach it only from within this app or from the system.
		ContextCompat.registerReceiver(this, mBroadcast, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * 删除广播
	 * */
	private void unregisterReceiver() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.unregisterReceiver]");
		// Calls the platform's unregisterReceiver with the instance registered in onCreate;
		// calling it a second time would throw IllegalArgumentException.
		unregisterReceiver(mBroadcast);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and leaves the app's activity list before releasing the static
		// manager.
		LogUtils.loge(TAG, "[TokenFragmentActivity.onDestroy]");
		super.onDestroy();
		unregisterReceiver();
		TokenApplication.getAppManager().finishActivity(this);
		// The static manager is cleared only if it still belongs to this instance, so destroying
		// an older instance does not clear the manager of a newer one.
		if (mFragmentManager == getSupportFragmentManager()) {
			mFragmentManager = null;
		}
	}
	/**
	 * Reads the card's hardware device name on a worker thread, then always posts PKI_CONNECT so
	 * that connectHardWare runs on the main thread.
	 */
	private void query() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.query]");
		// The dialog stays up through the device connection; connectHardWare or getCert dismisses
		// it later.
		showLoading();
		// 读取本地证书，获取设备名称后连接硬证书
		final String index = tokenMap.get("index") + "";
		// The database and decryption work runs off the main thread; all UI work that follows goes
		// through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The key for the device name inside the decrypted SIGN object comes from
				// NativeHelper.
				String deviceNameKey = NativeHelper.getString(410);
				LogUtils.loge(TAG, "[TokenFragmentActivity.run]");
				Cursor cursor = null;
				SqlcipherDBOp dbOp = null;
				try {
					dbOp = SqlcipherDBOp.getInstance(getApplicationContext());
					if(null!=dbOp){
						// The row is selected by the map's "index" entry; with no matching row the
						// device name is left as it was.
						cursor = dbOp.query("select * from Cards where column0=?", new String[]{index+""});
						if(null!=cursor&&cursor.getCount()>=1){
							cursor.moveToFirst();
							byte[] byt = null;
							AES256Concrete aes = new AES256Concrete();
							// Concatenating "" turns a null column into the text "null", so the
							// null check below always passes and only the "{" prefix selects JSON
							// parsing.
							String column6 = ""+cursor.getString(cursor.getColumnIndex("column6"));
							String column4 = ""+cursor.getString(cursor.getColumnIndex("column4"));
							String keyiter = "";
							// keyIter stays empty unless column6 holds JSON, and that value is
							// what UrlHandleUtils.getKey receives.
							if(null!=column6&&column6.startsWith("{")){
								JSONDeserializer<TokenCardInfoBean> deserializer = new JSONDeserializer<TokenCardInfoBean>();
								TokenCardInfoBean deserialize = deserializer.deserialize(column6, TokenCardInfoBean.class);
								keyiter = deserialize.getKeyIter();
							}
							// The decryption key is cached in Global.map as Base64, keyed by the
							// encrypted column4 text, so later reads of the same card skip
							// UrlHandleUtils.getKey.
							if(Global.map.get(column4) != null){
								byt = cn.wind.smjce.util.encoders.Base64.decode(Global.map.get(column4).toString());
							}else{
								byt = UrlHandleUtils.getKey(mContext,keyiter);
								Global.map.put(column4, new String(cn.wind.smjce.util.encoders.Base64.encode(byt)));
							}
							// column4 is stored as Base64 ciphertext; decrypting it with the key
							// gives JSON, which holds the SIGN object.
							String column4new = new String(aes.decode(cn.wind.smjce.util.encoders.Base64.decode(""+cursor.getString(cursor.getColumnIndex("column4"))), byt));
							JSONObject jobj = new JSONObject(column4new);
							// A missing SIGN object or device-name key leaves pkiDeviceName as it
							// was; no error is raised.
							if(jobj.has("SIGN")){
								JSONObject sign = jobj.getJSONObject("SIGN");
								if(sign.has(deviceNameKey)){
									pkiDeviceName = sign.getString(deviceNameKey);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoading();
				} finally{
					// Both resources are closed whether or not the read succeeded.
					if(dbOp!=null) dbOp.close();
					if(cursor!=null) cursor.close();
				}
				// Device enumeration and the PKI_CONNECT message run even after an exception
				// above, so connectHardWare is always tried.
				ArrayList<String> arrayList = new ArrayList<String>();
				SOF_K5DeviceLib.SOF_EnumDevices(mContext, arrayList);
				// The message is sent through mHandler so that connectHardWare and its dialogs run
				// on the main thread.
				Message msg = mHandler.obtainMessage();
				msg.what = PKI_CONNECT;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	private void connectHardWare() {
		// Runs from mHandler on the main thread, so SOF_Connect blocks the UI until it returns.
		LogUtils.loge(TAG, "[TokenFragmentActivity.connectHardWare]");
		// This message waits in the queue behind the current one, so its "connecting" text appears
		// only after this method returns.
		mHandler.sendEmptyMessage(CONNECT_PKI_DEVICE);
		// Connects to the device named by query with a fixed PIN; a return of 0 means success.
		int ret = SOF_K5DeviceLib.SOF_Connect(pkiDeviceName, "12345678");
		if (ret == 0) {// pin码为12345678
			String info = mSN;
			// The serial number is the container name used by the PIN login, key export, signing
			// and certificate export that follow.
			getCert(info,"");
		} else {
			// PKI设备连接失败
			dismissLoading();
			// A failed connection is disconnected before the non-cancelable alert, so no half-open
			// session remains.
			SOF_K5DeviceLib.SOF_Disconnect();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.Message);
			builder.setMessage(R.string.pki_connect_fail);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtils.loge(NativeHelper.getString(486), "[TokenFragmentActivity.onClick]");
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Always replaces the shared dialog, so the new message shows even while an older dialog is
	 * up.
	 */
	private void showLoading(String mes) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.showLoading]");
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle(null);
			pd.setMessage(mes);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * Shows the PIN dialog. An empty PIN or a rejected login shows it again with the error title,
	 * while a correct PIN starts the key export, signing and certificate export on a worker
	 * thread. The container name passes unchanged through each repeat.
	 */
	private void getCert(final String containerName,String title) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.getCert]");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.pki_input_pin, null);
		// An empty title selects the default PIN prompt; repeated dialogs pass the PIN error title
		// instead.
		if(title.equals("")){
			title = getResources().getString(R.string.input_pin);
		}
		builder.setTitle(title);
		builder.setView(view);
		// The field is final because the button handler and the TextWatcher both read it.
		final EditText edit = (EditText) view.findViewById(R.id.pki_input);
		// Cancelling disconnects the device and closes the progress dialog, which ends the PKI
		// flow.
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtils.loge(NativeHelper.getString(478), "[TokenFragmentActivity.onClick]");
						SOF_K5DeviceLib.SOF_Disconnect();
						dismissLoading();
					}
				});
		// Every click shows a new dialog or starts a worker thread; the device stays connected
		// until the export chain ends or fails.
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(NativeHelper.getString(499), "[TokenFragmentActivity.onClick]");
				final String inputStr = edit.getText().toString();
				// 是否为空
				if ("".equals(inputStr)) {
					// An empty PIN opens a fresh dialog with the error title and does not call the
					// device.
					String title = getResources().getString(R.string.pki_error_pin);
					getCert(containerName,title);
				} else {
					// 收起键盘
					closeInput(edit);
					// The progress dialog is shown before the worker thread starts, so it covers
					// the slow device calls.
					showLoading();
					new Thread(new Runnable() {
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.getString(1395), "[TokenFragmentActivity.run]");
							// SOF_GetInstance returns null when the application cannot be opened;
							// that case shows create_container_fail without disconnecting.
							SOF_K5AppLib app = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
							// SOF_Login writes the remaining retry count into this one-element
							// array.
							final int[] retryNum = new int[1];
							if (app != null) {
								// Sent before the login so that mHandler replaces the dialog with
								// the "logging in" text.
								mHandler.sendEmptyMessage(LOGIN_PKI);
								int ret = app.SOF_Login(inputStr, retryNum);
								String publickeystr = null;
								// Each step must return a non-empty string before the next one
								// runs, and sendPkiError ends the chain at the first empty result.
								if (ret == 0) {
									// 输入的pin权限符合要求
									// 导出证书
									publickeystr = exportPublickey(containerName,app);
									LogUtils.loge("===vvvlgvvv===", "finish publickeystr");
									// exportPublickey returns an empty string on failure, and that
									// case is treated like a failed connection.
									if(publickeystr!=null&&!"".equals(publickeystr)){
										String signcert = signcert(containerName,app);
										if(signcert!=null&&!"".equals(signcert)){
											LogUtils.loge("===lg===", "signcert:" + signcert);
											exportCert(app, publickeystr, signcert,containerName);
										} else {
											sendPkiError();
										}
									} else {
										sendPkiError();
									}
								} else {
									// A rejected PIN reopens the dialog on the main thread with
									// the error title while the device stays connected.
									final String title = getResources().getString(R.string.pki_error_pin);
									runOnUiThread(new Runnable() {
										public void run() {
											getCert(containerName,title);
										}
									});
								}
							} else {
								// This path reports create_container_fail and does not call
								// SOF_Disconnect.
								String info = getResources().getString(R.string.create_container_fail);
								sendErrorMsg(info);
							}
						}
					}).start();
				}
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// ModifyAlertDialogTypeface.modify is called after show, and the positive button is then
		// read through getButtonPositive.
		ModifyAlertDialogTypeface.modify(dialog);
		// A newly inflated field usually has no text, so the button normally starts disabled.
		Button positiveButton = ModifyAlertDialogTypeface.getButtonPositive();
		// pin长度不足4位时禁用确认键
		if (edit.getText().toString().length() < 4)
			positiveButton.setEnabled(false);
		else
			positiveButton.setEnabled(true);
		// Enables the button once the PIN has at least 4 characters; typing "123" keeps it
		// disabled, and "1234" enables it.
		edit.addTextChangedListener(new TextWatcher() {

			Button PositiveButton = ModifyAlertDialogTypeface.getButtonPositive();

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				LogUtils.loge(TAG, "[TokenFragmentActivity.onTextChanged]");
				if (edit.getText().toString().length() < 4)
					PositiveButton.setEnabled(false);
				else
					PositiveButton.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				LogUtils.loge(TAG, "[TokenFragmentActivity.beforeTextChanged]");
			}

			@Override
			public void afterTextChanged(Editable s) {
				LogUtils.loge(NativeHelper.getString(492), "[TokenFragmentActivity.afterTextChanged]");
			}
		});
		// Releasing the back key disconnects, closes the progress dialog and pops the current
		// page; returning false leaves the dialog's default back handling in place.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				LogUtils.loge(NativeHelper.getString(458), "[TokenFragmentActivity.onKey]");
				// Only ACTION_UP is handled, so one back press runs this code once and not on both
				// key down and key up.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					SOF_K5DeviceLib.SOF_Disconnect();
					dismissLoading();
					popCurrentFragment();
				}
				return false;
			}
		});
	}

	/**
	 * Hides the soft keyboard for the window of the given field before the worker thread starts.
	 */
	public void closeInput(EditText editText) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.closeInput]");
		//收起软键盘
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	/**
	 * Exports key blob 0x01 of the container into a 2048-byte buffer, turns the returned length
	 * into a PublicKey, and returns its encoded form in Base64. A non-zero return gives "", which
	 * getCert treats as failure.
	 */
	private String exportPublickey(String containerName,SOF_K5AppLib app) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.exportPublickey]");
		byte[] content = new byte[2048];
		int[] bufferLen = new int[1];
		int ret = app.SOF_ExportPublicKeyBlob(containerName, 0x01,
				content, bufferLen);
		final String autography;
		LogUtils.loge("===lg===", "exportPublickey:");
		if (ret == 0) {
			LogUtils.loge("===lg===", "exportPublickey success");
			// toByteArray cuts the buffer down to the length the device wrote; if bufferLen[0]
			// were 300, only those 300 bytes reach PkiController.
			PublicKey certkey = PkiController.getPublicKey(toByteArray(
					content, bufferLen));
			BASE64Encoder encoder = new BASE64Encoder();
			byte[] byt = certkey.getEncoded();
			autography = encoder.encode(byt);
			return autography;
		}
		return "";
	}

	/**
	 * Digests the UTF-8 bytes of resultCode with digest algorithm 4, signs that digest with key
	 * 0x01 of the container and returns the signature as Base64. Any non-zero device return, or an
	 * encoding error, gives "".
	 */
	private String signcert(String containerName,SOF_K5AppLib app) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.signcert]");
		// resultCode is copied to a local before use.
		final String code = resultCode;
		LogUtils.loge("===lg===code", code);
		String autography = "";
		// A separate library instance is obtained here; the app parameter is not used for the
		// digest or the signature.
		SOF_K5AppLib appSign = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
		// The digest buffer is 128 bytes, and dataDigLen[0] tells SignData how many of them are
		// valid.
		byte[] basedataDig = new byte[128];
		int[] dataDigLen = new int[1];
		try {
			int retSha = appSign.SOF_DigestData(4, code
					.getBytes("UTF-8"), code
					.getBytes("UTF-8").length, basedataDig,
					dataDigLen);
			// When the digest fails, autography stays "" and the signature step is skipped.
			if (retSha == 0) {
				LogUtils.loge("===lg===", "DigestData success");
				byte[] signdata = new byte[2048];
				int[] signdataLen = new int[1];
				int retSign = appSign.SOF_SignData(containerName,
						0x01, 4, basedataDig, dataDigLen[0],
						signdata, signdataLen);
				if (retSign == 0) {
					LogUtils.loge("===lg===", "SignData success");
					byte[] signData = toByteArray(
							signdata, signdataLen);
					// Only the signdataLen[0] bytes the device wrote are encoded, so the zero
					// padding of the 2048-byte buffer never appears in the Base64 text.
					autography = new String(org.apache.commons.codec.binary.Base64.encodeBase64(signData),"UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return autography;
	}
	private void exportCert(SOF_K5AppLib app, String publickeystr, String signedCert,String containerName) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.exportCert]");
		// The certificate buffer is 4096 bytes. The device is disconnected once the
		// certificate has been parsed, or when export or parsing fails.
		byte[] content = new byte[4096];
		int[] bufferLen = new int[1];
		// Sent from the worker thread so that mHandler changes the dialog text to the
		// certificate-export message.
		mHandler.sendEmptyMessage(EXPORT_CERT);
		int certret = app.SOF_ExportUserCert(containerName, 0x01, content,
				bufferLen);
		// A non-zero export result goes straight to sendPkiError, which also disconnects.
		if (certret == 0) {
			X509Certificate x509cert = null;
			try {
				ByteArrayOutputStream outcert = new ByteArrayOutputStream();
				outcert.write(content, 0, bufferLen[0]);
				// Only the first bufferLen[0] bytes are parsed as the certificate; a parse failure
				// throws CertificateException, which is reported like a failed connection.
				x509cert = X509Certificate.getInstance(outcert.toByteArray());
				if (x509cert != null) {
					SOF_K5DeviceLib.SOF_Disconnect();
					// 传递数据：公钥绑定信息中用的证书
					BASE64Encoder encoder = new BASE64Encoder();
					byte[] bucert = x509cert.getEncoded();
					pkiHardCert = encoder.encode(bucert);
					// The Base64 certificate is wrapped in the PEM BEGIN and END lines before it
					// is stored.
					pkiHardCert = "-----BEGIN CERTIFICATE-----\n" + pkiHardCert + "\n-----END CERTIFICATE-----";
					pkiHardPublicKey = publickeystr;
					pkiHardSignedData = signedCert;
					// The broadcast has no extras; the certificate, public key and signature are
					// left in the three fields.
					Intent intent = new Intent("com.galtenex.easy.hard_pki_result");
					sendBroadcast(intent);
				}
			} catch (CertificateException e) {
				e.printStackTrace();
				sendPkiError();
			}
		} else {
			sendPkiError();
		}
	}
	/**
	 * Disconnects before the error is reported, so the error dialog never leaves a session open.
	 */
	private void sendPkiError() {
		SOF_K5DeviceLib.SOF_Disconnect();
		sendErrorMsg(getResources().getString(R.string.pki_connect_fail));
	}
	/**
	 * Safe to call from worker threads, because the dialog is shown later by mHandler on its own
	 * thread.
	 */
	private void sendErrorMsg(String error) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.sendErrorMsg]");
		Message msg = mHandler.obtainMessage();
		msg.obj = error;
		msg.what = MSG_ERROR;
		mHandler.sendMessage(msg);
	}
	/**
	 * A plain OK dialog with no listener, which the MSG_ERROR case shows after closing the
	 * progress dialog.
	 */
	private void showErrorDialog(String msg) {
		LogUtils.loge(TAG, "[TokenFragmentActivity.showErrorDialog]");
		new AlertDialog.Builder(mContext).setTitle(R.string.Message).setMessage(msg)
				.setPositiveButton(R.string.OK, null).create().show();

	}

	/**
	 * Reuses the existing dialog with whatever message it last had; a new dialog gets the default
	 * loading text.
	 */
	private void showLoading() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.showLoading]");
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle(null);
			pd.setMessage(getResources().getString(R.string.loadingonlymsg));
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}
		pd.show();
	}
	/**
	 * Keeps the dialog object for reuse, and does nothing if it is missing or already hidden.
	 */
	private void dismissLoading() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.dismissLoading]");
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	/**
	 * ResetFace callback; it forwards to the confirmation page, if one was shown, and only prints
	 * any exception that page throws.
	 */
	@Override
	public void onConfirm() {
		LogUtils.loge(TAG, "[TokenFragmentActivity.onConfirm]");
		if(transactionConfirmInfoFragment!=null){
			try {
				transactionConfirmInfoFragment.onConfirm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it uses the
	 * main thread's looper; worker threads post here for every dialog change.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			// The suffix from NativeHelper is added to msg.obj before LOGIN_SUCCESS parses or
			// compares it.
			String suffix = NativeHelper.getString(396);
			LogUtils.loge(TAG, "[TokenFragmentActivity.handleMessage]");
			super.handleMessage(msg);
			// Unknown codes reach the default case, which only logs an ErrorInfo payload.
			switch (msg.what) {
				case MSG_ERROR:
					dismissLoading();
					showErrorDialog((String) msg.obj);
					break;
				// The three progress cases rebuild the dialog through showLoading(String), so the
				// text changes even while a dialog is showing.
				case CONNECT_PKI_DEVICE:
					String info = getResources().getString(R.string.connect_pki_device);
					showLoading(info);
					break;
				case EXPORT_CERT:
					String info1 = getResources().getString(R.string.export_pki_cert);
					showLoading(info1);
					break;
				case LOGIN_PKI:
					String info2 = getResources().getString(R.string.login_pki_device);
					showLoading(info2);
					break;
				// PKI_CONNECT comes from query's worker thread and runs connectHardWare on this
				// thread.
				case PKI_CONNECT:
					connectHardWare();
					break;
				// Shows the server's message parsed from the result JSON; if parsing fails, it
				// falls back to the success or failure text.
				case LOGIN_SUCCESS:
					dismissLoading();
					AlertDialog.Builder builder = new AlertDialog.Builder(TokenFragmentActivity.this);
					builder.setTitle(R.string.Message);
					try {
						// A null msg.obj still concatenates, to "null" plus the suffix, so parsing
						// fails and the null branch of the catch picks the failure text.
						builder.setMessage(new JSONDeserializer<ResultInfoBean>().deserialize(msg.obj+suffix,ResultInfoBean.class).getMessage());
					} catch (Exception e) {
						if(msg.obj != null){
							// The success text is chosen only when msg.obj plus the suffix equals
							// exactly "0"; any other unparsable value shows the failure text.
							if("0".equals(msg.obj+suffix)){
								builder.setMessage(R.string.login_successful);
							}else{
								builder.setMessage(R.string.login_fail);
							}
						}else{
							builder.setMessage(R.string.login_fail);
							e.printStackTrace();
						}
					}
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtils.loge(NativeHelper.getString(1803), "[TokenFragmentActivity.onClick]");
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
				// Messages sent through sendException may carry an ErrorInfo, which is only
				// written to the log here without a dialog.
				default:
					if (msg.obj instanceof ErrorInfo) {
						AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
					}
					break;
			}
		}
	};
}
