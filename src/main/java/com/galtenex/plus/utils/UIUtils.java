/*
 * Builds a card's on-screen layout from view-property records, placing a photo, background, QR
 * code, OTP progress bar, labels and buttons into a CardFrameLayout at each record's position and
 * size. addView reads the record's type string and calls the matching create method, which builds
 * the widget, sizes it with FrameLayout params and adds it to the shared layout. The card data,
 * token file and activity come from the constructor and are shared by every create method. OTP
 * values come from the token SDK through getOTP and feed both the QR payload and the progress bar.
 * Two static helpers report whether the navigation bar is shown and how tall it is.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.CardAllInfo;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.ViewPropBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.main.WebLoad;
import com.galtenex.plus.widget.CardFrameLayout;
import com.galtenex.plus.widget.TokenProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.strings.NativeHelper;

public class UIUtils {

	/**
	 * Set through setOnImageChangeClickListener; it may be null, so the photo click handler checks
	 * it before calling.
	 */
	OnImageChangeClick clickListener;
	private CardAllInfo	mCardAllInfo;
	/**
	 * Scale factor passed to AndroidUtility.dip2px, so OTP font sizes follow the card's scaling.
	 */
	private double		mScan;				// 比例
	private FileBean	token;
	private Activity	mActivity;
	private CardFrameLayout mMainlayout;
	public String		mTemptype;			// 类型
	/**
	 * Filled by the constructor and overwritten by the QRCODE branch of addView, so
	 * Create2DCode(String) redraws at the last placed QR size.
	 */
	public Integer		mQrh, mQrw;			// 宽高
	public TokenProgress mPB;
	public ImageView	mImvqr;
	public static final String TAG = "UIUtils";

	/**
	 * Stores references only; no view is built until addView is called for each record.
	 */
	public UIUtils(double scan, FileBean token, Activity activity, CardFrameLayout mainlayout, CardAllInfo cardAllInfo,
				   String temptype, Integer qrw, Integer qrh) {
		this.mScan = scan;
		this.token = token;
		this.mActivity = activity;
		this.mMainlayout = mainlayout;
		this.mCardAllInfo = cardAllInfo;
		this.mTemptype = temptype;
		this.mQrw = qrw;
		this.mQrh = qrh;
	}

	public void addView(ViewPropBean curObj) {
		LogUtils.loge(TAG, "[UIUtils.addView]");
		AndroidUtility.writeLog("addView", curObj.toString());
		// Each branch compares the type with a FileType constant; O_IMAGE and any unknown type
		// match no branch and add nothing.
		if (FileType.PHOTO.equals(curObj.type)) {
			ImageView imageView = new ImageView(mActivity);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options = AndroidUtility.setOptions(options);
			Bitmap b;
			// A null or empty photo array falls back to the bundled default picture instead of
			// decoding nothing.
			if (mCardAllInfo.getPhoto() == null || mCardAllInfo.getPhoto().length == 0) {
				b = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.photos_token_default_pictures);
			} else {
				b = BitmapFactory.decodeByteArray(mCardAllInfo.getPhoto(), 0, mCardAllInfo.getPhoto().length, options);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(b);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LogUtils.loge(NativeHelper.getString(2273), "[UIUtils.onClick]");
					if (clickListener != null) {
						clickListener.onClick(imageView);
					}
				}
			});
			mMainlayout.addView(imageView, curObj.x, curObj.y, curObj.w, curObj.h);
		} else if (FileType.FRONT_BG_IMAGE.equals(curObj.type)) {
			// Exceptions are swallowed here and in the other branches, so one malformed record
			// never stops the remaining records from being added.
			try {
				createImageView(mCardAllInfo.getBG(), curObj.x, curObj.y, curObj.w, curObj.h);
			} catch (Exception e) {
			} finally {
				// The background bytes are dropped after use, so a second FRONT_BG_IMAGE record
				// finds null and createImageView returns without changing the background.
				if (mCardAllInfo.getBG() != null) {
					mCardAllInfo.setBG(null);
					System.gc();
				}
			}
		} else if (FileType.QRCODE.equals(curObj.type)) {
			// The size is recorded before the view is built, so Create2DCode(String) uses it even
			// if building the QR view fails.
			mTemptype = curObj.type;
			mQrw = curObj.w;
			mQrh = curObj.h;
			try {
				mImvqr = createQRImageView(curObj.x, curObj.y, curObj.w, curObj.h);
			} catch (Exception e) {
				return;
			}
			System.out.println("h=  " + curObj.h + " w = " + curObj.w);

		} else if (FileType.OTP.equals(curObj.type)) {
			try {
				// The font size is converted through dip2px with the card scale before it reaches
				// TokenProgress as its line value.
				createProgressBar(curObj.x, curObj.y, curObj.w, curObj.h, dip2px(curObj.fontsize));
			} catch (Exception e) {
			}
		} else if (FileType.D_LABEL.equals(curObj.type)) {
			try {
				createDTextView(curObj.x, curObj.y, curObj.w, curObj.h, curObj.values, curObj.fontsize, curObj.template);
			} catch (Exception e) {
				return;
			}
		} else if (FileType.S_LABEL.equals(curObj.type)) {
			try {
				createSTextView(curObj.x, curObj.y, curObj.w, curObj.h, curObj.values, curObj.fontsize);
			} catch (Exception e) {
				return;
			}
		} else if (FileType.BUTTON.equals(curObj.type)) {
			try {
				createButton(curObj.x, curObj.y, curObj.w, curObj.h, curObj.values, curObj.title, curObj.fontsize,
						curObj.fontColor, curObj.color);
			} catch (Exception e) {
			}
		}
	}

	public void setOnImageChangeClickListener(OnImageChangeClick clickListener) {
		LogUtils.loge(TAG, "[UIUtils.setOnImageChangeClickListener]");
		this.clickListener = clickListener;
	}

	/**
	 * @Title: createButton
	 * @Description: 创建按钮
	 */
	public void createButton(int x, int y, int w, int h, final String url, String title, String back, int fColor, int color) {
		LogUtils.loge(TAG, "[UIUtils.createButton]");
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		Button button = new Button(mActivity);
		button.setTextColor(fColor);
		button.setBackgroundColor(color);
		button.setText(title);
		button.setPadding(0, 0, 0, 0);
		// A null or empty size gives 15; the text must be an integer, so "12.5" throws here and
		// addView's catch skips the button.
		if (back != null && !"".equals(back)) {
			button.setTextSize(Integer.valueOf(Integer.parseInt(back)));
		} else {
			button.setTextSize(15);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   LogUtils.loge(NativeHelper.getString(2291), "[UIUtils.onClick]");
				// The button's values string is used as the page address; each click opens WebLoad
				// with it as the intent data.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(mActivity, WebLoad.class);
				intent.setData(uri);
				mActivity.startActivity(intent);
			}
		});
		layoutParams.setMargins(x, y, 0, 0);
		mMainlayout.addView(button, layoutParams);

	}

	/**
	 * Builds a time-based code from the token's encrypted seed, the device key and the Android id,
	 * with the token's iteration count; any failure is printed and an empty string is returned.
	 */
	protected String getOTP(FileBean bean) {
		LogUtils.loge(TAG, "[UIUtils.getOTP]");
		String otp = "";
		try {
			otp = YESsafeTokenSDK.generateOTPByEncryptSeed(token.getColumn4(), AndroidUtility.getKey(mActivity),
					AndroidUtility.getAndroidId(mActivity), Integer.parseInt("" + token.getKeyIter()), 256, "", "TOTP",
					UserListActivity.OTPTYPE, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return otp;
	}

	public TextView createDTextView(int x, int y, int w, int h, String flag, String back, String template) {
		LogUtils.loge(TAG, "[UIUtils.createDTextView]");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		TextView textView = new TextView(mActivity);
		textView.setTextColor(Color.BLACK);
		// The size string may hold a decimal, but it is cut to an int, so "14.8" gives 14.
		textView.setTextSize((int) Double.parseDouble(back));
		textView.setWidth(w);
		textView.setHeight(h);
		textView.setGravity(Gravity.CENTER);
		SimpleDateFormat data = new SimpleDateFormat("yyyy-MM-dd");
		// "end" and "start" expect epoch-millisecond strings, shown as year-month-day; an unknown
		// flag leaves the text empty, and a null flag throws to addView's catch.
		if ((flag.equals("end"))) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(mCardAllInfo.getExpiretime()));
			textView.setText(data.format(cal.getTime()));
		} else if ((flag.equals("start"))) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(mCardAllInfo.getStarttime()));
			textView.setText(data.format(cal.getTime()));
		} else if ((flag.equals("username"))) {
			textView.setText(mCardAllInfo.getUserid());
		} else if ((flag.equals("sn"))) {
			// Every "?" in the template is replaced with the serial number, so "SN: ?" becomes
			// "SN: " followed by the serial.
			textView.setText(template.replace("?", mCardAllInfo.getSn()));
			System.out.println("template  = " + template);
		}
		params.leftMargin = x;
		params.topMargin = y;
		mMainlayout.addView(textView, params);
		return textView;
	}

	public int dip2px(String dip) {
		LogUtils.loge(TAG, "[UIUtils.dip2px]");
		return AndroidUtility.dip2px(mActivity, dip, mScan);
	}

	/**
	 * @Title: createSTextView
	 * @Description: 添加文本框
	 */
	public void createSTextView(int x, int y, int w, int h, String text, String back) {
		LogUtils.loge(TAG, "[UIUtils.createSTextView]");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		TextView textView = new TextView(mActivity);
		textView.setTextColor(Color.BLACK);
		// Unlike createDTextView, the decimal size is kept as a float, so "14.8" stays 14.8.
		textView.setTextSize((float) Double.parseDouble(back));
		textView.setText(text);
		textView.setWidth(w);
		textView.setHeight(h);
		textView.setGravity(Gravity.CENTER);
		params.setMargins(x, y, 0, 0);
		mMainlayout.addView(textView, params);
	}

	/**
	 * @Title: createQRImageView
	 * @Description: 创建二维码
	 */
	public ImageView createQRImageView(int x, int y, int w, int h) {
		LogUtils.loge(TAG, "[UIUtils.createQRImageView]");
		ImageView imageView = new ImageView(mActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		// The QR payload is the user id and the current OTP joined by "|".
		String otp = getOTP(token);
		try {
			String temp = mCardAllInfo.getUserid();
			// Any semicolon in the id makes the last character drop, so "abc;" becomes "abc".
			if (temp.contains(";")) {
				temp = temp.substring(0, temp.length() - 1);
			}
			Create2DCode(temp + "|" + otp, w, h);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		imageView.setImageBitmap(null);

		imageView.setScaleType(ImageView.ScaleType.CENTER);
		params.leftMargin = x;
		params.topMargin = y;
		mMainlayout.addView(imageView, params);
		return imageView;
	}

	public Bitmap Create2DCode(String str, int w, int h) throws WriterException {
		LogUtils.loge(TAG, "[UIUtils.Create2DCode]");
		// The requested size is 30 pixels larger on each side, so w=200, h=200 asks ZXing for a
		// 230 by 230 matrix.
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, w + 30, h + 30);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// The array starts all zero, meaning transparent, so only set modules are painted, opaque
		// black.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Needs mQrw and mQrh to be set, by the constructor or a QRCODE record; null values throw when
	 * unboxed.
	 */
	public Bitmap Create2DCode(String str) throws WriterException {
		LogUtils.loge(TAG, "[UIUtils.Create2DCode]");
		return this.Create2DCode(str, mQrw, mQrh);
	}

	/**
	 * @Title: createProgressBar
	 * @Description: 创建OTP
	 * @param x
	 * @param y
	 */
	public void createProgressBar(int x, int y, int w, int h, int line) {
		LogUtils.loge(TAG, "[UIUtils.createProgressBar]");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		TokenProgress textView = new TokenProgress(mActivity, null, android.R.attr.progressBarStyleHorizontal, line);
		textView.setIndeterminate(false);
		textView.setMinimumHeight(200);
		textView.setBackgroundResource(R.drawable.border);
		textView.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progressbar));
		Calendar car = Calendar.getInstance();
		int sec = car.get(Calendar.SECOND);
		// With a cycle of 30 the bar's max is 29 and second 47 gives progress 17; with a cycle of
		// 0 the max is not set here and progress is the current second.
		if (mCardAllInfo.getMax() > 0) {
			textView.setMax(mCardAllInfo.getMax() - 1);
		}
		// The OTP is computed once here and handed to the bar with the cycle position taken from
		// the wall-clock second.
		textView.setOtp(getOTP(token));
		textView.setProgress(mCardAllInfo.getMax() > 0 ? sec % mCardAllInfo.getMax() : sec - mCardAllInfo.getMax());
		params.leftMargin = x;
		params.topMargin = y;
		mMainlayout.addView(textView, params);
		// Kept public so callers can reach the bar placed by the last OTP record.
		mPB = textView;
	}

	public void createImageView(byte[] im, int x, int y, int w, int h) {
		LogUtils.loge(TAG, "[UIUtils.createImageView]");
		// A null array leaves the layout's current background as it is.
		if (im == null) {
			return;
		}
		Bitmap bitmap;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options = AndroidUtility.setOptions(options);
			// The decoded bitmap becomes the background of the whole layout, so the x, y, w and h
			// arguments do not affect its placement.
			bitmap = BitmapFactory.decodeByteArray(im, 0, im.length, options);
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			mMainlayout.setBackgroundDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (im != null) {
				System.gc();
			}
		}
	}

	/**
	 * Reports whether the device shows an on-screen navigation bar.
	 */
	public static boolean isNavigationBarShow(Context context) {
		Log.e("UIUtils", "[SecureEditText.isNavigationBarShow]");
		Display d;
		WindowManager vm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		d = vm.getDefaultDisplay();
		// On API 17 and later a bar is assumed when the full display height differs from the
		// usable height; earlier versions assume one when the device has neither a menu key nor a
		// back key.
		if (Build.VERSION.SDK_INT >= 17) {
			Point realDisplayMetrics = new Point();
			d.getRealSize(realDisplayMetrics);

			Point displayMetrics = new Point();
			d.getSize(displayMetrics);

			int displayHeight = displayMetrics.y;
			int realDisplayHeight = realDisplayMetrics.y;
			return realDisplayHeight != displayHeight;
		} else {
			boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			return !hasMenuKey && !hasBackKey;
		}
	}

	/**
	 * 获取虚拟功能键高度
	 * @param context
	 * @return
	 */
	public static int getNavigationBarHeight(Context context) {
		Log.e(NativeHelper.getString(554), "[SecureEditText.getNavigationBarHeight]");
		int result = 0;
		if (isNavigationBarShow(context)) {
			Resources res = context.getResources();
			int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public interface OnImageChangeClick {
		void onClick(View v);
	}

	/**
	 * String tags matched against ViewPropBean.type in addView.
	 */
	public class FileType {
		public static final String PHOTO = "PHOTO"; // 头像
		public static final String FRONT_BG_IMAGE = "FRONT_BG_IMAGE"; // 背景图
		public static final String O_IMAGE = "O_IMAGE"; // 动画图
		public static final String S_LABEL = "S_LABEL"; // 不带前缀标签
		public static final String BUTTON = "BUTTON"; // 按钮
		public static final String D_LABEL = "D_LABEL"; // 动态标签
		public static final String OTP = "OTP"; // OTP进度条
		public static final String QRCODE = "QRCODE"; // 二维码
	}
}
