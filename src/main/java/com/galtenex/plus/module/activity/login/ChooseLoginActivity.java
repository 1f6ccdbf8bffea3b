/*
 * Offers two ways to log in. onLocus opens the pattern screen through ActivityUtils.startLocusSet,
 * onLogin opens TextLoginActivity directly, and both slide the next screen in from the left.
 */
package com.galtenex.plus.module.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * ChooseLoginActivity
 */
public class ChooseLoginActivity extends BaseActivity {

	public static final String TAG = "ChooseLoginActivi";
	/** 页面之间跳转时，用来区分不同的跳转，做出不同的操作 */
	public static boolean needReturn = false;

	private ImageView im = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(NativeHelper.get(2018), "[ChooseLoginActivity.onCreate]");
		super.onCreate(savedInstanceState);
		// Registers with the application's activity manager, so a later finishAllActivity call
		// closes this screen as well.
		TokenApplication.getAppManager().addActivity(this);
		setContentView(R.layout.is_activity_choose_login);
		((ImageView)findViewById(R.id.iv_pic_info)).setAlpha(50);
	}

	/**
	 * 用户点击使用手势密码登录
	 */
	public void onLocus(View view){
		LogUtils.loge(TAG, "[ChooseLoginActivity.onLocus]");
		ActivityUtils.startLocusSet(this);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	/**
	 * 用户点击使用密码登录
	 */
	public void onLogin(View view) {
		LogUtils.loge(TAG, "[ChooseLoginActivity.onLogin]");
		// Static, so it stays true after this activity ends until some other code resets it.
		ChooseLoginActivity.needReturn = true;
		Intent login = new Intent(this,TextLoginActivity.class);
		startActivity(login);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

}
