/*
 * Encrypts a JSON payload, posts it in the background, retries once after an empty reply, and
 * reports the outcome to an optional CallBack on the UI thread. randomStr is RSA-encrypted with
 * the key chosen by mDefaultKeyResId and is also passed to enCodeJson, and elements 0 and 1 of the
 * encrypted array travel as separate post arguments. doInBackground maps the reply's "code" to a
 * status: 0 for any code outside the listed ones, -7 or -8 for listed codes, and -1 for empty or
 * code-less replies and for exceptions. onPostExecute always calls doSomething, then setStr on 0
 * or setErr otherwise.
 */
package com.galtenex.scan.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.galtenex.scan.dialog.ProgressDialogHelper;
import com.galtenex.scan.utils.AndroidUtility;
import com.galtenex.scan.utils.HttpUtil;
import com.galtenex.scan.utils.PreferenceHelper;
import com.galtenex.scan.vo.EncodeResponseDto;

import org.opencv.R;

import app.strings.NativeHelper;

public class BaseEncodeAsynchTask extends AsyncTask<Void, Void, Integer> {
    Context mContext;
    String api, json, randomStr;

    Activity activity;
    String response = "";
    String parameter;
    String decodeStr = response;
    CallBack callBack;
    EncodeResponseDto encodeResponseDto;
    ProgressDialogHelper pdHelper;
    /**
     * Read only at the start of doInBackground; if a caller clears it before then, the task
     * returns -8 with no request, and later changes have no effect.
     */
    public boolean isRun = true;
    boolean isLogin;
    boolean isShowMsg = true;
    /**
     * Sent as the request type on every post; only the third constructor changes it from 1.
     */
    int reqType = 1;
    PreferenceHelper preferenceHelper = null;
    public int mDefaultKeyResId = 0;

    public BaseEncodeAsynchTask(Context context, String json, String parameter, String api, String randomStr, boolean isLogin, int keySrc) {
        // Only this constructor sets response and decodeStr to the NativeHelper string; the other
        // two leave both empty, which matters because onPostExecute logs response even when no
        // reply arrived.
        decodeStr = response = NativeHelper.getString(36);
        activity = (Activity) context;
        this.mContext = context;
        this.json = json;
        this.parameter = parameter;
        this.api = api;
        this.isLogin = isLogin;
        this.randomStr = randomStr;
        pdHelper = ProgressDialogHelper.getInstance();
        preferenceHelper = PreferenceHelper.getInstance(context);
        mDefaultKeyResId = keySrc;
    }

    public BaseEncodeAsynchTask(Context context, String json, String parameter, String api, String randomStr, boolean isLogin, boolean isShowMsg, int keySrc) {
        activity = (Activity) context;
        this.mContext = context;
        this.json = json;
        this.parameter = parameter;
        this.api = api;
        this.isLogin = isLogin;
        this.randomStr = randomStr;
        this.isShowMsg = isShowMsg;
        pdHelper = ProgressDialogHelper.getInstance();
        preferenceHelper = PreferenceHelper.getInstance(context);
        mDefaultKeyResId = keySrc;

    }

    public BaseEncodeAsynchTask(Context context, String json, String parameter, String api, String randomStr, boolean isLogin, int type, int keySrc) {
        activity = (Activity) context;
        this.mContext = context;
        this.json = json;
        this.parameter = parameter;
        this.api = api;
        this.isLogin = isLogin;
        this.randomStr = randomStr;
        this.reqType = type;
        pdHelper = ProgressDialogHelper.getInstance();
        preferenceHelper = PreferenceHelper.getInstance(context);
        mDefaultKeyResId = keySrc;

    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = -1;
        try {

            if (!isRun) return -8;
            if (mContext instanceof Activity) {
                System.out.println("--------------");
            }

            String[] encryptArray = AndroidUtility.RSAEncrypt(mContext, randomStr, mDefaultKeyResId);
            Log.d("BaseEncodeAsynchTask", "[json-->" + json + "]");
            response = HttpUtil.postToServerByHttpClient(mContext, api, "param",
                    AndroidUtility.enCodeJson(json, randomStr), encryptArray[1], reqType, encryptArray[0]);
            if (response == null || "".equals(response.trim())) {
                // Empty reply: reset the public key id and retry once
                preferenceHelper.setDataSave("pubKeyId", "0");
                String[] _encryptArray = AndroidUtility.RSAEncrypt(mContext, randomStr, mDefaultKeyResId);
                Log.d("BaseEncodeAsynchTask", "[json-->" + json + "]");
                response = HttpUtil.postToServerByHttpClient(mContext, api, "param",
                        AndroidUtility.enCodeJson(json, randomStr), _encryptArray[1], reqType, _encryptArray[0]);
                // A second empty reply ends the task with -1; there is no third attempt.
                if (response == null || "".equals(response.trim())) {
                    return -1;
                }
                // Example: {"code":"100025"} resets pubKeyId to "0" and returns -8,
                // {"code":"100026"} returns -7, {"code":"5"} returns 0 because any unlisted code
                // counts as success, and a reply with no code returns -1.
                if (JSON.parseObject(response).get("code") != null) {
                    String code = JSON.parseObject(response).get("code").toString();
                    if ("119302".equals(code) || "100026".equals(code) || "100027".equals(code)) {
                        return -7;
                    } else if ("100025".equals(code) || "100024".equals(code)) {
                        preferenceHelper.setDataSave("pubKeyId", "0");
                        return -8;
                    } else
                        return 0;
                } else {
                    return -1;
                }
            } else {
                // Same mapping as the retry branch; text that is not valid JSON makes parseObject
                // throw, which is caught and yields -1.
                if (JSON.parseObject(response).get("code") != null) {
                    String code = JSON.parseObject(response).get("code").toString();
                    if ("119302".equals(code) || "100026".equals(code) || "100027".equals(code)) {
                        return -7;
                    } else if ("100025".equals(code) || "100024".equals(code)) {
                        preferenceHelper.setDataSave("pubKeyId", "0");
                        return -8;
                    } else
                        return 0;
                } else {
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        Log.d("BaseAsynchTask", "response:" + response);

        // doSomething runs on every outcome, before the dialog is closed and before setStr or
        // setErr is called.
        if (callBack != null)
            callBack.doSomething();
        // ProgressDialogHelper is shared, so a login task closes whichever dialog was last shown
        // through it, not necessarily its own.
        if (isLogin)
            pdHelper.cancleDialog();
        if (result == 0) {
            if (callBack != null)
                callBack.setStr(response);
        } else {
            // The toast covers -1, -7 and -8 alike; only the second constructor can turn it off,
            // since the others leave isShowMsg true.
            if (isShowMsg) {
                AndroidUtility.showToastMessage(mContext, R.string.scan_error);
            }
            if (callBack != null) {
                callBack.setErr();
                Log.d("BaseAsynchTask", "response:" + response);
            }
        }
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public static interface CallBack {
        abstract public void setStr(String str);

        abstract public void setErr();

        abstract public void doSomething();
    }

}
