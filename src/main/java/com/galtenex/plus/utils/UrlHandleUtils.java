package com.galtenex.plus.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.YESsafeTokenConstant;
import com.galtenex.plus.model.bean.DealBean;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.KPIInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.URLResultInfoBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;

import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

import app.strings.NativeHelper;

import static com.galtenex.plus.config.Constants.AES256;

public class UrlHandleUtils   
{
	public interface CallBack {
		void onChallenge(String userId, String code, int type);

		void onDualChannel(FileBean fileBean, String data, int type, String userId);

		void onDualTranslate(FileBean fileBean, String url, String data, String operation, String state, String challenge, int type, String userId, int otpLen);

		void onLogin(String data, int type);

		void onSign(String content, String operation, String state, String challenge, int type, String userId);
	}

	public static Runnable userDataChange;
	public static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
	private static String CHARSET_NAME = "UTF-8";
	private static String[] excludeFiled = { NativeHelper.getString(1418) };

	public static final int TYPE_QR = 0;
	public static final int TYPE_RPC = 1;
	public static final String NEED_STRING = "code=";
	public static final int KPI = 2;

	public static final int OTHER = 1;

	static String showMsg = "";
	public static String ENDPUSHUID = "_token";
	public static final String TAG = "UrlHandleUtils";
	private static int errorTime = 0;
	private static int statecode = 100;

	public String privateKey = null;
	public String requestCertificationStr = null;
	X509Certificate cert = null;
	KeyPair keyPair = null;

	/**
	 * 将property字符串转成property
	 *
	 * @throws IOException
	 */
	public static Properties loadProp(String str) throws IOException {
        LogUtils.loge(TAG, "[UrlHandleUtils.loadProp]");
		Properties pro = new Properties();
		String tmp = null;
		// Separators are tried in a fixed order. Text with both '&' and '|' has both turned into
		// line breaks. '*' counts only when neither '&' nor '|' occurs, so in "o=a&s=b*c" the '*'
		// stays inside the value "b*c". For "o=write&s=123&m=1" this yields the three keys o, s
		// and m.
		if (str.indexOf("&") >= 0 && str.indexOf("|") >= 0) {
			tmp = str.replace("&", "\n").replace("|", "\n");
		} else if (str.indexOf("&") >= 0) {
			tmp = str.replace("&", "\n");
		} else if (str.indexOf("|") >= 0) {
			tmp = str.replace("|", "\n");
		} else if (str.indexOf("*") >= 0) {
			tmp = str.replace("*", "\n");
		} else if (str.indexOf("=") > 0) {
			tmp = str + "\n";
		} else {
			return pro;
		}
		// Properties.load also splits on ':' and treats backslashes as escapes, so values holding
		// those characters may not come back unchanged.
		pro.load(new ByteArrayInputStream((tmp).getBytes("UTF-8")));
		return pro;
	}

	public static void deleteToken(Context context, String userid, String voucher, String sn, Handler handler, HandlerErrorImp handlerErrorImp, String cifno, String endUserId) {
		LogUtils.loge(TAG, "[UrlHandleUtils.deleteToken]");
		SqlcipherDBOp mDB = null;
		try {
			mDB = SqlcipherDBOp.getInstance(context);
			// The database secret must be set before delete, because the shared instance is opened
			// with it.
			mDB.mSecret = TextLoginActivity.mSysPwd;
			String sql = null;
			// With an empty endUserId, no condition is built and nothing is deleted. Both the user
			// id and the token server must match inside the JSON stored in column6.
			if (!TextUtils.isEmpty(endUserId) && !"".equals(endUserId)) {
				// single quotes are doubled so the values stay inside the SQL literals
				sql = "column6 like '%\"userid\":\"" + (userid == null ? null : userid.replace("'", "''")) + "\"%'" + " and column6 like '%\"tokenServer\":\"" + endUserId.replace("'", "''") + "\"%'";
			}
			if (sql != null) {
				mDB.delete("Cards", sql, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are reported under the label "deleteRepeatCard" and code 100011, not
			// thrown. The finally block closes the database on every path.
			sendException(e, "deleteRepeatCard", 100011, handler, handlerErrorImp);
		} finally {
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	/**
	 * 发送异常
	 */
	public static void sendException(Exception e, String variable, int erroeCode, Handler handler, HandlerErrorImp handlerErrorImp) {
		LogUtils.loge(TAG, "[UrlHandleUtils.sendException]");
		// When either handler or handlerErrorImp is null, the exception is silently dropped after
		// logging.
		if (handler != null && handlerErrorImp != null) {
			Message erroeMessage = HandlerErrorImp.createMessage(handler, YESsafeTokenConstant.createExceptionInfo(e, variable, erroeCode));
			if (erroeMessage != null) {
				handlerErrorImp.handleError(handler, erroeMessage);
			}
		}
	}

	/**
	 * 从url串截取 并得到结果
	 */
	public static URLResultInfoBean getUrlInfo(UrlInfoBean urlInfoBean) {
		// Keys missing from the URL properties come back as null fields, not empty strings.
		LogUtils.loge(TAG, "[UrlHandleUtils.getUrlInfo]");
		URLResultInfoBean info = new URLResultInfoBean();
		Properties urlProp = urlInfoBean.getPorp();
		info.setCode(urlProp.getProperty("code"));
		info.setMessage(urlProp.getProperty("message"));
		info.setO(urlProp.getProperty("o"));
		info.setStatus(urlProp.getProperty("status"));
		info.setM(urlProp.getProperty("m"));
		info.setS(urlProp.getProperty("s"));
		info.setType(urlProp.getProperty("type"));
		return info;
	}

	/**
	 * 加密seed 并加密url 返回url 给服务器
	 *
	 * @throws Exception
	 */
	public static Object[] encryptString(Activity context, UrlInfoBean urlInfoBean, String data, PublicKey mCertkey, String device, String userId, int exipredTime, int otpLen) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptString]");
		URLResultInfoBean urlInfo = getUrlInfo(urlInfoBean);

		String otp_current = "";
		FileBean bean = new JSONDeserializer<FileBean>().deserialize(data, FileBean.class);

		// An empty code gives a TOTP with no challenge. A non-empty code is used as the OCRA
		// challenge. A null code leaves otp_current as "", so "otp=" goes out empty.
		if ("".equals(urlInfo.getCode())) {
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), 256, "", "TOTP", otpLen, false);
		} else if ((null != urlInfo.getCode()) && (urlInfo.getCode().length() > 0)) {// 表示有挑战码
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), 256, urlInfo.getCode(), "OCRA", otpLen, false);
		}
		AndroidUtility.logError("urlInfo", urlInfoBean.toString());
		String userid = null;
		int iterNum = getKeyIter(data);

		// 判断url串的结果不为空
		if (urlInfo.getO() != null && urlInfo.getS() != null) {
            // Without a certificate key, the result has three elements {s, Base64 ciphertext,
            // userId}. With one, it has two {Base64 RSA data, userId}. Callers must tell the two
            // shapes apart. Null is returned when o or s is absent from the URL properties.
            if (mCertkey == null) {
				byte[] result = YESsafeTokenSDK.encryptBySymmetric(("o=" + urlInfo.getO() + "&otp=" + otp_current).getBytes("UTF-8"), data, device, iterNum, AES256, exipredTime, false);
				userid = new String(Base64.encodeBase64(result), "UTF-8");
				return new Object[] { urlInfo.getS(), userid, userId };
			} else {
				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(("o=" + urlInfo.getO() + "&otp=" + otp_current).getBytes("UTF-8"), data, device, iterNum, AES256, exipredTime, false));
				// The mCertkey parameter only picks this branch. The asymmetric step always uses
				// Global.mCertkey. The plaintext is s, a '|', then the Base64 symmetric
				// ciphertext.
				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((urlInfo.getS() + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, exipredTime, false);
				return new Object[] { new String(Base64.encodeBase64(rsaData), "UTF-8"), userId };
			}
		}
		return null;
	}

	/**
	 * 加密状态
	 *
	 * @throws Exception
	 */
	/**
	 * 加密URL跟参数
	 * <p>
	 * o=write&s=123123123&m=1
	 *
	 * @throws Exception
	 */
	public static Object[] encryptStringState(Activity context, ResultInfoBean str, String seed, PublicKey mCertkey, String device, String stateServer, String bindServer, String userId, int exipredTime, String readata, int otpLen) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptStringState]");
		String code = str.getCode();

		String userData = "";
		Object[] resultInfo = null;

        FileBean bean = new JSONDeserializer<FileBean>().deserialize(seed, FileBean.class);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState generateOTPByEncryptSeed1");

		String  otp = null;
		// Unlike the other overloads, a null code is handled explicitly here, and otp becomes "".
		if ("".equals(str.getCode())) {
			otp = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), AES256, "", "TOTP", otpLen, false);
		} else if ((null != str.getCode()) && (code.length() > 0)) {// 表示有挑战码
			otp = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), AES256, code, "OCRA", otpLen, false);
		} else{
			otp = "";
		}
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState generateOTPByEncryptSeed2");

		int iterNum = getKeyIter(seed);
		// 判断url串的结果不为空
		if (str.getO() != null && stateServer != null) {
            // The return shape is {stateServer, ciphertext, userId} here and {RSA data, userId} in
            // the other branch. Null is returned when o or stateServer is null.
            if (mCertkey == null) {
				// Status is 1 only when bindServer is exactly "1". Any other value, null included,
				// sends status=0.
				if ("1".equals(bindServer)) {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=1";
				} else {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=0";
				}
				// getC() is joined into a string before comparing, so a null C becomes "null" and
				// skips the device block. When no location is known, latitude and longitude are
				// still sent, with empty values.
				if ("1".equals(str.getC() + "")) {
					if (UserListActivity.location == null) {
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=&longitude=&isRooted=" + getRootAuth();
					} else {
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=" + UserListActivity.location.getLatitude() + "&longitude=" + UserListActivity.location.getLongitude() + "&isRooted=" + getRootAuth();
					}
				}
				// readata is appended only in the symmetric branch. The certificate branch below
				// never sends it.
				if (readata != null) {
					userData = userData + "&readata=" + readata;
					if (readata.contains("http")) {

						LogUtils.loge("================================", "含有realurl");
					}
				}

				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric1");

				byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, exipredTime, false);
				resultInfo = new Object[] { stateServer, new String(Base64.encodeBase64(result), "UTF-8"), userId };

				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric2");
			} else {
				if ("1".equals(bindServer)) {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=1";
				} else {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=0";
				}
				if ("1".equals(str.getC() + "")) {
					if (UserListActivity.location == null) {
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=&longitude=&isRooted=" + getRootAuth();
					} else {
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=" + UserListActivity.location.getLatitude() + "&longitude=" + UserListActivity.location.getLongitude() + "&isRooted=" + getRootAuth();
					}
				}
				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric end1");

				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, exipredTime, false));

				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((stateServer + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, exipredTime, false);
				resultInfo = new Object[] { new String(Base64.encodeBase64(rsaData), "UTF-8"), userId };

				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric end2");
			}
		}
		return resultInfo;
	}

	public static Object[] encryptKpiStringState(ResultInfoBean str, String seed, String device, String stateServer, String bindServer, String userId, KPIInfoBean kpiInfoBean, PrivateKey privatekey, int exipredTime) throws Exception {
		// No OTP is generated here. The KPI fields from getKPIURL, built with the private key and
		// the challenge code, go right after status. The result is always symmetric-only, with
		// three elements.
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptKpiStringState]");
		String userData = "";
		// 判断url串的结果不为空
		if (null != str.getO() && stateServer != null) {
			if ("1".equals(bindServer)) {
				userData = "o=" + str.getO() + "&status=1" + getKPIURL(kpiInfoBean, str.getCode(), privatekey);
			} else {
				userData = "o=" + str.getO() + "&status=0" + getKPIURL(kpiInfoBean, str.getCode(), privatekey);
			}
			if ("1".equals(str.getC() + "")) {
				if (UserListActivity.location == null) {
					userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=&longitude=&isRooted=" + getRootAuth();
				} else {
					userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=" + UserListActivity.location.getLatitude() + "&longitude=" + UserListActivity.location.getLongitude() + "&isRooted=" + getRootAuth();
				}
			}
			int iterNum = getKeyIter(seed);
			byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, exipredTime, false);
			return new Object[] { stateServer, new String(Base64.encodeBase64(result), "UTF-8"), userId };
		}
		return null;
	}

	public static Object[] encryptKpiStringState(ResultInfoBean str, String seed, String device, String stateServer, String bindServer, String userId, KPIInfoBean kpiInfoBean, String keyStr, int exipredTime) throws Exception {
		// Same as the PrivateKey overload, except that getKPIURL gets the key as a string.
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptKpiStringState]");
		String userData = "";
		// 判断url串的结果不为空
		if (null != str.getO() && stateServer != null) {
			if ("1".equals(bindServer)) {
				userData = "o=" + str.getO() + "&status=1" + getKPIURL(kpiInfoBean, str.getCode(), keyStr);
			} else {
				userData = "o=" + str.getO() + "&status=0" + getKPIURL(kpiInfoBean, str.getCode(), keyStr);
			}
			if ("1".equals(str.getC() + "")) {
				if (UserListActivity.location == null) {
					userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=&longitude=&isRooted=" + getRootAuth();
				} else {
					userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=" + UserListActivity.location.getLatitude() + "&longitude=" + UserListActivity.location.getLongitude() + "&isRooted=" + getRootAuth();
				}
			}
			int iterNum = getKeyIter(seed);
			byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, exipredTime, false);
			return new Object[] { stateServer, new String(Base64.encodeBase64(result), "UTF-8"), userId };
		}
		return null;
	}

	/**
	 * 加密URL跟参数 params o=write&s=123123123&m=1
	 */
	public static Object[] encryptString(Context context, ResultInfoBean str, String userData, PublicKey mCertkey, String device, String userId, String binduserId, int exipredTime, int otpLen) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptString]");
        FileBean bean = new JSONDeserializer<FileBean>().deserialize(userData, FileBean.class);
		String code = str.getCode();
		String otp_current = "";
		if ("".equals(code)) {
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), AES256, "", "TOTP", otpLen, false);
		} else if ((null != str.getCode()) && (str.getCode().length() > 0)) {// 表示有挑战码
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), AES256, str.getCode(), "OCRA", otpLen, false);
		}
		// 判断url串的结果不为空
		int iterNum = getKeyIter(userData);
		// A null userId makes this return null even when o is present. userId is the first
		// element, or the prefix before '|' inside the RSA data. binduserId is returned as the
		// last element.
		if ((null != str.getO()) && (userId != null)) {
            if (mCertkey == null) {
				byte[] result = YESsafeTokenSDK.encryptBySymmetric(("o=" + str.getO() + "&otp=" + otp_current).getBytes("UTF-8"), userData, device, iterNum, AES256, exipredTime, false);
				return new Object[] { userId, new String(Base64.encodeBase64(result), "UTF-8"), binduserId };

			} else {
				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(("o=" + str.getO() + "&otp=" + otp_current).getBytes("UTF-8"), userData, device, iterNum, AES256, exipredTime, false));
				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((userId + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, exipredTime, false);
				return new Object[] { new String(Base64.encodeBase64(rsaData), "UTF-8"), binduserId };
			}
		}
		return null;
	}

	public static String dealUrl(DealBean bean, CallBack callback, int type, boolean isTemp) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.dealUrl]");
		// This unpacks every DealBean field into the long overload. Field order there must match
		// its parameter list.
		return dealUrl(bean.getUrl(), bean.getTokenBean(), bean.getHandler(), bean.getHandlerErrorImp(), bean.getActivity(), bean.getPublicKey(), bean.getPd(), callback, bean.getAction(), type, bean.getSn(), isTemp, bean.getUserid(), bean.getMult(), bean.getFunction(), bean.getAlgorithmType(), bean.getOtpType());
	}
}
