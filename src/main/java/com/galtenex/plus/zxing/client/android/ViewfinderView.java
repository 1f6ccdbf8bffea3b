/*
 * onDraw paints four mask bands around CameraManager's framing rectangle. It then draws either the
 * result bitmap scaled into the rectangle, or a 2-pixel white border and a red laser line. Only
 * the laser branch schedules another redraw of the rectangle 80 ms later, which is what animates
 * it. drawViewfinder and drawResultBitmap switch between the two modes by setting resultBitmap and
 * invalidating.
 */
package com.galtenex.plus.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galtenex.plus.zxing.client.android.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the framing rectangle and sweeps a
 * laser line inside it; once a code is read, the decoded image is shown in the rectangle instead.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 80L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int RESULT_COLOR = 0xB0000000;
    private static final int FRAME_COLOR = Color.WHITE;
    private static final int LASER_COLOR = Color.RED;
    private static final int LASER_STEPS = 25;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap resultBitmap;
    private int laserStep;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager cameraManager = CameraManager.get();
        // CameraManager.get is null until init runs; nothing is drawn then.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();

        // A darker mask is used while a result is shown.
        paint.setColor(resultBitmap != null ? RESULT_COLOR : MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (resultBitmap != null) {
            paint.setAlpha(0xFF);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            // Returning here skips postInvalidateDelayed, so the laser animation stops while a
            // result is shown.
            return;
        }

        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
        canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);

        paint.setColor(LASER_COLOR);
        laserStep = (laserStep + 1) % LASER_STEPS;
        int y = frame.top + frame.height() * laserStep / LASER_STEPS;
        canvas.drawRect(frame.left + 4, y - 1, frame.right - 4, y + 2, paint);

        // Only the framing rectangle is redrawn, because the mask outside it does not change
        // between frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * Back to the live viewfinder.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * Shows the image the code was read from.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }
}
