/*
 * Runs one network request off the UI thread and hands its result to a subclass. AsyncTask first
 * calls onPreExecute on the UI thread to show a dialog. It then calls doInBackground on a worker
 * thread, which passes mUrl and the first request info to the subclass's download. Finally
 * onPostExecute, back on the UI thread, passes the result to dealResponJson.
 */
package com.galtenex.plus.utils.net;

import android.os.AsyncTask;

import com.galtenex.plus.model.bean.ResponseBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.LogUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import app.strings.NativeHelper;

public abstract class RequestCard extends AsyncTask<KpiRequestInfo, Void, ResponseBean> {
    public String privateKey = null;
    public UserListActivity userlist;

    public RequestCard(UserListActivity user, String url, int type) {
        mUrl = url;
        userlist = user;
    }

    /**
     * This initializer runs before the constructor body, so the url given to the constructor
     * replaces this value.
     */
    public String mUrl = NativeHelper.getString(1772);
    public static final String TAG = "RequestCard";

    X509Certificate cert = null;
    KeyPair keyPair = null;
    PrivateKey prk = null;

    @Override
    protected void onPostExecute(ResponseBean result) {
        LogUtils.loge(TAG, "[RequestCard.onPostExecute]");
        super.onPostExecute(result);
        dealResponJson(result);
    }


    @Override
    protected void onPreExecute() {
        LogUtils.loge(TAG, "[RequestCard.onPreExecute]");
        super.onPreExecute();
        showDialog();
    }


    @Override
    protected ResponseBean doInBackground(KpiRequestInfo... params) {
        LogUtils.loge(TAG, "[RequestCard.doInBackground]");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        ResponseBean result = null;
        // Any exception is printed and leaves result null, including one from calling execute with
        // no arguments, so dealResponJson must accept null.
        try {
            result = download(mUrl, params[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    public abstract void showDialog();

    public abstract void dealType(ResponseBean item, int type, int status) throws Exception;

    public abstract void dealResponJson(ResponseBean result);
    public abstract ResponseBean download(String url, KpiRequestInfo param);
}
