/*
 * Posts one value to an API in the background and reports the outcome to an optional CallBack on
 * the UI thread. doInBackground returns 0 only when a request is sent, the reply is non-empty and
 * its parsed errCode is 0; every other path, exceptions included, yields -1, and onPostExecute
 * turns 0 into setStr with the raw reply and anything else into setErr.
 */
package com.galtenex.scan.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.galtenex.scan.utils.HttpUtil;
import com.galtenex.scan.utils.PreferenceHelper;
import com.galtenex.scan.vo.ResponseBasicDto;

import app.strings.NativeHelper;

public class BaseAsynchTask  extends AsyncTask<Void, Void, Integer>{
	Context mContext;
	String api,value;

	Activity  activity;
	String response=NativeHelper.getString(903);
	String parameter ;
	String decodeStr = response;
	CallBack callBack;
	ResponseBasicDto responseDto;
	PreferenceHelper preferenceHelper;
	boolean isLogin;
	boolean isOfflineCode;
	public BaseAsynchTask(Context context,String value,String parameter,String api,boolean isLogin,boolean isOfflineCode)
	{
		// The cast requires an Activity; any other Context throws ClassCastException here.
		activity = (Activity) context;
		this.mContext = context;
		this.value = value;
		this.parameter = parameter;
		this.api = api;
		this.isLogin = isLogin;
		this.isOfflineCode = isOfflineCode;
		preferenceHelper = PreferenceHelper.getInstance(context);

	}
	public BaseAsynchTask(Context context,String value,String parameter,String api,boolean isLogin) {
		this(context,value, parameter, api,  isLogin, false);
	}
	@Override
	protected Integer doInBackground(Void... params) {
		int result = -1;
		preferenceHelper.getSavedData("debug", false);
		boolean isScan = preferenceHelper.getSavedData("task", true);

		// No request is sent when the saved "task" flag (default true) is false or the task is
		// offline; the result is then -1 and response keeps its initial NativeHelper string, which
		// onPostExecute logs.
		if(isScan && !isOfflineCode) {
			try {
				Log.d("response","api:"+api);
				response = HttpUtil.postToServerByHttpClient(activity,api,parameter,value);
				if(response==null || "".equals(response.trim()))
				{
					result = -1;
				}else
				{
					responseDto = JSON.parseObject(response,ResponseBasicDto.class);
					// A reply without errCode throws here; the exception is caught and the task
					// yields -1.
					if (responseDto.getErrCode().intValue()==0) {
						return 0;
					}else {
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
		Log.d("BaseAsynchTask","response:"+response);
		if(result==0)
		{
			if(callBack!=null)
			callBack.setStr(response);
		}
		else
		{
			if(callBack!=null)
			callBack.setErr();
		}
		
		
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
	
	public static interface CallBack
	{
		abstract public void setStr(String str);
		abstract public void setErr();
	}
		
}
