/*
 * Text view that, once attached to a window, rescales its single-line text to fit its own width.
 * onAttachedToWindow calls fitTextSize only while mBool is false and then sets it, so calling
 * setBool(true) beforehand skips fitting. fitTextSize measures the text bounds and passes their
 * width and the current size to setFontSize. setFontSize enlarges the text by 1.3 when 1.3 times
 * the text width still fits; otherwise it lowers a ratio by 1% per step until the text fits.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class KBsirichanaTextView extends TextView {

	public static final String TAG="KBsirichanaTextVi";
	private Context mContext;
	
	private static double enlargeFactor=1.3;
	boolean mBool = false;
	int curWidth = 0;
	
	private boolean singleLine=false;

	public KBsirichanaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
		singleLine= attrs.getAttributeBooleanValue(NativeHelper.getString(2403), "singleLine", false);
	}

	public KBsirichanaTextView(Context context) {
		super(context);
		this.mContext=context;
	}

	public KBsirichanaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads android:singleLine; setFontSize resizes only views where it is true.
		singleLine= attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "singleLine", false);
		this.mContext=context;
	}
	
	public void setBool(Boolean bool) {
		LogUtils.loge(TAG, "[KBsirichanaTextView.setBool]");
		this.mBool = bool;
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		LogUtils.loge(TAG, "[KBsirichanaTextView.onAttachedToWindow]");
		super.onAttachedToWindow();
		if(!mBool) {
			fitTextSize(mContext);
			mBool=true;
			invalidate();
		}
	}
	
	private void setFontSize(float textWidth, float textSize) {
		LogUtils.loge(TAG, "[KBsirichanaTextView.setFontSize]");
		curWidth=this.getWidth();
		// Before layout the width is 0, and in that case the size is left unchanged.
		if(curWidth==0) {
			return;
		}
		if(!singleLine) {
			return;
		}
		
		double fontWidth=textWidth;
		double ratio=1.3;
		// For example, text 200 px wide in a 220 px view gives 260 > 220, so the loop lowers 1.3
		// by 1% per step. After 17 steps the ratio is about 1.096, and 200 × 1.096 ≈ 219 fits. The
		// ratio can fall below 1 and shrink the text.
		if(fontWidth*1.3>curWidth) {
			//取得當前字型寬度比View寬度還大的時候,縮小字型大小
			for(int i =0; i<200; i++) {
				if(!(fontWidth*ratio>curWidth)) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize*ratio));
					return;
				}
				ratio=ratio*0.99;
			}
			// After 200 steps the ratio is about 0.17; if even that is too wide, the original size
			// is kept.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); //可以使用默認字型大小
			return;
		}
		
		//放大字型倍數
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize*enlargeFactor));

	}

	private void fitTextSize(Context con) {
		LogUtils.loge(TAG, "[KBsirichanaTextView.fitTextSize]");
		float textSize=this.getTextSize();
		Rect bounds=new Rect();
		TextPaint p=this.getPaint();
		// The cast requires the text to be a plain String.
		String s =(String) this.getText();//獲取當前顯示文字
		p.getTextBounds(s, 0, s.length(), bounds);//新建矩形紀錄當前字型寬度
		setFontSize(bounds.width(), textSize);
	}

}
