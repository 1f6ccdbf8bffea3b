/*
 * Lets the user choose between two list display styles and saves the choice as an int under
 * "list_or_grid" in the "client_preferences" SharedPreferences: 0 for the list row and 1 for the
 * square row. onCreate reads the stored value, wires the views, clears both check marks and then
 * checks the matching row. Each row click clears the marks again, checks the tapped row and writes
 * its value back.
 */
package com.galtenex.plus.module.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class ListStyleActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ListStyleActivity";
	Context mContext;
	private NavigationBar mNavigationBar;

	private ImageView iv_list;
	private ImageView iv_square;

	/**
	 * Tags put on the two rows so onClick can tell which was tapped; they differ from the saved
	 * values, where list saves 0 and square saves 1.
	 */
	private final int Click_layout_list_Tab = 1;
	private final int Click_layout_square_Tab = 2;
	private RelativeLayout layout_list;
	private RelativeLayout layout_square;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[ListStyleActivity.onCreate]");
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since the framework rejects window feature requests
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.is_activity_liststyle);
		mContext = this;

		SharedPreferences sp = getSharedPreferences(
				"client_preferences", 0);
		// A missing key defaults to 1, so the square row is checked until the user picks list.
		int liststyle = sp.getInt("list_or_grid", 1);

		setHead();
		// initUI must run before clearUI and the check below because it assigns iv_list and
		// iv_square.
		initUI();
		clearUI();

		// Only 0 selects list; any other stored value, not just 1, checks the square row.
		if (liststyle == 0) {
			iv_list.setBackgroundResource(R.drawable.ic_check);
		} else {
			iv_square.setBackgroundResource(R.drawable.ic_check);
		}

	}

	void setHead() {

		mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(getResources().getString(R.string.tv_liststyle));

		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(57), "[ListStyleActivity.OnNavigationButtonClick]");
				// Only button index 0 closes the screen; any other index is ignored.
				if (which == 0) {
					finish();
				}
			}
		};
		mNavigationBar.setNavigationBarListener(listener);
	}

	void initUI() {
		layout_list = (RelativeLayout) findViewById(R.id.layout_list);
		layout_list.setTag(Click_layout_list_Tab);
		layout_list.setOnClickListener(this);

		layout_square = (RelativeLayout) findViewById(R.id.layout_square);
		layout_square.setTag(Click_layout_square_Tab);
		layout_square.setOnClickListener(this);

		iv_list = (ImageView) findViewById(R.id.iv_list);
		iv_square = (ImageView) findViewById(R.id.iv_square);
	}

	/**
	 * Removes both marks so that after a selection exactly one row shows ic_check.
	 */
	void clearUI() {
		iv_list.setBackgroundDrawable(null);
		iv_square.setBackgroundDrawable(null);
	}

	@Override
	public void onClick(View v) {
		LogUtils.loge(NativeHelper.getString(974), "[ListStyleActivity.onClick]");
		// Tags are the Integer constants set in initUI, unboxed here.
		int tag = (Integer) v.getTag();

		clearUI();

		switch (tag) {
		case Click_layout_list_Tab:
			iv_list.setBackgroundResource(R.drawable.ic_check);

			SharedPreferences preferences = getSharedPreferences(
					"client_preferences", 0);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("list_or_grid", 0);
			// commit writes synchronously, so the new style is stored before the handler returns.
			edit.commit();

			break;
		case Click_layout_square_Tab:
			iv_square.setBackgroundResource(R.drawable.ic_check);

			SharedPreferences preferences1 = getSharedPreferences(
					"client_preferences", 0);
			SharedPreferences.Editor edit1 = preferences1.edit();
			edit1.putInt("list_or_grid", 1);
			edit1.commit();

			break;
		}

	}

	@Override
	protected void onDestroy() {
		// 结束Activity&从堆栈中移除
		super.onDestroy();
		TokenApplication.getAppManager().finishActivity(this);

	}
}
