/*
 * Posts a map of request fields in the background and reports the outcome to an optional CallBack
 * on the UI thread, following the same flow as BaseAsynchTask but sending a HashMap and checking a
 * string "code" instead of a numeric errCode. doInBackground returns 0 only when the saved "task"
 * flag is true, the task is not offline, the reply is non-empty and its code equals "0"; every
 * other case, exceptions included, returns -1.
 */
package com.galtenex.scan.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.galtenex.scan.utils.HttpUtil;
import com.galtenex.scan.utils.PreferenceHelper;
import com.galtenex.scan.vo.ResBasicDto;

import java.util.HashMap;

import app.strings.NativeHelper;

public class BaseTask extends AsyncTask<Void, Void, Integer> {
    Context mContext;
    HashMap<String, String> map;
    Activity activity;
    boolean isShowMsg = true;
    String response = NativeHelper.getString(1464);
    String parameter;
    String decodeStr = response;
    CallBack callBack;
    ResBasicDto responseDto;
    PreferenceHelper preferenceHelper;
    boolean isLogin;
    String api;
    boolean isOfflineCode;

    public BaseTask(Context context, HashMap<String, String> map, String parameter, String api, boolean isLogin, boolean isOfflineCode) {
        // The cast requires an Activity, which is also the context handed to HttpUtil for the
        // request.
        activity = (Activity) context;
        this.mContext = context;
        this.map = map;
        this.parameter = parameter;
        this.api = api;
        this.isLogin = isLogin;
        this.isOfflineCode = isOfflineCode;

        preferenceHelper = PreferenceHelper.getInstance(context);

    }


    @Override
    protected Integer doInBackground(Void... params) {
        int result = -1;
        preferenceHelper.getSavedData("debug", false);
        boolean isScan = preferenceHelper.getSavedData("task", true);

        if (isScan && !isOfflineCode) {
            try {
                // A null map throws here inside the try, so the task ends with -1 without sending
                // anything.
                Log.d("BaseAsynchTask", "request:" + map.toString());
                response = HttpUtil.postToServerByHttpClient(activity, api, parameter, map);
                if (response == null || "".equals(response.trim())) {
                    result = -1;
                } else {
                    responseDto = JSON.parseObject(response, ResBasicDto.class);
                    // With the literal first, a reply lacking code yields -1 instead of an
                    // exception; a reply that is not valid JSON still throws and is caught.
                    if ( "0".equals(responseDto.getCode()) ) {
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
        // setStr receives the raw reply text, not responseDto.
        if (result == 0) {
            if (callBack != null)
                callBack.setStr(response);
        } else {
            if (callBack != null)
                callBack.setErr();
        }


    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public static interface CallBack {
        abstract public void setStr(String str);

        abstract public void setErr();
    }

}
