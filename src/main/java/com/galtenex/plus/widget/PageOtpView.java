/*
 * Shows a time-based one-time password on a full token page, with a circular ring for how far the
 * current period has run. startWrok stores the token's map and type, reads the period, sets isRun
 * and posts UpdateTask. UpdateTask re-posts itself every 250 ms while isRun holds and the hosting
 * TokenFragmentActivity is created. Each update computes the ring position in float degrees and
 * regenerates the code on the handler's thread. If no code is available, both text and ring stay
 * unchanged. Setters let the page restyle the text and ring width.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import java.util.Calendar;
import java.util.Map;

import app.strings.NativeHelper;

public class PageOtpView extends LinearLayout {

    public static final String TAG = "PageOtpView";
    /**
     * Static and shared by all instances; setting it false makes every update return at once.
     */
    public static boolean isNeedRefresh = true;
    private CircleProgressBar progressBar;

    /**
     * Floats keep the fractional part of a degree, so the ring moves smoothly between 250 ms
     * ticks.
     */
    private float progress;
    private short period;
    private TextView otpTxt;
    private Calendar timeCalendar;
    private float second;
    private float millSecond;
    public boolean isRun = true;

    public UpdateTask updateTask = new UpdateTask();
    Handler handler = null;
    Handler mainHandler = null;
    private Map<String, Object> map = null;
    private String otp;
    private Context context;
    private int type;

    private float beforeProgress = -1;

    class UpdateTask implements Runnable {

        @Override
        public void run() {

            update();
            if (!isRun) {
                return;
            }
            if (context instanceof TokenFragmentActivity && ((TokenFragmentActivity) context).isCreate()) {
                // Stops re-posting once isRun is cleared or the activity is no longer created, or
                // when the context is some other class.
                handler.postDelayed(this, 250);
            }

        }

    }

    public PageOtpView(Context context) {
        super(context);
        init(context);
    }

    public PageOtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageOtpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onDetachedFromWindow() {
        // 当离开列表项时停止Otp更新线程
        LogUtils.loge(TAG, "[PageOtpView.onDetachedFromWindow]");
        super.onDetachedFromWindow();
        if (updateTask != null) {
            // updateTask is set at field initialisation, so this always runs stopWork to remove
            // any pending posts.
            stopWork();
        }

        isRun = false;
    }

    @Override
    public void onAttachedToWindow() {

        LogUtils.loge(TAG, "[PageOtpView.onAttachedToWindow]");
        super.onAttachedToWindow();
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        LogUtils.loge(TAG, "[PageOtpView.attachViewToParent]");
        super.attachViewToParent(child, index, params);
    }

    private void init(Context context) {

        LogUtils.loge(TAG, "[PageOtpView.init]");
        if (handler == null) {
            // getHandler is null until the view is attached, so a new view falls back to the
            // activity's handler; otherwise the handler stays null and nothing is scheduled.
            handler = getHandler();

            if (handler == null) {
                if (context instanceof TokenFragmentActivity) {
                    handler = ((TokenFragmentActivity) context).getmHandler();
                }
            }
        }

        this.context = context;
        // Inflated without a root and added as the only child, so the lookups search that child.
        View v = inflate(context, R.layout.is_page_otplayout, null);
        progressBar = (CircleProgressBar) v.findViewById(R.id.progress);
        otpTxt = (TextView) v.findViewById(R.id.otptxt);
        addView(v);

    }

    public void startWrok(Map<String, Object> map, int type) {
        LogUtils.loge(TAG, "[PageOtpView.startWrok]");
        this.type = type;
        this.map = map;
        // isRun is set only after this check, so a map without an interval leaves it as it was.
        if (map.get("totp_time_interval") == null) {
            return;
        }
        period = Short.parseShort(map.get("totp_time_interval") + "");
        isRun = true;
        if (handler != null) {
            try {
                // Earlier pending runs are not removed first; stopWork later removes every pending
                // post of updateTask at once.
                handler.post(updateTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void stopWork() {
        LogUtils.loge(TAG, "[PageOtpView.stopWork]");
        try {
            if (handler != null) {
                handler.removeCallbacks(updateTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    synchronized private void update() {
        if (!isNeedRefresh) {
            return;
        }
        timeCalendar = Calendar.getInstance();
        second = timeCalendar.get(Calendar.SECOND);
        millSecond = timeCalendar.get(Calendar.MILLISECOND);
        // Reduces the clock second into the period, e.g. 47 with period 30 becomes 17.
        while (second >= period) {
            second = second - period;
        }

        // Float degrees: second 17, 500 ms, period 30 gives 204 + 6 = 210.0; near the end of a
        // period it reaches about 359.96 and snaps to 360 below.
        progress = second * 360 / period + (millSecond * 360 / period / 1000);
        if (Math.abs(progress - 360) <= 5) {
            progress = 360;
        }

        // Generated synchronously on every tick so the displayed code follows period changes.
        otp = getOtp();
        // Null until a generation has succeeded; in that case neither the text nor the ring is
        // updated on this tick.
        if (otp == null) {
            return;
        }
        otpTxt.setText(otp);
        progressBar.setProgress(progress);

    }

    private String getOtp() {

        // This string is appended to the string forms of "column4" and "keyIter" before they are
        // used, and is returned unchanged when there is no map.
        String str = NativeHelper.get(2215);
        if (map != null) {
            try {
                otp = YESsafeTokenSDK.generateOTPByEncryptSeed(map.get("column4") + str, AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(map.get("keyIter") + str), Constants.AES256, "", "TOTP", type, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On an exception otp keeps its previous value, which may still be null.
            return otp;
        } else {
            return str;
        }

    }

    public void setTextColor(int color) {
        LogUtils.loge(TAG, "[PageOtpView.setTextColor]");
        if (otpTxt != null) {
            otpTxt.setTextColor(color);
        }
    }

    public void setTextSize(float size) {
        LogUtils.loge(TAG, "[PageOtpView.setTextSize]");
        if (otpTxt != null) {
            // The one-argument setTextSize takes scaled pixels (sp).
            otpTxt.setTextSize(size);
        }
    }

    public void setProgressWidth(int width) {
        LogUtils.loge(TAG, "[PageOtpView.setProgressWidth]");
        if (progressBar != null) {
            // The width is given in dp and converted to pixels before reaching the progress bar.
            progressBar.setProgressWidth(CircleProgressBar.dip2px(context, width));
        }
    }

}
