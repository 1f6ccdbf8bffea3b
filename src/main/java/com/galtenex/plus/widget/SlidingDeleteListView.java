/*
 * ListView that, on each down or move event, finds the row under the finger and records that row's
 * SlidingDeleteView and position from the UserListActivity.ListDataItem at it. The event is then
 * always passed on to ListView's normal handling. Every adapter item must therefore be a
 * ListDataItem.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class SlidingDeleteListView extends ListView {

    SlidingDeleteView mFocusedItemView;
    public static final String TAG = "SlidingDeleteList";
    /**
     * -1 means the last down or move event hit no row.
     */
    int currentPosition = -1;

    public SlidingDeleteListView(Context context) {

        super(context);
    }

    public SlidingDeleteListView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public SlidingDeleteListView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.loge(NativeHelper.get(2371), "[SlidingDeleteListView.onTouchEvent]");
        Boolean isLock = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // pointToPosition gives INVALID_POSITION when the point lies outside every row,
                // e.g. below the last item.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    // Throws ClassCastException if the adapter holds anything other than
                    // ListDataItem.
                    UserListActivity.ListDataItem item = (UserListActivity.ListDataItem) getItemAtPosition(position);
                    // Only a String value equal to "false" counts; a null or missing value leaves
                    // isLock false.
                    if ("false".equals((String) item.mapObj.get("isActivated"))) {
                        isLock = true;
                    }
                    mFocusedItemView = item.slideView;
                    currentPosition = position;
                } else {
                    // mFocusedItemView keeps the last row's view here; only the position is reset.
                    currentPosition = -1;
                }
                break;
        }

        if (mFocusedItemView != null && currentPosition != -1) {
            isLock.booleanValue();
        }
        // Always delegates, so scrolling, selection and clicks behave as in a plain ListView and
        // its return value is passed through.
        return super.onTouchEvent(event);
    }

}
