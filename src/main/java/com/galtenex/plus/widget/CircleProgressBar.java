/*
 * Draws a ring as two arcs: a full 360-degree background circle and a progress arc whose start
 * angle and sweep are given in degrees. XML attributes, or the field defaults, set the width,
 * colors, angles and cap before init builds the one stroke Paint shared by both arcs. Each setter
 * changes a field and calls invalidate so that onDraw repaints. Touches are not consumed.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * 自定义View
 * 用于otp动画
 *
 */
public class CircleProgressBar extends View {

	public static final String TAG = "CircleProgressBar";

	Paint paint;
	//动画起始点
	float startProgress = 0;
	//当前动画角度
	float progress = 0;
	//线条宽度
	float progressWidth = 4;
	//进度颜色
	int progressColor = 0xFF78181D;
	//背景色
	int backgroudColor = 0xFFD1C9C9;

	//是否 显示 动画尾部为红色
	boolean showCloseEnd = false;
	//线条结尾是否为圆角
	boolean progressRound = false;

	public CircleProgressBar(Context context) {
		super(context);
		init();
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the CircleProgress attributes, and each read falls back to
		// the current field value. init must run after these reads because it copies progressWidth
		// and progressRound into the Paint.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
		progressWidth = ta.getDimension(R.styleable.CircleProgress_progressWidth, progressWidth);
		progress = ta.getFloat(R.styleable.CircleProgress_progress, progress);
		backgroudColor = ta.getColor(R.styleable.CircleProgress_backgroundColor, backgroudColor);
		progressColor = ta.getColor(R.styleable.CircleProgress_progressColor, progressColor);
		startProgress = ta.getFloat(R.styleable.CircleProgress_startProgress, startProgress);
		showCloseEnd = ta.getBoolean(R.styleable.CircleProgress_showCloseEnd, showCloseEnd);
		progressRound = ta.getBoolean(R.styleable.CircleProgress_progressRound, progressRound);
		ta.recycle();
		init();
	}

	/**
	 * Uses the field defaults only; defStyle goes to View, but the CircleProgress attributes are
	 * not read.
	 */
	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LogUtils.loge(TAG,"[CircleProgressBar.dispatchTouchEvent]");
		// Returning false reports the event as unhandled, so it is left to the parent.
		return false;
	}

	private void init(){
		LogUtils.loge(NativeHelper.getString(1775),"[CircleProgressBar.init]");
		paint = new Paint();
        paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(progressWidth);
    	// The cap is set only here, so progressRound counts only if it is set before init runs.
    	if (progressRound){
    		paint.setStrokeCap(Paint.Cap.ROUND);
    	}
	}

	public static int dip2px(Context context,float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }


	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		float padding = dip2px(getContext(),10f);//边距
		paint.setColor(backgroudColor);
		// The same 10dp inset is used on every side, so a view that is not square draws an oval.
		float left = 0 + padding;//左右上下距离一样
		float top = left;
		float right = width - padding;
		float bottom = height - padding;
		// drawArc measures angles clockwise from the 3 o'clock position, so startProgress sets
		// where the arc begins and progress sets its sweep, with 360 a full ring.
		RectF rectF = new RectF(left, top, right, bottom);
		//背景
		canvas.drawArc(rectF, 0, 360F, false, paint);
		//进度结尾变色
		if(showCloseEnd && progress > 300){
			// Past 300 degrees with showCloseEnd on, the arc switches to a fixed dark red. If
			// progressColor already equals that red, bright red is used instead so the change
			// still shows.
			paint.setColor(Color.parseColor("#A80818"));
			if(progressColor == Color.parseColor("#A80818")){
				paint.setColor(Color.RED);
			}
		}else{
			paint.setColor(progressColor);
		}
		//进度
		canvas.drawArc(rectF, startProgress,progress, false, paint);
		super.onDraw(canvas);
	}

	/**
	 * 修改进度,并自动刷新
	 * @param progress
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * 修改起始点位置
	 * @param sprogress
	 */
	public void setStartProgress(float sprogress) {
		LogUtils.loge(TAG,"[CircleProgressBar.setStartProgress]");
		this.startProgress = sprogress;
		invalidate();
	}

	/**
	 * 进度条宽度
	 * @param width
	 */
	public void setProgressWidth(float width) {
		LogUtils.loge(TAG,"[CircleProgressBar.setProgressWidth]");
		this.progressWidth = width;
		// The Paint holds its own stroke width, so it is updated here as well as the field.
		paint.setStrokeWidth(progressWidth);
		invalidate();
	}

	/**
	 * 进度条颜色
	 * @param color
	 */
	public void setProgressColor(int color) {
		LogUtils.loge(TAG,"[CircleProgressBar.setProgressColor]");
		this.progressColor= color;
		invalidate();
	}
	/**
	 * 进度条背景色
	 * @param color
	 */
	public void setProgressBackgroudColor(int color) {
		LogUtils.loge(TAG,"[CircleProgressBar.setProgressBackgroudColor]");
		this.backgroudColor= color;
		invalidate();
	}


}
