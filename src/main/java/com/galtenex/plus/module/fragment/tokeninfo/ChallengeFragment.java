/*
 * Shows a screen where the user types a challenge code and, when a broadcast arrives, computes a
 * one-time password from that code and displays it. onCreateView inflates and caches the layout,
 * reads the card data map and OTP settings from the arguments, registers the receiver, and
 * schedules the custom keyboard to open 200 ms later through a Handler message. The receiver
 * combines the typed code with the card's stored seed and iteration count, the device key and the
 * Android ID, and passes them to the token SDK's OCRA generation. The result is shown in green.
 * The receiver registered in onCreateView is unregistered in onDestroyView, so the two calls must
 * stay paired.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.KeyboardUtil;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.TokenClearEditText;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.strings.NativeHelper;

/**
 * 描述：挑战方式生成动态密码
 */
public class ChallengeFragment extends BaseFragment {

    /**
     * Holds the generated password; nothing is written here until a broadcast has been handled
     * successfully.
     */
    private TextView otp_show;
    // 输入框
    private TokenClearEditText otp_edit;
    // 聚焦EditText
    private EditText fouces;
    private LinearLayout response_code;
    /**
     * Kept across onCreateView calls so the same inflated view is reused when the fragment's view
     * is recreated.
     */
    private View Challenge_layoutView;
    private KeyboardUtil mKeyboardUtil;
    // 导航栏布局
    private NavigationBar mNavigationBar;
    private FragmentActivity mActivity;
    private String mID;
    private Drawable imgAble;
    // 广播过滤器
    IntentFilter ProgressDialogFilter = new IntentFilter(
            NativeHelper.getString(2262));
    private int algorithmType;
    // 获取数据源的参数type
    private int cardType;
    /**
     * Passed unchanged to the SDK as its OTP type argument; defaults to 0 when the argument is
     * absent.
     */
    private int otpType = 0;
    public static final String TAG = "ChallengeFragment";

    /**
     * Card data from the "map" argument; the receiver reads its "column4" (seed) and "keyIter"
     * (iteration) entries.
     */
    private Map<String, Object> map;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[ChallengeFragment.onCreate]");
        super.onCreate(savedInstanceState);
        // Sets the shared BaseFragment.mContext, which onCreateView uses for resources and the
        // keyboard helper uses as its context.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[ChallengeFragment.onCreateView]");
        // 获取布局文件
        if (Challenge_layoutView == null) {
            Challenge_layoutView = inflater.inflate(
                    R.layout.is_fragment_challenge, container, false);
        }
        // A cached view may still be attached to a previous container; detaching it first avoids
        // the IllegalStateException that Android throws when a view that already has a parent is
        // added again.
        ViewGroup parent = (ViewGroup) Challenge_layoutView.getParent();
        if (parent != null) {
            parent.removeView(Challenge_layoutView);
        }
        // 获取Activity
        mActivity = getActivity();
        // 设置标题栏
        setHead(Challenge_layoutView);
        // 获取参数
        mID = getArguments().getString("userlistindex");
        algorithmType = getArguments().getInt("algorithmType", 0);
        otpType = getArguments().getInt("otpType", 0);
        // Placed on the right of the input only after a password has been generated.
        imgAble = mContext.getResources().getDrawable(
                R.drawable.reset);
        // 获取数据源的参数type
        cardType = getArguments().getInt("type", 0);
        // 获取卡片信息的DataMap
        SerializableMap s = (SerializableMap) getArguments().get("map");
        map = s.getMap();
        fouces = (EditText) Challenge_layoutView.findViewById(R.id.fouces);
        // 挑战
        otp_edit = (TokenClearEditText) Challenge_layoutView
                .findViewById(R.id.otp_edit);
        otp_show = (TextView) Challenge_layoutView
                .findViewById(R.id.otp_show);
        response_code = (LinearLayout) Challenge_layoutView
                .findViewById(R.id.response_code);
        // The response area stays hidden until the first successful generation.
        response_code.setVisibility(View.GONE);
        otp_edit.setView(response_code);
        // Registered on every view creation; onDestroyView removes it.
        mActivity.registerReceiver(challengeBroadcast, ProgressDialogFilter);
        otp_edit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.loge(NativeHelper.getString(2070), "[ChallengeFragment.onTouch]");
                // The keyboard helper is created lazily, by the first touch or by the timer
                // message, whichever comes first; both paths check for null, so only one instance
                // is made.
                if (mKeyboardUtil == null) {
                    otp_edit.getInputType();
                    mKeyboardUtil = new KeyboardUtil(mActivity,
                            BaseFragment.mContext, otp_edit);
                }
                // keyboardView is read as a static field of KeyboardUtil, and the keyboard is
                // opened only when it is not already visible.
                if (KeyboardUtil.keyboardView.getVisibility() != View.VISIBLE)
                    mKeyboardUtil.showKeyboard(otp_edit);

                event.getAction();
                // Returning false lets the edit text still handle the touch itself, for example
                // cursor placement and focus.
                return false;
            }
        });
        otp_edit.requestFocus();
        // The one-shot timer runs on its own thread after 200 ms, so it posts a message instead of
        // touching views; cancel() then ends the timer thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                LogUtils.loge(NativeHelper.getString(2079), "[ChallengeFragment.run]");
                Message message = new Message();
                message.what = ChallengeFragment.SHOW_SOFT_INPUT;
                handler.sendMessage(message);
                timer.cancel();
            }
        }, 200);
        return Challenge_layoutView;
    }

    private static final int SHOW_SOFT_INPUT = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * it runs the keyboard code there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.getString(2097), "[ChallengeFragment.handleMessage]");
            switch (msg.what) {
                case SHOW_SOFT_INPUT:
                    if (mKeyboardUtil == null) {
                        mKeyboardUtil = new KeyboardUtil(mActivity,
                                BaseFragment.mContext, otp_edit);
                    }
                    if (KeyboardUtil.keyboardView.getVisibility() != View.VISIBLE)
                        mKeyboardUtil.showKeyboard(otp_edit);
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[ChallengeFragment.onActivityCreated]");
        super.onActivityCreated(savedInstanceState);
    }

    void setHead(View layoutView) {
        mNavigationBar = (NavigationBar) layoutView
                .findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(mActivity.getString(R.string.challenge_otp));
        // 导航栏的监听
        NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {

            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(2121), "[ChallengeFragment.OnNavigationButtonClick]");
                switch (which) {
                    // Button index 0 clears the whole fragment stack of TokenFragmentActivity;
                    // other indices do nothing.
                    case 0:
                        TokenFragmentActivity.popAllFragments();
                        break;
                    default:
                        break;
                }
            }
        };
        mNavigationBar.setNavigationBarListener(mNavigationBarListener);
    }

    // 收到广播后根据输入的挑战码生成动态密码
    BroadcastReceiver challengeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(TAG, "[ChallengeFragment.onReceive]");

            // The same suffix s is appended to both the seed text and the iteration text, and
            // parseInt must still see a plain integer; otherwise a NumberFormatException goes to
            // the catch below.
            String s = NativeHelper.getString(2089);
            String result = otp_edit.getText().toString();
            try {
                // The arguments are the encrypted seed, the device key, the Android ID, the
                // iteration count, the AES-256 constant, the typed challenge, the "OCRA" mode,
                // otpType and false.
                String ret = YESsafeTokenSDK.generateOTPByEncryptSeed(String.valueOf(map.get("column4")) + s, AndroidUtility.getKey(mActivity), AndroidUtility.getAndroidId(mActivity), (Integer.parseInt(String.valueOf(map.get("keyIter")) + s)), Constants.AES256, result, "OCRA", otpType, false);
                otp_show.setText(ret);
                otp_show.setGravity(Gravity.CENTER);
                otp_show.setTextColor(getResources()
                        .getColor(R.color.bg_green));

                // On success the response area is revealed, the reset drawable is placed on the
                // input, and focus moves from the input to the fouces field.
                response_code.setVisibility(View.VISIBLE);
                otp_edit.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        imgAble, null);
                otp_edit.clearFocus();
                fouces.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



    @Override
    public void onDestroyView() {
        LogUtils.loge(TAG, "[ChallengeFragment.onDestroyView]");
        super.onDestroyView();
        // Uses the activity captured in onCreateView to undo the registration made there.
        mActivity.unregisterReceiver(challengeBroadcast);
    }
}
