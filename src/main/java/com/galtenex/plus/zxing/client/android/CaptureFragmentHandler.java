/*
 * Runs the scan as a loop between two threads. This main-thread handler asks CameraManager for one
 * preview frame, the frame is decoded on the decode thread's handler, and the result comes back
 * here as DECODE_SUCCEEDED or DECODE_FAILED. A failure asks for the next frame only while state is
 * PREVIEW. A success sets SUCCESS, so no frames are requested until restart_preview. Auto-focus
 * runs as a separate loop of AUTO_FOCUS messages, also gated on PREVIEW, and quitSynchronously
 * sets DONE so both loops stop.
 */
package com.galtenex.plus.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galtenex.plus.R;
import com.galtenex.plus.module.fragment.tokeninfo.CaptureFragment;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.zxing.client.android.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Drives scanning for CaptureFragment on the main thread: preview frames are decoded one at a time
 * on a "decode" thread until a code is read, which goes to CaptureFragment.handleDecode with the
 * image it was read from. R.id.restart_preview starts scanning again after a result.
 */
public final class CaptureFragmentHandler extends Handler {

    public static final String TAG = "CaptureFragmentHandler";
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int AUTO_FOCUS = 4;
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureFragment fragment;
    /**
     * Used only on the decode thread; decode resets it after every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * PREVIEW while frames are being requested, SUCCESS after a read (and before the first start),
     * DONE after quitSynchronously; restartPreviewAndDecode acts only from SUCCESS.
     */
    private State state;

    /**
     * @param decodeFormats formats to look for; null for all that zxing reads
     * @param characterSet  charset of the code's bytes, or null
     */
    public CaptureFragmentHandler(CaptureFragment fragment, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        // The main looper makes handleMessage and the fragment callbacks run on the UI thread,
        // whatever thread builds this handler.
        super(Looper.getMainLooper());
        LogUtils.loge(TAG, "[CaptureFragmentHandler.CaptureFragmentHandler]");
        this.fragment = fragment;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty vector leaves POSSIBLE_FORMATS out, so the reader tries every format it
        // supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        // The thread must be started before getLooper below, which waits until its looper exists.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // Starting from SUCCESS lets the guard in restartPreviewAndDecode pass, which starts the
        // first round.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == AUTO_FOCUS) {
            // keeps focusing while scanning
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            }
        } else if (message.what == DECODE_SUCCEEDED) {
            // Leaving PREVIEW ends both loops: a late DECODE_FAILED or AUTO_FOCUS now requests
            // nothing more.
            state = State.SUCCESS;
            Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
            fragment.handleDecode((Result) message.obj, barcode);
        } else if (message.what == DECODE_FAILED) {
            if (state == State.PREVIEW) {
                CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            }
        }
    }

    public void quitSynchronously() {
        LogUtils.loge(TAG, "[CaptureFragmentHandler.quitSynchronously]");
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a frame that is still being decoded; the removals below
            // then drop anything it posted.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(AUTO_FOCUS);
    }

    private void restartPreviewAndDecode() {
        // Without this guard, a second restart while scanning would start a second auto-focus loop
        // and a second frame request.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            fragment.drawViewfinder();
        }
    }

    /**
     * Runs on the decode thread.
     */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs on failure too, so state kept by decodeWithState never carries over to the next
            // frame.
            reader.reset();
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        Message message = obtainMessage(DECODE_SUCCEEDED, result);
        Bundle bundle = new Bundle();
        // The bitmap is built only for a successful read, so failed frames cost no image
        // conversion.
        bundle.putParcelable(BARCODE_BITMAP, toBitmap(source));
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * A mutable grey image of the decoded area, in the coordinates of the result points.
     */
    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] luminance = source.getMatrix();
        // getMatrix gives the cropped area row by row, width times height bytes, so index i maps
        // straight to pixel i.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Java bytes are signed, so the mask is needed: byte -1 becomes 255, not -1.
            int grey = luminance[i] & 0xFF;
            // Multiplying by 0x010101 copies grey into red, green and blue; for example 0x80 gives
            // opaque 0xFF808080.
            pixels[i] = 0xFF000000 | (grey * 0x00010101);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
