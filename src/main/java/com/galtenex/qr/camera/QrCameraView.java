/*
 * Extends OpenCV's JavaCameraView so that camera preview bytes are copied into the frame chain on
 * the thread behind dealHandler, and adds zoom, torch and focus control. onPreviewFrame picks a
 * path. In full-screen mode it goes to onPreViewFrameDebug; otherwise it goes to
 * onPreViewFrameResult, unless isDeal is set, in which case the current frame is only released and
 * the consumer woken. Each path wraps the bytes in a MyArrayDeal and cancels the previous one. It
 * then posts the new one at the front of the handler queue. The runnable fills mFrameChain, sets
 * mCameraFrameReady and notifies threads waiting on this view's monitor.
 */
package com.galtenex.qr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;

import app.strings.NativeHelper;

public class QrCameraView extends JavaCameraView {

	public Handler getDealHandler() {
		return dealHandler;
	}

	public void setDealHandler(Handler dealHandler) {
		this.dealHandler = dealHandler;
	}


	/**
	 * Must be set through setDealHandler before preview frames arrive, since both frame paths post
	 * to it directly; onPreViewFrameResult sets it to null once isStopThread() reports true.
	 */
	private Handler dealHandler;
	/**
	 * Static count of frame runnables posted but not yet run, shared by every instance; it is
	 * raised under the class lock for each non-empty frame and lowered when a runnable runs. At 17
	 * or more, the queue and counters are reset to 0.
	 */
	public static long handleRunnableCount = 0;

	/**
	 * When true outside full-screen mode, frames are not copied; the current chain Mat is released
	 * and the waiting consumer is woken.
	 */
	public boolean isDeal = false;

	/**
	 * Read by initializeCamera: when true and the camera reports flash modes, the torch is
	 * switched on at start.
	 */
	public static boolean isFash = true;

	/**
	 * The newest frame runnable; each new frame clears the previous one's isRun so that, if still
	 * queued, it does nothing.
	 */
	MyArrayDeal run = null;

	public Object object = new Object();

	public QrCameraView(Context context, int cameraId) {
		super(context, cameraId);

	}

	public QrCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * run() calls dealData only while isRun is still true, which lets a newer frame cancel an
	 * older one that has not run yet.
	 */
	abstract class MyArrayDeal implements Runnable {
		public MyArrayDeal(byte[] frame) {
			this.frame = frame;
		}

		byte[] frame;

		boolean isRun = true;

		abstract void dealData();

		@Override
		public void run() {
			if (isRun)
				dealData();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (switchState.isFullScreen()) {
			logDebugInfo("------------onPreViewFrameDebug--------------");
			onPreViewFrameDebug(data, camera);
		} else {
			if(!isDeal){
				logDebugInfo("------------onPreViewFrameResult--------------");
				onPreViewFrameResult(data, camera);
			}else{

				// The release and the ready flag are set under the view monitor, together with the
				// notify that wakes the thread waiting on this view.
				synchronized (this) {
					if(mFrameChain!=null){
						mFrameChain[mChainIdx].release();
					}
					mCameraFrameReady = true;
					notify();
				}
				// Hands mBuffer back to the camera so the next preview frame can be written into
				// it.
				if (mCamera != null) {
					mCamera.addCallbackBuffer(mBuffer);
				}

			}
		}
	}


	private void onPreViewFrameResult(byte[] data, Camera camera) {
		// Checked before the new frame is counted: once 17 or more are pending, the thread-control
		// count, the queue and the counter all go back to 0.
		if (handleRunnableCount > 16) {
			getThreadControls().setCount(0);
			dealHandler.removeCallbacksAndMessages(null);
			handleRunnableCount = 0;
		}
		if (data == null)
			return;
		if (data.length > 0)
			synchronized (QrCameraView.class) {
				handleRunnableCount += 1;
			}
		try {
			if (run != null) {
				run.isRun = false;

			}
			run = new MyArrayDeal(data) {

				@Override
				void dealData() {
					if (frame == null)
						return;
					// An overflowed counter makes the frame return without decrementing, leaving
					// the reset to the next incoming frame.
					if(handleRunnableCount>16){
						return;
					}
					synchronized (QrCameraView.class) {
						handleRunnableCount -= 1;
					}
					// The thread-control count rises on each post and falls after each run; at 2
					// or more the queue and counters are reset before this frame is copied.
					if (getThreadControls().getCount() >=1+1) {
						getThreadControls().setCount(0);
						handleRunnableCount = 0;
						dealHandler.removeCallbacksAndMessages(null);
					}


					// Copy and conversion run under the view monitor, the same lock onPreviewFrame
					// and drawBefore use, so the consumer sees a complete Mat when notified.
					synchronized (QrCameraView.this) {

						long start=System.currentTimeMillis();
						mFrameChain[mChainIdx].put(0, 0, frame);
						mCameraFrame[mChainIdx].bool = false;
						mCameraFrame[mChainIdx].setRgba(mFrameChain[mChainIdx]);
						logDebugInfo(NativeHelper.getString(647)+(System.currentTimeMillis()-start));

						mCameraFrameReady = true;
						QrCameraView.this.notify();

					}

					// reduceCount is reached only after handlerInitLatch has opened.
					try {
						handlerInitLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getThreadControls().reduceCount();
				}
			};
			if (data.length > 0) {
				// While stopping, the queue is cleared and the handler dropped; the frame is not
				// posted and the camera buffer is not handed back.
				if (isStopThread()) {
					dealHandler.removeCallbacksAndMessages(null);
					dealHandler = null;
					return;

				} else {
					// Posting at the front runs the newest frame before older queued ones.
					dealHandler.postAtFrontOfQueue(run);
				}
				// Pairs with reduceCount at the end of dealData.
				getThreadControls().addCount();

				if (mCamera != null) {
					mCamera.addCallbackBuffer(mBuffer);
				}
				logDebugInfo(NativeHelper.getString(2122)+handleRunnableCount);
				try {
					// Sleeps half of SLEEP_TIME on the camera callback thread and then waits on
					// the latch, which limits how fast frames are accepted.
					Thread.currentThread().sleep(SLEEP_TIME / 2);
					handlerInitLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				dealHandler.removeCallbacksAndMessages(null);
				handleRunnableCount = 0;
			}

		} catch (Exception e) {
			// Any Exception or Error, such as running out of memory, is printed and followed by a
			// garbage-collection request; the frame is dropped.
			e.printStackTrace();
			System.gc();
		} catch (Error e) {
			e.printStackTrace();
			System.gc();

		}
	}

	/**
	 * Same flow as onPreViewFrameResult, except that there is no stop check and no sleep, and the
	 * overflow reset runs just before posting.
	 */
	public void onPreViewFrameDebug(byte[] data, Camera camera) {
		if (data.length > 0) {
			synchronized (QrCameraView.class) {
				handleRunnableCount += 1;
			}
		}

		try {
			if (run != null) {
				run.isRun = false;

			}
			run = new MyArrayDeal(data) {
				@Override
				void dealData() {
					synchronized (QrCameraView.class) {
						handleRunnableCount -= 1;
					}
					logDebugInfo(NativeHelper.getString(652) + frame.length + ":" + System.currentTimeMillis());
					// Zero-length frames return after the decrement and before any thread-count
					// change.
					if (frame.length <= 0)
						return;

					if (getThreadControls().getCount() >= 1+1) {
						getThreadControls().setCount(0);
						handleRunnableCount = 0;
						dealHandler.removeCallbacksAndMessages(null);
					}
					synchronized (QrCameraView.this) {
						mFrameChain[mChainIdx].put(0, 0, frame);
						long start = System.currentTimeMillis();
						mCameraFrame[mChainIdx].setRgba(mFrameChain[mChainIdx]);
						logDebugInfo("--setRgba cast time--" + (System.currentTimeMillis() - start));
						mCameraFrameReady = true;
						QrCameraView.this.notify();
					}
					try {
						handlerInitLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getThreadControls().reduceCount();
				}
			};

			if (data.length > 0) {
				// For example, a counter of 17 is reset to 0 and this frame is still posted into
				// the emptied queue.
				if (handleRunnableCount > 16) {
					getThreadControls().setCount(0);
					dealHandler.removeCallbacksAndMessages(null);
					handleRunnableCount = 0;
				}
				dealHandler.postAtFrontOfQueue(run);
				getThreadControls().addCount();
				if (mCamera != null) {
					mCamera.addCallbackBuffer(mBuffer);
				}
				logDebugInfo("-- onPreviewFrame no deal--" + handleRunnableCount);
			} else {
				dealHandler.removeCallbacksAndMessages(null);
				handleRunnableCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		} catch (Error e) {
			e.printStackTrace();
			System.gc();
		}
	}

	/**
	 * Synchronized so that delivery holds the same monitor as the frame copies.
	 */
	@Override
	protected synchronized void deliverAndDrawFrame(CvCameraViewFrame frame) {
		super.deliverAndDrawFrame(frame);
	}


	/**
	 * Runs the parent's drawing setup, then wakes one thread waiting on this view's monitor.
	 */
	@Override
	public void drawBefore() {
		synchronized (this) {
			super.drawBefore();
			notify();
		}
	}

	@Override
	public void recycleImage() {
	}

	/**
	 * Returns the input unrotated; it only sets maxValue and records the canvas bounds, for
	 * example 1080x1920 gives canvasMin 1080 and canvasMax 1920.
	 */
	@Override
	public synchronized Mat rotateImage(Mat mat, Mat out, double angle, Canvas canvas) {
		maxValue=250;
		canvasMin = Math.min(canvasWidth, canvasHeight);
		canvasMax = Math.max(canvasWidth, canvasHeight);
		return mat;

	}

	abstract class ImageRunnable implements Runnable {
		Mat mat;

		public ImageRunnable(Mat mat) {
			this.mat = mat;
		}
	}

	/**
	 * Holds the view and a frame for a drawing task that subclasses implement.
	 */
	public abstract class MyDraw implements Runnable {

		public MyDraw(QrCameraView qr, CvCameraViewFrame frame) {
			this.qr = qr;
			this.frame = frame;

		}

		QrCameraView qr = null;
		CvCameraViewFrame frame = null;
	}

	/**
	 * canvas 绘制在屏幕上
	 *
	 * @param canvas
	 */
	@Override
	public void drawfinalBitmap(Canvas canvas) {
		// Only with isRotate90 does the parent draw the frame; otherwise the canvas is cleared to
		// transparent.
		if (isRotate90) {
			super.drawfinalBitmap(canvas);
			return;
		} else {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			return;
		}
	}

	public void cleanMat() {
	}

	public void drawLine(Mat source) {
	}

	@Override
	public Mat cut(Mat source, Canvas canvas) {
		// Returns the source uncropped; the canvas is not used.
		return source;
	}

	public boolean inFocus() {
		return inFocus;
	}

	/**
	 * Guards against overlapping autoFocus calls; it stays true until the focus callback runs or
	 * an exception is caught.
	 */
	private boolean autoFocusInProgress = false;
	private boolean inFocus = false;

	/**
	 * Switches to FOCUS_MODE_AUTO and starts one focus cycle; the callback cancels the cycle on
	 * success and then sets the mode NativeHelper returns, if the camera supports it.
	 */
	public void autoFocus() {

		if (autoFocusInProgress) {
			return;
		}
		try {
			autoFocusInProgress = true;
			if(mCamera==null||mCamera.getParameters()==null){
				autoFocusInProgress = false;
				return;
			}
			Camera.Parameters parameters =mCamera.getParameters();
			if (parameters != null) {
				if (parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					mCamera.setParameters(parameters);
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							String mode = NativeHelper.getString(651);
							try {
								if (success && mCamera != null) {
									mCamera.cancelAutoFocus();
								}
								if (mCamera != null && mCamera.getParameters() != null) {
									Camera.Parameters parameters = mCamera.getParameters();
									if (parameters.getSupportedFocusModes().contains(mode)) {
										parameters.setFocusMode(mode);
										mCamera.setParameters(parameters);
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							// Cleared even when restoring the mode failed, so the next autoFocus
							// call can proceed.
							autoFocusInProgress = false;
						}

					});
				}
			}

		} catch (Exception e) {
			autoFocusInProgress = false;
			e.printStackTrace();
		}
	}

	/**
	 * Force default zoom times
	 */
	int ratiosSize = 200;

	@Override
	protected boolean initializeCamera(int width, int height) {
		// On failure, the parent's result is returned before any parameter is touched.
		boolean done = super.initializeCamera(width, height);
		if (!done)
			return done;
			Camera.Parameters parameters = mCamera.getParameters();
		// Zoom, torch and continuous focus are staged on one Parameters object and applied by a
		// single setParameters call.
		if (parameters.isZoomSupported())
			enableZoom(parameters, ratiosSize);
		if (parameters.getSupportedFlashModes() != null) {
			if (isFash)
				enableFlash(parameters);
		}
		enableFocus(parameters);
		mCamera.setParameters(parameters);
		return done;

	}

	@Override
	protected void disconnectCamera() {
		super.disconnectCamera();
		// The torch is turned off after the parent has disconnected; errors are printed, not
		// thrown.
		closeFlash();
	}

	/**
	 * Picks the first zoom index whose ratio is at least the target; with ratios [100,150,200,250]
	 * and 200 it sets index 2, and if none is high enough the zoom is left unchanged.
	 */
	protected void enableZoom(Camera.Parameters param, int ratios) {
		List<Integer> list = param.getZoomRatios();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) >= ratios) {
				param.setZoom(i);
				break;
			}
		}
	}

	protected void enableFlash(Camera.Parameters param) {
		if (param.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}
	}

	protected void enableFocus(Camera.Parameters param) {
		if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

	}

	/**
	 * Force default zoom times
	 *
	 */
	public void setForceZoom(int ratios) {
		logDebugInfo("mCamera.getParameters() setZoom begin");
		ratiosSize = ratios;
	}

	/**
	 * Re-entry guard for setZoom, set while a call runs.
	 */
	boolean isSetZoom = false;

	public void setSetZoom(boolean isSetZoom) {
		this.isSetZoom = isSetZoom;
	}

	/**
	 * Stores the ratio, applies it through enableZoom in one setParameters call, and redraws the
	 * view.
	 */
	public void setZoom(int ratiosSize) {
		logDebugInfo("mCamera.getParameters() setZoom begin:" + isSetZoom);

		if (isSetZoom) {
			return;
		}
		isSetZoom = true;
		if(mCamera!=null&&mCamera.getParameters()!=null) {
			Camera.Parameters param = mCamera.getParameters();

			if (ratiosSize >= mCamera.getParameters().getMaxZoom()) {
				this.ratiosSize = mCamera.getParameters().getMaxZoom();
			}
			if (ratiosSize <= 10) {
				this.ratiosSize = 10;
			}

			this.ratiosSize = ratiosSize;
			logDebugInfo("mCamera.getParameters() setZoom call:" + ratiosSize + ":" + this.ratiosSize);
			try {
				if (param.isZoomSupported())
					enableZoom(param, this.ratiosSize);
				mCamera.setParameters(param);
				QrCameraView.this.invalidate();
				isSetZoom = false;
			} catch (Exception e) {
				isSetZoom = false;
				e.printStackTrace();
				logDebugInfo("mCamera.getParameters() setZoom begin" + e.getMessage());

			} catch (Error e) {
				e.printStackTrace();
				logDebugInfo("mCamera.getParameters() setZoom begin" + e.getMessage());
			}
		}else{
			isSetZoom = false;
		}
	}

	public int getRatioSize() {
		return ratiosSize;
	}

	/**
	 * Sets the torch when it is supported and always writes the parameters back, then redraws.
	 */
	public void openFlash() {

		if(mCamera!=null&&mCamera.getParameters()!=null) {
			Camera.Parameters param = mCamera.getParameters();
			if (param.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}
			mCamera.setParameters(param);
			QrCameraView.this.invalidate();
		}

	}

	public void closeFlash() {
		try {
			if(mCamera!=null&&mCamera.getParameters()!=null) {
				Camera.Parameters param = mCamera.getParameters();
				if (param.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
					param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				mCamera.setParameters(param);
				QrCameraView.this.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
