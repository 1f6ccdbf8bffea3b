/*
 * Runs a login request in the background, decrypts the server's reply and reports the outcome on
 * the UI thread. doInBackground sends the parameters either as an XML-RPC call (method contains a
 * dot) or as a GET query, then decrypts the Base64 reply with the token and the device's Android
 * ID. While a decrypted reply carries a new challenge, the parameters are re-encrypted and the
 * request is sent again. onPostExecute closes the progress dialog and then reports a certificate
 * problem, an empty reply or a parsed result through the handler, a dialog or the callback.
 * certTrustOrNot carries the certificate failure from the background step to the UI step.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.module.activity.push.HandleRPCActivity;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.xmlrpc.android.HttpsXMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCClient;
import com.galtenex.plus.xmlrpc.android.XMLRPCException;
import com.galtenex.plus.xmlrpc.android.XMLRPCRequest;
import com.galtenex.calnoro.algorithm.Base64;

import flexjson.JSONDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.PublicKey;

import app.strings.NativeHelper;

public abstract class HttpLoginAsynchTask extends BaseAsynchTask
{
    public static final String TAG = "HttpLoginAsynchTa";

    /**
     * Set in doInBackground when a call fails with an SSL handshake error, and checked first in
     * onPostExecute, where it takes priority over any result.
     */
    Boolean certTrustOrNot = false;

    /**
     * Dismisses only when the dialog exists and is still showing, so repeated calls or a null
     * dialog do nothing.
     */
    public static void hiddleDialog(ProgressDialog pd)
    {
        LogUtils.loge(NativeHelper.getString(2579), "[HttpLoginAsynchTask.hiddleDialog]");
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
        }
    }

    /**
     * Passes null for two of the base task's arguments. The priority change applies to the thread
     * that constructs the task, because Process.setThreadPriority acts on the calling thread.
     */
    public HttpLoginAsynchTask(String method, String tokenStr, String loginxmlrpcurl,
            Context context, Handler handler, HandlerErrorImp handlerErrorImp, PublicKey publickey,
            ProgressDialog pd, UrlHandleUtils.CallBack cb, int code , int type, int algorithmtype, int otpType)
    {
        super(method, tokenStr, null, loginxmlrpcurl, context, handler, handlerErrorImp, null, publickey, pd, 
        		cb, code, type, algorithmtype, otpType);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    /**
     * Calls the XML-RPC method with this.mTraparams and expects a Base64 string back. It decrypts
     * that string with the AES256 setting, keyed from tokenStr, the Android ID and the iteration
     * count derived from the token, and decodes the plaintext as UTF-8. XML-RPC failures are
     * rethrown so that doInBackground can classify them.
     */
    private String sendRequest(XMLRPCRequest ran, String method, Object[] mTraparams,
            int algorithmtype) throws UnsupportedEncodingException, Exception
    {
        LogUtils.loge(TAG, "[HttpLoginAsynchTask.sendRequest]");
        try
        {
            String o = (String)ran.callEx(method, this.mTraparams);
            int keyiter = UrlHandleUtils.getKeyIter(tokenStr);
            String str = new String(YESsafeTokenSDK.decryptBySymmetric(
                    Base64.decode(o.getBytes("UTF-8")), tokenStr,
                    AndroidUtility.getAndroidId(mContext), keyiter, Constants.AES256,
                    algorithmtype, false), "UTF-8");
            return str;
        } catch (XMLRPCException e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    private String sendRequestByRest(String xmlrpcurl,String tokenstr,Object[] mTraparams,int algorithmtype) throws UnsupportedEncodingException, Exception
    {
    	LogUtils.loge(TAG, "[HttpLoginAsynchTask.sendRequestByRest]");
    	try
    	{
    		// Encodes element 1 in place, so the caller's array is changed. Elements 0 and 2 go
    		// into the URL as they are.
    		mTraparams[1] = URLEncoder.encode(mTraparams[1].toString(), "UTF-8");
	    	// doInBackground passes the method name as tokenstr, so the method name travels as the
	    	// m query value.
	    	String mpath =xmlrpcurl+"?sessinId="+mTraparams[0]+"&dataStr="+mTraparams[1]+"&m="+tokenstr+"&version="+mTraparams[2];
	        LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "mpath"+xmlrpcurl);
	        InputStream is = NetWorkUtil.requestHTTPClientToServer(mContext, mpath);
	        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
	        // Reads the whole body in 1024-byte chunks, and the finally block closes the stream
	        // even if a read fails.
	        byte[] bytes = new byte[1024];  
	        int length = -1;  
	        try {
	        while((length = is.read(bytes))!=-1){  
	           outstream.write(bytes, 0, length);  
	        }  
	        } finally {
	            is.close();
	        }
	        String o = new String(outstream.toByteArray(),"UTF-8");
	        // Line breaks are removed before Base64 decoding, so a wrapped or newline-terminated
	        // body decodes as one block.
	        o = o.replace("\n", "");
	        o = o.replace("\r", "");
	        // Decryption uses the field tokenStr, not the tokenstr argument, with the same key
	        // material as the XML-RPC path.
	        int keyiter = UrlHandleUtils.getKeyIter(tokenStr);
	        String str = new String(YESsafeTokenSDK.decryptBySymmetric(
	                        Base64.decode(o.getBytes("UTF-8")), tokenStr,
	                        AndroidUtility.getAndroidId(mContext), keyiter, Constants.AES256,
	                        algorithmtype, false), "UTF-8");
	        return str;
    	}
       catch (XMLRPCException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected String doInBackground(Void... params)
    {
        LogUtils.loge(TAG, "[HttpLoginAsynchTask.doInBackground]");
        // An empty result from the base task ends the task with null before any request is sent,
        // and onPostExecute reports that as a server error.
        String str = super.doInBackground(params);
        if (TextUtils.isEmpty(str))
            return null;
        String resultStr = "";
        URI uri;
        // Repeats until a reply is final or an exception occurs. Each pass builds a fresh client
        // and uses the HTTPS one only when the URL starts with "https".
        while (true)
        {
            uri = URI.create(mLoginxmlrpcurl);
            XMLRPCRequest req = mLoginxmlrpcurl.startsWith("https") ? new HttpsXMLRPCClient(uri, mContext): new XMLRPCClient(uri);
            LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "mLoginxmlrpcurl"+mLoginxmlrpcurl);
            try
            {
            	AndroidUtility.logError("HttpLoginAsynchTask", "[method=" + method + "]");
            	if(!method.contains("."))
            	{
            		resultStr = sendRequestByRest(mLoginxmlrpcurl, method,mTraparams,algorithmtype);
            		LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "loginfo"+resultStr);
            	}
            	else
            	{
            		resultStr = sendRequest(req, method, mTraparams, algorithmtype);
            	}

                // A reply is final when O is null or a message is present. Only a reply that has O
                // and no message loops again.
                Object o = new JSONDeserializer<ResultInfoBean>().deserialize(resultStr,
                        ResultInfoBean.class);
                ResultInfoBean resultInfoBean = (ResultInfoBean)o;
                if (resultInfoBean.getO() == null)
                    break;
                if (resultInfoBean.getMessage() != null)
                    break;
                // The server answered with a new challenge: re-encrypt the parameters and send again
                String APP_VERSION_HTTP = AndroidUtility.getAppVersionName(mContext);
                // The next pass sends this re-encrypted set, built from the challenge, the cert
                // key, the session id and the app version name.
                mTraparams = UrlHandleUtils.encryptString(mContext, resultInfoBean, tokenStr,
                        mCertkey, AndroidUtility.getAndroidId(mContext), sessionId, APP_VERSION_HTTP,
                        algorithmtype, otpType);
            } catch (XMLRPCException e)
            {
                if (AndroidUtility.debugBool)
                    Log.i("HttpLoginAsynchTask", e.getMessage());
                // A handshake failure is recognised by the exception text, which makes
                // onPostExecute show the untrusted-URL message in place of the generic error.
                if (e.getMessage().contains("SSLHandshakeException"))
                {
                    certTrustOrNot = true;
                }
                // Both catch branches report through the handler with code 100008 and leave the
                // loop. resultStr keeps its last value, which may be a reply that failed to parse.
                AndroidUtility.sendException(mHandler, handlerErrorImp, mContext, e,
                        "HttpLoginAsynchTask.doInBackground", 100008);
                break;
            } catch (Exception e)
            {
                if (AndroidUtility.debugBool)
                    Log.i("HttpLoginAsynchTask", e.getMessage());
                AndroidUtility.sendException(mHandler, handlerErrorImp, mContext, e,
                        "HttpLoginAsynchTask.doInBackground", 100008);
                break;
            }

        }
        return resultStr;
    }

    @Override
    protected void onPostExecute(String resultStr)
    {
        LogUtils.loge(TAG, "[HttpLoginAsynchTask.onPostExecute]");
        // The casts require mContext to be an Activity. A HandleRPCActivity has its dialog closed
        // here only once its isStopFlag is set.
        if (((Activity)mContext) instanceof HandleRPCActivity)
        {
            if (((HandleRPCActivity)mContext).isStopFlag)
                hiddleDialog(mPD);
        } else
            hiddleDialog(mPD);
        AndroidUtility.removePushMessage(mContext);
        if (certTrustOrNot)
        {
            // A HandleRPCActivity gets the text as message what=2 on its handler, and any other
            // activity shows a modal dialog with the same text.
            if (((Activity)mContext) instanceof HandleRPCActivity)
            {
                Message tempmsg = mHandler.obtainMessage();
                tempmsg.what = 2;
                tempmsg.obj = mContext.getResources().getString(R.string.url_distrust);
                mHandler.sendMessage(tempmsg);
            } else
            {
                final AlertDialog.Builder dialogcs = new AlertDialog.Builder(mContext,
                        AlertDialog.THEME_HOLO_LIGHT);
                dialogcs.setTitle(R.string.Message);
                dialogcs.setMessage(mContext.getResources().getString(R.string.url_distrust))
                        .setPositiveButton(R.string.OK, null);
                AlertDialog ad = dialogcs.create();
                ad.show();
            }
            return;
        }
        if (TextUtils.isEmpty(resultStr))
        {
            // Same split as the certificate case, using the server-error text.
            if (((Activity)mContext) instanceof HandleRPCActivity)
            {
                Message tempmsg = mHandler.obtainMessage();
                tempmsg.what = 2;
                tempmsg.obj = mContext.getResources().getString(R.string.SERVER_ERROR);
                mHandler.sendMessage(tempmsg);
            } else
            {
                final AlertDialog.Builder dialogcs = new AlertDialog.Builder(mContext,
                        AlertDialog.THEME_HOLO_LIGHT);
                dialogcs.setTitle(R.string.Message);
                dialogcs.setMessage(mContext.getResources().getString(R.string.SERVER_ERROR))
                        .setPositiveButton(R.string.OK, null);
                AlertDialog ad = dialogcs.create();
                ad.show();

            }
            return;
        }
        // A result with code, message and O goes to onDualTranslate, one with only a message goes
        // to onDualChannel, and both return before the code checks.
        if (resultStr != null && resultStr.startsWith("{"))
        {
            Object o = new JSONDeserializer<ResultInfoBean>().deserialize(resultStr,
                    ResultInfoBean.class);
            ResultInfoBean resultInfoBean = (ResultInfoBean)o;
            if (resultInfoBean.getCode() != null && resultInfoBean.getMessage() != null
                    && resultInfoBean.getO() != null)
            {
                // tokenStr is itself JSON and is parsed into the FileBean passed to the callback.
                FileBean fileBeanBean = (new JSONDeserializer<FileBean>()).deserialize(tokenStr,
                        FileBean.class);
                cb.onDualTranslate(fileBeanBean, resultStr, sessionId, tokenStr, method,
                        mLoginxmlrpcurl, type, "", code);
                return;
            } else if (resultInfoBean.getMessage() != null)
            {
                FileBean fileBeanBean = (new JSONDeserializer<FileBean>()).deserialize(tokenStr,
                        FileBean.class);
                cb.onDualChannel(fileBeanBean, resultStr, type, "");
                return;
            }
        }
        // Non-JSON results and JSON results without a message are routed by request code: 1003
        // goes to onDualChannel and 1004 to onDualTranslate. Any other code ends with no callback.
        if (code == 1003)
        {
            if (cb != null)
            {
                FileBean fileBeanBean = (new JSONDeserializer<FileBean>()).deserialize(
                        tokenStr, FileBean.class);
                cb.onDualChannel(fileBeanBean, resultStr, type, "");
            }
        } else if (code == 1004)
        {
            FileBean fileBeanBean = (new JSONDeserializer<FileBean>()).deserialize(tokenStr,
                    FileBean.class);
            cb.onDualTranslate(fileBeanBean, resultStr, sessionId, tokenStr, method,
                    mLoginxmlrpcurl, type, "", code);
        }

    }

    /**
     * Left abstract, so each concrete login task must implement the URL decryption that the base
     * task declares.
     */
    @Override
    public abstract String decryptURL(Context context, Handler handler, String loginxmlrpcurl,
            HandlerErrorImp handlerErrorImp, String signatureinfo, String tokenStr, String androidId)
            throws Exception;

}
