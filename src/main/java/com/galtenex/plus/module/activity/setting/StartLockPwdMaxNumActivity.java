/*
 * Lets the user pick a limit on start-lock password attempts from ten fixed rows and saves the
 * pick in the application-wide Global object. onCreate reads the current limit and an upper cap
 * from Global and builds the title bar. initUI then binds the rows, hides those at or above the
 * cap and checks the row that matches the current limit. Each row carries its value as a view tag,
 * so onClick reads the tag, clears every check mark, checks the chosen row and stores the value
 * through setStartLockPwdMaxNum, which also sends a broadcast. Row 0 stands for Integer.MAX_VALUE,
 * not zero.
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
import com.galtenex.plus.module.service.settingimpl.StartLockPwdMaxNumActivityImpl;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.SharedPreferenceHelper;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class StartLockPwdMaxNumActivity extends BaseActivity implements
        View.OnClickListener, StartLockPwdMaxNumActivityImpl {
    private Context mContext;
    public static final String TAG = "StartLockPwdMaxNu";
    /**
     * Current limit as read from Global when the screen is created; it only picks the row checked
     * at start, and clicks never update it.
     */
    private int mStartLockPwdMaxNum;
    /**
     * Cap on the limit; rows from this number up to 9 are hidden, see mlayoutSetGone.
     */
    private int mLockPwdMaxNum;

    private NavigationBar mNavigationBar;
    ImageView iv_attempts0, iv_attempts1, iv_attempts2, iv_attempts3,
            iv_attempts4, iv_attempts5, iv_attempts6, iv_attempts7,
            iv_attempts8, iv_attempts9;
    TextView tv_attempts0, tv_attempts1, tv_attempts2, tv_attempts3,
            tv_attempts4, tv_attempts5, tv_attempts6, tv_attempts7,
            tv_attempts8, tv_attempts9;
    RelativeLayout layout_attempts0, layout_attempts1, layout_attempts2,
            layout_attempts3, layout_attempts4, layout_attempts5,
            layout_attempts6, layout_attempts7, layout_attempts8,
            layout_attempts9;
    /**
     * Row 0's tag is Integer.MAX_VALUE, not 0, and both switches in initUI and onClick match that
     * same value; every other tag equals its row number.
     */
    private final int layout_attempts0_Tab = Integer.MAX_VALUE;
    private final int layout_attempts1_Tab = 1;
    private final int layout_attempts2_Tab = 2;
    private final int layout_attempts3_Tab = 3;
    private final int layout_attempts4_Tab = 4;
    private final int layout_attempts5_Tab = 5;
    private final int layout_attempts6_Tab = 6;
    private final int layout_attempts7_Tab = 7;
    private final int layout_attempts8_Tab = 8;
    private final int layout_attempts9_Tab = 9;
    SharedPreferenceHelper preferenceHelper = null;

    /**
     * Marks a row as selected by giving its image the check drawable; callers clear the other rows
     * first through cleanUI.
     */
    public static void checkImageView(ImageView iv) {
        LogUtils.loge(NativeHelper.getString(2399), "[StartLockPwdMaxNumActivity.checkImageView]");
        iv.setBackgroundResource(R.drawable.ic_check);
    }

    /**
     * Overload that uses the int as a drawable resource id for the image background, whatever the
     * parameter name suggests.
     */
    public static void checkImageView(ImageView iv, int mStartLockPwdMaxNum) {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.checkImageView]");
        iv.setBackgroundResource(mStartLockPwdMaxNum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.onCreate]");
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_start_lock_max_number);
        // Set before any click can reach setStartLockPwdMaxNum, which sends its broadcast through
        // this context.
        mContext = StartLockPwdMaxNumActivity.this;
        // Both values are read before initUI, which needs them to hide rows and choose the checked
        // one.
        mStartLockPwdMaxNum = getStartLockPwdMaxNum();
        mLockPwdMaxNum = getLockPwdMaxNum();
        setHead();
        initUI();
    }

    void setHead() {
        mNavigationBar = (NavigationBar) this.findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.tv_start_lockmaxpasswordnum));
        NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(1823), "[StartLockPwdMaxNumActivity.OnNavigationButtonClick]");
                // Only button 0, the left arrow, is handled, and it just closes the screen;
                // nothing needs saving here because each click has already stored its value.
                switch (which) {
                    case 0:
                        finish();
                        break;

                }
            }

        };
        mNavigationBar.setNavigationBarListener(mNavigationBarListener);
    }

    void initUI() {
        layout_attempts0 = (RelativeLayout) findViewById(R.id.layout_attempts0);
        // The tag is the value that onClick reads back and stores, so changing a tag changes what
        // gets saved.
        layout_attempts0.setTag(layout_attempts0_Tab);
        layout_attempts0.setOnClickListener(this);

        layout_attempts1 = (RelativeLayout) findViewById(R.id.layout_attempts1);
        layout_attempts1.setTag(layout_attempts1_Tab);
        layout_attempts1.setOnClickListener(this);

        layout_attempts2 = (RelativeLayout) findViewById(R.id.layout_attempts2);
        layout_attempts2.setTag(layout_attempts2_Tab);
        layout_attempts2.setOnClickListener(this);

        layout_attempts3 = (RelativeLayout) findViewById(R.id.layout_attempts3);
        layout_attempts3.setTag(layout_attempts3_Tab);
        layout_attempts3.setOnClickListener(this);

        layout_attempts4 = (RelativeLayout) findViewById(R.id.layout_attempts4);
        layout_attempts4.setTag(layout_attempts4_Tab);
        layout_attempts4.setOnClickListener(this);

        layout_attempts5 = (RelativeLayout) findViewById(R.id.layout_attempts5);
        layout_attempts5.setTag(layout_attempts5_Tab);
        layout_attempts5.setOnClickListener(this);

        layout_attempts6 = (RelativeLayout) findViewById(R.id.layout_attempts6);
        layout_attempts6.setTag(layout_attempts6_Tab);
        layout_attempts6.setOnClickListener(this);

        layout_attempts7 = (RelativeLayout) findViewById(R.id.layout_attempts7);
        layout_attempts7.setTag(layout_attempts7_Tab);
        layout_attempts7.setOnClickListener(this);

        layout_attempts8 = (RelativeLayout) findViewById(R.id.layout_attempts8);
        layout_attempts8.setTag(layout_attempts8_Tab);
        layout_attempts8.setOnClickListener(this);

        layout_attempts9 = (RelativeLayout) findViewById(R.id.layout_attempts9);
        layout_attempts9.setTag(layout_attempts9_Tab);
        layout_attempts9.setOnClickListener(this);

        tv_attempts0 = (TextView) findViewById(R.id.tv_attempts0);
        tv_attempts1 = (TextView) findViewById(R.id.tv_attempts1);
        tv_attempts2 = (TextView) findViewById(R.id.tv_attempts2);
        tv_attempts3 = (TextView) findViewById(R.id.tv_attempts3);
        tv_attempts4 = (TextView) findViewById(R.id.tv_attempts4);
        tv_attempts5 = (TextView) findViewById(R.id.tv_attempts5);
        tv_attempts6 = (TextView) findViewById(R.id.tv_attempts6);
        tv_attempts7 = (TextView) findViewById(R.id.tv_attempts7);
        tv_attempts8 = (TextView) findViewById(R.id.tv_attempts8);
        tv_attempts9 = (TextView) findViewById(R.id.tv_attempts9);

        // Row 0 shows the tv_null text instead of a number, row 1 uses the singular txt_time
        // string and rows 2 to 9 use the plural one.
        tv_attempts0.setText(getString(R.string.tv_null));
        tv_attempts1.setText(1 + getString(R.string.txt_time));
        tv_attempts2.setText(2 + getString(R.string.txt_times));
        tv_attempts3.setText(3 + getString(R.string.txt_times));
        tv_attempts4.setText(4 + getString(R.string.txt_times));
        tv_attempts5.setText(5 + getString(R.string.txt_times));
        tv_attempts6.setText(6 + getString(R.string.txt_times));
        tv_attempts7.setText(7 + getString(R.string.txt_times));
        tv_attempts8.setText(8 + getString(R.string.txt_times));
        tv_attempts9.setText(9 + getString(R.string.txt_times));

        iv_attempts0 = (ImageView) findViewById(R.id.iv_attempts0);
        iv_attempts1 = (ImageView) findViewById(R.id.iv_attempts1);
        iv_attempts2 = (ImageView) findViewById(R.id.iv_attempts2);
        iv_attempts3 = (ImageView) findViewById(R.id.iv_attempts3);
        iv_attempts4 = (ImageView) findViewById(R.id.iv_attempts4);
        iv_attempts5 = (ImageView) findViewById(R.id.iv_attempts5);
        iv_attempts6 = (ImageView) findViewById(R.id.iv_attempts6);
        iv_attempts7 = (ImageView) findViewById(R.id.iv_attempts7);
        iv_attempts8 = (ImageView) findViewById(R.id.iv_attempts8);
        iv_attempts9 = (ImageView) findViewById(R.id.iv_attempts9);

        // All rows are made visible first, so mlayoutSetGone alone decides which ones disappear.
        mAlllayoutSetVisibility();
        int pwdmaximum = mLockPwdMaxNum;
        mlayoutSetGone(pwdmaximum);

        // There is no default case, so a stored value other than Integer.MAX_VALUE or 1 to 9
        // leaves every row unchecked.
        switch (mStartLockPwdMaxNum) {
            case Integer.MAX_VALUE:
                checkImageView(iv_attempts0);
                break;
            case 1:
                checkImageView(iv_attempts1);
                break;
            case 2:
                checkImageView(iv_attempts2);
                break;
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
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.onClick]");
        // The cast needs every clickable row to carry an Integer tag, as set in initUI.
        int view_tag = (Integer) v.getTag();// 获取控件上绑定的数据
        // Clearing all checks first leaves exactly one row marked after the switch.
        cleanUI();
        switch (view_tag) {
            case Integer.MAX_VALUE:
                checkImageView(iv_attempts0);
                setStartLockPwdMaxNum(Integer.MAX_VALUE);
                break;
            case 1:
                checkImageView(iv_attempts1);
                setStartLockPwdMaxNum(1);
                break;
            case 2:
                checkImageView(iv_attempts2);
                setStartLockPwdMaxNum(2);
                break;
            case 3:
                checkImageView(iv_attempts3);
                setStartLockPwdMaxNum(3);
                break;
            case 4:
                checkImageView(iv_attempts4);
                setStartLockPwdMaxNum(4);
                break;
            case 5:
                checkImageView(iv_attempts5);
                setStartLockPwdMaxNum(5);
                break;
            case 6:
                checkImageView(iv_attempts6);
                setStartLockPwdMaxNum(6);
                break;
            case 7:
                checkImageView(iv_attempts7);
                setStartLockPwdMaxNum(7);
                break;
            case 8:
                checkImageView(iv_attempts8);
                setStartLockPwdMaxNum(8);
                break;
            case 9:
                checkImageView(iv_attempts9);
                setStartLockPwdMaxNum(9);
                break;
            // Any unexpected tag falls back to row 0 and stores Integer.MAX_VALUE.
            default:
                checkImageView(iv_attempts0);
                setStartLockPwdMaxNum(Integer.MAX_VALUE);
                break;
        }
    }

    /**
     * Removes the background from all ten check images, leaving every row without a check mark.
     */
    public void cleanUI() {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.cleanUI]");
        iv_attempts0.setBackgroundDrawable(null);
        iv_attempts1.setBackgroundDrawable(null);
        iv_attempts2.setBackgroundDrawable(null);
        iv_attempts3.setBackgroundDrawable(null);
        iv_attempts4.setBackgroundDrawable(null);
        iv_attempts5.setBackgroundDrawable(null);
        iv_attempts6.setBackgroundDrawable(null);
        iv_attempts7.setBackgroundDrawable(null);
        iv_attempts8.setBackgroundDrawable(null);
        iv_attempts9.setBackgroundDrawable(null);
    }

    /**
     * Hides every row from pwdmaximum up to 9: i counts up from pwdmaximum until it reaches 10,
     * and the row matching i is hidden. Rows 0 to 2 have no case, so they always stay visible.
     * Example: pwdmaximum 6 visits 6, 7, 8 and 9 and hides those four rows, leaving 0 to 5.
     * pwdmaximum 1 visits 1 to 9, but only rows 3 to 9 get hidden. pwdmaximum 10 skips the loop
     * and hides nothing.
     */
    public void mlayoutSetGone(int pwdmaximum) {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.mlayoutSetGone]");
        int i = pwdmaximum;
        for (; i != 10; i++) {
            switch (i) {
                case 3:
                    layout_attempts3.setVisibility(View.GONE);
                    break;
                case 4:
                    layout_attempts4.setVisibility(View.GONE);
                    break;
                case 5:
                    layout_attempts5.setVisibility(View.GONE);
                    break;
                case 6:
                    layout_attempts6.setVisibility(View.GONE);
                    break;
                case 7:
                    layout_attempts7.setVisibility(View.GONE);
                    break;
                case 8:
                    layout_attempts8.setVisibility(View.GONE);
                    break;
                case 9:
                    layout_attempts9.setVisibility(View.GONE);
                    break;
            }
        }
    }


    /**
     * Resets all ten rows to visible before mlayoutSetGone hides some of them.
     */
    public void mAlllayoutSetVisibility() {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.mAlllayoutSetVisibility]");
        layout_attempts0.setVisibility(View.VISIBLE);
        layout_attempts1.setVisibility(View.VISIBLE);
        layout_attempts2.setVisibility(View.VISIBLE);
        layout_attempts3.setVisibility(View.VISIBLE);
        layout_attempts4.setVisibility(View.VISIBLE);
        layout_attempts5.setVisibility(View.VISIBLE);
        layout_attempts6.setVisibility(View.VISIBLE);
        layout_attempts7.setVisibility(View.VISIBLE);
        layout_attempts8.setVisibility(View.VISIBLE);
        layout_attempts9.setVisibility(View.VISIBLE);
    }

    @Override
    public int getStartLockPwdMaxNum() {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.getStartLockPwdMaxNum]");
        // The value lives in the Global application object; apart from mStartLockPwdMaxNum, this
        // activity keeps no copy of it.
        return ((Global) this.getApplication()).getStartLockpwdmaxnum();
    }

    @Override
    public void setStartLockPwdMaxNum(int num) {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.setStartLockPwdMaxNum]");
        ((Global) this.getApplication()).setStartLockpwdmaxmun(num);
        // The broadcast carries no extras, so receivers have to read the new value back from
        // Global; that is why the value is stored before sending.
        Intent startlockpwdIntent = new Intent("BROADCAST_STARTLOCKPWDMAXNUM");
        mContext.sendBroadcast(startlockpwdIntent);
    }

    @Override
    public int getLockPwdMaxNum() {
        LogUtils.loge(TAG, "[StartLockPwdMaxNumActivity.getLockPwdMaxNum]");
        // Upper cap on the values that can be chosen, also kept in Global.
        return ((Global) this.getApplication()).getPwdmaximum();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the normal teardown, the activity also removes itself from the app's activity
        // manager.
        TokenApplication.getAppManager().finishActivity(this);
    }

}
