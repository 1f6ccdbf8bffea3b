/*
 * Opens a full-screen activity that loads the URI given as the launching intent's data into its
 * WebView.
 */
package com.galtenex.plus.module.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class WebLoad extends IsprintActivity {
    public static final String TAG="WebLoad";
    @Override
public void onCreate(Bundle savedInstanceState) {
    LogUtils.loge(NativeHelper.getString(2338), "[WebLoad.onCreate]");

     super.onCreate(savedInstanceState);
     requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.is_activity_webload);
        WebView wv_webs= (WebView)findViewById(R.id.webviews);
        Intent intent = getIntent();
        // With no intent or no data URI, nothing is loaded and the WebView stays blank.
        if (intent!=null){
            Uri data = intent.getData();
            if (data != null) {
                if (data != null) {
                    wv_webs.loadUrl(data.toString());
                }
            }
        }
}
}
