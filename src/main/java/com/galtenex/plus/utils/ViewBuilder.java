/*
 * Builds the views of a card inside a CardFrameLayout from ViewEntry descriptions, one entry per
 * addItemView call, choosing a text, image, background, photo, OTP progress or QR code builder by
 * the entry type. Dynamic text is filled from the CardAllInfo. OTP and QR views share one Handler
 * and one OtpUpdateTask field. The task regenerates the one-time password from the FileBean's
 * encrypted seed and reposts itself each second until generation fails. Callers should call
 * stopUpdate when the card is discarded, so the posted task stops touching its views.
 */
package com.galtenex.plus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.CardAllInfo;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.ViewEntry;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.widget.CardFrameLayout;
import com.galtenex.plus.widget.TokenProgress;

import flexjson.JSONSerializer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.strings.C;

public class ViewBuilder {

	Context context;
	CardAllInfo mCardAllInfo;
	FileBean token;
	CardFrameLayout container;
	float scaleX;
	float scaleY;
	/**
	 * Used only when converting the progress bar's font size to pixels in dip2px.
	 */
	double customScan;

	/**
	 * May stay null, in which case photo clicks are ignored.
	 */
	OnImageChangeClick clickListener;

	public static final String TAG = "ViewBuilder";

	/**
	 * Only stores references; nothing is built until addItemView runs. The handler field is
	 * created with the no-argument Handler constructor, so the builder must be constructed on a
	 * thread with a Looper, normally the UI thread.
	 */
	public ViewBuilder(Context context, FileBean token, CardFrameLayout container, CardAllInfo cardAllInfo, double customScan) {
		this.context = context;
		this.token = token;
		this.container = container;
		this.mCardAllInfo = cardAllInfo;
		this.customScan = customScan;
	}

	public void addItemView(ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.addItemView]");

		// Entry types without a case of their own fall to the default branch, which builds an
		// image when entry.img is non-empty and text otherwise.
		switch (entry.type) {
		case Type.TYPE_IMG:
		case Type.TYPE_PHOTO:
			createImageView(entry);
			break;
		case Type.TYPE_STATIC_TXT:
			createTextView(entry);
			break;
		case Type.TYPE_OTP:
			createOtpView(entry);
			break;
		case Type.TYPE_QRCODE:
			createQRView(entry);
			break;
		case Type.TYPE_DYNAMIC_TXT:
			createTextView(entry);
			break;
		case Type.TYPE_BG:
			try {

				// The background bytes come from the card, not the entry, and any decoding failure
				// is swallowed here.
				createImageView(mCardAllInfo.getBG(), entry.x, entry.y,
						entry.w, entry.h);

			} catch (Exception e) {

			} finally {
				// Clearing the bytes after one use means a second TYPE_BG entry finds null, and
				// createImageView returns without changing the background.
				if (mCardAllInfo.getBG() != null) {
					mCardAllInfo.setBG(null);
					System.gc();
				}
			}

			break;
		default:
			if (!TextUtils.isEmpty(entry.img)) {
				createImageView(entry);
			} else {
				createTextView(entry);
			}
			break;
		}

	}

	private void createTextView(final ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.createTextView]");

		FrameLayout.LayoutParams viewLP = null;

		// The view is sized to the entry and positioned through left and top margins set below.
		viewLP = new FrameLayout.LayoutParams(entry.w, entry.h);

		TextView text = new TextView(context);
		text.setPadding(0, 0, 0, 0);

		String newValue = entry.value;
		// Only TYPE_DYNAMIC_TXT values are rewritten; static text is shown as given.
		if (Type.TYPE_DYNAMIC_TXT == entry.type) {
			String value = entry.value;

			if (entry.value.contains("{userid}")) {
				value = entry.value.replace("{userid}", mCardAllInfo.userid);
			}

			if (value.contains("{username}")) {
				value = value.replace("{username}", mCardAllInfo.username);
			}

			// When "{end" appears, the whole value becomes the formatted expiry time and any other
			// text is dropped. The pattern is everything from index 5 up to the last character, so
			// "{end:yyyy-MM-dd}" gives "yyyy-MM-dd". The expiry string must parse as epoch
			// milliseconds, or a NumberFormatException escapes.
			if (value.contains("{end")) {

				String format = value.substring(5, value.length() - 1);
				SimpleDateFormat dateformat = new SimpleDateFormat(format);
				String date = dateformat.format(new Date(Long
						.parseLong(mCardAllInfo.getExpiretime())));

				value = date;
			}

			newValue = value;
		}

		text.setText(newValue);
		text.setGravity(Gravity.CENTER);
		// The colour is always fully opaque, built from the entry's red, green and blue
		// components.
		text.setTextColor(Color.argb(0xFF, entry.r, entry.g,
				entry.b));
		// fontSize is parsed as a double here and truncated to an int in createProgressBar.
		text.setTextSize((float) Double.parseDouble(entry.fontSize));
		text.setWidth(entry.w);
		text.setHeight(entry.h);

		viewLP.setMargins(entry.x, entry.y, 0, 0);
		container.addView(text, viewLP);
	}

	private void createImageView(final ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.createImageView]");


		ImageView image = new ImageView(context);
		BitmapFactory.Options op = new BitmapFactory.Options();

		Bitmap bm = null;
		Drawable draw = null;
		// Non-photo images are loaded from the app's files directory under "yessafeID" and sampled
		// down to the entry size. If the file is missing, an empty ImageView is still added.
		if (entry.type != Type.TYPE_PHOTO) {
			String imgPath = context.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/yessafeID/" + entry.img.trim();
			File imgFile = new File(imgPath);
			if (imgFile.exists() && imgFile.isFile()) {
				bm = ImageUtils.decodeSampledBitmapFromFilePath(imgPath,
						entry.w, entry.h);
				draw = new BitmapDrawable(bm);

				image.setBackgroundDrawable(draw);
			}
		} else {
			// A missing or empty card photo falls back to the bundled default picture.
			if (mCardAllInfo.getPhoto() != null
					&& mCardAllInfo.getPhoto().length > 0) {
				bm = BitmapFactory.decodeByteArray(mCardAllInfo.getPhoto(), 0,
						mCardAllInfo.getPhoto().length, op);
			} else {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.photos_token_default_pictures);
			}

			image.setScaleType(ScaleType.CENTER);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(bm);

			// Only photo views are clickable, and the click is forwarded to the registered
			// listener.
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					LogUtils.loge(C.a(127),"[ViewBuilder.onClick]");

					if (clickListener != null) {
						clickListener.onClick(view);

					}

				}
			});

		}

		container.addView(image, entry.x, entry.y, entry.w, entry.h);
	}

	private void createOtpView(ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.createOtpView]");
		ViewGroup.LayoutParams progressLP = null;
		// Any earlier progress bar stays on screen but is no longer updated, because
		// otpProgressBar is overwritten with the new bar.
		progressLP = new FrameLayout.LayoutParams(entry.w, entry.h);
		((FrameLayout.LayoutParams) progressLP).leftMargin = entry.x;
		((FrameLayout.LayoutParams) progressLP).topMargin = entry.y;
		// OtpUpdateTask skips the progress bar while this field is null.
		otpProgressBar = createProgressBar(entry);
		container.addView(otpProgressBar, progressLP);
		// An existing task is kept, so a second OTP entry does not start another ticker.
		if (otpUpdateTask == null) {
			otpUpdateTask = new OtpUpdateTask(entry);
			handler.post(otpUpdateTask);
		}
	}

	private ImageView qrCodeView;

	private void createQRView(final ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.createQRView]");
		LogUtils.loge("--ViewBuilder--","["+entry+"]");

		ViewGroup.LayoutParams qrCodeViewLP = null;
		qrCodeViewLP = new FrameLayout.LayoutParams(entry.w, entry.h);
		// The fields are overwritten on each QR entry, so only the last QR view is refreshed and
		// only one task runs.
		qrCodeView = new ImageView(context);
		qrCodeView.setScaleType(ScaleType.FIT_XY);
		qrCodeView.setPadding(0, 0, 0, 0);

		((FrameLayout.LayoutParams) qrCodeViewLP).leftMargin = entry.x;
		((FrameLayout.LayoutParams) qrCodeViewLP).topMargin = entry.y;

		Bitmap qrCode2D = create2DCode(mCardAllInfo, entry);
		qrCodeView.setImageBitmap(qrCode2D);
		container.addView(qrCodeView, entry.x, entry.y, entry.w, entry.h);

		// Unlike createOtpView, this cancels any pending task and starts a fresh one bound to this
		// QR entry, so the ticker then uses the QR entry's size.
		if (otpUpdateTask != null) {
			handler.removeCallbacks(otpUpdateTask);
		}
		otpUpdateTask = new OtpUpdateTask(entry);
		handler.post(otpUpdateTask);

	}

	/**
	 * Only removes pending posts; otpUpdateTask stays non-null, so a later createOtpView will not
	 * restart it, while createQRView will.
	 */
	public void stopUpdate() {
		LogUtils.loge(TAG,"[ViewBuilder.stopUpdate]");
		if (otpUpdateTask != null) {
			handler.removeCallbacks(otpUpdateTask);
		}
	}

	private TokenProgress createProgressBar(ViewEntry entry) {
		LogUtils.loge(TAG,"[ViewBuilder.createProgressBar]");
		// The font size is truncated to an int, so "24.7" becomes 24, then scaled through dip2px
		// with customScan before being passed as the last constructor argument.
		TokenProgress otpProgressBar = new TokenProgress(context, null,
				android.R.attr.progressBarStyleHorizontal,
				dip2px((int) Double.parseDouble("" + entry.fontSize)));
		otpProgressBar.setIndeterminate(false);

		otpProgressBar.setMinimumHeight(200);
		otpProgressBar.setBackgroundResource(R.drawable.border);
		otpProgressBar.setProgressDrawable(context.getResources().getDrawable(
				R.drawable.progressbar_red));

		otpProgressBar.setTextColor(Color.argb(0xFF, entry.r,
				entry.g, entry.b));
		return otpProgressBar;
	}

	private Bitmap create2DCode(CardAllInfo card, ViewEntry entry) {
		LogUtils.loge(C.a(1933),"[ViewBuilder.create2DCode]");
		// 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放
		int w = entry.w;
		int h = entry.h;
		String otp = getOtp();
		// Any ';' in the user id drops the last character, so "alice;" becomes "alice". A null OTP
		// is concatenated as the text "null".
		String userInfo = card.getUserid();

		if (userInfo.contains(";")) {
			userInfo = userInfo.substring(0, userInfo.length() - 1);
		}
		String content = userInfo + "|" + otp;

		BitMatrix matrix = null;
		Bitmap bitmap = null;
		try {
			// The matrix is requested 30 pixels larger in each direction than the entry, and the
			// real width and height are then read back from the matrix.
			matrix = new MultiFormatWriter().encode(content,
					BarcodeFormat.QR_CODE, w + 30, h + 30);
		} catch (WriterException e1) {
			e1.printStackTrace();
			return null;
		}

		int width = matrix.getWidth();
		int height = matrix.getHeight();

		// 二维矩阵转为一维像素数组

		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Unset cells stay 0, fully transparent, so only the dark modules are drawn
					// over whatever is behind the view.
					pixels[y * width + x] = 0xff000000;
				}

			}
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private Handler handler = new Handler();
	private TokenProgress otpProgressBar;

	private OtpUpdateTask otpUpdateTask;

	/**
	 * Runs on the handler's thread and serves both the progress bar and the QR view, reading the
	 * shared fields on each tick.
	 */
	class OtpUpdateTask implements Runnable {
		ViewEntry entry;

		public OtpUpdateTask(ViewEntry entry) {
			super();
			this.entry = entry;
			LogUtils.loge(C.a(2201),"[ViewBuilder.OtpUpdateTask]");
		}

		@Override
		public void run() {
			LogUtils.loge(TAG,"[ViewBuilder.run]");

			// The progress is the wall-clock second folded into the period, e.g. max 30 and
			// second 45 give 15.
			int second = Calendar.getInstance().get(Calendar.SECOND);

			if(mCardAllInfo.getMax()>0 && otpProgressBar != null) {
				// The maximum is one less than the period, so a period of 30 gives progress values
				// 0 to 29 that fill the bar.
				otpProgressBar.setMax(mCardAllInfo.getMax() - 1);
			}

			String tempString = getOtp();
			// A failed generation shows the "invalid" text at a fixed size of 40.
			if (otpProgressBar != null && tempString == null) {
				otpProgressBar.setTextSize(40);
				otpProgressBar.setOtp(context.getString(R.string.invalid_otp));
			} else if (otpProgressBar != null) {
				otpProgressBar.setOtp(tempString);
			}

			if(mCardAllInfo.getMax() > 0){
				second = second % mCardAllInfo.getMax();
			}

			// On failure the bar is shown full instead of at the current second.
			if (tempString == null && mCardAllInfo.getMax() > 0) {
				second = mCardAllInfo.getMax() - 1;
			}

			if (otpProgressBar != null) {
				otpProgressBar.setProgress(second);
			}

			// The QR image is rebuilt on every tick so that it carries the current OTP.
			if (qrCodeView != null) {
				Bitmap qrCode2D = create2DCode(mCardAllInfo, entry);
				qrCodeView.setAdjustViewBounds(true);
				qrCodeView.setImageBitmap(qrCode2D);

			}

			// A null OTP ends the ticking; it restarts only when createQRView posts a new task.
			if (tempString != null) {
				handler.postDelayed(this, 1000);
			}
		}

	}

	/**
	 * Decrypts the seed held in column 4 using the app key, the Android ID and the token's key
	 * iteration count, then asks the token library for a TOTP. Any exception, including a
	 * non-numeric iteration count, yields null, which the callers show as invalid.
	 */
	private String getOtp() {
		LogUtils.loge(TAG,"[ViewBuilder.getOtp]");
		String otp = null;
		try {
			new JSONSerializer().exclude("*.class")
					.deepSerialize(token);
			String seed = token.getColumn4();

			String key = AndroidUtility.getKey(context);

			otp = YESsafeTokenSDK.generateOTPByEncryptSeed(
					seed,
					key,
					AndroidUtility.getAndroidId(context),
					Integer.parseInt("" + token.getKeyIter()),
					com.galtenex.plus.config.Constants.AES256,
					"",
					"TOTP",
					UserListActivity.OTPTYPE,
					false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return otp;
	}

	/**
	 * Applies to photo views created after and before this call, because the click handler reads
	 * the field only when clicked.
	 */
	public void setOnImageChangeClickListener(OnImageChangeClick clickListener) {
		LogUtils.loge(TAG,"[ViewBuilder.setOnImageChangeClickListener]");

		this.clickListener = clickListener;
	}

	public interface OnImageChangeClick {
		void onClick(View v);
	}

	/**
	 * The codes are compared with ViewEntry.type in addItemView.
	 */
	public class Type {
		public static final int TYPE_IMG = 1;

		// 静态文本
		public static final int TYPE_STATIC_TXT = 2;

		public static final int TYPE_BG = 3;

		// 照片
		public static final int TYPE_PHOTO = 5;

		// 二维码
		public static final int TYPE_QRCODE = 6;

		// 动态口令
		public static final int TYPE_OTP = 7;

		// 动态文本
		public static final int TYPE_DYNAMIC_TXT = 11;

	}

	/**
	 * The length is passed to AndroidUtility as a string together with the customScan factor.
	 */
	private int dip2px(int lenght) {
		LogUtils.loge(TAG,"[ViewBuilder.dip2px]");

		return AndroidUtility.dip2px(context, "" + lenght,customScan);
	}

	/**
	 * 创建图片背景
	 *
	 * @param photo
	 * @param X
	 * @param Y
	 * @param Width
	 * @param Height
	 */
	public void createImageView(final byte[] photo, int X, int Y, int Width, int Height) {
		// Sets the decoded bytes as the whole container's background, using decoding options from
		// AndroidUtility.setOptions. Decoding errors are printed and otherwise ignored.
		LogUtils.loge(TAG,"[ViewBuilder.createImageView]");

		// A null array leaves the current background unchanged.
		if (photo == null) {
			return;
		}

		FrameLayout.LayoutParams frBotLayout = null;
		frBotLayout = new FrameLayout.LayoutParams(Width, Height);

		try {
			BitmapFactory.Options op = AndroidUtility.setOptions(new BitmapFactory.Options());
			Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length,
					op);
			Drawable draw = new BitmapDrawable(bm);
			container.setBackgroundDrawable(draw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (photo != null) {
				System.gc();
			}
		}
	}
}
