/*
 * FrameLayout that places children at pixel offsets by turning x and y into left and top margins,
 * either with an explicit size, with wrap-content size, or with layout params the caller supplies.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class CardFrameLayout extends FrameLayout {

	public static final String TAG = "CardFrameLayout";

	public CardFrameLayout(Context context, AttributeSet as) {
		super(context, as);
	}

	public CardFrameLayout(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		LogUtils.loge(TAG,"[CardFrameLayout.onDraw]");
		super.onDraw(canvas);
	}

	public void addView(View v, int x, int y, int width, int height) {
		LogUtils.loge(TAG,"[CardFrameLayout.addView]");
	    // Width and height may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants; the
	    // right and bottom margins stay 0.
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
	    params.setMargins(x, y, 0, 0);
	    super.addView(v, params);
	}

	/**
	 * Overrides ViewGroup's addView overload that takes two ints, so callers of that overload get
	 * the ints used as left and top margins with wrap-content size, not as width and height.
	 */
	@Override
	public void addView(View v, int x, int y){
		LogUtils.loge(NativeHelper.getString(1883),"[CardFrameLayout.addView]");

	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT);
	    params.setMargins(x, y, 0, 0);
	    super.addView(v, params);
	}

	public void addView(View child, FrameLayout.LayoutParams params) {
		LogUtils.loge(TAG,"[CardFrameLayout.addView]");

		//for things like margin like params, use this one
		super.addView(child, params);
	}

}
