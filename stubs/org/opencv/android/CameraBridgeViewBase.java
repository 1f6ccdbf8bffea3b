/*
 * Stand-in for org.opencv.android.CameraBridgeViewBase of the OpenCV Android module (the app used a modified
 * copy of that module; it is not served). Written from its callers (QrCameraView, FragileQRFrame,
 * SecureQRDebugger): a SurfaceView that starts the camera on enableView() and stops it on disableView(), the
 * frame and listener types, and the shared switches the scanner sets.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraBridge";

	public static final int CAMERA_ID_ANY = -1;

	// The app's own load of the OpenCV native library (System.loadLibrary("opencv_java3")) has no such
	// library here; the served OpenCV jar loads its natives instead, before the scanner makes its first Mat.
	static {
		OpenCVLoader.initDebug();
	}

	/** Colour (R, G, B, A) painted around the drawn frame when isDrawColor is set. */
	public static Scalar mScalar = new Scalar(0, 0, 0, 255);

	public static boolean isDrawColor = false;

	public static final SwitchState switchState = new SwitchState();

	private static boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static boolean getDebug() {
		return debug;
	}

	/**
	 * Scanner modes: full screen (the whole colour frame goes to the listener) or the cut window (gray only),
	 * and whether frames keep going to the listener.
	 */
	public static class SwitchState {
		private volatile boolean fullScreen = false;
		private volatile boolean mContinue = true;

		public boolean isFullScreen() {
			return fullScreen;
		}

		public void setFullScreen(boolean fullScreen) {
			this.fullScreen = fullScreen;
		}

		public boolean isContinue() {
			return mContinue;
		}

		public void setContinue(boolean isContinue) {
			mContinue = isContinue;
		}
	}

	/** One camera frame as the listener gets it. */
	public interface CvCameraViewFrame {
		Mat rgba();

		Mat gray();

		/** False when the camera delivers a preview format the frame cannot convert. */
		boolean isSupport();
	}

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		/** Returns the Mat to draw, or null to draw nothing. */
		Mat onCameraFrame(CvCameraViewFrame inputFrame);

		/** Called with the Mat about to be drawn while debugging is on. */
		void drawDebug(Mat mat);

		/** Called when the frame size or the canvas size it is drawn on changes. */
		void setFinalImageSize(int frameWidth, int frameHeight, int canvasWidth, int canvasHeight);
	}

	protected int mFrameWidth;
	protected int mFrameHeight;
	protected int mCameraIndex = CAMERA_ID_ANY;
	protected CvCameraViewListener2 mListener;
	protected volatile boolean mSurfaceExist = false;
	private boolean mEnabled = false;
	private boolean mCameraStarted = false;
	private final Object mSyncObject = new Object();

	public CameraBridgeViewBase(Context context, int cameraId) {
		super(context);
		mCameraIndex = cameraId;
		getHolder().addCallback(this);
	}

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	public void enableView() {
		synchronized (mSyncObject) {
			mEnabled = true;
			checkCurrentState();
		}
	}

	public void disableView() {
		synchronized (mSyncObject) {
			mEnabled = false;
			checkCurrentState();
		}
	}

	/** The camera runs while the view is enabled; the surface is only needed for drawing. */
	private void checkCurrentState() {
		if (mEnabled && !mCameraStarted) {
			mCameraStarted = connectCamera(getWidth(), getHeight());
			if (!mCameraStarted) {
				Log.e(TAG, "Camera could not be started");
			} else if (mListener != null) {
				mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
			}
		} else if (!mEnabled && mCameraStarted) {
			mCameraStarted = false;
			disconnectCamera();
			if (mListener != null) {
				mListener.onCameraViewStopped();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceExist = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceExist = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceExist = false;
	}

	/** Opens the camera for a view of about width x height and starts delivering frames. */
	protected abstract boolean connectCamera(int width, int height);

	protected abstract void disconnectCamera();

	/** Hands the frame to the listener and draws what it returns. */
	protected abstract void deliverAndDrawFrame(CvCameraViewFrame frame);
}
