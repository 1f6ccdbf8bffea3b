/*
 * Base Activity for the scanner screens. On creation it registers itself with the application's
 * activity manager and applies the language saved in preferences; on destruction it removes itself
 * again. It also gives subclasses a generic $ lookup that casts findViewById results to the
 * caller's view type, and an empty onClick to override.
 */
package com.galtenex.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenex.scan.app.MyApplication;
import com.galtenex.scan.utils.LanguageUtils;
import com.galtenex.scan.utils.PreferenceHelper;

import app.strings.NativeHelper;

/**
 * activity基类
 *
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * 上下文
     */
    public Context mContext;

    /**
     * 头部搜索图标
     */
    public ImageView iv_search;
    /**
     * 头部更多按钮
     */
    public TextView tv_more;

    /**
     * 顶部txtview控件
     */
    public TextView tv_head;

    public PreferenceHelper preferenceHelper = null;

    /**
     * The NativeHelper value is only an initial value; onCreate overwrites it with the saved
     * preference.
     */
    private String mLanguage = NativeHelper.getString(62);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BaseActivity", "onCreate");


        super.onCreate(savedInstanceState);

        // 上下文和实例化Myapplication
        mContext = this;
        MyApplication.getAppManager().addActivity(this);

        // mContext must already be set here because the preference helper is obtained with it. The
        // saved language defaults to an empty string when none was stored.
        preferenceHelper = PreferenceHelper.getInstance(mContext);
        mLanguage = preferenceHelper.getSavedData("language", "");
        LanguageUtils.changeAppLanguage(getResources(), mLanguage);
    }

    /***
     * 关闭当前页面
     */
    public void onFinish(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the application's list before the platform teardown in
        // super.onDestroy. System.gc only asks the runtime for a collection.
        Log.d("BaseActivity", "onDestroy");
        // 在Myapplication删除activity队列中的activity
        MyApplication.getAppManager().finishActivity(this);
        // 程序内存回收
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("BaseActivity", "onPause");
        super.onPause();
    }

    /**
     * 根据Id 找组件(从当前的Activity范围内找)
     *
     * @param id 对应的ID
     * @return 某个类继承自View
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // result is assigned, not here. An ID that is not found returns null.
        return (T) super.findViewById(id);
    }

    /**
     * 根据Id 找组件(从BaseActivity子类的范围内找)
     *
     * @param viewId 对应的ID
     * @return 某个类继承自View
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(View view, int viewId) {
        return (T) view.findViewById(viewId);
    }

    /**
     * Left empty so subclasses used as click listeners can override it.
     */
    @Override
    public void onClick(View v) {

    }

}
