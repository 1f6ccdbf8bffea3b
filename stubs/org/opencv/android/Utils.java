/*
 * Stand-in for org.opencv.android.Utils of the OpenCV Android module (not served). Only matToBitmap is called:
 * it copies a Mat's pixels (8-bit gray, RGB or RGBA) into an android.graphics.Bitmap of the same size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

	public static void matToBitmap(Mat mat, Bitmap bmp) {
		if (mat == null || bmp == null) {
			throw new IllegalArgumentException("mat and bitmap must not be null");
		}
		int cols = mat.cols();
		int rows = mat.rows();
		// Size and depth mismatches throw IllegalArgumentException in this stub, whereas OpenCV's
		// own matToBitmap fails with a CvException raised by its native checks.
		if (cols != bmp.getWidth() || rows != bmp.getHeight()) {
			throw new IllegalArgumentException("Mat " + cols + "x" + rows + " and Bitmap " + bmp.getWidth() + "x"
					+ bmp.getHeight() + " differ in size");
		}
		if (CvType.depth(mat.type()) != CvType.CV_8U) {
			throw new IllegalArgumentException("Mat must be 8-bit, not " + CvType.typeToString(mat.type()));
		}
		Mat rgba = new Mat();
		switch (mat.channels()) {
			case 1:
				Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
				break;
			case 3:
				Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
				break;
			case 4:
				mat.copyTo(rgba);
				break;
			default:
				throw new IllegalArgumentException("Mat must have 1, 3 or 4 channels, not " + mat.channels());
		}
		byte[] bytes = new byte[cols * rows * 4];
		rgba.get(0, 0, bytes);
		rgba.release();
		int[] pixels = new int[cols * rows];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			pixels[i] = ((bytes[j + 3] & 0xff) << 24) | ((bytes[j] & 0xff) << 16) | ((bytes[j + 1] & 0xff) << 8)
					| (bytes[j + 2] & 0xff);
		}
		bmp.setPixels(pixels, 0, cols, 0, 0, cols, rows);
	}
}
