// Stand-in for com.sensetime.liveness.motion.MotionLivenessActivity (liveness SDK, native, not served): there is no
// liveness engine on this host, so the screen ends at once with RESULT_CANCELED.
package com.sensetime.liveness.motion;

import android.app.Activity;
import android.os.Bundle;

public class MotionLivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
