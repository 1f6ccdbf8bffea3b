// Stand-in for the token server the app talks to (the real server cannot be had): it shows its QR
// texts as pictures, as a server's web page would. Renders any text as a QR code with zxing, as an
// image, as ARGB pixels (for a Bitmap) or as an NV21 camera preview frame (Y plane, then the
// interleaved VU plane at neutral 128) that a test can hand to the shadow camera.
package com.galtenex.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

public final class QrCodes {

    private QrCodes() {
    }

    /** The QR code of text, centred in a w x h matrix with a quiet zone (true = dark module). */
    public static BitMatrix matrix(String text, int w, int h) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 4);
        try {
            return new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot encode as QR: " + e, e);
        }
    }

    /** ARGB pixels, row by row (Bitmap.createBitmap(pixels, w, h, ARGB_8888)). */
    public static int[] pixels(String text, int w, int h) {
        BitMatrix m = matrix(text, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return out;
    }

    public static BufferedImage image(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels(text, w, h), 0, w);
        return img;
    }

    /** An NV21 frame (w * h * 3 / 2 bytes) showing the QR code of text; 640 x 480 for the preview. */
    public static byte[] nv21(String text, int w, int h) {
        BitMatrix m = matrix(text, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        for (int i = w * h; i < out.length; i++) {
            out[i] = (byte) 128;
        }
        return out;
    }

    /**
     * The same frame with the phone held upside down (the Y plane read backwards; the VU plane is
     * neutral). zxing misses some codes whose data holds finder-like patterns; turned, it reads them.
     */
    public static byte[] upsideDown(byte[] nv21, int w, int h) {
        byte[] out = nv21.clone();
        for (int i = 0; i < w * h; i++) {
            out[i] = nv21[w * h - 1 - i];
        }
        return out;
    }
}
