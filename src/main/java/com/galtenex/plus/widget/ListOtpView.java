/*
 * Shows a time-based one-time password for one list row, with a circular ring for how far the
 * current period has run. startWrok stores the token's map and type, reads the period from
 * "totp_time_interval" and posts UpdateTask on a handler. UpdateTask calls update and posts itself
 * again every 200 ms while isRun holds and the hosting UserListActivity is created and in list
 * mode. The first update shows a loading text and starts one background fetch of the code. Later
 * updates regenerate it, size the text and turn the time into 0..360 degrees. stopWork and
 * onDetachedFromWindow remove the pending task.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import java.util.Calendar;
import java.util.Map;

import app.strings.NativeHelper;

/**
 * 列表OTP View
 *
 */
public class ListOtpView extends LinearLayout {

    public static final String TAG = "ListOtpView";
    /**
     * Static, so every ListOtpView shares it; setting it false makes each instance's update return
     * at once without touching text or ring.
     */
    public static boolean isNeedRefresh = true;
    /**
     * Also static and shared by all rows: any row whose ring snaps to full clears it for every
     * instance, and startWrok sets it back to true.
     */
    public static boolean isRefresh = true;
    private CircleProgressBar progressBar;

    private int progress;
    /**
     * Period in seconds; update divides by it and subtracts it in a loop, so it must be above
     * zero.
     */
    private short period;
    private TextView otpTxt;
    private Calendar timeCalendar;
    private int second;
    private int millSecond;
    public boolean isRun = true;

    public UpdateTask updateTask = new UpdateTask();
    Handler handler = null;
    Handler mainHandler = null;
    private Map<String, Object> map = null;
    private String otp = null;
    /**
     * Ensures the background thread that fetches the first code is started at most once per view.
     */
    private boolean flag = false;
    private Context context;
    private int type;

    /**
     * Runs on the handler's thread and keeps itself going by re-posting, so exactly one pending
     * copy is the intended steady state.
     */
    class UpdateTask implements Runnable {

        @Override
        public void run() {

            LogUtils.loge(NativeHelper.get(2120), "[ListOtpView.run]");

            update();
            // isRun is cleared on detach, so a run already dequeued at that moment updates once
            // more but does not schedule again.
            if (!isRun) {
                return;
            }
            // 如果No Token List界面没有创建，停止更新
            if (context instanceof UserListActivity && ((UserListActivity) context).isCreate() && ((UserListActivity) context).ListORGridType == Constants.LIST) {

                // Any other kind of context, an activity not yet created, or a switch to grid mode
                // ends the 200 ms loop here.
                handler.postDelayed(this, 200);
            }
        }

    }

    public ListOtpView(Context context) {
        super(context);
        init(context);
    }

    public ListOtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListOtpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onDetachedFromWindow() {
        // 当离开列表项时停止Otp更新线程
        LogUtils.loge(TAG, "[ListOtpView.onDetachedFromWindow]");
        super.onDetachedFromWindow();
        // updateTask is set at field initialisation, so this always calls stopWork, which removes
        // any pending posts.
        if (updateTask != null) {
            stopWork();
        }

        // Cleared after removing callbacks so that a run executing right now also stops
        // re-posting.
        isRun = false;
    }

    @Override
    public void onAttachedToWindow() {

        LogUtils.loge(TAG, "[ListOtpView.onAttachedToWindow]");
        super.onAttachedToWindow();
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        LogUtils.loge(TAG, "[ListOtpView.attachViewToParent]");
        super.attachViewToParent(child, index, params);
    }

    private void init(Context context) {

        LogUtils.loge(TAG, "[ListOtpView.init]");
        // getHandler returns null until the view is attached, so a freshly built view falls back
        // to the activity's handler; with any other context the handler stays null and startWrok
        // schedules nothing.
        if (handler == null) {
            handler = getHandler();

            if (handler == null) {
                if (context instanceof UserListActivity) {
                    handler = ((UserListActivity) context).getHandle();
                }
            }
        }

        this.context = context;
        // Inflated without a root and then added as this layout's single child, so the lookups
        // below search that child.
        View v = inflate(context, R.layout.is_list_otplayout, null);
        progressBar = (CircleProgressBar) v.findViewById(R.id.progress);
        otpTxt = (TextView) v.findViewById(R.id.otptxt);
        addView(v);

    }

    public void startWrok(Map<String, Object> map, int type) {
        LogUtils.loge(TAG, "[ListOtpView.startWrok]");
        this.type = type;
        this.map = map;
        // These flags are reset before the interval check, so they change even when the map has no
        // interval and nothing is scheduled.
        isRefresh = true;
        isRun = true;
        if (map.get("totp_time_interval") == null) {
            return;
        }
        // Converted through its string form, so an Integer, Short or String value works; a
        // non-numeric or out-of-range value throws NumberFormatException, which is not caught
        // here.
        period = Short.parseShort(map.get("totp_time_interval") + "");
        if (handler != null) {
            try {
                // Removing first keeps repeated startWrok calls from stacking several
                // self-re-posting chains.
                handler.removeCallbacks(updateTask);
                handler.post(updateTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void stopWork() {
        LogUtils.loge(TAG, "[ListOtpView.stopWork]");
        try {
            if (handler != null) {
                handler.removeCallbacks(updateTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    synchronized private void update() {
        LogUtils.loge(TAG, "[ListOtpView.update]");

        if (!isNeedRefresh) {
            return;
        }
        // otp stays null until the background getOtp succeeds; meanwhile the ring shows 0 and the
        // text shows the loading string at 25 sp.
        if (otp == null) {
            progressBar.setProgress(0);
            otpTxt.setText(context.getString(R.string.loading));
            otpTxt.setTextSize(25);
            if (!flag) {
                flag = true;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.loge(NativeHelper.get(259), "[ListOtpView.run]");
                        getOtp();
                    }

                }).start();
            }

        } else {
            // Regenerated on every tick so the code shown changes once the period rolls over.
            getOtp();
            int len = otp.length();
            // Size scales with the view width, e.g. 150 sp wide and 6 digits gives 150*1.4/6 = 35
            // sp; before layout the width is 0, so the fallback below applies.
            float textsize = (float) (AndroidUtility.px2sp(context, otpTxt.getWidth()) * 1.4) / len;

            if (textsize == 0) {
                // Fallback uses a fixed 210 dp basis: for 6 digits this is about 35 at the default
                // font scale.
                textsize = AndroidUtility.px2sp(context, AndroidUtility.dip2px(context, "210.0", 1.0)) / otp.length();
            }
            if (len == 4) {
                // Four-digit codes always use a 140 dp basis, e.g. 140/4 = 35, whatever the
                // measured width.
                textsize = AndroidUtility.px2sp(context, AndroidUtility.dip2px(context, "140.0", 1.0)) / otp.length();
            }
            otpTxt.setText(otp);
            otpTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
            timeCalendar = Calendar.getInstance();
            second = timeCalendar.get(Calendar.SECOND);
            millSecond = timeCalendar.get(Calendar.MILLISECOND);
            // Reduces the clock second into the period, e.g. second 47 with period 30 becomes 17.
            while (second >= period) {
                second -= period;
            }

            // Integer degrees: second 17, 500 ms, period 30 gives 17*360/30 = 204 plus
            // 500*360/30/1000 = 6, so 210.
            progress = second * 360 / period + (millSecond * 360 / period / 1000);
            // The formula tops out just under 360 (e.g. 359 at second 29, 999 ms, period 30), so
            // values of 355 or more snap to a full ring.
            if (Math.abs(progress - 360) <= 5) {
                isRefresh = false;
                progress = 360;
            }
            progressBar.setProgress(progress);
        }

    }

    /**
     * Builds the code with the token SDK from the encrypted seed in "column4", the device key and
     * Android ID, and the "keyIter" iteration count as AES-256 TOTP of the given type. The result
     * is stored in otp. On an exception the previous otp is kept and returned. With no map it
     * returns "" and leaves otp untouched.
     */
    private String getOtp() {

        LogUtils.loge(NativeHelper.get(2305), "[ListOtpView.getOtp]");
        if (map != null) {
            try {
                otp = YESsafeTokenSDK.generateOTPByEncryptSeed(map.get("column4") + "", AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(map.get("keyIter") + ""), Constants.AES256, "", "TOTP", type, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return otp;
        } else {
            return "";
        }

    }

}
