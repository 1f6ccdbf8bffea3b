/*
 * Collects a transaction's from-account, to-account and amount through a custom on-screen
 * keyboard, then turns them into a response code when a broadcast arrives. Or, in result mode, it
 * shows a code and transaction details that were generated earlier. The arguments bundle picks the
 * mode, supplies the card's stored values in a SerializableMap, and sets whether the from-account
 * row is hidden. The touch listeners, the continue button and the delayed handler messages all
 * share one KeyboardUtil and the static CURRENT_EDITTEXT marker, so only the most recently
 * targeted field stays bound to the keyboard. challengeBroadcast is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtenex.library.Transaction;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.adapter.TranInfoAdapter;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.KeyboardUtil;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.TransactionInputTokenClearEditText;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.strings.NativeHelper;

public class TransactionInputFragment extends BaseFragment {

	/**
	 * The inflated root is cached and reused when onCreateView runs again. It is detached from its
	 * old parent before being returned.
	 */
	private View capture_layoutView;
	/**
	 * What-codes that the delayed timers send to handler, naming the field that should receive the
	 * custom keyboard.
	 */
	private final static int SHOW_KEYBORAD_TO_ACCOUNT = 0;
	private final static int SHOW_KEYBORAD_FROM_ACCOUNT = 1;
	public static final String TAG = "TransactionInputF";
	private Map<String, Object> map;
	/**
	 * challengeBroadcast is registered with this filter, and its action string is resolved through
	 * NativeHelper. Each matching broadcast starts one response-code generation.
	 */
	IntentFilter ProgressDialogFilter = new IntentFilter(NativeHelper.getString(1248));
	private TransactionInputTokenClearEditText from_account;
	private TransactionInputTokenClearEditText amount;
	private TransactionInputTokenClearEditText to_account;
	private Button continue_tran;
	private TextView otp_show;
	private View line_fromaccount;
	private LinearLayout layout_fromaccount;
	/**
	 * The keyboard helper bound to the current field. Every handler hides it and sets it to null
	 * before binding a new helper to a different field.
	 */
	protected KeyboardUtil mCurrent_KeyboardUtil;
	private final static int CURRENT_FROM_ACCOUNT_EDITTEXT = 1;
	private final static int CURRENT_TO_ACCOUNT_EDITTEXT = 2;
	private final static int CURRENT_AMOUNT_EDITTEXT = 3;
	/**
	 * Static, so one value is shared by every instance of this fragment. It is compared with the
	 * three constants above to decide whether the current keyboard helper belongs to another field
	 * and must be replaced.
	 */
	private static int CURRENT_EDITTEXT;
	private ListView list_traninfo;
	private NavigationBar mNavigationBar;
	/**
	 * Read from the "type" argument. The value 2 makes challengeBroadcast build its challenge from
	 * the to-account and amount only.
	 */
	private int cardType;
	private LinearLayout response_code;
	/**
	 * A field that takes focus after a code is generated, so none of the three input fields keeps
	 * the cursor.
	 */
	private EditText fouces;
	private LinearLayout layout_traninput;
	private TextView titleTxt;
	/**
	 * True when the arguments carry an already generated result to display instead of an empty
	 * input form.
	 */
	private boolean is_result;
	private String mID;
	private int algorithmType;
	private FragmentActivity mActivity;
	/**
	 * Passed unchanged as the otpType argument of every OTP generation call.
	 */
	private int otpType;

	@Override
	public void onCreate(Bundle savedInstance) {
		LogUtils.loge(TAG, "[TransactionInputFragment.onCreate]");
		super.onCreate(savedInstance);
		// mContext is declared in BaseFragment and set here, because the keyboard helpers and
		// showTranList read resources through it.
		mContext = getContext();
		mActivity = getActivity();
	}

	/**
	 * The arguments must hold a SerializableMap under "map", because map.get is called on its
	 * contents. Missing int and boolean arguments fall back to 0 and false.
	 */
	@SuppressLint("NewApi") @SuppressWarnings({ "static-access", "deprecation" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[TransactionInputFragment.onCreateView]");
		/*判断capture_layoutView是否为空*/
		if (capture_layoutView == null) 
			capture_layoutView = inflater.inflate(R.layout.is_fragment_transaction, container, false);
		/*判断capture_layoutView所属组件，若存在则移除*/
		ViewGroup parent = (ViewGroup) capture_layoutView.getParent();
		// A view can have only one parent, so a cached root still attached to an old container
		// must be removed before the new container adds it.
		if (parent != null)
			parent.removeView(capture_layoutView);
		setHead(capture_layoutView);
		/*获取参数*/
		mID = getArguments().getString("userlistindex");
		algorithmType = getArguments().getInt("algorithmType", 0);
		otpType = getArguments().getInt("otpType", 0);
		is_result = getArguments().getBoolean("ISRESULT");
		cardType = getArguments().getInt("type", 0);
		/*从arguments中获取序列化的Map*/
		SerializableMap serializableMap = (SerializableMap) getArguments().get("map");
		/*转化为Map*/
		map = serializableMap.getMap();
		// String concatenation turns a missing "cardtitle" into the text "null" instead of null,
		// so the later contains("otpauth") checks cannot throw.
		String cardtitle = "" + map.get("cardtitle");

		/*拿到关联当前页面的组件*/
		list_traninfo = (ListView) capture_layoutView.findViewById(R.id.list_traninfo);
		titleTxt = (TextView) capture_layoutView.findViewById(R.id.lv_title);
		layout_traninput = (LinearLayout) capture_layoutView.findViewById(R.id.layout_traninput);
		continue_tran = (Button) capture_layoutView.findViewById(R.id.continue_tran);
		// In result mode the button only sends a broadcast with a fixed action. Otherwise it
		// resets the form to an empty, editable state and rebinds the keyboard to the first
		// visible field.
		continue_tran.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi") 
			@Override
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.getString(1247), "[TransactionInputFragment.onClick]");
				if (is_result){
					Intent continueIntent = new Intent();
					continueIntent.setAction("com.galtenex.re.camare");
					mActivity.sendBroadcast(continueIntent);
				}else{
					response_code.setVisibility(View.GONE);
					continue_tran.setVisibility(View.GONE);
					from_account.setText("");
					to_account.setText("");
					from_account.setEnabled(true);
					to_account.setEnabled(true);
					amount.setEnabled(true);
					otp_show.setText("");
					from_account.setText("");
					to_account.setText("");
					amount.setText("");
					// Cards whose title contains "otpauth" hide the from-account row, so the
					// keyboard goes to to_account instead.
					if (cardtitle.contains("otpauth")){
						to_account.requestFocus();
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// The same swap pattern as the touch listeners: drop a helper bound to
						// another field, create one for the target if none exists, show it only if
						// hidden, then record the target.
						if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_TO_ACCOUNT_EDITTEXT){
							mCurrent_KeyboardUtil.hideKeyboard();
							mCurrent_KeyboardUtil=null;
						}
						if(mCurrent_KeyboardUtil==null){
							mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,to_account);
						}
						if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE){
							mCurrent_KeyboardUtil.showKeyboard(to_account);
						}
						CURRENT_EDITTEXT=CURRENT_TO_ACCOUNT_EDITTEXT;
					}else{
						from_account.requestFocus();
						if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_FROM_ACCOUNT_EDITTEXT){
							mCurrent_KeyboardUtil.hideKeyboard();
							mCurrent_KeyboardUtil=null;
						}
						if(mCurrent_KeyboardUtil==null){
							mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,from_account);
						}
						if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE){
							mCurrent_KeyboardUtil.showKeyboard(from_account);
						}
						CURRENT_EDITTEXT=CURRENT_FROM_ACCOUNT_EDITTEXT;
					}
				}
			}
		});
		otp_show = (TextView) capture_layoutView.findViewById(R.id.otp_show);
		line_fromaccount = (View) capture_layoutView.findViewById(R.id.line_fromaccount);
		layout_fromaccount = (LinearLayout) capture_layoutView.findViewById(R.id.layout_fromaccount);
		from_account = (TransactionInputTokenClearEditText) capture_layoutView.findViewById(R.id.from_account);
		to_account = (TransactionInputTokenClearEditText) capture_layoutView.findViewById(R.id.to_account);
		amount = (TransactionInputTokenClearEditText) capture_layoutView.findViewById(R.id.amount);
		response_code = (LinearLayout) capture_layoutView.findViewById(R.id.response_code);
		// The response area and the continue button stay hidden until a code exists.
		response_code.setVisibility(View.GONE);
		fouces = (EditText) capture_layoutView.findViewById(R.id.fouces);
		/*默认'确认并生成响应码'为隐藏状态*/
		continue_tran.setVisibility(View.GONE);

		// Must stay paired with the unregisterReceiver call in onDestroyView.
		mActivity.registerReceiver(challengeBroadcast,ProgressDialogFilter);


		// Stops the system input method from opening on these fields, so only the KeyboardUtil
		// keyboard appears.
		hideSoftInputMethod(from_account);
		hideSoftInputMethod(to_account);
		hideSoftInputMethod(amount);

		// Touches are ignored while continue_tran is visible, which is the state right after a
		// code was generated. Returning false lets the EditText still handle the touch itself, for
		// example to place the cursor.
		amount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				LogUtils.loge(NativeHelper.getString(1252), "[TransactionInputFragment.onTouch]");
				if(continue_tran.getVisibility()==View.VISIBLE)
					return false;
				if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_AMOUNT_EDITTEXT){
					mCurrent_KeyboardUtil.hideKeyboard();
					mCurrent_KeyboardUtil=null;
				}
				if(mCurrent_KeyboardUtil==null){
					mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,amount);
				}
				if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE){
					mCurrent_KeyboardUtil.showKeyboard(amount);
					amount.requestFocus();
				}
				CURRENT_EDITTEXT=CURRENT_AMOUNT_EDITTEXT;
				return false;
			}
		});

		// Same logic as the amount listener, but binds the keyboard to from_account.
		from_account.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				LogUtils.loge(NativeHelper.getString(1258), "[TransactionInputFragment.onTouch]");
				if(continue_tran.getVisibility()==View.VISIBLE)
					return false;
				if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_FROM_ACCOUNT_EDITTEXT){
					mCurrent_KeyboardUtil.hideKeyboard();
					mCurrent_KeyboardUtil=null;
				}
				if(mCurrent_KeyboardUtil==null){
					mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,from_account);
				}
				if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE){
					mCurrent_KeyboardUtil.showKeyboard(from_account);
				}
				CURRENT_EDITTEXT=CURRENT_FROM_ACCOUNT_EDITTEXT;
				return false;
			}
		});

		// Same logic as the amount listener, but binds the keyboard to to_account.
		to_account.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				LogUtils.loge(NativeHelper.getString(1266), "[TransactionInputFragment.onTouch]");	
				if(continue_tran.getVisibility()==View.VISIBLE)
					return false;
				if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_TO_ACCOUNT_EDITTEXT){
					mCurrent_KeyboardUtil.hideKeyboard();
					mCurrent_KeyboardUtil=null;
				}
				if(mCurrent_KeyboardUtil==null){
					mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,to_account);
				}
				if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE){
					mCurrent_KeyboardUtil.showKeyboard(to_account);
				}
				CURRENT_EDITTEXT=CURRENT_TO_ACCOUNT_EDITTEXT;
				return false;
			}
		});

		/*结果页：显示已生成的响应码和交易信息*/
		if (is_result) {
			// Each displayed value defaults to the empty string when its argument is absent.
			String authorizationcode = "";
			String fromAccount = "";
			String toAccount = "";
			String amount_mag = "";
			if(getArguments().getString("authorizationcode")!=null){
				authorizationcode = getArguments().getString("authorizationcode");
			}
			if(getArguments().getString("fromaccount")!=null){
				fromAccount = getArguments().getString("fromaccount");
			}
			if(getArguments().getString("toaccount")!=null){
				toAccount = getArguments().getString("toaccount");
			}
			if(getArguments().getString("amount")!=null){
				amount_mag = getArguments().getString("amount");
			}
			otp_show.setText(authorizationcode);
			from_account.setText(fromAccount);
			to_account.setText(toAccount);
			amount.setText(amount_mag);
			String traninfo = getArguments().getString("traninfo");
			String authorization_code = getArguments().getString("authorizationcode");
			// Removing the compound drawables strips the fields' icons, so the read-only fields
			// show plain text.
			from_account.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			to_account.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			amount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			otp_show.setGravity(Gravity.CENTER);
			otp_show.setTextColor(getResources().getColor(R.color.bg_green));
			continue_tran.setVisibility(View.GONE);
			response_code.setVisibility(View.VISIBLE);
			otp_show.setEnabled(false);
			from_account.setEnabled(false);
			to_account.setEnabled(false);
			amount.setEnabled(false);
			// Replaces the input layout with the parsed detail list and appends the authorization
			// code as its last row.
			showTranList(traninfo,authorization_code);
		}else{
			// Input mode shows the entry form and hides the detail list and its title.
			layout_traninput.setVisibility(View.VISIBLE);
			list_traninfo.setVisibility(View.GONE);
			titleTxt.setVisibility(View.GONE);
			from_account.requestFocus();
			// The TimerTask runs on the timer's own thread, so it only posts a message and lets
			// handler touch the views. Cancelling inside run stops the timer after this single 200
			// ms shot.
			final Timer fromTimer = new Timer();
			fromTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					fromTimer.cancel();
					LogUtils.loge(NativeHelper.getString(1272), "[TransactionInputFragment.run]");
					Message msg=new Message();
					msg.what = SHOW_KEYBORAD_FROM_ACCOUNT;
					handler.sendMessage(msg);
				}
			}, 200);
		}

		/*判断是否otpauth*/
		if (cardtitle.contains("otpauth")) {
			// For otpauth cards only the to-account and amount fields remain, and to_account
			// accepts digits only. In input mode a second timer then asks for the keyboard on
			// to_account as well.
			line_fromaccount.setVisibility(View.GONE);
			layout_fromaccount.setVisibility(View.GONE);
			/*设置输入框为数字键盘*/
			to_account.setInputType(InputType.TYPE_CLASS_NUMBER);
			to_account.requestFocus();
			if (!is_result) {
				final Timer toTimer = new Timer();
				toTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						toTimer.cancel();
						LogUtils.loge(NativeHelper.getString(1281), "[TransactionInputFragment.run]");
						Message msg=new Message();
						msg.what = SHOW_KEYBORAD_TO_ACCOUNT;
						handler.sendMessage(msg);
					}
				}, 200);
			}
		}
		return capture_layoutView;
	}

	/**
	 * Builds a Transaction from the three fields and derives the code with the SDK's
	 * generateOTPByEncryptSeed. The seed comes from map "column4", the iteration count from
	 * "keyIter", and two device values from AndroidUtility, using AES256 with the "OCRA" mode.
	 */
	BroadcastReceiver challengeBroadcast = new BroadcastReceiver() {
		@SuppressLint("NewApi") 
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			LogUtils.loge(NativeHelper.getString(1233), "[TransactionInputFragment.onReceive]");
			/*创建一个transaction*/
			Transaction transaction = new Transaction();
			transaction.setAmount(amount.getText().toString());
			transaction.setFormAcc(from_account.getText().toString());
			transaction.setToAcc(to_account.getText().toString());
			try {
				// Stays empty if the cardType 2 branch does not call the SDK.
				String otp="";
				// For cardType 2 the challenge is AndroidUtility.to24String of the to-account and
				// amount, so the from-account is left out. Other types use the Transaction's own
				// to24String of all three fields.
				if(cardType==2){
					if(transaction.getToAcc()!=null&&transaction.getAmount()!=null){
						String tranStrString = AndroidUtility
								.to24String(transaction.getToAcc(),transaction.getAmount());
						// Integer.parseInt throws on a non-numeric "keyIter". For example, a
						// missing key becomes "null", which ends in the catch below with the form
						// unchanged.
						otp=YESsafeTokenSDK.generateOTPByEncryptSeed(""+map.get("column4"),
								AndroidUtility.getKey(mActivity),
								AndroidUtility.getAndroidId(mActivity),
								Integer.parseInt(""+map.get("keyIter")), Constants.AES256,
								tranStrString, "OCRA",otpType,false);
					}
				}else{
					otp=YESsafeTokenSDK.generateOTPByEncryptSeed(""+map.get("column4"),
							AndroidUtility.getKey(mActivity),
							AndroidUtility.getAndroidId(mActivity),
							Integer.parseInt(""+map.get("keyIter")), Constants.AES256,
							transaction.to24String(), "OCRA", otpType,false);
				}
				/*设置响应码*/
				otp_show.setText(otp);
				/*响应码居中显示*/
				otp_show.setGravity(Gravity.CENTER);
				// Clearing focus from all three fields and moving it to fouces leaves no editable
				// field with a cursor once the fields are disabled.
				from_account.clearFocus();
				amount.clearFocus();
				to_account.clearFocus();
				fouces.requestFocus();
				otp_show.setTextColor(getResources().getColor(R.color.bg_green));
				from_account.setEnabled(false);
				to_account.setEnabled(false);
				amount.setEnabled(false);
				from_account.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				to_account.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				amount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				// Showing continue_tran also makes the three touch listeners return early until
				// the form is reset.
				continue_tran.setVisibility(View.VISIBLE);
				response_code.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Parses traninfo into key/value rows through AndroidUtility.getTransactionInfo. It then
	 * filters the rows, lifts a title row into the header, and appends the authorization code. Any
	 * parse exception is only logged, leaving the list without an adapter.
	 */
	void showTranList(String traninfo, String authorization_code) {
		layout_traninput.setVisibility(View.GONE);
		list_traninfo.setVisibility(View.VISIBLE);
		titleTxt.setVisibility(View.VISIBLE);
		titleTxt.setText(getString(R.string.tran_details));
		try {
			List<TranInfoAdapter.Info> scheme = AndroidUtility.getTransactionInfo(traninfo);
			boolean flag=false;
			String strTitle="";
			Iterator<TranInfoAdapter.Info> iterator= scheme.iterator();
			while(iterator.hasNext()){
				TranInfoAdapter.Info info=iterator.next();
				String key=info.getKey();
				String value=info.getValue();
				// A row whose key starts with "*" is dropped when its value is empty or blank. For
				// example, "*Memo" with "  " is removed, while "Memo" with "  " is kept.
				if(!TextUtils.isEmpty(key)&&key.trim().startsWith("*")
						&&(TextUtils.isEmpty(value)||TextUtils.isEmpty(value.trim()))){
					iterator.remove();
					continue;
				}

				// A row with a blank key survives only if its value has text and does not start
				// with "*". For example, "" with "Note" is kept, but "" with "*Note" or "" with "
				// " is removed.
				if((TextUtils.isEmpty(key)||TextUtils.isEmpty(key.trim()))&&
						!(!TextUtils.isEmpty(value)&&!TextUtils.isEmpty(value.trim())&&!(!TextUtils.isEmpty(value)&&value.trim().startsWith("*")))){
					iterator.remove();
					continue;
				}

				// TransTitle rows are always removed from the list, and the last one found decides
				// the header. A non-blank value becomes the title, and a blank one reverts to the
				// default tran_details text.
				if(null!=key&&("TransTitle".equals(key.trim())||"*TransTitle".equals(key.trim()))){
					iterator.remove();
					if(value.toString()!=null&&!"".equals(value.trim())){
						flag=true;
						strTitle=value.trim();
					}else{
						flag=false;
					}
				}
			}
			if(flag) {
				titleTxt.setText(strTitle);
			}
			// The code row is added after filtering, so the rules above never remove it.
			String strCode = mContext.getResources().getString(R.string.authorizationcode);
			scheme.add(new TranInfoAdapter.Info(strCode, authorization_code));
			TranInfoAdapter transactionInfoAdapter = new TranInfoAdapter(mContext, scheme);
			list_traninfo.setAdapter(transactionInfoAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[TransactionInputFragment.onActivityCreated]");
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * navigation control
	 * 
	 * @param view
	 */
	void setHead(View view) {
		// Sets the title and back arrow and keeps the right-hand area hidden. Button 0 closes the
		// input method if something is focused, then pops every fragment through
		// TokenFragmentActivity.
		mNavigationBar = (NavigationBar) view
				.findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(mActivity.getString(R.string.sign_btn));
		NavigationBar.NavigationBarListener onNavigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(1289), "[TransactionInputFragment.OnNavigationButtonClick]");
				switch (which) {
				case 0:
					// getCurrentFocus returns null when no view has focus, and the window token is
					// read from that view.
					if(mActivity.getCurrentFocus()!=null){
						((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					TokenFragmentActivity.popAllFragments();
					break;

				default:
					break;
				}
			}
		};
		mNavigationBar.setNavigationBarListener(onNavigationBarListener);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		LogUtils.loge(TAG, "[TransactionInputFragment.onDestroyView]");
		super.onDestroyView();
		// Unregistering here matches the registration in onCreateView, so no broadcast reaches a
		// fragment whose views are gone.
		mActivity.unregisterReceiver(challengeBroadcast);
	}

	/**
	 * Runs on the looper of the thread that created the fragment and receives the timer messages.
	 * It hides the system input method, then applies the same keyboard swap as the touch listeners
	 * for the requested field.
	 */
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.getString(1236), "[TransactionInputFragment.handleMessage]");
			if (msg.what == SHOW_KEYBORAD_FROM_ACCOUNT) {
				if(mActivity.getCurrentFocus()!=null){
					((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_FROM_ACCOUNT_EDITTEXT){
					mCurrent_KeyboardUtil.hideKeyboard();
					mCurrent_KeyboardUtil=null;
				}
				if(mCurrent_KeyboardUtil==null)
					mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,from_account);
				if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE)
					mCurrent_KeyboardUtil.showKeyboard(from_account);
				CURRENT_EDITTEXT=CURRENT_FROM_ACCOUNT_EDITTEXT;
			} else if (msg.what == SHOW_KEYBORAD_TO_ACCOUNT) {
				if(mActivity.getCurrentFocus()!=null){
					((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if(mCurrent_KeyboardUtil!=null&&CURRENT_EDITTEXT!=CURRENT_TO_ACCOUNT_EDITTEXT){
					mCurrent_KeyboardUtil.hideKeyboard();
					mCurrent_KeyboardUtil=null;
				}
				if(mCurrent_KeyboardUtil==null)
					mCurrent_KeyboardUtil=new KeyboardUtil(mActivity, mContext,to_account);
				if(mCurrent_KeyboardUtil.keyboardView.getVisibility()!=android.view.View.VISIBLE)
					mCurrent_KeyboardUtil.showKeyboard(to_account);
				CURRENT_EDITTEXT=CURRENT_TO_ACCOUNT_EDITTEXT;
			} 
		};
	};

	@SuppressLint("NewApi") 
	public void hideSoftInputMethod(EditText ed) {
		LogUtils.loge(TAG, "[TransactionInputFragment.hideSoftInputMethod]");
		int currentVersion = Build.VERSION.SDK_INT;
		String methodName = null;
		if(currentVersion >= 16){
			methodName = "setShowSoftInputOnFocus";
		}
		else if (currentVersion >= 14) {
			methodName = "setSoftInputShownOnFocus";
		}

		// The window's soft input mode is set to always hidden on every call, once per field
		// passed in.
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (methodName == null) {
			ed.setInputType(InputType.TYPE_NULL);
		} else {
			Class<EditText> cls = EditText.class;
			Method setShowSoftInputOnFocus;
			try {
				setShowSoftInputOnFocus = cls.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(ed, false);
			} catch (NoSuchMethodException e) {
				// Only a missing method falls back to TYPE_NULL. The other reflection errors are
				// just logged, and the field keeps its input type.
				ed.setInputType(InputType.TYPE_NULL);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
