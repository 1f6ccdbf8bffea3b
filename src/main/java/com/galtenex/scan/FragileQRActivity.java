/*
 * Hosts the fragile-QR scanning screen. onCreate loads the qr_view layout and places a
 * FragileQRFrame fragment into id_content, and the activity then forwards touches, back presses
 * and finish to that fragment. Each touch triggers camera autofocus and asks the fragment to
 * unlock and reset its count. Any Exception or Error during touch handling is printed and
 * swallowed.
 */
package com.galtenex.scan;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galtenex.qr.camera.QrCameraView;

import org.opencv.R;

import app.strings.NativeHelper;

public class FragileQRActivity extends FragmentActivity {

    /**
     * 相机窗口
     */
    QrCameraView mOpenCvCameraView = null;
    FragileQRFrame fragileQRFrame = null;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        try {
            // The camera view is looked up in the fragment's view on the first touch and cached.
            // If that view does not exist yet, the NullPointerException is caught below, the
            // unlock call is skipped, and the next touch tries the lookup again.
            if (mOpenCvCameraView == null) {
                mOpenCvCameraView = fragileQRFrame.getView()
                        .findViewById(R.id.qr_activity_java_surface_view);
            }
            if (!isFinishing() && mOpenCvCameraView != null) {
                mOpenCvCameraView.autoFocus();
            }
            unlockAndResetCount();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } catch (Error ignore) {
            ignore.printStackTrace();
        }

        // Always reports the touch as consumed, whether or not focusing succeeded.
        return true;
    }

    /**
     * 设置fragment
     */
    private void setDefaultFragment() {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        fragileQRFrame = new FragileQRFrame();
        // replace removes any fragment already in id_content, and commit schedules the change
        // rather than running it at once.
        transaction.replace(R.id.id_content, fragileQRFrame);

        transaction.commit();
    }

    /**
     * 调用前台的解锁函数
     */
    private void unlockAndResetCount() {
        if (fragileQRFrame != null) {
            fragileQRFrame.unlockAndResetCount();
        }
    }

    @Override
    public void finish() {
        // The fragment's finish runs after the activity is already marked as finishing.
        super.finish();
        if (fragileQRFrame != null) {
            fragileQRFrame.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragileQRFrame != null) {
            fragileQRFrame.disView(NativeHelper.getString(1382));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置相机界面
        setContentView(R.layout.qr_view);
        setDefaultFragment();

    }

}
