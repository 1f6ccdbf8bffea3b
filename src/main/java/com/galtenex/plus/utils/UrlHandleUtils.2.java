package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.main.UserListActivity;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import java.security.PublicKey;
import java.util.Properties;

import app.strings.NativeHelper;

/**
 * 二维码处理工具类
 * 
 */
public class UrlHandleUtils {

	public interface CallBack {
		void onChallenge(String challenge, String otp, int type);

		void onDualChannel(FileBean token, String content, int type,
				String message);

		void onDualTranslate(FileBean token, String from, String to,
				String amount, String authCode, String extra, int type,
				String message, int flag);

		void onLogin(String result, int type);

		void onSign(String from, String to, String amount, String authCode,
				int type, String extra);
	}

	/**
	 * 使用令牌处理扫描到的二维码，h 为空时交给另一个重载处理
	 */
	private static String dealUrl(String url, FileBean token,
			Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, String h,
			int type, String user, int c3, String function,
			int algorithmType, int otpType) throws Exception {

		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrl]");

		// A non-empty h with a null token shows the QR error. Every path except the delegation
		// below returns "".
		if (!TextUtils.isEmpty(h)) {
			if (token != null) {
				final String tokenStr = new JSONSerializer()
						.exclude("*.class").deepSerialize(token);

				if (AndroidUtility.coninternet(activity)) {
					HttpLoginAsynchTask task = new HttpLoginAsynchTask(null,
							tokenStr, url, activity, handler, imp, key, pd, cb,
							1007, type, algorithmType, otpType) {

						@Override
						public String decryptURL(Context context,
								Handler handler, String QRCodeContent,
								HandlerErrorImp imp, String iterationcount,
								String qrcodemessage, String loginflag)
								throws Exception {
							LogUtils.loge(NativeHelper.decode(1413),
									"[UrlHandleUtils.decryptURL]");

							String loginStr = UrlHandleUtils.decryptURLScanString(
									context, qrcodemessage, handler, imp,
									QRCodeContent, algorithmType);
							UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(loginStr);

							if (cBean != null) {
								Properties p = cBean.getPorp();
								String xmlrpcurl = cBean.getUrlParam();
								// The decrypted login string must carry "s" and "m", or
								// NullPointerException leaves decryptURL. If the string does not
								// parse, the task's session, method, parameter and URL fields stay
								// unset, yet "1007" is still returned.
								String session = p.getProperty("s").toString();
								method = p.getProperty("m").toString();
								String appVersion = AndroidUtility
										.getAppVersionName(context);
								mTraparams = UrlHandleUtils.encryptString(
										activity, cBean, qrcodemessage,
										mCertkey, loginflag, appVersion,
										algorithmType, otpType);
								mLoginxmlrpcurl = xmlrpcurl;
								sessionId = session;
							}
							return "1007";
						}

					};

					// The connection is checked again just before execute, so the task is skipped
					// if the network is lost after the task is built.
					if (AndroidUtility.coninternet(activity))
						task.execute();
				}
			} else {
				showQRcodeError(activity, pd);
			}
		} else {
			return dealUrl(url, token, handler, imp, activity, key, pd, cb,
					type, user, c3, function, algorithmType, otpType);
		}

		return "";
	}

	private static String decryptURLScanString(Context ctx, String token,
			Handler handler, HandlerErrorImp imp, String QRCodeContent,
			int type) throws Exception {
		LogUtils.loge("UrlHandleUtils",
				"[UrlHandleUtils.decryptURLScanString]");
		// A null serialized token is reported to the handler with code 100010 and then also
		// thrown.
		if (token == null) {
			Exception ee = new Exception(ctx.getResources().getString(
					R.string.FORMATTER_ERROR));
			AndroidUtility.sendException(handler, imp,
					ctx.getApplicationContext(), ee, "dealUrl", 100010);
			throw new Exception("token is null");
		}
		String loginStr = "";
		// QR content that does not parse yields "" rather than an exception. The key iteration
		// count comes from the serialized token.
		UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(QRCodeContent);
		int hpi = UrlHandleUtils.getKeyIter(token);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
				"UrlHandleUtils decryptURLScanString");
		if (cBean != null)
			loginStr = AndroidUtility.decryptURL(ctx, handler, QRCodeContent,
					imp, cBean.getUrlParam(), token,
					AndroidUtility.getAndroidId(ctx), type, hpi);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
				"UrlHandleUtils decryptURLScanString2");
		return loginStr;
	}


	/**
	 * Public entry point. A non-empty h selects a stored seed; when h is empty, the scan goes
	 * straight to the private dealUrlScan with the same arguments.
	 */
	public static String dealUrlScan(String url, FileBean token,
			final Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, int type,
			String user, String h, String function, final int algorithmType,
			int otpType) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrlScan]");

		if (!TextUtils.isEmpty(h)) {
			// Only a seed marked as a KPI card takes the login path. Every other seed falls back
			// to the same handling as an empty h.
			SeedInfoBean bean = loadSnTokeData(activity, h);
			if (bean.isKpiCard()) {
				return login(bean, url, activity, handler, imp, cb, function,
						pd, algorithmType, otpType);
			} else {
				return dealUrlScan(url, token, handler, imp, activity, key, pd,
						cb, type, user, function, algorithmType, otpType);
			}
		} else {
			return dealUrlScan(url, token, handler, imp, activity, key, pd, cb,
					type, user, function, algorithmType, otpType);
		}
	}

	/**
	 * Parses the scanned text and dispatches on its act code. Returns null when the text cannot be
	 * parsed, "1003" or "1004" when those logins pass the function filter, and "" in all other
	 * cases.
	 */
	private static String dealUrlScan(String url, FileBean token,
			final Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, int type,
			final String user, final String function, final int algorithmType,
			final int otpType) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrlScan]");
		
		AndroidUtility.logError("UrlHandleUtils", url);

		String tokenStr = null;

		if (token != null) {
			tokenStr = new JSONSerializer().exclude("*.class").deepSerialize(
					token);
		}
		UrlInfoBean urlInfo = null;
		// A parse failure is swallowed and handled like a null result: the QR error is shown and
		// null is returned instead of "".
		try {
			// 这里如果解析不出二维码，可能会抛异常
			urlInfo = getUrlInfo(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (urlInfo == null) {
			showQRcodeError(activity, pd);
			return null;
		}
		// A versioned code with an empty version, or one below 2.0, is rejected with code 100017
		// before act is read.
		if (urlInfo.isHaveVersion()) {
			String version = urlInfo.getVesrionString();
			if ("".equals(version)) {
				// 版本升级错误
				Exception ee = AndroidUtility.createVersionException(activity,
						AndroidUtility.getAppVersionName(activity));
				AndroidUtility.sendException(handler, imp,
						activity.getApplicationContext(), ee, "dealUrl",
						100017);
				return "";
			}
			if (UrlInfoBean.getVersionValue(version) < 2.0) {
				Exception ee = AndroidUtility.createVersionException(activity,
						AndroidUtility.getAppVersionName(activity));
				AndroidUtility.sendException(handler, imp,
						activity.getApplicationContext(), ee, "dealUrlScan",
						100017);
				return "";
			}
			// act must be present and numeric. A missing or non-numeric act throws
			// NumberFormatException out of this method.
			int loginFlag = Integer.parseInt((String) urlInfo.getPorp().get(
					"act"));
			// 先按 act 过滤，其余类型直接提示二维码错误
			switch (loginFlag) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1007:
				break;
			case 1005:
			case 1006:
				showQRcodeError(activity, pd);
				return "";
			default:
				showQRcodeError(activity, pd);
				return "";
			}
			// Only 1001, 1002, 1003, 1004 and 1007 reach this switch. A break on a rejected
			// function skips the case's own return and ends at the final return, so the caller
			// gets "".
			switch (loginFlag) {
			case 1001: {
				// function lists the allowed scan kinds by digit: "2" for 1001 and 1002, "3" for
				// 1003 and 1004, "6" for 1007 and EASYLogin links. A null function allows every
				// kind.
				if (function != null && !function.contains("2")) {
					showQRcodeError(activity, pd);
					break;
				}
				BaseAsynchTask task1_1 = new BaseAsynchTask(null, tokenStr,
						"", url, activity, handler, imp, null, key, pd, cb,
						loginFlag, loginFlag, algorithmType, otpType) {

					@Override
					public String decryptURL(Context context, Handler handler,
							String QRCodeContent, HandlerErrorImp imp,
							String iterationcount, String qrcodemessage,
							String loginflag) throws Exception {
						LogUtils.loge(NativeHelper.decode(1423),
								"[UrlHandleUtils.decryptURL]");
						if (qrcodemessage == null) {
							UrlHandleUtils.showQRcodeError(activity, pd);
							return "";
						}
						FileBean bean = new JSONDeserializer<FileBean>()
								.deserialize(qrcodemessage, FileBean.class);

						UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(QRCodeContent);
						AndroidUtility.logError("code:", "code:" + code);

						String id = null;
						// Decryption errors are swallowed here, so a failed decrypt ends in the
						// empty-id branch below.
						int hpi = UrlHandleUtils.getKeyIter(qrcodemessage);
						try {
							id = AndroidUtility.decryptURL(context, handler,
									QRCodeContent, imp,
									cBean != null ? cBean.getUrlParam() : null,
									qrcodemessage,
									AndroidUtility.getAndroidId(context),
									algorithmType, hpi);
						} catch (Exception e) {
							e.printStackTrace();
						}
						AndroidUtility.logError("loginurl:", id);

						if (!TextUtils.isEmpty(id)) {

							Properties prop = AndroidUtility
									.generateOTPByQRCode(context, bean, id,
											otpType);
							// Both "challenge" and "otp" must be present, or NullPointerException
							// is thrown.
							String challenge = prop.getProperty("challenge")
									.toString();
							String otp = prop.getProperty("otp").toString();
							if (cb != null) {
								cb.onChallenge(challenge, otp, type);
							}
						} else {
							// The error dialog is posted through runOnUiThread. null marks a
							// failed decrypt, while "" marks a missing token message.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									LogUtils.loge(NativeHelper.decode(2354),
											"[UrlHandleUtils.run]");
									UrlHandleUtils.showQRcodeError(activity, pd);
								}
							});
							return null;
						}
						return "1001";
					}
				};
				task1_1.execute();
			}
				// Returns before the task finishes. The challenge and OTP reach the caller only
				// through cb.onChallenge.
				return "";
			case 1002: {
				if (function != null && !function.contains("2")) {
					showQRcodeError(activity, pd);
					break;
				}
				BaseAsynchTask task1_2 = new BaseAsynchTask(null, tokenStr, "",
						url, activity, handler, imp, null, key, pd, cb,
						loginFlag, loginFlag, algorithmType, otpType) {

					@Override
					public String decryptURL(Context context, Handler handler,
							String QRCodeContent, HandlerErrorImp imp,
							String iterationcount, String qrcodemessage,
							String loginflag) throws Exception {
						String extraKey = NativeHelper.decode(1432);
						LogUtils.loge("BaseAsynchTask",
								"[UrlHandleUtils.decryptURL]");
						if (qrcodemessage == null) {
							UrlHandleUtils.showQRcodeError(activity, pd);
							return "";
						}
						FileBean bean = new JSONDeserializer<FileBean>()
								.deserialize(qrcodemessage, FileBean.class);
						UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(QRCodeContent);
						AndroidUtility.logError("code:", "code:" + code);

						String id = null;
						int hpi = UrlHandleUtils.getKeyIter(qrcodemessage);
						try {
							id = AndroidUtility.decryptURL(context, handler,
									QRCodeContent, imp,
									cBean != null ? cBean.getUrlParam() : null,
									qrcodemessage,
									AndroidUtility.getAndroidId(context),
									algorithmType, hpi);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (TextUtils.isEmpty(id)) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									LogUtils.loge(NativeHelper.decode(195),
											"[UrlHandleUtils.run]");
									UrlHandleUtils.showQRcodeError(activity, pd);
								}
							});
							return null;
						}

						AndroidUtility.logError("loginurl:", id);

						Properties prop = AndroidUtility
								.getTransactionInfoByQRCode(context, bean, id,
										otpType);

						// Each field defaults to "" when its property is absent, so onSign never
						// receives null for these values.
						String from = "";
						String to = "";
						String amount = "";
						String authcode = "";
						String extra = "";
						try {
							if (prop.getProperty("from") != null) {
								from = prop.getProperty("from").toString();
							}
							if (prop.getProperty("to") != null) {
								to = prop.getProperty("to").toString();
							}
							if (prop.getProperty("amount") != null) {
								amount = prop.getProperty("amount").toString();
							}
							if (prop.getProperty("authorizationcode") != null) {
								authcode = prop.getProperty(
										"authorizationcode").toString();
							}
							if (prop.getProperty(extraKey) != null) {
								extra = prop.getProperty(extraKey)
										.toString();
							}
						} catch (Exception e) {
							e.printStackTrace();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									LogUtils.loge(NativeHelper.decode(191),
											"[UrlHandleUtils.run]");
									UrlHandleUtils.showQRcodeError(activity, pd);
								}
							});
							return null;
						}
						if (cb != null) {
							cb.onSign(from, to, amount, authcode, type,
									extra);
						}
						return "1002";
					}

				};
				task1_2.execute();
			}
				return "";
			case 1003: {
				if (function != null && !function.contains("3")) {
					showQRcodeError(activity, pd);
					break;
				}
				if (AndroidUtility.coninternet(activity)) {
					HttpLoginAsynchTask task = new HttpLoginAsynchTask(null,
							tokenStr, url, activity, handler, imp, key, pd, cb,
							loginFlag, type, algorithmType, otpType) {

						@Override
						public String decryptURL(Context context,
								Handler handler, String QRCodeContent,
								HandlerErrorImp imp, String iterationcount,
								String qrcodemessage, String loginflag)
								throws Exception {
							LogUtils.loge(NativeHelper.decode(1440),
									"[UrlHandleUtils.decryptURL]");

							String loginStr = UrlHandleUtils.decryptURLScanString(
									context, qrcodemessage, handler, imp,
									QRCodeContent, algorithmType);
							UrlInfoBean cBean = UrlHandleUtils
									.getUrlInfo(loginStr);

							if (cBean != null) {
								Properties p = cBean.getPorp();
								String xmlrpcurl = cBean.getUrlParam();
								// As in dealUrl, "s" and "m" must both be present in the decrypted
								// string.
								String session = p.getProperty("s").toString();
								method = p.getProperty("m").toString();
								String appVersion = AndroidUtility
										.getAppVersionName(context);
								mTraparams = UrlHandleUtils.encryptString(
										activity, cBean, qrcodemessage,
										mCertkey, loginflag, appVersion,
										algorithmType, otpType);
								mLoginxmlrpcurl = xmlrpcurl;
								sessionId = session;
							}
							return "1003";
						}

					};

					if (AndroidUtility.coninternet(activity))
						task.execute();
				}
			}
				// Returns "1003" whenever the function filter passes, even when no network was
				// found and no task was started.
				return "1003";
			case 1004: {
				if (function != null && !function.contains("3")) {
					showQRcodeError(activity, pd);
					break;
				}
				// Unlike 1003, this task is built without a network check. Only execute() is
				// skipped when offline, and "1004" is still returned.
				HttpLoginAsynchTask task = new HttpLoginAsynchTask(null,
						tokenStr, url, activity, handler, imp, key, pd, cb,
						loginFlag, type, algorithmType, otpType) {

					@Override
					public String decryptURL(Context context, Handler handler,
							String QRCodeContent, HandlerErrorImp imp,
							String iterationcount, String qrcodemessage,
							String loginflag) throws Exception {
						LogUtils.loge(NativeHelper.decode(1446),
								"[UrlHandleUtils.decryptURL]");

						String loginStr = UrlHandleUtils.decryptURLScanString(
								context, qrcodemessage, handler, imp,
								QRCodeContent, algorithmType);
						UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(loginStr);

						if (cBean != null) {
							Properties p = cBean.getPorp();
							String xmlrpcurl = cBean.getUrlParam();
							String session = p.getProperty("s").toString();
							method = p.getProperty("m").toString();
							String appVersion = AndroidUtility
									.getAppVersionName(context);
							mTraparams = UrlHandleUtils.encryptString(activity,
									cBean, qrcodemessage, mCertkey, loginflag,
									appVersion, algorithmType, otpType);
							mLoginxmlrpcurl = xmlrpcurl;
							sessionId = session;
						}
						return "1004";
					}

				};

				if (AndroidUtility.coninternet(activity))
					task.execute();

			}
				return "1004";
			case 1005:
			case 1006:
				if (activity != null && activity instanceof UserListActivity) {
					download(url, activity, imp, handler, pd);
				} else {
					showQRcodeError(activity, pd);
				}
				return "";
			case 1007: {
				if (function != null && !function.contains("6")) {
					showQRcodeError(activity, pd);
					break;
				}
				if (token == null) {
					showQRcodeError(activity, pd, R.string.prompt_certificate_error);
					break;
				}
				String connCert = null;
				if (token.getColumn6() != null) {
					// Without column6, connCert stays null and urlCheckSign is called with a null
					// certificate.
					connCert = new JSONDeserializer<TokenCardInfoBean>()
							.deserialize(token.getColumn6(),
									TokenCardInfoBean.class).getCert();
				}
				String iv = token.getColumn1();
				// A true result from urlCheckSign is handled as a certificate error and stops the
				// login.
				boolean isSign = ToolUtils.urlCheckSign(url,
						activity.getApplicationContext(), connCert, iv);
				if (isSign) {
					showQRcodeError(activity, pd, R.string.prompt_certificate_error);
					break;
				}

				// Parameters are appended with "&", so the URL must already hold a query string;
				// for example "...?a=1" becomes "...?a=1&userid=u1&otp=123456". keyIter must be
				// numeric or Integer.parseInt throws. A null user is appended as the text "null".
				url = url
						+ "&userid="
						+ user
						+ "&otp="
						+ YESsafeTokenSDK.generateOTPByEncryptSeed(
								token.getColumn4(), AndroidUtility.getKey(activity),
								AndroidUtility.getAndroidId(activity), Integer
										.parseInt("" + token.getKeyIter()),
								com.galtenex.plus.config.Constants.AES256, "",
								"TOTP", otpType, false);
				EasyLoginTask task = new EasyLoginTask(url,
						new EasyLoginTask.CallBack() {
							@Override
							public void onResult(String _url) {

								LogUtils.loge(NativeHelper.decode(1452),
										"[UrlHandleUtils.onResult]");

								if (pd != null && pd.isShowing())
									pd.dismiss();

								// The result is broadcast together with the token's column4 and
								// keyIter, the current Global.action_user, type 0, user and
								// function.
								Intent intent = new Intent(
										"com.galtenex.easy.login.result.fragment");
								Bundle bundle = new Bundle();
								bundle.putString("result", _url);
								bundle.putString("column4", token.getColumn4());
								bundle.putString("keyIter", token.getKeyIter());
								bundle.putString("action_user",
										Global.action_user);
								bundle.putInt("type", 0);
								bundle.putString("userid", user);
								bundle.putString("function", function);
								intent.putExtras(bundle);
								activity.sendBroadcast(intent);
							}
						}, activity, pd);
				task.execute();
			}
				break;
			default:
				break;
			}
			System.out.println(urlInfo);
		} else {

			// For unversioned codes, EASYLogin links go through the same checks as 1007, but
			// onResult here only dismisses the dialog and sends no broadcast. Every other
			// unversioned code, otpauth TOTP links included, shows the QR error.
			if (url.contains("EASYLogin")) {
				if (function != null && !function.contains("6")) {
					showQRcodeError(activity, pd);
					return "";
				}

				if (token == null) {
					showQRcodeError(activity, pd,R.string.prompt_certificate_error);
					return "";
				}
				String connCert = null;
				if (token.getColumn6() != null) {
					connCert = new JSONDeserializer<TokenCardInfoBean>()
							.deserialize(token.getColumn6(),
									TokenCardInfoBean.class).getCert();
				}
				String iv = token.getColumn1();
				boolean isSign = ToolUtils.urlCheckSign(url,
						activity.getApplicationContext(), connCert, iv);
				if (isSign) {
					showQRcodeError(activity, pd, R.string.prompt_certificate_error);
					return "";
				}

				url = url
						+ "&userid="
						+ user
						+ "&otp="
						+ YESsafeTokenSDK.generateOTPByEncryptSeed(
								token.getColumn4(), AndroidUtility.getKey(activity),
								AndroidUtility.getAndroidId(activity), Integer
										.parseInt("" + token.getKeyIter()),
								com.galtenex.plus.config.Constants.AES256, "",
								"TOTP", otpType, false);

				EasyLoginTask task = new EasyLoginTask(url,
						new EasyLoginTask.CallBack() {
							@Override
							public void onResult(String _url) {

								LogUtils.loge(NativeHelper.decode(1458),
										"[UrlHandleUtils.onResult]");

								if (pd != null && pd.isShowing())
									pd.dismiss();
							}
						}, activity, pd);
				task.execute();
			} else {

				if (activity != null && url.contains("otpauth://totp/")) {

					showQRcodeError(activity, pd);

				} else {
					showQRcodeError(activity, pd);
				}
			}
		}
		return "";
	}
	
}
