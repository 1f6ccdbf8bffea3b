package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galtenex.plus.utils.LogUtils;

/**
 * EditText with a clear button at its right end: the layout's drawableRight or the image given
 * with setImage, shown only while the field holds text. A right drawable the caller sets
 * itself works as a clear button too. Tapping it empties the field and hides the view given with
 * setView.
 */
public class TokenClearEditText extends EditText {

    public static final String TAG = "TokenClearEditText";
    private Drawable mClearDrawable;
    private View mView;

    public TokenClearEditText(Context context) {
        super(context);
        init();
    }

    public TokenClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A drawableRight from the layout is the clear button.
     */
    private void init() {
        mClearDrawable = getCompoundDrawables()[2];
        updateClearIcon();
    }

    /**
     * Sets the clear button image.
     */
    public void setImage(int resId) {
        LogUtils.loge(TAG, "[TokenClearEditText.setImage]");
        mClearDrawable = getResources().getDrawable(resId);
        updateClearIcon();
    }

    /**
     * A view that shows a result for the current text; it is hidden when the text is cleared.
     */
    public void setView(View view) {
        LogUtils.loge(TAG, "[TokenClearEditText.setView]");
        mView = view;
    }

    private void updateClearIcon() {
        if (mClearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        boolean show = length() > 0;
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable clear = getCompoundDrawables()[2];
        if (clear != null && isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            int right = getWidth() - getPaddingRight();
            if (event.getX() >= right - clear.getBounds().width() && event.getX() <= right) {
                setText("");
                if (mClearDrawable == null) {
                    // a button the caller set itself goes away with the text
                    Drawable[] drawables = getCompoundDrawables();
                    setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
                }
                if (mView != null) {
                    mView.setVisibility(View.GONE);
                }
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }
}
