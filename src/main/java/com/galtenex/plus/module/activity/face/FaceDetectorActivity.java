/*
 * Screen that hosts a face liveness frame. onCreate inflates the layout and then reads the
 * launching intent into a new static ReAuthenticationEnDeBean and into static flags, so other
 * classes can read them after launch. It then sets the navigation bar title from the "act" extra
 * and makes the left button close the screen. Each launch replaces the static values left by the
 * previous one.
 */
package com.galtenex.plus.module.activity.face;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.ReAuthenticationEnDeBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class FaceDetectorActivity extends BaseActivity {
    public final static String TAG = "FaceDetectorActiv";

    private NavigationBar mNavigationBar;
    private FixedAspectRatioFrameLayout framelayout_liveness;

    /**
     * Static and rebuilt in getIntentData on every launch, holding the path, algorithm type,
     * root-check flag, token, udid, sn and context.
     */
    public static ReAuthenticationEnDeBean reAuthenBean;
    /**
     * Static mode flags, overwritten from intent extras on each launch; they default to false when
     * an extra is absent.
     */
    public static Boolean transactionReAuthen = false;
    public static Boolean settingface = false;
    Context mContext;
    Intent intent = null;
    Dialog dialog = null;
    /**
     * Static copy of the "act" extra that setHead uses to pick the title; it is null when the
     * extra is absent.
     */
    static String act ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[FaceDetectorActivity.onCreate]");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_activity_realtime_face_framelayout);

        framelayout_liveness = findViewById(R.id.framelayout_liveness);
        mContext = this;

        getIntentData();

    }

    void getIntentData(){
        intent = getIntent();
        reAuthenBean = new ReAuthenticationEnDeBean();
        // Stored as the bean's algorithm type; it defaults to 0 when the extra is missing.
        int intExtra =  intent.getIntExtra(NativeHelper.getString(180), 0);
        // 获取是否需要检测 root
        Boolean checkRoot = intent.getBooleanExtra("checkroot", false);
        String tokenstring = intent.getStringExtra("tokenstring");
        String udid = intent.getStringExtra("udid");
        String sn = intent.getStringExtra("sn");
        String reAuthenurl= intent.getStringExtra("reaurl");
        // The bean's path is set only when "reaurl" is supplied, so an absent extra leaves the
        // bean's own default.
        if(reAuthenurl != null){
            reAuthenBean.setPath(reAuthenurl);
        }

        reAuthenBean.setAlgorithmtype(intExtra);
        reAuthenBean.setCheckRoot(checkRoot);
        reAuthenBean.setTokenstring(tokenstring);
        reAuthenBean.setUdid(udid);
        reAuthenBean.setSn(sn);
        // The bean keeps a reference to this activity as its context.
        reAuthenBean.setContext(mContext);
        Boolean settingface_ = intent.getBooleanExtra("settingface",false);
        Boolean transaction  = intent.getBooleanExtra("transaction",false);
        // getBooleanExtra returns a primitive, so the null test never matches. Example: extra true
        // gives true; extra false or missing gives false.
        settingface = (settingface_==null || !settingface_)?false:true;
        transactionReAuthen = (transaction==null || !transaction)?false:true;
        act= intent.getStringExtra("act");
        setHead();
    }

    void setHead() {
        mNavigationBar = findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        // Only the exact value "enrollFace" selects the setting title; any other value, or null,
        // shows the verify title.
        if("enrollFace".equals(act)){
            mNavigationBar.setBarTitle(getResources().getString(R.string.perform_face_setting));
        }else{
            mNavigationBar.setBarTitle(getResources().getString(R.string.perform_face_verify));
        }
        NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {

            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(143), "[FaceDetectorActivity.OnNavigationButtonClick]");

                // Button index 0 finishes the activity; the right layout is hidden, and any other
                // index is ignored.
                switch (which) {
                    case 0:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        mNavigationBar.setNavigationBarListener(navigationBarListener);
    }


}
