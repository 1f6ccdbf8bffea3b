package com.galtenex.plus.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

/**
 * A list row that slides left to show its delete buttons. setContentView takes the row view; its
 * R.id.delete_content group is moved out to the right of the row, off screen until the row is
 * dragged left. A tap on a closed row is passed on as the list's item click; a tap on an open row
 * closes it.
 */
public class SlidingDeleteView extends ViewGroup {

    public static final String TAG = "SlidingDeleteView";
    private static final int SETTLE_DURATION = 200;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private View mContentView;
    private View mHolder;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private boolean mDragging;

    /**
     * @param mode how the row slides; 1 (the only value used) = delete buttons come in from the right
     */
    public SlidingDeleteView(Activity activity, int mode) {
        super(activity);
        LogUtils.loge(TAG, "[SlidingDeleteView.SlidingDeleteView]");
        mScroller = new Scroller(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setContentView(View view) {
        LogUtils.loge(TAG, "[SlidingDeleteView.setContentView]");
        mContentView = view;
        mHolder = view.findViewById(R.id.delete_content);
        if (mHolder != null && mHolder.getParent() instanceof ViewGroup) {
            ((ViewGroup) mHolder.getParent()).removeView(mHolder);
        }
        addView(view);
        if (mHolder != null) {
            addView(mHolder);
        }
    }

    /**
     * Shows (true) or hides (false) the delete buttons at once.
     */
    public void setImView(boolean open) {
        mScroller.forceFinished(true);
        scrollTo(open ? holderWidth() : 0, 0);
    }

    /**
     * Slides the delete buttons back out of sight.
     */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    private int holderWidth() {
        return mHolder == null ? 0 : mHolder.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (mContentView != null) {
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
            height = mContentView.getMeasuredHeight();
        }
        if (mHolder != null) {
            mHolder.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (mContentView != null) {
            mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
        }
        if (mHolder != null) {
            mHolder.layout(width, 0, width + mHolder.getMeasuredWidth(), mHolder.getMeasuredHeight());
        }
    }

    private void smoothScrollTo(int x) {
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SETTLE_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * Takes the gesture from the delete buttons once it becomes a sideways drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(event);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(event)) {
                    int x = mDownScrollX - (int) (event.getX() - mDownX);
                    scrollTo(Math.max(0, Math.min(x, holderWidth())), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    smoothScrollTo(getScrollX() > holderWidth() / 2 ? holderWidth() : 0);
                } else if (getScrollX() != 0) {
                    smoothScrollTo(0);
                } else {
                    itemClick();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging || getScrollX() != 0) {
                    smoothScrollTo(getScrollX() > holderWidth() / 2 ? holderWidth() : 0);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        mScroller.forceFinished(true);
        mDownX = event.getX();
        mDownY = event.getY();
        mDownScrollX = getScrollX();
        mDragging = false;
    }

    /**
     * True once the finger has moved sideways more than the touch slop (and more than up or down);
     * from then on the list may not scroll.
     */
    private boolean checkDrag(MotionEvent event) {
        if (!mDragging) {
            float dx = Math.abs(event.getX() - mDownX);
            float dy = Math.abs(event.getY() - mDownY);
            if (dx > mTouchSlop && dx > dy && holderWidth() > 0) {
                mDragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return mDragging;
    }

    private void itemClick() {
        if (getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) getParent();
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
