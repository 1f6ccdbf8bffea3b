/*
 * Runs a camera barcode scanner inside a fragment: once the preview surface exists, initCamera
 * opens the shared CameraManager driver and creates a CaptureFragmentHandler, which hands decoded
 * results back through handleDecode. handleDecode beeps and vibrates, broadcasts the decoded text
 * and a PNG of the barcode image within this app's package, and pops the fragment. Depending on
 * source, it then shows the result in the viewfinder or status panel and may send one of three
 * success broadcasts, chosen by comparing msg with resource strings. Camera and sound follow the
 * lifecycle: onResume opens the camera or waits for the surface and prepares the beep player,
 * while onPause stops the handler, closes the driver and releases the player.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.zxing.client.android.CaptureFragmentHandler;
import com.galtenex.plus.zxing.client.android.FinishListener;
import com.galtenex.plus.zxing.client.android.InactivityTimer;
import com.galtenex.plus.zxing.client.android.ViewfinderView;
import com.galtenex.plus.zxing.client.android.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.strings.NativeHelper;

public class CaptureFragment extends BaseFragment implements SurfaceHolder.Callback {
	/**
	 * Action names of the broadcasts sent from handleDecode's NONE branch; which one is sent
	 * depends on which resource string equals msg.
	 */
	public final static String ADDTOKEN_SCAN_SUCCESS = "com.galtenex.calnoro.ADDTOKEN_SCAN_SUCCESS";
	public final static String DUAL_CHANNEL_SUCCESS = "com.galtenex.calnoro.DUAL_CHANNEL_SUCCESS";

	public static final String SCAN_SUCCESS = "com.galtenex.calnoro.SCAN_SUCCESS";
    TextView mTextView;
    TextView mTitle;
	public static final String TAG = "CaptureFragment";
	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;
	private View capture_layoutView;
	/**
	 * Created in initCamera only while null, and set back to null in setUI and onPause, so
	 * getHandler can return null while the camera is closed.
	 */
	private CaptureFragmentHandler handler;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reads it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String returnUrlTemplate;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Starts true and is set false in onResume when the ringer is not in normal mode; no line in
	 * this class sets it back to true.
	 */
	private boolean playBeep = true;
	/**
	 * Set in handleDecode and cleared by resetStatusView; onKeyDown treats a non-null value as a
	 * result currently on screen.
	 */
	private Result lastResult;
	private ViewfinderView viewfinderView;
	/**
	 * Compared in handleDecode with three resource strings to pick which success broadcast, if
	 * any, is sent.
	 */
	String msg = NativeHelper.getString(2195);
	/**
	 * Set to NONE on every onResume and assigned nowhere else here, so handleDecode's switch takes
	 * the NONE branch.
	 */
	private Source source;
	private NavigationBar mNavigationBar;
	/**
	 * Copied from the "mBool" argument in setUI and forwarded as an extra on the SCAN_SUCCESS and
	 * DUAL_CHANNEL_SUCCESS broadcasts.
	 */
	boolean mBool=false; 

	private enum Source {
		NATIVE_APP_INTENT,
		PRODUCT_SEARCH_LINK,
		ZXING_LINK,
		NONE
	}

	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
		LogUtils.loge(TAG, "[CaptureFragment.drawLine]");
		canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
	}

	public ViewfinderView getViewfinderView() {
		LogUtils.loge(TAG, "[CaptureFragment.getViewfinderView]");
		return viewfinderView;
	}

	public Handler getHandler() {
		LogUtils.loge(TAG, "[CaptureFragment.getHandler]");
		return handler;
	}

	@Override
	public void onStop() {
		LogUtils.loge(TAG, "[CaptureFragment.onStop]");
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[CaptureFragment.onCreateView]");
		// The inflated view is kept across onCreateView calls; removing it from its previous
		// parent first lets the same view be returned again, since Android refuses to add a view
		// that already has a parent.
		if (capture_layoutView == null) {
			capture_layoutView = inflater.inflate(R.layout.is_fragment_capture,
					container, false);
		}
		ViewGroup parent = (ViewGroup) capture_layoutView.getParent();
		if (parent != null) {
			parent.removeView(capture_layoutView);
		}
		setHead(capture_layoutView);
		mContext = getActivity();
		setUI(capture_layoutView);
		return capture_layoutView;
	}

	private void setUI(final View view) {
		LogUtils.loge(TAG, "[CaptureFragment.setUI]");
		// CameraManager is a static singleton set up with the application context; initCamera and
		// onPause reach it later through CameraManager.get().
		CameraManager.init(getActivity().getApplication());
		viewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinder_view);
        mTextView= (TextView) view.findViewById(R.id.textId);
        mTitle=(TextView) view.findViewById(R.id.textId1);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle = getArguments();
            if (bundle != null && bundle.getBoolean("mBool")) {
                mBool = true;
            }
        }
		// Each new view starts with no decode handler, no result and no surface; an existing
		// InactivityTimer is shut down before it is replaced, so two never run at once.
		handler = null;
		lastResult = null;
		hasSurface = false;
		if (inactivityTimer != null) {
			inactivityTimer.shutdown();
		}
		inactivityTimer = new InactivityTimer(getActivity());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[CaptureFragment.onActivityCreated]");
		super.onActivityCreated(savedInstanceState);
	}

	void setHead(View v) {
		mNavigationBar = (NavigationBar) v.findViewById(R.id.navigation_layout);
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
		mNavigationBar.setBarTitle(mContext.getString(R.string.scan));
		NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				LogUtils.loge(NativeHelper.getString(1031), "[CaptureFragment.OnNavigationButtonClick]");
				// 0 is the left (back) button
				if (which == 0) {
					TokenFragmentActivity.popAllFragments();
				}
			}
		};
		mNavigationBar.getRightLayout().setVisibility(View.GONE);
		mNavigationBar.setNavigationBarListener(navigationBarListener);
	}

	@Override
	public void onResume() {
		LogUtils.loge(TAG, "[CaptureFragment.onResume]");
		super.onResume();
		resetStatusView();
		SurfaceView surfaceView = (SurfaceView) capture_layoutView.findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is what camera preview surfaces required on older Android
			// versions; newer versions set it automatically and ignore the call.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate ringer modes both turn the beep off; the vibration in
		// playBeepSoundAndVibrate still happens.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		source = Source.NONE;
		decodeFormats = null;
		characterSet = null;
		initBeepSound();
	}

	@Override
	public void onPause() {
		LogUtils.loge(TAG, "[CaptureFragment.onPause]");
		super.onPause(); // Be sure to call the super class.
		// The decode handler is stopped and dropped before the camera driver is closed, so
		// decoding ends before the camera it reads from goes away.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		// Stop using the camera, to avoid conflicting with other camera-based
		// apps
		CameraManager.get().closeDriver();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.loge(TAG, "[CaptureFragment.onDestroy]");
		// inactivityTimer is non-null here because setUI creates one on every onCreateView.
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Not a Fragment callback; every path returns true. Back with a NATIVE_APP_INTENT source
	 * cancels and pops all fragments, while back with a result showing hides the result and asks
	 * the handler to restart the preview.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.loge(TAG, "[CaptureFragment.onKeyDown]");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (source == Source.NATIVE_APP_INTENT) {
				getActivity().setResult(getActivity().RESULT_CANCELED);
				TokenFragmentActivity.popAllFragments();
				return true;
			}
			if ((source == Source.NONE || source == Source.ZXING_LINK)
					&& lastResult != null) {
				resetStatusView();
				if (handler != null) {
					handler.sendEmptyMessage(R.id.restart_preview);
				}
				return true;
			}
		}

		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.loge(TAG, "[CaptureFragment.surfaceCreated]");
		// The guard keeps a repeated surfaceCreated from opening the camera a second time for the
		// same surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtils.loge(TAG, "[CaptureFragment.surfaceDestroyed]");
		// Only clears the flag; the camera itself is closed in onPause.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtils.loge(TAG, "[CaptureFragment.surfaceChanged]");

	}

	public void handleDecode(Result rawResult, Bitmap barcode) {
		LogUtils.loge(TAG, "[CaptureFragment.handleDecode]");
		inactivityTimer.onActivity();
		lastResult = rawResult;
		// A null bitmap skips the beep, the broadcasts and the pop, and only shows the status
		// panel.
		if (barcode == null) {
			// This is from history -- no saved barcode
			handleDecodeInternally(rawResult, null);
		} else {
			playBeepSoundAndVibrate();
			// The text goes out as "qrtext" and the image as "seedcode" PNG bytes; PNG is
			// lossless, so the quality value 100 has no effect. setPackage limits delivery to
			// receivers in this app.
			Bundle bundle = new Bundle();
			bundle.putString("qrtext", lastResult.getText());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			barcode.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bundle.putByteArray("seedcode", baos.toByteArray());

			Intent intent = new Intent("com.galtenex.easy.login");
			intent.setPackage(getActivity().getPackageName());
			intent.putExtras(bundle);
			getActivity().sendBroadcast(intent);
			// The fragment is popped before the display work below, and drawResultPoints draws on
			// the bitmap after it was compressed, so the broadcast image carries no overlay.
			TokenFragmentActivity.popCurrentFragment();
			drawResultPoints(barcode, rawResult);
			AndroidUtility.logError("capture", "mSource");
			switch (source) {
				case NATIVE_APP_INTENT:
				case PRODUCT_SEARCH_LINK:
					AndroidUtility.logError("capture", "PRODUCT_SEARCH_LINK");

					handleDecodeExternally(rawResult, barcode);
					break;
				case ZXING_LINK:
					if (returnUrlTemplate == null) {
						AndroidUtility.logError("capture", "ZXING_LINK_if");
						handleDecodeInternally(rawResult, barcode);
					} else {
						AndroidUtility.logError("capture", "ZXING_LINK_else");
						handleDecodeExternally(rawResult, barcode);
					}

					break;
				case NONE:
					handleDecodeInternally(rawResult, barcode);
					// The checks run in order and the first matching string wins; if none matches,
					// no success broadcast is sent. ADDTOKEN_SCAN_SUCCESS carries no mBool extra.
					String btn_string = getResources().getString(R.string.dualchannel_btn);
					String title_addtoken = getResources().getString(R.string.title_scan_addtoken);
					String dualchannel = getResources().getString(R.string.dualchannel);
					if (btn_string.equals(msg)) {
						Intent dmintent = new Intent(SCAN_SUCCESS);
						dmintent.putExtra("mBool",mBool);
						getActivity().sendBroadcast(dmintent);
					} else if (title_addtoken.equals(msg)) {
						Intent dmintent = new Intent(ADDTOKEN_SCAN_SUCCESS);
						getActivity().sendBroadcast(dmintent);
					} else if (dualchannel.equals(msg)) {
						Intent dmintent = new Intent(DUAL_CHANNEL_SUCCESS);
						dmintent.putExtra("mBool",mBool);
						getActivity().sendBroadcast(dmintent);
					}

			}
		}

	}

	private void drawResultPoints(Bitmap barcode, Result rawResult) {
		LogUtils.loge(TAG, "[CaptureFragment.drawResultPoints]");
		ResultPoint[] points = rawResult.getResultPoints();
		// With null or empty result points the bitmap is left unchanged.
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_image_border));
			paint.setStrokeWidth(3.0f);
			paint.setStyle(Paint.Style.STROKE);
			// The border is inset by 2 pixels; a 200x200 bitmap gets a rectangle from (2,2) to
			// (198,198), which keeps most of the 3-pixel stroke inside the image.
			Rect border = new Rect(2, 2, barcode.getWidth() - 2,barcode.getHeight() - 2);
			canvas.drawRect(border, paint);
			paint.setColor(getResources().getColor(R.color.result_points));
			// Two points give one 4-pixel line; four points from a UPC-A or EAN-13 result give two
			// lines, pairing points 0-1 and 2-3; any other set is drawn as 10-pixel dots, one per
			// point.
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1]);
			} else if (points.length == 4
					&& (rawResult.getBarcodeFormat().equals(BarcodeFormat.UPC_A) || rawResult.getBarcodeFormat()
							.equals(BarcodeFormat.EAN_13))) {
				drawLine(canvas, paint, points[0], points[1]);
				drawLine(canvas, paint, points[2], points[3]);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					canvas.drawPoint(point.getX(), point.getY(), paint);
				}
			}
		}
	}

	private void handleDecodeInternally(Result rawResult, Bitmap barcode) {
		LogUtils.loge(TAG, "[CaptureFragment.handleDecodeInternally]");
		// Hides the viewfinder and shows the result panel with placeholder text; the decoded text
		// itself goes only to the log.
		viewfinderView.setVisibility(View.GONE);
		String result = rawResult.getText();
		View statusView = capture_layoutView.findViewById(R.id.relativeLayoutResult);
		TextView textView = (TextView) statusView.findViewById(R.id.textViewResult);
		textView.setText("loading...");
		statusView.setVisibility(View.VISIBLE);
		Log.i(TAG, "result:" + result);
	}

	private void handleDecodeExternally(Result rawResult, Bitmap barcode) {
		LogUtils.loge(TAG, "[CaptureFragment.handleDecodeExternally]");
		viewfinderView.drawResultBitmap(barcode);
	}

	private void initBeepSound() {
		LogUtils.loge(TAG, "[CaptureFragment.initBeepSound]");
		// Built at most once per resume: onPause releases and nulls mediaPlayer, so the next
		// onResume creates a new one.
		if (playBeep && mediaPlayer == null) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.scansound);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once setDataSource has it; on IOException mediaPlayer
				// is nulled, so playBeepSoundAndVibrate skips the sound.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		LogUtils.loge(TAG, "[CaptureFragment.playBeepSoundAndVibrate]");

		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		// Vibration runs whether or not the beep plays, for VIBRATE_DURATION of 200 ms.
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);

	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			LogUtils.loge(NativeHelper.getString(1037), "[CaptureFragment.onCompletion]");
			mediaPlayer.seekTo(0);

		}
	};

	private void initCamera(SurfaceHolder surfaceHolder) {
		LogUtils.loge(TAG, "[CaptureFragment.initCamera]");
		try {
			// An IOException or runtime failure from openDriver shows the dialog and returns
			// before any handler is created, so no decoding starts.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			displayFrameworkBugMessageAndExit();
			return;
		}
		// A handler that already exists is kept, so resuming with a live surface does not start a
		// second decode loop.
		if (handler == null) {
			handler = new CaptureFragmentHandler(this, decodeFormats, characterSet);
		}
	}

	private void displayFrameworkBugMessageAndExit() {
		LogUtils.loge(TAG, "[CaptureFragment.displayFrameworkBugMessageAndExit]");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.Message));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		boolean check;
		check = getActivity()
				.getPackageManager()
				.checkPermission("android.permission.CAMERA",
						getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED;
		// Without the CAMERA permission the generic message is replaced by the ban_camera text;
		// both the OK button and cancelling hand off to FinishListener.
		if (!check) {
			builder.setMessage(getString(R.string.ban_camera));
		}
		builder.setPositiveButton(R.string.OK, new FinishListener(getActivity()));
		builder.setOnCancelListener(new FinishListener(getActivity()));
		builder.show();
	}

	/**
	 * Called on every resume and on back after a result; clearing lastResult means a second back
	 * press no longer takes the restart branch in onKeyDown.
	 */
	private void resetStatusView() {
		LogUtils.loge(TAG, "[CaptureFragment.resetStatusView]");
		viewfinderView.setVisibility(View.VISIBLE);
		lastResult = null;
	}

	/**
	 * Public entry point that passes the redraw request straight to ViewfinderView.drawViewfinder.
	 */
	public void drawViewfinder() {
		LogUtils.loge(TAG, "[CaptureFragment.drawViewfinder]");
		viewfinderView.drawViewfinder();
	}
}
