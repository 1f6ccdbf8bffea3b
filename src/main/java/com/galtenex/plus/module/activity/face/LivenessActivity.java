package com.galtenex.plus.module.activity.face;

import android.os.Bundle;

import com.galtenex.plus.model.bean.ReAuthenticationEnDeBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;

/**
 * Liveness check screen. Its static fields carry the face mode and the re-authentication request
 * between ReAuthenticationActivity and TrainDialog; the app runs the check in the liveness SDK's
 * own screen (ActivityUtils.startLivenessActivityForResult), so nothing starts this one. Started
 * anyway, it has no engine to run and ends at once with RESULT_CANCELED.
 */
public class LivenessActivity extends BaseActivity {
    public final static String TAG = "LivenessActivity";

    /**
     * "enrollFace" or "verifyFace".
     */
    public static String act;
    public static ReAuthenticationEnDeBean reAuthenBean;
    public static boolean settingface = false;
    public static boolean transactionReAuthen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[LivenessActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
