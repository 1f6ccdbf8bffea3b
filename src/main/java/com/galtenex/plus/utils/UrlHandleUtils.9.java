package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.KPIInfoBean;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.URLResultInfoBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.SM4Utils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.strings.NativeHelper;

public class UrlHandleUtils {

	/**
	 * kpi方式登录
	 */
	private static void kpiDeal(final Activity context, FileBean fileBean, String url,
			final Handler handler, final HandlerErrorImp handlerErrorImp,
			final ProgressDialog pd, final String sn, String deviceToken,
			KPIInfoBean kpiInfo, CallBack callBack, final boolean isLoopUI, String androidId, final int algorithmType, final int otpType) {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.kpiDeal]");
		try {
			AndroidUtility.getAndroidId(context);
			fileBean.setColumn1(sn);
			String requestString = new JSONSerializer()
					.exclude("*.class").deepSerialize(fileBean);
			if (url.contains("|")) {
				url.split("\\|");

	            UrlInfoBean urlInfo = null;
				try {
					urlInfo = getUrlInfo(url);
				} catch (Exception e) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					e.printStackTrace();
				}
				if(urlInfo == null) {
					showQRcodeError(context, pd);
					return;
				} else {
					if (urlInfo.isHaveVersion()) {
						String vesrionString = urlInfo.getVesrionString();
						if ("".equals(vesrionString)) {
							Exception authException = AndroidUtility 
									.createVersionException(context, AndroidUtility.getAppVersionName(context));
							AndroidUtility.sendException(handler, handlerErrorImp, context.getApplicationContext(),
									authException, "kpiDeal", 100017);
							if(pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							return;
						} else if(UrlInfoBean.getVersionValue(vesrionString) < 2.0) {
							Exception authException = AndroidUtility 
									.createVersionException(context, AndroidUtility.getAppVersionName(context));
							AndroidUtility.sendException(handler, handlerErrorImp, context.getApplicationContext(),
									authException, "kpiDeal", 100017);
							if(pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							return;
						}
					} else {
						return;
					}
				}
	            if(callBack == null) {
	            	callBack = new CallBack() {

						@Override
						public void onSign(String trapRequest,
								String trapRequestUrl, String sign, String lgurl,
								int type, String androidId) {
							LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onSign]");
						}

						@Override
						public void onLogin(String parameters, int type) {
							LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onLogin]");
						}

						@Override
						public void onDualChannel(FileBean fileBean, String traParams, int type, String androidId) {
							LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onDualChannel]");
				        	hiddleProgressDialog(pd);
							if (!TextUtils.isEmpty(traParams) && fileBean != null) {
								traParams.toString();
								Intent action = new Intent("com.galtenex.easy.login.result.fragment");
								Bundle bundle = new Bundle();
								bundle.putString("result", traParams);
								bundle.putString("column4", fileBean.getColumn4());
								bundle.putString("keyIter", fileBean.getKeyIter());
								bundle.putString("action_user", Global.action_user);
								bundle.putInt("type", 0);
								action.putExtras(bundle);
								context.sendBroadcast(action);
							}
						}

						@Override
						public void onChallenge(String parameter,
								String trapRequestUrl, int type) {
							LogUtils.loge(NativeHelper.getString(1297), "[UrlHandleUtils.onChallenge]");
						}

						@Override
						public void onDualTranslate(FileBean fileBean,
								String traParams, String sessionId, String tokenStr,
								String method, String traurl, int type, String tokenType, int status) {
							LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onDualTranslate]");
				        	hiddleProgressDialog(pd);
			        		OparationInfoBean oparationInfoBean = 
			            			new OparationInfoBean("", "", "", "", "", "", ""); 
			        		AndroidUtility.writeLog("oparation", oparationInfoBean.toString());
			        		final String mTraurl = traurl;
			        		final String lString = traParams;
		        			context.runOnUiThread(new Runnable() {
			        			public void run() {
			        				LogUtils.loge(NativeHelper.getString(2174), "[UrlHandleUtils.run]");
			        				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils kpiDeal 1");
			                    	ActivityUtils.startTransactionConfirm(context, mTraurl, lString, oparationInfoBean, sessionId, tokenStr, method, type, sn, tokenType, algorithmType, true, otpType);
			        				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils kpiDeal 2");
			        			}
		        			});
						}
					};
	            }
	            HttpKpiLoginAsynchTask httpKpiLoginAsynchTask = new HttpKpiLoginAsynchTask(null, requestString, 
	            		url, context, handler, handlerErrorImp, null, pd, callBack, 
						1007, 0, kpiInfo, algorithmType, otpType) {

					UrlInfoBean mLoginUrlInfo;
		            String mTokenString;
					@Override
					public String decryptURL(Context mContext, Handler mHandler,
							String tokenStr, HandlerErrorImp mHandlerErrorImp,
							String username, String mrapInfo, String PassWord) throws Exception {
						LogUtils.loge(NativeHelper.getString(1483), "[UrlHandleUtils.decryptURL]");

						String[] urls = tokenStr.split("\\|");
						
						String action_version = AndroidUtility.getAppVersionName(mContext);
						UrlInfoBean urlInfo = null;
			            tokenStr = UrlHandleUtils.loadInfo(mContext, mHandler, urls[0], 
			            		mHandlerErrorImp, action_version, urls, mrapInfo, PassWord, algorithmType);
			            if(tokenStr == null) {
			            	throw new RuntimeException("login url is null");
			            }
			            urlInfo = UrlHandleUtils.getUrlInfo(tokenStr);
			            mLoginUrlInfo = urlInfo;
			            if(urlInfo == null) {
			            	throw new RuntimeException("login url is null");
			            }
						URLResultInfoBean resultInfoBean = UrlHandleUtils.getUrlInfo(urlInfo);
						tokenType = resultInfoBean.getType();
						if(tokenType == null) {
							tokenType = kpiInfo.getTokenType();
						}
						
						if("61".equals(tokenType) && mContext instanceof UserListActivity) {
                            // hardware PKI certificate not yet available for a login request
                            if(((UserListActivity)mContext).getPkiHardCert() == null && "RS.login".equals(resultInfoBean.getM())) {
                                mHandler.postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.getString(2193), "[UrlHandleUtils.run]");
                                    }
                                }, 100);
                                return needPkiConnectFirstFlag;
                            }
                        }
						if("61".equals(tokenType) || tokenType == null || kpiPrivateKey != null && "60".equals(tokenType)) {
							if(tokenType == null) {
								tokenType = kpiInfo.getTokenType();
							}
			            	Object[] param;
							if("61".equals(tokenType)) {
				            	String pkiSignedData = ((TokenFragmentActivity)mContext).pkiHardSignedData;
				            	param = UrlHandleUtils.encryptString(urlInfo, mrapInfo, null, 
				            			PassWord, action_version, kpiInfo, null, pkiSignedData, algorithmType);
							} else {
							
				            	param = UrlHandleUtils.encryptString(urlInfo, mrapInfo, null, 
				            			PassWord, action_version, kpiInfo, kpiPrivateKey, algorithmType);
							
							}
							 mTraparams = param;
			                 mLoginxmlrpcurl = urlInfo.getUrlParam();
			                 method = resultInfoBean.getM();
			                 sessionId = resultInfoBean.getS();
							return "1008";
						}

						return null;
					}

					

					@Override
					public PrivateKey getPrivateKey(KPIInfoBean kpiInfo) {
						LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.getPrivateKey]");
						PrivateKey privateKey = null;
						try {
							byte[] keyBytes = org.apache.ws.commons.util.Base64.decode(kpiInfo.getPrivateKeyStr());
							PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
									keyBytes);
							kpiPrivateKey = privateKey = KeyFactory.getInstance("RSA").generatePrivate(pkcs8EncodedKeySpec);
						} catch (Exception e1) {
						}
						return privateKey;
					}

					@Override
					public void setTraparams(ResultInfoBean rb) {
						LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.setTraparams]");

						String verString = mLoginUrlInfo.getVesrionString();
						URLResultInfoBean resultInfoBean = UrlHandleUtils.getUrlInfo(mLoginUrlInfo);
						try {
			            	Object[] param = UrlHandleUtils.encryptString(mLoginUrlInfo, mTokenString, 
			            			null, AndroidUtility.getAndroidId(mContext), verString, kpiInfo,
			            			kpiPrivateKey, algorithmType);
			            	mTraparams = param;
			                mLoginxmlrpcurl = mLoginUrlInfo.getUrlParam();
			                sessionId = resultInfoBean.getS();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
	            if (AndroidUtility.coninternet(context)) {
	            	httpKpiLoginAsynchTask.execute();
	            }
			} else {
            	showQRcodeError(context, pd);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		
		}
	
	}
	
	private static void showQRcodeError(Activity context, ProgressDialog pd) {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.showQRcodeError]");

		if(pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		new AlertDialog.Builder(context)
		.setTitle(R.string.Message)
		.setMessage(R.string.RQ_FORMATTER_ERROR)
		.setPositiveButton(R.string.OK, null).create().show();
	}
	
	private static void showQRcodeError(Activity context, ProgressDialog pd, int resId) {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.showQRcodeError]");
		
		if(pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		new AlertDialog.Builder(context)
		.setTitle(R.string.Message)
		.setMessage(resId)
		.setPositiveButton(R.string.OK, null).create().show();
	}

	private static class DownloadAsynchTask extends AsyncTask<Void, Void, Boolean> {

		private String downloadurl;
		private Activity activity;
		private Handler mHandler;
		private HandlerErrorImp handlerErrorImp;
		private ProgressDialog pd;

		public DownloadAsynchTask(String downloadurl, Activity activity,
				Handler mHandler, HandlerErrorImp handlerErrorImp,
				ProgressDialog pd) {
			LogUtils.loge(NativeHelper.getString(501), "[UrlHandleUtils.DownloadAsynchTask]"); 
			this.downloadurl = downloadurl;
			this.activity = activity;
			this.mHandler = mHandler;
			this.handlerErrorImp = handlerErrorImp;
			this.pd = pd;
		}

		@Override
		protected void onPreExecute() {
			LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onPreExecute]");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onPostExecute]");
			AndroidUtility.writeLogI("UserListActivity", "onPostExecute:"+result, true);
			download(downloadurl, result, activity, mHandler);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.doInBackground]");
			boolean result = false;
			try {
	        	AndroidUtility.writeLogI("UserListActivity", "doInBackground:", true);
				FileUtils.SDPATH = activity.getApplicationContext().getFilesDir().getAbsolutePath();
				if (downloadurl.startsWith("http://")) {
					result = downFile(downloadurl, "yessafeID", activity, "cardinfo.zip",
							mHandler, handlerErrorImp);
				} else {
					result = downloadHttps(downloadurl, false, activity,
							mHandler, handlerErrorImp);
				}
	        	AndroidUtility.writeLogI("UserListActivity", "doInBackground:"+result, true);
			} catch (Exception e) {
				sendException(e, "doInBackground",
						100008, mHandler, handlerErrorImp);
				result = false;
			}
			return result;
		}

	}

	public interface CallBack {
		void onSign(String request, String sign, String requestUrl,
				String sessionId, int type, String user);

		void onLogin(String parameters, int type);

		void onDualChannel(FileBean fileBean, String parameters, int type,
				String user);

		void onChallenge(String sign, String lgurl, int type);

		void onDualTranslate(FileBean fileBean, String result, String sessionId,
				String tokenStr, String method, String requestUrl, int type,
				String tokenType, int status);
	}

	public static class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			
			LogUtils.loge(NativeHelper.getString(94), "[UrlHandleUtils.verify]");
			HostnameVerifier hv = HttpsURLConnection
					.getDefaultHostnameVerifier();
			return hv.verify(hostname, session);
		}
	}

	public synchronized static boolean getRootAuth() {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getRootAuth]");
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				return true;
			} else {
				return false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
			if (os != null) {
				os.close();
			}
            if (process != null) {
            	process.destroy();
            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 解密密码
	 * @throws Exception 
	 */
	public static String decryptotpauth(String pass, String deviceId) throws Exception{
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decryptotpauth]");
		String[] passwordInfo = pass.split("\\|");
		byte[] bytes = org.apache.ws.commons.util.Base64.decode(passwordInfo[0]);
		AES256Concrete aes = new AES256Concrete();
		String decryptPass = "";
		if (pass.contains("10061")) {
			byte[] key;
			key = SM4Utils.getCipherKey(deviceId, deviceId); // 生成密钥
	    	bytes = SM4Utils.decryptSm4EcbNoPadding(key, bytes);// 解密文本
	    	decryptPass = new String(bytes);
		} else {
			byte[] ks = aes.getEncryptedPassword(deviceId,deviceId.getBytes("UTF-8"),com.galtenex.plus.config.Constants.DEFAULT_KEYITER);
			decryptPass =  new String(AES256Concrete.decode(bytes, ks),"UTF-8");
		}
		return decryptPass;
	}

	/***
	 * 解密密钥
	 */
	public static byte[] getKey(String deviceId, Context context,
			String keyIter) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getKey]");
		AES256Concrete aes = new AES256Concrete();
		byte[] kss = null;// 密钥
    	String androidId = null;
		try {
			androidId = AndroidUtility.getAndroidId(context);
		} catch (Exception e1) {
			e1.printStackTrace();
			if (e1.getMessage() != null) {
				Toast.makeText(context, e1.getMessage(),
						Toast.LENGTH_LONG).show();
			} else {
				String error = "Android ID Error";
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}
		if (androidId == null) {
			return kss;
		}
		String deviceid = "";
		try {
			deviceid = new String(AES256Concrete.decode(cn.wind.smjce.util.encoders.Base64.decode(deviceId), androidId.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(keyIter == null) {
				kss = aes.getEncryptedPassword(deviceid,androidId.getBytes(),"PBKDF2WithHmacSHA1",com.galtenex.plus.config.Constants.DEFAULT_KEYITER);
			} else {
				kss = aes.getEncryptedPassword(deviceid,androidId.getBytes(), "PBKDF2WithHmacSHA1",Integer.parseInt(keyIter));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return kss;
	}
	
	public static int getKeyIter(String pass) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getKeyIter]");
		int keyIter;
		try {
			keyIter = pass != null ? Integer.parseInt(new JSONDeserializer<FileBean>().deserialize(pass, FileBean.class).getKeyIter()) :
				com.galtenex.plus.config.Constants.DEFAULT_KEYITER;
		} catch (Exception e) {
			keyIter = com.galtenex.plus.config.Constants.DEFAULT_KEYITER;
		}
		return keyIter;
	}
	
}
