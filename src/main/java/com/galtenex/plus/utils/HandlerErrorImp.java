/*
 * Turns exceptions whose message is a JSON object into Handler messages. Each message carries the
 * deserialized ErrorInfo, with what set to its code. handleError re-sends such a message's
 * ErrorInfo through AndroidUtility.sendMessage and returns it, and returns null for any other
 * payload.
 */
package com.galtenex.plus.utils;

import android.os.Handler;
import android.os.Message;

import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONDeserializer;

import app.strings.NativeHelper;

public class HandlerErrorImp {
    public static final String TAG = "HandlerErrorImp";

    private static Message createMessage(Handler handler,ErrorInfo ei) {
        LogUtils.loge(NativeHelper.getString(361), "[HandlerErrorImp.createMessage]");
		Message message = handler.obtainMessage();
		message.what = ei.getCode();
		message.obj = ei;
		return message;
    }

    public static Message createMessage(Handler handler, Exception e) {
        Message message=null;
        LogUtils.loge(TAG, "[HandlerErrorImp.createMessage]");
    	// A null exception, a null message or text not starting with "{" returns null, and nothing
    	// is logged to the file log.
    	if (e != null && e.getMessage()!=null && e.getMessage().startsWith("{"))
    	{
    		ErrorInfo ei = new JSONDeserializer<ErrorInfo>().deserialize(e.getMessage(), ErrorInfo.class);
    		message = createMessage(handler, ei);
    		AndroidUtility.writeLog(TAG, e.getMessage());
    	}
    	return message;
    }

    public Object handleError(Handler handler, Message msg) {
        LogUtils.loge(TAG, "[HandlerErrorImp.handleError]");
    	if ( msg.obj instanceof ErrorInfo) {
    		ErrorInfo ei = (ErrorInfo) msg.obj;
    		if (ei != null) {
    			 AndroidUtility.sendMessage(handler, ei.getCode(), ei);
    		}
    		return ei;
    	}
        return null;
    }
}
