/*
 * Runs a camera preview whose frames go to a caller-supplied callback. onCreateView builds a
 * SurfaceView and registers the fragment as its holder callback. onResume opens and configures the
 * camera and starts the preview. onPause and onDestroy both end in releaseCamera. The preview
 * starts on the view's surface when that surface is already valid, otherwise on an off-screen
 * texture, and surfaceCreated later moves it onto the view. The callback is kept in a field, so it
 * reaches a camera opened later as well as one already open.
 */
package com.galtenex.plus.module.activity.face;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import android.app.Fragment;

import com.galtenex.plus.utils.LogUtils;

/**
 * Shows the front camera's preview (the first camera where there is no front one) and hands each
 * preview frame to the callback set with setPreviewCallback. The camera is opened in onResume and
 * released in onPause.
 */
public class CameraOverlapFragment extends Fragment implements SurfaceHolder.Callback {
    public static final String TAG = "CameraOverlapFragment";
    protected Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private SurfaceView surfaceView;
    /**
     * Off-screen preview target, so startPreview can run before the SurfaceView's surface exists.
     */
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[CameraOverlapFragment.onCreateView]");
        surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    /**
     * May be called before or after onResume: the callback is stored for the next open and also
     * set at once on a camera that is open.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (mCamera != null) {
            mCamera.setPreviewCallback(callback);
        }
    }

    @Override
    public void onResume() {
        LogUtils.loge(TAG, "[CameraOverlapFragment.onResume]");
        super.onResume();
        // Skips reopening while this fragment still holds a camera, since mCamera is cleared only
        // by releaseCamera.
        if (mCamera != null) {
            return;
        }
        try {
            // Stays 0 when no camera faces front, so the first camera is used; with cameras [back,
            // front] the loop picks id 1.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            mCamera = Camera.open(id);
            Camera.Parameters parameters = mCamera.getParameters();
            // Every device gets a fixed 640x480 preview; an exception from setParameters lands in
            // the catch below.
            parameters.setPreviewSize(640, 480);
            mCamera.setParameters(parameters);
            if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                    && surfaceView.getHolder().getSurface().isValid()) {
                mCamera.setPreviewDisplay(surfaceView.getHolder());
            } else {
                mCamera.setPreviewTexture(texture);
            }
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure from open to startPreview releases the camera and clears mCamera, so the
            // next onResume tries from scratch.
            LogUtils.loge(TAG, "camera failed: " + e);
            releaseCamera();
        }
    }

    @Override
    public void onPause() {
        LogUtils.loge(TAG, "[CameraOverlapFragment.onPause]");
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame reaches it during
            // teardown.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                LogUtils.loge(TAG, "preview display failed: " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
