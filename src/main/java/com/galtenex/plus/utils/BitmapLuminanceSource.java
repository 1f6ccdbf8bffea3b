/*
 * Adapts an Android Bitmap to a ZXing luminance source by copying one byte per pixel into a
 * row-major array that getMatrix and getRow read.
 */
package com.galtenex.plus.utils;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

import app.strings.NativeHelper;

public class BitmapLuminanceSource extends LuminanceSource {

	public static final String TAG = "BitmapLuminanceSo";

	private byte mBitmapPixels[];

	public BitmapLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());

		// 首先，要取得该图片的像素数组内容
		int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
		this.mBitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());

		// 将int数组转换为byte数组，也就是取像素值中蓝色值部分作为辨析内容
		for (int i = 0; i < data.length; i++) {
			// The cast keeps the low 8 bits of the ARGB int, which is blue; for example 0xFF336699
			// becomes 0x99.
			this.mBitmapPixels[i] = (byte) data[i];
		}
	}

	@Override
	public byte[] getMatrix() {
		LogUtils.loge(NativeHelper.a(675), "[BitmapLuminanceSource.getMatrix]");
		return mBitmapPixels;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		// 这里要得到指定行的像素数据
        LogUtils.loge(TAG, "[BitmapLuminanceSource.getRow]");
		// Row y starts at offset y*width; row must already hold at least width bytes, because no
		// array is allocated here.
		System.arraycopy(mBitmapPixels, y * getWidth(), row, 0, getWidth());
		return row;
	}
}
