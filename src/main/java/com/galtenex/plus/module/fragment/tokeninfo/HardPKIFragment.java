/*
 * Shows one hardware PKI card and drives a Bluetooth PKI device through a PIN screen to export its
 * certificate, sign a code, or delete a container. A button tap or a login broadcast sets action
 * and checks Bluetooth, then query() reads the card row on a worker thread, decrypts it to find
 * the device name, and posts PKI_CONNECT. connectHardWare() connects on another worker thread and
 * shows the PIN screen. The Done button logs in on a third thread and branches on action. Worker
 * threads reach the UI only through handler messages or posts, and they share sn, containerName,
 * pkiDeviceName and code with the UI thread.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.DealBean;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.RedToast;
import com.galtenex.plus.widget.TokenClearEditText;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.rt.BASE64Encoder;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Map;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
* 查看PKI智能卡的 证书信息
*/
public class HardPKIFragment extends BaseFragment implements View.OnClickListener {
	public  static final String TAG="HardPKIFragment";
	/**
	 * Static so the static hideDrawerLayout() can close it; it holds the drawer of whichever
	 * instance last ran onCreateView.
	 */
	private static DrawerLayout drawer_layout = null;
	/**
	 * This code and the three below it make the handler replace the spinner with a labelled one,
	 * for the login, connect, delete and export steps.
	 */
	protected static final int LOGIN_PKI = 104;
	private static final int CONNECT_PKI_DEVICE = 101;
	private static final int DELETE_CERT = 102;
	protected static final int EXPORT_CERT = 103;

	/**
	 * Request code for the system Bluetooth-enable prompt; onActivityResult runs query() once the
	 * user accepts and the adapter reports enabled.
	 */
	public static final int REQUEST_PKI_HARDWARE_OPEN_BULE = 2;
	/**
	 * Set in onAttach and cleared in onCreateView, so the expiry toast appears at most once per
	 * attach.
	 */
	private Boolean isAttach = false;
	RedToast redToast;
	RelativeLayout layout_bottom;
	RadioButton rb_camera;
	public static final int SHOW_LOADING = 4;
	public static final int CANCEL_LOADING = 5;
	private static final int MSG_ERROR = 1;
	public static final int PKI_CONNECT = 3;
	
	/**
	 * Used only by the re-authentication broadcast, separately from progressDialog, which the
	 * handler and both showLoading variants own.
	 */
	ProgressDialog mPD;
	Activity mContext;
	ProgressDialog progressDialog;
	private LinearLayout pin_input;
	private RelativeLayout layout_delete_token;
	private RelativeLayout hard_pki_main_page;
	private TokenClearEditText edtext;
	private ListView lv_tokeninfo_settting;
	private Button num_0,num_1,num_2,num_3,num_4,num_5,num_6,num_7,num_8,num_9;
	private TextView yessafe_tv,tv_back;
	private NavigationBar mNB;
	private NavigationBar mNB2;
	/**
	 * sn, pkiDeviceName and containerName are filled in by query() on a worker thread, then read
	 * by connectHardWare() and the PIN login thread.
	 */
	String sn;
	String pkiDeviceName;
	String containerName;
	/**
	 * JSON of a FileBean built in onCreateView; it is passed unchanged to the re-authentication
	 * screen.
	 */
	private String tokenstring;
	/**
	 * The card's index from the argument map turned into text, so a missing key becomes "null";
	 * delcard() and the delete flow key on it.
	 */
	private String index;
	private Map<String, Object> map;
	private View view;
	public String pkiHardCert;
	public String pkiHardPublicKey;
	/**
	 * title and code start with the same native string. title is the prompt passed to getCert()
	 * after a successful connect. code is the data signcert() digests until a login broadcast
	 * replaces it.
	 */
	String title = NativeHelper.getString(2234);
	/**
	 * Chooses the branch taken after a successful PIN login: "information", "login" or "trans", or
	 * "delete". It comes from the arguments, the certificate button, or the login broadcast.
	 */
	String action;
	String code = title;
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Reacts only when the tapped row's text equals the reauthen string. It closes the drawer on
	 * the UI thread and broadcasts showprogreszsToReAuthen, which mBroadcast turns into the
	 * re-authentication activity.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id)
        {
        	LogUtils.loge(NativeHelper.getString(879), "[HardPKIFragment.onItemClick]");
            View childView = parent.getChildAt(position);
            TextView textView = (TextView) childView.findViewById(R.id.tv_items);
            if(getString(R.string.reauthen).toString().equals(textView.getText().toString())){
            	new Thread(new Runnable() {
    				@Override
    				public void run() {
        				LogUtils.loge(NativeHelper.getString(1948), "[HardPKIFragment.run]");
    					getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
		        				LogUtils.loge(NativeHelper.getString(1185), "[HardPKIFragment.run]");
	    						hideDrawerLayout();
							}
    					});
    				}
    			}).start();
    			  Intent intent=new Intent("showprogreszsToReAuthen");
    			  mContext.sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Built on the thread that creates the fragment, so messages sent from worker threads run
     * their dialog and view work on the UI thread.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.getString(885), "[HardPKIFragment.handleMessage]");
			switch (msg.what) {
			case SHOW_LOADING: {
				// Unlike showLoading(String), this reuses an existing dialog, so it keeps whatever
				// message that dialog last had.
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
			case CANCEL_LOADING: {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			// The connect runs on its own worker thread, after query has looked up the device name.
			case PKI_CONNECT:{
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectHardWare();
					}
				}).start();
				break;
			}
			// Worker threads reach this through sendErrorMsg(), so the error dialog is built on
			// the UI thread.
			case MSG_ERROR: {
				dismissLoading();
				String errorMsg = (String) msg.obj;
				showErrorDialog(errorMsg);
				break;
			}
			// Sent when SOF_Login fails. It clears the PIN, disables Done and shows the PIN screen
			// again; getCert() paints the text red because it equals pki_error_pin.
			case RE_GET_CERT:{
				String errorMsg = getResources().getString(R.string.pki_error_pin);
				yessafe_tv.setTextColor(Color.RED);
				mNB2.getRightTextView().setEnabled(false);
				mNB2.getRightTextView().setTextColor(Color.GRAY);
				edtext.setText("");
				getCert(sn, errorMsg);
				break;
			}
			// The labelled cases below each rebuild the dialog through showLoading(String), so the
			// visible message always matches the current device step.
			case CONNECT_PKI_DEVICE:{
				String message = getResources().getString(R.string.connect_pki_device);
				showLoading(message);
				break;
			}
			case DELETE_CERT:{
				String message = getResources().getString(R.string.delete_pki_container);
				showLoading(message);
				break;
			}
			case EXPORT_CERT:{
				String message = getResources().getString(R.string.export_pki_cert);
				showLoading(message);
				break;
			}
			case LOGIN_PKI:{
				String message = getResources().getString(R.string.login_pki_device);
				showLoading(message);
				break;
			}
			default:
				break;
			}
		};
	};
    /**
     * Shares the value 0 with no other case in handleMessage, so RE_GET_CERT dispatches
     * unambiguously.
     */
    private static final int RE_GET_CERT = 0;
    /**算法标识 0：RSA，1：SM2*/
	private int algorithmType = 0;
    /**
     * Filled from column6 in onCreateView. If column6 is not JSON, the catch leaves the raw text
     * here; a missing key gives "null", which contains no "http", so the reauth menu stays hidden.
     */
    private String reaurl = null;
    
	/**
	 * Safe to call with no view yet: it does nothing while drawer_layout is null.
	 */
	public static void hideDrawerLayout(){
		LogUtils.loge(TAG, "[HardPKIFragment.hideDrawerLayout]");
		if (drawer_layout != null) {
			drawer_layout.closeDrawer(Gravity.RIGHT);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		LogUtils.loge(TAG, "[HardPKIFragment.onAttach]");
		super.onAttach(activity);
		isAttach = true;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[HardPKIFragment.onCreate]");
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so the receiver lives for the whole fragment
		// lifecycle, not only while the view exists.
		registerReceiver();
		// These views are looked up in the host activity's layout, not the fragment's, so the host
		// must contain both ids.
		rb_camera = (RadioButton) getActivity().findViewById(R.id.rb_camera);
		layout_bottom = (RelativeLayout) getActivity().findViewById(R.id.layout_bottom);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[HardPKIFragment.onCreateView]");
		view = inflater.inflate(R.layout.is_fragment_hard_pki, container, false);
		// The view was inflated with attachToRoot false, so parent is normally null; the removal
		// only matters if the view is already attached somewhere.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null){
			parent.removeView(view);
		}
		mContext = getActivity();
		if(getArguments() != null){
			action = getArguments().getString("action");
		}
		mNB = (NavigationBar)view.findViewById(R.id.navigationBar1);
		mNB2 = (NavigationBar)view.findViewById(R.id.navigationBar2);
		hard_pki_main_page = (RelativeLayout) view.findViewById(R.id.hard_pki_main_page);
		pin_input = (LinearLayout) view.findViewById(R.id.pin_input);
		edtext = (TokenClearEditText)view. findViewById(R.id.edtext);
		edtext.setImage(R.drawable.pin_del);
		yessafe_tv = (TextView) view.findViewById(R.id.yessafe_tv);
		num_0 = (Button) view.findViewById(R.id.num_0);
		num_1 = (Button) view.findViewById(R.id.num_1);
		num_2 = (Button) view.findViewById(R.id.num_2);
		num_3 = (Button) view.findViewById(R.id.num_3);
		num_4 = (Button) view.findViewById(R.id.num_4);
		num_5 = (Button) view.findViewById(R.id.num_5);
		num_6 = (Button) view.findViewById(R.id.num_6);
		num_7 = (Button) view.findViewById(R.id.num_7);
		num_8 = (Button) view.findViewById(R.id.num_8);
		num_9 = (Button) view.findViewById(R.id.num_9);
		tv_back = (TextView) view.findViewById(R.id.tv_back);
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
		tv_back.setOnClickListener(this);
		
		// 获取页面参数中的算法标识（0：RSA，1：SM2）
		algorithmType = getArguments().getInt("algorithmType", 0);
		// The arguments must carry a SerializableMap under "map"; every field below is derived
		// from it.
		SerializableMap sm = (SerializableMap) getArguments().get("map");
		map = sm.getMap();
		
		// String concatenation turns absent values into the text "null", both here and in the
		// FileBean columns.
		index = map.get("index") + "";
		FileBean fileBean = new FileBean();
		fileBean.setColumn1(map.get("column1") + "");
		fileBean.setColumn4(map.get("column4") + "");
		fileBean.setColumn5(map.get("column5") + "");
		fileBean.setKeyIter(map.get("keyIter") + "");
		// Excluding "*.class" keeps the class-name property out of the JSON, so only the bean's
		// data columns are serialized.
		JSONSerializer json = new JSONSerializer();
		tokenstring = json.exclude("*.class").deepSerialize(fileBean);
		try {
			// Assigned before parsing on purpose of the catch: reaurl keeps the raw column6 text
			// if JSONObject rejects it.
			reaurl = map.get("column6") + "";
			JSONObject jsonObject = new JSONObject(reaurl);
			reaurl = jsonObject.getString("reaUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (reaurl != null) {
			LogUtils.loge(TAG,reaurl);
		}
		drawer_layout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
		drawer_layout.setOnClickListener(this);
		lv_tokeninfo_settting = (ListView)view.findViewById(R.id.lv_tokeninfo_settting);
		layout_delete_token = (RelativeLayout) view.findViewById(R.id.layout_delete_token);
		layout_delete_token.setOnClickListener(this);

        // The reauth menu is installed only when the URL contains "http"; otherwise the drawer
        // list stays empty.
        if (reaurl != null && reaurl.contains("http")) {
            String[] items = {getString(R.string.reauthen)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(BaseFragment.mContext,
            		R.layout.is_item_listview, R.id.tv_items, items);

            lv_tokeninfo_settting.setAdapter(adapter);
            lv_tokeninfo_settting.setOnItemClickListener(mItemClickListener);
        }
		
		sn = (String) map.get("SN");
		// 如果algorithm等于sm表示证书算法是sm2算法
		if ("sm".equals((String) map.get("algorithm")))
			algorithmType = 1;
		setHead();
		// Tapping this forces the "information" branch: after the PIN login, only the certificate
		// is exported and handed back by broadcast.
		get_pkiCert_info = (Button) view.findViewById(R.id.get_pkiCert_info);
		get_pkiCert_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.getString(898), "[HardPKIFragment.onClick]");
				action = "information";
		        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		        mBluetoothAdapter = bluetoothManager.getAdapter();
		        // A missing or disabled adapter sends the user to the system enable prompt;
		        // onActivityResult then resumes with query().
		        if (mBluetoothAdapter != null&&mBluetoothAdapter.isEnabled()) {
		        	query();
		        }else{
		        	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        	startActivityForResult(enableBtIntent, REQUEST_PKI_HARDWARE_OPEN_BULE);
		        }
			}
		});
	    	// Expiry toast: 432,000,000 ms is five days. With endTime three days ahead, mintime is
	    	// about 259,200,000, so expirenotice shows. A past endTime, or the default 0, gives
	    	// token_expired. More than five days ahead shows nothing.
	    	boolean showEndToast = getArguments().getBoolean("showEndToast",false);
	    	long endTime = getArguments().getLong("endTime", 0L);
	        if (showEndToast && isAttach) {
	        	isAttach = false;
	        	long currentTime = System.currentTimeMillis();
	        	long mintime = endTime - currentTime;
	        	if (mintime < 432000000L && mintime > 0) {
	        		redToast = new RedToast(getActivity(), getString(R.string.expirenotice), layout_bottom);
	        		redToast.show(1);
	        	} else if (mintime <= 0) {
	        		redToast = new RedToast(getActivity(), getString(R.string.token_expired), layout_bottom);
	        		redToast.show(1);
	        	}
	        }
		return view;
	}
	
	
	private Button get_pkiCert_info;
	/**
	 * Confirmation dialog. OK opens the device list in delete mode with request code 17; a result
	 * code of 18 comes back to onActivityResult, which calls delcard().
	 */
	public void deleteCard(String title, String msg) {
		LogUtils.loge(TAG, "[HardPKIFragment.deleteCard]");
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(NativeHelper.getString(904), "[HardPKIFragment.onClick]");
				Intent intent = new Intent(mContext,PkiHardDeviceListActivity.class);
				intent.putExtra("action", "delete");
				intent.putExtra("sn", sn);
				intent.putExtra("index", index);
				startActivityForResult(intent, 17);
				hideDrawerLayout();
			}
		});
		adb.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.loge(NativeHelper.getString(909), "[HardPKIFragment.onClick]");
				if(dialog != null){
					hideDrawerLayout();
					dialog.dismiss();									
				}
			}
		});
		AlertDialog adg = adb.show();
		adg.setCancelable(true);
	}
	/**
	 * Resets to the main card page with the PIN pane hidden and Done disabled. It also wires both
	 * navigation bars; it runs on first display, on PIN cancel, and after a login-success
	 * broadcast.
	 */
	public void setHead(){
		LogUtils.loge(TAG, "[HardPKIFragment.setHead]");
		mNB.setBarTitle(map.get("cardtitle") + "");
		mNB.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNB.setImageRightLayout(R.drawable.ic_right_menu);
		NavigationBar.NavigationBarListener onNavigationButtonClickListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(917), "[HardPKIFragment.OnNavigationButtonClick]");
				switch (which) {
				// Left button (0) finishes the host activity; the right button (1) opens the
				// settings drawer.
				case 0:
					getActivity().finish();
					break;
				case 1:
					drawer_layout.openDrawer(Gravity.RIGHT);
					break;
				default:
					break;
				}
			}
		};
		mNB.setNavigationBarListener(onNavigationButtonClickListener);
		hard_pki_main_page.setVisibility(View.VISIBLE);
		rb_camera.setVisibility(View.VISIBLE);
		pin_input.setVisibility(View.GONE);
		
		mNB2.setBarTitle("");
		mNB2.setTitleLeftLayout(getString(R.string.cancel));
		mNB2.setTitleRightLayout(getString(R.string.done));
		mNB2.getLeftLayout().setVisibility(View.VISIBLE);
		mNB2.getRightLayout().setVisibility(View.VISIBLE);
		mNB2.getRightTextView().setEnabled(false);
		mNB2.getRightTextView().setTextColor(Color.GRAY);
		onNavigationButtonClickListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(925), "[HardPKIFragment.OnNavigationButtonClick]");
				switch (which) {
				// Cancel clears the typed PIN and rebuilds the main page through setHead().
				case 0:
					edtext.setText("");
					setHead();
					break;
				case 1:
					String pin = edtext.getText().toString();
					// An empty PIN never reaches the device; Done is greyed out and the error text
					// shown instead.
					if ("".equals(pin)) {
						String errorMsg = getResources().getString(R.string.pki_error_pin);
						mNB2.getRightTextView().setEnabled(false);
						mNB2.getRightTextView().setTextColor(Color.GRAY);
						edtext.setText("");
						yessafe_tv.setTextColor(Color.RED);
						yessafe_tv.setText(errorMsg);
					} else {
						// The keyboard is hidden and the spinner shown on the UI thread before the
						// blocking device calls move to a worker thread.
						closeInput(edtext);
						showLoading();						
						new Thread(new Runnable(){					
							@Override
							public void run() {
								String logTag = NativeHelper.getString(1154);
								LogUtils.loge(logTag, "[HardPKIFragment.run]");
								// The library instance for every device call in this login; a null
								// return means no session, reported as create_container_fail.
								SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
								if(appLib != null){
									// 发送登录
									int[] retryCount = new int[1];
									handler.sendEmptyMessage(LOGIN_PKI);
									int ret=appLib.SOF_Login(pin, retryCount);
									// Only a return code of 0 counts as a successful PIN check;
									// any other code shows the PIN screen again through
									// RE_GET_CERT.
									if (ret == 0){
										// exportCertInfo starts its own thread; the login/trans
										// branch below runs its export, sign and export steps in
										// sequence on this thread.
										if (action.equals("information")) {
											exportCertInfo(appLib, containerName);
										} else if (action.equals("login") || action.equals("trans")) {
											
											//生成publickey countersign,exportcert 
											String publickeystr = exportPublickey(containerName, appLib);
											LogUtils.loge("===vvvlgvvv===", "finish publickeystr");
											// Either an empty public key or an empty signature
											// ends the flow with failed_get_cert, since
											// exportPublickey() and signcert() return "" on
											// failure.
											if (!"".equals(publickeystr) && publickeystr != null) {
												String signcert = signcert(containerName, appLib);
												if (signcert != null && !"".equals(signcert)) {
													LogUtils.loge("===lg===", "signcert:" + signcert);
													exportCert(appLib, publickeystr, signcert, containerName);
												} else {
													sendErrorMsg(getResources().getString(R.string.failed_get_cert));
												}
											} else {
												sendErrorMsg(getResources().getString(R.string.failed_get_cert));
											}
										}else if (action.equals("delete")) {
											// These locals shadow the fields: the container named
											// by the arguments' sn is deleted, not the one query()
											// resolved. The device is then disconnected and the
											// fragment popped.
											int index = getArguments().getInt("index", 0);
											int position = getArguments().getInt("position", 0);
											String sn = getArguments().getString("sn");
											handler.sendEmptyMessage(DELETE_CERT);
	            							appLib.SOF_DeleteContainer(sn);
	            							SOF_K5DeviceLib.SOF_Disconnect();
											Intent intent = new Intent();
											intent.putExtra("index", index);
											intent.putExtra("position", position);
											LogUtils.loge(logTag, " sn: "+ " index: " + index + " position: " + position);
											TokenFragmentActivity.popCurrentFragment();
										}
									} else {
										// Any non-zero login result takes this path; the device
										// stays connected, so the user can retry the PIN without
										// reconnecting.
										Message msg = handler.obtainMessage();
										msg.what = RE_GET_CERT;
										handler.sendMessage(msg);
									}
								} else {
									String text = getResources().getString(R.string.create_container_fail);
									sendErrorMsg(text);
								}
							}}).start();
					}

					break;
				default:
					break;
				}
			}
		};
		// Done is enabled only while at least one character is present; deleting back to empty
		// greys it out again.
		edtext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtils.loge(TAG, "[HardPKIFragment.onTextChanged]");
				if (edtext.getText().toString().length() < 1) {
					mNB2.getRightTextView().setEnabled(false);
					mNB2.getRightTextView().setTextColor(Color.GRAY);
				} else {
					mNB2.getRightTextView().setTextColor(Color.rgb(88, 13, 45));
					mNB2.getRightTextView().setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				LogUtils.loge(TAG, "[HardPKIFragment.beforeTextChanged]");
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				LogUtils.loge(NativeHelper.getString(928), "[HardPKIFragment.afterTextChanged]");
				
			}
		});
		mNB2.setNavigationBarListener(onNavigationButtonClickListener);
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.loge(TAG, "[HardPKIFragment.onActivityResult]");
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.loge("lglglglg", "onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PKI_HARDWARE_OPEN_BULE) {
    			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
    				/**
    				 * 手机蓝牙已打开
    				 */
    				query();
			}
		} else if (resultCode == 18) {
			delcard(index);
		}
	}
	/**
	 * Deletes the Cards row whose column0 equals index. It then broadcasts a data change and
	 * START_USERLISTACTIVITY, which this fragment's own receiver answers by finishing and opening
	 * the user list. Exceptions are printed and swallowed.
	 */
	private void delcard(String index) {
		LogUtils.loge(TAG, "[HardPKIFragment.delcard]");
		SqlcipherDBOp db = null;
		try {
			db = SqlcipherDBOp.getInstance(getActivity().getApplicationContext());
			if (db != null) {
				db.delete("Cards", "column0=?", new String[] { index });
				db.close();
				// 发送广播
				getActivity().sendBroadcast(new Intent("com.galtenex.calnoro.UserDataChange"));
				Intent intent = new Intent("START_USERLISTACTIVITY");
				getActivity().sendBroadcast(intent);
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
	 * Runs on a worker thread started by PKI_CONNECT. SOF_Connect blocks; success posts getCert()
	 * to the UI thread to show the PIN screen. Failure dismisses the spinner, disconnects and
	 * posts an alert, because dialogs cannot be built off the UI thread.
	 */
	private void connectHardWare(){
		LogUtils.loge(TAG, "[HardPKIFragment.connectHardWare]");
		handler.sendEmptyMessage(CONNECT_PKI_DEVICE);
		// pkiDeviceName comes from query(); it stays null if no card row or no SIGN entry was
		// found.
		int connectRes = SOF_K5DeviceLib.SOF_Connect(pkiDeviceName, "12345678");
		if (connectRes == 0) {
			handler.post(new Runnable() {
				public void run() {
					getCert(containerName, title);
				}
			});
		} else {
			dismissLoading();
			SOF_K5DeviceLib.SOF_Disconnect();
			handler.post(new Runnable() {
				public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.Message);
			builder.setMessage(R.string.pki_connect_fail);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LogUtils.loge(NativeHelper.getString(1975), "[HardPKIFragment.onClick]");
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.show();
				}
			});
		}
	}
	
	/**
	 * Always dismisses and recreates the dialog so the new message is shown; it touches views, so
	 * it is called only from handleMessage.
	 */
	private void showLoading(String message){
		LogUtils.loge(TAG, "[HardPKIFragment.showLoading]");
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(null);
			progressDialog.setMessage(message);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}
	
	/**
	 * Switches from the main page to the PIN pane. An empty title shows input_pin in black. A
	 * title equal to pki_error_pin turns red, as after a failed login; any other title shows in
	 * black.
	 */
	private void getCert(String containerName , final String title) {
		LogUtils.loge(TAG, "[HardPKIFragment.getCert]");
		dismissLoading();
		hard_pki_main_page.setVisibility(View.GONE);
		rb_camera.setVisibility(View.GONE);
		pin_input.setVisibility(View.VISIBLE);
		String text = title;
		if (title.equals("")) {
			text = getResources().getString(R.string.input_pin);
		}
		yessafe_tv.setTextColor(Color.BLACK);
		if (getResources().getString(R.string.pki_error_pin).equals(text)) {
			yessafe_tv.setTextColor(Color.RED);
		}
		yessafe_tv.setText(text);
	}
	/**
	 * Runs its own thread after a successful login in the "information" flow. The certificate is
	 * read into a 4096-byte buffer of which size[0] bytes are used, then parsed as X.509. It is
	 * sent back base64-encoded by broadcast with the original arguments before the fragment is
	 * popped.
	 */
	private void exportCertInfo(final SOF_K5AppLib appLib, final String containerName) {
		LogUtils.loge(TAG, "[HardPKIFragment.exportCertInfo]");
		new Thread(new Runnable() {
			public void run() {
				LogUtils.loge(NativeHelper.getString(1985), "[HardPKIFragment.run]");
				byte[] certBuffer = new byte[4096];
				int[] size = new int[1];
				handler.sendEmptyMessage(EXPORT_CERT);

				int exportRet = appLib.SOF_ExportUserCert(containerName, 1, certBuffer, size);
				if (exportRet == 0) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(certBuffer, 0, size[0]);
						// Parsing validates the bytes; a CertificateException turns into
						// failed_get_cert instead of a broadcast.
						X509Certificate cert = javax.security.cert.X509Certificate.getInstance(baos.toByteArray());
						if (cert != null) {
							dismissLoading();
							SOF_K5DeviceLib.SOF_Disconnect();
							byte[] encoded = cert.getEncoded();
							String base64Encoded = new BASE64Encoder().encode(encoded);
							LogUtils.logd("===lg===pkiHardCert", base64Encoded);
							Intent intent = new Intent("com.galtenex.easy.hard_pki_info");
							intent.putExtras(getArguments());
							intent.putExtra("pkiHardCert", base64Encoded);
							// The whole 4096-byte array is attached, so bytes beyond size[0] are
							// not part of the certificate.
							intent.putExtra("Certbody", certBuffer);
							mContext.sendBroadcast(intent);
							TokenFragmentActivity.popCurrentFragment();
						}
					} catch (CertificateException e) {
						e.printStackTrace();
						sendErrorMsg(getResources().getString(R.string.failed_get_cert));
					}
				} else {
					String errorMsg = getResources().getString(R.string.failed_get_cert);
					sendErrorMsg(errorMsg);
				}
			}
		}).start();
	}
	@Override
	public void onResume() {
		LogUtils.loge(TAG, "[HardPKIFragment.onResume]");
		super.onResume();
		// Sent on every resume, not only the first.
		Intent intent = new Intent("STAR_TTOKENINFOFRAGMENT");
		mContext.sendBroadcast(intent);
	}
	@Override
	public void onPause() {
		LogUtils.loge(TAG, "[HardPKIFragment.onPause]");
		super.onPause();
		// Stops the expiry toast so it does not outlive the visible page.
		if (redToast != null) {
			redToast.cancel();
		}
	}
	@Override
	public void onDestroy() {
		LogUtils.loge(TAG, "[HardPKIFragment.onDestroy]");
		super.onDestroy();
		this.getActivity().unregisterReceiver(mBroadcast);
	}
	
	/**
	 * Registered as not exported, so broadcasts from other apps do not reach mBroadcast; every
	 * action listed is sent by this app.
	 */
	private void registerReceiver() {
		LogUtils.loge(TAG, "[HardPKIFragment.registerReceiver]");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galtenex.easy.hard_pki_login");
		intentFilter.addAction("com.galtenex.easy.hard_pki_result");
		intentFilter.addAction("START_USERLISTACTIVITY");
		intentFilter.addAction("showprogreszsToReAuthen");
		intentFilter.addAction("HARD_PKI_FRAGMENT_LOGIN_SUCCESSFUL");
		intentFilter.addAction("TRANSACTIONCON_SUCCESSFUL");
		ContextCompat.registerReceiver(this.getActivity(), mBroadcast, intentFilter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Dispatches on the intent action; several actions come from this fragment's own methods, for
	 * example hard_pki_result from exportCert().
	 */
	private FragmentBreakBroadcast mBroadcast = new FragmentBreakBroadcast() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fetched on every broadcast; it is used only in the hard_pki_result branch, as both
			// the DealBean user id and its action.
			String userId = NativeHelper.getString(892);
	        LogUtils.loge(TAG, "[HardPKIFragment.onReceive]");
			if (intent != null) {
				String action = intent.getAction();
				LogUtils.loge("lglglglg", "mBroadcast");
				if (action.equals("showprogreszsToReAuthen")) {
					// Any existing dialog is replaced, so at most one re-authentication spinner
					// exists.
					if (mPD == null) {
	                     mPD = new ProgressDialog(mContext);
	                     //设置风格为圆形进度条
	                     mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                   //设置标题，不需要
	                     mPD.setTitle(null);
	                   //设置消息内容
	                     mPD.setMessage(mContext.getResources()
	                     .getString(R.string.loadingonlymsg));
	                 //设置不能被取消
	                     mPD.setCanceledOnTouchOutside(false);				
	                     mPD.show();
				     }else {
	                     mPD.dismiss();
	                     mPD = null;
	                     mPD = new ProgressDialog(mContext);
	                     mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                     mPD.setTitle(null);
	                     mPD.setMessage(mContext.getResources()
	                     .getString(R.string.loadingonlymsg));
	                     mPD.setCanceledOnTouchOutside(false);
	                     mPD.show();
			         }		
					Bundle bundle = new Bundle();
					bundle.putString("reaurl", reaurl);
					bundle.putInt("algorithmtype", algorithmType);
					bundle.putString("sn", sn);
					bundle.putString("tokenstring", tokenstring);
					LogUtils.loge(TAG, "二次认证： algorithmtype："+algorithmType+" sn: " + sn + " tokenstring: "+tokenstring);
					// The spinner is dismissed before the network check, so nothing stays on
					// screen if the check fails.
					if (mPD != null && mPD.isShowing()) {
						mPD.dismiss();
						mPD = null;
					}
					// Without a connection the broadcast ends silently and the re-authentication
					// screen is not opened.
					if(!AndroidUtility.coninternet(context)){
					    return;
					}
					ActivityUtils.startReAuthenticationActivity(mContext, bundle);	
				} else if ("START_USERLISTACTIVITY".equals(action)) {
					getActivity().finish();
					ActivityUtils.startUserListActivity(mContext);
				} else if ("com.galtenex.easy.hard_pki_login".equals(action)) {
		    		pkiDeviceName = null;
		    		pkiHardCert = null;
		    		pkiHardPublicKey = null;
					((TokenFragmentActivity) mContext).pkiHardSignedData = null;
		    		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			        mBluetoothAdapter = bluetoothManager.getAdapter();
		            code = intent.getStringExtra("code");
			        HardPKIFragment.this.action = intent.getStringExtra("action");
			        if (mBluetoothAdapter != null&&mBluetoothAdapter.isEnabled()) {
			        	query();
			        }else{
			        	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        	startActivityForResult(enableBtIntent, REQUEST_PKI_HARDWARE_OPEN_BULE);
			        }
				}  else if ("com.galtenex.easy.hard_pki_result".equals(action)) {
					try {
						SeedInfoBean seedInfoBean = UrlHandleUtils.loadSnTokeData(mContext, sn);
						if (seedInfoBean == null) {
							return;
						}
						boolean ekpiCard = seedInfoBean.isKpiCard();
						DealBean db = new DealBean();
						db.setUrl(((TokenFragmentActivity) mContext).loginurls);
						db.setHandler(((TokenFragmentActivity) mContext).mHandler);
						db.setHandlerErrorImp(new HandlerErrorImp());
						db.setActivity(mContext);
						db.setPublicKey(null);
						db.setSn(sn);
						db.setUserid(userId);
						db.setPd(progressDialog);
						db.setAction(userId);
						db.setTokenBean(seedInfoBean.getToken());
						// 为KPI的信息里面的公钥，添加公钥
						seedInfoBean.getKpiInfo().setPublicKeyStr(pkiHardPublicKey);
						db.setKpiInfo(seedInfoBean.getKpiInfo());
						UrlHandleUtils.kpiDeal(db, null, 0, ekpiCard);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if("HARD_PKI_FRAGMENT_LOGIN_SUCCESSFUL".equals(action)){
					LogUtils.loge(TAG,"=lg888===========finish=================");
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.getString(889), "[HardPKIFragment.run]");
							edtext.setText("");
							setHead();
						}
					});
				} else if("TRANSACTIONCON_SUCCESSFUL".equals(action)){
					LogUtils.loge("======lglg====", action);
					String msg =intent.getStringExtra("TRANSACTION_SUCCESSFUL_MSG");
					showRemindDialog(getActivity(), msg);
				}
			}
		}
	};

	/**
	 * Builds a one-button message dialog; a null OK listener still closes it by default, which
	 * fires the dismiss listener.
	 */
	private void showRemindDialog(Context context, String msg){
		LogUtils.loge(TAG, "[HardPKIFragment.showRemindDialog]");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setTitle(R.string.Message);
		builder.setMessage(msg);
	    builder.setPositiveButton(R.string.OK, null);	          

	    final AlertDialog dialog = builder.create();
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            
        	public void onDismiss(DialogInterface dialogInte) {
        		LogUtils.loge(NativeHelper.getString(2014), "[HardPKIFragment.onDismiss]");
        		dialogInte.dismiss();

            }
        });
	    // A dialog just created by builder.create() is not yet showing, so this always shows it.
	    if (!dialog.isShowing()) {
	    	dialog.show();
	    }
	}
	
	/**
	 * Runs on the login worker thread in the login/trans flow. It exports and validates the
	 * certificate as exportCertInfo() does, wraps it in PEM header and footer lines, stores the
	 * certificate, public key and signature, and broadcasts hard_pki_result. The device is
	 * disconnected only on success.
	 */
	private void exportCert(SOF_K5AppLib appLib, String publickeystr, String countersign, String containerName) {
		LogUtils.loge(TAG,"[HardPKIFragment.exportCert]");
		byte[] certBuffer = new byte[4096];
		int[] size = new int[1];
		handler.sendEmptyMessage(EXPORT_CERT);

		int exportRet = appLib.SOF_ExportUserCert(containerName, 1, certBuffer, size);
		if (exportRet == 0) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(certBuffer, 0, size[0]);
				X509Certificate cert = javax.security.cert.X509Certificate.getInstance(baos.toByteArray());
				if (cert != null) {
					SOF_K5DeviceLib.SOF_Disconnect();
					byte[] encoded = cert.getEncoded();
					pkiHardCert = new BASE64Encoder().encode(encoded);
					// The base64 body sits between the standard PEM BEGIN and END CERTIFICATE
					// lines, each separated by a newline.
					pkiHardCert = "-----BEGIN CERTIFICATE-----\n" + pkiHardCert + "\n-----END CERTIFICATE-----";
					pkiHardPublicKey = publickeystr;
					((TokenFragmentActivity) mContext).pkiHardSignedData = countersign;
					Intent intent = new Intent("com.galtenex.easy.hard_pki_result");
					mContext.sendBroadcast(intent);
				}
			} catch (CertificateException e) {
				e.printStackTrace();
				sendErrorMsg(getResources().getString(R.string.failed_get_cert));
			}
		} else {
			sendErrorMsg(getResources().getString(R.string.failed_get_cert));
		}
	}
	/**
	 * Digests the UTF-8 bytes of code with algorithm id 4 into a 128-byte buffer, then signs the
	 * digest with the container's key. It trims the output to retSignBlobLen and base64-encodes
	 * it. Any non-zero library result leaves the "" that the caller treats as failure.
	 */
	private String signcert(String containerName, SOF_K5AppLib appLib){
		LogUtils.loge(TAG, "[HardPKIFragment.signcert]");
		LogUtils.loge("===lg===code", code);
		String signbase64 = "";
		SOF_K5AppLib appLib1 = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
		byte[] digestValue = new byte[128];
		int[] digestValueLen = new int[1];
		int digestRet;
		try {
			digestRet = appLib1.SOF_DigestData(4, code.getBytes("UTF-8"), code.getBytes("UTF-8").length, digestValue, digestValueLen);
			// 0 摘要成功
			if (digestRet == 0) {
				LogUtils.loge("===lg===", "DigestData success");
				byte[] signData = new byte[2048];
				int[] retSignBlobLen = new int[1];
				// Only digestValueLen[0] bytes of the digest buffer are signed, not the full 128.
				int signRet = appLib1.SOF_SignData(containerName, 1, 4, digestValue, digestValueLen[0], signData, retSignBlobLen);
				if (signRet == 0) {
					LogUtils.loge("===lg===", "SignData success");
					byte[] EC_signature = AndroidUtility.toByteArray(signData, retSignBlobLen);
					byte[] base64 = Base64.encodeBase64(EC_signature);
					signbase64 = new String(base64, "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return signbase64;
	}
	/**
	 * Reads the container's public-key blob into a 2048-byte buffer and trims it to the returned
	 * length. PkiController.getPublicKey turns it into a PublicKey, whose encoded form is returned
	 * in base64. A failed export returns "".
	 */
	private String exportPublickey(String containerName, SOF_K5AppLib appLib) {
		LogUtils.loge(TAG, "[HardPKIFragment.exportPublickey]");
		byte[] publickey = new byte[2048];
		int[] retPublicKeyBlobLen = new int[1];
		int exportRet = appLib.SOF_ExportPublicKeyBlob(containerName, 1, publickey, retPublicKeyBlobLen);
		LogUtils.loge("===lg===", "exportPublickey:");
		String pubKeybase64 = "";
		if (exportRet == 0) {
			LogUtils.loge("===lg===", "exportPublickey success");
			byte[] rsaPublicKeyBlobByte = AndroidUtility.toByteArray(publickey, retPublicKeyBlobLen);
			PublicKey rsaPublicKey = PkiController.getPublicKey(rsaPublicKeyBlobByte);
			pubKeybase64 = new BASE64Encoder().encode(rsaPublicKey.getEncoded());
		}
		return pubKeybase64;
	}
	/**
	 * Callable from any thread: the error is only queued, and the dialog is built later in
	 * handleMessage.
	 */
	private void sendErrorMsg(String errorMsg){
		LogUtils.loge(TAG, "[HardPKIFragment.sendErrorMsg]");
		Message msg = handler.obtainMessage();
		msg.obj = errorMsg;
		msg.what = MSG_ERROR;
		handler.sendMessage(msg);
	}
	/**
	 * 显示后台执行失败的相关信息
	 * @param errorMsg
	 */
	private void showErrorDialog(String errorMsg){
		LogUtils.loge(TAG, "[HardPKIFragment.showErrorDialog]");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.Message).setMessage(errorMsg)
				.setPositiveButton(R.string.OK, null).create().show();
	}
	/**
	 * The base receiver only logs; mBroadcast overrides onReceive with the real dispatch.
	 */
	public class FragmentBreakBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.loge(NativeHelper.getString(758), "[HardPKIFragment.onReceive]");
		}
	}
	
	/**
	 * Uses the field's window token to close the soft keyboard opened for the PIN field.
	 */
	public void closeInput(EditText p) {
		LogUtils.loge(TAG, "[HardPKIFragment.closeInput]");
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(p.getWindowToken(), 0);
	}
	/**
	 * Reuses an existing dialog with its old message. After showLoading(connect_pki_device), a
	 * later call here still shows the connect text.
	 */
	private void showLoading(){
		LogUtils.loge(TAG, "[HardPKIFragment.showLoading]");
		if(progressDialog == null){
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(null);
			progressDialog.setMessage(getResources().getString(R.string.loadingonlymsg));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}
	
	/**
	 * Goes through the handler so worker threads can call it; a dialog that is not showing is left
	 * alone.
	 */
	private void dismissLoading(){
		LogUtils.loge(TAG, "[HardPKIFragment.dismissLoading]");
		Message msg = handler.obtainMessage();
		msg.what = CANCEL_LOADING;
		handler.sendMessage(msg);
	}
	/**
	 * 查询与证书相关的表，从而获取证书所在pki设备的名称
	 */
	private void query(){
		// Runs the database work on a worker thread and always ends by posting PKI_CONNECT. The
		// flow continues after a lookup failure, with whatever device name was already set.
		LogUtils.loge(TAG, "[HardPKIFragment.query]");
		LogUtils.loge(TAG, "query");
		showLoading();
		// Read on the UI thread before the worker starts; it selects the row outside the
		// login/trans flows.
		final String userlistindex = getArguments().getString("userlistindex");
		new Thread(new Runnable(){
			@Override
			public void run() {
				String deviceKey = NativeHelper.getString(2021);
				LogUtils.loge(TAG, "[HardPKIFragment.run]");
				SqlcipherDBOp db = null;
				Cursor cursor = null;
				try{
					db= SqlcipherDBOp.getInstance(mContext.getApplicationContext());
					if(db != null){
						// login and trans look the card up by column1 using the sn argument; the
						// other actions use column0 with userlistindex.
						if (action.equals("login") || action.equals("trans")) {
							sn = getArguments().getString("sn");
							String sql = "select * from Cards where column1=?";
							String[] whereItems = { sn + "" };
							cursor = db.query(sql, whereItems);
						}else {
							String sql = "select * from Cards where column0=?";
							cursor = db.query(sql, new String[] { userlistindex + "" });
						}
						// Only the first matching row is used; no rows leaves sn, containerName
						// and pkiDeviceName unchanged.
						if(cursor != null && cursor.getCount() >= 1){
							cursor.moveToFirst();
							AES256Concrete aes256 = new AES256Concrete();
							String tokeninfo = cursor.getString(cursor.getColumnIndex("column6")) + "";
							// 缓存密钥时以column4的内容为键
							String cacheKey = cursor.getString(cursor.getColumnIndex("column4")) + "";
							String keyIter;
							// keyIter comes from column6 only when it looks like a JSON object;
							// otherwise "" is passed to UrlHandleUtils.getKey.
							if (tokeninfo != null && tokeninfo.startsWith("{")) {
								TokenCardInfoBean tokenCardInfoBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(tokeninfo,
										TokenCardInfoBean.class);
								keyIter = tokenCardInfoBean.getKeyIter();
							} else {
								keyIter = "";
							}
							String kpiUserJson = null;
							byte[] decryptionKey = null;
							// Global.map caches the decryption key as base64 under the column4
							// text, so getKey runs once per card value for the life of the
							// process.
							if (Global.map.get(cacheKey) != null) {
								decryptionKey = cn.wind.smjce.util.encoders.Base64.decode(Global.map.get(cacheKey).toString());
							} else {
								decryptionKey = UrlHandleUtils.getKey(mContext, keyIter);
								Global.map.put(cacheKey, new String(cn.wind.smjce.util.encoders.Base64.encode(decryptionKey)));
							}
							// column4 holds base64 AES ciphertext whose plaintext is JSON; the
							// device name sits under deviceKey inside its SIGN object.
							kpiUserJson = new String(aes256.decode(
									cn.wind.smjce.util.encoders.Base64.decode("" + cursor.getString(cursor.getColumnIndex("column4"))), decryptionKey));
							JSONObject kpiUserObj = new JSONObject(kpiUserJson);
							if (kpiUserObj.has("SIGN")) {
								JSONObject signObject = kpiUserObj.getJSONObject("SIGN");
								if (signObject.has(deviceKey)) {
									pkiDeviceName = signObject.getString(deviceKey);
								}
							}
							// The row's column at index 1 becomes both sn and the container name
							// used for login, export and signing.
							sn = cursor.getString(1);
							containerName = sn;
						}
					}
				}catch(Exception e){
					// The spinner is dismissed, but execution still reaches device enumeration and
					// the PKI_CONNECT message below.
					e.printStackTrace();
					dismissLoading();
				}finally{
					// Closed in finally whether the lookup succeeded or not.
					if(db != null){
						db.close();
					}
					if(cursor != null){
						cursor.close();
					}
				}
				ArrayList<String> deviceList = new ArrayList<String>();
				// Device enumeration runs on this worker thread, before the connect request is
				// posted to the handler.
				SOF_K5DeviceLib.SOF_EnumDevices(mContext, deviceList);
				Message msg = handler.obtainMessage();
				msg.what = PKI_CONNECT;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Throws when password is null; otherwise the value goes into the database helper's mSecret
	 * field.
	 */
	private void setPassword(SqlcipherDBOp db, String password) throws Exception {
		LogUtils.loge(TAG, "[HardPKIFragment.setPassword]");
		if (password == null) {
			AndroidUtility.writeLog(TAG, "[password=" + password + "]");
			throw new Exception("password is null");
		}
		db.mSecret = password;
	}
	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG, "[HardPKIFragment.onClick]");
		switch (v.getId()) {
		case R.id.num_0:
			edtext.setText(edtext.getText()+"0");
			break;
		case R.id.num_1:
			edtext.setText(edtext.getText()+"1");
			break;
		case R.id.num_2:
			edtext.setText(edtext.getText()+"2");
			break;
		case R.id.num_3:
			edtext.setText(edtext.getText()+"3");
			break;
		case R.id.num_4:
			edtext.setText(edtext.getText()+"4");
			break;
		case R.id.num_5:
			edtext.setText(edtext.getText()+"5");
			break;
		case R.id.num_6:
			edtext.setText(edtext.getText()+"6");
			break;
		case R.id.num_7:
			edtext.setText(edtext.getText()+"7");
			break;
		case R.id.num_8:
			edtext.setText(edtext.getText()+"8");
			break;
		case R.id.num_9:
			edtext.setText(edtext.getText()+"9");
			break;
		case R.id.layout_delete_token:
			deleteCard(getString(R.string.Message), getString(R.string.isdel));
			break;
		case R.id.tv_back:
			HardPKIFragment.hideDrawerLayout();
			break;
		default:
			break;
		}
	}
}
