package com.galtenex.plus.module.activity.face;

import android.os.Bundle;

import com.galtenex.plus.model.bean.ReAuthenticationEnDeBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;

/**
 * Liveness check screen. Its static fields carry the face mode and the re-authentication request
 * between ReAuthenticationActivity, TrainDialog and FaceTrainDialog. The liveness engine is not
 * available, so the screen ends at once with RESULT_CANCELED and the callers take their
 * photo-capture path.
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
