/*
 * Shows one virtual token card of type 5. onCreate reads the card index and type from the intent,
 * sets two scale factors from the screen size, then calls initUI. initUI loads the card row from
 * the encrypted Cards table, derives an OTP from its seed and builds the card's views from its
 * layout JSON, which comes in one of two formats. In the older format, a runnable then refreshes
 * the OTP, the progress widget and, for QRCODE templates, the QR image once a second. Scan and
 * photo results return through onActivityResult, and errors reach mHandler as message codes that
 * also close the progress dialog mPD.
 */
package com.galtenex.plus.module.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.CardAllInfo;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.model.bean.ViewEntry;
import com.galtenex.plus.model.bean.ViewPropBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.EasyLoginTask;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.ImageUtils;
import com.galtenex.plus.utils.InitViewMap;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UIUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.ViewBuilder;
import com.galtenex.plus.widget.CardFrameLayout;
import com.galtenex.plus.widget.NavigationBar;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class VirtualCardActivity extends BaseActivity {

    public static final String TAG = "VirtualCardActivi";

	public Context mContext;
	/**
	 * Filled by initUI from the Cards row and read by the OTP runnable, the view builders and the
	 * photo update; its Max value is the TOTP interval that drives the progress bar.
	 */
	public CardAllInfo mCardAllInfo = new CardAllInfo();
	ImageView mImvqr;
	CardFrameLayout mMainlayout;
	public boolean isCustomStyle = false;
	/**
	 * Parsed from the intent extra "type"; onCreate finishes the activity for any value other than
	 * 5, so every later method can assume 5.
	 */
	public int cardType = 0;
	
	
   /**
    * Scale used by dip2px for the older JSONItem layout; onCreate seeds it from the screen and
    * initUI tunes it. Being static, it keeps its value across instances of this activity.
    */
   public static double mScan = 1.0;
	/**
	 * Scale used by dip2px1 for the newer ViewEntry layout, seeded and tuned the same way as mScan
	 * and also static.
	 */
	public static double customScan = 1.0;

	NavigationBar mNB;
	TokenProgress mPB;
	/**
	 * Set to 1 in initUI when the function string contains the digit 5.
	 */
	int headRightype = 0;
	OparationInfoBean mOparation = null;
	boolean mBool = true;
	/**
	 * Card index, matched against column0 of Cards and used as the folder name for the certificate
	 * file; replaced by the "userlistindex" extra when that extra is present.
	 */
	String mUli = NativeHelper.getString(288);
	/**
	 * When non-empty, names the certificate file inside the card's folder, and initUI reads its
	 * public key into mCertkey.
	 */
	String mReservedfield = "";
	HandlerErrorImp handlerErrorImp = null;
	String mLoginxmlrpcurl = "";
	String mHttploginurl = "";
	String mTraotp = "";
	String mTempsessionid = "";
	String mCurrentotp = "";
	Object[] mTraparams = null;
	String action = "";
	String action_time = "";
	String function;
	int algorithmType = 0;

	/**
	 * Static values shared across the app; here mOcrasn is passed to the scan handler, and the
	 * three OCRA values are logged after a dual-translate callback.
	 */
	public static String mOcrasuite = "";
	public static String mOcraseed = "";
	public static String mOcrasn = "";
	public static String mOffset = "";
	public static String mTotpsn = "";
	/**
	 * Public key read from the card's certificate in initUI, or null when no file is named; it is
	 * handed to dealUrlScan.
	 */
	public static PublicKey mCertkey;
	/**
	 * Created in onCreate before initUI copies column1, column4 and the key iteration into it;
	 * getOTP reads column4 and the key iteration, so it needs initUI's row data first.
	 */
	FileBean token = null;
	/**
	 * Drives the one-second OTP runnable and is kept apart from mHandler, which carries error
	 * messages and the progress task.
	 */
	Handler handler = new Handler();
	/**
	 * Assigned only in the older-layout branch of initUI; while it is null, a QRCODE tick returns
	 * early after it has already rescheduled itself.
	 */
	UIUtils uiUtils = null;
	public String sn;
	String userid;

	public static String action_user = "";
	/**
	 * Template type copied back from UIUtils after building; the value "QRCODE" makes each tick
	 * redraw the QR image.
	 */
	String mTemptype = "";
	/**
	 * QR width and height, passed into UIUtils and copied back from it after the views are built.
	 */
	Integer mQrw = 0;
	Integer mQrh = 0;
	private TextView tv_userid;
	private TextView otpTextView;
	/**
	 * Action sent every 10 ms by ProgressTask.
	 */
	public static final String PROGRESS_ACTION = "com.galtenex.calnoro.virtualCar.PROGRESSCHAGE";
	/**
	 * MyBroadcast ignores any intent whose action is not a key of this map.
	 */
	HashMap<String, Object> tmpMap = new HashMap<String, Object>();
	float progress = 0;
	ProgressTask progressTask = new ProgressTask();
	private Activity mActivity = null;
	/**
	 * Replaced by each showProgressDialog call; the callbacks and error branches close whichever
	 * instance it holds at that moment.
	 */
	ProgressDialog mPD;

	/**
	 * Maps each error code to a resource string that is written to the log. Two codes act
	 * differently: 100008 opens the settings screen when there is no connection, and 100017 shows
	 * the ErrorInfo text as a toast. Every branch, default included, then closes mPD.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogUtils.loge(NativeHelper.getString(930), "[VirtualCardActivity.handleMessage]");
			super.handleMessage(msg);
			switch (msg.what) {
			case 100001:
				if (msg.obj instanceof ErrorInfo) {
					String str = ((ErrorInfo) msg.obj).getErrorInfo();
					AndroidUtility.writeLog(mContext, msg, str);
				} else {
					AndroidUtility.writeLog(mContext, msg,
							R.string.PARAMETER_NULL_ERROR);
				}
				 hiddleProgressDialog(mPD);
				break;
			case 100008:
				if(AndroidUtility.coninternet(mContext)){
					AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
				}else{
					AndroidUtility.startSetting(mActivity);
				}
			 hiddleProgressDialog(mPD);
				break;
			case 100002:
				AndroidUtility.writeLog(mContext, msg, R.string.DECRYPT_ERROR);
				 hiddleProgressDialog(mPD);
				break;
			case 100010:
				AndroidUtility.writeLog(mContext, msg,
						R.string.RQ_FORMATTER_ERROR);
				 hiddleProgressDialog(mPD);
				break;
			case 100013:
				AndroidUtility.writeLog(mContext, msg, R.string.SERVER_ERROR);
				 hiddleProgressDialog(mPD);
				break;
			case 100014:
				AndroidUtility.writeLog(mContext, msg,
						R.string.FORMATTER_ERROR);
				 hiddleProgressDialog(mPD);
				break;
			case 100017:
				if (msg.obj != null && msg.obj instanceof ErrorInfo) {
					ErrorInfo errorInfo = (ErrorInfo) msg.obj;
					Toast.makeText(mContext, errorInfo.getErrorInfo(),
							Toast.LENGTH_LONG).show();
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

	/**
	 * Dismisses only a dialog that exists and is showing, so it can be called with null or called
	 * more than once.
	 */
	public static void hiddleProgressDialog(ProgressDialog pd) {
		LogUtils.loge(TAG, "[VirtualCardActivity.hiddleProgressDialog]");

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	 /**
	  * Delay in milliseconds between OTP refreshes.
	  */
	 private int TIME = 1000;

	/**
	 * The runnable computes the OTP and reschedules itself before drawing anything, so a failure
	 * later in the tick does not stop the loop. Any exception is only printed. getOTP catches its
	 * own errors and then returns an empty string.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			LogUtils.loge(NativeHelper.getString(932), "[VirtualCardActivity.run]");
			try {
				String cotp = getOTP(token);
				handler.postDelayed(this, TIME);
				if (mTemptype.equals("QRCODE")) {
					String company = mCardAllInfo.getUserid();
					// Removes the last character whenever a semicolon appears anywhere in the id;
					// "abc;" becomes "abc".
					if (company != null && company.contains(";")) {
						company = company.substring(0, company.length() - 1);
					}
					if (uiUtils == null) {
						return;
					}
					// The QR payload joins the user id and the OTP with a bar, for example
					// "abc|123456".
					Bitmap bitmap = uiUtils.Create2DCode(company + "|" + cotp);
					mImvqr.setImageBitmap(null);
					mImvqr.setImageBitmap(bitmap);
				}
				Calendar calendar = Calendar.getInstance();
				int second = calendar.get(Calendar.SECOND);
				// The second of the minute is folded into the TOTP period. With max 30 and second
				// 45 this gives 15; with max 20 it gives 5.
				if (second >= mCardAllInfo.getMax().shortValue()) {
					// A zero interval would make the modulo throw ArithmeticException, so a
					// non-positive interval takes the subtraction branch instead.
					second = mCardAllInfo.getMax() > 0 ? second % mCardAllInfo.getMax() : second - mCardAllInfo.getMax().shortValue();
				}
				mPB.setOtp(cotp);
				mPB.setProgress(second);
				// the last 6 seconds of the interval are shown in red
				if (second > mCardAllInfo.getMax().shortValue() - 6) {
					// With an interval of 30, second values 25 to 29 select the red drawable.
					mPB.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_red));
				} else {
					mPB.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("exception...");
			}

		}
	};

	

	DisplayMetrics metric;

	private Button authorizationBut;

	@Override
	protected void onStart() {
		LogUtils.loge(TAG, "[VirtualCardActivity.onStart]");
		super.onStart();
	}

	/**
	 * The first flag is consumed here. When the reopen flag is also set, both flags are cleared
	 * and the authorization button is clicked. When only the first flag is set, it is written back
	 * as true so the same check runs on the next restart.
	 */
	@Override
	protected void onRestart() {
		LogUtils.loge(TAG, "[VirtualCardActivity.onRestart]");
		super.onRestart();

		SharedPreferences sharedPreferences = getSharedPreferences(
				"oPenScanSharedPreferences", 0);
		if (sharedPreferences.getBoolean("oPenScanSharedPreferences", false)) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("oPenScanSharedPreferences", false);

			if (sharedPreferences.getBoolean("reOPenScanSharedPreferences",
					false)) {
				edit.putBoolean("reOPenScanSharedPreferences", false);
				edit.commit();

				authorizationBut.performClick();
			} else {
				edit.putBoolean("oPenScanSharedPreferences", true);
				edit.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		LogUtils.loge(TAG, "[VirtualCardActivity.onResume]");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtils.loge(TAG, "[VirtualCardActivity.onPause]");

		super.onPause();
	}

	@Override
	protected void onStop() {
		LogUtils.loge(TAG, "[VirtualCardActivity.onStop]");

		super.onStop();
	}

	/**
	 * Loads the card for mUli, reads the certificate key, produces an initial OTP and lays out the
	 * card. If the first block fails, the error goes to mHandler as code 100011 and the method
	 * stops. Layout runs only for card type 5 with a non-empty company string, and layout failures
	 * are only logged.
	 */
	@SuppressWarnings("deprecation")
    public void initUI() {
		LogUtils.loge(TAG, "[VirtualCardActivity.initUI]");

		SqlcipherDBOp sqlCipherOp = null;
		android.database.Cursor c = null;
		try {
			// The login screen is started when no password is held, but execution continues and
			// the secret below takes whatever mSysPwd holds.
			if (TextLoginActivity.mSysPwd == null) {
				ActivityUtils.startLogin(VirtualCardActivity.this);
			}
			sqlCipherOp = SqlcipherDBOp
					.getInstance(getApplicationContext());
			sqlCipherOp.mSecret = TextLoginActivity.mSysPwd;
			c = sqlCipherOp
					.query("select * from Cards where column0=?",
							new String[] { mUli });
			// Each matching row overwrites the same fields, so with several rows the last one read
			// decides the card shown.
			while (c.moveToNext()) {
				String company = c.getString(6);
				TokenCardInfoBean cb = null;
				// Column 6 counts as card JSON only when it starts with a brace. Otherwise only
				// the serial, photo and background are taken, cb stays null and the key iteration
				// is not set.
				if (company != null && company.startsWith("{"))
				
				{
					cb = readCardBeanJson(company);
					mCardAllInfo.setCb(cb);
					mCardAllInfo.setCompany(c.getString(5));
					mCardAllInfo.setUserid(cb.getUserid());
					mCardAllInfo.setUsername(cb.getUsername());
					mCardAllInfo.setExpiretime(c.getString(8));
					mCardAllInfo.setStarttime(cb.getStart());
					mCardAllInfo.setPhotoFrom(cb.getPhotoFrom());
					// The interval is parsed as a short, so a value outside the short range throws
					// and leaves through the catch with code 100011.
					mCardAllInfo.setMax(Short.parseShort(""+cb.getTotp_time_interval()));
				}
				mCardAllInfo.setSn(c.getString(1));

				mCardAllInfo.setPhoto(c.getBlob(c.getColumnIndex("column16")));
				mCardAllInfo.setBG(c.getBlob(c.getColumnIndex("column17")));

				// Column 1 is the serial, and column 4 is the encrypted seed that getOTP reads.
				token.setColumn1(c.getString(1));
				token.setColumn4(c.getString(4));
				
				if (cb != null) {
					token.setKeyIter(cb.getKeyIter());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AndroidUtility.sendException(mHandler, handlerErrorImp,
					getApplicationContext(), ex, "initUI",
					100011);
			return;
        } finally {
			if (c != null) {
				c.close();
			}
			if (sqlCipherOp != null) {
				sqlCipherOp.close();
			}

        }
		// The certificate path is the files directory, then mUli, then mReservedfield, separated
		// by slashes.
		if (mReservedfield != null && !mReservedfield.equals("")) {
			 mCertkey = (PublicKey)Read_cert(
			 getApplicationContext().getFilesDir().getAbsolutePath()
			 + "/" + mUli + "/" + mReservedfield).get(
			 "publickey");
		}else{
			mCertkey =null;
		}
		try {
			
			if (!StringUtils.isEmpty(mCardAllInfo.getCompany())) {

				getOTP(token);

				if (cardType == 5) {

					String company = mCardAllInfo.getCompany();
					// The company string holds the layout JSON; isNewJsonCard chooses between the
					// ViewEntry builder and the older JSONItem builder.
					if (isNewJsonCard(company)) {
						HashMap<String, ViewEntry> map = new InitViewMap().initViewMap(company);
						ViewEntry entry = map.get("item1");
						int count = 0;

						// scale the card until its width is 80%-90% of the screen width
						while (true) {
							// At most 200 passes are made, and the width ratio is recomputed from
							// customScan on each pass. A ratio of 1.2 or more divides the scale by
							// 1.2, a ratio above 0.9 divides it by 1.05, and a ratio under 0.8
							// multiplies it by 1.05.
							if (count < 200) {
								double newProp = dip2px1(Integer
										.toString(entry.w))
										/ (double) metric.widthPixels;
								if (newProp >= 0.8 && newProp < 0.9) {
									break;
								} else {
									if (newProp > 0.9) {
										if (newProp >= 1.2) {
											customScan /= 1.2;
										} else {
											customScan /= 1.05;
										}
										dip2px1(Integer.toString(entry.w));
										int d = metric.widthPixels;

									} else {
										customScan *= 1.05;

										dip2px1(Integer.toString(entry.w));
										int d = metric.widthPixels;
									}
								}
								count++;

							} else {
								break;
							}
						}

						mMainlayout.removeAllViews();
						float scale = getResources().getDisplayMetrics().density;
						WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
						// After the loop, customScan is multiplied by the display width over the
						// scaled card width; for a 1080 px display and a 900 px card the factor is
						// 1.2.
						customScan *= manager.getDefaultDisplay()
								.getWidth()
								/ (double) dip2px1(Double
										.toString(entry.w));
						// Uses the final customScan, so the size must be taken after the multiply
						// above.
						RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
								dip2px1(Double.toString(entry.w)),
								dip2px1(Double.toString(entry.h)));
						mMainlayout.setLayoutParams(layoutParams1);
						// Each entry is converted with the same customScan before ViewBuilder adds
						// it, so entry positions and the frame size share one scale.
						ViewBuilder viewBuilder = new ViewBuilder(mContext, token, mMainlayout, mCardAllInfo,customScan);
						Collection<ViewEntry> entryList = map.values();
						Iterator<ViewEntry> iterator = entryList.iterator();
						
						while (iterator.hasNext()) {
                            ViewEntry value = iterator
                                    .next();
                            value.parseViewEntryToViewProp(
                                    mContext, customScan, value);
                            LogUtils.loge("VirtualCardActivity", "" + value);
                
                            viewBuilder.addItemView(value);

                        }
						
						// A tap on a photo view opens the picker unless photoFrom is "1". The
						// tapped view is kept in photoView so that onActivityResult can show the
						// new image in it.
						viewBuilder
								.setOnImageChangeClickListener(new ViewBuilder.OnImageChangeClick() {
									@Override
									public void onClick(View v) {
										LogUtils.loge(NativeHelper.getString(944), "[VirtualCardActivity.onClick]");
										if (!"1".equals(mCardAllInfo
												.getPhotoFrom())) {
											pickOrTakePicture(REQUEST_PHOTO);
											photoView = (ImageView) v;
										}

									}
								});
					} else {
						// Older layouts deserialize to JSONItem values and use mScan with the same
						// fitting loop, but without the final stretch to the display width.
						HashMap<String, JSONItem> map = new JSONDeserializer<HashMap<String, JSONItem>>()
								.use("values", JSONItem.class).deserialize(
										company);
						JSONItem item = map.get("item1");
						int count = 0;
						while (true) {
							if (count < 200) {
								double newProp = dip2px(item.getW())
										/ (double) metric.widthPixels;
								if (newProp >= 0.8 && newProp < 0.9) {
									break;
								} else {
									if (newProp > 0.9) {
										if (newProp >= 1.2) {
											mScan /= 1.2;
										} else {
											mScan /= 1.05;
										}
										dip2px(item.getW());
										int d = metric.widthPixels;

									} else {
										mScan *= 1.05;

										dip2px(item.getW());
										int d = metric.widthPixels;
									}
								}
								count++;
							} else {
								break;
							}
						}

						mMainlayout.removeAllViews();
						RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
								dip2px(item.getW()), dip2px(item.getH()));
						mMainlayout.setLayoutParams(layoutParams1);
						// UIUtils builds the views and exposes the progress widget, template type,
						// QR view and QR size; the copies below give the runnable access to them.
						uiUtils = new UIUtils(mScan, token, mActivity,
								mMainlayout, mCardAllInfo, mTemptype, mQrw,
								mQrh);
						Collection<JSONItem> entryList = map.values();
						Iterator<JSONItem> iterator = entryList.iterator();
						while (iterator.hasNext()) {
							JSONItem value = iterator.next();
							ViewPropBean propBean = new ViewPropBean();
							propBean.parseJSONItemToViewProp(mContext,
									mScan, value);
							uiUtils.addView(propBean);
						}

						uiUtils.setOnImageChangeClickListener(new UIUtils.OnImageChangeClick() {
							@Override
							public void onClick(View v) {
								LogUtils.loge(NativeHelper.getString(950), "[VirtualCardActivity.onClick]");
								if (!"1".equals(mCardAllInfo
										.getPhotoFrom())) {
									pickOrTakePicture(REQUEST_PHOTO);
									photoView = (ImageView) v;
								}

							}
						});
						mPB = uiUtils.mPB;
						mTemptype = uiUtils.mTemptype;
						mImvqr = uiUtils.mImvqr;
						mQrw = uiUtils.mQrw;
						mQrh = uiUtils.mQrh;
						// Removing the callback before posting keeps a single OTP loop if initUI
						// runs again.
						handler.removeCallbacks(runnable);
						handler.postDelayed(runnable, TIME);
					}

					// The digits 2, 3, 5 or 6 in the function string show the right side of the
					// navigation bar, and the digit 5 also sets headRightype to 1.
					if (function != null
							&& (function.contains("3")
									|| function.contains("2")
									|| function.contains("6") || function
										.contains("5"))) {
						mNB.getRightLayout().setVisibility(View.VISIBLE);
						if (function.contains("5")) {
							headRightype = 1;
						}
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AndroidUtility.writeLog(TAG, mCardAllInfo.getCompany());
		} finally {
			AndroidUtility.writeLog(TAG, "mCompany:"
					+ mCardAllInfo.getCompany());
		}
	}

	/**
	 * Reads each top-level value as a JSON object and decides on the first one that has a "type"
	 * key. It returns true when that value is an Integer, so "type":1 gives true and "type":"1"
	 * gives false. Text that does not parse, a value that is not an object, or no "type" key at
	 * all gives false.
	 */
	private boolean isNewJsonCard(String script) {
		LogUtils.loge(TAG, "[VirtualCardActivity.isNewJsonCard]");
		try {
			JSONObject jsonObject = new JSONObject(script);
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject jsonObject2 = new JSONObject(jsonObject.getString(key));
			if ( jsonObject2.has("type") ) {
                if (jsonObject2.get("type") instanceof Integer) {
					return true;
				}else {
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
	 * Converts a size string with mScan, and dip2px1 does the same with customScan. Both read the
	 * static scale at call time, so their results change while initUI tunes it.
	 */
	@SuppressWarnings("deprecation")
	public int dip2px(String value) {
		LogUtils.loge(TAG, "[VirtualCardActivity.dip2px]");

		return AndroidUtility.dip2px(mContext, value, mScan);
	}

	@SuppressWarnings("deprecation")
	public int dip2px1(String value) {
		LogUtils.loge(TAG, "[VirtualCardActivity.dip2px1]");

		return AndroidUtility.dip2px(mContext, value, customScan);
	}

	/**
	 * Turns the card JSON from column 6 into a TokenCardInfoBean with flexjson; a parse error
	 * propagates to the caller.
	 */
	public static TokenCardInfoBean readCardBeanJson(String json) {
		LogUtils.loge(TAG, "[VirtualCardActivity.readCardBeanJson]");

		JSONDeserializer<TokenCardInfoBean> deserializer = new JSONDeserializer<TokenCardInfoBean>();
		TokenCardInfoBean cb = deserializer.deserialize(json,
				TokenCardInfoBean.class);
		return cb;
	}

	/**
	 * Holder for string result fields; each accessor only logs and then reads or writes its field.
	 */
	protected static class URLResultInfo {

		private String type;
		private String s;
		private String m;
		private String message;
		private String code;
		private String o;
		private String status;

		public String getType() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getType]");

			return type;
		}

		public void setType(String type) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setType]");

			this.type = type;
		}

		public String getS() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getS]");

			return s;
		}

		public void setS(String s) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setS]");

			this.s = s;
		}

		public String getM() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getM]");

			return m;
		}

		public void setM(String m) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setM]");

			this.m = m;
		}

		public String getMessage() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getMessage]");

			return message;
		}

		public void setMessage(String message) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setMessage]");

			this.message = message;
		}

		public String getCode() {
			LogUtils.loge(NativeHelper.getString(304), "[VirtualCardActivity.getCode]");

			return code;
		}

		public void setCode(String code) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setCode]");

			this.code = code;
		}

		public String getO() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getO]");

			return o;
		}

		public void setO(String o) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setO]");

			this.o = o;
		}

		public String getStatus() {
			LogUtils.loge(TAG, "[VirtualCardActivity.getStatus]");

			return status;
		}

		public void setStatus(String status) {
			LogUtils.loge(TAG, "[VirtualCardActivity.setStatus]");

			this.status = status;
		}

	}

	private MyBroadcast mBroadcast = new MyBroadcast();

	/**
	 * Registers for the scan-success action only. onCreate calls it, and onDestroy undoes it
	 * through unregisterReceiver.
	 */
	private void registerReceiver() {
		LogUtils.loge(TAG, "[VirtualCardActivity.registerReceiver]");

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtenex.calnoro.SCAN_SUCCESS");
		mActivity.registerReceiver(mBroadcast, filter);
	}

	private void unregisterReceiver() {
		LogUtils.loge(TAG, "[VirtualCardActivity.unregisterReceiver]");

		if (mBroadcast != null) {
			mActivity.unregisterReceiver(mBroadcast);
		}
	}

	/**
	 * Sends PROGRESS_ACTION and reposts itself on mHandler every 10 ms. onCreate starts it last,
	 * and it runs until onDestroy removes it.
	 */
	class ProgressTask implements Runnable {

		@Override
		public void run() {
			LogUtils.loge(NativeHelper.getString(570), "[VirtualCardActivity.run]");
			sendBroadcast(new Intent(PROGRESS_ACTION));
			mHandler.postDelayed(this, 10);
		}
	}

	/**
	 * Opens the progress dialog only when the action is a key of tmpMap and the "mBool" extra is
	 * true; a missing extra counts as false.
	 */
	public class MyBroadcast extends BroadcastReceiver {
		public MyBroadcast() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.loge(NativeHelper.getString(645), "[VirtualCardActivity.onReceive]");

			if (intent == null) {
				return;
			}
			if (!tmpMap.containsKey(intent.getAction())) {
				return;
			}
			boolean boo = intent.getBooleanExtra("mBool", false);
			if (!boo) {
				return;
			}
			showProgressDialog();
		}
	}

	/**
	 * Toggles the navigation bar using the raw values 0 (VISIBLE) and 8 (GONE); a bar at INVISIBLE
	 * (4) is left as it is.
	 */
	private View.OnClickListener otpViewlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.loge(NativeHelper.getString(918), "[VirtualCardActivity.onClick]");

			int visibility = mNB.getVisibility();
			AndroidUtility.logError("mNB.getVisibility()", visibility + "");
			if (visibility == 0) {
				mNB.setVisibility(View.GONE);
			} else if (visibility == 8) {
				mNB.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Opens the portrait capture screen with the value 1 and the challenge prompt under "msg".
	 */
	private View.OnClickListener challeangelistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.loge(NativeHelper.getString(926), "[VirtualCardActivity.onClick]");

			Bundle bundle = new Bundle();
			bundle.putString("msg", getResources().getString(R.string.challenge_otp));
			ActivityUtils.startCaptureActivityPortrait(VirtualCardActivity.this, 1, bundle);
		}
	};

	/**
	 * The order of steps matters. The receiver and token exist before anything else, a card type
	 * other than 5 finishes the activity before any layout, the scales and metric are set before
	 * initUI uses them, and the progress task starts last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[VirtualCardActivity.onCreate]");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mActivity = this;
		registerReceiver();
		token=new FileBean();
		CharSequence index = getIntent().getCharSequenceExtra(
				"userlistindex");
		algorithmType = getIntent().getIntExtra("algorithmType", 0);
		if (index != null) {
			mUli = index.toString();
		}
		CharSequence cardtype = getIntent().getCharSequenceExtra(
				"type");
		// An extra that is not a whole number throws NumberFormatException here.
		if (cardtype != null && !"".equals(cardtype)) {
			cardType = Integer.parseInt(cardtype.toString());
		}

		if (cardType == 5) {
			setContentView(R.layout.vcardlist_dynamic);
		} else {
			finish();
			return;

		}

		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		System.out.println(new JSONSerializer().deepSerialize(metric));
		// Screens at least 640 px wide scale by width over 640, so 1080 px gives 1.6875. Narrower
		// screens use height over width over 1.5, so 480x800 gives about 1.111.
		double scanPhone = metric.widthPixels * 1.0 / 640;
		double defaultScan = (metric.heightPixels) * 1.0
				/ ((metric.widthPixels) * 1.0) / 1.5;
		if (scanPhone < 1) {
			mScan = defaultScan;
			customScan = defaultScan;
		} else {
			mScan = metric.widthPixels * 1.0 / 640;
			
			customScan = metric.widthPixels * 1.0 / 640;
		}
		AndroidUtility.writeLog(TAG, " mScan:   " + mScan);

		mMainlayout = (CardFrameLayout) findViewById(R.id.mainlayout);
		
	
		mMainlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.loge(NativeHelper.getString(941), "[VirtualCardActivity.onClick]");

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

		mNB = (NavigationBar) this.findViewById(R.id.navigationBar1);

		Intent intent = getIntent();
		if (intent != null) {
			// isShow defaults to true, so only an explicit false clears mBool.
			if (!intent.getBooleanExtra("isShow", true)) {
				mBool = false;
			}
			mOparation = intent.getParcelableExtra("oparation");
		}

		// initUI needs mNB, metric and both scales to be set above; setHead then attaches the bar
		// listener.
		initUI();
		setHead();
		mHandler.post(progressTask);

		boolean showEndToast = getIntent().getBooleanExtra("showEndToast",
				false);
		long endTime = getIntent().getLongExtra("endTime", 0);

		if (showEndToast) {
			long time = endTime - System.currentTimeMillis();
			long fiveDays = 5 * 24 * 60 * 60 * 1000l;
			if (time < fiveDays) {
				int sign = time < 0 ? -1 : (time == 0 ? 0 : 1);
			}
		}

		// The open-scan flag is cleared on every create, so onRestart acts only after the flag has
		// been set again.
		SharedPreferences sp = getSharedPreferences(
				"oPenScanSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("oPenScanSharedPreferences", false);
		edit.commit();
	}

	private final static int REQUEST_PHOTO = 1;
	/**
	 * The file the camera writes into, created by pickOrTakePicture; when no URI comes back,
	 * onActivityResult falls back to it.
	 */
	File pickFile;
	File storeFolder;

	/**
	 * Handles the QR scan result keyed by R.id.qr_scan and the photo pick keyed by REQUEST_PHOTO.
	 * Paths that do not return early end by calling the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.loge(TAG, "[VirtualCardActivity.onActivityResult]");

		if (requestCode == R.id.qr_scan) {
			if (resultCode == Activity.RESULT_OK) {
				// 判断网络正常
				if (!AndroidUtility.coninternet(mContext)) {
					// Without a connection the scan is dropped, and the superclass is not called.
					return;
				}
				try {
					String scanResult = data.getExtras().getString(
							"qrtext");
					
					// Missing or empty scan text ends the handling without a dialog.
					if (scanResult == null || "".equals(scanResult)) {
						return;
					}
					if (AndroidUtility.debugBool) {
						AndroidUtility.writeLog("VCardlistDynamic", "" + scanResult);
					}
					
					FileBean tokenInfo = token;
					// The dialog is shown before the call, so the mPD passed in is the one each
					// callback closes.
					showProgressDialog();
					// The static login id is pointed at this card before the scan is processed.
					EasyLoginTask.mID = mUli;

					// dealUrlScan routes the scanned text to one of the callbacks below, and each
					// callback closes mPD first.
					UrlHandleUtils.dealUrlScan(scanResult, tokenInfo, mHandler,
							handlerErrorImp, this, mCertkey, mPD,
							new UrlHandleUtils.CallBack() {

								@Override
								public void onSign(String result,
										String otpList, String ci, String tncp,
										int mode,String result1) {
									LogUtils.loge(TAG, "[VirtualCardActivity.onSign]");

									hiddleProgressDialog(mPD);
									if (result.equals("")) {
										return;
									}
								}

								@Override
								public void onLogin(String result, int mode) {
									LogUtils.loge(TAG, "[VirtualCardActivity.onLogin]");

									hiddleProgressDialog(mPD);
								}

								@Override
								public void onDualTranslate(FileBean str,
										String result, String mHttploginurl,
										String scina, String mOffset,
										String mUli, int mode, String time,
										int type) {
									LogUtils.loge(TAG, "[VirtualCardActivity.onDualTranslate]");

									hiddleProgressDialog(mPD);
									if (result == null) {
										return;
									}

									// Logs the static OCRA values, not the arguments this callback
									// received.
									AndroidUtility
											.writeLog("oparation",
													new OparationInfoBean(
															mOcrasuite,
															mOcraseed,
															mOcrasn, "", "", "",
															"").toString());
								}

								@Override
								public void onDualChannel(FileBean str,
										String ai, int dualMode, String plain) {
									LogUtils.loge(TAG, "[VirtualCardActivity.onDualChannel]");

									hiddleProgressDialog(mPD);
									if (TextUtils.isEmpty(ai)) {
										return;
									}
									if (str==null) {
										return;
									}
									ai.toString();

								}

								@Override
								public void onChallenge(String mChallenge,
										String result, int mode) {
									LogUtils.loge(NativeHelper.getString(971), "[VirtualCardActivity.onChallenge]");
									hiddleProgressDialog(mPD);

								}

							}, 0, userid, mOcrasn,
							function,UserListActivity.TYPE,
							UserListActivity.OTPTYPE);

				} catch (Exception ex) {
					// Any failure, including missing extras, closes the dialog and sends a
					// formatter error with code 100010.
					if (AndroidUtility.debugBool) {
						hiddleProgressDialog(mPD);
						ex.printStackTrace();
					}
					hiddleProgressDialog(mPD);
					Exception error = new Exception(getResources().getString(
							R.string.FORMATTER_ERROR));
					AndroidUtility.sendException(mHandler, handlerErrorImp,
							getApplicationContext(), error,
							"onActivityResult",
							100010);
					return;
				}
			}
		} else {
			if (requestCode == REQUEST_PHOTO) {
				if (resultCode == RESULT_OK) {

					Uri uri = null;
					if (data != null) {
						uri = data.getData();
					}
					// A gallery pick returns its URI in data. A camera capture writes to pickFile
					// instead, so that file's URI is used when none comes back.
					if (uri == null) {
						uri = Uri.fromFile(pickFile);
					}
					if (uri != null && photoView != null) {
						Bitmap bmap = null;

						SqlcipherDBOp sqlCipherOp = null;

						try {
							bmap = ImageUtils.decodeSampledBitmapFromUri(
									getContentResolver(), uri, 320, 100);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Stored as PNG, where the platform ignores the quality value because
							// the format is lossless.
							bmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] photo = baos.toByteArray();

							sqlCipherOp = SqlcipherDBOp.getInstance(this);
							sqlCipherOp.mSecret = TextLoginActivity.mSysPwd;
							ContentValues cv = new ContentValues();
							cv.put("column16", photo);

							String sn = mCardAllInfo.getSn();
							// Without a serial no row is updated, but the view still shows the new
							// image.
							if (sn != null && !"".equals(sn)) {
								LogUtils.loge("sn:", sn);
								sqlCipherOp.update("Cards", cv, "column1=?",
										new String[] { sn });
							}

							photoView.setScaleType(ImageView.ScaleType.FIT_XY);

							photoView.setImageBitmap(bmap);
						} catch (Exception ex) {
							ex.printStackTrace();
							// A failure in decoding, compressing or updating shows an alert; the
							// finally block still closes the database.
							new AlertDialog.Builder(this)
									.setTitle(R.string.Message)
									.setMessage("upload failed!")
									.setPositiveButton(R.string.OK, null)
									.create().show();
						} finally {
							if (sqlCipherOp != null) {
								sqlCipherOp.close();
							}
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a chooser for gallery images, with the camera offered as an extra option. The camera
	 * writes to a new cache file named with a random hex string plus ".jpg". A failure to create
	 * that file is only logged, and the intent still points at it.
	 */
	private void pickOrTakePicture(int requestCode) {
		LogUtils.loge(TAG, "[VirtualCardActivity.pickOrTakePicture]");

		storeFolder = getCacheDir();
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		pickFile = new File(storeFolder, ImageUtils.getHexRandomString(4)
				+ ".jpg");
		try {
			if (!pickFile.createNewFile()) {
				LogUtils.loge(TAG, "fail to create new file");
			}
			if (!pickFile.setWritable(true, false)) {
				LogUtils.loge(TAG, "fail to set writable");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(pickFile));
		Intent chooser = Intent.createChooser(galleryIntent, "");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { cameraIntent });
		startActivityForResult(chooser, requestCode);
	}

	/**
	 * Set by the tap listeners to the tapped image view; onActivityResult shows the picked photo
	 * there.
	 */
	ImageView photoView;

	
	/**
	 * Passes the encrypted seed from column4 to the token SDK, along with the app key, the device
	 * Android id, the key iteration, the AES256 constant, mode "TOTP" and algorithmType. Any
	 * failure shows its message as a toast and returns an empty string. For example, a null key
	 * iteration becomes "null" and fails to parse.
	 */
	protected String getOTP(FileBean tokenInfo) {
		String otp = "";
		LogUtils.loge(TAG, "[VirtualCardActivity.getOTP]");
		try {
			JSONSerializer serializer = new JSONSerializer();
			serializer.exclude("*.class")
					.deepSerialize(tokenInfo);
			otp = YESsafeTokenSDK.generateOTPByEncryptSeed(
					tokenInfo.getColumn4(),
					AndroidUtility.getKey(VirtualCardActivity.this),
					AndroidUtility.getAndroidId(VirtualCardActivity.this),
					Integer.parseInt("" + tokenInfo.getKeyIter()),
					Constants.AES256, 
					"", 
					"TOTP",
					algorithmType,
					false);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getLocalizedMessage());
		}
		return otp;
	}

	/**
	 * The literal 1 equals Toast.LENGTH_LONG.
	 */
	public void showToast(int text) {
		LogUtils.loge(TAG, "[VirtualCardActivity.showToast]");

		Toast.makeText(mContext, text, 1).show();
	}

	public void showToast(String text) {
		LogUtils.loge(TAG, "[VirtualCardActivity.showToast]");

		Toast.makeText(mContext, text, 1).show();
	}

	/**
	 * Returns the certificate data as a map; initUI takes its "publickey" entry.
	 */
	private Map Read_cert(String certfile) {
		LogUtils.loge(TAG, "[VirtualCardActivity.Read_cert]");

		return AndroidUtility.read_cert(certfile, getApplicationContext());
	}
    /**
     * Does nothing when the bar was not found; otherwise only button 0 is handled, and it finishes
     * the activity.
     */
    public void setHead() {
        LogUtils.loge(TAG, "[VirtualCardActivity.setHead]");

        if (mNB == null) {
			return;
		}
		NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {

				LogUtils.loge(NativeHelper.getString(935), "[VirtualCardActivity.OnNavigationButtonClick]");
				if (which == 0) {
					finish();
				}

			}
		};
		mNB.setNavigationBarListener(navigationBarListener);
		
	}
	
	
	  /**
	   * Each call builds a new spinner dialog that cannot be dismissed by tapping outside it and
	   * replaces mPD, so hiddleProgressDialog(mPD) reaches only the newest one.
	   */
	  private void showProgressDialog() {
	        LogUtils.loge(TAG, "[VirtualCardActivity.showProgressDialog]");

	        mPD = new ProgressDialog(this);
	        mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mPD.setTitle(null);
	        mPD.setMessage(getResources().getString(R.string.loadingonlymsg));
	        mPD.setCanceledOnTouchOutside(false);// 点击不消失
	       
			AndroidUtility.logError("mPDscan","====scanlogin.show====");
	        mPD.show();
	    }

	/**
	 * Returns true when column2 of the card row starts with a brace. A query error goes to
	 * mHandler as code 100011 and the method returns false. Like initUI, it starts login when no
	 * password is held and then continues.
	 */
	public boolean isCustomStyle(String mPassword) {
		LogUtils.loge(TAG, "[VirtualCardActivity.isCustomStyle]");
		Cursor c = null;
		SqlcipherDBOp sqlCipherOp = null;
		try {
			if (TextLoginActivity.mSysPwd == null) {
				ActivityUtils.startLogin(this);
			}
			sqlCipherOp = SqlcipherDBOp.getInstance(getApplicationContext());
			sqlCipherOp.mSecret = TextLoginActivity.mSysPwd;
			c = sqlCipherOp.query(
					"select column2 from Cards where column0=?",
					new String[] { mUli });
			// only the first row is checked
			if (c.moveToNext()) {
				String company = c.getString(0);
				if (company != null && company.startsWith("{")) {
					return true;
				}
			}
		} catch (Exception ex) {
			AndroidUtility.sendException(mHandler, handlerErrorImp,
					getApplicationContext(), ex, "isCustomStyle",
					100011);
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlCipherOp != null) {
				sqlCipherOp.close();
			}
		}
		return false;
	}

	/**
	 * Stops both repeating tasks and the receiver before the superclass call, and clears the
	 * reopen flag so that a later onRestart does not click the button.
	 */
	@Override
	protected void onDestroy() {
	    LogUtils.loge(TAG, "[VirtualCardActivity.onDestroy]");

	    mHandler.removeCallbacks(progressTask);
	    handler.removeCallbacks(runnable);
		if(mBroadcast != null) {
		unregisterReceiver();
		}
		getSharedPreferences("oPenScanSharedPreferences", 0).edit().putBoolean(
				"reOPenScanSharedPreferences", false).commit();

		super.onDestroy();
	}

/**
 * Holder for result fields; each accessor only logs and then passes its value through.
 */
public static class ResultInfo
{
	private int c;
	private String code ;
	private String message;
	private String o;
	private String p;
	private String status;
	private int v;
	
	public ResultInfo()
	{
		
	}
	
	public String getP() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getP]");

		return p;
	}

	public void setP(String p) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setP]");

		this.p = p;
	}

	public int getV() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getV]");

		return v;
	}

	public void setV(int v) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setV]");

		this.v = v;
	}

	public int getC() {
		LogUtils.loge(NativeHelper.getString(2098), "[VirtualCardActivity.getC]");

		return c;
	}

	public void setC(int c) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setC]");

		this.c = c;
	}

	public String getMessage() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getMessage]");

		return message;
	}

	public void setMessage(String message) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setMessage]");

		this.message = message;
	}

	public String getCode() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getCode]");

		return code;
	}

	public void setCode(String code) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setCode]");

		this.code = code;
	}

	public String getO() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getO]");

		return o;
	}

	public void setO(String o) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setO]");

		this.o = o;
	}

	public  String getStatus() {
		LogUtils.loge(TAG, "[VirtualCardActivity.getStatus]");

		return status;
	}

	public  void setStatus(String status) {
		LogUtils.loge(TAG, "[VirtualCardActivity.setStatus]");

		this.status = status;
	}
}
}
