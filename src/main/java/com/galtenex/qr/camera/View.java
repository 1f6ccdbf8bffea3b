package com.galtenex.qr.camera;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class View {

	// 背景颜色
	private static final Scalar bg = new Scalar(128.0,128.0,128.0);

	/**
	 * The method paints everything outside the centred ROI grey and returns the rotated ROI. For a
	 * 640x480 frame and a 320x240 ROI, the top and bottom bands are 120 rows and the side bands
	 * are 160 columns. The ROI must fit inside the frame.
	 */
	public static Mat preProcess(Mat mRgba, int roiWidth, int roiHeight, int rotateCode) {
		int width = mRgba.width();
		int height = mRgba.height();

		// 扣图大小
		Rect roi;

		// 临时图片
		Mat sub;

		// 设置上矩形框大小
		roi = new Rect(0, 0, width, (height - roiHeight) / 2);
		sub = mRgba.submat(roi);
		sub.setTo(bg);
		// 设置下矩形框大小
		roi = new Rect(0, (height+ roiHeight) / 2, width, (height - roiHeight) / 2);
		sub = mRgba.submat(roi);
		sub.setTo(bg);
		// 设置左矩形框大小
		roi = new Rect(0, 0, (width - roiWidth) / 2, height);
		sub = mRgba.submat(roi);
		sub.setTo(bg);
		// 设置右矩形框大小
		roi = new Rect((width + roiWidth) / 2, 0, (width - roiWidth) / 2, height);
		sub = mRgba.submat(roi);
		sub.setTo(bg);

		roi = new Rect((width - roiWidth) / 2, (height - roiHeight) / 2, roiWidth, roiHeight);
		mRgba = mRgba.submat(roi);
		Core.rotate(mRgba, mRgba, rotateCode);
		return mRgba;
	}

	public static Mat postProcess(Mat mRgba, Mat tmp, int rotateCode) {
		Core.rotate(tmp, tmp, rotateCode);

		int frameHeight = mRgba.height();

		int verticalBorder = (frameHeight-tmp.height())/2;
		// The left border is half the spare width and the right border takes the rest, so the
		// width must be at least the width of tmp.
		int horizontalBorder = (mRgba.width()-tmp.width())/2;

		Core.copyMakeBorder(tmp, mRgba, verticalBorder, verticalBorder, horizontalBorder, mRgba.width()-horizontalBorder-tmp.width(), Core.BORDER_CONSTANT, bg);
		return mRgba;
	}
}
