/*
 * Finds the first back-facing or front-facing camera ID with the legacy android.hardware.Camera
 * API and estimates a camera's largest picture resolution in units of 10,000 pixels. One pixel
 * estimate opens the camera from an ID and releases it afterwards. The other reads supported sizes
 * from Parameters the caller already holds. Both reduce the sizes to their largest height and
 * largest width through getMaxNumber.
 */
package com.galtenex.qr.utli;

import android.hardware.Camera;

import java.util.List;

import app.strings.NativeHelper;

/**
 * 摄像头工具类
 *
 */

public class CameraUtils {

    /**
     * 0 and 1 equal the values Camera.CameraInfo.facing uses for back and front, which the ID
     * searches compare against.
     */
    public final static int CAMERA_FACING_BACK = 0;

    /**
     * 前盖摄像头ID
     */
    public final static int CAMERA_FACING_FRONT = 1;

    /**
     * 没有摄像头
     */
    public final static int CAMERA_NONE = 2;

    /**
     * 获取后盖摄像头ID，没有后盖摄像头就反回CAMERA_NONE
     */
    public static int HasBackCamera() {
        // Returns the lowest matching ID. One CameraInfo object is reused and overwritten for each
        // camera.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == CAMERA_FACING_BACK) {
                return cameraId;
            }
        }
        return CAMERA_NONE;
    }

    /**
     * 获取前盖摄像头ID，没有前盖摄像头就反回CAMERA_NONE
     */
    public static int HasFrontCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == CAMERA_FACING_FRONT) {
                return cameraId;
            }
        }
        return CAMERA_NONE;
    }

    /**
     * 获取摄像头最大的像素值，返回的值为：宽*高/10000
     */
    public static int getCameraPixels(int cameraId) {
        // CAMERA_NONE returns 0 at once, so the result of an ID search can be passed straight in
        // without opening a camera.
        if (cameraId == CAMERA_NONE) {
            return 0;
        }
        int[] h = null;
        int[] w = null;

        // Camera.open throws RuntimeException if the camera cannot be opened. Once it is open, the
        // finally block releases it on every path, including the returns inside try.
        Camera camera = Camera.open(cameraId);
        try {
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(NativeHelper.getString(2111), 1);
        List<Camera.Size> pictureSize = parameters.getSupportedPictureSizes();
        if (pictureSize != null) {
            h = new int[pictureSize.size()];
            w = new int[pictureSize.size()];
            for (int i = 0; i < pictureSize.size(); i++) {
                Camera.Size size = pictureSize.get(i);
                h[i] = size.height;
                w[i] = size.width;
            }

            // Largest height and largest width are taken separately, so they may come from
            // different sizes. Example: sizes 4000x3000 and 1920x1080 give 3000*4000/10000 = 1200,
            // and integer division drops any remainder.
            return (getMaxNumber(h) * getMaxNumber(w)) / 10000;
        }
        return 0;
        } finally {
            camera.release();
        }
    }

    /**
     * 获取摄像头最大的像素值，返回的值为：宽*高/10000
     */
    public static int getCameraPixels(Camera.Parameters parameters) {
        int[] h = null;
        int[] w = null;
        // Opens nothing and works on the caller's Parameters, so the caller keeps ownership of its
        // camera.
        List<Camera.Size> pictureSize = parameters.getSupportedPictureSizes();
        if (pictureSize != null) {
            h = new int[pictureSize.size()];
            w = new int[pictureSize.size()];
            for (int i = 0; i < pictureSize.size(); i++) {
                Camera.Size size = pictureSize.get(i);
                h[i] = size.height;
                w[i] = size.width;
            }

            return (getMaxNumber(h) * getMaxNumber(w)) / 10000;
        }
        return 0;
    }

    /**
     * 最大值
     */
    public static int getMaxNumber(int[] array) {
        // The array must hold at least one element: array[0] throws ArrayIndexOutOfBoundsException
        // when it is empty, which an empty supported-size list produces.
        int maxNumber = array[0];
        for (int i = 0; i < array.length; i++) {
            if (maxNumber < array[i]) {
                maxNumber = array[i];
            }
        }
        return maxNumber;
    }
}
