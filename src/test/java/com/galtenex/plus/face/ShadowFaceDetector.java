package com.galtenex.plus.face;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the phone's face finder (a native library Robolectric lacks, so it finds
 * none): finds as many faces as a test puts before the camera, at most as many as asked for.
 * Registered in robolectric.properties.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    /** Faces in front of the camera. */
    public static int facesInView;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        return Math.min(facesInView, faces.length);
    }
}
