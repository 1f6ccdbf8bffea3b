/*
 * Shows an about screen with a title-less window, a navigation bar with a back arrow, and the
 * app's version name in a text view. onCreate calls setHead and then initUI after setContentView,
 * because both find their views by id in that layout. onDestroy removes the activity from the
 * application-wide activity manager.
 */
package com.galtenex.plus.module.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.ToolUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "AboutActivity";

	Context mContext;
	TextView tv_version;
	private NavigationBar mNavigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[AboutActivity.onCreate]");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws when
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_about);
		mContext = this;

		setHead();
		initUI();
	}

	void setHead() {
		NavigationBar.NavigationBarListener mNavigationBarListener;
		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		// The right side of the bar is hidden, so only the left button can report a click.
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getString(R.string.tv_about));

		mNavigationBarListener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(936),
						"[AboutActivity.OnNavigationButtonClick]");
				// Only button index 0 is handled; it closes the screen, and any other index is
				// ignored.
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(mNavigationBarListener);
	}

	void initUI() {
		tv_version = (TextView) findViewById(R.id.tv_version);
		// The version name comes from the application context, so it is the same for every
		// activity.
		String mVersion = ToolUtils.getAppVersionName(getApplicationContext());
		tv_version.setText(mVersion);
	}

	@Override
	public void onClick(View arg0) {
		LogUtils.loge(NativeHelper.getString(2349), "[AboutActivity.onClick]");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the framework teardown and drops this activity from the app's activity
		// manager so it no longer tracks a destroyed screen.
		TokenApplication.getAppManager().finishActivity(this);
	}
}
