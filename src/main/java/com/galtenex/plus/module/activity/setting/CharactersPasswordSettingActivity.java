/*
 * Character password setting screen: shows whether the character password is the active login
 * type, and lets the user switch to it or change it. Both paths go through onResetPass, which sets
 * reset flags and opens an older login screen for re-entry. initUI re-reads the login type from
 * Global and resets the switch, the modify row and charctersPasswordState. It runs on create,
 * restart and resume, so changes made on the login screen show up on return.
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
import com.galtenex.plus.module.activity.login.OldTextLoginActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.service.settingimpl.ChangePasswordActivityImpl;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class CharactersPasswordSettingActivity extends BaseActivity implements
		ChangePasswordActivityImpl {

	public static final String TAG = "CharactersPasswor";
	private Context mContext;

	/**
	 * Set true by initUI just before it checks the switch itself, so the change event that follows
	 * is swallowed instead of opening the login screen.
	 */
	private Boolean charctersPasswordState = false;

	private NavigationBar mNavigationBar;

	private RelativeLayout layout_modifypassword;
	private Switch switch_characterspwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[CharactersPasswordSettingActivity.onCreate]");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_characters_passwrod_setting);
		mContext = this;
		setHead();
		initUI();
	}

	@Override
	protected void onRestart() {
		LogUtils.loge(TAG, "[CharactersPasswordSettingActivity.onRestart]");
		super.onRestart();
		initUI();
	}

	@Override
	protected void onResume() {
		LogUtils.loge(TAG, "[CharactersPasswordSettingActivity.onResume]");
		super.onResume();
		// After a restart onResume follows onRestart, so initUI runs twice; each run only re-reads
		// the type and rebinds listeners.
		initUI();
	}

	void setHead() {
		NavigationBar.NavigationBarListener mNavigationBarListener;
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.pwd_character));

		mNavigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(1294),
						"[CharactersPasswordSettingActivity.OnNavigationButtonClick]");
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mNavigationBarListener);
	}

	void initUI() {
		layout_modifypassword = (RelativeLayout) findViewById(R.id.layout_modifypassword);
		switch_characterspwd = (Switch) findViewById(R.id.switch_characterspwd);
		// The listener is attached before initUI calls setChecked. Example: type "login", so state
		// becomes true and setChecked(true) fires this listener, which clears the flag and does
		// not call onResetPass. Unchecking is ignored.
		switch_characterspwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						LogUtils.loge(NativeHelper.getString(1270),
								"[CharactersPasswordSettingActivity.onCheckedChanged]");
						if (isChecked) {
							if (charctersPasswordState)
								charctersPasswordState = false;
							else
								onResetPass();
						}
					}
				});
		layout_modifypassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LogUtils.loge(NativeHelper.getString(1278),
						"[CharactersPasswordSettingActivity.onClick]");
				onResetPass();
			}
		});

		String type = getLoginType(mContext);
		// For "login" the switch is locked on and the modify row is shown; for "locus" the switch
		// is enabled so the user can turn it on, and the row is hidden. Other values leave the
		// views unchanged.
		if ("login".equals(type)) {
			charctersPasswordState = true;
			switch_characterspwd.setChecked(true);
			switch_characterspwd.setEnabled(false);
			layout_modifypassword.setVisibility(View.VISIBLE);
		} else if ("locus".equals(type)) {
			charctersPasswordState = false;
			switch_characterspwd.setChecked(false);
			switch_characterspwd.setEnabled(true);
			layout_modifypassword.setVisibility(View.GONE);
		}
	}

	@Override
	public String getLoginType(Context context) {
		LogUtils.loge(NativeHelper.getString(2083),
				"[CharactersPasswordSettingActivity.getLoginType]");
		return ((Global) ((Activity) context).getApplication()).getLoginType();
	}

	@Override
	public void onResetPass() {
		LogUtils.loge(TAG, "[CharactersPasswordSettingActivity.onResetPass]");
		// These static flags tell the login screen this is a character-password reset, not a
		// gesture reset. Login_Reset is true only when the current type is "login".
		Constants.RESET_GESTUREPASSWORD = false;
		Constants.RESET_PASS = true;
		if (((Global) getApplication()).getLoginType().equals("login")) {
			TextLoginActivity.Login_Reset = true;
		} else {
			TextLoginActivity.Login_Reset = false;
		}
		String loginType = ((Global) getApplication()).getLoginType();
		Intent mIntent = null;
		// An empty type is treated like "login" and opens the old text login; "locus" opens the
		// old gesture login.
		if ("login".equals(loginType) || "".equals(loginType)) {
			mIntent = new Intent(mContext, OldTextLoginActivity.class);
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
		// Removes this activity from the app-wide activity manager once the framework has
		// destroyed it.
		TokenApplication.getAppManager().finishActivity(this);
	}
}
