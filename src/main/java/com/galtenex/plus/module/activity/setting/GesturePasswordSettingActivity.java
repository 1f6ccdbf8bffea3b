/*
 * Gesture password setting screen: shows whether the gesture password is the active login type,
 * and lets the user switch to it or change it. Both paths go through onResetPass, which marks a
 * gesture reset and opens a login screen for re-entry. initUI re-reads the login type from Global
 * and resets the switch, the modify row and GesturePasswordState. It runs on create and on
 * restart, so returning from the login screen refreshes the view.
 */
package com.galtenex.plus.module.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.OldLocusLoginActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.service.settingimpl.ChangePasswordActivityImpl;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class GesturePasswordSettingActivity extends BaseActivity implements
		ChangePasswordActivityImpl {

	public static final String TAG = "GesturePasswordSe";
	private Context mContext;

	/**
	 * Static, so one value is shared by all instances and outlives any single activity. It is set
	 * true by initUI just before it checks the switch itself, so that change event is swallowed.
	 */
	private static Boolean GesturePasswordState = false;

	private NavigationBar mNavigationBar;

	private RelativeLayout layout_modifypassword;
	private Switch switch_gesturepwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[GesturePasswordSettingActivity.onCreate]");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_gesture_passwrod_setting);
		mContext = this;
		setHead();
		initUI();
	}

	@Override
	protected void onRestart() {
		LogUtils.loge(TAG, "[GesturePasswordSettingActivity.onRestart]");
		super.onRestart();
		// Re-reads the login type when the user comes back, for example after changing it on the
		// login screen.
		initUI();
	}

	void setHead() {
		NavigationBar.NavigationBarListener mNavigationBarListener;
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.pwd_gesture));

		mNavigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(2504),
						"[GesturePasswordSettingActivity.OnNavigationButtonClick]");
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mNavigationBarListener);
	}

	void initUI() {
		layout_modifypassword = (RelativeLayout) findViewById(R.id.layout_modifypassword);
		switch_gesturepwd = (Switch) findViewById(R.id.switch_gesturepwd);
		switch_gesturepwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						LogUtils.loge(NativeHelper.getString(2484),
								"[GesturePasswordSettingActivity.onCheckedChanged]");
						// Example: type "locus", so state becomes true and setChecked(true) fires
						// this listener, which clears the flag without calling onResetPass. With
						// "login" the switch is enabled and off, so a user check finds state false
						// and starts the reset. Unchecking is ignored.
						if (isChecked) {
							if (GesturePasswordState)
								GesturePasswordState = false;
							else {
								onResetPass();
							}
						}
					}
				});
		layout_modifypassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LogUtils.loge(NativeHelper.getString(2491),
						"[GesturePasswordSettingActivity.onClick]");
				onResetPass();
			}
		});
		String type = getLoginType(mContext);
		// This is the reverse of the character screen: "login" leaves the gesture switch off and
		// usable, while "locus" locks it on and shows the modify row.
		if ("login".equals(type)) {
			GesturePasswordState = false;
			switch_gesturepwd.setChecked(false);
			switch_gesturepwd.setEnabled(true);
			layout_modifypassword.setVisibility(View.GONE);
		} else if ("locus".equals(type)) {
			GesturePasswordState = true;
			switch_gesturepwd.setChecked(true);
			switch_gesturepwd.setEnabled(false);
			layout_modifypassword.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getLoginType(Context context) {
		LogUtils.loge(NativeHelper.getString(233),
				"[GesturePasswordSettingActivity.getLoginType]");
		return ((Global) ((Activity) context).getApplication()).getLoginType();
	}

	@Override
	public void onResetPass() {
		LogUtils.loge(TAG, "[GesturePasswordSettingActivity.onResetPass]");
		// Unlike the character screen, this marks a gesture-password reset; Login_Reset is still
		// true only for type "login".
		Constants.RESET_GESTUREPASSWORD = true;
		Constants.RESET_PASS = true;
		if (((Global) getApplication()).getLoginType().equals("login")) {
			TextLoginActivity.Login_Reset = true;
		} else {
			TextLoginActivity.Login_Reset = false;
		}
		String loginType = ((Global) getApplication()).getLoginType();
		Intent mIntent = null;
		// Here "login" or an empty type opens TextLoginActivity rather than the old text login;
		// "locus" opens the old gesture login.
		if ("login".equals(loginType) || "".equals(loginType)) {
			mIntent = new Intent(mContext, TextLoginActivity.class);
		} else if ("locus".equals(loginType)) {
			mIntent = new Intent(mContext, OldLocusLoginActivity.class);
		}
		if (mIntent != null)
			mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(mIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this activity from the app-wide activity manager after framework teardown.
		TokenApplication.getAppManager().finishActivity(this);
	}
}
