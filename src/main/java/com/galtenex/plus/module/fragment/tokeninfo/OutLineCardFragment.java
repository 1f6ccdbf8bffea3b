/*
 * Shows a time-based one-time password for a stored token and refreshes it once a second, together
 * with a countdown bar. onCreateView reads the token record map from the fragment arguments and
 * sets the navigation bar title from it through setHead. It then computes the first code with
 * YESsafeTokenSDK from the record's encrypted seed and queues the runnable on the handler. Each
 * run of the runnable regenerates the code, redraws the bar and reschedules itself, and
 * onDestroyView removes it. The map, otpType, the handler and the progress bar are shared across
 * these steps, so the map must be loaded before setHead runs and the bar must exist before the
 * first tick.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.TokenProgress;

import flexjson.JSONDeserializer;

import java.util.Calendar;
import java.util.Map;

import app.strings.NativeHelper;

public class OutLineCardFragment extends BaseFragment {

    public  static   final  String   TAG="OutLineCardFragme";
    public  Activity mActivity;
    public  int     operType=0;
    /**
     * Delay in milliseconds between ticks of the refresh runnable.
     */
    public  int   Time=1000;
    NavigationBar mNB;
    TokenProgress mPB;
    boolean        isShowButton= false;
    int otpType=0;
    private EditText otp_edit ;
    private Button   otp_button ;
    private RelativeLayout  otp_LL,relativeLayout_otp;
    /**
     * Starts from a NativeHelper string and is replaced by the "userlistindex" argument when that
     * argument is present.
     */
    String    mUli=NativeHelper.getString(2410);
    public static String mOffset = "";
    public static String mOcrasn = "";
    public static String mOcrasuite = "";
    public static String mOcraseed = "";
    public static String mTotpsn = "";

    String userid="";
    boolean  mMenupush=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[OutLineCardFragment.onCreateView]");

        View view = inflater
                .inflate(R.layout.is_fragment_outline_card, container, false);
        mNB = (NavigationBar) view.findViewById(R.id.navigationBar1);
        otp_LL=(RelativeLayout)view.findViewById(R.id.otp_LL);
        relativeLayout_otp =(RelativeLayout)view.findViewById(R.id.relativeLayout_otp);
        mActivity =getActivity();

        otp_edit =(EditText)view.findViewById(R.id.otp_edit);
        otp_button=(Button)view.findViewById(R.id.otp_Button);
        otp_edit.setGravity(Gravity.CENTER);
        otp_edit.setTextColor(getResources().getColor(R.color.bg_green));
        // With operType 1 the field becomes an editable, left-aligned, black-text input that has
        // focus. With operType 2 the field's container and the button are hidden.
        otp_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtils.loge(NativeHelper.getString(1190), "[OutLineCardFragment.onClick]");
                if(operType==1)
                {
                    otp_LL.setVisibility(View.VISIBLE);
                    otp_button.setVisibility(View.GONE);
                    otp_edit.setText("");

                    otp_edit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                    otp_edit.setTextColor(getResources().getColor(R.color.black));
                    otp_edit.setEnabled(true);

                    otp_edit.requestFocus();
                }
                else if(operType==2)
                {
                    otp_LL.setVisibility(View.GONE);
                    otp_button.setVisibility(View.GONE);

                }
            }
        });

        // The button starts hidden and the field read-only, so the field only displays the
        // generated code.
        otp_button.setVisibility(View.GONE);
        otp_edit.setEnabled(false);
        Bundle bundle = getArguments();
        CharSequence listIndex=bundle.getCharSequence("userlistindex");
        if(listIndex!=null) {
            mUli = listIndex.toString();
        }

        algorithmType=bundle.getInt("algorithmType", 0);
        otpType=bundle.getInt("otpType", 0);

        // The map must be set here, before setHead, because setHead reads column6 from it. Missing
        // arguments or a missing "map" entry throw at this point, outside both try blocks.
        map= ((SerializableMap) getArguments().get("map")).getMap();
        setHead();

        otp_LL.setVisibility(View.VISIBLE);


        try {
            if (map!=null) {

                // The seed comes from column4 and is passed with the device key and Android ID,
                // and keyIter is parsed as an integer. A non-numeric keyIter throws, and the catch
                // below then skips handler.post, so the refresh never starts.
                String otpResult= YESsafeTokenSDK.generateOTPByEncryptSeed(""+map.get("column4"),AndroidUtility.getKey(mActivity),AndroidUtility.getAndroidId(mActivity),Integer.parseInt(""+map.get("keyIter")),Constants.AES256,"","TOTP",otpType,false);
                otp_edit.setText(otpResult);
            } else {
                Toast.makeText(mContext, R.string.token_no_exits, Toast.LENGTH_LONG).show();
            }

            // post only queues the runnable, which runs after onCreateView returns, so mPB from
            // createProgressBar below already exists at the first tick.
            handler.post(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Adds a bar with 10-pixel side margins, full width and height 20, and passes 14 as
            // curTime.
            createProgressBar(relativeLayout_otp, 10, 10, FrameLayout.LayoutParams.FILL_PARENT, 20, 14);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the callbacks stops the runnable from writing to views after they are detached.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }
    private  Map<String,Object > map;

    Handler handler =new Handler();
    // Refreshes the OTP and the countdown bar once per tick
    Runnable runnable=new Runnable() {
        @Override
        public void run() {

            String stepKey = NativeHelper.getString(1175);
            LogUtils.loge(TAG, "[OutLineCardFragment.run]");
            
            try {
                if(map!=null)
                {

                    String otpResult= YESsafeTokenSDK.generateOTPByEncryptSeed(""+map.get("column4"),AndroidUtility.getKey(mActivity),AndroidUtility.getAndroidId(mActivity),Integer.parseInt(""+map.get("keyIter")), Constants.AES256,"","TOTP",otpType,false);
                    otp_edit.setText(otpResult);
                    // The step defaults to 30 seconds and uses the map value under stepKey when
                    // one is present. String concatenation turns null into "null", so the empty
                    // test catches blank values and the null test catches missing ones.
                    int Tstep=30;

                    if(!"".equals(""+map.get(stepKey))&&map.get(stepKey)!=null){
                        Tstep=Integer.parseInt(""+map.get(stepKey));
                    }


                    mPB.setOtp("");
                    mPB.setMax(Tstep);
                    // Progress follows the wall-clock second rather than a stored start time. For
                    // example, with Tstep 30 at second 47, curSecond becomes 17 and progress is 18
                    // of 30. The bar turns red when curSecond is above 24, that is at seconds
                    // 25–29 and 55–59.
                    int curSecond = Calendar.getInstance().get(Calendar.SECOND) ;


                    if (curSecond  >= Tstep)
                    {
                        curSecond   = curSecond   % Tstep;
                    }



                    mPB.setProgress(curSecond % Tstep+1);


                    if(curSecond >Tstep-6)
                    {
                        Drawable drawable_red = getResources().getDrawable(R.drawable.progressbar_red);
                        mPB.setProgressDrawable(drawable_red);

                    }
                    else
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.progressbar);
                        mPB.setProgressDrawable(drawable);

                    }



                    // This is the only place the tick is rescheduled, so a null map or any
                    // exception thrown above ends the refresh loop.
                    handler.postDelayed(this,Time);

                }
                else
                {
                    // Without a map the field shows fixed text, and no further tick is scheduled.
                    otp_edit.setText("123456");
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("exception...");
            }

        }
    };

    /**
     * Builds the bar and sets its first progress to the raw second (0–59). The first tick then
     * rescales it with setMax and the step-based progress.
     */
    public void createProgressBar(RelativeLayout rl, int leftMargin, int rightMargin, int width, int height, int curTime) throws Exception {
        LogUtils.loge("OutLineCardFragme", "[OutLineCardFragment.createProgressBar]");
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(width, height);
        mPB = new TokenProgress(mActivity, null, android.R.attr.progressBarStyleHorizontal, curTime);
        mPB.setIndeterminate(false);
        mPB.setMinimumHeight(10);
        mPB.setBackgroundResource(R.color.bg_grey);

        int curSecond = Calendar.getInstance().get(Calendar.SECOND) ;
        mPB.setOtp("");

        mPB.setProgress(curSecond);


        rlParams.leftMargin = leftMargin;
        rlParams.rightMargin = rightMargin;
        rl.addView(mPB, rlParams);
    }
    /**
     * Sets the bar title from column6 when that value starts with "otpauth" and its second
     * '|'-separated part is JSON holding "userid". For example, "otpauth…|{\"userid\":\"u1\"}"
     * gives the title "u1". Any other value gives the title "YESsafe" and a redownload toast.
     * Exceptions, such as bad JSON or a null map, are logged only when debugBool is set.
     */
    public void setHead() {
        LogUtils.loge("OutLineCardFragme", "[OutLineCardFragment.setHead]");

        try
        {
            mNB.getLeftLayout().setVisibility(View.GONE);
            mNB.getRightLayout().setVisibility(View.GONE);

            String column6="" + map.get("column6");
            // The length check makes substring(0,7) valid and also requires at least one character
            // after the prefix.
            if (column6.length()>7&&column6.substring(0,7).toString().equals("otpauth")) {
                // split takes a regex, so the pipe must be escaped. Otherwise "|" would match the
                // empty string between every pair of characters.
                String arrays[]=column6.split("\\|");
                String jsonbefore;
                if (arrays.length>1){
                    jsonbefore = arrays[1];
                    if (jsonbefore!=null) {

                        JSONDeserializer<UserId> valueDeserializer = new JSONDeserializer();
                        UserId tt = valueDeserializer.deserialize(jsonbefore, UserId.class);
                        userid = tt.getUserid();
                        mNB.setBarTitle(userid);
                    }else {
                        mNB.setBarTitle("YESsafe");
                        Toast.makeText(mActivity, R.string.redownload, Toast.LENGTH_LONG).show();
                    }
                }else {
                    mNB.setBarTitle("YESsafe");
                    Toast.makeText(mActivity, R.string.redownload, Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                mNB.setBarTitle("YESsafe");
                Toast.makeText(mActivity, R.string.redownload, Toast.LENGTH_LONG).show();
            }
        }

        catch(Exception ex)
        {
            if (AndroidUtility.debugBool)
            {
                ex.printStackTrace();
                AndroidUtility.logError(ex.getMessage(), "TAG");
            }

        }


    }
    private int  algorithmType;


    private View.OnLongClickListener num1longlisenter = new View.OnLongClickListener()
    {
        // Returning true consumes the long press, so no further long-click handling runs.
        public boolean onLongClick(View v) {

            LogUtils.loge(NativeHelper.getString(1198), "[OutLineCardFragment.onLongClick]");
            return true;
        }
    };



    /**
     * flexjson fills this bean through setUserid, so the property name must match the JSON key
     * "userid"; other keys are not read into this class.
     */
    public static  class  UserId
    {
        private  String userid;

        public String getUserid() {
            LogUtils.loge(NativeHelper.getString(2346), "[OutLineCardFragment.getUserid]");
            return userid;
        }

        public void setUserid(String userid) {
            LogUtils.loge(TAG, "[OutLineCardFragment.setUserid]");
            this.userid = userid;
        }
    }

}
