package com.galtenex.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.galtenex.server.QrCodes;
import com.galtenex.server.TokenServer;

import org.opencv.android.JavaCameraView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A QR code held before a scanner's camera (Robolectric's camera shadow) as a person does: RunApp
 * and the job tests show the app's scanners the token server's codes through it.
 */
public final class QrCamera {

    private QrCamera() {
    }

    /** The camera the screen's camera view has open, or null. */
    public static Camera of(Activity screen) {
        JavaCameraView view = Screens.first(screen.getWindow().getDecorView(), JavaCameraView.class);
        return view == null ? null : ReflectionHelpers.getField(view, "mCamera");
    }

    /**
     * Shows the camera the QR code of text, frame after frame, until the scanner finishes (at most
     * seconds). Every other frame shows the code upside down, as a hand turns the phone: zxing
     * misses some upright codes whose data holds finder-like patterns.
     */
    public static void show(Activity scanner, Camera camera, String text, int seconds) throws InterruptedException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = TokenServer.qrImageNv21(text, size.width, size.height);
        byte[][] frames = {frame, QrCodes.upsideDown(frame, size.width, size.height)};
        for (int i = 0; i < seconds * 20 && !scanner.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frames[i % 2].clone());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
