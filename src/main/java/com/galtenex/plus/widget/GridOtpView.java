/*
 * Shows a time-based one-time password with a circular countdown. startWrok stores the token map
 * and type, reads the period and posts UpdateTask. UpdateTask calls update, then reposts itself
 * every 500 ms while the view runs and the hosting UserListActivity is created and in grid mode.
 * The first update shows a loading text and computes the password on a background thread. Later
 * updates compute it inline and turn the time within the period into 0 to 360 degrees.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import java.util.Calendar;
import java.util.Map;

import app.strings.NativeHelper;

public class GridOtpView extends LinearLayout {
	public static final String TAG = "GridOtpView";

	private Context context;
	public boolean isRun = true;
	public UpdateTask updateTask = new UpdateTask();
	private CircleProgressBar progressBar;
	private TextView otpTxt;// 動態密碼
	private Calendar ca;
	private int second;// 秒數
	private int millSecond;// millSecond
	private short period;// 週期
	//当前圆圈进度
	private int progress;
	//处理轮询set/get
	Handler handler = null;
	Handler mainHandler = null;
	private Map<String, Object> map = null;

	private int type;

	private boolean flag;
	private boolean isRefresh = true;
	//isNeedRefresh不刷新,isRefresh已刷新
	public static boolean isNeedRefresh = true;

	private String otp = null ;

	public GridOtpView(Context context) {
		super(context);
		init(context);
	}

	public GridOtpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GridOtpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	//移除view关闭线程请求
	@Override
	public void onDetachedFromWindow() {
		LogUtils.loge(TAG,"[GridOtpView.onDetachedFromWindow]");
		super.onDetachedFromWindow();
		if(updateTask != null){
			stopWork();
		}
		// Clearing isRun stops a run already in progress from reposting itself.
		isRun = false;


	}

	@Override
	public void onAttachedToWindow() {
		LogUtils.loge(TAG,"[GridOtpView.onAttachedToWindow]");
		super.onAttachedToWindow();
	}

	@Override
	protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		LogUtils.loge(TAG,"[GridOtpView.attachViewToParent]");

		super.attachViewToParent(child, index, params);
	}

	private void init(Context context) {
		LogUtils.loge(TAG,"[GridOtpView.init]");

		//不同的地方调用,相同的代码
		handler = getHandler();
		// During construction the view is not yet attached, so getHandler usually returns null and
		// the handler of a UserListActivity context is used instead. With any other context,
		// handler stays null and startWrok posts nothing.
		if(handler == null){
			if(context instanceof UserListActivity){
				handler = ((UserListActivity)context).getHandle();
			}
		}


		this.context = context;
		View view = inflate(context, R.layout.is_grid_otplayout, null);
		progressBar = (CircleProgressBar) view.findViewById(R.id.progress);
		otpTxt = (TextView) view.findViewById(R.id.otptxt);
		addView(view);
	}

	/**
	 * 隐藏进度和OTP
	 */
	public void hasNotTOTP() {
		LogUtils.loge(TAG,"[GridOtpView.hasNotTOTP]");
		progressBar.setVisibility(View.INVISIBLE);
		otpTxt.setVisibility(View.INVISIBLE);
	}

	public void hasTOTP() {
		LogUtils.loge(TAG,"[GridOtpView.hasTOTP]");
		progressBar.setVisibility(View.VISIBLE);
		otpTxt.setVisibility(View.VISIBLE);
	}

	/**
	 * 开始更新
	 */
	public void startWrok(Map<String, Object> map, int type) {
		LogUtils.loge(TAG,"[GridOtpView.startWrok]");
		flag = false;
		isRun = true;
		this.type = type;

		this.map = map;
		isRefresh = true;
		if (map.get("totp_time_interval") == null) {// 只有OTP

			// A map without totp_time_interval leaves the view idle, with no period set and no
			// task posted.
			return;
		}
		// The value is turned into a string before parsing, so it must be a whole number that fits
		// in a short.
		period = Short.parseShort("" + map.get("totp_time_interval"));
		if(handler != null){
			try{
				handler.post(updateTask);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void stopWork() {
		LogUtils.loge(TAG,"[GridOtpView.stopWork]");
		try{
			if(handler != null){
				handler.removeCallbacks(updateTask);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * 简述：主线程运行体
	 */
	class UpdateTask implements Runnable{

		@Override
		public void run() {
			LogUtils.loge(NativeHelper.getString(919),"[GridOtpView.run]");

			update();
			if(!isRun){
				return;
			}

			if(context instanceof UserListActivity){
				if(((UserListActivity)context).isCreate() && ((UserListActivity)context).ListORGridType == Constants.GRID){
					// Because it reposts only under these conditions, leaving grid mode ends the
					// loop until startWrok is called again.
					handler.postDelayed(this, 500);
				}
			}
		}

	}

	private synchronized void update() {
		LogUtils.loge(TAG,"[GridOtpView.update]");

		//不刷新图形,直接中断
		if(!isNeedRefresh){
			// isNeedRefresh is static, so turning it off freezes every instance at once.
			return;
		}


		if (otp == null) {
			progressBar.setProgress(0F);
			otpTxt.setText(context.getString(R.string.loading));
			// flag ensures only one background fetch starts while the password is still loading;
			// startWrok clears it.
			if (!flag) {
				flag = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						LogUtils.loge(NativeHelper.getString(654),"[GridOtpView.run]");
						getOtp();
					}
				}).start();
			}
			return;
		}

			getOtp();
			ca = Calendar.getInstance();
			second = ca.get(Calendar.SECOND);// 秒
			millSecond = ca.get(Calendar.MILLISECOND);// 毫秒

			// Reduces the wall-clock second into the period, e.g. a period of 30 and second 47
			// give 17.
			while (second >= period) {
				second -= period;
			}

			otpTxt.setText(otp);

		// Integer degrees of the period that have passed, e.g. period 30 at 17 s 500 ms gives 204
		// + 6 = 210.
		progress = (int) ((second * 360 / period) + (millSecond * 360
				/ period / 1000));

		// Within 5 degrees of a full turn the ring is drawn complete, e.g. 29 s 900 ms of a
		// 30-second period gives 348 + 10 = 358, shown as 360.
		if (Math.abs(progress - 360) <= 5) {
			isRefresh = false;
			progress = 360;
		}
		progressBar.setProgress(progress);
	}

	/**
	 * get otp
	 */

	private String getOtp() {
		LogUtils.loge(NativeHelper.getString(211),"[GridOtpView.getOtp]");


		// If generation fails, otp keeps its previous value. Without a map, an empty string is
		// returned and otp is left unchanged.
		if (map != null) {
			try{
				otp = YESsafeTokenSDK
						.generateOTPByEncryptSeed("" + map.get("column4"), AndroidUtility.getKey(context),
								AndroidUtility.getAndroidId(context),
								Integer.parseInt("" + map.get("keyIter")),
								Constants.AES256, "", "TOTP", type, false);
			}catch(Exception e){
				e.printStackTrace();
			}

			return otp;
		}
		return "";
	}

}
