/*
 * Shows what a scanned easy-login QR code asks for and lets the user confirm or cancel it.
 * onCreate queues a getLoginClient message to mHandler, which starts a worker thread that builds
 * an info URL from the QR text, downloads the response and sends it back as a showinfo message. On
 * the main thread that text is parsed as JSON, and each key/value pair becomes a row in
 * layout_addview. Confirm hands the QR text back to the caller, while cancel and the back button
 * only finish.
 */
package com.galtenex.plus.module.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.widget.NavigationBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

import app.strings.NativeHelper;

public class EasyLoginScanActivity extends BaseActivity {

    public static final String TAG = "EasyLoginScanActi";
    private NavigationBar mNavigationBar;
    private Button btn_login_confirm;
    private Button btn_login_cancel;
    String loginurls;
    TextView tv_remind2;
    Context mContext;
    /**
     * Message codes for mHandler: getLoginClient starts the background fetch, and showinfo carries
     * the fetched text back to the main thread.
     */
    public static final int getLoginClient=1;
    public static final int showinfo=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(NativeHelper.getString(1273), "[EasyLoginScanActivity.onCreate]");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_easylogin);
        mContext=this;
        // Needs intent extras holding the scanned text; that text is both the base of the info
        // request and what confirm returns.
        loginurls = getIntent().getExtras().getString("qrtext");

        btn_login_confirm = (Button) findViewById(R.id.btn_login_confirm);
        btn_login_cancel = (Button) findViewById(R.id.btn_login_cancel);
        tv_remind2= (TextView) findViewById(R.id.tv_remind2);
        layout_addview= (LinearLayout) findViewById(R.id.layout_addview);

        btn_login_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LogUtils.loge(NativeHelper.getString(60), "[EasyLoginScanActivity.onClick]");
                // Returns the QR text with nav_type "login" under result code 0, which is the
                // value of RESULT_CANCELED. Cancel and back finish without data, so the caller
                // tells them apart by the returned intent.
                Bundle b = new Bundle();
                b.putString("qrtext",loginurls);
                b.putString("nav_type", "login");
                Intent intent=new Intent("com.galtenex.easy.scanlogin");
                intent.putExtras(b);
                setResult(0, intent);
                finish();
            }
        });
        btn_login_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LogUtils.loge(NativeHelper.getString(46), "[EasyLoginScanActivity.onClick]");

                // Finishes without setResult, so the caller receives no data.
                finish();
            }
        });
        setHead();
        // sendMessage queues the request on the main looper, so the fetch starts only after
        // onCreate returns.
        Message message = new Message();
        message.what = getLoginClient;
        mHandler.sendMessage(message);//开始请求解析请求类容
    }

    ;

    void setHead() {

        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.getLeftLayout().setVisibility(View.VISIBLE);
        mNavigationBar.setImageLeftLayout(R.drawable.back2);
        mNavigationBar.setBarTitle(getString(R.string.easy_login_title));
        // 给按钮添加监听器
        NavigationBar.NavigationBarListener navbarListener = new NavigationBar.NavigationBarListener() {
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(39), "[EasyLoginScanActivity.OnNavigationButtonClick]");

                // Only button 0, the left back button, is handled; any other value does nothing.
                switch (which) {
                    case 0:
                        // Left button logic
                        finish();
                        break;
                }
            }
        };

        mNavigationBar.setNavigationBarListener(navbarListener);


    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * its messages run there; the worker thread posts showinfo back through it before views are
     * touched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String suffix = NativeHelper.getString(65);
            LogUtils.loge(TAG, "[EasyLoginScanActivity.handleMessage]");

            super.handleMessage(msg);
            switch (msg.what) {

                case getLoginClient:

                    new Thread(new Runnable() {
                        public void run() {
                            String keyTagStr=NativeHelper.getString(2224);
                            LogUtils.loge(TAG, "[EasyLoginScanActivity.run]");

                            InputStream inputStream = null;
                            try {

                                // The text before the first "EASYLogin" is the server base. If the
                                // text has no "EASYLogin", the array has one element and the whole
                                // text is used as the base.
                                String[] loginHttpsUrlStr= loginurls.split("EASYLogin");
                                String temloginUrl="";
                                if (loginHttpsUrlStr.length>1){
                                    if (loginHttpsUrlStr[1].contains(keyTagStr)){
                                        String[] arraUrl=loginHttpsUrlStr[1].split("&");
                                        // The tag is searched only in the first &-separated piece
                                        // after the marker, and everything from the tag to the end
                                        // of that piece becomes the extra query parameter.
                                        int begin=arraUrl[0].indexOf(keyTagStr);
                                        temloginUrl=arraUrl[0].substring(begin);
                                    }
                                }
                                String clientUrl = loginHttpsUrlStr[0].toString() + "EASYLogin/getLoginInfo.do?type=2&" + temloginUrl;


                                inputStream = NetWorkUtil.requestHTTPClientToServer(mContext, clientUrl);
                                byte[] by = new byte[1024];
                                int len = -1;
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Copies the response in 1024-byte chunks until read returns -1,
                                // then decodes all bytes as UTF-8.
                                while ((len = inputStream.read(by)) != -1) {
                                    baos.write(by, 0, len);
                                }

                                String result = new String(baos.toByteArray(), "UTF-8");
                                Message message = new Message();
                                message.what = showinfo;
                                message.obj = result;
                                mHandler.sendMessage(message);

                            } catch (Exception e) {
                                // Any failure is only printed, so no showinfo message is sent and
                                // the info rows stay empty.
                                e.printStackTrace();
                            } finally {
                                // Closed in finally so the stream is released whether the read
                                // succeeded or failed.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }).start();
                    break;
               case showinfo:
                    try {
                        // The NativeHelper suffix is appended before parsing and again to every
                        // value shown.
                        String responStr=msg.obj+suffix;
                        JSONObject endresult=new JSONObject(responStr);

                        // Adds one row per top-level key, in the order keys() returns them,
                        // labelled "key:".
                        Iterator it = endresult.keys(); // 获得json对象的key依次输出
                        while (it.hasNext()) {
                             String key = (String) it.next();
                            String value=(endresult.get(key))+suffix;
                            addView(layout_addview,key+":",value);

                        }
                        // The reminder text is hidden once the rows are built; it receives the raw
                        // text but stays invisible.
                        tv_remind2.setVisibility(View.GONE);
                        tv_remind2.setText(responStr);
                    } catch (Exception e) {
                     e.printStackTrace();
                    }

                    break;

            }

        }

        ;
    };
    LinearLayout layout_addview;
    /**
     * Inflates one is_item_login row, fills in its key and value, and appends it to
     * layout_addview, so rows add up with each call.
     */
    void addView(View layout,String key,String value){
        View view = View.inflate(this,R.layout.is_item_login, null);
        TextView textKey= (TextView)view. findViewById(R.id.tv_key);
        TextView textvalue= (TextView)view. findViewById(R.id.tv_value);
        textKey.setText(key);
        textvalue.setText(value);
        layout_addview.addView(view);


    }
}
