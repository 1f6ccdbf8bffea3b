package com.galtenex.plus.face;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Test-side stand-in for the phone's JPEG encoder, which Robolectric lacks (compressToJpeg is native
 * there and writes nothing): turns the NV21 frame's pixels in the rectangle into RGB and writes
 * them as a JPEG. Registered in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws Exception {
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int l = yuv[y * w + x] & 0xff;
                int vu = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int r = clamp(l + 1.402 * v);
                int g = clamp(l - 0.344 * u - 0.714 * v);
                int b = clamp(l + 1.772 * u);
                img.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        return ImageIO.write(img, "jpg", stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
