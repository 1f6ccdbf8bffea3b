/*
 * Runs a camera fragment that reads a QR code and sorts it as real, fake, uncertain or a plain
 * code. OpenCV hands each frame to onCameraFrame, which passes a centred 480x480 region to
 * process. process runs the native SecureQR verifier through verifyWatermarkThree or
 * verifyWatermarkSecond. When new code text appears, getSuccessRate or getOfflineSuccessRate loads
 * per-code thresholds and a watermark, then sets netControlParam.isTrue. Only after that do frames
 * add votes to the count_* fields. A vote lead past COUNT_THRESHOLD, or the 15-second timer, makes
 * startActivty put an Intent result on the host activity and finish it, and disView then tears
 * down handlers, bitmaps and camera threads.
 */
package com.galtenex.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galtenex.qr.camera.QrCameraView;
import com.galtenex.qr.jni.SecureQR;
import com.galtenex.qr.jni.VerificationResult;
import com.galtenex.scan.debug.SecureQRConstants;
import com.galtenex.scan.debug.SecureQRDebugger;
import com.galtenex.scan.task.BaseAsynchTask;
import com.galtenex.scan.task.BaseEncodeAsynchTask;
import com.galtenex.scan.utils.AndroidUtility;
import com.galtenex.scan.utils.CpuManager;
import com.galtenex.scan.utils.DisplayUtils;
import com.galtenex.scan.utils.FileUtils;
import com.galtenex.scan.utils.PreferenceHelper;
import com.galtenex.scan.utils.Stats;
import com.galtenex.scan.utils.SystemUtil;
import com.galtenex.scan.utils.ViolentScanningParameters;
import com.galtenex.scan.vo.GetSuccessRateReqDto;
import com.galtenex.scan.vo.GetSuccessRateResDto;
import com.galtenex.scan.vo.ResponseBasicEncodeDto;
import com.galtenex.scan.vo.TValue;
import com.galtenex.scan.vo.UploadSuccessRateReqDto;
import com.galtenex.scan.vo.UploadSuccessRateReqDtoV2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.opencv.R;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import app.strings.NativeHelper;

public class FragileQRFrame extends Fragment implements CameraBridgeViewBase.CvCameraViewListener2 {
    private static final String TAG = "FragileQRFrame";
    /**
     * Shared by every instance of the fragment. unlockAndResetCount resets it, and its draw()
     * output becomes the status text that sendMsg posts, so per-scan debug state lives here rather
     * than in the fragment.
     */
    private static SecureQRDebugger debugger = new SecureQRDebugger();

    /**
     * Side lengths, in pixels, of the guide pattern drawn by drawQRRectangle; is5mmLabel picks
     * 250, otherwise 462 is used.
     */
    private static final int QRSize5mmx5mm = 250;
    private static final int QRSize10mmx10mm = 462;

    /**
     * Static, so the parameters read in onCreate stay visible to later instances; onCreate always
     * replaces it, either from the "qrCodeParam" intent extra or with a default QRCodeParam.
     */
    private static QRCodeParam qrCodeParam = null;

    /**
     * Each scored frame in process adds a sharpness and two tilt samples; their mean() values feed
     * the debug overlay and the tilt and blur checks, and unlockAndResetCount clears all three.
     */
    private static final Stats sharpnessStats = new Stats(7);
    private static final Stats tiltXStats = new Stats(7);
    private static final Stats tiltYStats = new Stats(7);

    private static final Scalar white = new Scalar(255, 255, 255, 255);
    private static final int white_color = Color.argb(255, 255, 255, 255);
    private static final Scalar red = new Scalar(255, 0, 0, 255);
    private static final int red_color = Color.argb(255, 255, 0, 0);
    private static final Scalar green = new Scalar(0, 255, 0, 255);
    private static final int green_color = Color.argb(255, 0, 255, 0);
    private static final Scalar blue = new Scalar(0, 0, 255, 255);
    private static final int blue_color = Color.argb(255, 0, 0, 255);
    private static final Scalar tra_white = new Scalar(255, 255, 255, 255);
    private static final int tra_white_color = Color.argb(255, 255, 255, 255);
    private static final Scalar sky_blue = new Scalar(60, 251, 199, 255);
    private static final int sky_blue_color = Color.argb(255, 60, 251, 199);
    private static final Scalar cyan = new Scalar(0, 255, 255, 255);
    private static final int cyan_color = Color.argb(255, 0, 255, 255);
    /**
     * Turns an OpenCV drawing Scalar into the Android int colour sent as a Message arg; lookups
     * are unboxed straight into int arguments, so callers pass only the constants registered
     * below.
     */
    private static Map<Scalar, Integer> colorMap = new HashMap<Scalar, Integer>();

    static {
        colorMap.put(white, white_color);
        colorMap.put(cyan, cyan_color);
        colorMap.put(red, red_color);
        colorMap.put(green, green_color);
        colorMap.put(blue, blue_color);
        colorMap.put(tra_white, tra_white_color);
        colorMap.put(sky_blue, sky_blue_color);
    }

    private double TILT_THRESHOLD = 0;
    /**
     * Filled by setTiltThreshold from saved T5 and T7, with defaults 26 and 28, and compared with
     * tilt means in process; a label judged 5mm halves both limits, so the defaults become 13 and
     * 14.
     */
    private double TILT_THRESHOLD_Y = 0;
    private double TILT_THRESHOLD_X = 0;

    /**
     * While true, process skips the in-range voting branch; cleanMemory, startActivty and
     * startViolentSanning set it, and unlockAndResetCount clears it.
     */
    private boolean lock = false;
    private SharedPreferences sharedPreferences = null;
    Timer mTimer;
    TimerTask mTimerTask;
    /**
     * Holds thresholds T1 to T13, seeded from saved preferences in onCreateView and overwritten by
     * the threshold server responses.
     */
    TValue tValue = new TValue();
    /**
     * Per-code state shared by process and the server callbacks: the isTrue gate, HMAC key and
     * algorithm name, lot, zoom size and the count and sharpness thresholds.
     */
    NetControlParam netControlParam = new NetControlParam();
    /**
     * Vote counters filled by process and compared in its verdict section; each reset goes through
     * unlockAndResetCount.
     */
    private int count_uncertain;
    private int count_fake;
    private int count_real;
    private int count_norm;
    /**
     * Latest verifier result; frames skipped by verifyWatermarkSecond leave it unchanged, and the
     * timer thread and startActivty read it as well.
     */
    private VerificationResult resultQr = null;
    private int flashType = 0;

    private QrCameraView mOpenCvCameraView;
    private FrameLayout frameLayoutQr;
    private String text;
    TextView tv_zoomsize;
    Activity mActivity;

    Context mContext;
    /**
     * Zoom steps used by onPlus and onMinus; sizePoint indexes them and stays within 0 to 6.
     */
    private int[] zoomSizes = new int[]{100, 150, 200, 250, 300, 350, 400};
    private int sizePoint = 0;
    private boolean isFlash = true;
    private boolean autofocusWhenInRange = false;
    /**
     * Results collected in debug mode; once there are more than T6 of them and the "upload"
     * preference is on, process returns them as JSON with result code 3.
     */
    private List<VerificationResult> successRates = new ArrayList<VerificationResult>();
    /**
     * 3 until the user taps iv_real (1) or iv_fake (2); sent as the type of an upload request.
     */
    private int isReal = 3;

    ImageView iv_real, iv_fake, iv_light;
    private boolean is5mmLabel = false;
    private boolean isFash = true;


    /**
     * Values written to the "qrresult" extra by startActivty and startViolentSanning; the same
     * constants also serve as Message what values and as resultType in process.
     */
    public static final int QRRESULTNORM = 0;
    public static final int QRRESULTREAL = 1;
    public static final int QRRESULTFAKE = 2;
    public static final int NOTDATA = 3;
    public static final int BARCODE = 4;
    public static final int QRCODEERROR = 5;//二维码错误
    public static final int TIMEOUT = 999;//超时
    public static final int REGISTER = 997;
    public static final int SERVERERROR = 998;
    public static final int QRRESULTUNCERTAIN = 1998;
    int qrresult = 0;
    HandlerThread handlerThread = null;
    Handler imageHandler = null;
    boolean isChangeSize = true;
    /**
     * Message 1 redraws the guide overlays when not in full-screen mode and clears the swap flag
     * of mSwapObject; messages are ignored once onDestroy has cleared mContext.
     */
    Handler handle1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mContext == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (!getConfig()) {
                        updateImage();
                        mSwapObject.setSwap(false);
                    }
                    break;
            }
        }
    };
    /**
     * Size tracker whose swap flag is set by a changed size and cleared by handle1.
     */
    SwapObject mSwapObject = new SwapObject(25);
    boolean boolStopBackgroundThread = false;
    /**
     * On SUCCESS this starts the camera view, initialises SecureQR and resets the vote state, so
     * frames are scored only after OpenCV is ready; any other status sets the callback's context
     * field to mContext and falls back to the default handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(mContext) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(NativeHelper.getString(1536), "OpenCV loaded successfully");
                    mOpenCvCameraView.enableView();
                    SecureQR.init();
                    unlockAndResetCount();
                }
                break;
                default:
                    mAppContext = mContext;
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    View view = null;
    /**
     * Label size from QRCodeParam; onCreate sets is5mmLabel when it is 25.
     */
    public int size = 25;
    /**
     * Set from a preference counter that the timer bumps; on the third timeout after thresholds
     * arrived the scan is reported as FAIL.
     */
    public int long_time_count = 0;//错误次数
    /**
     * Loaded from the "uncertain_time_count" preference; the third uncertain verdict in a row
     * becomes FAIL.
     */
    public int uncertain_time_count = 0;//错误次数

    public boolean boolScan = false;
    /**
     * Parsed from the "vsParameters" preference in onCreate; if the saved text does not start with
     * "{" it stays null, and process then returns at its startViolentSanning check before any
     * scoring.
     */
    ViolentScanningParameters vsParameters = null;
    PreferenceHelper preferenceHelper;
    /**
     * disView keeps disableView to one call per resume, and boolFinsh keeps finish to a single
     * run.
     */
    boolean disView = false;
    boolean boolFinsh = false;
    /**
     * beginIndex counts frames and wraps past 10000; beginTimeStart lets onCameraFrame pass
     * through, unprocessed, frames that arrive within 100 ms of onCreate.
     */
    public int beginIndex = 0;
    public long beginTimeStart = 0;
    ImageView resultShowImageView = null;
    ImageView imageV = null;

    /**
     * Main-thread UI channel: what 1 sets the zoom-size text and drops pending what 2 messages so
     * a direct status wins; what 2 sets the result text through setShowText. After onDestroy nulls
     * mContext both are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mContext == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    setText((String) msg.obj, msg.arg1, msg.arg2);
                    this.removeMessages(2);
                    break;
                case 2:
                    setShowText((String) msg.obj, msg.arg1, msg.arg2);
                    break;
            }

        }
    };
    /**
     * Call counter of verifyWatermarkSecond; it sets the skip cadence and the periodic full scans,
     * and process waits until it passes 2.
     */
    int count = 1;
    boolean boolVerifyWatermarkThree = false;
    /**
     * Native address of the last gray Mat seen by verifyWatermarkThree, used to spot a repeated
     * frame.
     */
    long picId = 0;
    /**
     * Last error, tilt, resolution and sharpness values; process compares each new result with
     * them to spot a repeated result and does not count it twice.
     */
    double errorValue = 3;
    double errorX = 3;
    double errorY = 3;
    double resolution = 3;
    double sharpness = 20;
    int errorValueCount = 0;

    Bitmap bitmap = null;
    /**
     * isRequest lets the first new code restart the timer once; isSetting limits the
     * resolution-driven zoom change to once; boolState makes startActivty run once.
     */
    boolean isRequest = false;
    boolean isSetting = false;
    boolean boolState = false;

    /**
     * Number of fake-leaning rounds seen; the third one becomes a FAIL verdict in process.
     */
    int realCout = 0;
    boolean boolDis = false;

    public FragileQRFrame() {
        super();
        Log.i("FragileQRFrame", NativeHelper.getString(296) + String.valueOf(getClass()));
    }

    /**
     * Creates the "CameraBackground" looper thread whose handler onCreateView gives to the camera
     * view, so it must run before setDealHandler; once handlerThread is null the handler drops its
     * queue.
     */
    private void startBackgroundThread() {
        handlerThread = new HandlerThread("CameraBackground");
        handlerThread.start();
        imageHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (null == handlerThread) {
                    this.removeCallbacksAndMessages(null);
                }
            }
        };
    }

    /**
     * Runs at most once because of boolStopBackgroundThread. It uses quitSafely from SDK 22 up and
     * quit below that, then waits at most 50 ms, so the thread may still be running when the field
     * is nulled.
     */
    private void stopBackgroundThread() {
        try {
            if (boolStopBackgroundThread) {
                return;
            }
            boolStopBackgroundThread = true;
            if (handlerThread == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 22) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread.join(50L);
            handlerThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the three native libraries in this order inside one try; a failure in one skips the
     * ones after it and only prints a stack trace, since Error is caught as well.
     */
    public void initSO() {
        try {
            System.loadLibrary("opencv_java3");
            System.loadLibrary("c++_shared");
            System.loadLibrary("secure_qr");
        } catch (Exception e1) {
            e1.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Copies QRCodeParam values into static fields of NetControlParam, AndroidUtility,
     * CameraBridgeViewBase, QrCameraView and JavaCameraView, so these settings reach every camera
     * view in the process. It forces non-full-screen mode and a 500-pixel cut width, loads the
     * scan parameters, and takes the screen size that setFinalImageSize may later replace.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logDebugInfo("called onCreate");
        super.onCreate(savedInstanceState);
        preferenceHelper = PreferenceHelper.getInstance(getActivity());
        mActivity = getActivity();
        mContext = getActivity();
        beginTimeStart = System.currentTimeMillis();
        FileUtils.SDPATH = getActivity().getFilesDir().getAbsolutePath();
        qrCodeParam= getActivity().getIntent().getParcelableExtra("qrCodeParam");//基础参数
        // When no extra is given, the same fields come from a default QRCodeParam, but isFash
        // keeps its initial true.
        if (qrCodeParam != null) {
            NetControlParam.CompanyName=qrCodeParam.getCompanyName();
            size = qrCodeParam.getDefaultQRCodeSize();
            AndroidUtility.IP=qrCodeParam.getIp();
            AndroidUtility.PORT=qrCodeParam.getPort();
            AndroidUtility.HTTP=qrCodeParam.getProtocol();
            is5mmLabel = qrCodeParam.getDefaultQRCodeSize()==25?true:false;
            isFash=qrCodeParam.isFalsh();
        }else{
            qrCodeParam=new QRCodeParam();
            NetControlParam.CompanyName=qrCodeParam.getCompanyName();
            size = qrCodeParam.getDefaultQRCodeSize();
            AndroidUtility.IP=qrCodeParam.getIp();
            AndroidUtility.PORT=qrCodeParam.getPort();
            AndroidUtility.HTTP=qrCodeParam.getProtocol();
            is5mmLabel = qrCodeParam.getDefaultQRCodeSize()==25?true:false;
        }
        initSO();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AndroidUtility.setSystemUIVisible(getActivity(), false);
        CameraBridgeViewBase.switchState.setContinue(true);
        CameraBridgeViewBase.setDebug(qrCodeParam.isDebug());
        CameraBridgeViewBase.mScalar = new Scalar(210, 210, 210, 200);
        CameraBridgeViewBase.isDrawColor = true;
        QrCameraView.handleRunnableCount = 0;
        QrCameraView.isFash = isFash;
        CameraBridgeViewBase.switchState.setFullScreen(false);
        JavaCameraView.CUT_WIDTH = 500;
        JavaCameraView.isAuto = false;
        String vs = preferenceHelper.getSavedData("vsParameters", "");
        // On first run default parameters are built and saved, so later launches parse the stored
        // JSON instead.
        if (vs == null || "".equals(vs)) {
            vsParameters = new ViolentScanningParameters();
            String value = JSON.toJSONString(vsParameters);
            preferenceHelper.setDataSave("vsParameters", value);
        } else {
            if (vs.startsWith("{")) {
                vsParameters = JSON.parseObject(vs, ViolentScanningParameters.class);
            }
        }
        logDebugInfo(String.format("dp %f px %f", JavaCameraView.CUT_WIDTH * 1.0f, DisplayUtils.px2dp(mContext, JavaCameraView.CUT_WIDTH * 1.0f) * 1.0f));
        float scale = getResources().getDisplayMetrics().density;//屏幕分辨率倍数
        logDebugInfo(String.format("dp %f scale %f ", DisplayUtils.px2dp(mContext, (float) (JavaCameraView.CUT_WIDTH * 1.3333333333333333)) * 1.0f, scale * 1.0f));

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mCanvasWidth = wm.getDefaultDisplay().getWidth();
        mCanvasHeight = wm.getDefaultDisplay().getHeight();
    }

    /**
     * Picks the layout by the shared full-screen flag. It starts the background thread before
     * handing its handler to the camera view, then loads thresholds in the order COUNT_THRESHOLD,
     * sharpness, tilt, authenticity and upload. Debug mode shows the manual real and fake buttons
     * and starts no timeout timer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getConfig()) {
            view = inflater.inflate(R.layout.qr_surface_view, container, false);
        } else {
            if (qrCodeParam.getLayoutId() != R.layout.qr_surface_view2) {
                view = inflater.inflate(qrCodeParam.getLayoutId(), container, false);
            } else {
                view = inflater.inflate(R.layout.qr_surface_view2, container, false);
            }
            resultShowImageView = view.findViewById(R.id.resultShowImageView);
            resultShowImageView.setVisibility(View.GONE);
            imageV = view.findViewById(R.id.box_Image);
        }
        startBackgroundThread();
        mOpenCvCameraView = (QrCameraView) view.findViewById(R.id.qr_activity_java_surface_view);
        // A negative zoom in the parameters means 120.
        if (qrCodeParam.getZoom()<0) {
            mOpenCvCameraView.setForceZoom(120);
        } else {
            mOpenCvCameraView.setForceZoom(qrCodeParam.getZoom());
        }
        mOpenCvCameraView.setDealHandler(imageHandler);
        mOpenCvCameraView.setVisibility(View.VISIBLE);
        mOpenCvCameraView.setCvCameraViewListener(this);
        debugger.setEnabled(qrCodeParam.isDebug());
        setCOUNT_THRESHOLD();
        initView();
        if (!getConfig()) {
            updateImage();
        }
        task = preferenceHelper.getSavedData("task", true);
        setSharpnessThreshold();
        setTiltThreshold();
        setAuthenticityThresholds();
        setUploadSizeThreshold();
        if (qrCodeParam.isDebug()) {
            iv_real.setVisibility(View.VISIBLE);
            iv_fake.setVisibility(View.VISIBLE);
        } else {
            iv_real.setVisibility(View.GONE);
            iv_fake.setVisibility(View.GONE);
            startTimer();
        }
        autoFocus();
        initTime();
        return view;
    }

    /**
     * Calls AndroidUtility.getCurrentTime on a new plain thread; it casts mContext to Activity,
     * which holds because onCreate sets it from getActivity().
     */
    public void initTime() {
        new Thread() {
            @Override
            public void run() {
                AndroidUtility.getCurrentTime((Activity) mContext);
            }
        }.start();
    }

    private boolean task = true;

    /**
     * unlockAndResetCount clears lock, so lock is set again afterwards to keep process out of the
     * voting branch once a result has been chosen.
     */
    public void cleanMemory() {
        resultQr = null;
        netControlParam.isTrue = false;
        unlockAndResetCount();
        lock = true;
    }

    /**
     * After 1500 ms on the main handler this refocuses, if the activity is still running. On the
     * first call with a screen scale above 1 outside full screen it also resizes both overlay
     * images of the qr_surface_view2 layout to CUT_WIDTH times the scale, e.g. 500 x 1.5 = 750 px
     * square.
     */
    public void autoFocus() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOpenCvCameraView != null && !mActivity.isFinishing()) {
                    mOpenCvCameraView.autoFocus();
                }
                if (JavaCameraView.mScaleSceen > 1.0f && isChangeSize && !getConfig()) {
                    isChangeSize = false;
                    if (qrCodeParam.getLayoutId() != R.layout.qr_surface_view2) {
                        return;
                    }
                    @SuppressLint("WrongViewCast") ImageView iv_fake = view.findViewById(R.id.box_Image);
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (JavaCameraView.CUT_WIDTH * JavaCameraView.mScaleSceen), (int) (JavaCameraView.CUT_WIDTH * JavaCameraView.mScaleSceen));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    iv_fake.setLayoutParams(params);
                    @SuppressLint("WrongViewCast") ImageView resultShowImageView = view.findViewById(R.id.resultShowImageView);
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int) (JavaCameraView.CUT_WIDTH * JavaCameraView.mScaleSceen), (int) (JavaCameraView.CUT_WIDTH * JavaCameraView.mScaleSceen));
                    params1.gravity = Gravity.CENTER;
                    resultShowImageView.setLayoutParams(params1);
                }
            }
        }, 1500);
    }

    /**
     * Replaces the bitmap argument with a fresh one sized to the Mat, as matToBitmap needs, copies
     * the pixels, and frees the native Mat when release is true.
     */
    public void setImageViewMat(ImageView iv, Mat mat, Bitmap b, boolean release) {
        b = createCacheDraw(mat);
        Utils.matToBitmap(mat, b);
        if (release) {
            mat.release();
        }
        if (b == null || b.isRecycled()) {
            return;
        }
        iv.setAdjustViewBounds(true);
        iv.setImageBitmap(b);

    }

    /**
     * Only for the qr_surface_view2 layout: builds two transparent CUT_WIDTH squares, one with the
     * guide pattern and yellow corners for box_Image and one with green corners for
     * resultShowImageView; setShowText later switches between them.
     */
    public void updateImage() {
        if (qrCodeParam.getLayoutId() != R.layout.qr_surface_view2) {
            return;
        }
        @SuppressLint("WrongViewCast") ImageView iv_fake = view.findViewById(R.id.box_Image);
        Mat mat = new Mat(JavaCameraView.CUT_WIDTH, JavaCameraView.CUT_WIDTH, CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
        drawQRRectangle(mat, mat.width(), mat.height(), is5mmLabel ? QRSize5mmx5mm : QRSize10mmx10mm);
        drawFourAngle(mat, mat.width(), mat.height(), 480, new Scalar(255, 255, 0, 255));
        iv_fake.setAdjustViewBounds(true);
        setImageViewMat(iv_fake, mat, bitmapTmp, true);
        @SuppressLint("WrongViewCast") ImageView resultShowImageView = view.findViewById(R.id.resultShowImageView);
        mat = new Mat(JavaCameraView.CUT_WIDTH, JavaCameraView.CUT_WIDTH, CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
        drawQRRectangle(mat, mat.width(), mat.height(), !is5mmLabel ? QRSize10mmx10mm : QRSize5mmx5mm);
        drawFourAngle(mat, mat.width(), mat.height(), 480, green);
        setImageViewMat(resultShowImageView, mat, bitmapMap, true);
    }

    /**
     * Recycles each held bitmap once and nulls the field, so a second call does nothing.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (bitmapTmp != null && !bitmapTmp.isRecycled()) {
            bitmapTmp.recycle();
            bitmapTmp = null;
        }
        if (bitmapMap != null && !bitmapMap.isRecycled()) {
            bitmapMap.recycle();
            bitmapMap = null;
        }
    }

    /**
     * Allocates an ARGB_8888 bitmap of the Mat's cols by rows; createDraw and createCacheBitmap do
     * the same.
     */
    public Bitmap createCacheDraw(Mat mat) {
        Bitmap b = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        return b;
    }

    Bitmap bitmapTmp;
    Bitmap bitmapMap ;

    public Bitmap createDraw(Mat mat) {
        Bitmap b = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        return b;
    }

    @Override
    public void onStart() {
        super.onStart();
        CameraBridgeViewBase.switchState.setContinue(true);
    }

    /**
     * 开启定时器
     */
    protected void startTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Intent mIntent = new Intent();
                if (netControlParam.isTrue) {
                    long_time_count = Integer.parseInt((String) preferenceHelper.getSavedData(NativeHelper.getString(1581),
                            "0")) + 1;
                    if (long_time_count >= 3) {
                        preferenceHelper.setDataSave(NativeHelper.getString(1581), "0");
                        startActivty(State.FAIL, handler, resultQr, true);
                        stopTimer();
                        return;
                    } else {
                        preferenceHelper.setDataSave(NativeHelper.getString(1581), "" + long_time_count);
                    }
                }
                startActivty(State.TIMEOUT, handler, resultQr, true);
                stopTimer();
            }
        };
        mTimer.schedule(mTimerTask, 15000);
    }

    /**
     * 停止定时器
     */
    protected void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * A saved positive T10 is used as the zoom; otherwise matching brand and model substrings pick
     * a zoom size, and unmatched devices keep the current netControlParam.zoomSize.
     */
    private void setCameraViewZoom() {
        float t10 = preferenceHelper.getSavedData("T10", 0f);
        if (t10 > 0) {
            setZoom(mOpenCvCameraView, (int) t10);
        } else {
            switch (SystemUtil.getDeviceBrand().toLowerCase()) {
                case "oneplus":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("a0001")) {
                        netControlParam.zoomSize = 100;
                    }
                    break;
                case "huawei":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("mt2")) {
                        netControlParam.zoomSize = 200;
                    }
                    break;
                case "xiaomi":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("redmi note3")) {
                        netControlParam.zoomSize = 250;
                    }
                    break;
                case "htc":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("desire 826")) {
                        netControlParam.zoomSize = 250;
                    }
                    break;
                case "honor":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("plk-al10")) {
                        netControlParam.zoomSize = 250;
                    }
                    break;
                case "nubia":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("nx507j")) {
                        netControlParam.zoomSize = 150;
                    }
                    break;
                case "samsung":
                    if (SystemUtil.getSystemModel().toLowerCase().contains("g900f")) {
                        netControlParam.zoomSize = 64;
                    } else if (SystemUtil.getSystemModel().toLowerCase().contains("n9100")) {
                        netControlParam.zoomSize = 200;
                    } else if (SystemUtil.getSystemModel().toLowerCase().contains("sm-c710f")) {
                        netControlParam.zoomSize = 200;
                    } else if (SystemUtil.getSystemModel().toLowerCase().contains("sm-g920i")) {
                        netControlParam.zoomSize = 200;
                    } else if (SystemUtil.isSamsungS8()) {
                        netControlParam.zoomSize = 187;
                    }
                    break;
            }
            setZoom(mOpenCvCameraView, netControlParam.zoomSize);
        }
    }

    /**
     * Both only set boolScan.
     */
    private void playBeepSoundAndVibrate() {
        boolScan = true;
    }

    private void playErrorBeepSoundAndVibrate() {
        boolScan = true;
    }

    /**
     * A saved positive T9 wins; otherwise SystemUtil's device check picks 40, and every other
     * device gets 35. getSuccessRate may later replace it with the server T9.
     */
    private void setSharpnessThreshold() {
        float t9 = preferenceHelper.getSavedData("T9", 0f);
        if (t9 > 0) {
            netControlParam.SHARPNESS_THRESHOLD = t9;
        } else {
            if (SystemUtil.isSamsungS8())
                netControlParam.SHARPNESS_THRESHOLD = 40.0;
            else
                netControlParam.SHARPNESS_THRESHOLD = 35.0;
        }
    }

    /**
     * Marks the scan parameters and saves them back as JSON, so the state survives the next
     * launch.
     */
    public void setVSParameters() {
        if (vsParameters != null) {
            vsParameters.setConstConfuseFakeTime(true);
            String value = JSON.toJSONString(vsParameters);
            preferenceHelper.setDataSave("vsParameters", value);
        }
    }

    /**
     * 防串改设置
     */
    public boolean startViolentSanning(ViolentScanningParameters vsp, VerificationResult result) {
        // Returning false tells process to stop for this frame; null parameters or a null result
        // always give false.
        if (vsp == null || result == null) {
            return false;
        }
        logDebugInfo("vsParameters info:" + vsp.toString());
        // Only after thresholds arrived and only when the parameters report isOut. Debug mode
        // returns false here without ending the scan, and otherwise the scan ends as FAKE.
        if (netControlParam.isTrue && vsp.isOut()) {
            if (qrCodeParam.isDebug()) {
                return false;
            }
            setVSParameters();
            if (vsp.isOut()) { //当超过最大误判次数时
                logDebugInfo("vsp.isOut():" + result.toString());
                // Clears the camera view's mCameraFrameReady field by reflection and sets
                // handleRunnableCount to 17, the same value disView uses, before the result is
                // written.
                setValue(mOpenCvCameraView, "mCameraFrameReady");
                QrCameraView.handleRunnableCount = 17;
                Intent mIntent = new Intent();
                lock = true;
                if (result == null) {
                    result = new VerificationResult();
                    result.setText("");
                }
                int qrcodeResult = FragileQRFrame.QRRESULTFAKE;
                mIntent.putExtra("qrresult", qrcodeResult);
                mIntent.putExtra("qrtext", result.getText());
                mIntent.putExtra("scan_format", "QR_CODE");
                mIntent.putExtra("auth", 1);
                mActivity.setResult(Activity.RESULT_OK, mIntent);
                playErrorBeepSoundAndVibrate();
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Saved values are used only when positive; otherwise 26 for the Y limit and 28 for the X
     * limit.
     */
    private void setTiltThreshold() {
        float t5 = preferenceHelper.getSavedData("T5", 0f);
        if (t5 > 0) {
            TILT_THRESHOLD_Y = t5;
        } else {
            TILT_THRESHOLD_Y = 26;
        }
        float t7 = preferenceHelper.getSavedData("T7", 0f);
        if (t7 > 0) {
            TILT_THRESHOLD_X = t7;
        } else {
            TILT_THRESHOLD_X = 28;
        }
    }

    /**
     * A saved value is accepted only when it sits above every lower threshold already set, so T1 >
     * T2 > T3 > T4 holds; e.g. a saved T3 of 50 with T4 at 53 is dropped and the default 81 is
     * used. T11 to T13 are taken without any order check.
     */
    private void setAuthenticityThresholds() {
        float t4 = preferenceHelper.getSavedData("T4", 0f);
        if (t4 > 0) {
            tValue.setT4(t4);
        } else {
            tValue.setT4(53);
        }
        float t3 = preferenceHelper.getSavedData("T3", 0f);
        if (t3 > 0 && t3 > tValue.getT4()) {
            tValue.setT3(t3);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT3(83);
            else
                tValue.setT3(81);
        }
        float t2 = preferenceHelper.getSavedData("T2", 0f);
        if (t2 > 0 && t2 > tValue.getT3() && t2 > tValue.getT4()) {
            tValue.setT2(t2);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT2(86);
            else
                tValue.setT2(84);
        }
        float t1 = preferenceHelper.getSavedData("T1", 0f);
        if (t1 > 0 && t1 > tValue.getT2() && t1 > tValue.getT3() && t1 > tValue.getT4()) {
            tValue.setT1(t1);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT1(88);
            else
                tValue.setT1(85);
        }
        float t11 = preferenceHelper.getSavedData("T11", 0f);
        if (t11 > 0) {
            tValue.setT11(t11);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT11(81);
            else
                tValue.setT11(79);
        }
        float t12 = preferenceHelper.getSavedData("T12", 0f);
        if (t12 > 0) {
            tValue.setT12(t12);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT12(79);
            else
                tValue.setT12(78);
        }
        float t13 = preferenceHelper.getSavedData("T13", 0f);
        if (t13 > 0) {
            tValue.setT13(t13);
        } else {
            if (SystemUtil.isSamsungS8())
                tValue.setT13(76);
            else
                tValue.setT13(75);
        }
    }

    /**
     * Default 60: process returns the collected results only once there are more than this many.
     */
    private void setUploadSizeThreshold() {
        float t6 = preferenceHelper.getSavedData("T6", 0f);
        if (t6 > 0) {
            tValue.setT6(t6);
        } else {
            tValue.setT6(60);
        }
    }

    /**
     * Finds the manual buttons and the flash toggle; isFlash starts true, so the first tap closes
     * the flash and shows the open icon.
     */
    private void initView() {
        tv_zoomsize = (TextView) view.findViewById(R.id.tv_zoomsize);
        iv_real = (ImageView) view.findViewById(R.id.iv_real);
        iv_fake = (ImageView) view.findViewById(R.id.iv_fake);
        iv_real.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iv_real.setImageResource(R.drawable.true_active_1);
                iv_fake.setImageResource(R.drawable.fake);
                isReal = 1;
            }
        });

        iv_fake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iv_fake.setImageResource(R.drawable.false_active);
                iv_real.setImageResource(R.drawable.real_1);
                isReal = 2;
            }
        });
        iv_light = (ImageView) view.findViewById(R.id.iv_light);
        iv_light.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFlash) {
                    iv_light.setImageResource(R.drawable.light_open_1);
                    mOpenCvCameraView.closeFlash();
                    isFlash = false;
                } else {
                    iv_light.setImageResource(R.drawable.light_close_1);
                    mOpenCvCameraView.openFlash();
                    isFlash = true;
                }
            }
        });
    }

    /**
     * Derives the vote margin from CPU data, e.g. a max frequency value of 1.2 with 4 cores gives
     * 3.6 + 2 = 5.6, cast to 5, then clamps it to 4..10. A saved positive T8 overrides it without
     * clamping, and debug mode multiplies it by 100, so verdicts are hard to reach.
     */
    private void setCOUNT_THRESHOLD() {
        try {
            netControlParam.COUNT_THRESHOLD = (int) (CpuManager.getMaxCpuFreq() * 3.0F + CpuManager.getNumberOfCPUCores() * 0.5);
        } catch (Exception e) {
            e.printStackTrace();
            netControlParam.COUNT_THRESHOLD = 10;
        }
        if (netControlParam.COUNT_THRESHOLD > 10) {
            netControlParam.COUNT_THRESHOLD = 10;
        }
        if (netControlParam.COUNT_THRESHOLD < 4) {
            netControlParam.COUNT_THRESHOLD = 4;
        }
        int t8 = (int) preferenceHelper.getSavedData("T8", 0f);
        if (t8 > 0) {
            netControlParam.COUNT_THRESHOLD = t8;
        }
        if (qrCodeParam.isDebug()) {
            netControlParam.COUNT_THRESHOLD = netControlParam.COUNT_THRESHOLD * 100;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        disableView();
    }

    /**
     * Disables the camera view once per resume; onResume clears disView again.
     */
    public void disableView() {
        if (!disView) {
            disView = true;
            if (mOpenCvCameraView != null) {
                mOpenCvCameraView.disableView();
            }
        }

    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * If OpenCV is bundled, the loader callback runs at once on this thread; otherwise the OpenCV
     * manager calls it later, and no frame is scored until then.
     */
    @Override
    public void onResume() {
        super.onResume();
        disView = false;
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, mContext, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        AudioManager mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.getRingerMode();
    }

    /**
     * Nulling mContext makes both handlers drop any later message; disView does the rest of the
     * teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            CameraBridgeViewBase.switchState.setContinue(true);
            stopBackgroundThread();
            stopTimer();
            mContext = null;
            disView("--onDestroy---");
        } catch (Exception E) {
            E.printStackTrace();
        }

    }


    /**
     * Runs once. disView clears the handler queue before closeFlashInfo posts, so the flash-off
     * runnable is not removed by that clearing.
     */
    public void finish() {
        if (boolFinsh) {
            return;
        } else {
            boolFinsh = true;
        }
        try {
            CameraBridgeViewBase.switchState.setContinue(true);
            disView("---finish---");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeFlashInfo();
                mActivity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns all vote state to zero and unlocks voting; call it whenever a new watermark is set
     * or a round must start over.
     */
    public void unlockAndResetCount() {
        lock = false;
        autofocusWhenInRange = false;
        count_norm = 0;
        count_real = 0;
        count_fake = 0;
        count_uncertain = 0;
        sharpnessStats.clear();
        tiltXStats.clear();
        tiltYStats.clear();
        debugger.reset();
    }

    /**
     * HMAC over the code text. Texts listed in SecureQRConstants.specialQRCodes use a fixed key
     * and HmacSHA256 over their mapped string. Others use netControlParam.mykey with the algorithm
     * named by wapPsk, which process resets to HmacSHA256 and the server may replace. An unknown
     * algorithm name throws, and callers keep the previous watermark.
     */
    private byte[] getWatermark(String raw) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        if (SecureQRConstants.specialQRCodes.containsKey(raw)) {
            byte[] keyBytes = "mykey".getBytes("UTF-8");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] rawBytes = SecureQRConstants.specialQRCodes.get(raw).getBytes();
            return mac.doFinal(rawBytes);
        }
        byte[] keyBytes = netControlParam.mykey.getBytes("UTF-8");
        SecretKeySpec key = new SecretKeySpec(keyBytes, netControlParam.wapPsk);
        Mac mac = Mac.getInstance(netControlParam.wapPsk);
        mac.init(key);
        byte[] rawBytes = raw.getBytes();
        return mac.doFinal(rawBytes);
    }

    /**
     * Passes a magic value to SecureQR only for texts with a non-null entry in
     * SecureQRConstants.specialMagic.
     */
    private void setMagic(String raw) {
        if (SecureQRConstants.specialMagic.containsKey(raw)) {
            if (null != SecureQRConstants.specialMagic.get(raw)) {
                SecureQR.setMagic(SecureQRConstants.specialMagic.get(raw));
            }
        }
    }

    public Bitmap createCacheBitmap(Mat mat) {
        Bitmap b = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        return b;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        beginIndex++;
        if (beginIndex > 10000) {
            beginIndex = 0;
        }
        if (inputFrame.isSupport()) {
            if (!getConfig()) {
                Mat mMat = inputFrame.gray();
                try {
                    long begin_time = System.currentTimeMillis();
                    if (begin_time - beginTimeStart < 100) {
                        return mMat;
                    }
                    // A false result from process means verification took too long; outside debug
                    // mode that ends the scan as ERROR_DATA.
                    if (!process(null, mMat)) {
                        if (!qrCodeParam.isDebug()) {
                            handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "verifyWatermark execution time is too long").sendToTarget();
                            startActivty(State.ERROR_DATA, handler, resultQr, false);
                        }
                    }
                    if (mMat != null && resultQr != null) {
                        logDebugInfo("--process--:" + beginIndex + ":" + mMat.getNativeObjAddr() + ":" + resultQr.toString() + ":" + (System.currentTimeMillis() - begin_time));
                    }

                } catch (Exception e) {
                    handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "View.postProcess exception: " + e.getMessage()).sendToTarget();
                } catch (Error e) {
                    handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "View.postProcess exception: " + e.getMessage()).sendToTarget();
                }
                return mMat;
            } else {
                Mat mRgba = inputFrame.rgba();
                Mat mMat = inputFrame.gray();

                try {
                    final long begin_time = System.currentTimeMillis();
                    if (!process(mRgba, mMat)) {
                        if (!qrCodeParam.isDebug()) {
                            handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "Execution time is too long!").sendToTarget();
                            startActivty(State.ERROR_DATA, handler, resultQr, false);
                        }
                    }
                } catch (Exception e) {
                    handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "View.postProcess exception: " + e.getMessage()).sendToTarget();
                } catch (Error e) {
                    handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "View.postProcess exception: " + e.getMessage()).sendToTarget();
                }
                return mRgba;
            }
        } else {
            sendMsg(handler, white, FragileQRFrame.QRCODEERROR);
            handler.obtainMessage(1, QRCODEERROR, colorMap.get(white), "This model does not support").sendToTarget();
            startActivty(State.ERROR_DATA, handler, resultQr, false);
            return null;
        }
    }

    /**
     * Shows a status line on tv_zoomsize; what is not used.
     */
    public void setText(String txt, int what, int color) {
        TextView textView = (TextView) view.findViewById(R.id.tv_zoomsize);
        textView.setTextColor(color);
        textView.setText(txt);
    }

    /**
     * Green text means a result is showing, so the result overlay replaces the guide box; any
     * other colour brings the guide box back if it was hidden.
     */
    public void setShowText(String txt, int what, int color) {
        if (!getConfig()) {

            TextView textView = (TextView) view.findViewById(R.id.resultShow);
            textView.setTextColor(color);
            textView.setText(txt);
            if (green_color == color) {
                imageV.setVisibility(View.GONE);
                resultShowImageView.setVisibility(View.VISIBLE);
            } else {
                if (imageV.getVisibility() == View.GONE) {
                    imageV.setVisibility(View.VISIBLE);
                    resultShowImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean verifyWatermarkThree(Mat gray, boolean must) throws JSONException {
        // Compares the Mat's native address with the last one to spot a frame handed in twice; a
        // repeat gets an empty result with code 1, which process treats as no code.
        if (picId != gray.getNativeObjAddr()) {
            picId = gray.getNativeObjAddr();
            logDebugInfo("FragileQRFrame-------------if-----verifyWatermarkThree-picId-------------------" + picId);
            if (getConfig()) {
                logDebugInfo("FragileQRFrame-------------if-----verifyWatermarkThree--------------------" + gray.getNativeObjAddr());
                return verifyWatermarkSecond(gray, must, 2);
            } else {
                logDebugInfo("FragileQRFrame-------------else-----verifyWatermarkThree--------------------" + gray.getNativeObjAddr());
                return verifyWatermarkSecond(gray, must, 2);
            }
        } else {
            // same frame as last time: report an empty result
            resultQr = new VerificationResult();
            resultQr.setCode(1);
            resultQr.setText("");
            gray.release();
            return true;
        }
    }

    /**
     * With skip 2, every other call runs the verifier, since the test uses count before its
     * increment. A known nonzero value is rechecked except when count % 96 == 1. After a zero
     * value, calls cycle through parameter sets, e.g. count 5 on a large screen gives (5/2)%3 = 2,
     * so {1, 9}; 49, 97 and similar run a full scan. A full scan also runs when the last result
     * was null.
     */
    public boolean verifyWatermarkSecond(Mat gray, boolean must, int skip) throws JSONException {
        long begin_time = System.currentTimeMillis();
        if (count++ % skip == 0 || resultQr == null) {    //空文本的识别处理
            if (resultQr != null && resultQr.getValue() != 0 && count % 96 != 1) { //当上一个识别结果不为0时才使用进一步识别
                int[] ns = new int[]{resultQr.getValue()};
                resultQr = new VerificationResult(SecureQR.verifyWatermarkSecond(gray.getNativeObjAddr(), ns));
            } else if (resultQr != null && resultQr.getValue() == 0) { // 上次识别不出
                if (count % 48 != 1) {
                    if (Math.min(mCanvasWidth, mCanvasHeight) > 960) //分辨率高低
                    {
                        final int[][] n2ss = {{1, 3}, {1, 5}, {1, 9}};
                        int[] ns = n2ss[(count / 2) % 3];
                        resultQr = new VerificationResult(SecureQR.verifyWatermarkSecond(gray.getNativeObjAddr(), ns));
                    } else {
                        final int[][] nss = {{1}, {3}, {5}, {9}};
                        int[] ns = nss[(count / 2) % 4];
                        resultQr = new VerificationResult(SecureQR.verifyWatermarkSecond(gray.getNativeObjAddr(), ns));
                    }
                } else {
                    resultQr = new VerificationResult(SecureQR.verifyWatermark(gray.getNativeObjAddr()));
                    must = true;
                }
            } else {
                resultQr = new VerificationResult(SecureQR.verifyWatermark(gray.getNativeObjAddr()));
                must = true;
            }
            if (count > 10000) {
                count = 0;
            }
            // Tunes the camera loop's sleep from this run's cost, e.g. 100 ms gives 40, and 200 ms
            // gives 100 unless it was a full scan, which gives 20.
            long end_time = System.currentTimeMillis();
            long use_time = end_time - begin_time;
            if (use_time <= 20) {
                JavaCameraView.SLEEP_TIME = 10;
            } else if (use_time <= 50) {
                JavaCameraView.SLEEP_TIME = 20;
            } else if (use_time <= 120) {
                JavaCameraView.SLEEP_TIME = (int) (use_time / 5) * 2;
            } else if (!must) {
                JavaCameraView.SLEEP_TIME = (int) (use_time / 2);
            } else {
                JavaCameraView.SLEEP_TIME = 20;
            }
            if (resultQr.getCode() != 1) {

                logDebugInfo(String.format(" verifyWatermarkSecond costTime:%s", resultQr.toString()));
            }
            logDebugInfo(String.format(" verifyWatermarkSecond costTime:%d", use_time));

            // Runs over 280 ms count as too slow and make process report a failure, except full
            // scans up to 360 ms.
            if (use_time > 280) {
                gray.release();
                if (must && use_time <= 360) {
                    return true;
                }
                return false;
            }
        }
        // Every path releases the Mat it was given, including skipped calls, which keep the
        // previous resultQr.
        gray.release();
        return true;
    }

    private boolean isTask = true;

    /**
     * Verifies the centred 480x480 region and turns resultQr into a status message, votes and a
     * possible verdict. Each early stop throws an Exception whose message is the status text, and
     * resultType picks its colour. Returns false only when verification was too slow; anything
     * thrown during verification is printed and scoring goes on with the previous result.
     */
    private boolean process(Mat mat, Mat gray) {
        int width;
        int height;
        width = gray.width();
        height = gray.height();
        try {
            if (!getConfig()) {
                // Centres the region, e.g. a 640x480 frame gives leftX 80 and topY 0; frames
                // smaller than 480 in either side make submat throw.
                int topY = (height - 480) / 2;
                int leftX = (width - 480) / 2;
                Rect rect = new Rect(leftX, topY, 480, 480);
                Mat image_roi_gray = gray.submat(rect);
                View iv = view.findViewById(R.id.resultShowImageView);
                getConfig();
                boolean r = verifyWatermarkThree(image_roi_gray, false);//识别并防改写
                image_roi_gray.release();
                if (!r) {
                    return r;
                }
            } else {
                int width1 = gray.width();
                int height1 = gray.height();
                if (mat.cols() > gray.cols()) {
                    int topY = (height1 - 480) / 2;
                    int leftX = (width1 - 480) / 2;
                    int topY1 = (height - 480) / 2;
                    int leftX1 = (width - 480) / 2;
                    Rect rect = new Rect(leftX, topY, 480, 480);
                    Rect rect1 = new Rect(leftX1, topY1, 480, 480);
                    drawQRRectangle(mat, width, height, is5mmLabel ? QRSize5mmx5mm : QRSize10mmx10mm);
                    drawFourAngle(mat, width, height, 480, new Scalar(255, 255, 0, 255));
                    Imgproc.rectangle(mat, rect1.tl(), rect1.br(), new Scalar(255, 255, 255, 1), 1);//(0,255)定位点框颜色
                    Imgproc.rectangle(mat, rect1.tl(), rect1.br(), new Scalar(128, 128, 128), 3);//定位点框颜色
                    // Empty frames or a region wider than the frame skip verification and return
                    // true.
                    if (gray.cols() == 0) {
                        return true;
                    }

                    if ((leftX + 480) > gray.cols()) {
                        return true;
                    }
                    Mat image_roi_gray = gray.submat(rect);
                    boolean r = verifyWatermarkSecond(image_roi_gray, false, 2);//识别并防改写
                    if (!r) {
                        return r;
                    }
                } else {
                    int topY = (height - 480) / 2;
                    int leftX = (width - 480) / 2;
                    Rect rect = new Rect(leftX, topY, 480, 480);
                    drawQRRectangle(mat, width, height, is5mmLabel ? QRSize5mmx5mm : QRSize10mmx10mm);
                    Mat image_roi_gray = gray.submat(rect);
                    drawFourAngle(mat, width, height, 480, new Scalar(255, 255, 0, 255));
                    Imgproc.rectangle(mat, rect.tl(), rect.br(), new Scalar(255, 255, 255, 1), 1);//(0,255)定位点框颜色
                    Imgproc.rectangle(mat, rect.tl(), rect.br(), new Scalar(128, 128, 128), 3);//定位点框颜色
                    View iv = view.findViewById(R.id.resultShowImageView);
                    if (!getConfig() && iv.getVisibility() != View.GONE) {
                        handle1.post(new MyClass(gray) {
                            @Override
                            public void run() {
                                View iv = view.findViewById(R.id.resultShowImageView);
                            }
                        });

                    }
                    boolean r = verifyWatermarkThree(image_roi_gray, false);//识别并防改写
                    image_roi_gray.release();
                    if (!r) {
                        return r;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // resultType selects how the thrown message is shown; nothing is shown when no exception was thrown
        int resultType = FragileQRFrame.QRRESULTNORM;
        Exception error = null;
        try {
            if (this.text == null) {
                if (resultQr.getText() == null) {
                    if ("".equals(resultQr.getText())) {
                        Log.d("result", "not qrcode");
                        throw new Exception("");
                    }
                }
            }
            // In scan-only mode any non-empty text ends the scan as a plain code.
            if (qrCodeParam.isOnlyScanQRcode()) {
                if (resultQr != null && !"".equals(resultQr.getText())) {  //只要可以扫就不报错
                    startActivty(State.NORMAL_QR, handler, resultQr, false);
                    return true;
                }
            }
            if (resultQr.getCode() == 1) { //文本内容是空的-XY位置是空的-异常返回
                throw new Exception("");
            } else if (resultQr.getCode() == 5) { //非二维码是条形码
                if (!qrCodeParam.isHaveBarcode()) {
                    qrresult = BARCODE;
                    throw new Exception("");
                }
            }
            // A new or empty text restarts the per-code state: SecureQR is reinitialised, the
            // label size comes from the result, key, algorithm and lot return to their defaults,
            // and thresholds are requested. netControlParam.isTrue stays false until a callback
            // sets it, so later frames of the same text wait in the next branch.
            if (this.text == null || "".equals(this.text) || !this.text.equals(resultQr.getText())) {//初始化jni
                logDebugInfo("text:" + this.text + ",resultQr.getText()" + resultQr.getText());
                this.text = resultQr.getText();
                if (text == null || "".equals(text)) {
                    throw new Exception("");
                } else {
                    SecureQR.init();
                    is5mmLabel = resultQr.getSize() == 25 ? true : false;
                    setMagic(this.text);
                    isTask = false;
                    netControlParam.isTrue = false;
                    netControlParam.wapPsk = "HmacSHA256";
                    netControlParam.lot = "";
                    netControlParam.mykey = "mykey";
                    successRates.clear();
                    // Only the first new code restarts the timer, giving the server reply a full
                    // 15 seconds.
                    if (isRequest != true) {
                        isRequest = true;
                        stopTimer();
                        startTimer();
                    }
                    getSuccessRate(this.text);
                    throw new Exception("");
                }
            } else if (!netControlParam.isTrue) {
                throw new Exception("");
            } else {
                if (resultQr != null) {
                    // An identical set of metrics means no new verification ran, so it is not
                    // voted again; more than 6 repeats in a row also restart the round.
                    if (errorValue == resultQr.getError() && errorX == resultQr.getTiltX() && errorY == resultQr.getTiltY() && resolution == resultQr.getResolution() && sharpness == resultQr.getSharpness()) {
                        logDebugInfo("errorValue == resultQr.getError()" + resultQr.getText());
                        if (++errorValueCount > 6) {
                            unlockAndResetCount();
                            errorValueCount = 0;

                        }
                        throw new Exception("");
                    } else {
                        errorValueCount = 0;
                        errorValue = resultQr.getError();
                        errorX = resultQr.getTiltX();

                        resolution = resultQr.getResolution();
                        sharpness = resultQr.getSharpness();
                        errorY = resultQr.getTiltY();
                    }
                }
                if (!netControlParam.isTrue) {
                    if (preferenceHelper.getSavedData("task", false)) {
                        handler.obtainMessage(1, NOTDATA, colorMap.get(white), "Connect to the server...").sendToTarget();
                    }
                } else {
                    if (mOpenCvCameraView != null) {
                        // Once per scan, a resolution outside 1.5 to 1.9 zooms to the server T10
                        // or to 200.
                        if (resultQr != null && (resultQr.getResolution() > 1.9 || resultQr.getResolution() < 1.5)) {
                            if (!mActivity.isFinishing() && !isSetting) {
                                isSetting = true;
                                try {
                                    if (tValue.getT10() > 0) {
                                        setZoom(mOpenCvCameraView, Double.valueOf(tValue.getT10()).intValue());
                                    } else {
                                        setZoom(mOpenCvCameraView, Double.valueOf(200).intValue());
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                    if (!startViolentSanning(vsParameters, resultQr)) {
                        return true;
                    }
                    Intent mIntent = new Intent();
                    // Codes 4 and 5 end the scan as FAIL with auth 0.
                    if (resultQr.getCode() == 4 || resultQr.getCode() == 5) {
                        startActivty(State.FAIL, handler, resultQr, false);
                        return true;
                    }
                    // The first two verifier calls are never scored.
                    if (count <= 2) {
                        throw new Exception("");
                    }
                    resultQr = new VerificationResult(resultQr);
                    if (resultQr.getText() == null || "".equals(resultQr.getText())) {
                        throw new Exception("");
                    } else {
                        if (resultQr.getDiff() == null || "".equals(resultQr.getDiff())) {
                            throw new Exception("");
                        } else {
                            // Higher scores mean less error, e.g. a stack error of 10 gives 90.
                            // Non-positive thresholds end the scan as TIMEOUT.
                            double t1 = tValue.getT1();
                            double t2 = tValue.getT2();
                            double t3 = tValue.getT3();
                            double safeValue = 100 - resultQr.getError();
                            double stackScore = 100 - resultQr.getStackError();
                            if (t1 <= 0 || t2 <= 0 || t3 <= 0) {
                                startActivty(State.TIMEOUT, handler, resultQr, false);
                                return true;
                            }
                            sharpnessStats.add(resultQr.getSharpness());
                            tiltXStats.add(resultQr.getTiltX());
                            tiltYStats.add(resultQr.getTiltY());
                            if (qrCodeParam.isDebug()) {
                                debugger.setResult(resultQr);
                                debugger.setSharpness(sharpnessStats.mean());
                                debugger.setTiltX(tiltXStats.mean());
                                debugger.setTiltY(tiltYStats.mean());
                                successRates.add(resultQr);
                            }
                            // A score above T1, or T11 for a 5mm label, sets count_real to
                            // Integer.MAX_VALUE, so the margin check below reports SUCCESS on this
                            // frame; e.g. 90 above the default 85.
                            if (!qrCodeParam.isDebug() && stackScore > (is5mmLabel ? tValue.getT11() : t1)) {
                                count_real = Integer.MAX_VALUE;
                                resultType = FragileQRFrame.QRRESULTFAKE;
                                throw new Exception("");
                            } else if (stackScore > (is5mmLabel ? tValue.getT12() : t2)) {
                                if (resultQr.getSharpness() > tValue.getT9()) {
                                    count_real += 2;
                                } else {
                                    count_real++;
                                }
                                debugger.trackAuthenticity(stackScore);
                                debugger.setCount(count_real, count_uncertain, count_fake, count_norm);
                                resultType = FragileQRFrame.QRRESULTFAKE;
                                throw new Exception("HOLD STEADY");
                            } else {
                                resultType = FragileQRFrame.QRRESULTREAL;
                                // Below T2 the distance is checked first; JavaCameraView.isAuto is
                                // false from onCreate, so by default this only refocuses and
                                // reports the distance.
                                if (resultQr.getResolution() < 1.5) { //距离太远
                                    if (JavaCameraView.isAuto) { //自动放大
                                        setZoom(mOpenCvCameraView, netControlParam.zoomSize += 10);
                                    }
                                    autoFocus();
                                    throw new Exception("TOO FAR");
                                } else if (resultQr.getResolution() > 1.9) { //距离太近
                                    if (JavaCameraView.isAuto) { //自动缩小
                                        setZoom(mOpenCvCameraView, netControlParam.zoomSize -= 10);
                                    }
                                    if (!mActivity.isFinishing()) {
                                        mOpenCvCameraView.autoFocus();
                                    }
                                    throw new Exception("TOO NEAR");
                                } else if (!lock) {
                                    netControlParam.zoomSize = mOpenCvCameraView.getRatioSize();
                                    logDebugInfo("stopTimer  stopTimer 1643," + String.format("count_real=%d,count_uncertain=%d,count_fake=%d,count_norm=%d,T8=%f,countThreshold=%d", count_real, count_uncertain, count_fake, count_norm, tValue.getT8(), netControlParam.COUNT_THRESHOLD));
                                    if (!autofocusWhenInRange) {
                                        autofocusWhenInRange = true;
                                        if (!mActivity.isFinishing()) {
                                            mOpenCvCameraView.autoFocus();
                                        }
                                        if (!qrCodeParam.isDebug()) {
                                            stopTimer();
                                            startTimer();
                                        }
                                    }
                                    //没到结果，正常状态
                                    sendMsg(handler, green, FragileQRFrame.NOTDATA);
                                    // A safe value at or below T4 adds 2 to count_norm when
                                    // sharpness exceeds 92% of T9 (32.2 for a T9 of 35); otherwise
                                    // count_uncertain rises by 1.
                                    if (safeValue <= tValue.getT4()) {
                                        if (resultQr.getSharpness() > tValue.getT9() * 0.92) {
                                            count_norm += 2;
                                        } else {
                                            count_uncertain++;
                                        }
                                        debugger.trackAuthenticity(stackScore);
                                        debugger.setCount(count_real, count_uncertain, count_fake, count_norm);
                                        resultType = FragileQRFrame.QRRESULTNORM;
                                        throw new Exception("");
                                    } else {
                                        if (qrCodeParam.isTiltDetection()) {
                                            //TILT_THRESHOLD_Y 水平变异阀值  /TILT_THRESHOLD_X 垂直变异阀值
                                            if (tiltYStats.mean() > (is5mmLabel ? TILT_THRESHOLD_Y / 2 : TILT_THRESHOLD_Y) || Math.abs(tiltXStats.mean()) > (is5mmLabel ? TILT_THRESHOLD_X / 2 : TILT_THRESHOLD_X)) {
                                                //平面检测
                                                throw new Exception("HOLD PARALLEL");

                                            }
                                            //模糊度检测
                                            if (sharpnessStats.mean() < netControlParam.SHARPNESS_THRESHOLD) {
                                                throw new Exception("TOO BLUR");
                                            }
                                        }
                                        // Above T3, or T13, votes go to count_uncertain; below it,
                                        // sharpness above T9 adds 2 to count_fake, above 92% of T9
                                        // adds 1, and anything blurrier counts as uncertain.
                                        if (stackScore > (is5mmLabel ? tValue.getT13() : t3)) {
                                            if (resultQr.getSharpness() > tValue.getT9()) {
                                                count_uncertain += 2;
                                            } else {
                                                count_uncertain++;
                                            }
                                        } else if (resultQr.getSharpness() > tValue.getT9()) {
                                            count_fake += 2;
                                        } else if (resultQr.getSharpness() > tValue.getT9() * 0.92) {
                                            count_fake++;
                                        } else {
                                            count_uncertain++;
                                        }
                                        debugger.trackAuthenticity(stackScore);
                                        debugger.setCount(count_real, count_uncertain, count_fake, count_norm);
                                        resultType = FragileQRFrame.QRRESULTFAKE;
                                        throw new Exception("HOLD STEADY");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
            error = e1;
        } catch (Error e2) {
            e2.printStackTrace();
        }
        // Nothing is shown when no exception was thrown; an empty message still updates the colour
        // and status.
        if (error != null) {
            switch (resultType) {
                case FragileQRFrame.QRRESULTNORM:
                    if (getConfig()) {
                        drawFourAngle(mat, width, height, 480, red);
                    }
                    sendMsg(handler, white, FragileQRFrame.QRRESULTNORM);
                    handler.obtainMessage(1, FragileQRFrame.QRRESULTNORM, colorMap.get(white), error.getMessage()).sendToTarget();
                    break;
                case FragileQRFrame.QRRESULTREAL:
                    if (getConfig()) {
                        drawFourAngle(mat, width, height, 480, red);
                    }
                    sendMsg(handler, red, FragileQRFrame.QRRESULTREAL);
                    handler.obtainMessage(1, FragileQRFrame.QRRESULTREAL, colorMap.get(red), error.getMessage()).sendToTarget();
                    logDebugInfo("red:" + error.getMessage());
                    break;
                case FragileQRFrame.QRRESULTFAKE:
                    if (getConfig()) {
                        drawFourAngle(mat, width, height, 480, green);
                    }
                    sendMsg(handler, green, FragileQRFrame.QRRESULTFAKE);
                    handler.obtainMessage(1, FragileQRFrame.QRRESULTFAKE, colorMap.get(green), error.getMessage()).sendToTarget();
                    break;
            }
        }
        try {
            if (getConfig()) {
                debugger.draw(mat);
            }
            // The "server" preference picks the request format: the v1 form carries the list, v2
            // carries it as a JSON string. Either one is returned as result code 3 in the "value"
            // extra.
            if (preferenceHelper.getSavedData("upload", false) && successRates.size() > tValue.getT6()) {
                if (preferenceHelper.getSavedData("server", AndroidUtility.v1).equals(AndroidUtility.v1)) {
                    UploadSuccessRateReqDto req = new UploadSuccessRateReqDto();
                    req.setApiToken(preferenceHelper.getSavedData("apiToken", ""));
                    req.setBrand(SystemUtil.getDeviceBrand());
                    req.setModel(SystemUtil.getSystemModel());
                    req.setUaid(AndroidUtility.getUaid(resultQr.getText()));
                    req.setType(isReal);
                    req.setVerificationResult(successRates);
                    String json = JSON.toJSONString(req);
                    Intent intent = new Intent();
                    intent.putExtra("value", json);
                    mActivity.setResult(3, intent);
                    finish();
                } else {
                    UploadSuccessRateReqDtoV2 req = new UploadSuccessRateReqDtoV2();
                    req.setApiToken(preferenceHelper.getSavedData("apiToken", ""));
                    req.setBrand(SystemUtil.getDeviceBrand());
                    req.setModel(SystemUtil.getSystemModel());
                    req.setUaid(AndroidUtility.getUaid(resultQr.getText()));
                    req.setType(isReal);
                    req.setVerificationResult(JSON.toJSONString(successRates));
                    String json = JSON.toJSONString(req);
                    Intent intent = new Intent();
                    intent.putExtra("value", json);
                    mActivity.setResult(3, intent);
                    finish();
                }
            }
            // With a threshold of 5, count_real 8 against count_fake 2 gives 6 > 5 and SUCCESS. A
            // fake lead above 5, or above 5/2 = 2 on the first round, counts as a fake round:
            // rounds one and two reset and refocus, and the third reports FAIL.
            if (netControlParam.isTrue) {
                if ((count_real - count_fake) > netControlParam.COUNT_THRESHOLD) {
                    startActivty(State.SUCCESS, handler, resultQr, true);
                    return true;
                } else if ((count_fake - count_real) > netControlParam.COUNT_THRESHOLD || ((count_fake - count_real) > netControlParam.COUNT_THRESHOLD / 2 && realCout == 0)) {
                    try {

                        if (realCout++ > 1) { //连续两个为假的情况下返回假的图片
                            startActivty(State.FAIL, handler, resultQr, true);
                            return true;
                        } else {
                            lock = false;
                            if (!mActivity.isFinishing()) {
                                mOpenCvCameraView.autoFocus();
                            }
                            unlockAndResetCount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                } else if (count_norm > netControlParam.COUNT_THRESHOLD) {
                    startActivty(State.FAIL, handler, resultQr, true);
                    return true;
                } else if ((count_uncertain - count_fake) > netControlParam.COUNT_THRESHOLD || (count_uncertain - count_real) > netControlParam.COUNT_THRESHOLD) {
                    if ((uncertain_time_count = Integer.parseInt(preferenceHelper.getSavedData("uncertain_time_count", "0")) + 1) < 3) {
                        preferenceHelper.setDataSave("uncertain_time_count", "" + uncertain_time_count);
                        unlockAndResetCount();
                        startActivty(State.QRRESULTUNCERTAIN, handler, resultQr, true);
                        return true;
                    } else {
                        preferenceHelper.setDataSave("uncertain_time_count", "0");
                        unlockAndResetCount();
                        startActivty(State.FAIL, handler, resultQr, true);
                        return true;
                    }
                } else if (count_uncertain > netControlParam.COUNT_THRESHOLD * 4 || count_uncertain > netControlParam.COUNT_THRESHOLD * 3 || count_real > netControlParam.COUNT_THRESHOLD * 3) {
                    if ((uncertain_time_count = Integer.parseInt(preferenceHelper.getSavedData("uncertain_time_count", "0")) + 1) < 3) {
                        preferenceHelper.setDataSave("uncertain_time_count", "" + uncertain_time_count);
                        unlockAndResetCount();
                        startActivty(State.QRRESULTUNCERTAIN, handler, resultQr, true);
                        return true;
                    } else {
                        preferenceHelper.setDataSave("uncertain_time_count", "0");
                        unlockAndResetCount();
                        startActivty(State.FAIL, handler, resultQr, true);
                        return true;
                    }
                }
            } else {
                // Until thresholds arrive, votes are cleared on every frame, so nothing cast
                // before then counts.
                unlockAndResetCount();
            }
        } catch (Throwable e) {
            // failures while evaluating the counters are ignored
        }
        return true;
    }

    /**
     * Sets a boolean field declared in the object's direct superclass to false by reflection; a
     * missing field only prints a stack trace.
     */
    public void setValue(Object object, String key) {
        try {
            Field field = object.getClass().getSuperclass().getDeclaredField(key);
            field.setAccessible(true);
            field.set(object, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as above with the given value; disView uses it to set the camera view's mStopThread.
     */
    public void setValue(Object object, String key, boolean b) {
        try {
            Field field = object.getClass().getSuperclass().getDeclaredField(key);
            field.setAccessible(true);
            field.set(object, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outcomes passed to startActivty, each written as one of the qrresult constants.
     */
    public enum State {NORMAL_QR, SUCCESS, FAIL, ERROR_DATA, TIMEOUT, QRCODEERROR, SERVERERROR, QRRESULTUNCERTAIN, REGISTER}

    public enum CodeType {QR_CODE, BAR_CODE}

    /**
     * A Runnable that carries a gray frame for handle1.
     */
    public abstract class MyClass implements Runnable {
        Mat imgGray;

        public MyClass(Mat gray) {
            this.imgGray = gray;
        }
    }

    /**
     * Runs once per fragment because of boolState, and may be called from the timer thread and
     * network callbacks. In debug mode it sets boolState and returns, so no later call writes a
     * result. A code of 5 is reported as BAR_CODE. Each case sets RESULT_OK with qrtext,
     * scan_format, qrresult and auth extras and calls cleanMemory; finish then always runs.
     */
    public void startActivty(State type, Handler handler, VerificationResult result, boolean auth) {
        if (result != null) {
            logDebugInfo("TOO SUCCESS SCAN:" + result.toString());
        } else {
            if (result == null) {
                result = new VerificationResult();
                result.setText("");
            }
        }
        if (boolState) {
            return;
        } else {
            boolState = true;
        }
        if (qrCodeParam.isDebug()) {
            return;
        }
        Intent mIntent = new Intent();
        lock = true;
        CodeType codeType1;
        if (result.getCode() == 5) {
            codeType1 = CodeType.BAR_CODE;
        } else {
            codeType1 = CodeType.QR_CODE;
        }
        String codeFormat = codeType1.name();
        try {
            switch (type) {
                case NORMAL_QR:
                    handler.obtainMessage(1, NOTDATA, colorMap.get(blue), "NORMAL QR").sendToTarget();
                    mIntent.putExtra("qrresult", QRRESULTNORM);
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("auth", 1);
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case SUCCESS:
                    handler.obtainMessage(1, NOTDATA, colorMap.get(green), "REAL").sendToTarget();
                    mIntent.putExtra("qrresult", QRRESULTREAL);
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("auth", 1);
                    playBeepSoundAndVibrate();
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                // A FAIL after thresholds arrived also saves the scan parameters; auth records
                // whether the verdict came from scoring.
                case FAIL:
                    handler.obtainMessage(1, NOTDATA, colorMap.get(green), "FAKE").sendToTarget();
                    if (result == null) {
                        result = new VerificationResult();
                        result.setText("");
                    }
                    if (netControlParam.isTrue) {
                        setVSParameters();
                    }
                    mIntent.putExtra("qrresult", FragileQRFrame.QRRESULTFAKE);
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    if (auth) {
                        mIntent.putExtra("auth", 1);
                    } else {
                        mIntent.putExtra("auth", 0);
                    }
                    playErrorBeepSoundAndVibrate();
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case ERROR_DATA:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("qrresult", FragileQRFrame.NOTDATA);
                    mIntent.putExtra("auth", 0);
                    mIntent.putExtra("scan_format", codeFormat);
                    if (auth) {
                        mIntent.putExtra("auth", 1);
                    } else {
                        mIntent.putExtra("auth", 0);
                    }
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case TIMEOUT:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("qrresult", FragileQRFrame.TIMEOUT);
                    mIntent.putExtra("auth", 0);
                    mIntent.putExtra("scan_format", codeFormat);
                    if (auth) {
                        mIntent.putExtra("auth", 1);
                    } else {
                        mIntent.putExtra("auth", 0);
                    }
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case QRCODEERROR:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("qrresult", FragileQRFrame.QRCODEERROR);
                    mIntent.putExtra("auth", 0);
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case SERVERERROR:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("qrresult", FragileQRFrame.SERVERERROR);
                    mIntent.putExtra("auth", 0);
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case QRRESULTUNCERTAIN:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("qrresult", FragileQRFrame.QRRESULTUNCERTAIN);
                    mIntent.putExtra("auth", 0);
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
                case REGISTER:
                    mIntent.putExtra("qrtext", result.getText());
                    mIntent.putExtra("scan_format", codeFormat);
                    mIntent.putExtra("qrresult", FragileQRFrame.REGISTER);
                    mIntent.putExtra("auth", 0);
                    mActivity.setResult(Activity.RESULT_OK, mIntent);
                    cleanMemory();
                    break;
            }
        } catch (Exception e) {
            try {
                finish();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A Runnable that carries an Intent.
     */
    public abstract class StartRunnable implements Runnable {
        Intent mData;

        public StartRunnable(Intent intent) {
            this.mData = intent;
        }
    }

    /**
     * Posts what 2 with the debugger's text and the colour's int value, but only once a result
     * exists.
     */
    public void sendMsg(Handler handler, Scalar color, int what) {
        if (resultQr != null) {
            handler.obtainMessage(2, what, colorMap.get(color), debugger.draw()).sendToTarget();
        }
    }

    /**
     * Reads the shared full-screen flag that onCreate sets to false, so normal mode is the
     * default.
     */
    public boolean getConfig() {
        return CameraBridgeViewBase.switchState.isFullScreen();
    }

    public void onReal(View v) {
        finish();
    }

    public void onTest(View v) {
        playErrorBeepSoundAndVibrate();
    }

    public void onFake(View v) {
        finish();
    }

    /**
     * Posts the flash-off to the main handler, so the camera call runs on the UI thread after
     * finish.
     */
    public void closeFlashInfo() {
        try {
            if (mOpenCvCameraView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mOpenCvCameraView.closeFlash();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once because of boolDis. It clears all three handler queues, recycles the bitmaps,
     * tells the camera view to stop (sleep 30, handleRunnableCount 17, isDeal, mStopThread),
     * restores the system UI, interrupts the camera thread, stops the background thread and
     * disables the view. If interrupting the thread, stopping the handler thread or disabling the
     * view throws, the process is killed.
     */
    public void disView(String msg) {
        if (boolDis) {
            return;
        } else {
            boolDis = true;
        }
        logDebugInfo("FragileQRFrame@@@@@@@@@@@@@@@" + msg);
        try {
            if (imageHandler != null) {
                imageHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (handle1 != null) {
                handle1.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            recycleBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JavaCameraView.SLEEP_TIME = 30;
            QrCameraView.handleRunnableCount = 17;
            mOpenCvCameraView.isDeal = true;
            setValue(mOpenCvCameraView, "mStopThread", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AndroidUtility.setSystemUIVisible(mActivity, true);
        } catch (Exception aa) {
            aa.printStackTrace();
        }
        try {
            if (mOpenCvCameraView != null) {
                if (mOpenCvCameraView.getThread().isAlive()) {
                    mOpenCvCameraView.getThread().interrupt();
                    mOpenCvCameraView.getThread();
                }
            }
        } catch (Exception aa) {
            aa.printStackTrace();
            try {

                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e1) {
            }
        }
        try {
            if (handlerThread != null) {
                if (handlerThread != null) {
                    if (handlerThread.isAlive()) {
                        stopBackgroundThread();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {

                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e1) {
            }
        } finally {
            try {
                if (handlerThread != null) {
                    handlerThread.interrupt();
                    handlerThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            disableView();
        } catch (Exception E) {
            E.printStackTrace();
            try {

                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e1) {
            }
        }
    }

    /**
     * finish already calls disView, so this second call returns at the boolDis check.
     */
    public void onFinish(View v) {
        finish();
        disView("--onFinish---");
    }

    /**
     * Screen size from onCreate or setFinalImageSize; a shorter side above 960 makes
     * verifyWatermarkSecond use its paired parameter sets.
     */
    int mCanvasWidth = 1080;
    int mCanvasHeight = 1080;
    int mProcessSize = 480; //Qr区域

    /**
     * Draws the guide pattern centred in the image, every part scaled from size. For size 250 on a
     * 500 image the padding is 125, and the first outline starts at 125 + 34 = 159 with side 45;
     * the filled blocks use a line width of 0.04375 x 250, cast to 10.
     */
    private void drawQRRectangle(Mat base, int imageWidth, int imageHeight, int size) {
        int leftPadding = (int) ((imageWidth - size) / 2);
        int topPadding = (int) ((imageHeight - size) / 2);
        Rect rect0 = new Rect(leftPadding + (int) (0.13750 * size), topPadding + (int) (0.13750 * size), (int) (0.18125 * size), (int) (0.18125 * size));
        Rect rect2 = new Rect(leftPadding + (int) (0.68125 * size), topPadding + (int) (0.13750 * size), (int) (0.18125 * size), (int) (0.18125 * size));
        Rect rect6 = new Rect(leftPadding + (int) (0.13750 * size), topPadding + (int) (0.68125 * size), (int) (0.18125 * size), (int) (0.18125 * size));
        Rect rect0Inside = new Rect(leftPadding + (int) (0.1875 * size), topPadding + (int) (0.1875 * size), (int) (0.0875 * size), (int) (0.0875 * size));
        Rect rect1Inside = new Rect(leftPadding + (int) (0.73125 * size), topPadding + (int) (0.1875 * size), (int) (0.0875 * size), (int) (0.0875 * size));
        Rect rect2Inside = new Rect(leftPadding + (int) (0.1875 * size), topPadding + (int) (0.73125 * size), (int) (0.0875 * size), (int) (0.0875 * size));
        Rect rect3Inside = new Rect(leftPadding + (int) (0.66875 * size), topPadding + (int) (0.66875 * size), (int) (0.03125 * size), (int) (0.03125 * size));
        Rect rectQr2 = new Rect(leftPadding + (int) (0.625 * size), topPadding + (int) (0.625 * size), (int) (0.11875 * size), (int) (0.11875 * size));
        Rect rect0Bold = new Rect(leftPadding + (int) (0.20625 * size), topPadding + (int) (0.20625 * size), (int) (0.04375 * size), (int) (0.04375 * size));
        Rect rect1Bold = new Rect(leftPadding + (int) (0.75 * size), topPadding + (int) (0.20625 * size), (int) (0.04375 * size), (int) (0.04375 * size));
        Rect rect2Bold = new Rect(leftPadding + (int) (0.20625 * size), topPadding + (int) (0.75 * size), (int) (0.04375 * size), (int) (0.04375 * size));
        Rect rect3Bold = new Rect(leftPadding + (int) (0.675 * size), topPadding + (int) (0.675 * size), (int) (0.01875 * size), (int) (0.01875 * size));
        Scalar scalar = FragileQRFrame.tra_white;

        Imgproc.rectangle(base, rect0Bold.tl(), rect0Bold.br(), scalar, (int) (0.04375 * size));
        Imgproc.rectangle(base, rect1Bold.tl(), rect1Bold.br(), scalar, (int) (0.04375 * size));
        Imgproc.rectangle(base, rect2Bold.tl(), rect2Bold.br(), scalar, (int) (0.04375 * size));
        Imgproc.rectangle(base, rect3Bold.tl(), rect3Bold.br(), scalar, (int) (0.01875 * size));

        Imgproc.rectangle(base, rect0.tl(), rect0.br(), scalar, (int) (0.03125 * size));
        Imgproc.rectangle(base, rect2.tl(), rect2.br(), scalar, (int) (0.03125 * size));
        Imgproc.rectangle(base, rect6.tl(), rect6.br(), scalar, (int) (0.03125 * size));
        Imgproc.rectangle(base, rectQr2.tl(), rectQr2.br(), scalar, (int) (0.03125 * size));

        Rect rect0Outside = new Rect(leftPadding + (int) (0.11875 * size), topPadding + (int) (0.11875 * size), (int) (0.2125 * size), (int) (0.2125 * size));
        Rect rect1Outside = new Rect(leftPadding + (int) (0.66875 * size), topPadding + (int) (0.11875 * size), (int) (0.2125 * size), (int) (0.2125 * size));
        Rect rect2Outside = new Rect(leftPadding + (int) (0.11875 * size), topPadding + (int) (0.66875 * size), (int) (0.2125 * size), (int) (0.2125 * size));
        Rect rectTmp3Outside = new Rect(leftPadding + (int) (0.60625 * size), topPadding + (int) (0.60625 * size), (int) (0.15 * size), (int) (0.15 * size));

        Imgproc.rectangle(base, rect0Outside.tl(), rect0Outside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rect1Outside.tl(), rect1Outside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rect2Outside.tl(), rect2Outside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rectTmp3Outside.tl(), rectTmp3Outside.br(), sky_blue, 3);

        Imgproc.rectangle(base, rect0Inside.tl(), rect0Inside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rect1Inside.tl(), rect1Inside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rect2Inside.tl(), rect2Inside.br(), sky_blue, 3);
        Imgproc.rectangle(base, rect3Inside.tl(), rect3Inside.br(), sky_blue, 3);
        // Counts drawings and wraps to 0 at COUNT_THRESHOLD x 1000.
        flashType++;
        if (flashType == (netControlParam.COUNT_THRESHOLD * 1000)) {
            flashType = 0;
        }
    }

    /**
     * Draws four L-shaped corner marks 9 px outside the centred square, each arm reaching 60 px
     * past the square's edge, in 9-px lines. On a 500x500 overlay with size 480 the padding is 10,
     * so the top-left arms run from (1,1) to (70,1) and to (1,70).
     */
    private void drawFourAngle(Mat rgba, int imageWidth, int imageHeight, int size, Scalar mScalar) {
        int leftPadding = (int) ((imageWidth - size) / 2);
        int topPadding = (int) ((imageHeight - size) / 2);
        Point p0 = new Point();
        Point pp0 = new Point();
        pp0.x = p0.x = leftPadding - 9;
        pp0.y = p0.y = topPadding - 9;
        pp0.x = leftPadding + 60;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);
        p0.x = leftPadding - 9;
        p0.y = topPadding - 9;
        pp0.x = leftPadding - 9;
        pp0.y = topPadding + 60;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);

        p0.x = leftPadding + 9 + size;
        p0.y = topPadding - 9;
        pp0.x = leftPadding - 60 + size;
        pp0.y = topPadding - 9;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);
        p0.x = leftPadding + 9 + size;
        p0.y = topPadding - 9;
        pp0.x = leftPadding + 9 + size;
        pp0.y = topPadding + 60;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);

        p0.x = leftPadding - 9;
        p0.y = topPadding + 9 + size;
        pp0.x = leftPadding - 9;
        pp0.y = topPadding - 60 + size;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);

        p0.x = leftPadding - 9;
        p0.y = topPadding + 9 + size;
        pp0.x = leftPadding + 60;
        pp0.y = topPadding + 9 + size;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);

        p0.x = leftPadding + 9 + size;
        p0.y = topPadding + 9 + size;
        pp0.x = leftPadding - 60 + size;
        pp0.y = topPadding + 9 + size;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);


        p0.x = leftPadding + 9 + size;
        p0.y = topPadding + 9 + size;
        pp0.x = leftPadding + 9 + size;
        pp0.y = topPadding - 60 + size;
        Imgproc.line(rgba, p0, pp0, mScalar, 9);

    }

    /**
     * Steps up one zoom level, stopping at the last (400), and shows it.
     */
    public void onPlus(View v) {
        if (sizePoint < (zoomSizes.length - 1)) {
            sizePoint++;
        }
        tv_zoomsize.setText("" + zoomSizes[sizePoint]);
        setZoom(mOpenCvCameraView, zoomSizes[sizePoint]);

    }

    /**
     * Steps down one level, stopping at 100.
     */
    public void onMinus(View v) {
        if (sizePoint > 0) {
            sizePoint--;
        }
        tv_zoomsize.setText("" + zoomSizes[sizePoint]);
        setZoom(mOpenCvCameraView, zoomSizes[sizePoint]);
    }

    public void onPlus() {
        if (sizePoint < (zoomSizes.length - 1)) {
            sizePoint++;
        }
        setZoom(mOpenCvCameraView, zoomSizes[sizePoint]);

    }

    public void onMinus() {
        if (sizePoint > 0) {
            sizePoint--;
        }
        setZoom(mOpenCvCameraView, zoomSizes[sizePoint]);
    }

    /**
     * Guards setZoom against a nested call; an exception resets it so later zooms still work.
     */
    boolean setZoom = false;

    /**
     * Applies Size to mOpenCvCameraView.
     */
    public void setZoom(QrCameraView view, int Size) {
        try {
            if (!setZoom) {
                setZoom = true;
                mOpenCvCameraView.setZoom(Size);
                setZoom = false;
            }
        } catch (Exception e) {
            setZoom = false;
            e.printStackTrace();
        }
    }

    /**
     * Logs at error level only while CameraBridgeViewBase debug is on, which onCreate takes from
     * QRCodeParam.
     */
    private void logDebugInfo(String message) {
        if (CameraBridgeViewBase.getDebug()) {
            Log.e(TAG, message);
        }
    }

    @Override
    public void setFinalImageSize(int frameWidth, int frameHeight, int canvasWidth, int canvasHeight) {
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
        mProcessSize = 480;

        logDebugInfo("setFinalImageSize: " + String.format(" setFinalImageSize width:%d,setFinalImageSize canvasWidth:%d", frameWidth, canvasWidth));
    }

    @Override
    public void drawDebug(Mat mat) {

    }


    /**
     * setSize marks a swap only when the size changes; handle1 clears the mark after redrawing.
     */
    public class SwapObject {
        private boolean isSwap = false;
        private int mSize = 25;

        public SwapObject(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }

        public void setSize(int size) {
            if (size != mSize) {
                mSize = size;
                isSwap = true;
            }
        }

        public boolean isSwap() {
            return isSwap;
        }

        public void setSwap(boolean isSwap) {
            this.isSwap = isSwap;
        }
    }

    /**
     * Returns without a request for an empty text, when the parameters do not ask for thresholds,
     * or in scan-only mode. netControlParam.isTrue then stays false, so the scan waits for the
     * timer. Offline codes go to getOfflineSuccessRate.
     */
    protected void getSuccessRate(String uuid) {
        if (uuid == null || "".equals(uuid)) {
            return;
        }
        if (qrCodeParam == null) {
        } else {
            if (!qrCodeParam.isRequest_T_Value()) {
                return;
            }
        }
        if (qrCodeParam.isOnlyScanQRcode()) {
            return;
        }
        if (qrCodeParam.isOfflineCode()) {
            getOfflineSuccessRate(uuid);
        } else {
            GetSuccessRateReqDto req = new GetSuccessRateReqDto();
            req.setBrand(SystemUtil.getDeviceBrand());
            req.setModel(SystemUtil.getSystemModel());
            req.setUaid(AndroidUtility.getUaid(uuid));
            if (qrCodeParam.getAppCode() != null) {
                req.setAppCode(qrCodeParam.getAppCode());
            }
            if (qrCodeParam.getCompanyCode() != null) {
                req.setCompanyCode(qrCodeParam.getCompanyCode());
            }
            req.setLocale(AndroidUtility.getLanguage(mContext));
            String validateUrl = AndroidUtility.apiBuild(mContext, qrCodeParam.getT_Value_Url());
            if (validateUrl == null) {
                startActivty(State.ERROR_DATA, handler, resultQr, false);
                return;
            }

            // The random string is sent with the encoded request and later used to decode the
            // reply data.
            String randomStr = AndroidUtility.getN();
            BaseEncodeAsynchTask rateTask = new BaseEncodeAsynchTask(mContext, JSON.toJSONString(req), "", validateUrl, randomStr, false, qrCodeParam.getDefaultKeyResId());
            rateTask.setCallBack(new BaseEncodeAsynchTask.CallBack() {
                @Override
                public void setStr(String json) {
                    ResponseBasicEncodeDto basicRes = JSON.parseObject(json, ResponseBasicEncodeDto.class);
                    // Reply code "0" means success; any other code shows the server message and
                    // ends as SERVERERROR.
                    if ("0".equals(basicRes.getCode())) {
                        String str = AndroidUtility.deCodeJson(basicRes.getData(), randomStr);
                        GetSuccessRateResDto res = new GetSuccessRateResDto();
                        res = JSON.parseObject(str, GetSuccessRateResDto.class);
                        if (qrCodeParam.isSecretCode()) { //二维码加密
                            if (res.getUaid() == null || "".equals(res.getUaid())) {
                                startActivty(State.QRCODEERROR, handler, resultQr, false);
                                return;
                            }
                            if (res.getUaid().contains("{")) {
                                JSONObject uaidJson = JSON.parseObject(res.getUaid());
                                if (null != uaidJson.getString("type") && "2".equals(uaidJson.getString("type"))) {
                                    startActivty(State.QRCODEERROR, handler, resultQr, false);
                                    return;
                                }
                            }
                        }
                        if (qrCodeParam.isDebug()) {
                            if (res.getCompanyCode() != null) {
                                logDebugInfo(res.getCompanyCode());
                            }
                        } else {
                            String companyCode = "";
                            if (res.getCompanyCode() != null) {
                                // Whitespace is removed and the text lowercased before it is
                                // compared with NetControlParam.CompanyName.
                                companyCode = res.getCompanyCode().replaceAll("\\s", "").trim().toLowerCase();
                            }
                            if (qrCodeParam.isVerificationCompanyCode()) {
                                if (!NetControlParam.CompanyName.equals(companyCode)) {
                                    startActivty(State.QRCODEERROR, handler, resultQr, false);
                                    return;
                                }
                            }
                        }
                        // QR type 1 marks a plain code, which ends the scan as NORMAL_QR.
                        if (res.getQrCodeType() != null && res.getQrCodeType() == 1) {
                            startActivty(State.NORMAL_QR, handler, resultQr, false);
                        } else {
                            // T1 to T3 are required and also replace T11 to T13, so 5mm labels use
                            // the same limits; a missing one ends as ERROR_DATA.
                            if (res.getT1() != null && res.getT1() > 0) {
                                tValue.setT1(res.getT1());
                                tValue.setT11(tValue.getT1());
                            } else {
                                resultQr.setText(uuid);
                                startActivty(State.ERROR_DATA, handler, resultQr, false);
                                return;
                            }
                            if (res.getT2() != null && res.getT2() > 0) {
                                tValue.setT2(res.getT2());
                                tValue.setT12(tValue.getT2());
                            } else {
                                startActivty(State.ERROR_DATA, handler, resultQr, false);
                                return;
                            }

                            if (res.getT3() != null && res.getT3() > 0) {
                                tValue.setT3(res.getT3());
                                tValue.setT13(tValue.getT3());
                            } else {
                                startActivty(State.ERROR_DATA, handler, resultQr, false);
                                return;
                            }

                            if (res.getT4() != null && res.getT4() > 0) {
                                tValue.setT4(res.getT4());
                            }
                            if (res.getT5() != null && res.getT5() > 0) {
                                tValue.setT5(res.getT5());
                            }
                            if (res.getT6() != null && res.getT6() > 0) {
                                tValue.setT6(res.getT6());
                            }
                            if (res.getT7() != null && res.getT7() > 0) {
                                tValue.setT7(res.getT7());//垂直变异阀值
                                TILT_THRESHOLD = tValue.getT7();
                            }
                            // A server T8 replaces the CPU-based and debug-scaled margin; without
                            // it only tValue's copy is set to 10.
                            if (res.getT8() != null && res.getT8() > 0) {
                                tValue.setT8(res.getT8());//最大检查次数
                                netControlParam.COUNT_THRESHOLD = (int) tValue.getT8();
                            } else {
                                tValue.setT8(10);
                            }
                            if (res.getT9() != null && res.getT9() > 0) {
                                tValue.setT9(res.getT9());// 模糊程度
                                netControlParam.SHARPNESS_THRESHOLD = tValue.getT9();
                            }
                            // Also saved as "T10" so setCameraViewZoom can use it on a later scan.
                            if (res.getT10() != null && res.getT10() > 0) {
                                tValue.setT10(res.getT10());
                                netControlParam.zoomSize = (int) tValue.getT10();
                                preferenceHelper.setDataSave("T10", (float) tValue.getT10());
                            }
                            if (res.getKey() != null && !"".equals(res.getKey())) {
                                netControlParam.mykey = res.getKey();
                            }
                            if (res.getWapPsk() != null && !"".equals(res.getWapPsk())) {
                                netControlParam.wapPsk = res.getWapPsk();
                            }
                            // The watermark comes from the lot when one is given, otherwise from
                            // the code text. isTrue is set only after SecureQR has the watermark,
                            // so scoring never starts without it.
                            if (res.getLot() != null && !"".equals(res.getLot())) {
                                netControlParam.lot = res.getLot();
                                try {
                                    netControlParam.bWatermark = getWatermark(netControlParam.lot);
                                    SecureQR.setWatermark(netControlParam.bWatermark);
                                    unlockAndResetCount();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                try {
                                    netControlParam.bWatermark = getWatermark(uuid);
                                    SecureQR.setWatermark(netControlParam.bWatermark);
                                    unlockAndResetCount();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            netControlParam.isTrue = true;
                        }
                    } else {
                        AndroidUtility.showToastMessage(mContext, basicRes.getMessage());
                        startActivty(State.SERVERERROR, handler, resultQr, false);
                    }
                }

                @Override
                public void setErr() {
                    Log.d(NativeHelper.getString(1178), "response:Err");
                    // A transport error opens the gate but also ends the scan as SERVERERROR.
                    netControlParam.isTrue = true;
                    startActivty(State.SERVERERROR, handler, resultQr, false);
                }

                @Override
                public void doSomething() {

                }
            });
            rateTask.execute();
        }
    }

    /**
     * Builds the URL by joining the saved protocol, host, ":", port and path, so the protocol
     * string must carry its own separator. Thresholds are applied only outside debug mode. A
     * missing T1 to T3 reports ERROR_DATA but still goes on to set the watermark. Unlike the
     * online path, T7 to T10 are not copied into netControlParam.
     */
    protected void getOfflineSuccessRate(String uuid) {
        Log.e("process----", "<<<<<getSuccessRate   result.getText()" + resultQr.getText());
        Log.d("getSuccessRateV2", "getSuccessRateV1:star");
        String validateUrl = qrCodeParam.getOfflineT_ValueUrl();
        String bind_ip = preferenceHelper.getSavedData("bind_ip", AndroidUtility.IP);
        String bind_port = preferenceHelper.getSavedData("bind_port", AndroidUtility.PORT);
        String http_https = preferenceHelper.getSavedData("http_https", AndroidUtility.HTTP);
        String url = http_https + bind_ip + ":" + bind_port + validateUrl;
        GetSuccessRateReqDto req = new GetSuccessRateReqDto();
        req.setApiToken(preferenceHelper.getSavedData("apiToken", ""));
        req.setBrand(SystemUtil.getDeviceBrand());
        req.setModel(SystemUtil.getSystemModel());
        req.setUaid(AndroidUtility.getUaid(uuid));
        String json = JSON.toJSONString(req);
        boolean isDebug = false;
        // Texts in SecureQRConstants.specialQRCodes run the request in debug mode.
        if (SecureQRConstants.specialQRCodes.containsKey(uuid)) {
            isDebug = true;
        }
        BaseAsynchTask rateTask = new BaseAsynchTask(mContext, json, "getSuccessRate", url, false, isDebug);
        rateTask.setCallBack(new BaseAsynchTask.CallBack() {
            @Override
            public void setStr(String json) {
                GetSuccessRateResDto res = new GetSuccessRateResDto();
                res = JSON.parseObject(json, GetSuccessRateResDto.class);
                if (res.getErrCode() == 0) {
                    if (res.getT1() != null && res.getT1() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT1(res.getT1());
                            tValue.setT11(tValue.getT1());
                        }
                    } else {
                        if (!qrCodeParam.isDebug()) {
                            startActivty(State.ERROR_DATA, handler, resultQr, false);
                        }
                    }
                    if (res.getT2() != null && res.getT2() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT2(res.getT2());
                            tValue.setT12(tValue.getT2());
                        }
                    } else {
                        if (!qrCodeParam.isDebug()) {
                            startActivty(State.ERROR_DATA, handler, resultQr, false);
                        }
                    }

                    if (res.getT3() != null && res.getT3() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT3(res.getT3());
                            tValue.setT13(tValue.getT3());
                        }
                    } else {
                        if (!qrCodeParam.isDebug()) {
                            startActivty(State.ERROR_DATA, handler, resultQr, false);
                        }
                    }

                    if (res.getT4() != null && res.getT4() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT4(res.getT4());
                        }
                    }
                    if (res.getT5() != null && res.getT5() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT5(res.getT5());
                        }
                    }
                    if (res.getT6() != null && res.getT6() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT6(res.getT6());
                        }
                    }
                    if (res.getT7() != null && res.getT7() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT7(res.getT7());
                        }
                    }
                    if (res.getT8() != null && res.getT8() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT8(res.getT8());
                        }
                    }
                    if (res.getT9() != null && res.getT9() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT9(res.getT9());
                        }
                    }
                    if (res.getT10() != null && res.getT10() > 0) {
                        if (!qrCodeParam.isDebug()) {
                            tValue.setT10(res.getT10());
                        }
                    }
                    if (res.getKey() != null && !"".equals(res.getKey())) {
                        netControlParam.mykey = res.getKey();
                    }
                    if (res.getWapPsk() != null && !"".equals(res.getWapPsk())) {
                        netControlParam.wapPsk = res.getWapPsk();
                    }
                    if (res.getLot() != null && !"".equals(res.getLot())) {
                        netControlParam.lot = res.getLot();
                        try {
                            netControlParam.bWatermark = getWatermark(netControlParam.lot);
                            SecureQR.setWatermark(netControlParam.bWatermark);
                            unlockAndResetCount();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        try {
                            netControlParam.bWatermark = getWatermark(uuid);
                            SecureQR.setWatermark(netControlParam.bWatermark);
                            unlockAndResetCount();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    try {
                        netControlParam.bWatermark = getWatermark(uuid);
                        SecureQR.setWatermark(netControlParam.bWatermark);
                        unlockAndResetCount();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                netControlParam.isTrue = true;
            }

            @Override
            public void setErr() {
                Log.d(NativeHelper.getString(1168), "getSuccessRateV1 response:Err");
                try {
                    netControlParam.bWatermark = getWatermark(uuid);
                    SecureQR.setWatermark(netControlParam.bWatermark);
                    unlockAndResetCount();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                netControlParam.isTrue = true;
            }
        });
        rateTask.execute();
    }

    /**
     * Requires the saved host settings and the upload flag, otherwise ends as ERROR_DATA.
     * Scan-only mode returns at once. It sends the collected results with netControlParam.type and
     * finishes on any reply.
     */
    protected void uploadSuccessRate(String uuid, int onlyId, int type, VerificationResult result) {
        String ip = preferenceHelper.getSavedData("bind_ip", AndroidUtility.IP);
        String port = preferenceHelper.getSavedData("bind_port", AndroidUtility.PORT);
        String http = preferenceHelper.getSavedData("http_https", AndroidUtility.HTTP);
        if (port == null || ip == null || http == null) {
            startActivty(State.ERROR_DATA, handler, resultQr, false);
            return;
        }
        if (qrCodeParam == null) {
        } else {
            if (!qrCodeParam.isUpload()) {
                startActivty(State.ERROR_DATA, handler, resultQr, false);
                return;
            }
        }
        if (qrCodeParam.isOnlyScanQRcode()) {
            return;
        }
        String url = http + ip + ":" + port + qrCodeParam.getUploadUrl();
        UploadSuccessRateReqDto req = new UploadSuccessRateReqDto();
        req.setApiToken(preferenceHelper.getSavedData("apiToken", ""));
        req.setBrand(SystemUtil.getDeviceBrand());
        req.setModel(SystemUtil.getSystemModel());
        req.setUaid(AndroidUtility.getUaid(uuid));
        req.setVerificationResult(successRates);
        req.setType(netControlParam.type);
        String json = JSON.toJSONString(req);
        BaseAsynchTask uploadTask = new BaseAsynchTask(mContext, json, "uploadSuccessRate", url, false);
        uploadTask.setCallBack(new BaseAsynchTask.CallBack() {
            @Override
            public void setStr(String json) {
                Log.d("response", NativeHelper.getString(1164) + json);
                finish();
            }

            @Override
            public void setErr() {
                finish();
            }
        });
        uploadTask.execute();
    }
}
