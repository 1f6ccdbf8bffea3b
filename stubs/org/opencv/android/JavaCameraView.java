/*
 * Stand-in for org.opencv.android.JavaCameraView of the OpenCV Android module (the app used a modified copy of
 * that module; it is not served). Written from its callers (QrCameraView extends it; FragileQRFrame sets its
 * statics): frames come from android.hardware.Camera as NV21, go through a two-slot frame chain to a worker
 * thread, which hands them to the listener and draws the returned Mat on the surface when there is one.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

	private static final String TAG = "JavaCameraView";

	private static final int MAGIC_TEXTURE_ID = 10;

	/** Side, in frame pixels, of the square cut from the centre of the frame. */
	public static int CUT_WIDTH = 500;

	/** Pause in ms between frames; the worker waits half of it after each frame. */
	public static int SLEEP_TIME = 30;

	/** Screen pixels per frame pixel of the last drawn frame. */
	public static float mScaleSceen = 1.0f;

	/** Whether the scanner zooms by itself. */
	public static boolean isAuto = false;

	protected Camera mCamera;
	protected byte[] mBuffer;
	protected Mat[] mFrameChain;
	protected int mChainIdx = 0;
	protected JavaCameraFrame[] mCameraFrame;
	protected boolean mCameraFrameReady = false;
	private volatile boolean mStopThread;
	private Thread mThread;
	private SurfaceTexture mSurfaceTexture;
	private final ThreadControls mThreadControls = new ThreadControls();

	/** Opens once the worker thread has started. */
	protected CountDownLatch handlerInitLatch = new CountDownLatch(1);

	/** Whether the frame is turned by 90 degrees to match the canvas. */
	protected boolean isRotate90 = false;
	/** Half the side of the square that cut() takes from the centre of the frame. */
	protected int maxValue;
	protected int canvasWidth;
	protected int canvasHeight;
	protected int canvasMin;
	protected int canvasMax;

	protected Bitmap mCacheBitmap;
	private Mat mRotated;
	private int mReportedWidth = -1;
	private int mReportedHeight = -1;

	public JavaCameraView(Context context, int cameraId) {
		super(context, cameraId);
	}

	public JavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Counts the frame jobs that are queued or running. */
	public static class ThreadControls {
		private int count = 0;

		public synchronized void addCount() {
			count++;
		}

		public synchronized void reduceCount() {
			if (count > 0) {
				count--;
			}
		}

		public synchronized int getCount() {
			return count;
		}

		public synchronized void setCount(int count) {
			this.count = count;
		}
	}

	/** A preview frame: NV21 data whose first height rows are the gray plane. */
	public class JavaCameraFrame implements CvCameraViewFrame {
		/** When set, setRgba converts to RGBA at once; otherwise rgba() converts when asked. */
		public boolean bool = true;

		private Mat mYuvFrameData;
		private final Mat mRgba = new Mat();
		private Mat mGray;
		private boolean mRgbaDone = false;
		private final int mWidth;
		private final int mHeight;
		private final int mFormat;

		public JavaCameraFrame(Mat yuv, int width, int height, int format) {
			mYuvFrameData = yuv;
			mWidth = width;
			mHeight = height;
			mFormat = format;
		}

		/** Takes new NV21 data for this frame. */
		public void setRgba(Mat yuv) {
			mYuvFrameData = yuv;
			mGray = null;
			mRgbaDone = false;
			if (bool && !yuv.empty()) {
				convert();
			}
		}

		private void convert() {
			Imgproc.cvtColor(mYuvFrameData, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
			mRgbaDone = true;
		}

		@Override
		public Mat gray() {
			if (mGray == null) {
				mGray = mYuvFrameData.submat(0, mHeight, 0, mWidth);
			}
			return mGray;
		}

		@Override
		public Mat rgba() {
			if (!mRgbaDone) {
				convert();
			}
			return mRgba;
		}

		@Override
		public boolean isSupport() {
			return mFormat == ImageFormat.NV21 && mYuvFrameData != null && !mYuvFrameData.empty();
		}

		public void release() {
			mRgba.release();
		}
	}

	private class CameraWorker implements Runnable {
		@Override
		public void run() {
			handlerInitLatch.countDown();
			do {
				boolean hasFrame = false;
				synchronized (JavaCameraView.this) {
					try {
						while (!mCameraFrameReady && !mStopThread) {
							JavaCameraView.this.wait();
						}
					} catch (InterruptedException e) {
						return;
					}
					if (mCameraFrameReady) {
						mChainIdx = 1 - mChainIdx;
						mCameraFrameReady = false;
						hasFrame = true;
					}
				}
				if (!mStopThread && hasFrame && !mFrameChain[1 - mChainIdx].empty()) {
					deliverAndDrawFrame(mCameraFrame[1 - mChainIdx]);
				}
				try {
					Thread.sleep(SLEEP_TIME / 2);
				} catch (InterruptedException e) {
					return;
				}
			} while (!mStopThread);
		}
	}

	public ThreadControls getThreadControls() {
		return mThreadControls;
	}

	/** The frame worker; after a stop, the last one (no longer alive). */
	public Thread getThread() {
		return mThread;
	}

	public boolean isStopThread() {
		return mStopThread;
	}

	public void logDebugInfo(String msg) {
		if (getDebug()) {
			Log.d(TAG, msg);
		}
	}

	@Override
	public void onPreviewFrame(byte[] frame, Camera camera) {
		synchronized (this) {
			mFrameChain[mChainIdx].put(0, 0, frame);
			mCameraFrame[mChainIdx].setRgba(mFrameChain[mChainIdx]);
			mCameraFrameReady = true;
			notify();
		}
		if (mCamera != null) {
			mCamera.addCallbackBuffer(mBuffer);
		}
	}

	protected boolean initializeCamera(int width, int height) {
		synchronized (this) {
			mCamera = null;
			try {
				mCamera = mCameraIndex == CAMERA_ID_ANY ? Camera.open() : Camera.open(mCameraIndex);
			} catch (RuntimeException e) {
				Log.e(TAG, "Camera could not be opened: " + e.getMessage());
			}
			if (mCamera == null) {
				return false;
			}
			try {
				Camera.Parameters params = mCamera.getParameters();
				Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(), width, height);
				if (size != null) {
					params.setPreviewSize(size.width, size.height);
				}
				params.setPreviewFormat(ImageFormat.NV21);
				mCamera.setParameters(params);

				params = mCamera.getParameters();
				mFrameWidth = params.getPreviewSize().width;
				mFrameHeight = params.getPreviewSize().height;
				int format = params.getPreviewFormat();

				mBuffer = new byte[mFrameWidth * mFrameHeight * ImageFormat.getBitsPerPixel(format) / 8];
				mCamera.addCallbackBuffer(mBuffer);
				mCamera.setPreviewCallbackWithBuffer(this);

				mFrameChain = new Mat[2];
				mCameraFrame = new JavaCameraFrame[2];
				for (int i = 0; i < 2; i++) {
					mFrameChain[i] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
					mCameraFrame[i] = new JavaCameraFrame(mFrameChain[i], mFrameWidth, mFrameHeight, format);
				}

				// The preview goes to a texture, so the surface stays free for drawing the frames.
				mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
				mCamera.setPreviewTexture(mSurfaceTexture);
				mCamera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "Camera preview could not be set: " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/** The largest size that fits the view (taken landscape, as the camera delivers it), else the smallest. */
	private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		int maxW = width > 0 && height > 0 ? Math.max(width, height) : Integer.MAX_VALUE;
		int maxH = width > 0 && height > 0 ? Math.min(width, height) : Integer.MAX_VALUE;
		Camera.Size best = null;
		Camera.Size smallest = sizes.get(0);
		for (Camera.Size s : sizes) {
			if (s.width * s.height < smallest.width * smallest.height) {
				smallest = s;
			}
			if (s.width <= maxW && s.height <= maxH && (best == null || s.width * s.height > best.width * best.height)) {
				best = s;
			}
		}
		return best != null ? best : smallest;
	}

	protected void releaseCamera() {
		synchronized (this) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			}
			mCamera = null;
			if (mFrameChain != null) {
				mFrameChain[0].release();
				mFrameChain[1].release();
			}
			if (mCameraFrame != null) {
				mCameraFrame[0].release();
				mCameraFrame[1].release();
			}
			if (mSurfaceTexture != null) {
				mSurfaceTexture.release();
				mSurfaceTexture = null;
			}
		}
	}

	@Override
	protected boolean connectCamera(int width, int height) {
		if (!initializeCamera(width, height)) {
			return false;
		}
		mCameraFrameReady = false;
		mStopThread = false;
		mThread = new Thread(new CameraWorker(), "CameraWorker");
		mThread.start();
		return true;
	}

	@Override
	protected void disconnectCamera() {
		try {
			mStopThread = true;
			synchronized (this) {
				notify();
			}
			if (mThread != null && mThread != Thread.currentThread()) {
				mThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		releaseCamera();
		mCameraFrameReady = false;
	}

	@Override
	protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
		if (!switchState.isContinue()) {
			return;
		}
		Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
		if (modified == null || modified.empty()) {
			return;
		}
		if (getDebug() && mListener != null) {
			mListener.drawDebug(modified);
		}
		if (!mSurfaceExist) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
			drawBefore();
			if (mRotated == null) {
				mRotated = new Mat();
			}
			Mat rotated = rotateImage(modified, mRotated, isRotate90 ? 90 : 0, canvas);
			Mat cut = cut(rotated, canvas);
			mScaleSceen = Math.min(canvasWidth / (float) cut.cols(), canvasHeight / (float) cut.rows());
			if (mCacheBitmap == null || mCacheBitmap.getWidth() != cut.cols() || mCacheBitmap.getHeight() != cut.rows()) {
				if (mCacheBitmap != null) {
					mCacheBitmap.recycle();
				}
				mCacheBitmap = Bitmap.createBitmap(cut.cols(), cut.rows(), Bitmap.Config.ARGB_8888);
			}
			Utils.matToBitmap(cut, mCacheBitmap);
			drawfinalBitmap(canvas);
		} finally {
			recycleImage();
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Before a frame is drawn (canvasWidth/canvasHeight hold the canvas): turns the frame by 90 degrees when
	 * it and the canvas differ in orientation, and tells the listener when the sizes change.
	 */
	public void drawBefore() {
		isRotate90 = (canvasHeight > canvasWidth) != (mFrameHeight > mFrameWidth);
		if (mListener != null && (canvasWidth != mReportedWidth || canvasHeight != mReportedHeight)) {
			mReportedWidth = canvasWidth;
			mReportedHeight = canvasHeight;
			mListener.setFinalImageSize(mFrameWidth, mFrameHeight, canvasWidth, canvasHeight);
		}
	}

	/** Turns mat by angle (0, 90, 180 or 270 degrees clockwise) into out, and sets the canvas bounds and maxValue. */
	public Mat rotateImage(Mat mat, Mat out, double angle, Canvas canvas) {
		canvasMin = Math.min(canvasWidth, canvasHeight);
		canvasMax = Math.max(canvasWidth, canvasHeight);
		maxValue = Math.min(CUT_WIDTH, Math.min(mat.cols(), mat.rows())) / 2;
		if (angle == 0) {
			return mat;
		}
		int code = angle == 90 ? Core.ROTATE_90_CLOCKWISE : angle == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE;
		Core.rotate(mat, out, code);
		return out;
	}

	/** The square of side 2 * maxValue at the centre of source. */
	public Mat cut(Mat source, Canvas canvas) {
		int side = Math.min(2 * maxValue, Math.min(source.cols(), source.rows()));
		if (side <= 0) {
			return source;
		}
		int x = (source.cols() - side) / 2;
		int y = (source.rows() - side) / 2;
		return source.submat(y, y + side, x, x + side);
	}

	/** Paints the canvas (mScalar when isDrawColor, else clear) and draws the frame bitmap centred, scaled by mScaleSceen. */
	public void drawfinalBitmap(Canvas canvas) {
		if (isDrawColor) {
			canvas.drawColor(Color.argb((int) mScalar.val[3], (int) mScalar.val[0], (int) mScalar.val[1], (int) mScalar.val[2]));
		} else {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		if (mCacheBitmap == null) {
			return;
		}
		int w = (int) (mCacheBitmap.getWidth() * mScaleSceen);
		int h = (int) (mCacheBitmap.getHeight() * mScaleSceen);
		int left = (canvasWidth - w) / 2;
		int top = (canvasHeight - h) / 2;
		canvas.drawBitmap(mCacheBitmap, new Rect(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight()),
				new Rect(left, top, left + w, top + h), null);
	}

	/** Frees the rotated copy made for the frame just drawn. */
	public void recycleImage() {
		if (mRotated != null) {
			mRotated.release();
		}
	}
}
