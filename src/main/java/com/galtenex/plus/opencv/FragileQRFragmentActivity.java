/*
 * Hosts the FragileQRFrame scanning fragment in a full-screen activity with a navigation bar and a
 * bottom tab bar. onCreate registers with the application's activity manager and stores the
 * support FragmentManager in a static field so the static pop helpers can reach it. It then builds
 * the tabs and header and commits the frame onto the back stack. After 200 ms it uses OpenCV to
 * draw a dimming overlay with a clear centre square into the backimg view. The challenge and
 * transaction tabs finish with RESULT_CANCELED and a nav_type extra naming the tab. Touches
 * trigger autofocus and reset a counter in the frame, and finish, back and destroy shut the frame
 * down.
 */
package com.galtenex.plus.opencv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.qr.camera.QrCameraView;
import com.galtenex.scan.FragileQRFrame;
import com.galtenex.calnoro.utils.StringUtils;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

import app.strings.NativeHelper;

public class FragileQRFragmentActivity extends FragmentActivity implements View.OnClickListener {
    public static final String TAG = "FragileQRFragment";
    /**
     * These three values are set as tags on the radio buttons and switched on in onClick, so they
     * must stay distinct.
     */
    static final int capture_fragment_tab = 2;
    static final int challenge_fragment_tab = 3;
    static final int transaction_fragment_tab = 4;
    FragileQRFrame fragileQRFrame = null;

    NavigationBar mNavigationBar = null;
    Context mContext;

    /**
     * Found lazily on the first touch, inside the frame fragment's view.
     */
    QrCameraView mOpenCvCameraView = null;

    public RelativeLayout layout_bottom;
    public RadioButton rb_camera;
    private RadioButton rb_challenge, rb_transaction;

    /**
     * Static so that the pop helpers work without an instance. It holds the manager of the most
     * recently created instance until that instance is destroyed.
     */
    private static FragmentManager mFragmentManager;


    /**
     * Pops count minus one entries, leaving the bottom entry. For example, a count of 3 gives two
     * pops and one entry kept, and a count of 0 or 1 pops nothing. The count is read once because
     * popBackStack is queued rather than applied at once.
     */
    public static void popAllFragments() {
        LogUtils.loge(NativeHelper.getString(2091), "[FragileQRFragmentActivity.popAllFragments]");
        if (mFragmentManager != null) {
            int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
            for (int i = 0; i < backStackEntryCount - 1; i++) {
                mFragmentManager.popBackStack();
            }
        }
    }

    /**
     * Does nothing when no instance currently owns the static manager.
     */
    public static void popCurrentFragment() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.popCurrentFragment]");
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack();
        }
    }


    @Override
    protected void onResume() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onResume]");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onPause]");
        super.onPause();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onCreate]");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_bottom_navigationbar_fragile);
        mContext = this;

        TokenApplication.getAppManager().addActivity(this);

        // Set before initFragment, which begins its transaction on this field.
        mFragmentManager = getSupportFragmentManager();
        BaseFragment.newInstance(mContext.getApplicationContext());
        initUI();
        setHead();
        initFragment();

        // Delayed so the image view has been laid out. If its width is still 0 after 200 ms the
        // overlay is skipped and not retried.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                ImageView icon = findViewById(R.id.backimg);
                if (icon.getWidth() <= 0) {
                    return;
                }
                createMat(icon.getWidth(), icon.getHeight(), icon);
            }
        }, 200);

        Intent intent = getIntent();
        // Defaults to true. False hides the bar with GONE, which frees its space; this runs after
        // initUI, so it overrides the INVISIBLE set there.
        boolean isShow = intent.getBooleanExtra("isShow", true);
        if (!isShow) {
            layout_bottom = findViewById(R.id.layout_bottom);
            layout_bottom.setVisibility(View.GONE);
        }


    }

    void initFragment() {
        fragileQRFrame = new FragileQRFrame();
        FragmentTransaction transaction = this.mFragmentManager.beginTransaction();
        // Replaced into camera_layout and added to the back stack, so the frame is the bottom
        // entry that popAllFragments keeps.
        transaction.replace(R.id.camera_layout, fragileQRFrame);
        transaction.addToBackStack(null);
        transaction.commit();

        // setStatusBarColor exists only from Lollipop, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

    }

    // Semi-transparent overlay with a fully transparent centred square of half the width
    public Mat createMat(int width, int height, ImageView view) {


        // Size takes width first, so the Mat has height rows and width columns; every pixel starts
        // black with alpha 127, about half opaque.
        Mat mat = new Mat(new Size(width, height), CvType.CV_8UC4, new Scalar(0, 0, 0, 127));

        // The square's side is half the width and it is centred, so height must be at least
        // width/2. For example, 1080 by 1920 gives a side of 540 at x 270, y 690.
        final int fragile_qr_side = width / 2;

        int xcoord = (mat.width() - fragile_qr_side) / 2;
        int ycoord = (mat.height() - fragile_qr_side) / 2;

        Rect rectCrop = new Rect(xcoord, ycoord, fragile_qr_side, fragile_qr_side);
        Mat roiImg = mat.submat(rectCrop);
        // submat shares data with mat, so clearing it to alpha 0 punches a fully transparent hole
        // in the overlay itself.
        roiImg.setTo(new Scalar(0, 0, 0, 0));

        // matToBitmap needs a bitmap of the Mat's exact size, so it uses cols and rows.
        Bitmap bitmap_gray_fragile_qr_code = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        setImageViewMat(view, mat, bitmap_gray_fragile_qr_code, true);
        // setImageViewMat was called with isReleaseMat true, so the returned Mat has already been
        // released.
        return mat;
    }


    public void setImageViewMat(ImageView view, Mat mat, Bitmap bitmap, boolean isReleaseMat) {
        // The pixels are copied into the bitmap before the optional release, so the Mat's data is
        // still valid while it is read.
        Utils.matToBitmap(mat, bitmap);
        if (isReleaseMat) {
            mat.release();
        }

        if ((bitmap != null) && !bitmap.isRecycled()) {
            view.setAdjustViewBounds(true);
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void initUI() {
        layout_bottom = findViewById(R.id.layout_bottom);
        rb_camera = (RadioButton) findViewById(R.id.rb_camera);
        // The camera tab is disabled because this screen is the camera; its case in onClick does
        // nothing.
        rb_camera.setTag(capture_fragment_tab);
        rb_camera.setOnClickListener(this);
        rb_camera.setEnabled(false);

        rb_challenge = (RadioButton) findViewById(R.id.rb_challenge);
        rb_challenge.setTag(challenge_fragment_tab);
        rb_challenge.setOnClickListener(this);

        rb_transaction = (RadioButton) findViewById(R.id.rb_transaction);
        rb_transaction.setTag(transaction_fragment_tab);
        rb_transaction.setOnClickListener(this);

        cleanUI();
        String from_activity = getIntent().getStringExtra("activity");

        // From UserListActivity the bar is made INVISIBLE, which keeps its layout space but hides
        // it.
        if(UserListActivity.class.getName().equals(from_activity))
        {
            layout_bottom.setVisibility(View.INVISIBLE);
        }
    }

    void setHead() {
        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);

        String title = getIntent().getStringExtra("title");
        // Uses the intent's title, or R.string.scan when it is null or empty.
        mNavigationBar.setBarTitle(StringUtils.isEmpty(title) ? mContext.getString(R.string.scan) : title);
        NavigationBar.NavigationBarListener navlistener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int key) {
                LogUtils.loge(NativeHelper.getString(706), "[FragileQRFragmentActivity.OnNavigationButtonClick]");
                // Only key 0 is handled, and it closes the activity; other keys are ignored.
                switch (key) {
                    case 0:
                        finish();
                        break;
                }
            }
        };

        mNavigationBar.setNavigationBarListener(navlistener);
    }

    void cleanUI() {
        rb_camera.setBackgroundResource(R.drawable.ic_camera);
        rb_challenge.setBackgroundResource(R.drawable.ic_challenge);
        rb_transaction.setBackgroundResource(R.drawable.ic_transaction);
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onClick]");
        // Every view registered with this listener carries an Integer tag from initUI; a view
        // without one would fail on unboxing.
        int index = (int) v.getTag();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        cleanUI();
        Intent intent = new Intent();
        switch (index) {
            case capture_fragment_tab:
                break;

            case challenge_fragment_tab:
                // The caller receives RESULT_CANCELED plus nav_type "challenge" and can switch to
                // that tab; the transaction case does the same with "transaction".
                intent.putExtra("nav_type", "challenge");
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

            case transaction_fragment_tab:
                intent.putExtra("nav_type", "transaction");
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    public void onFinish(View btn) {
        finish();
    }

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onBackPressed]");

        if (fragileQRFrame != null) {
            // The frame is shut down before the back stack is handled. The overridden finish
            // called afterwards calls fragileQRFrame.finish again, so the frame sees finish more
            // than once.
            fragileQRFrame.disView("--onBackPressed---");
            fragileQRFrame.finish();
        }
        super.onBackPressed();
        finish();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.onTouchEvent]");
        // The superclass result is ignored; returning true consumes every touch event.
        super.onTouchEvent(event);
        try {

            // Throws if the frame has no view yet; the catch below absorbs that and a later touch
            // tries again.
            if (this.mOpenCvCameraView == null) {
                this.mOpenCvCameraView = (QrCameraView) fragileQRFrame.getView().findViewById(R.id.qr_activity_java_surface_view);
            }


            if (!isFinishing() && this.mOpenCvCameraView != null) {
                this.mOpenCvCameraView.autoFocus();
            }
            // Runs on every touch, even when autofocus was skipped.
            unlockAndResetCount();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return true;
    }


    private void unlockAndResetCount() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.unlockAndResetCount]");
        if (fragileQRFrame != null) {
            fragileQRFrame.unlockAndResetCount();
        }
    }

    @Override
    public void finish() {
        LogUtils.loge(TAG, "[FragileQRFragmentActivity.finish]");
        // The activity is finished first, then the frame is told to finish, whether finish came
        // from a tab, the navigation bar or back.
        super.finish();
        if (fragileQRFrame != null) {
            fragileQRFrame.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TokenApplication.getAppManager().finishActivity(this);
        // The field is cleared only if it still holds this instance's manager, so destroying an
        // older instance later does not wipe a newer one's.
        if (mFragmentManager == getSupportFragmentManager()) {
            mFragmentManager = null;
        }
    }
}
