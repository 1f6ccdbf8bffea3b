/*
 * Base for AsyncTasks that take a login URL, pull its signature parameter out through
 * UrlHandleUtils, and hand it to a subclass's decryptURL on the background thread together with
 * the token and the device's Android ID. The constructor only stores the many request settings for
 * subclasses to use. The string returned by decryptURL becomes the task result, or null when the
 * URL is missing or any step throws.
 */
package com.galtenex.plus.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.galtenex.plus.model.bean.UrlInfoBean;

import java.security.PublicKey;

import app.strings.NativeHelper;

public abstract class BaseAsynchTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "BaseAsynchTask";

    protected Handler mHandler;
    protected Object[] mTraparams;
    protected ProgressDialog mPD;
    protected Context mContext;
    public PublicKey mCertkey;
    protected HandlerErrorImp handlerErrorImp;
    protected String mLoginxmlrpcurl;
    protected String tokenStr;
    protected String sessionId;

    protected String method;

    protected UrlHandleUtils.CallBack cb;
    protected int code;
    protected int type;
    protected int algorithmtype;
    protected int otpType;

    /**
     * A constructor runs on the thread that creates the task, so the priority change below applies
     * to that thread, not to the background worker that later runs doInBackground.
     */
    public BaseAsynchTask(String method, String tokenStr, String sessionId,
                          String loginxmlrpcurl, Context context, Handler handler,
                          HandlerErrorImp handlerErrorImp, Object[] trapParams, PublicKey certKey,
                          ProgressDialog progressDialog, UrlHandleUtils.CallBack cb, int code, int type, int algorithmtype, int otpType) {

        // Android提供的进程优先级别
        // THREAD_PRIORITY_ AUDIO -16 标准的音乐播放使用的优先级别
        // THREAD_PRIORITY_ BACKGROUND 10 标准的后台线程的优先级别
        // THREAD_PRIORITY_ DEFAULT 0 默认应用使用的优先级别
        // THREAD_PRIORITY_ DISPLAY -4 标准显示系统优先级，主要是刷新屏幕
        // THREAD_PRIORITY_ FOREGROUND -2 标准前台线程的优先级别
        // THREAD_PRIORITY_ LESS_FAVORABLE 1 比默认优先级低的一个级别
        // THREAD_PRIORITY_ URGENT_AUDIO -19 标准的音乐播放进程使用的优先级别
        // THREAD_PRIORITY_ URGENT_DISPLAY -8 标准系统显示的优先级别，主要用于屏幕刷新
        // THREAD_PRIORITY_ LOWEST 19 最低的优先级别
        // THREAD_PRIORITY_ MORE_FAVORABLE -1 比默认优先级高
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        this.method = method;
        this.tokenStr = tokenStr;
        this.sessionId = sessionId;
        this.mLoginxmlrpcurl = loginxmlrpcurl;
        this.mContext = context;
        this.mHandler = handler;
        this.handlerErrorImp = handlerErrorImp;
        this.mTraparams = trapParams;
        this.mCertkey = certKey;
        this.mPD = progressDialog;
        this.cb = cb;
        this.code = code;
        this.type = type;
        this.algorithmtype = algorithmtype;
        this.otpType = otpType;


    }

    public String getMethod() {
        LogUtils.loge(TAG, "[BaseAsynchTask.getMethod]");
        return this.method;
    }

    public void setMethod(String method) {
        LogUtils.loge(TAG, "[BaseAsynchTask.setMethod]");
        this.method = method;
    }

    @Override
    protected String doInBackground(Void... params) {
        LogUtils.loge(NativeHelper.a(1747), "[BaseAsynchTask.doInBackground]");
        String result = null;
        try {

            // A missing URL skips all work and makes null the task result.
            if (mLoginxmlrpcurl == null) {
                return result;
            }

            // 截取签名相关信息
            UrlInfoBean urlInfo = UrlHandleUtils.getUrlInfo(mLoginxmlrpcurl);
            // signatureinfo is whatever getUrlParam returns for the parsed URL; it is passed to
            // decryptURL unchanged.
            String signatureinfo = urlInfo.getUrlParam();

            // The device's Android ID goes in as the last argument.
            String param5 = AndroidUtility.getAndroidId(mContext);
            result = decryptURL(mContext, mHandler,
                    mLoginxmlrpcurl, handlerErrorImp, signatureinfo,
                    tokenStr, param5);

        } catch (Exception e) {
            // Every failure, including any thrown by decryptURL, is only printed; result stays
            // null because only the decryptURL call assigns it.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Implemented by subclasses and run on the AsyncTask background thread; its return value
     * becomes the String that onPostExecute receives.
     */
    public abstract String decryptURL(Context context, Handler handler,
                                      String loginxmlrpcurl, HandlerErrorImp handlerErrorImp,
                                      String signatureinfo, String tokenStr, String androidId) throws Exception;


}
