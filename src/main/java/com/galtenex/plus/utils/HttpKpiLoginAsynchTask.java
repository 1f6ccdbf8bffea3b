/*
 * Abstract login task that sends a request over XML-RPC or a REST-style URL. Each reply is Base64
 * text that it decrypts with the token, the device Android ID and a key iteration count.
 * onPreExecute asks the subclass for the private key. doInBackground runs the parent's step and
 * then loops: each reply becomes a ResultInfoBean, and while it carries an o value without a
 * message, the subclass's setTraparams prepares the next request. onPostExecute dismisses the
 * dialog and clears push messages. It then hands a JSON result to the callback or shows a failure
 * alert.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.KPIInfoBean;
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
import java.security.PrivateKey;
import java.security.PublicKey;

import app.strings.NativeHelper;

public abstract class HttpKpiLoginAsynchTask extends BaseAsynchTask{

	public static final String TAG = "HttpKpiLoginAsync";
	/**
	 * Sentinel compared with the parent's doInBackground result. When they are equal, the task
	 * stops and returns this same value.
	 */
	protected String needPkiConnectFirstFlag = NativeHelper.getString(1445);
	protected String tokenType;
	/**
	 * Static, so a single value is shared by every instance of every subclass.
	 */
	protected static PrivateKey kpiPrivateKey;
	KPIInfoBean mKpiInfo = null;

	public HttpKpiLoginAsynchTask(String method, String tokenStr, String loginxmlrpcurl,
			Context context, Handler handler, HandlerErrorImp handlerErrorImp, PublicKey publicKey,
			ProgressDialog pd, UrlHandleUtils.CallBack cb,int code,int type, KPIInfoBean mKpiInfo,int algorithmtype,int otpType) {
		super(method, tokenStr, null, loginxmlrpcurl, context, handler, handlerErrorImp,
				null, publicKey, pd,cb,code,type,algorithmtype,otpType);
		this.mKpiInfo = mKpiInfo;
		this.mPD = pd;
		// Applies to the thread constructing the task, not to the background worker.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
	}
	
	public static void hiddleDialog(ProgressDialog pd) {
        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.hiddleDialog]");
		if(pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.onPreExecute]");
		super.onPreExecute();
		// Runs on the UI thread before any request; the returned key is not kept here.
		getPrivateKey(mKpiInfo);
		
	}
	
	private String sendRequest(XMLRPCRequest client, String method, Object[] params, int pkiType) throws UnsupportedEncodingException, Exception
	{
        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.sendRequest]");
		try {
			/*
			 * 第一步，根据上一次返回的报文，获取第一次传输报文返回的结果
			 */
			String xmlData = (String)client.callEx(method, params);
			// The reply is Base64-decoded, then decrypted with AES256 using tokenStr, the Android
			// ID and the iteration count from getKeyIter, and finally read as UTF-8.
			String tokenType = tokenStr;

			// 获取密钥迭代次数
			int iter = UrlHandleUtils.getKeyIter(tokenType);
			byte[] resultEn = YESsafeTokenSDK.decryptBySymmetric(Base64.decode(xmlData.getBytes("UTF-8")), tokenType,
				AndroidUtility.getAndroidId(mContext), iter, com.galtenex.plus.config.Constants.AES256, pkiType, false);

			String result = new String(resultEn, "UTF-8");
			return result;
		} catch (XMLRPCException e)
		{
			e.printStackTrace();
			// XML-RPC failures are rethrown so that doInBackground reports them through
			// sendException.
			throw e;

		}
	}
	
	private String sendRequestByRest(String url, String method, Object[] params, int pkiType) throws UnsupportedEncodingException, Exception
	{

        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.sendRequestByRest]");
		try {
			// Encodes params[1] in place, so the caller's mTraparams array is changed; for
			// example, "a b" becomes "a+b". params needs at least three entries: the session id,
			// the data and the version.
			params[1]=URLEncoder.encode(params[1].toString(), "UTF-8");
			String mpath = url + "?sessinId=" + params[0] + "&dataStr=" + params[1] + "&m=" + method + "&version=" + params[2];
			LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "mpath"+ mpath);
			InputStream in = NetWorkUtil.requestHTTPClientToServer(mContext,mpath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				byte[] bs1 = new byte[1024];
				int len1;
				while ((len1 = in.read(bs1)) != -1) {
					bos.write(bs1, 0, len1);
				}
			} finally {
				// The stream is closed even when reading fails part way.
				if (in != null) {
					in.close();
				}
			}
			
			/*
			 * 第一步，根据上一次返回的报文，获取第一次传输报文返回的结果
			 */
			String xmlData = new String(bos.toByteArray(), "UTF-8");
			String tokenType = tokenStr;

			// 获取密钥迭代次数
			int iter = UrlHandleUtils.getKeyIter(tokenType);
			byte[] resultEn = YESsafeTokenSDK.decryptBySymmetric(Base64.decode(xmlData.getBytes("UTF-8")), tokenType,
					AndroidUtility.getAndroidId(mContext), iter, com.galtenex.plus.config.Constants.AES256, pkiType, false);
			
			String result = new String(resultEn, "UTF-8");
			return result;
		} catch (XMLRPCException e)
		{
			e.printStackTrace();
			throw e;

		}
	}
		
	@Override
	protected String doInBackground(Void... params) {
        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.doInBackground]");
		String resultFileStr = ""; 
		
		// A null URL or one containing "EASYLogin" skips all requests and returns null, which
		// onPostExecute shows as a failure.
		if (mLoginxmlrpcurl != null && !mLoginxmlrpcurl.contains("EASYLogin"))
		{
			try {
				// Any exception from the parent step ends the task with null.
				String pkiConnectFirst = super.doInBackground(params);
				if (needPkiConnectFirstFlag.equals(pkiConnectFirst))
				{
					return needPkiConnectFirstFlag;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
			// Repeats only for continuation replies, meaning o is set and message is null. Each
			// pass rebuilds the client from the URL and sends the parameters that setTraparams
			// prepared.
			while (true)
			{
				URI uri;
				try {
					uri = URI.create(mLoginxmlrpcurl);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				XMLRPCRequest client;
				if (mLoginxmlrpcurl.startsWith("https")) {
					client = new HttpsXMLRPCClient(uri, mContext);
				} else {
					client = new XMLRPCClient(uri);
				}
				try {
					if (method == null) {
						return null;
					} else {
						// Method names without a dot go over REST; dotted names go through
						// XML-RPC.
						if (!getMethod().contains(".")) {
							resultFileStr = sendRequestByRest(mLoginxmlrpcurl,getMethod(),
									mTraparams, algorithmtype);
							LogUtils.loge("LOGTAG_REST_TRANSFER_6974", "loginfo"+ resultFileStr);
						} else {
							resultFileStr = sendRequest(client, getMethod(),
									mTraparams, algorithmtype);
						}
					}

					final ResultInfoBean resultInfoBean = new JSONDeserializer<ResultInfoBean>().deserialize(resultFileStr, ResultInfoBean.class);
					// Four cases: o and message both set returns immediately; o set and message
					// null continues the loop; o null falls through to break and returns the
					// reply.
					if (resultInfoBean.getO() != null) {
						if (resultInfoBean.getMessage() != null)//如果synResult回传消息不为空，则显示该消息提示框必须返回
							return resultFileStr;
						else {
							setTraparams(resultInfoBean);
							continue;
						}
					}
				}catch (XMLRPCException e) {
					if (AndroidUtility.debugBool) Log.i("HttpLoginAsynchTask", e.getMessage());
					// Both error kinds are reported with code 100008, after which break ends the
					// loop and the last value of resultFileStr is returned.
					AndroidUtility.sendException(mHandler, handlerErrorImp, mContext, e,
						"HttpLoginAsynchTask.doInBackground", 100008);
				}
				catch (Exception e) {
					if (AndroidUtility.debugBool) Log.i("HttpLoginAsynchTask", e.getMessage());
					AndroidUtility.sendException(mHandler, handlerErrorImp, mContext, e,
						"HttpLoginAsynchTask.doInBackground",100008);
				}
				break;
			}
			return resultFileStr;
		}
		return null;
	}
	
	public abstract void setTraparams(ResultInfoBean resultInfoBean);

	@Override
	protected void onPostExecute(String result) {
        LogUtils.loge(TAG, "[HttpKpiLoginAsynchTask.onPostExecute]");
		// For HandleRPCActivity, the dialog is dismissed only when its isStopFlag is set; for any
		// other context it is always dismissed.
		if((Activity) mContext instanceof HandleRPCActivity) { 
			if (((HandleRPCActivity)mContext).isStopFlag) {
				hiddleDialog(mPD);
			}
		} else {
			hiddleDialog(mPD);
		}
		
		AndroidUtility.removePushMessage(mContext);

		// 结果为空则显示错误提示框，否则将结果交给回调处理。
		if (!TextUtils.isEmpty(result)) {

			// Only results that start with "{" reach the callback, and tokenStr is parsed as a
			// FileBean for it. A message with no o goes to onDualChannel, a message with o goes to
			// onDualTranslate, and a result with no message triggers neither.
			if (result != null && result.startsWith("{")) {
				LogUtils.loge("JSONDeserializer", result);

				final ResultInfoBean resultInfoBean = new JSONDeserializer<ResultInfoBean>().deserialize(result, ResultInfoBean.class);
				if (resultInfoBean.getMessage() != null && resultInfoBean.getO() == null)
				{
					FileBean JSON_fileInfo = new JSONDeserializer<FileBean>().deserialize(tokenStr, FileBean.class);
					cb.onDualChannel(JSON_fileInfo, result, type, tokenType);
				}
				
				if (resultInfoBean.getMessage() != null && resultInfoBean.getO() != null)
				{
					FileBean JSON_fileInfo = new JSONDeserializer<FileBean>().deserialize(tokenStr, FileBean.class);
					cb.onDualTranslate(JSON_fileInfo, result, sessionId, tokenStr, method, mLoginxmlrpcurl, type, tokenType,code);
				}
				
			} 
		} else {
			// HandleRPCActivity gets the login_fail text and is finished when OK is pressed; other
			// contexts get the format-error text.
			int msgId = R.string.RQ_FORMATTER_ERROR;
			if (mContext instanceof HandleRPCActivity) {
				msgId = R.string.login_fail;
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.Message)
			.setMessage(msgId)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
			        LogUtils.loge(NativeHelper.getString(2000), "[HttpKpiLoginAsynchTask.onClick]");
					if(mContext instanceof HandleRPCActivity) { 
						((HandleRPCActivity)mContext).finish();
					}
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		}

	}
	
	/**
	 * Called from onPreExecute before any request is sent.
	 */
	public abstract PrivateKey getPrivateKey(KPIInfoBean mKpiInfo);
	
	@Override
	public abstract String decryptURL(Context context, Handler handler, String loginxmlrpcurl, HandlerErrorImp handlerErrorImp, String signatureinfo, String tokenStr, String androidId) throws Exception;
}
