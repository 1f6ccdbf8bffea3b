/*
 * Custom Toast whose view is the "toast" layout with one message text. It is placed at the bottom
 * center, lifted by the measured height of a caller-supplied layout plus 10 px. show forces short
 * duration, show(int) takes a caller duration, and setText replaces the message.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * 自定义Toast（请按照Toast的使用方式使用）
 *
 */
public class RedToast extends Toast {

    public static final String TAG = "RedToast";
    TextView msgText;
    LinearLayout vc_qr_scan;

    public RedToast(Context context, String str, RelativeLayout relativeLayout) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.toast, null);
        View qr_view = LayoutInflater.from(context).inflate(R.layout.virtual_card, null);
        this.msgText = (TextView) (v.findViewById(R.id.msg));
        this.vc_qr_scan = (LinearLayout) (qr_view.findViewById(R.id.vc_qr_scan));
        this.msgText.setText(str);
        super.setView(v);
        // UNSPECIFIED with size 0 lets each view report the size it wants without any parent
        // constraint.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        vc_qr_scan.measure(w, h);
        relativeLayout.measure(w, h);

        // The offset is measured from the bottom edge, e.g. a layout measuring 120 px puts the
        // toast 130 px up.
        this.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, relativeLayout.getMeasuredHeight() + 10);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Toast#show()
     */
    @Override
    public void show() {
        LogUtils.loge(TAG, "[RedToast.show]");

        // Forces the short duration on every call, overriding any duration set earlier through
        // setDuration.
        super.setDuration(Toast.LENGTH_SHORT);
        super.show();
    }

    /**
     * Shows the toast with the given duration
     */
    public void show(int time) {
        LogUtils.loge(TAG, "[RedToast.show]");
        super.setDuration(time);
        super.show();
    }

    /**
     * Resets the message text
     */
    public void setText(String str) {
        LogUtils.loge(NativeHelper.get(1298), "[RedToast.setText]");
        // This is a String overload that changes the custom message view; Toast's own
        // setText(CharSequence) and setText(int) are not overridden.
        this.msgText.setText(str);
    }

}
