/*
 * Measures itself as the largest 500:640 box that fits the offered width and height, reading only
 * the sizes of the incoming specs and not their modes.
 */
package com.galtenex.plus.module.activity.face;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * FrameLayout that holds a 500:640 ratio, and passes the ratio size on to children as exact.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
	public static final String TAG = "FixedAspectRatioF";

	public FixedAspectRatioFrameLayout(Context context) {
		super(context);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * These are ratio terms, not pixel sizes; apart from integer rounding, only their proportion
	 * matters.
	 */
	private int mAspectRatioWidth = 500;
	private int mAspectRatioHeight = 640;


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LogUtils.loge(NativeHelper.decode(2251), "[FixedAspectRatioFrameLayout.onMeasure]");
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Width is tried first. Offered 1000x1000, the height would be 1000*640/500 = 1280, which
		// is too tall, so the width becomes 500*1000/640 = 781 by integer division, giving
		// 781x1000. Offered 500x1000, the 500x640 box fits unchanged.
		int calculatedHeight = originalWidth * mAspectRatioHeight
				/ mAspectRatioWidth;
		int finalWidth = originalWidth;
		int finalHeight = calculatedHeight;
		if (calculatedHeight > originalHeight) {
			int calculatedWidth = mAspectRatioWidth * originalHeight / mAspectRatioHeight;
			finalWidth = calculatedWidth;
			finalHeight = originalHeight;
		}
		// the ratio-fitted size is passed on
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}
}
