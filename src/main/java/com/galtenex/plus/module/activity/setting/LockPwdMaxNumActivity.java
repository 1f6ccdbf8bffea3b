/*
 * Settings screen for choosing how many lock-password attempts are allowed, from 3 to 10, with one
 * row, check image and label per count. The current count is read once in onCreate from the
 * application's Global object and checked in initUI. A tapped row clears all checks, checks
 * itself, stores the new count in Global and broadcasts BROADCAST_LOCKPWDMAXNUM. After every
 * click, modifyStartLockPwdMaxNum keeps the separate start count below the new maximum, lowering
 * it and broadcasting BROADCAST_STARTLOCKPWDMAXNUM when needed.
 */
package com.galtenex.plus.module.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.service.settingimpl.LockPwdMaxNumActivityImpl;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.SharedPreferenceHelper;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class LockPwdMaxNumActivity extends BaseActivity implements
		View.OnClickListener, LockPwdMaxNumActivityImpl {
	public static final String TAG = "LockPwdMaxNumActi";
	private Context mContext;
	private NavigationBar mNavigationBar;

	ImageView iv_attempts3;
	ImageView iv_attempts4;
	ImageView iv_attempts5;
	ImageView iv_attempts6;
	ImageView iv_attempts7;
	ImageView iv_attempts8;
	ImageView iv_attempts9;
	ImageView iv_attempts10;

	TextView tv_attempts3;
	TextView tv_attempts4;
	TextView tv_attempts5;
	TextView tv_attempts6;
	TextView tv_attempts7;
	TextView tv_attempts8;
	TextView tv_attempts9;
	TextView tv_attempts10;

	/**
	 * Each row's tag equals the attempt count it stands for, so tag 7 means 7 attempts.
	 */
	private final int Click_layout_attempts3 = 3;
	private final int Click_layout_attempts4 = 4;
	private final int Click_layout_attempts5 = 5;
	private final int Click_layout_attempts6 = 6;
	private final int Click_layout_attempts7 = 7;
	private final int Click_layout_attempts8 = 8;
	private final int Click_layout_attempts9 = 9;
	private final int Click_layout_attempts10 = 10;
	RelativeLayout layout_attempts3;
	RelativeLayout layout_attempts4;
	RelativeLayout layout_attempts5;
	RelativeLayout layout_attempts6;
	RelativeLayout layout_attempts7;
	RelativeLayout layout_attempts8;
	RelativeLayout layout_attempts9;
	RelativeLayout layout_attempts10;
	SharedPreferenceHelper preferenceHelper = null;

	/**
	 * Marks a row as selected with the shared ic_check drawable; static because it touches only
	 * the given view.
	 */
	public static void checkImageView(ImageView iv) {
		LogUtils.loge(NativeHelper.getString(612), "[LockPwdMaxNumActivity.checkImageView]");
		iv.setBackgroundResource(R.drawable.ic_check);
	}

	/**
	 * Same as above, but applies a drawable resource chosen by the caller instead of ic_check.
	 */
	public static void checkImageView(ImageView iv, int resource) {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.checkImageView]");
		iv.setBackgroundResource(resource);
	}

	/**
	 * Copy of the stored maximum taken in onCreate; it only picks the first check mark, and clicks
	 * do not update it.
	 */
	private int mLockPwdMaxNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.onCreate]");
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_lock_max_number);
		mContext = this;
		// Read before initUI, which uses this value to check the matching row.
		mLockPwdMaxNum = getLockPwdMaxNum();

		setHead();
		initUI();

	}

	void setHead() {

		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.pwdmaximun));

		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(124), "[LockPwdMaxNumActivity.OnNavigationButtonClick]");
				// Only button index 0 closes the screen; any other index is ignored.
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(listener);
	}

	void initUI() {
		layout_attempts3 = (RelativeLayout) findViewById(R.id.layout_attempts3);
		layout_attempts3.setTag(Click_layout_attempts3);
		layout_attempts3.setOnClickListener(this);

		layout_attempts4 = (RelativeLayout) findViewById(R.id.layout_attempts4);
		layout_attempts4.setTag(Click_layout_attempts4);
		layout_attempts4.setOnClickListener(this);

		layout_attempts5 = (RelativeLayout) findViewById(R.id.layout_attempts5);
		layout_attempts5.setTag(Click_layout_attempts5);
		layout_attempts5.setOnClickListener(this);

		layout_attempts6 = (RelativeLayout) findViewById(R.id.layout_attempts6);
		layout_attempts6.setTag(Click_layout_attempts6);
		layout_attempts6.setOnClickListener(this);

		layout_attempts7 = (RelativeLayout) findViewById(R.id.layout_attempts7);
		layout_attempts7.setTag(Click_layout_attempts7);
		layout_attempts7.setOnClickListener(this);

		layout_attempts8 = (RelativeLayout) findViewById(R.id.layout_attempts8);
		layout_attempts8.setTag(Click_layout_attempts8);
		layout_attempts8.setOnClickListener(this);

		layout_attempts9 = (RelativeLayout) findViewById(R.id.layout_attempts9);
		layout_attempts9.setTag(Click_layout_attempts9);
		layout_attempts9.setOnClickListener(this);

		layout_attempts10 = (RelativeLayout) findViewById(R.id.layout_attempts10);
		layout_attempts10.setTag(Click_layout_attempts10);
		layout_attempts10.setOnClickListener(this);

		iv_attempts3 = (ImageView) findViewById(R.id.iv_attempts3);
		iv_attempts4 = (ImageView) findViewById(R.id.iv_attempts4);
		iv_attempts5 = (ImageView) findViewById(R.id.iv_attempts5);
		iv_attempts6 = (ImageView) findViewById(R.id.iv_attempts6);
		iv_attempts7 = (ImageView) findViewById(R.id.iv_attempts7);
		iv_attempts8 = (ImageView) findViewById(R.id.iv_attempts8);
		iv_attempts9 = (ImageView) findViewById(R.id.iv_attempts9);
		iv_attempts10 = (ImageView) findViewById(R.id.iv_attempts10);

		tv_attempts3 = (TextView) findViewById(R.id.tv_attempts3);
		tv_attempts4 = (TextView) findViewById(R.id.tv_attempts4);
		tv_attempts5 = (TextView) findViewById(R.id.tv_attempts5);
		tv_attempts6 = (TextView) findViewById(R.id.tv_attempts6);

		tv_attempts7 = (TextView) findViewById(R.id.tv_attempts7);
		tv_attempts8 = (TextView) findViewById(R.id.tv_attempts8);
		tv_attempts9 = (TextView) findViewById(R.id.tv_attempts9);
		tv_attempts10 = (TextView) findViewById(R.id.tv_attempts10);

		// Each label is the bare count followed by the localized times string, e.g. "7" plus
		// txt_times.
		tv_attempts3.setText("3" + getString(R.string.txt_times));
		tv_attempts4.setText("4" + getString(R.string.txt_times));
		tv_attempts5.setText("5" + getString(R.string.txt_times));
		tv_attempts6.setText("6" + getString(R.string.txt_times));

		tv_attempts7.setText("7" + getString(R.string.txt_times));
		tv_attempts8.setText("8" + getString(R.string.txt_times));
		tv_attempts9.setText("9" + getString(R.string.txt_times));
		tv_attempts10.setText("10" + getString(R.string.txt_times));

		// A stored value outside 3..10 matches no case, which leaves every row unchecked.
		switch (mLockPwdMaxNum) {
		case 3:
			checkImageView(iv_attempts3);
			break;
		case 4:
			checkImageView(iv_attempts4);
			break;
		case 5:
			checkImageView(iv_attempts5);
			break;
		case 6:
			checkImageView(iv_attempts6);
			break;
		case 7:
			checkImageView(iv_attempts7);
			break;
		case 8:
			checkImageView(iv_attempts8);
			break;
		case 9:
			checkImageView(iv_attempts9);
			break;
		case 10:
			checkImageView(iv_attempts10);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.onClick]");
		// Tags are the Integer constants set in initUI, unboxed here.
		int tag = (Integer) v.getTag();

		// Clearing first makes sure only the tapped row ends up checked.
		cleanUI();
		switch (tag) {
		case Click_layout_attempts3:
			checkImageView(iv_attempts3);
			setLockPwdMaxNum(3);
			break;
		case Click_layout_attempts4:
			checkImageView(iv_attempts4);
			setLockPwdMaxNum(4);
			break;
		case Click_layout_attempts5:
			checkImageView(iv_attempts5);
			setLockPwdMaxNum(5);
			break;
		case Click_layout_attempts6:
			checkImageView(iv_attempts6);
			setLockPwdMaxNum(6);
			break;
		case Click_layout_attempts7:
			checkImageView(iv_attempts7);
			setLockPwdMaxNum(7);
			break;
		case Click_layout_attempts8:
			checkImageView(iv_attempts8);
			setLockPwdMaxNum(8);
			break;
		case Click_layout_attempts9:
			checkImageView(iv_attempts9);
			setLockPwdMaxNum(9);
			break;
		case Click_layout_attempts10:
			checkImageView(iv_attempts10);
			setLockPwdMaxNum(10);
			break;
		}
		// Runs after the switch on every click, once Global already holds the new maximum, so the
		// comparison uses the fresh value.
		modifyStartLockPwdMaxNum();
	}

	/**
	 * Removes the check image from all eight rows; onClick then re-checks the single selected one.
	 */
	public void cleanUI() {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.cleanUI]");
		iv_attempts3.setBackgroundDrawable(null);
		iv_attempts4.setBackgroundDrawable(null);
		iv_attempts5.setBackgroundDrawable(null);
		iv_attempts6.setBackgroundDrawable(null);

		iv_attempts7.setBackgroundDrawable(null);
		iv_attempts8.setBackgroundDrawable(null);
		iv_attempts9.setBackgroundDrawable(null);
		iv_attempts10.setBackgroundDrawable(null);
	}

	@Override
	public int getLockPwdMaxNum() {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.getLockPwdMaxNum]");
		// The value lives in the application-wide Global object, not in this activity, so it
		// outlasts the screen.
		return ((Global) getApplication()).getPwdmaximum();
	}

	@Override
	public void setLockPwdMaxNum(int lockPwdMaxNum) {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.setLockPwdMaxNum]");
		((Global) getApplication()).setPwdmaximum(lockPwdMaxNum);
		// The broadcast carries only its action and no extras, so a receiver has to read the new
		// value back from Global.
		Intent intent = new Intent("BROADCAST_LOCKPWDMAXNUM");
		mContext.sendBroadcast(intent);
	}

	@Override
	public int getStartLockPwdMaxNum() {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.getStartLockPwdMaxNum]");
		return ((Global) getApplication()).getStartLockpwdmaxnum();
	}

	@Override
	public void setStartLockPwdMaxNum(int startLockPwdMaxNum) {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.setStartLockPwdMaxNum]");
		((Global) getApplication()).setStartLockpwdmaxmun(startLockPwdMaxNum);
		// Like the maximum broadcast, this one carries no value, so receivers read the start count
		// from Global.
		Intent intent = new Intent("BROADCAST_STARTLOCKPWDMAXNUM");
		mContext.sendBroadcast(intent);
	}

	@Override
	public void modifyStartLockPwdMaxNum() {
		LogUtils.loge(TAG, "[LockPwdMaxNumActivity.modifyStartLockPwdMaxNum]");
		int lockPwdMaxNum = getLockPwdMaxNum();
		// Keeps the start count below the maximum. With a maximum of 5 and a start of 5 or 6, the
		// start becomes 4. With a start of 3 it is left unchanged. A maximum of 3 can lower the
		// start to 2.
		if (lockPwdMaxNum <= getStartLockPwdMaxNum()) {
			setStartLockPwdMaxNum(lockPwdMaxNum - 1);
		}
	}

	@Override
	protected void onDestroy() {
		// 结束Activity&从堆栈中移除
		super.onDestroy();
		TokenApplication.getAppManager().finishActivity(this);

	}
}
