package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import java.security.PublicKey;
import java.util.Properties;

import app.strings.NativeHelper;

public class UrlHandleUtils {

	/**
	 * 扫描二维码回调接口
	 *
	 */
	public interface CallBack {
		void onChallenge(String challenge, String otp, int type);

		void onSign(String from, String to, String amount, String authorizationcode, int type, String traninfo);

		void onDualChannel(FileBean bean, String algorithm, int optType, String defaultAlgorithm);

		void onDualTranslate(FileBean bean, String from, String to, String amount, String authorizationCode, String algorithm, int optType, String interfaceCode,
							 int keyIters);

		void onLogin(String url, int type);

	}

	private static boolean checkVersion(String serversion, String localversion) {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.checkVersion]");
		if (TextUtils.isEmpty(serversion)) {
			return false;
		}
		if (TextUtils.isEmpty(localversion)) {
			return false;
		}
		if (localversion.length() <= 2 || serversion.length() <= 2) {
			return false;
		}
		String str = localversion.substring(0, 3);

		if (str.compareTo(serversion.substring(0, 3)) >= 0) {
			return true;
		}
		return false;

	}

	private static String dealUrl(String url, FileBean fileBean, Handler handler, HandlerErrorImp errorInfo,
			Activity activity, PublicKey publickey, ProgressDialog pd,
			CallBack cb, final int type, final String userId, int multi, final String types, final int algorithmType, final int optType) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrl]");
		AndroidUtility.logError("UrlHandleUtils", url);
		if (fileBean != null) {
			JSONSerializer serializer = new JSONSerializer();
			String jsonString = serializer.exclude("*.class").deepSerialize(fileBean);
			int actVal = -1;
			UrlInfoBean urlInfo;
			try {
				urlInfo = getUrlInfo(url);
				if (null == urlInfo) {
					showQRcodeError(activity, pd);
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			if (urlInfo.isHaveVersion()) {
				String vesrionString = urlInfo.getVesrionString();
				if ("".equals(vesrionString)) {
					final Exception e = AndroidUtility.createVersionException(activity,
							AndroidUtility.getAppVersionName(activity));
					AndroidUtility.sendException(handler, errorInfo, activity.getApplicationContext(), e, "dealUrl",
							100017);
					return "";
				} else {
					double cersion = UrlInfoBean.getVersionValue(vesrionString);
					if (cersion < 3) {
						final Exception e = AndroidUtility.createVersionException(activity,
								AndroidUtility.getAppVersionName(activity));
						AndroidUtility.sendException(handler, errorInfo, activity.getApplicationContext(), e, "dealUrl",
								100017);
						return "";
					} else {
						String versionNamer = AndroidUtility.getAppVersionName(activity);
						if(!checkVersion(String.valueOf(UrlInfoBean.getVersionValue(vesrionString)),versionNamer)){
							final Exception e = AndroidUtility.createVersionException(activity,
									versionNamer);
							AndroidUtility.sendException(handler, errorInfo, activity.getApplicationContext(), e, "dealUrl",
									100017);
							return "";
						}
					}
				}

				Properties porp = urlInfo.getPorp();
				String actcode = (String) porp.get("act");
				/**
				 * 61 为硬件唯一标识码证书
				 */
				String type61 = (String) porp.get("type");
				String sn = (String) porp.get("SN");

				if ("61".equals(type61)) {
					if (activity instanceof UserListActivity) {
						UserListActivity userListActivity = (UserListActivity) activity;
						if (null ==userListActivity.getPkiHardCert()) {
							if (AndroidUtility.coninternet(activity)) {
								Intent intent = new Intent(activity, PkiHardDeviceListActivity.class);
								intent.putExtra("action", "download");
								intent.putExtra("sn", sn);
								activity.startActivityForResult(intent, 13);
								if (pd!=null && pd.isShowing()) {
									pd.dismiss();
								}
							}
							return "";
						}
					}
				}
				actVal = Integer.parseInt(actcode);
				switch (actVal) {
				case 1001:
					if (null != types && !types.contains("2")) {
                        showQRcodeError(activity, pd);
                        break;
                    }

					new BaseAsynchTask(null, jsonString,"",url,activity, handler, errorInfo, null, publickey, pd, cb, actVal, actVal, algorithmType, optType){
						@Override
						public String decryptURL(Context context, Handler handler, String url,
								HandlerErrorImp errorInfo,
								String param,String jsonString,String android_id) throws Exception {
							LogUtils.loge(NativeHelper.getString(1463), "[UrlHandleUtils.decryptURL]");
							if (jsonString == null) {
								showQRcodeError(activity, pd);
								return "";
							}
							JSONDeserializer<FileBean> deserializer = new JSONDeserializer<FileBean>();
							FileBean fileBean = deserializer.deserialize(jsonString, FileBean.class);
							UrlInfoBean urlInfoBean = getUrlInfo(url);
							AndroidUtility.logError("code:", "code:" + code);

							String loginurl = null;
							int user_keyIter = getKeyIter(jsonString);
							try {
								loginurl = AndroidUtility.decryptURL(context, handler, url, errorInfo,
										urlInfoBean != null ? urlInfoBean.getUrlParam() : null, jsonString,
										AndroidUtility.getAndroidId(context), algorithmType, user_keyIter);
								AndroidUtility.logError("loginurl:", loginurl);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (TextUtils.isEmpty(loginurl)) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.getString(2590), "[UrlHandleUtils.run]");
                                        showQRcodeError(activity, pd);
                                    }
								});
								return null;
							}

							Properties props = AndroidUtility.generateOTPByQRCode(context, fileBean, loginurl, otpType);
							String challenge = props.getProperty("challenge").toString();
							String otp = props.getProperty("otp").toString();
							if (cb != null) {
								cb.onChallenge(challenge, otp, type);
							}
							return "1001";
						}
					}.execute();

					return "";
				case 1002:
					if (null != types && !types.contains("2")) {
						showQRcodeError(activity, pd);
						break;
					}

					new BaseAsynchTask(null, jsonString,"",url,activity, handler, errorInfo, null, publickey, pd, cb, actVal, actVal, algorithmType, optType){
						@Override
						public String decryptURL(Context context, Handler handler, String url,
						HandlerErrorImp errorInfo,
						String param,String jsonString,String android_id) throws Exception {
							LogUtils.loge(NativeHelper.getString(1459), "[UrlHandleUtils.decryptURL]");
							if(jsonString==null){
								showQRcodeError(activity, pd);
								return "";
							}
							JSONDeserializer<FileBean> deserializer = new JSONDeserializer<FileBean>();
							FileBean fileBean = deserializer.deserialize(jsonString, FileBean.class);
							UrlInfoBean urlInfoBean = getUrlInfo(url);
							AndroidUtility.logError("code:", "code:" + code);

							String loginurl = null;
							int user_keyIter = getKeyIter(jsonString);
							try {
								loginurl = AndroidUtility.decryptURL(context, handler, url, errorInfo,
										urlInfoBean != null ? urlInfoBean.getUrlParam() : null, jsonString,
										AndroidUtility.getAndroidId(context), algorithmType, user_keyIter);
							} catch (Exception e) {
								e.printStackTrace();
							}
							AndroidUtility.logError("loginurl:", loginurl);

							if (TextUtils.isEmpty(loginurl)) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.getString(2196), "[UrlHandleUtils.run]");
										showQRcodeError(activity, pd);
									}
								});
								return null;
							}
							/**
							 * 处理交易码扫描结果
							 */
							Properties porp2 = AndroidUtility.getTransactionInfoByQRCode(context, fileBean, loginurl, otpType);
							String from = porp2.getProperty("from").toString();
							String to = porp2.getProperty("to").toString();
							String amount = porp2.getProperty("amount").toString();
							String authorizationCode = porp2.getProperty("authorizationcode").toString();
							String traninfo = porp2.getProperty("traninfo").toString();
							if (cb != null) {
								cb.onSign(from, to, amount, authorizationCode, type, traninfo);
							}
							return "1002";
						}
					}.execute();

					return "";
				case 1003:
					if (null != types && !types.contains("3")) {
						showQRcodeError(activity, pd);
						break;
					}
					if (AndroidUtility.coninternet(activity)) {
						HttpLoginAsynchTask async = new HttpLoginAsynchTask(null, jsonString, url, activity, handler, errorInfo, publickey, pd, cb, actVal, type, algorithmType, optType) {
							@Override
							public String decryptURL(final Context context, final Handler handler, final String url, final HandlerErrorImp errorInfo, String param, final String jsonString, final String android_id) throws Exception {
								LogUtils.loge(NativeHelper.getString(1951), "[UrlHandleUtils.decryptURL]");
								String onLoginurl = decryptURLScanString(context, jsonString, handler, errorInfo, url, algorithmType);
								UrlInfoBean urlInfoBean = getUrlInfo(onLoginurl);
								if (urlInfoBean != null) {
									Properties porp = urlInfoBean.getPorp();
									String urlParam = urlInfoBean.getUrlParam();
									String s = porp.getProperty("s").toString();
									method = porp.getProperty("m").toString();
									String deviceversion = AndroidUtility.getAppVersionName(context);
									mTraparams = encryptString(activity, urlInfoBean,
											jsonString, mCertkey ,
											android_id, deviceversion, algorithmType, otpType);
									mLoginxmlrpcurl = urlParam;
									sessionId = s;
								}

								return "1003";
							}
						};
						if (AndroidUtility.coninternet(activity)) {
							async.execute();
						}
					}
					return "1003";
				case 1004:
					if (null != types && !types.contains("3")) {
						showQRcodeError(activity, pd);
						break;
					}
					HttpLoginAsynchTask async = new HttpLoginAsynchTask(null, jsonString, url, activity, handler, errorInfo, publickey, pd, cb, actVal, type, algorithmType, optType) {
						@Override
						public String decryptURL(final Context context, final Handler handler, final String url, final HandlerErrorImp errorInfo, String param, final String jsonString, final String android_id) throws Exception {
							LogUtils.loge(NativeHelper.getString(1939), "[UrlHandleUtils.decryptURL]");
							String onLoginurl = decryptURLScanString(context, jsonString, handler, errorInfo, url, algorithmType);
							UrlInfoBean urlInfoBean = getUrlInfo(onLoginurl);
							if (urlInfoBean != null) {
								Properties porp = urlInfoBean.getPorp();
								String urlParam = urlInfoBean.getUrlParam();
								String s = porp.getProperty("s").toString();
								method = porp.getProperty("m").toString();
								String deviceversion = AndroidUtility.getAppVersionName(context);
								mTraparams = encryptString(activity, urlInfoBean,
										jsonString, mCertkey ,
										android_id, deviceversion, algorithmType, otpType);
								mLoginxmlrpcurl = urlParam;
								sessionId = s;
							}

							return "1004";
						}
					};
					if (AndroidUtility.coninternet(activity)) {
						async.execute();
					}

					return "1004";
				case 1005:
					/***
					 * 判断是否可以下载多个证书
					 */
					if (activity != null) {
						newDownload(url, activity, errorInfo, handler, pd, multi, "61".equals(type61), fileBean.getColumn1());
					}
					break;
				case 1006:
					if (activity != null && activity instanceof UserListActivity) {
						download(url, activity, errorInfo, handler, pd);
					} else {
						showQRcodeError(activity, pd);
					}
					return "";

				// easy login
				case 1007:
					boolean isDowenload = url.contains("download?");
					if(!isDowenload && !(activity instanceof UserListActivity)){
						if(null != types && !types.contains("6")){
							showQRcodeError(activity, pd);
							break;
						}

						JSONSerializer serializer1 = new JSONSerializer();
						String jsonString1 = serializer1.exclude("*.class").deepSerialize(fileBean);
						
						String newurl = url;
						StringBuffer uBuffer =new StringBuffer(url);
						uBuffer.append("&userid=");
						uBuffer.append(userId);
						uBuffer.append("&otp=");

						String otp = YESsafeTokenSDK.generateOTPByEncryptSeed(fileBean.getColumn4(), AndroidUtility.getKey(activity),
								AndroidUtility.getAndroidId(activity),
								Integer.parseInt(""+fileBean.getKeyIter()),
								com.galtenex.plus.config.Constants.AES256, "",
								"TOTP", optType,false);
						uBuffer.append(otp);
						
						newurl = uBuffer.toString();
						
						EasyLoginTask easyLoginTask = new EasyLoginTask(newurl, new EasyLoginTask.CallBack() {
							@Override
							public void onResult(String result) {
								LogUtils.loge(NativeHelper.getString(1946), "[UrlHandleUtils.onResult]");
								if (pd != null && pd.isShowing()) {
									pd.dismiss();
								}
							}
						}, activity, pd);
						easyLoginTask.execute(new String[]{});
					}else{
						showQRcodeError(activity, pd);
					}
					break;
				default:
					break;
				}
				System.out.println(urlInfo);
				return "";
			} else {
				if (activity != null && url.contains("otpauth://totp/")) {
					decwithGoogleOtpAuth(url, activity, handler, errorInfo);
				}else if (activity != null && url.contains("act=1006")) {
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putInt("otpauth", 1);
					ActivityUtils.startDownloadOTPAuthDialogActivity(activity, bundle);
				}else{
					showQRcodeError(activity, pd);
				}
				return "";
			}
		}

		return null;
	}
	
	
	
	public static String getVersionString(){
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getVersionString]");
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("&phoneType=");
		stringBuffer.append(Build.BRAND);
		stringBuffer.append("-");
		stringBuffer.append(Build.MODEL);
		stringBuffer.append("-");
		stringBuffer.append("android");
		stringBuffer.append(Build.VERSION.RELEASE);
		String string = stringBuffer.toString();
		return string.replaceAll(" ", "");
	}

	public static boolean decwithactcodePath(String url, Activity activity, Handler handler,
			HandlerErrorImp errorInfo) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decwithactcodePath]");
		if (url != null && url.startsWith("otpauth://totp")) {
			decwithotpauth(url, activity, handler, errorInfo);
			
			return true;
		}else{
			return false;
		}
	}

}
