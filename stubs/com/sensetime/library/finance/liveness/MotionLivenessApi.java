// Stand-in for com.sensetime.library.finance.liveness.MotionLivenessApi (liveness SDK, native, not served). Its
// licence check stays: a missing licence or model file fails, and as this stand-in has no engine that could
// verify a licence, a present one fails the check too, so init never returns OK and the caller takes its own
// fallback.
package com.sensetime.library.finance.liveness;

import android.content.Context;

import java.io.File;

public class MotionLivenessApi {

    public static LivenessCode init(Context context, String licensePath, String modelPath) {
        if (licensePath == null || !new File(licensePath).isFile()) {
            return LivenessCode.ERROR_LICENSE_FILE_NOT_FOUND;
        }
        if (modelPath == null || !new File(modelPath).isFile()) {
            return LivenessCode.ERROR_MODEL_FILE_NOT_FOUND;
        }
        return LivenessCode.ERROR_CHECK_LICENSE_FAIL;
    }
}
