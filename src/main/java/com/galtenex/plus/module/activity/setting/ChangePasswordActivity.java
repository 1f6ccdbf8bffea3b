/*
 * Password settings screen: two rows open the gesture and character password screens, two labels
 * show which login type is on, and a switch turns fingerprint login on or off. onCreate builds the
 * fingerprint presenter and its beans and, on Android 6.0 and later, stores in isExist whether a
 * fingerprint login already exists. initUI then sets the switch from isExist. Toggling the switch
 * sends an initialize or disable action to the presenter, which answers through onFunctionResult;
 * that callback corrects the switch and updates isExist.
 */
package com.galtenex.plus.module.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.finger.FingerprintBean;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.impl.IFingerPrintPresenterCompl;
import com.galtenex.plus.module.service.settingimpl.ChangePasswordActivityImpl;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.ToolUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener, ChangePasswordActivityImpl, IFunctionView {

	public static final String TAG = "ChangePasswordActivity";
	RelativeLayout layout_gesturespassword, layout_characterspassword;
	TextView tv_gesturespassword, tv_characterspassword;
	private NavigationBar mNavigationBar;
	/**
	 * Tag values stored on the two rows so onClick can tell them apart; they must stay final with
	 * constant values because onClick uses them as case labels.
	 */
	private final int click_layout_gesturespassword_Tab = 1;
	private final int click_layout_characterspassword_Tab = 2;
	private Context mContext;
	Switch switch_finger;
	IFunctionPresenter iFingerPresenter;
	PresenterBean presenterBean;
	FingerprintBean fingerprintBean;
	/**
	 * True when a fingerprint login is set up; stays false below Android 6.0 or if setup in
	 * onCreate throws.
	 */
	boolean isExist = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[ChangePasswordActivity.onCreate]");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_changepassword);
		mContext = this;
		// Any exception here is printed and onCreate goes on to build the UI, with isExist left
		// false.
		try {
			iFingerPresenter = new IFingerPrintPresenterCompl(
					this, mContext, this);
			presenterBean = new PresenterBean();
			fingerprintBean = new FingerprintBean();
			presenterBean.setFingerprintBean(fingerprintBean);
			// Fingerprint support is only queried on Android 6.0 (API 23) and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FingerprintFunctionImpl functionImpl = FingerprintFunctionImpl
						.getInstance(mContext);
				isExist = functionImpl.hasLoginMethod();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setHead();
		initUI();
	}

	void initUI() {
		layout_gesturespassword = (RelativeLayout) findViewById(R.id.layout_gesturespassword);
		layout_gesturespassword.setTag(click_layout_gesturespassword_Tab);
		layout_gesturespassword.setOnClickListener(this);

		layout_characterspassword = (RelativeLayout) findViewById(R.id.layout_characterspassword);
		layout_characterspassword.setTag(click_layout_characterspassword_Tab);
		layout_characterspassword.setOnClickListener(this);

		tv_gesturespassword = (TextView) findViewById(R.id.tv_gesturespassword);
		tv_characterspassword = (TextView) findViewById(R.id.tv_characterspassword);
		switch_finger = (Switch) findViewById(R.id.switch_finger);
		// The switch is set before its listener is attached, so the initial state does not send an
		// action to the presenter.
		switch_finger.setChecked(isExist);
		switch_finger
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						TokenPlusLogUtils.d(TAG, NativeHelper.getString(1616) + isExist
								+ "|switch_finger.isChecked()="
								+ switch_finger.isChecked() + "|checked="
								+ isChecked);
						// Acts only when the switch disagrees with isExist. Example: isExist false
						// and the user turns it on, so initialize runs with the activity, app
						// context and encoded PIN in the bean. If INITIALIZE_ERROR then unchecks
						// the switch, the listener sees isExist false and isChecked false and does
						// nothing.
						if (!isExist && isChecked) {
							fingerprintBean.setActivity(ChangePasswordActivity.this);
							fingerprintBean.setContext(mContext.getApplicationContext());
							fingerprintBean.setEncodePin(PASSWORD_ENCYPYT);
							presenterBean.setFingerprintBean(fingerprintBean);
							iFingerPresenter
									.doFunction(
											FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ACTION,
											presenterBean);
						} else if (isExist && !isChecked) {
							iFingerPresenter
									.doFunction(
											FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ACTION,
											presenterBean);
						}
					}
				});
		// "login" marks the character password as on and "locus" the gesture password; any other
		// value leaves the labels as in the layout.
		String type = getLoginType(mContext);
		if ("login".equals(type)) {
			tv_gesturespassword.setText(getString(R.string.tv_off));
			tv_characterspassword.setText(getString(R.string.tv_on));
		} else if ("locus".equals(type)) {
			tv_gesturespassword.setText(getString(R.string.tv_on));
			tv_characterspassword.setText(getString(R.string.tv_off));
		}
	}

	void setHead() {
		NavigationBar.NavigationBarListener mNavigationBarListener;
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.tv_password));

		mNavigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(TAG, NativeHelper.getString(1626));
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mNavigationBarListener);
	}

	@Override
	public void onClick(View arg0) {
		LogUtils.loge(TAG, "[ChangePasswordActivity.onClick]");
		// The tag is unboxed for the switch, so each view using this listener must carry an
		// Integer tag, as both rows do.
		Integer index = (Integer) arg0.getTag();
		switch (index) {
		case click_layout_gesturespassword_Tab:
			ActivityUtils.startGesturePasswordSettingActivity(mContext);
			break;
		case click_layout_characterspassword_Tab:
			ActivityUtils.startCharactersPasswordSettingActivity(mContext);
			break;
		default:
			break;
		}
	}

	@Override
	public String getLoginType(Context context) {
		LogUtils.loge(TAG, NativeHelper.getString(841));
		// Casts the context to an Activity and its application to Global; callers in this class
		// pass the activity itself.
		return ((Global) ((Activity) context).getApplication()).getLoginType();
	}

	@Override
	public void onSetProgressBarVisibility(int value) {
	}

	@Override
	public void onResetPass() {
		LogUtils.loge(TAG, "[ChangePasswordActivity.onResetPass]");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TokenApplication.getAppManager().finishActivity(this);
	}

	@Override
	public void onFunctionResult(PresenterBean presenterBean, int what) {
		// Both -514 and -513 uncheck the switch: -514 shows any response in an alert, -513 only
		// logs it. The exists and non-existent results set isExist before moving the switch, so
		// the listener sees agreement and sends no new action. The two error cases put the switch
		// back to its state before the toggle.
		switch (what) {
		case -514:
			switch_finger.setChecked(false);
			if (presenterBean.getResponse() != null)
				ToolUtils.CustomAlertDialog(presenterBean.getResponse(),
						mContext);
			break;

		case -513:
			switch_finger.setChecked(false);
			if (presenterBean.getResponse() != null)
				TokenPlusLogUtils.e(TAG, presenterBean.getResponse());
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST:
			isExist = true;
			switch_finger.setChecked(true);
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_NON_EXISTENT:
			isExist = false;
			switch_finger.setChecked(false);
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ERROR:
			switch_finger.setChecked(true);
			break;
		case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ERROR:
			switch_finger.setChecked(false);
			break;
		}
	}
}
