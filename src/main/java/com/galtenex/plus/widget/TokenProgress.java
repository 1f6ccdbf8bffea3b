/*
 * A ProgressBar that paints a text string, set with setOtp, centred over the bar after the bar
 * itself is drawn; its colour and size can be changed at any time, and each change redraws the
 * view.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galtenex.plus.utils.LogUtils;

/**
 * Horizontal progress bar counting down the OTP period, with the current OTP written centred on
 * it.
 */
public class TokenProgress extends ProgressBar {

    public static final String TAG = "TokenProgress";
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mOtp = "";

    /**
     * @param textSize size of the OTP text in pixels
     */
    public TokenProgress(Context context, AttributeSet attrs, int defStyle, int textSize) {
        super(context, attrs, defStyle);
        LogUtils.loge(TAG, "[TokenProgress.TokenProgress]");
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(textSize);
    }

    public void setOtp(String otp) {
        // null is stored as an empty string so onDraw always has text to draw.
        mOtp = otp == null ? "" : otp;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(int textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean centres the glyphs:
        // height 40, ascent -20 and descent 6 give a baseline of 20 + 7 = 27.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(mOtp, getWidth() / 2f, baseline, mTextPaint);
    }
}
