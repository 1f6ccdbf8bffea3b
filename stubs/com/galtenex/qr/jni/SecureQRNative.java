/*
 * Stand-in for the secure-QR native library (libsecure_qr.so, loaded by FragileQRFrame.initSO) that
 * implements the native methods of com.galtenex.qr.jni.SecureQR; the library cannot be had. Written from
 * the callers (FragileQRFrame, VerificationResult): it reads the grey camera picture the scanner hands over
 * (an OpenCV Mat address), finds and decodes the QR code in it with zxing and answers in the JSON that
 * VerificationResult parses. The fragile watermark it cannot measure: those readings are 0 and "diff"
 * (watermark pattern) is empty. SecureQR keeps its native declarations; under Robolectric a shadow of
 * SecureQR hands its calls on to this class.
 */
package com.galtenex.qr.jni;

import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import org.json.JSONObject;
import org.opencv.core.Mat;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

import app.strings.NativeHelper;

public final class SecureQRNative {

    /** Result code of a picture in which no QR code was found (FragileQRFrame: 1 = no text). */
    private static final int CODE_NO_QR = 1;

    private SecureQRNative() {
    }

    /** Nothing to set up: the decoder keeps no state between pictures. */
    public static void init() {
    }

    public static String verifyWatermark(long mat) {
        return verify(mat);
    }

    public static String verifyWatermarkSecond(long mat, int[] predata) {
        return verify(mat);
    }

    /** The watermark key and magic only serve the watermark check, which this stand-in cannot do. */
    public static void setWatermark(byte[] bWatermark) {
    }

    public static void setMagic(byte[] bMagic) {
    }

    /** Decodes the QR code in the 8-bit grey Mat at address mat. */
    private static String verify(long mat) {
        String text = "";
        int size = 0;
        try {
            byte[] grey;
            int w;
            int h;
            Mat frame = borrow(mat);
            try {
                Mat copy = frame.clone();
                w = copy.cols();
                h = copy.rows();
                grey = new byte[w * h];
                copy.get(0, 0, grey);
                copy.release();
            } finally {
                giveBack(frame);
            }
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BitMatrix image = new HybridBinarizer(new PlanarYUVLuminanceSource(grey, w, h, 0, 0, w, h, false))
                    .getBlackMatrix();
            DetectorResult found = new Detector(image).detect(hints);
            DecoderResult decoded = new Decoder().decode(found.getBits(), hints);
            text = decoded.getText();
            size = found.getBits().getWidth();
        } catch (Exception e) {
            text = "";
        }
        try {
            JSONObject r = new JSONObject();
            // VerificationResult reads the code under the app's hidden key; speak it as the app does.
            r.put(NativeHelper.getString(2501), "".equals(text) ? CODE_NO_QR : 0);
            r.put("text", text);
            r.put("size", size);
            r.put("resolution", 0);
            r.put("error", 0);
            r.put("stackError", 0);
            r.put("sharpness", 0);
            r.put("tiltX", 0);
            r.put("tiltY", 0);
            r.put("radius", 0);
            r.put("diff", "");
            r.put("value", 0);
            return r.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Java handle on a Mat the caller owns. */
    private static Mat borrow(long address) {
        return new Mat(address);
    }

    /** Detaches the handle, so that collecting it never frees the caller's Mat. */
    private static void giveBack(Mat handle) {
        try {
            Field f = Mat.class.getField("nativeObj");
            f.setAccessible(true);
            f.setLong(handle, 0L);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
