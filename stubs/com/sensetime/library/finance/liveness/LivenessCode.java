// Stand-in for com.sensetime.library.finance.liveness.LivenessCode (liveness SDK, native, not served): the result
// codes of MotionLivenessApi.init.
package com.sensetime.library.finance.liveness;

public enum LivenessCode {
    OK,
    ERROR_LICENSE_FILE_NOT_FOUND,
    ERROR_MODEL_FILE_NOT_FOUND,
    ERROR_CHECK_LICENSE_FAIL
}
