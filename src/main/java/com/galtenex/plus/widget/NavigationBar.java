/*
 * Top navigation bar that inflates is_head_navigationbar into itself, giving left, center and
 * right areas that each wrap a text view. initUI finds these views, attaches this bar as the click
 * listener of all three areas and tags the left and right areas with NAVIGATION_LEFT and
 * NAVIGATION_RIGHT. onClick forwards a tapped area's tag to the registered NavigationBarListener.
 * The setters switch the side buttons between image and text, and set the center title.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * 页面顶部导航栏
 *
 */
public class NavigationBar extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = "NavigationBar";
    /**
     * Filled by initUI from the inflated layout; every setter below assumes both constructors have
     * run it.
     */
    TextView tv_left, tv_right, tv_center;
    RelativeLayout left_layout, right_layout, center_layout;
    LayoutInflater layoutInflater = null;
    Context mContext;

    // 左右按钮TAG
    public static final int NAVIGATION_LEFT = 0;
    /**
     * Tag values put on the side areas and handed to the listener as the index.
     */
    public static final int NAVIGATION_RIGHT = 1;

    /**
     * Optional; while null, clicks are silently dropped.
     */
    private NavigationBarListener mListener;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        // Inflating with this bar as the root adds the layout's views directly under it, which is
        // why findViewById in initUI can reach them.
        layoutInflater.inflate(R.layout.is_head_navigationbar, this);
        initUI();

    }

    public NavigationBar(Context context) {
        super(context);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.is_head_navigationbar, this);
        initUI();

    }

    public void initUI() {
        LogUtils.loge(TAG, "[NavigationBar.initUI]");

        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_center = (TextView) findViewById(R.id.tv_center);
        left_layout = (RelativeLayout) findViewById(R.id.left_layout);
        center_layout = (RelativeLayout) findViewById(R.id.center_layout);
        right_layout = (RelativeLayout) findViewById(R.id.right_layout);
        left_layout.setOnClickListener(this);
        left_layout.setTag(NAVIGATION_LEFT);
        // The center area gets the listener but no tag, so its clicks reach onClick and are then
        // ignored by the tag check.
        center_layout.setOnClickListener(this);
        // 左右按钮加入监听
        right_layout.setOnClickListener(this);
        right_layout.setTag(NAVIGATION_RIGHT);

    }

    /**
     * 获取左边布局
     *
     * @return RelativeLayout
     */
    public RelativeLayout getLeftLayout() {
        LogUtils.loge(TAG, "[NavigationBar.getLeftLayout]");
        // Looks the view up again and reassigns the field, returning the same view that initUI
        // found.
        return left_layout = (RelativeLayout) findViewById(R.id.left_layout);
    }

    /**
     * 添加左边按钮背景图片
     *
     * @param resId
     */
    public void setImageLeftLayout(int resId) {
        LogUtils.loge(TAG, "[NavigationBar.setImageLeftLayout]");
        tv_left.setText("");
        tv_left.setBackgroundResource(resId);
        // New params of 80 by 80 raw pixels replace any size and rules from XML, so the on-screen
        // size depends on screen density.
        tv_left.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_left.getLayoutParams();
        // The fresh params carry no rules, so vertical centering has to be added again before
        // applying them.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_left.setLayoutParams(layoutParams);
    }

    /**
     * 添加左边按钮文字
     *
     * @param strText
     */
    public void setTitleLeftLayout(String strText) {
        LogUtils.loge(TAG, "[NavigationBar.setTitleLeftLayout]");
        // Clears any image set by setImageLeftLayout so text mode does not show it behind the
        // text.
        tv_left.setBackgroundDrawable(null);
        tv_left.setText(strText);
        // Replacing the params drops the fixed 80 by 80 size from image mode; centering is again
        // re-added below.
        tv_left.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_left.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_left.setLayoutParams(layoutParams);
    }

    /**
     * 获取中间布局
     *
     * @return RelativeLayout
     */
    public RelativeLayout getCenterLayout() {
        LogUtils.loge(TAG, "[NavigationBar.getCenterLayout]");
        return center_layout = (RelativeLayout) findViewById(R.id.center_layout);
    }

    public String getBarTitle() {
        LogUtils.loge(NativeHelper.get(1520), "[NavigationBar.getBarTitle]");
        // Returns whatever the center text view holds, which is empty if no title was ever set.
        return tv_center.getText().toString();
    }

    /**
     * 添加中间文字
     *
     * @param strText
     */
    public void setBarTitle(String strText) {
        LogUtils.loge(TAG, "[NavigationBar.setBarTitle]");
        tv_center.setText(strText);
    }

    public void setBarTitle(String strText, float textSize) {
        LogUtils.loge(TAG, "[NavigationBar.setBarTitle]");
        tv_center.setText(strText);
        // The one-argument setTextSize takes scaled pixels (sp).
        tv_center.setTextSize(textSize);
    }

    /**
     * 获取右边布局
     *
     * @return RelativeLayout
     */
    public RelativeLayout getRightLayout() {
        LogUtils.loge(TAG, "[NavigationBar.getRightLayout]");
        return right_layout = (RelativeLayout) findViewById(R.id.right_layout);
    }

    /**
     * 设置右边图片
     *
     * @param resId
     */
    public void setImageRightLayout(int resId) {
        LogUtils.loge(TAG, "[NavigationBar.setImageRightLayout]");
        // Unlike the left side, the right side's layout params are left as they are when switching
        // to an image.
        tv_right.setText("");
        tv_right.setBackgroundResource(resId);
    }

    /**
     * 设置右边文字
     *
     * @param strText
     */
    public void setTitleRightLayout(String strText) {
        LogUtils.loge(TAG, "[NavigationBar.setTitleRightLayout]");
        tv_right.setBackgroundDrawable(null);
        tv_right.setText(strText);
        // Edits the existing params in place, so rules from the layout XML survive; only width and
        // height change to wrap content.
        ViewGroup.LayoutParams params = tv_right.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tv_right.setLayoutParams(params);
    }

    /**
     * 设置点击事件
     *
     * @param listener
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
        LogUtils.loge(TAG, "[NavigationBar.setNavigationBarListener]");
        mListener = listener;
    }

    public TextView getRightTextView() {
        LogUtils.loge(TAG, "[NavigationBar.getRightTextView]");
        return tv_right;
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[NavigationBar.onClick]");
        // 点击事件
        if (null != v.getTag()) {
            // Only the two side areas carry tags, and initUI sets them as Integer values, which
            // this cast relies on.
            int index = (Integer) v.getTag();
            if (null != mListener) {
                mListener.OnNavigationButtonClick(index);
            }
        }

    }

    /**
     * navigation bar 连接事件
     */
    public interface NavigationBarListener {
        /**
         * 点击事件
         *
         * @param index
         */
        public void OnNavigationButtonClick(int index);

    }

}
