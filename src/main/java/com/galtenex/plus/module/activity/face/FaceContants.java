/*
 * Shared constants for face handling: one state code, intent-extra keys for face image data and
 * its type, width and height, and the names of the image formats.
 */
package com.galtenex.plus.module.activity.face;

public class FaceContants {
    public static final int FACE_STATE_VERIFY = 1;

    public static final String FACE_DATA = "FACE_DATA";

    public static final String IMAGE_TYPE = "IMAGE_TYPE";

    public static final String IMAGE_WIDTH = "IMAGE_WIDTH";

    public static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";

    public static final String TAG = "FaceContants";

    public static final String RGB = "RGB";

    public static final String YV12 = "YV12";

    public static final String BGR = "BGR";
}
