/*
 * Builds a Toast whose view is inflated from R.layout.toast, with the text in its R.id.msg
 * TextView; the caller still has to call show().
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

/**
 * Toast in the app's style (the toast layout, as RedToast uses), made like Toast.makeText.
 */
public class TokenToast {

    public static final String TAG = "TokenToast";

    public static Toast makeText(Context context, CharSequence text, int duration) {
        LogUtils.loge(TAG, "[TokenToast.makeText]");
        // Inflated with no parent, so no container's layout params apply to the root.
        View v = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ((TextView) v.findViewById(R.id.msg)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(v);
        toast.setDuration(duration);
        return toast;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        // The resource id is turned into text, then handled like a plain string.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
