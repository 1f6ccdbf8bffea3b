/*
 * Turns scanned QR text and otpauth links into token-card actions. loadProp and getUrlInfo split
 * query-style text into Properties. The dealUrl, dealUrlScan, kpiDeal and login paths then check
 * the version and the act or type value, and hand the work to async tasks. Those tasks' decryptURL
 * overrides decrypt the embedded address with the stored card, compute TOTP/OCRA codes or RSA
 * signatures, and leave an encrypted parameter array on the task through one of the encryptString
 * variants. Cards are read from and written to the encrypted Cards table, with keys derived by
 * getKey from the device's Android ID. Download paths fetch or receive a cardinfo.zip package and
 * then open activation screens or send broadcasts, while static fields here and in Global carry
 * values between a method and the callbacks it schedules.
 */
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base32;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.Utility;
import com.galtenex.calnoro.xml.XMLParseException;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.fcmpush.FcmPush;
import com.galtenex.plus.model.bean.DBSInfoBean;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.ResponseBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.module.activity.push.HandleRPCActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.utils.net.KpiRequestInfo;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.utils.net.RequestCard;
import com.galtenex.plus.utils.pki.CreateKeyFile;
import com.galtenex.plus.utils.pki.ReadKey;
import flexjson.JSONSerializer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * Holds no per-call state: methods receive cards, handlers and dialogs as arguments, and the few
 * static fields carry values from a method into the runnables and callbacks it posts.
 */
public class UrlHandleUtils   
{
	/**
	 * Receives the outcome of a scan from the async tasks. Callers fill the slots by position, not
	 * by meaning. dealUrlScan passes the challenge and the OTP into onChallenge's userId and code.
	 * It passes from, to, amount, authorization code, type and the extra field into onSign's
	 * content, operation, state, challenge, type and userId. The anonymous implementations in
	 * login and kpiDeal rename the parameters again.
	 */
	public interface CallBack {
		void onChallenge(String userId, String code, int type);

		void onDualChannel(FileBean fileBean, String data, int type, String userId);

		void onDualTranslate(FileBean fileBean, String url, String data, String operation, String state, String challenge, int type, String userId, int otpLen);

		void onLogin(String data, int type);

		void onSign(String content, String operation, String state, String challenge, int type, String userId);
	}

	/**
	 * Pending runnable that broadcasts a user-data change. It is static so that
	 * insertUnActivateToken can remove the previous one from the handler before posting a new one;
	 * several calls within 100 ms therefore collapse into one broadcast.
	 */
	public static Runnable userDataChange;
	/**
	 * Broadcast action that makes listeners reload the card list. The same literal is also written
	 * inline in decwithotpauth, decwithGoogleOtpAuth and insertUnActivateToken, so changing it
	 * here alone does not move those broadcasts.
	 */
	public static final String USER_DATA = "com.galtenex.calnoro.UserDataChange";
	/**
	 * Charset decryptBySymmetric uses to turn the stored column1 value into salt bytes before key
	 * derivation.
	 */
	private static String CHARSET_NAME = "UTF-8";
	/**
	 * Field names left out when decryptBySymmetric serializes an ErrorInfo to JSON as an exception
	 * message.
	 */
	private static String[] excludeFiled = { NativeHelper.getString(1418) };

	public static final int TYPE_QR = 0;
	public static final int TYPE_RPC = 1;
	public static final String NEED_STRING = "code=";
	public static final int KPI = 2;

	public static final int OTHER = 1;

	/**
	 * Text for the error dialog in newDownload's dealResponJson. It is set before runOnUiThread
	 * and read inside the posted runnable, which reaches it through this static field.
	 */
	static String showMsg = "";
	public static String ENDPUSHUID = "_token";
	public static final String TAG = "UrlHandleUtils";
	/**
	 * Count passed to the activation screen as errorTime. download(String, boolean, ...) only
	 * reads it; a value above zero selects state 200 or 400 instead of 100 or 300.
	 */
	private static int errorTime = 0;
	/**
	 * Last activation state handed to the activation screen: 100 or 200 for an http result, 300 or
	 * 400 for any other result. It is set just before each start.
	 */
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
        // Loads query-like text such as o=write&s=123|m=1 into Properties by turning separators
        // into line breaks. When both '&' and '|' occur they are replaced together. '*' is
        // honoured only when neither of them is present. Text with no separator must contain '='
        // after at least one character to be read as one pair, and anything else gives an empty
        // set. A null argument throws NullPointerException.
        LogUtils.loge(TAG, "[UrlHandleUtils.loadProp]");
		Properties pro = new Properties();
		String tmp = null;
		// Example: o=write&s=123|m=1 becomes three lines, giving o=write, s=123 and m=1. A leading
		// separator, as in the &o=1 that getUrlInfo passes, only adds an empty line, which
		// Properties.load skips.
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
		// Properties.load applies its own grammar. A later duplicate key overwrites the earlier
		// one, ':' or whitespace also ends a key, a backslash starts an escape, and lines starting
		// with '#' or '!' are skipped. Values holding those characters can therefore come back
		// altered.
		pro.load(new ByteArrayInputStream((tmp).getBytes("UTF-8")));
		return pro;
	}

	/**
	 * Removes every Cards row whose column6 text holds both the given user id and token server, so
	 * a newly stored otpauth card replaces earlier ones for that pair. Only userid and tokenServer
	 * shape the condition. Failures are reported with code 100011 through sendException, which
	 * stays silent when either handler argument is null. The database is closed in finally even
	 * when the delete throws.
	 */
	public static void deleteToken(Context context, String userid, String sn, String cardType, Handler handler, HandlerErrorImp handlerErrorImp, String otpAuth, String tokenServer) {
		LogUtils.loge(TAG, "[UrlHandleUtils.deleteToken]");
		SqlcipherDBOp mDB = null;
		try {
			mDB = SqlcipherDBOp.getInstance(context);
			// Keys the database helper with the password captured at text login before the delete
			// runs, the same step every Cards reader in this class takes.
			mDB.mSecret = TextLoginActivity.mSysPwd;
			String sql = null;
			// With an empty tokenServer, no condition is built and nothing is deleted. Both the user
			// id and the token server must match inside the JSON stored in column6.
			if (!TextUtils.isEmpty(tokenServer) && !"".equals(tokenServer)) {
				// single quotes are doubled so the values stay inside the SQL literals
				sql = "column6 like '%\"userid\":\"" + (userid == null ? null : userid.replace("'", "''")) + "\"%'" + " and column6 like '%\"tokenServer\":\"" + tokenServer.replace("'", "''") + "\"%'";
			}
			if (sql != null) {
				// Example: userid u1 and tokenServer srv delete rows whose column6 contains
				// "userid":"u1" and "tokenServer":"srv". A null userid is written as the text
				// null, so it only matches rows that literally store "userid":"null".
				mDB.delete("Cards", sql, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		// Wraps the exception, a location label and a numeric code into a Message through
		// HandlerErrorImp.createMessage and passes it to handleError. When the handler or the
		// error handler is null, or no message is built, the error is dropped without any trace.
		LogUtils.loge(TAG, "[UrlHandleUtils.sendException]");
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
		// Copies the seven known keys (code, message, o, status, m, s, type) out of the parsed
		// properties. An absent key stays null in the result, and the encrypt methods below test
		// those nulls to decide whether to build anything.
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
	public static Object[] encryptString(Activity context, UrlInfoBean urlInfoBean, String data, PublicKey mCertkey, String device, String userId, int algorithmType, int otpLen) throws Exception {
		// Builds the reply to a scanned login or sign request. An OTP is computed from the card's
		// encrypted seed, the text o=<operation>&otp=<value> is encrypted with the card data and
		// device id, and the session id s is returned beside it. The card JSON in data supplies
		// both the seed (column4) and the key iteration count.
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptString]");
		URLResultInfoBean urlInfo = getUrlInfo(urlInfoBean);

		String otp_current = "";
		FileBean bean = new JSONDeserializer<FileBean>().deserialize(data, FileBean.class);

		// An empty code selects a time-based TOTP and a non-empty code is used as the OCRA
		// challenge. A null code leaves otp_current empty, so the encrypted text then ends in
		// otp=.
		if ("".equals(urlInfo.getCode())) {
			// The card's column4 seed and keyIter, the device key and the Android ID go into the
			// SDK, which returns an OTP of otpLen digits.
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), 256, "", "TOTP", otpLen, false);
		} else if ((null != urlInfo.getCode()) && (urlInfo.getCode().length() > 0)) {// 表示有挑战码
			otp_current = YESsafeTokenSDK.generateOTPByEncryptSeed(bean.getColumn4(), AndroidUtility.getKey(context), AndroidUtility.getAndroidId(context), Integer.parseInt(bean.getKeyIter() + ""), 256, urlInfo.getCode(), "OCRA", otpLen, false);
		}
		AndroidUtility.logError("urlInfo", urlInfoBean.toString());
		String cipherText = null;
		// Falls back to the default iteration count when data has no usable keyIter, so seeds
		// stored without one still decrypt.
		int iterNum = getKeyIter(data);

		// 判断url串的结果不为空
		if (urlInfo.getO() != null && urlInfo.getS() != null) {
            // Without a certificate key the result has three elements: session id, Base64
            // ciphertext and userId. With a key it has two, because the session id is folded into
            // the asymmetrically encrypted block as s|ciphertext. Callers must read the array by
            // its length.
            if (mCertkey == null) {
				byte[] result = YESsafeTokenSDK.encryptBySymmetric(("o=" + urlInfo.getO() + "&otp=" + otp_current).getBytes("UTF-8"), data, device, iterNum, AES256, algorithmType, false);
				// Example: o=write with OTP 123456 encrypts the text o=write&otp=123456, and the
				// result is Base64-encoded as UTF-8 text.
				cipherText = new String(Base64.encodeBase64(result), "UTF-8");
				return new Object[] { urlInfo.getS(), cipherText, userId };
			} else {
				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(("o=" + urlInfo.getO() + "&otp=" + otp_current).getBytes("UTF-8"), data, device, iterNum, AES256, algorithmType, false));
				// The mCertkey parameter only chooses this branch. The asymmetric step itself uses
				// Global.mCertkey, so that global has to be set whenever a non-null key is passed.
				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((urlInfo.getS() + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, algorithmType, false);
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
	public static Object[] encryptStringState(Activity context, ResultInfoBean str, String seed, PublicKey mCertkey, String device, String stateServer, String bindServer, String userId, int algorithmType, String readata, int otpLen) throws Exception {
		// Builds the encrypted state report sent back after a request is accepted or rejected.
		// status is 1 or 0 according to bindServer, and an OTP is added as in encryptString. When
		// the request's c flag is 1, the device address, last known location and root check are
		// appended. The result is [stateServer, ciphertext, userId] or the two-element certificate
		// form, and null when o or stateServer is missing.
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptStringState]");
		String code = str.getCode();

		String userData = "";
		Object[] resultInfo = null;

        FileBean bean = new JSONDeserializer<FileBean>().deserialize(seed, FileBean.class);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState generateOTPByEncryptSeed1");

		String  otp = null;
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
            if (mCertkey == null) {
				if ("1".equals(bindServer)) {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=1";
				} else {
					userData = "o=" + str.getO() + "&otp=" + otp + "&status=0";
				}
				// Concatenating with "" lets c be a number, a string or null. Only a value that
				// prints as 1 adds the environment fields.
				if ("1".equals(str.getC() + "")) {
					if (UserListActivity.location == null) {
						// With no known location, latitude and longitude are sent empty.
						// getRootAuth starts an su process and waits for it, so building this text
						// blocks until that check ends.
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=&longitude=&isRooted=" + getRootAuth();
					} else {
						userData = userData + "&remoteAddr=" + IPAddressUtil.ipAddress + "&latitude=" + UserListActivity.location.getLatitude() + "&longitude=" + UserListActivity.location.getLongitude() + "&isRooted=" + getRootAuth();
					}
				}
				// readata is added only in this branch without a certificate key. The certificate
				// branch below builds its text without it.
				if (readata != null) {
					userData = userData + "&readata=" + readata;
					if (readata.contains("http")) {

						LogUtils.loge("================================", "含有realurl");
					}
				}

				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric1");

				byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, algorithmType, false);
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

				// The ciphertext is Base64-encoded first, so the s|ciphertext text handed to the
				// asymmetric step is plain ASCII. The outer result is then Base64-encoded again.
				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, algorithmType, false));

				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((stateServer + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, algorithmType, false);
				resultInfo = new Object[] { new String(Base64.encodeBase64(rsaData), "UTF-8"), userId };

				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","UrlHandleUtils encryptStringState encryptBySymmetric end2");
			}
		}
		return resultInfo;
	}

	/**
	 * Variant for certificate (KPI) cards. Instead of an OTP it appends transactionData, a
	 * SHA256withRSA signature of the request code, and the card's certificate, then the same
	 * status and environment fields. The text is encrypted with the card data and the method
	 * returns [stateServer, ciphertext, userId], or null when o or stateServer is missing.
	 */
	public static Object[] encryptKpiStringState(ResultInfoBean str, String seed, String device, String stateServer, String bindServer, String userId, KPIInfoBean kpiInfoBean, PrivateKey privatekey, int algorithmType) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.encryptKpiStringState]");
		String userData = "";
		// 判断url串的结果不为空
		if (null != str.getO() && stateServer != null) {
			if ("1".equals(bindServer)) {
				// Example: o=accept, bindServer 1 and code 42 give
				// o=accept&status=1&transactionData=42&rawSignature=<Base64>&cert=<cert> before
				// encryption.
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
			byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, algorithmType, false);
			return new Object[] { stateServer, new String(Base64.encodeBase64(result), "UTF-8"), userId };
		}
		return null;
	}

	/**
	 * Same as the overload above, but keyStr is taken as an already computed signature and copied
	 * into rawSignature unchanged, so no private key is needed on the device.
	 */
	public static Object[] encryptKpiStringState(ResultInfoBean str, String seed, String device, String stateServer, String bindServer, String userId, KPIInfoBean kpiInfoBean, String keyStr, int algorithmType) throws Exception {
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
			byte[] result = YESsafeTokenSDK.encryptBySymmetric(userData.getBytes("UTF-8"), seed, device, iterNum, AES256, algorithmType, false);
			return new Object[] { stateServer, new String(Base64.encodeBase64(result), "UTF-8"), userId };
		}
		return null;
	}

	/**
	 * 加密URL跟参数 params o=write&s=123123123&m=1
	 */
	public static Object[] encryptString(Context context, ResultInfoBean str, String userData, PublicKey mCertkey, String device, String userId, String binduserId, int algorithmType, int otpLen) throws Exception {
		// Reply builder fed by a ResultInfoBean. The userId argument fills the session slot and
		// binduserId the last slot, giving [userId, ciphertext, binduserId], or the two-element
		// certificate form with userId folded into the encrypted block. Returns null when o or
		// userId is null.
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
		if ((null != str.getO()) && (userId != null)) {
            if (mCertkey == null) {
				byte[] result = YESsafeTokenSDK.encryptBySymmetric(("o=" + str.getO() + "&otp=" + otp_current).getBytes("UTF-8"), userData, device, iterNum, AES256, algorithmType, false);
				return new Object[] { userId, new String(Base64.encodeBase64(result), "UTF-8"), binduserId };

			} else {
				byte[] result = Base64.encodeBase64(YESsafeTokenSDK.encryptBySymmetric(("o=" + str.getO() + "&otp=" + otp_current).getBytes("UTF-8"), userData, device, iterNum, AES256, algorithmType, false));
				byte[] rsaData = YESsafeTokenSDK.encryptByAsymmetric((userId + "|" + new String(result, "UTF-8")).getBytes("UTF-8"), Global.mCertkey, algorithmType, false);
				return new Object[] { new String(Base64.encodeBase64(rsaData), "UTF-8"), binduserId };
			}
		}
		return null;
	}

	/**
	 * Unpacks the bean into the seventeen-argument dealUrl further down, which uses isTemp as its
	 * login switch. The mapping is by position: action goes into the userid slot, sn into
	 * btnLabel, userid into email, mult into scantype, and function into step. The algorithm and
	 * OTP types become the two trailing ints. That overload then routes to login or to the
	 * fifteen-argument dealUrl below.
	 */
	public static String dealUrl(DealBean bean, CallBack callback, int type, boolean isTemp) throws Exception {
		LogUtils.loge(TAG, "[UrlHandleUtils.dealUrl]");
		return dealUrl(bean.getUrl(), bean.getTokenBean(), bean.getHandler(), bean.getHandlerErrorImp(), bean.getActivity(), bean.getPublicKey(), bean.getPd(), callback, bean.getAction(), type, bean.getSn(), isTemp, bean.getUserid(), bean.getMult(), bean.getFunction(), bean.getAlgorithmType(), bean.getOtpType());
	}

	/**
	 * 使用令牌处理扫描到的二维码，h 为空时交给另一个重载处理
	 */
	private static String dealUrl(String url, FileBean token,
			Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, String h,
			int type, String user, int c3, String function,
			int algorithmType, int otpType) throws Exception {

		// When h is set, the card is serialized and an HttpLoginAsynchTask fixed to act 1007 is
		// started. Its decryptURL decrypts the scanned address with the card, reads s and m, and
		// stores the encrypted parameters on the task's own fields instead of returning them. A
		// missing card shows the QR error. Without a network nothing starts, and this path returns
		// "" in every case.
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrl]");

		if (!TextUtils.isEmpty(h)) {
			if (token != null) {
				// Flexjson's exclude("*.class") drops the class-name entries, so the JSON holds
				// only card fields in the form getKeyIter parses back into a FileBean.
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

							// decryptURLScanString returns "" when the scanned text cannot be
							// split, and getUrlInfo("") returns null. An unreadable code therefore
							// leaves the task fields unset and still returns "1007".
							String loginStr = UrlHandleUtils.decryptURLScanString(
									context, qrcodemessage, handler, imp,
									QRCodeContent, algorithmType);
							UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(loginStr);

							if (cBean != null) {
								Properties p = cBean.getPorp();
								String xmlrpcurl = cBean.getUrlParam();
								// Both s and m must be present in the decrypted address; a missing
								// one throws NullPointerException out of decryptURL.
								String session = p.getProperty("s").toString();
								method = p.getProperty("m").toString();
								String appVersion = AndroidUtility
										.getAppVersionName(context);
								// Arguments land by position in encryptString(Activity,
								// UrlInfoBean, ...): loginflag becomes the device argument, and
								// the app version becomes the third element of the returned array.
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

					if (AndroidUtility.coninternet(activity))
						task.execute();
				}
			} else {
				showQRcodeError(activity, pd);
			}
		} else {
			// Hands off to the fourteen-argument dealUrl, which dispatches on the act value of the
			// scanned text.
			return dealUrl(url, token, handler, imp, activity, key, pd, cb,
					type, user, c3, function, algorithmType, otpType);
		}

		return "";
	}

	/**
	 * Decrypts the encrypted address carried in a scanned code with the serialized card. A null
	 * card reports FORMATTER_ERROR with code 100010 through the handler and then throws, so the
	 * calling task sees the failure as well. When the scanned text cannot be split into address
	 * and parameters, the result is an empty string, not null.
	 */
	private static String decryptURLScanString(Context ctx, String token,
			Handler handler, HandlerErrorImp imp, String QRCodeContent,
			int type) throws Exception {
		LogUtils.loge("UrlHandleUtils",
				"[UrlHandleUtils.decryptURLScanString]");
		if (token == null) {
			Exception ee = new Exception(ctx.getResources().getString(
					R.string.FORMATTER_ERROR));
			AndroidUtility.sendException(handler, imp,
					ctx.getApplicationContext(), ee, "dealUrl", 100010);
			throw new Exception("token is null");
		}
		String loginStr = "";
		UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(QRCodeContent);
		// The iteration count comes from the card JSON, with the default used when the card has
		// none.
		int keyIter = UrlHandleUtils.getKeyIter(token);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
				"UrlHandleUtils decryptURLScanString");
		if (cBean != null)
			loginStr = AndroidUtility.decryptURL(ctx, handler, QRCodeContent,
					imp, cBean.getUrlParam(), token,
					AndroidUtility.getAndroidId(ctx), type, keyIter);
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%",
				"UrlHandleUtils decryptURLScanString2");
		return loginStr;
	}


	/**
	 * Entry for scans tied to a card serial h. A card whose stored seed bundle marks it as KPI
	 * goes through the KPI login, where the scanned text is the account argument and function
	 * fills the code slot. Every other case, including an empty h, goes to the private
	 * dealUrlScan.
	 */
	public static String dealUrlScan(String url, FileBean token,
			final Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, int type,
			String user, String h, String function, final int algorithmType,
			int otpType) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrlScan]");

		if (!TextUtils.isEmpty(h)) {
			// The serial is matched against column1 of Cards, and the returned bean is filled from
			// the last matching row.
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
	 * Dispatches a scanned code by its act value. Versioned codes with an empty version or one
	 * below 2.0 report a version error with code 100017. A first switch admits only acts 1001 to
	 * 1004 and 1007 and shows the QR error for any other value. The second switch then starts the
	 * matching work: challenge OTP, transaction signing, server login or easy login. Unversioned
	 * codes are accepted only as EASYLogin addresses.
	 */
	private static String dealUrlScan(String url, FileBean token,
			final Handler handler, HandlerErrorImp imp, final Activity activity,
			PublicKey key, final ProgressDialog pd, CallBack cb, int type,
			final String user, final String function, final int algorithmType,
			final int otpType) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrlScan]");
		
		AndroidUtility.logError("UrlHandleUtils", url);

		String tokenStr = null;

		// The card is serialized once here and shared by every task below. It stays null when no
		// card was given, and the tasks then receive a null card JSON.
		if (token != null) {
			tokenStr = new JSONSerializer().exclude("*.class").deepSerialize(
					token);
		}
		UrlInfoBean urlInfo = null;
		try {
			// 这里如果解析不出二维码，可能会抛异常
			urlInfo = getUrlInfo(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getUrlInfo returns null for text with no '?', '&' or '|', and its exceptions are printed
		// above. Both cases end here with the QR error and a null result.
		if (urlInfo == null) {
			showQRcodeError(activity, pd);
			return null;
		}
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
			// getVersionValue turns the version text into a number. Codes below 2.0 are refused
			// here, a lower bar than the 3.0 that the fourteen-argument dealUrl requires.
			if (UrlInfoBean.getVersionValue(version) < 2.0) {
				Exception ee = AndroidUtility.createVersionException(activity,
						AndroidUtility.getAppVersionName(activity));
				AndroidUtility.sendException(handler, imp,
						activity.getApplicationContext(), ee, "dealUrlScan",
						100017);
				return "";
			}
			// act must be present and numeric; otherwise Integer.parseInt throws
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
			switch (loginFlag) {
			case 1001: {
				// A null function allows every act. Otherwise acts 1001 and 1002 need the digit 2
				// in it. The break after the error leaves the switch, and the method ends with "".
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
						// The task passes the serialized card as qrcodemessage; a null card ends
						// here with the QR error and an empty result.
						if (qrcodemessage == null) {
							UrlHandleUtils.showQRcodeError(activity, pd);
							return "";
						}
						FileBean bean = new JSONDeserializer<FileBean>()
								.deserialize(qrcodemessage, FileBean.class);

						UrlInfoBean cBean = UrlHandleUtils.getUrlInfo(QRCodeContent);
						AndroidUtility.logError("code:", "code:" + code);

						String id = null;
						int keyIter = UrlHandleUtils.getKeyIter(qrcodemessage);
						try {
							// Decryption failures are printed and leave id null. The empty check
							// below turns that into the QR error on the UI thread and a null
							// result.
							id = AndroidUtility.decryptURL(context, handler,
									QRCodeContent, imp,
									cBean != null ? cBean.getUrlParam() : null,
									qrcodemessage,
									AndroidUtility.getAndroidId(context),
									algorithmType, keyIter);
						} catch (Exception e) {
							e.printStackTrace();
						}
						AndroidUtility.logError("loginurl:", id);

						if (!TextUtils.isEmpty(id)) {

							// generateOTPByQRCode returns properties with challenge and otp
							// entries; each must be present, or toString throws
							// NullPointerException.
							Properties prop = AndroidUtility
									.generateOTPByQRCode(context, bean, id,
											otpType);
							String challenge = prop.getProperty("challenge")
									.toString();
							String otp = prop.getProperty("otp").toString();
							if (cb != null) {
								// The challenge goes into onChallenge's userId slot and the OTP
								// into its code slot.
								cb.onChallenge(challenge, otp, type);
							}
						} else {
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
						// The name of the optional extra property comes from NativeHelper instead
						// of a literal; its value reaches onSign as the last argument.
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
						int keyIter = UrlHandleUtils.getKeyIter(qrcodemessage);
						try {
							id = AndroidUtility.decryptURL(context, handler,
									QRCodeContent, imp,
									cBean != null ? cBean.getUrlParam() : null,
									qrcodemessage,
									AndroidUtility.getAndroidId(context),
									algorithmType, keyIter);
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

						// Unlike the fourteen-argument dealUrl, each transaction field here
						// defaults to an empty string when missing, so a partial code still
						// reaches onSign.
						Properties prop = AndroidUtility
								.getTransactionInfoByQRCode(context, bean, id,
										otpType);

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
				// Acts 1003 and 1004 need the digit 3 in function when function is not null.
				if (function != null && !function.contains("3")) {
					showQRcodeError(activity, pd);
					break;
				}
				// 1003 starts only with a network connection, checked before building the task and
				// again before execute. The method returns "1003" either way, so that value does
				// not mean the request was sent.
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
				return "1003";
			case 1004: {
				if (function != null && !function.contains("3")) {
					showQRcodeError(activity, pd);
					break;
				}
				// 1004 builds the task unconditionally and checks the network only before execute,
				// so it also reports "1004" when nothing runs.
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
				// Easy login (1007) needs the digit 6 in function and a stored card; a missing
				// card shows the certificate error instead of the generic QR error.
				if (function != null && !function.contains("6")) {
					showQRcodeError(activity, pd);
					break;
				}
				if (token == null) {
					showQRcodeError(activity, pd, R.string.prompt_certificate_error);
					break;
				}
				String connCert = null;
				// column6 holds the card's info JSON. Its cert, together with column1 as the
				// second value, is passed to urlCheckSign along with the scanned address.
				if (token.getColumn6() != null) {
					connCert = new JSONDeserializer<TokenCardInfoBean>()
							.deserialize(token.getColumn6(),
									TokenCardInfoBean.class).getCert();
				}
				String iv = token.getColumn1();
				boolean isSign = ToolUtils.urlCheckSign(url,
						activity.getApplicationContext(), connCert, iv);
				// A true result from urlCheckSign is treated as a failed certificate check and
				// stops the login.
				if (isSign) {
					showQRcodeError(activity, pd, R.string.prompt_certificate_error);
					break;
				}

				// The login address gains the user id and a fresh TOTP from the stored seed,
				// appended without URL encoding. Example: base?x=1 becomes
				// base?x=1&userid=u1&otp=123456.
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

								// The result goes to the fragment listening for this action,
								// together with the seed column4, the iteration count,
								// Global.action_user, type 0, the user id and function.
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

			// Codes without a version field are handled only as EASYLogin addresses. They get the
			// same function, card and certificate checks as act 1007, but no result broadcast. Any
			// other text, otpauth links included, shows the QR error on both branches.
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
	


	/**
	 * Reports whether the app's version reaches the version a code asks for. A missing value, or
	 * either string of two characters or fewer, counts as not reached.
	 */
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
		// Major and minor in hundredths, as dealUrl's otpauth check compares them: app "3.5.0" is 305,
		// the server's 3.0209 (QR version 3.2.9) is 302.
		return Math.round(UrlInfoBean.CheckValue(localversion) * 100) >= (long) (Double.parseDouble(serversion) * 100 + 0.001);

	}

	/**
	 * Main dispatcher for a scan made with a selected card. A null card returns null with no
	 * message. Versioned codes need version 3.0 or higher and must pass checkVersion against the
	 * app version, or a 100017 version error is sent. Type 61 codes on the card list first need a
	 * hardware certificate. The act value then selects challenge OTP (1001), transaction sign
	 * (1002), server login (1003, 1004), certificate download (1005, 1006) or easy login (1007).
	 */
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
				// Parsing errors are rethrown here, unlike in dealUrlScan, so the caller receives
				// them.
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
				String tokenType = (String) porp.get("type");
				String sn = (String) porp.get("SN");

				// Type 61 on the card list needs a hardware certificate first. Without one, and
				// with a network, PkiHardDeviceListActivity is started for a download with request
				// code 13. The method returns "" whether or not that activity started, so nothing
				// else from this scan runs.
				if ("61".equals(tokenType)) {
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
				// act must be numeric; a missing or non-numeric value throws NumberFormatException
				// to the caller.
				actVal = Integer.parseInt(actcode);
				switch (actVal) {
				case 1001:
					// types gates the acts the way function does in dealUrlScan: 2 for 1001 and
					// 1002, 3 for 1003 and 1004, and 6 for 1007. A null value allows all of them.
					if (null != types && !types.contains("2")) {
                        showQRcodeError(activity, pd);
                        break;
                    }

					new BaseAsynchTask(null, jsonString,"",url,activity, handler, errorInfo, null, publickey, pd, cb, actVal, actVal, algorithmType, optType){
						// The parameters sit in the positions named QRCodeContent, iterationcount,
						// qrcodemessage and loginflag in dealUrlScan's overrides. Here url is the
						// scanned text and jsonString the serialized card, and the outer fileBean
						// is shadowed by the copy rebuilt from that JSON.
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

							// An empty decrypted address is handled above, so generateOTPByQRCode
							// only receives text that decrypted.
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
							// Every one of from, to, amount, authorizationcode and traninfo must
							// be present. A missing key throws NullPointerException out of
							// decryptURL, unlike dealUrlScan, which defaults them to empty
							// strings.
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
					// Returns "1003" even when there is no connection and no task runs.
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
						// Downloads a certificate package. multi comes through from the caller, a
						// type of 61 marks the download as hardware PKI, and the card serial in
						// column1 is passed as the device name. It runs from any activity, but
						// newDownload sends the encrypted http request only from UserListActivity
						// and shows the QR error elsewhere.
						newDownload(url, activity, errorInfo, handler, pd, multi, "61".equals(tokenType), fileBean.getColumn1());
					}
					break;
				case 1006:
					if (activity != null && activity instanceof UserListActivity) {
						// 1006 uses the older download path and is accepted only on the card list.
						download(url, activity, errorInfo, handler, pd);
					} else {
						showQRcodeError(activity, pd);
					}
					return "";

				// easy login
				case 1007:
					// Easy login is refused on the card list and for download addresses.
					// Everywhere else it needs the digit 6 in types, and the login address gains
					// the user id and a TOTP before EasyLoginTask sends it.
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
				// For codes without a version, otpauth TOTP links are stored as cards by
				// decwithGoogleOtpAuth. Text with act=1006 opens the download dialog with otpauth
				// set to 1, and anything else shows the QR error.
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
	
	
	
	/**
	 * Builds the device description appended to download requests. Example: brand B, model X 2 and
	 * release 12 give &phoneType=B-X2-android12, because every space, including those inside the
	 * model, is removed.
	 */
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


	/**
	 * Stores a card from an otpauth code that may carry two secrets. The first becomes a TOTP
	 * entry and the second an OCRA entry. Errors inside the try are printed and rethrown, and a
	 * bad mult digit throws before the try and also reaches the caller.
	 */
	private static void decwithotpauth(final String otpAuthUrl, final Activity activity, final Handler mHandler,
			HandlerErrorImp errorImp) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decwithotpauth]");
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils decwithotpauth  插入数据库1");
		// indexOf returns -1 when mult is absent, which gives 4; that fails the check below and
		// keeps mult at 0. When mult is present, +5 skips "mult=" and exactly one character is
		// read, so mult=1 gives 1 and mult=12 also gives 1.
		int indexMult = otpAuthUrl.indexOf("mult") + 5;
		int tokenServerint = otpAuthUrl.indexOf("tokenServer");
		int gettokenServer = tokenServerint + "tokenServer".length();

		String tokenServer ="";
		String arr[] = otpAuthUrl.split("\\|");
		if(gettokenServer >=11 && arr.length >1){
			tokenServer = arr[0].substring(gettokenServer+1,arr[0].length());
		}
		LogUtils.loge("===lg===", "tokenServer: " + tokenServer);
		int mult = 0;
		if (indexMult >= 5) {
			mult = Integer.parseInt(otpAuthUrl.substring(indexMult, indexMult + 1));
		}
		SqlcipherDBOp db = null;
		String sn = "";
		String expired = "";
		String TOTPtype = "4";
		String interval = "30";
		String digits = "6";
		String ocrasuite = "";

		Cursor c = null;
		try {
			DBSInfoBean mDBSInfo = new DBSInfoBean(otpAuthUrl);
			AndroidUtility.logError("DBSInfo", otpAuthUrl);
			String secret = mDBSInfo.getmSecret();
			// Each Base32 secret becomes uppercase hex, the seed form stored in the bundle below.
			// The first secret feeds the TOTP entry and the second the OCRA entry.
			secret = new String(Hex.encodeHex(Base32.decode(secret)));
			String secret2 = mDBSInfo.getmSecret2();
			secret2 = new String(Hex.encodeHex(Base32.decode(secret2)));
			sn = mDBSInfo.getmSn();
			String seed = secret.toUpperCase();
			TOTPtype = mDBSInfo.getType();
			digits = mDBSInfo.getLength();
			interval = mDBSInfo.getX();
			ocrasuite = mDBSInfo.getOcrasuite();
			mDBSInfo.getmSn();
			String seed2 = secret2.toUpperCase();
			expired = mDBSInfo.getExpired();
			String userid = mDBSInfo.getUserid();
			// This column6 text carries the "userid" and "tokenServer" JSON fragments that
			// deleteToken's LIKE patterns look for, so its shape decides which older cards a later
			// import replaces.
			String otpAuth = "otpauth:" + mDBSInfo.getTitle() + "|{\"userid\":\"" + userid
					+ "\",\"tokenServer\":\""+tokenServer+"\"}algorithm=" + mDBSInfo.getAlgorithm() + "|otpAlg="
					+ mDBSInfo.getOtpAlg();

			// The database is opened only after the link has been parsed, so a malformed link
			// fails before any database work.
			db = SqlcipherDBOp.getInstance(activity.getApplicationContext());

			String cardType = null;// 判断是否是模拟还是otpauth
			Cursor cursor = null;
			if (db != null) {
				// A non-null, non-empty userid triggers a look-up of the user's first existing
				// card, which decides cardType.
				if ((userid != null & !"".equals(userid))) {

					String sql = "select column6 from Cards where column6 like ?";

					cursor = db.query(sql, new String[] { "%\"userid\":\"" + userid + "\"%" });// 判断是否已有该用户的卡片
					if (cursor != null && cursor.getCount() >= 1) {
						cursor.moveToFirst();
						String URLcard = cursor.getString(0);

						// A stored column6 that starts with otpauth marks a DBS_CARD. Anything
						// else, including text of seven characters or fewer, marks a VIRTUAL_CARD.
						if (URLcard.length() <= 7)
							cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
						else if (URLcard.substring(0, 7).toString().equals("otpauth")) {
							cardType = UserListActivity.CardType.DBS_CARD.toString();
						} else {
							cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
						}

					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			// An empty iteration string makes getKey run 27692 PBKDF2 rounds when deriving the key
			// that protects the seed bundle.
			byte[] newkey = getKey(activity, "");

			// The bundle is JSON such as
			// {"TOTP":{"interval":"30","length":"6","type":"2","seed":...},"OCRA":{"suite":...,"type":"3","seed":...}}.
			// An entry is left out when its seed is empty or the text null. The whole bundle is
			// then AES-256 encrypted with the device key and Base64-encoded into column4.
			JSONObject oeskey = new JSONObject();
			if (!"".equals(seed) && seed != null && !"null".equals(seed)) {
				JSONObject totp = new JSONObject();
				totp.put("interval", interval);
				totp.put("length", digits);
				totp.put("type", "2");
				totp.put("seed", seed);
				oeskey.put("TOTP", totp);
			}
			if (!"".equals(seed2) && seed2 != null && !"null".equals(seed2)) {
				JSONObject ocra = new JSONObject();
				ocra.put("suite", ocrasuite);
				ocra.put("type", "3");
				ocra.put("seed", seed2);
				oeskey.put("OCRA", ocra);
			}
			otpAuth = otpAuth + "|period=" + interval;
			new AES256Concrete();
			String vcappkey = new String(
					cn.wind.smjce.util.encoders.Base64.encode(com.galtenex.calnoro.algorithm.AES256Concrete.encode(oeskey.toString().getBytes(),
							newkey)));// 加密

			ContentValues values = new ContentValues();
			// Column layout of a stored card: column1 serial, column3 user id, column4 encrypted
			// seed bundle, column5 OTP type, column6 otpauth descriptor, column8 expiry, column9
			// set to 1. column2 and column7 stay empty.
			values.put("column1", sn);
			values.put("column2", "");
			values.put("column3", userid);
			values.put("column4", vcappkey);
			values.put("column5", TOTPtype);
			values.put("column6", otpAuth);
			values.put("column7", "");
			values.put("column8", expired);
			values.put("column9", "1");
			c = db.query("select column0 from Cards", new String[0]);// 总数据
			while (c.moveToNext()) {
				c.getInt(0);
			}
			if (c != null) {
				c.close();
				c = null;
			}
			// mult 0, the value when the link has no mult digit, keeps one card per user and token
			// server: older matching rows are deleted before the insert. Any other digit keeps
			// them, so several cards can coexist.
			if (mult == 0) {
				deleteToken(activity, userid, sn, cardType, mHandler, errorImp, otpAuth,tokenServer);
			}

			db.insert("Cards", values);

			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils decwithotpauth  插入数据库2");
			// 更新ui必须放到主线程
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtils.loge(NativeHelper.getString(1346), "[UrlHandleUtils.run]");
					activity.sendBroadcast(new Intent("com.galtenex.calnoro.UserDataChange"));
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (c != null)
				c.close();
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * 处理google的otpauth管理的二维码。
	 *
	 * @param otpAuthUrl
	 *            二维码内容。
	 */
	public static void decwithGoogleOtpAuth(final String otpAuthUrl, final Activity activity, final Handler mHandler,
			HandlerErrorImp errorImp) throws Exception {
		// Stores a standard otpauth TOTP link as a card. Digits, period and algorithm come from
		// the link when given, otherwise 6, 30 and hmac. Only a TOTP entry is written, and the
		// expiry column stays empty. userid keeps its empty value in this method, so the
		// descriptor holds "userid":"" and the user look-up below does not run.
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decwithGoogleOtpAuth]");

		String AUTH_USERID = "userid";
		String AUTH_USER_ALGORITHM = "algorithm";

		int mult = 0;
		SqlcipherDBOp db = null;
		String sn = "";
		String TOTPtype = "2";
		String userid = "";
		String interval = "30";
		String digits = "6";
		String algorithm = "hmac";

		Cursor c = null;

		int tokenServerint = otpAuthUrl.indexOf("tokenServer");
		int gettokenServer = tokenServerint + "tokenServer".length();

		String tokenServer ="";
		String arr[] = otpAuthUrl.split("\\|");
		if(gettokenServer >=11 && arr.length >1){
			tokenServer = arr[0].substring(gettokenServer+1,arr[0].length());
		}
		LogUtils.loge("===lg===", "tokenServer: " + tokenServer);
		try {
			int indexMult = otpAuthUrl.indexOf("mult") + 5;
			Log.d("UrlHandleUtils", "decwithGoogleOtpAuth");

			// Unlike decwithotpauth, mult is read only when the text "mult=" itself is present,
			// and a parse failure here is caught and rethrown by this method's handler.
			if (indexMult >= 5 && otpAuthUrl.contains("mult=")) {
				mult = Integer.parseInt(otpAuthUrl.substring(indexMult, indexMult + 1));
			}

			DBSInfoBean mDBSInfo = new DBSInfoBean(otpAuthUrl);
			AndroidUtility.logError("DBSInfo", otpAuthUrl);
			String secret = mDBSInfo.getmSecret();
			secret = new String(Hex.encodeHex(Base32.decode(secret)));

			sn = mDBSInfo.getmSn();
			String seed = secret.toUpperCase();
			TOTPtype = mDBSInfo.getType();
			if (mDBSInfo.getOtherInfoMap() != null && mDBSInfo.getOtherInfoMap().containsKey("digits")) {
				digits = mDBSInfo.getOtherInfoMap().get("digits").toString();
			}

			if (mDBSInfo.getOtherInfoMap() != null && mDBSInfo.getOtherInfoMap().containsKey("period")) {
				interval = mDBSInfo.getOtherInfoMap().get("period").toString();
			}
			if (mDBSInfo.getAlgorithm() != null)
				algorithm = mDBSInfo.getAlgorithm();

			// Example descriptor:
			// otpauth:<title>|{"userid":"","period":"30","algorithm":"hmac"}period=30, built from
			// org.json's compact output.
			String otpAuth = "otpauth:" + mDBSInfo.getTitle() + "|";

			JSONObject otpAuthObject = new JSONObject();
			otpAuthObject.put(AUTH_USERID, userid);
			otpAuthObject.put("period", interval);
			otpAuthObject.put(AUTH_USER_ALGORITHM, algorithm);
			otpAuth = otpAuth + otpAuthObject.toString();

			db = SqlcipherDBOp.getInstance(activity.getApplicationContext());

			String cardType = null;// 判断是否是模拟还是otpauth
			Cursor cursor = null;

			if (db != null) {
				boolean isUserIdSecond = (userid != null & !"".equals(userid));
				if (isUserIdSecond) {
					String sql = "select column6 from Cards where column6 like '%\"userid\":\"" + userid + "\"%'";

					cursor = db.query(sql, null);// 判断是否已有该用户的卡片
					if (cursor != null && cursor.getCount() >= 1) {
						cursor.moveToFirst();
						String URLcard = cursor.getString(0);

						if (URLcard.length() <= 7)
							cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
						else if (URLcard.substring(0, 7).toString().equals("otpauth")) {
							cardType = UserListActivity.CardType.DBS_CARD.toString();
						} else {
							cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
						}

					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			byte[] newkey = getKey(activity, "");

			JSONObject oeskey = new JSONObject();
			if (!"".equals(seed) && seed != null && !"null".equals(seed)) {
				JSONObject totp = new JSONObject();
				totp.put("interval", interval);
				totp.put("length", digits);
				totp.put("type", "2");
				totp.put("seed", seed);
				oeskey.put("TOTP", totp);
			}
			otpAuth = otpAuth + "period=" + interval;
			new AES256Concrete();
			String vcappkey = new String(
					cn.wind.smjce.util.encoders.Base64.encode(com.galtenex.calnoro.algorithm.AES256Concrete.encode(oeskey.toString().getBytes(),
							newkey)));

			ContentValues values = new ContentValues();
			values.put("column1", sn);
			values.put("column2", "");
			values.put("column3", userid);
			values.put("column4", vcappkey);
			values.put("column5", TOTPtype);
			values.put("column6", otpAuth);
			values.put("column7", "");
			values.put("column8", "");
			values.put("column9", "1");
			c = db.query("select column0 from Cards", new String[0]);// 总数据
			while (c.moveToNext()) {
				c.getInt(0);
			}
			if (c != null) {
				c.close();
				c = null;
			}
			if (mult == 0) {
				deleteToken(activity, userid, sn, cardType, mHandler, errorImp, otpAuth,tokenServer);
			}

			db.insert("Cards", values);

			// 更新ui必须放到主线程
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtils.loge(NativeHelper.getString(1357), "[UrlHandleUtils.run]");
					activity.sendBroadcast(new Intent("com.galtenex.calnoro.UserDataChange"));
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
			// As in decwithotpauth, failures are rethrown to the caller after printing.
			throw e;
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * 处理二维码内容。
	 *
	 * @param scanQRCode
	 *            二维码内容。
	 *
	 */
	public static void download(String scanQRCode, Activity activity, HandlerErrorImp errorImp, Handler mHandler,
			ProgressDialog mProgressDialog) throws Exception {
		// Handles a scanned download or activation code. Text that neither starts with http nor
		// contains '|' is refused. The app version is compared with the version in the code, and
		// the parameters are checked for format. The method then either stores an otpauth card or
		// fetches the card package with a DownloadAsynchTask. Any exception that reaches the outer
		// catch is reported with code 100017.
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.download]");
		Exception qrException = null;
		try {
			// 二维码扫描内容不符合时，弹窗错误
			if ((scanQRCode == null || !scanQRCode.startsWith("http")) && !scanQRCode.contains("|")) {
				showQRcodeError(activity, mProgressDialog);
				return;
			}
			String ver = AndroidUtility.getAppVersionName(activity);
			// 版本检查
			try {
				DBSInfoBean mDBSInfo = new DBSInfoBean(scanQRCode);
				// A code asking for a newer version than the app stops here with a version error.
				// A code the DBSInfoBean cannot read skips this check.
				if (UrlInfoBean.CheckValue(ver) < UrlInfoBean.CheckValue(mDBSInfo.getmVersion())) {
					qrException = AndroidUtility.createVersionException(activity, ver);
					AndroidUtility.sendException(mHandler, errorImp, activity.getApplicationContext(), qrException,
							"onActivityResult", 100017);

					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Properties pp = new Properties();
			// 二维码扫描为控制台二维码，加载参数
			boolean isUrlParamsCorrect = scanQRCode.startsWith("otpauth://") ? false : (scanQRCode.contains("?") ? scanQRCode
					.contains("=") ? true : false : false);
			if (isUrlParamsCorrect && scanQRCode.startsWith("http") && scanQRCode.contains("code=")) {
				try {
					String scriptURL = scanQRCode.split("\\?")[1];

					// Serves as a format check: a parse exception is rethrown to the outer catch,
					// which reports it.
					AndroidUtility.loadProp(scriptURL);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else if (scanQRCode.contains("|")) {
				try {
					String[] scriptURLs = scanQRCode.split("\\?");
					// For '|' codes the last '?' segment holds the parameters. Example:
					// a|b?x=1?y=2 loads y=2.
					String scriptURL = scriptURLs[scriptURLs.length - 1];

					AndroidUtility.loadProp(scriptURL);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				showQRcodeError(activity, mProgressDialog);
				return;
			}

			// 以otpauth开头的为扫码激活。
			if (scanQRCode.startsWith("otpauth://")) {
				String[] scriptURLs = scanQRCode.split("\\?");
				try {
					Log.w("downloadurl", "[" + scriptURLs[0] + "]");
					// An otpauth code needs a '?' part to be stored; one without it is reported as
					// a version error.
					if (scriptURLs != null && scriptURLs.length > 1) {

						decwithactcodePath(scanQRCode, activity, mHandler, errorImp);
					} else {
						qrException = AndroidUtility.createVersionException(activity, ver);
						AndroidUtility.sendException(mHandler, errorImp, activity.getApplicationContext(), qrException,
								"onActivityResult", 100017);
					}
					return;
				} catch (Exception e) {
					// 地址、解析和读写错误写入日志，其余打印堆栈
					if (e instanceof IOException || e instanceof XMLParseException
							|| e instanceof NegativeArraySizeException) {
						AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
					} else {
						e.printStackTrace();
					}
					throw e;
				}
			} else if (scanQRCode.contains("http")) {
				if (AndroidUtility.coninternet(activity)) {
					String androidId = AndroidUtility.getAndroidId(activity);
					String versionString = getVersionString();
					// Example: a code ending in code=1 gains &udid=<id>&phoneType=...&pushid=<id>.
					// The Android ID is sent both as udid and as pushid.
					String qrcodestr = scanQRCode + "&udid=" + androidId + versionString + "&pushid="
							+ androidId;
					DownloadAsynchTask downloadUtility = new DownloadAsynchTask(qrcodestr, activity, mHandler,
							errorImp, mProgressDialog);

					if (AndroidUtility.coninternet(activity))
						downloadUtility.execute();
				}

				return;
			} else {
				showQRcodeError(activity, mProgressDialog);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtility.sendException(mHandler, errorImp, activity.getApplicationContext(), e, "onActivityResult",
					100017);
			return;
		}
	}


    // Handles a scanned download address: builds the encrypted request, sends it and processes the response.
    public static void newDownload(String downloadurl, final Activity activity,final HandlerErrorImp handlerErrorImp, final Handler handler, final ProgressDialog progDlg, final int version, final boolean isHardPki, final String pkiDeviceName) {
        // Accepts text starting with http or containing '|' and runs the same format checks as
        // download. Here, though, a parse failure is printed and ends the method without any
        // report to the user.
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.newDownload]");
        try {
            if ((downloadurl != null && downloadurl.startsWith("http")) || downloadurl.contains("|")) {

                String androidVer = AndroidUtility.getAppVersionName(activity);

                String[] downloadurls;
                boolean isUrlParamsCorrect = false;
                if (!downloadurl.startsWith("otpauth://")
                        && downloadurl.contains("?")
                        && downloadurl.contains("=")) {
                    isUrlParamsCorrect = true;
                }
                if (isUrlParamsCorrect && downloadurl.startsWith("http") && downloadurl.contains("code=")) {
                    try {
                        downloadurls = downloadurl.split("\\?");
                        AndroidUtility.loadProp(downloadurls[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (downloadurl.contains("|")) {
                    try {
                        downloadurls = downloadurl.split("\\?");
                        AndroidUtility.loadProp(downloadurls[downloadurls.length - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    showQRcodeError(activity, progDlg);
                    return;
                }


                if (downloadurl.startsWith("otpauth://")) {

                    try {
                        Log.w("downloadurl",
                                "[" + (downloadurls != null ? downloadurls[0] : null) + "]");
                        if (downloadurls != null && downloadurls.length > 1) {

                            decwithactcodePath(downloadurl, activity, handler, handlerErrorImp);
                        } else {
                            Exception e = AndroidUtility.createVersionException(activity,
                                    androidVer);
                            AndroidUtility.sendException(handler, handlerErrorImp,
                                    activity.getApplicationContext(), e,
                                    "onActivityResult", 100017);
                        }
                    } catch (MalformedURLException e) {
                        // Address, parse, size and I/O errors are written to the app log, and
                        // other exceptions are printed. None of them reaches the user from this
                        // branch.
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (XMLParseException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (NegativeArraySizeException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (IOException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (downloadurl.contains("http")) {

                    if (!AndroidUtility.coninternet(activity)) {
                        return;
                    }

                    String androidId = AndroidUtility.getAndroidId(activity);
                    SharedPreferences prefs = activity.getSharedPreferences("client_preferences",
                            Activity.MODE_PRIVATE);

                    // isJBreak sends the su check result as 1 or 0. getRootAuth blocks until its
                    // su attempt ends.
                    boolean isRoot = getRootAuth();
                    String strIsJBreak = "&isJBreak=" + (isRoot ? 1 : 0);

                    String gcmToken = FcmPush.getToken();
                    if (gcmToken != null) {
                        LogUtils.loge("lgGCMlg",gcmToken);
                    }

                    String userParam = "";
                    // The act prefix is everything up to and including the first '&'; a code
                    // ending in ?act=10050&code=9 keeps the part through act=10050&. The request
                    // is rebuilt as this prefix plus version and device fields, so parameters
                    // after the first '&' are not sent. With no '&', indexOf gives -1, the prefix
                    // is empty, and the whole request is encrypted below.
                    String actParam = downloadurl.subSequence(0,
                            downloadurl.indexOf("&") + 1).toString();
                    userParam += actParam;
                    String downloadUrlData = userParam + "version="+ AndroidUtility.getAppVersionName(activity);
                    // The push id comes from client_preferences under Constants' push-id key, and
                    // is empty when nothing was saved there.
                    String pushId = prefs.getString(Constants.ALIYUN_PUSH_ID, "");

                    String mEndRequest = downloadUrlData
                            + "&udid=" + androidId + getVersionString() +
                            "&pushid=" + pushId + strIsJBreak;
                    // The FCM registration token, when one exists, is added as deviceRegId.
                    if (gcmToken != null) {
                        mEndRequest += "&deviceRegId=" + gcmToken;
                    }
                    // Cleared first, so a CSR left from an earlier download is not sent if this
                    // one cannot be built.
                    Global.requestCertificationStr = "";
                    // A new client key pair is generated for every download. Its private key goes
                    // into the token SDK's static privateKey field, and the CSR built from the
                    // pair goes into Global.requestCertificationStr. If CSR creation fails, no csr
                    // field is added to the request text.
                    KeyPair mKeyPair = ReadKey.genClientKeyPair();
                    String privateKeyStr = ReadKey.getPrivateKeyString(mKeyPair);

                    YESsafeTokenSDK.privateKey = privateKeyStr;
                    try {
                        ReadKey.readPrivateKeyForString(YESsafeTokenSDK.privateKey);
                        Global.requestCertificationStr = CreateKeyFile.getRequestCertification(mKeyPair);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(Global.requestCertificationStr)) {
                        // For hardware PKI, the card list's device certificate replaces the
                        // generated CSR.
                        if (isHardPki) {
                            Global.requestCertificationStr = ((UserListActivity)activity).getPkiHardCert();
                        }
                        mEndRequest += "&csr=" + Global.requestCertificationStr;
                    }
                    if (mEndRequest != null) {
                        LogUtils.loge("lgdownloadurllg",mEndRequest + "");
                    }
                    int iterations = Constants.DEFAULT_KEYITER;
                    if (activity instanceof UserListActivity) {
                        String downData = mEndRequest;
                        String replaceData = "";
                        // Only the part after the act prefix is encrypted. The prefix stays in
                        // clear, and the ciphertext is appended to it as data=.
                        replaceData = downData.replace(userParam, "");
                        byte[] encrtypeData = null;
                        // Encrypt the request parameters with the download code before sending
                        if (Global.download_act_code != null && Global.download_act_code.contains("10050")) {
                            // Acts containing 10050 use AES-256 with a key derived from the
                            // download code, which is both the password and the salt, over the
                            // default iteration count. Every other act uses SM4 ECB with a key
                            // built from the download code twice. Both values come from Global;
                            // this method does not set them.
                            AES256Concrete aes = new AES256Concrete(256);
                            byte[] keyBytes = aes.getEncryptedPassword(Global.download_code + "",
                                    (Global.download_code + "").getBytes("UTF-8"), iterations);
                            encrtypeData = AES256Concrete.encode(
                                    replaceData.getBytes("UTF-8"), keyBytes);
                        } else {
                            byte[] data = replaceData.getBytes("UTF-8");
                            byte[] sm4Key = SM4Utils.getCipherKey(Global.download_code,Global.download_code);
                            encrtypeData = SM4Utils.encryptSm4EcbNoPadding(sm4Key, data);
                        }

                        // The Base64 ciphertext is URL-encoded, so '+', '/' and '=' travel as %2B,
                        // %2F and %3D inside the query.
                        String finalMEndRequest = new String(com.galtenex.calnoro.algorithm.Base64.encode(encrtypeData), "UTF-8");
                        downloadurl = userParam + "data="
                                + URLEncoder.encode(finalMEndRequest);

                        final UserListActivity list = (UserListActivity) activity;
                        // Device id and app version are filled in. act, apsid, session and user
                        // stay blank, and the hardware flag travels on the request info.
                        KpiRequestInfo kpiInfo = new KpiRequestInfo();
                        kpiInfo.setAct("");
                        kpiInfo.setApsid("");
                        kpiInfo.setDevice(AndroidUtility.getAndroidId(activity));
                        kpiInfo.setOs(AndroidUtility.getAppVersionName(activity));
                        kpiInfo.setSessionid("");
                        kpiInfo.setPd(progDlg);
                        kpiInfo.setUserid("");
                        kpiInfo.setHardPki(isHardPki);

                        // Anonymous RequestCard that carries the download. download() posts the
                        // form and returns the parsed reply or null. dealResponJson shows server
                        // errors and passes replies to dealType, which writes cardinfo.zip and
                        // starts activation or PKI broadcasts.
                        final RequestCard downloadCard = new RequestCard(list, downloadurl,
                                version) {
                            // Raw reply bytes, kept so that dealResponJson can inspect a body that
                            // was not JSON.
                            public byte[] input = null;

                            @Override
                            public ResponseBean download(String url,
                                                         KpiRequestInfo kpi) {
                                LogUtils.loge("RequestCard", "[UrlHandleUtils.download]");
                                try {
                                    // The hardware certificate replaces the CSR when none was made
                                    // or the request is for hardware PKI. The card list's copy is
                                    // then cleared.
                                    if (Global.requestCertificationStr == null || kpi.isHardPki()) {
                                        Global.requestCertificationStr = list.getPkiHardCert();
                                    }
                                    kpi.setCsr(Global.requestCertificationStr);
                                    list.setPkiHardCert(null);
                                    // TOKENDOWNING is broadcast before the POST, and
                                    // TOKENDOWNINGSUCC as soon as the POST returns and before the
                                    // body is checked, so the second broadcast also follows error
                                    // replies.
                                    Intent intent = new Intent(Constants.TOKENDOWNING);
                                    activity.sendBroadcast(intent);
                                    input = NetWorkUtil.sendHttpPostRequestByForm(userlist, mUrl,
                                            KpiRequestInfo.getList(kpi));
                                    Intent intent2 = new Intent(Constants.TOKENDOWNINGSUCC);
                                    activity.sendBroadcast(intent2);
                                    String xml = new String(input, "UTF-8");
                                    // A reply starting with '{' is parsed as a ResponseBean. A
                                    // non-JSON reply shorter than 20 characters is reported as a
                                    // version error with code 10009. Longer non-JSON replies
                                    // return null, with the bytes kept in input.
                                    if (xml.startsWith("{")) {

                                        JSONDeserializer js = new JSONDeserializer();
                                        ResponseBean beans = (ResponseBean) js.deserialize(xml, ResponseBean.class);
                                        if (kpi.isHardPki()) {
                                            Global.IS_HARD_PKI = true;
                                        }
                                        String push_host = beans.getIp();
                                        String push_username = beans.getPushid();

                                        if (push_host != null && push_username != null) {
                                            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                                                    "client_preferences", Activity.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            // The push host may carry a port: h:5223 stores host h
                                            // and port 5223, and a bare host uses 5222. A
                                            // non-numeric port throws and ends in the catch below
                                            // with code 100008.
                                            if (push_host.contains(":")) {
                                                editor.putString("XMPP_HOST",
                                                        push_host.split(":")[0]);
                                            } else {
                                                editor.putString("XMPP_HOST", push_host);
                                            }

                                            int port = 5222;
                                            if (push_host.split(":").length > 1) {
                                                port = Integer.parseInt(push_host.split(":")[1]
                                                        .toString());
                                            }
                                            LogUtils.loge("push_port:", "" + port);
                                            editor.putInt("XMPP_PORT", port);

                                            editor.putString("XMPP_USERNAME", push_username);
                                            // push_host is non-null inside this block, so this
                                            // runs only for an empty host string. The
                                            // NONSUPPORT_GCM flag in preferences then decides
                                            // whether a broadcast is sent.
                                            if (push_host == null || "".equals(push_host)) {
                                                LogUtils.loge("lgGCMlg","GCM推送");
                                                String nonsupportgcm = sharedPreferences.getString("NONSUPPORT_GCM","");
                                                if("NONSUPPORT_GCM".equals(nonsupportgcm)){
                                                    Intent gcmmsg = new  Intent("NONSUPPORT_GCM_BROADCAST");
                                                    activity.sendBroadcast(gcmmsg);
                                                }
                                            }
                                            // The push password is stored as the same value as the
                                            // push user name.
                                            editor.putString("XMPP_PASSWORD", push_username);
                                            try {
                                                editor.commit();
                                            } catch (Exception e) {
                                                e = new Exception("user create fail");
                                                if (activity instanceof UserListActivity) {
                                                    UserListActivity ul = (UserListActivity) activity;
                                                    ul.sendException(e,
                                                            "decwithactcode",
                                                            100018);
                                                }
                                            } finally {
                                                if (editor != null)
                                                    editor.commit();
                                            }
                                        }
                                        return beans;
                                    } else if (xml.length() < 20) {

                                        Exception e2 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e2,
                                                "onActivityResult", 10009);
                                    }

                                } catch (Exception e) {
                                    // On any failure the card list's hardware certificate is
                                    // cleared and the progress dialog dismissed on the UI thread.
                                    // The exception message then picks the code:
                                    // SSL_URL_TO_DISTRUST gives 100020, refused gives 106, and
                                    // anything else 100008. Each is reported as a version
                                    // exception.
                                    userlist.getHandle().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.decode(217), "[UrlHandleUtils.run]");
                                            list.setPkiHardCert(null);
                                            if (progDlg != null && progDlg.isShowing()) {
                                                progDlg.dismiss();
                                            }
                                        }
                                    });
                                    if ("SSL_URL_TO_DISTRUST".equals(e.getMessage())) {
                                        LogUtils.loge("lglglg","网址不受信任");
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult",
                                                100020);
                                    } else if ("refused".equals(e.getMessage())) {
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult", 106);
                                    } else {
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult",
                                                100008);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void dealResponJson(ResponseBean msg) {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.dealResponJson]");
                                // A reply error code starting with 300 shows the server's message,
                                // or OTHER_ERROR plus the code when the message is empty, and
                                // dealType then ignores that reply. Other replies go to dealType
                                // with type 1 when an algorithm is named and type 2 otherwise. The
                                // algorithm, or hmac by default, is saved to preferences.
                                if (userlist != null) {
                                    userlist.dissProgress();
                                    if (msg != null) {
                                        try {
                                            String errorCode = msg.getErrorCode();
                                            if (!TextUtils.isEmpty(errorCode)
                                                    && errorCode.startsWith("300")) {
                                                String errorMsg = msg.getErrorMsg();
                                                if (TextUtils.isEmpty(errorMsg)) {
                                                    UrlHandleUtils.showMsg = activity.getString(R.string.OTHER_ERROR)
                                                            + " errorCode: " + errorCode;
                                                } else {
                                                    UrlHandleUtils.showMsg = errorMsg;
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogUtils.loge(NativeHelper.decode(238), "[UrlHandleUtils.run]");
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle(R.string.Message)
                                                                .setMessage(UrlHandleUtils.showMsg)
                                                                .setPositiveButton(
                                                                        activity.getString(R.string.OK),
                                                                        null).create().show();

                                                    }
                                                });
                                            }

                                            if (msg.getAlgorithm() != null) {
                                                dealType(msg, 1, version);
                                            } else if (msg.getAlgorithm() == null || isHardPki) {
                                                dealType(msg, 2, version);
                                            }
                                            SharedPreferences sharedPreferences;
                                            SharedPreferences.Editor editor;
                                            if (msg.getAlgorithm() != null) {
                                                sharedPreferences = activity.getSharedPreferences(
                                                        "client_preferences", Activity.MODE_PRIVATE);
                                                editor = sharedPreferences.edit();
                                                editor.putString("algorithm", msg.getAlgorithm());
                                                editor.commit();
                                            } else {
                                                sharedPreferences = activity.getSharedPreferences(
                                                        "client_preferences", Activity.MODE_PRIVATE);
                                                editor = sharedPreferences.edit();
                                                editor.putString("algorithm", "hmac");
                                                editor.commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AndroidUtility.sendException(userlist.getHandle(),
                                                    userlist.getHandlerErrorImp(),
                                                    userlist.getApplicationContext(), e,
                                                    "onActivityResult", 100008);
                                        } catch (Error e) {

                                        }
                                    } else if (input != null && input.length > 20 && !isHardPki) {
                                        // With no parsed reply, a raw body over 20 bytes that
                                        // mentions seedFileBody is written as the card zip and
                                        // activated. Any other body shows SERVER_ERROR. Hardware
                                        // PKI downloads skip this path.
                                        try {
                                            if (new String(input, "UTF-8")
                                                    .contains("seedFileBody")) {
                                                LogUtils.loge("RequestCard", "[UrlHandleUtils.]");
                                                boolean isdown = UrlHandleUtils.downFile(
                                                        new ByteArrayInputStream(input), "yessafeID",
                                                        userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp());
                                                UrlHandleUtils.download(mUrl, isdown, userlist,
                                                        userlist.getHandle());
                                            } else {
                                                if (progDlg != null && progDlg.isShowing()) {
                                                    progDlg.dismiss();
                                                }
                                                new AlertDialog.Builder(activity)
                                                        .setTitle(R.string.Message)
                                                        .setMessage(R.string.SERVER_ERROR)
                                                        .setPositiveButton(R.string.OK, null)
                                                        .create().show();
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            if (progDlg != null && progDlg.isShowing()) {
                                                progDlg.dismiss();
                                            }
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.Message)
                                                    .setMessage(R.string.SERVER_ERROR)
                                                    .setPositiveButton(R.string.OK, null).create()
                                                    .show();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void showDialog() {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.showDialog]");
                                userlist.getHandle().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.decode(230), "[UrlHandleUtils.run]");
                                        userlist.showDialog();
                                    }
                                });
                            }

                            @Override
                            public void dealType(ResponseBean msg, int type, int version)
                                    throws Exception {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.dealType]");
                                // Replies carrying a 300 error code are ignored here, since
                                // dealResponJson has already shown them. Type 1 decodes the Base64
                                // seed file, writes cardinfo.zip and passes the result to
                                // download(String, boolean, ...), which starts activation. Type 2
                                // writes the same file and, only when writing succeeded,
                                // broadcasts a hardware or software PKI insert event. Errors are
                                // reported with code 100008.
                                if (msg == null
                                        || (msg.getErrorCode() != null && msg.getErrorCode()
                                        .startsWith("300"))) {
                                    return;
                                }

                                if (msg == null) {
                                    return;
                                }
                                try {
                                    switch (type) {
                                        case 1:
                                            byte[] result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                            boolean isdown = UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                    "yessafeID", userlist, "cardinfo.zip",
                                                    userlist.getHandle(),
                                                    userlist.getHandlerErrorImp());
                                            UrlHandleUtils.download(mUrl, isdown, userlist, userlist.getHandle());
                                            break;
                                        case 2:
                                            userlist.getPkiDeviceName();
                                            if(isHardPki) {
                                                result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                                if (UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                        "yessafeID", userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp())) {
                                                    LogUtils.loge("lg==========HARD_PKI_INSERT======================","===================lg  sendBroadcast=================");
                                                    Intent mIntent = new Intent("com.galtenex.calnoro.HardPKIInsert");
                                                    mIntent.putExtra(Constants.BROADCAST_HARD_PKI_DOWNLOAD, Constants.BROADCAST_HARD_PKI_DOWNLOADSUCCESS);
                                                    mIntent.putExtra(YESsafeTokenSDK.PKI_ACT_CODE, YESsafeTokenSDK.HARD_PKI_ACT_CODE);
                                                    activity.sendBroadcast(mIntent);
                                                }
                                            } else {
                                                result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                                if (UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                        "yessafeID", userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp())) {
                                                    LogUtils.loge("lg==========SOFT_PKI_INSERT======================","===================lg  sendBroadcast=================");
                                                    Intent mIntent = new Intent("com.galtenex.calnoro.SoftPKIInsert");
                                                    mIntent.putExtra(Constants.BROADCAST_SOFT_PKI_DOWNLOAD, Constants.BROADCAST_SOFT_PKI_DOWNLOADSUCCESS);
                                                    mIntent.putExtra(YESsafeTokenSDK.PKI_ACT_CODE, YESsafeTokenSDK.SOFT_PKI_ACT_CODE);
                                                    activity.sendBroadcast(mIntent);
                                                }
                                            }

                                            activedToken("actived", AndroidUtility.getAndroidId(userlist));
                                            break;
                                    }
                                } catch (Exception e) {
                                    AndroidUtility.sendException(userlist.getHandle(),
                                            userlist.getHandlerErrorImp(),
                                            userlist.getApplicationContext(), e,
                                            "onActivityResult", 100008);
                                }

                            }

                            private void activedToken(String status, String tokenid) {
                                LogUtils.loge(NativeHelper.decode(1331), "[UrlHandleUtils.activedToken]");
                            }
                        };
                        if (AndroidUtility.coninternet(activity)) {
                            downloadCard.execute(new KpiRequestInfo[]{kpiInfo});
                        }
                    } else {
                        showQRcodeError(activity, progDlg);
                    }
                } else {
                    showQRcodeError(activity, progDlg);
                }

            }else {
                showQRcodeError(activity, progDlg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtility.sendException(handler, handlerErrorImp, activity.getApplicationContext(), e,
                    "onActivityResult", 100017);
        }

    }


    /**
     * Follows a finished package download. b false shows a download failure. b true schedules a
     * user-data-change broadcast for http results and stops when no login password is held.
     * Otherwise it broadcasts HA_ACTIVE when UserListActivity.HAFLAG is set, or opens the
     * activation screen with a state code. Exceptions show an activation-failure dialog.
     */
    public static void download(String result, boolean b, Activity activity, Handler UI_Handler) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.download]");
        try {
            // Points the package location at the app's private files directory before anything
            // reads it.
            FileUtils.SDPATH = activity.getFilesDir().getAbsolutePath();
            if(b){
                long insertFlag;
                if(result.startsWith("http")){
                    // insertUnActivateToken returns 1 in every case, so insertFlag is 1 on both
                    // branches. The checks below therefore differ only in whether result starts
                    // with http.
                    insertFlag = insertUnActivateToken(activity,UI_Handler);
                }else{
                    insertFlag = 1;
                }
                // Without the password from text login, the method returns after the broadcast was
                // scheduled, and no activation screen opens.
                if(null == TextLoginActivity.mSysPwd){
                    return;
                }
                if(insertFlag > 0 && result.startsWith("http")){
                    if(UserListActivity.HAFLAG){
                        activity.sendBroadcast(new Intent("HA_ACTIVE"));
                        return;
                    }
                    // State codes: an http result gives 100, or 200 with errorTime when errorTime
                    // is above zero. Other results give 300, or 400 with errorTime, and both carry
                    // the result text as url.
                    if(errorTime > 0){
                        Bundle bundle = new Bundle();
                        statecode = 200;
                        bundle.putInt("errorTime",errorTime);
                        bundle.putInt("statecode",statecode);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }else{
                        Bundle bundle = new Bundle();
                        statecode = 100;
                        bundle.putInt("statecode",statecode);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }
                }else if(insertFlag > 0 && !result.startsWith("http")){
                    if(UserListActivity.HAFLAG){
                        activity.sendBroadcast(new Intent("HA_ACTIVE"));
                        return;
                    }
                    if(errorTime > 0){
                        Bundle bundle = new Bundle();
                        statecode = 400;
                        bundle.putInt("errorTime",errorTime);
                        bundle.putInt("statecode",statecode);
                        bundle.putString("url",result);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }else{
                        Bundle bundle = new Bundle();
                        statecode = 300;
                        bundle.putInt("statecode",statecode);
                        bundle.putString("url",result);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }
                }
            }else{
                AndroidUtility.showToast(activity, R.string.RQ_FORMATTER_ERROR);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.Message).setMessage("download token failed");
                builder.setPositiveButton(R.string.OK, null);
                builder.create().show();
            }
        } catch (Exception e) {
            AndroidUtility.writeLog(activity, R.string.RQ_FORMATTER_ERROR,true);
            AlertDialog.Builder builder= new AlertDialog.Builder(activity);
            builder.setTitle(R.string.Message).setMessage("activate token failed");
            builder.setPositiveButton(R.string.OK, null);
            builder.create().show();
        }
    }

    
    /**
     * Writes the given stream to <files dir>/<sdPath>/<cardinfo>. It returns true when
     * FileUtils.copy reports a count other than 0 or -1. The input stream is closed here too, so
     * callers hand over ownership. Errors are printed and give false.
     */
    public static boolean downFile(InputStream is , String sdPath, Activity activity,String cardinfo, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downFile]");
        FileOutputStream fos = null;
        boolean b = false;
        try {
            if(TextUtils.isEmpty(FileUtils.SDPATH)){
                FileUtils.SDPATH = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            // The clean-up path is fixed to yessafeID/cardinfo.zip while the write path uses
            // sdPath and cardinfo. Every call in this class passes those same two names, so both
            // refer to one file.
            String destPath = FileUtils.SDPATH + "/yessafeID/cardinfo.zip";
            File destFile = new File(destPath);

            // An existing file is deleted first, so the copy starts from nothing. For a directory,
            // only its direct children are removed.
            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    destFile.delete();
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            fos = new FileOutputStream(FileUtils.SDPATH+ "/"+sdPath + "/" +cardinfo);
            int count = FileUtils.copy(is , fos);

            if(count!=0&&count!=-1)
            {
                b = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    // Replaces any pending user-data-change broadcast with a new one posted after a short delay.
    private static long insertUnActivateToken(Activity activity,Handler UI_Handler) {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.insertUnActivateToken]");
        if(null != userDataChange){
            UI_Handler.removeCallbacks(userDataChange);
            userDataChange = null;
        }
        userDataChange = new Runnable() {

            @Override
            public void run() {
                LogUtils.loge(NativeHelper.getString(1340), "[UrlHandleUtils.run]");
                Intent intent = new Intent();
                intent.setAction("com.galtenex.calnoro.UserDataChange");
                activity.sendBroadcast(intent);
            }

        };
        UI_Handler.postDelayed(userDataChange, 100);
        // The constant 1 is the value that download(String, boolean, ...) tests with insertFlag >
        // 0.
        return 1;
    }

    /**
     * Opens an HTTPS connection whose TLS context trusts through TokenX509TrustManager and whose
     * hostnames are checked by MyHostnameVerifier. The language headers are the default locale in
     * lower case, such as zh-cn; with no country the value ends in a bare '-'. The connection is
     * returned unconnected, with the given timeouts in milliseconds.
     */
    public static HttpsURLConnection getHttpsConnection(Context mContext,String url, int connectTimeout,int readTimeout)throws Exception {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.getHttpsConnection]");
        SSLContext sslContext= SSLContext.getInstance("TLS");
        TrustManager tm[] = { new TokenX509TrustManager(mContext)};
        sslContext.init(null, tm, new SecureRandom());


        URL url2=new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection)url2.openConnection();
        conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
        conn.setRequestProperty("Local-Region", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier(new MyHostnameVerifier());

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    /**
     * Logs, then defers to the platform's default hostname verifier, so each answer matches what
     * that verifier returns.
     */
    public static class MyHostnameVerifier  implements HostnameVerifier{

        @Override
        public boolean verify(String hostname, SSLSession session) {
            LogUtils.loge(NativeHelper.getString(94), "[UrlHandleUtils.verify]");
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Downloads the card package over HTTPS to yessafeID/cardinfo.zip with 30-second timeouts. A
     * non-200 reply or any exception is reported as 100013 when the device is online and 100008
     * when it is not. A failure while closing is reported as 100005. Returns true only when bytes
     * were copied.
     */
    private static boolean downloadHttps(String url,boolean b,Activity activity, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downloadHttps]");
        boolean ret = false;
        HttpsURLConnection conn= null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if(TextUtils.isEmpty(FileUtils.SDPATH)){
                FileUtils.SDPATH = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            String destPath = FileUtils.SDPATH + "/yessafeID/cardinfo.zip";
            File destFile = new File(destPath);
            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    destFile.delete();
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            conn = getHttpsConnection(activity, url, 30000, 30000);
            conn.connect();
            if(conn.getResponseCode()==200)
            {
                is=conn.getInputStream();
                fos = new FileOutputStream(destPath);
                int count = FileUtils.copy(is , fos);
                if(count!=0&&count!=-1)
                {
                    ret = true;
                }
            }else{
                if(AndroidUtility.coninternet(activity)){
                    sendException(new Exception("respcode is error"), "downloadHttps", 100013, UI_Handler, iHandlerErrorImp);
                }else{
                    sendException(new Exception("respcode is error"), "downloadHttps", 100008, UI_Handler, iHandlerErrorImp);
                }
            }
        } catch (Exception e) {
            if(AndroidUtility.coninternet(activity)){
                sendException(e, "downloadHttps", 100013, UI_Handler, iHandlerErrorImp);
            }else{
                sendException(e, "downloadHttps", 100008, UI_Handler, iHandlerErrorImp);
            }
            e.printStackTrace();

        }finally{
            try {
                if(fos != null){
                    fos.close();
                }
                if(is != null){
                    is.close();
                }
                if(conn!=null)
                {
                    conn.disconnect();
                }
            } catch (Exception e) {
                sendException(e, "downloadHttps", 100005, UI_Handler, iHandlerErrorImp);
            }
        }
        return ret;
    }


    /**
     * Deletes only the direct children of a directory. File.delete fails for a sub-directory that
     * still holds files, and the directory itself is kept.
     */
    private static void deleteFilesByDirectory(File directory) {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.deleteFilesByDirectory]");
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }


    private static boolean downFile(String url, String sdPath,Activity activity,String cardinfo, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downFile]");
        FileOutputStream fos = null;
        boolean b = false;
        InputStream is = null;
        HttpURLConnection conn= null;
        try {
            String destPath = FileUtils.SDPATH + "/" + sdPath + "/" + cardinfo;
            File destFile = new File(destPath);

            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    FileUtils.forceDelete(destFile);
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            URL url2=new URL(url);
            conn=(HttpURLConnection)url2.openConnection();
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
            conn.setRequestProperty("Local-Region", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            if(conn.getResponseCode()==200)
            {
                is=conn.getInputStream();
                conn.getContentLength();
                fos = new FileOutputStream(FileUtils.SDPATH + "/" + sdPath + "/" +cardinfo);
                int count = FileUtils.copy(is , fos);
                if(count!=0&&count!=-1)
                {
                    b = true;
                }
            }else{
                if(AndroidUtility.coninternet(activity)){
                    sendException(new Exception("respcode is error"), "downFile", 100013, UI_Handler, iHandlerErrorImp);
                }else{
                    sendException(new Exception("respcode is error"), "downFile", 100008, UI_Handler, iHandlerErrorImp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null)
            {
                conn.disconnect();
            }
        }
        return b;
    }


    /**
     * Splits scanned text into an address and parameters. Example: x?o=a|s=b gives address x with
     * o=a and s=b, because loadProp accepts both separators. AAA|o=a has no '?', becomes AAA&o=a,
     * and gives address AAA with o=a. Text with no '?', '&' or '|' returns null, and a null
     * argument throws.
     */
    public static UrlInfoBean getUrlInfo(String result) throws IOException{
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.getUrlInfo]");
        UrlInfoBean urlInfoBean=new UrlInfoBean();
        String resultStr = result.replace("|", "&");
        if(resultStr.contains("?")){
            // The split uses the original text, so content[1] keeps its '|' for loadProp. Only the
            // part between the first and any second '?' is loaded. Text ending in '?' throws
            // ArrayIndexOutOfBoundsException, because split drops the empty tail.
            String[] content=result.split("\\?");
            urlInfoBean.setPorp(loadProp(content[1]));
            urlInfoBean.setUrlParam(content[0]);

        }else if(resultStr.contains("&")){
            urlInfoBean.setPorp(loadProp(resultStr.substring(resultStr.indexOf("&"))));
            urlInfoBean.setUrlParam(resultStr.substring(0,resultStr.indexOf("&")));


        }else{
            return null;
        }

        return urlInfoBean;
    }


    /**
     * f true sends the scan to the KPI login by card serial: btnLabel is loaded with
     * loadSnTokeData because the boolean passed is false. f false goes to the fifteen-argument
     * dealUrl. Values arrive from dealUrl(DealBean, ...) by position, so these parameter names do
     * not describe what they hold.
     */
    private static String dealUrl(String result, FileBean dataBean, Handler handler, HandlerErrorImp iHandlerErrorImp,
                                  Activity activity, PublicKey publicKey, ProgressDialog pd, CallBack mCallBack, String userid,
                                  int outtimes, String btnLabel, boolean f, String email, int scantype, String step, int isEmailState, int reLoginStatus) throws Exception {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrl]");
        String handleResult;
        if (f) {
            handleResult = login(result, activity, handler, iHandlerErrorImp, btnLabel, false, mCallBack, step, pd, isEmailState, reLoginStatus);
        } else {
            handleResult = dealUrl(result, dataBean, handler, iHandlerErrorImp, activity, publicKey, pd, mCallBack, userid, outtimes, email, scantype, step, isEmailState, reLoginStatus);
        }
        return handleResult;
    }


	
	
	/**
	 * Starts a KPI login for a loaded card. A card without a token returns null, and a missing
	 * callback is replaced by one that only logs. An HttpKpiLoginAsynchTask fixed to act 1007 does
	 * the work when a network is available. The method returns "1009" as soon as the task is
	 * queued, and also when there is no network.
	 */
	private static String login(SeedInfoBean jSONObjectTokenData,final String account, final Activity activity,final Handler mYesSafeHandler,final HandlerErrorImp mErrorHandler,CallBack callback,final String code,ProgressDialog loadingDilog,int tag_can,int tag) {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.login]");
		if (jSONObjectTokenData.getToken() == null) {
			return null;
		}
		final KPIInfoBean kpiInfo = jSONObjectTokenData.getKpiInfo();
		
		JSONSerializer jSONSerializer = new JSONSerializer();
		FileBean fileInfoBean = jSONObjectTokenData.getToken();
		jSONObjectTokenData.getTokenCardInfo();
		String tokenData = jSONSerializer.exclude("*.class").deepSerialize(fileInfoBean);
		if(callback==null){
			callback = new CallBack() {
				public void onSign(String vd, String vu, String vp, String arxml_url, int tag, String result) {
					LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onSign]");
				};
				
				public void onLogin(String result, int keyType) {
					LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onLogin]");
				};
				
				public void onDualTranslate(FileBean b, String syn, String data,
						String transactionId, String syn1, String dt1, int count,
						String countersign, int tag) {
					LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onDualTranslate]");
				};
				
				public void onDualChannel(FileBean b, String serial, int keyType,
						String dt) {
					LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.onDualChannel]");
					if(!TextUtils.isEmpty(serial)&&b!=null)
					serial.toString();
				};
				
				public void onChallenge(String challenge, String serial, int keyType) {
					LogUtils.loge(NativeHelper.getString(1318), "[UrlHandleUtils.onChallenge]");
				};
			};
		}
		
		HttpKpiLoginAsynchTask task = new HttpKpiLoginAsynchTask(null,tokenData, account, activity, mYesSafeHandler,	mErrorHandler,null,loadingDilog,	callback, 1007, 0, kpiInfo,tag_can,tag) {

			// Filled by decryptURL and read later by setTraparams, so setTraparams depends on
			// decryptURL having run first on the same task.
			UrlInfoBean loginUrlInfo;
			String t;
			
			@Override
			public String decryptURL(Context mContext, Handler mYeSafeHandler,
					String urls, HandlerErrorImp mErrorHandler,
					String apkVersionName,String tokenData,String account)
					throws Exception {
				LogUtils.loge(NativeHelper.getString(1324), "[UrlHandleUtils.decryptURL]");
				LogUtils.loge("===lg===loginurls", urls);
				// The scanned account text is split at '|'. loadInfo decrypts the first part and
				// picks the cipher by the number of parts.
				String loginInfo[] = urls.split("\\|");

				String apkVersion = AndroidUtility.getAppVersionName(mContext);
				String privateKeyStr = UrlHandleUtils.loadInfo(mContext,mYeSafeHandler, loginInfo[0], mErrorHandler,apkVersion, loginInfo,tokenData,account,tag_can);
				LogUtils.loge("===lg===loginurlsloadInfo", urls);
				if (privateKeyStr == null) {
					throw new RuntimeException("login url is null");
				}
				 JSONDeserializer<FileBean> json = new JSONDeserializer<FileBean>(); 
				  FileBean bean=json.deserialize(tokenData,FileBean.class);
				

				String sn=bean.getColumn1();
				t = tokenData;
				loginUrlInfo = UrlHandleUtils.getUrlInfo(privateKeyStr);
				if (loginUrlInfo == null) {
					throw new RuntimeException("login url is null");
				}
				final URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(loginUrlInfo);
				tokenType = urlInfo.getType();
				if (tokenType == null) {
					tokenType = kpiInfo.getTokenType();
				}
				// A type 61 login outside HandleRPCActivity is handed to the hardware PKI flow.
				// 100 ms later a broadcast carries the card serial and the code, or the session id
				// when the code is empty. The task returns needPkiConnectFirstFlag instead of
				// building parameters.
				if ("61".equals(tokenType) && "login".equals(urlInfo.getM()) && !((Activity) mContext instanceof HandleRPCActivity)) {
					mYeSafeHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.getString(1729), "[UrlHandleUtils.run]");
							Intent intent = new Intent("com.galtenex.easy.hard_pki_login");
							intent.putExtra("action", "login");
							intent.putExtra("sn", sn);
							
							String code=urlInfo.getCode();
							if("".equals(code)||code==null)
								code=urlInfo.getS();
							intent.putExtra("code", code);
							((Activity) mContext).sendBroadcast(intent);
						}
					}, 100);
					return needPkiConnectFirstFlag;
				}
				// Other non-null types continue only as type 60 with kpiPrivateKey already set;
				// otherwise null is returned. A null type passes through and takes the
				// software-key branch below.
				if (tokenType != null && !"61".equals(tokenType)) {
					if (kpiPrivateKey == null || !"60".equals(tokenType)) {
						return null;
					}
				}
				Object[] traparamts;
				String hardSignedDate = null;
				// For type 61 the signature comes from the hardware device through the current
				// activity and travels as arxml_url, so no private key is used on this branch.
				if("61".equals(tokenType)){
					if((Activity) mContext instanceof HandleRPCActivity){
						hardSignedDate = ((HandleRPCActivity)mContext).getPkiHardSignedData();
					}else if ((Activity) mContext instanceof UserListActivity){
						hardSignedDate = ((UserListActivity)mContext).getPkiHardSignedData();
					}
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC HttpKpiLoginAsynchTask  1.1");
					traparamts = UrlHandleUtils.encryptString(loginUrlInfo,tokenData, null, account, apkVersion, kpiInfo,null,hardSignedDate,tag_can);
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC HttpKpiLoginAsynchTask  1.2");
				}else{
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC HttpKpiLoginAsynchTask  2.1");
					traparamts = UrlHandleUtils.encryptString(loginUrlInfo,tokenData, null, account, apkVersion, kpiInfo,kpiPrivateKey,tag_can);
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC HttpKpiLoginAsynchTask  2.2");
				}
				mTraparams = traparamts;
				mLoginxmlrpcurl = loginUrlInfo.getUrlParam();
				setMethod(urlInfo.getM());
				sessionId = urlInfo.getS();
				return "1008";
					
			}
			
			@Override
			public PrivateKey getPrivateKey(KPIInfoBean kpiInfo) {
				LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.getPrivateKey]");
				try {
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC getPrivateKey  1");
					// Decodes the Base64 PKCS#8 RSA key stored on the card and keeps it in
					// kpiPrivateKey for the later encryptString calls. A missing key string or any
					// decoding failure gives null.
					if (kpiInfo.getPrivateKeyStr() == null) {
						return null;
					}
					byte[] keyBytes = org.apache.ws.commons.util.Base64.decode(kpiInfo
							.getPrivateKeyStr());
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					kpiPrivateKey = keyFactory.generatePrivate(keySpec);
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC getPrivateKey  2");
					return kpiPrivateKey;
				} catch (Exception e) {
				}
				return null;
			}
			
			@Override
			public void setTraparams(ResultInfoBean resultInfoBean) {
				LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.setTraparams]");
				// Builds the parameters for the follow-up request. The reply's message is signed
				// as transactionData, the session id s from the first login address is used as
				// state, and that address's version string fills the app-version slot.
				String apkVersion = loginUrlInfo.getVesrionString();
				URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(loginUrlInfo);
				try {
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC encryptStringArray  1");
					Object[] traparamts = UrlHandleUtils.encryptString(resultInfoBean,t, AndroidUtility.getAndroidId(mContext), apkVersion, kpiInfo,kpiPrivateKey,resultInfoBean.getMessage(),urlInfo.getS(),tag_can);
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC encryptStringArray  2");
					mTraparams = traparamts;
					mLoginxmlrpcurl = loginUrlInfo.getUrlParam();
					sessionId = urlInfo.getS();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		if (AndroidUtility.coninternet(activity)) {
			task.execute();
		}
	
		return "1009";
	}
	
	/**
	 * tag true looks the card up by its column0 title, false by its column1 serial. Either way the
	 * loaded bean goes to the KPI login above.
	 */
	private static String login(final String account, final Activity activity,final Handler mYesSafeHandler,final HandlerErrorImp mErrorHandler,String userNumber,boolean tag,CallBack callback,String code,ProgressDialog loadingDilog,int tag_can,int tag2) throws Exception{
		final SeedInfoBean jSONObjectTokenData;
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.login]");
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC login 1");
		if(tag){	
			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC login loadTokeData 1.1");
			 jSONObjectTokenData = loadTokeData(activity,userNumber);
			 LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC login loadTokeData 1.2");
		}else{
			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC login loadTokeData 2.1");
			 jSONObjectTokenData = loadSnTokeData(activity,userNumber);
			 LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC login loadTokeData 2.2");
		}
		return login(jSONObjectTokenData, account, activity, mYesSafeHandler, mErrorHandler, callback, code, loadingDilog, tag_can, tag2);
	}
	
	/**
	 * Signs the bytes with SHA256withRSA and returns the signature as Base64 text.
	 */
	public static String sign(byte[] data, PrivateKey privateKey) throws Exception
	{
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.sign]");
		Signature signature = Signature.getInstance("SHA256WithRSA");
		signature.initSign(privateKey);
		signature.update(data);

		byte[] signedBytes = signature.sign();
		return org.apache.ws.commons.util.Base64.encode(signedBytes);
	}
	
	/**
	 * Builds &transactionData=<data>&rawSignature=<sig>&cert=<certificate>, signing the UTF-8
	 * bytes of the transaction data. Null data throws NullPointerException. Values are appended as
	 * they are, without URL encoding.
	 */
	public static String getKPIURL(KPIInfoBean kpiInfo,String transactionData,PrivateKey privateKey) throws Exception{
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getKPIURL]");
		StringBuffer result = new StringBuffer();
		result.append("&transactionData="+transactionData);
		String rawSignature = sign(transactionData.getBytes("UTF-8"),privateKey);
		result.append("&rawSignature="+rawSignature);
		result.append("&cert="+kpiInfo.getPublicKeyStr());
		return result.toString();
	}
	
	/**
	 * Same layout with a signature supplied by the caller; a null signature appears as the text
	 * null.
	 */
	public static String getKPIURL(KPIInfoBean kpiInfo,String transactionData,String rawSignature) throws Exception{
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getKPIURL]");
		StringBuffer result = new StringBuffer();
		result.append("&transactionData="+transactionData);
		result.append("&rawSignature="+rawSignature);
		result.append("&cert="+kpiInfo.getPublicKeyStr());
		return result.toString();
	}
	
	/**
	 * Builds the KPI login payload o=<o> plus getKPIURL over the session id s, encrypts it with
	 * the card JSON and accountText, and returns [s, ciphertext, apkVersionName]. The payload is
	 * built when o is set or code is empty, but encryption needs both o and s, so otherwise the
	 * result is null. Example: o=login and s=abc give
	 * o=login&transactionData=abc&rawSignature=<Base64>&cert=<cert>.
	 */
	public static Object[] encryptString(UrlInfoBean mUrlInfoBean,String mTokeData,PublicKey mPublicKey,String accountText,String apkVersionName,KPIInfoBean mKPIInfoBean,PrivateKey kpiPrivateKey,int tag) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.encryptString]");
		URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(mUrlInfoBean);
		String kpiURL = "";
		if (urlInfo.getO() != null || "".equals(urlInfo.getCode())) {
			StringBuffer mi = new StringBuffer();
			mi.append("o=" + urlInfo.getO());
			String temp = getKPIURL(mKPIInfoBean, urlInfo.getS(), kpiPrivateKey);
			mi.append(temp);
			kpiURL = mi.toString();
		}

		byte[] results = null;
		Object[] traparams = null;
		int keyIter = getKeyIter(mTokeData);
		if (urlInfo.getO() != null &&urlInfo.getS()!=null) {
			 results = YESsafeTokenSDK.encryptBySymmetric(kpiURL.getBytes("UTF-8"), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
			String encryptedURLStr = new String(Base64.encodeBase64(results), "UTF-8");
			traparams = new Object[] {urlInfo.getS(),encryptedURLStr,apkVersionName};
		}
		return traparams;
	}
	
	/**  
	* 签名的交互
	*/
	public static Object[] encryptString(UrlInfoBean mUrlInfoBean,String mTokeData,PublicKey mPublicKey,String accountText,String apkVersionName,KPIInfoBean mKPIInfoBean,PrivateKey kpiPrivateKey,String arxml_url,int tag) throws Exception {
		// With a supplied signature in arxml_url and no private key, the code value becomes the
		// transaction data and arxml_url goes in unchanged. With a private key, s is signed on the
		// device. When arxml_url is null, s is the transaction data and rawSignature carries the
		// text null.
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.encryptString]");
		int keyIter = getKeyIter(mTokeData);
		String kpiURL = "";
		Object[] traparams = null;
		if(arxml_url!=null){
			URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(mUrlInfoBean);
			if (urlInfo.getO() != null || "".equals(urlInfo.getCode())) {
				StringBuffer mi = new StringBuffer();
				mi.append("o=" + urlInfo.getO());
				String temp = "";
				if(kpiPrivateKey==null){
					 temp = getKPIURL(mKPIInfoBean, urlInfo.getCode(), arxml_url);
				}else{
					 temp = getKPIURL(mKPIInfoBean, urlInfo.getS(), kpiPrivateKey);
				}
				mi.append(temp);
				kpiURL = mi.toString();
			}

			byte[] results = null;
			if (urlInfo.getO() != null &&urlInfo.getS()!=null) {
				 results = YESsafeTokenSDK.encryptBySymmetric(kpiURL.getBytes("UTF-8"), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
				String encryptedURLStr = new String(Base64.encodeBase64(results), "UTF-8");
				traparams = new Object[] {urlInfo.getS(),encryptedURLStr,apkVersionName};
			}
		}else{
			URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(mUrlInfoBean);
			if (urlInfo.getO() != null || "".equals(urlInfo.getCode())) {
				StringBuffer mi = new StringBuffer();
				mi.append("o=" + urlInfo.getO());
				String temp = getKPIURL(mKPIInfoBean, urlInfo.getS(), arxml_url);
				mi.append(temp);
				kpiURL = mi.toString();
			}

			byte[] results = null;
			if (urlInfo.getO() != null &&urlInfo.getS()!=null) {
				 results = YESsafeTokenSDK.encryptBySymmetric(kpiURL.getBytes("UTF-8"), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
				String encryptedURLStr = new String(Base64.encodeBase64(results), "UTF-8");
				traparams = new Object[] {urlInfo.getS(),encryptedURLStr,apkVersionName};
			}
		}
		return traparams;
	}

	/**
	 * Builds the follow-up payload: arxml_url, which is the reply message in setTraparams, is
	 * signed as transactionData, and state fills the first element of [state, ciphertext,
	 * apkVersionName]. Returns null when o or state is missing.
	 */
	public static Object[] encryptString(ResultInfoBean mResutlInfoBean,String mTokeData,String accountText,String apkVersionName,KPIInfoBean mKPIInfoBean,PrivateKey kpiPrivateKey,String arxml_url,String state,int tag) throws Exception{
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.encryptString]");
		String kpiURL = "";
		if (mResutlInfoBean.getO() != null || "".equals(mResutlInfoBean.getCode())) {
			StringBuffer mi = new StringBuffer();
			mi.append("o=" + mResutlInfoBean.getO());
			String temp = getKPIURL(mKPIInfoBean, arxml_url, kpiPrivateKey);
			mi.append(temp);
			kpiURL = mi.toString();
		}

		byte[] results = null;
		Object[] traparams = null;
		int keyIter = getKeyIter(mTokeData);
		 
		if (mResutlInfoBean.getO() != null &&state!=null) {
			 results = YESsafeTokenSDK.encryptBySymmetric(kpiURL.getBytes("UTF-8"), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
			String encryptedURLStr = new String(Base64.encodeBase64(results), "UTF-8");
			traparams = new Object[] {state,encryptedURLStr,apkVersionName};
		}
		return traparams;
	}
	
	/**
	 * Same payload as the ResultInfoBean encryptString, but the signed arxml_url is also returned
	 * as the first element, and a null arxml_url gives null.
	 */
	public static Object[] encryptStr(ResultInfoBean mResutlInfoBean,String mTokeData,String accountText,String apkVersionName,KPIInfoBean mKPIInfoBean,PrivateKey kpiPrivateKey,String arxml_url,int tag) throws Exception{
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.encryptStr]");
		String kpiURL = "";
		if (mResutlInfoBean.getO() != null || "".equals(mResutlInfoBean.getCode())) {
			StringBuffer mi = new StringBuffer();
			mi.append("o=" + mResutlInfoBean.getO());
			String temp = getKPIURL(mKPIInfoBean, arxml_url, kpiPrivateKey);
			mi.append(temp);
			kpiURL = mi.toString();
		}

		byte[] results = null;
		Object[] traparams = null;
		int keyIter = getKeyIter(mTokeData);
		if (mResutlInfoBean.getO() != null &&arxml_url!=null) {
			results = YESsafeTokenSDK.encryptBySymmetric(kpiURL.getBytes("UTF-8"), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
			String encryptedURLStr = new String(Base64.encodeBase64(results), "UTF-8");
			traparams = new Object[] {arxml_url,encryptedURLStr,apkVersionName};
		}
		return traparams;
	}

	/**
	 * Decrypts the first '|' part of a login string with the card. Three parts select this class's
	 * decryptBySymmetric, with accountText as the password and the card JSON as key source. Two
	 * parts select the SDK's decryptor with the card's iteration count, as in c|d. Any other count
	 * returns null, which the callers turn into a login URL is null error. Str is only logged.
	 */
	private static String loadInfo(Context mContext,Handler mYeSafeHandler, String Str,
			HandlerErrorImp mErrorHandler, String apkVersionName,String[] loginInfo,String mTokeData,String accountText,int tag) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.loadInfo]");
		AndroidUtility.writeLog("loginurls:", "[" + Str + "]");
		String decryptedUrl = null;
		int keyIter = getKeyIter(mTokeData);
		if(loginInfo.length==3){
			byte[] results = null;
			AndroidUtility.logError("decryptQRCode-loginurls:", Str);
			results = decryptBySymmetric(org.apache.ws.commons.util.Base64.decode(loginInfo[0]), mTokeData, accountText, tag, false);
			 decryptedUrl = new String(results, "UTF-8");
		}else if(loginInfo.length==2){
			byte[] results = null;
			AndroidUtility.logError("decryptQRCode-loginurls:", Str);
			results = YESsafeTokenSDK.decryptBySymmetric(org.apache.ws.commons.util.Base64.decode(loginInfo[0]), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
			 decryptedUrl = new String(results, "UTF-8");
		}else{
			return null;
		}
		return decryptedUrl;
	}


    /**
     * Decrypts data with AES (any algorithm type other than 1) or SM4 (algorithm type 1).
     *
     * @param data
     *      前面获取的encryptData
     * @param keyIter
     *      JSON holding column1 and the key iteration count
     * @param column1
     *      key used for the derivation
     * @param algorithmType
     * @param needCheckRoot
     * @return
     * @throws Exception
     */
    public static byte[] decryptBySymmetric(byte[] data,String keyIter,String column1,int algorithmType,boolean needCheckRoot) throws Exception {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decryptBySymmetric]");
        // With needCheckRoot set, a rooted device gets null instead of plain text.
        if (needCheckRoot && Utility.getRootAuth()) return null;
        if (algorithmType != 1) {
            // keyIter is card JSON: its column1 value is the salt and its keyIter the PBKDF2 round
            // count, while the column1 argument is the password.
            HashMap<String, Object> mapData = new JSONDeserializer<HashMap<String, Object>>().deserialize(keyIter);
            if (column1 == null) {
                ErrorInfo errorInfo2 = new ErrorInfo("key is null", "decryptBySymmetric", 100001);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
            String column1Str = Utility.getString(mapData, "column1");
            if (column1Str == null) {
                ErrorInfo errorInfo2 = new ErrorInfo("column1: is null", "decryptBySymmetric", 100001);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
            AES256Concrete aes = new AES256Concrete();
            // getKeyIter parses the same JSON and falls back to the default count when keyIter is
            // absent or not numeric.
            int keyIterValue = getKeyIter(keyIter);
            try {
                byte[] encryptedPassword = aes.getEncryptedPassword(column1, column1Str.getBytes(CHARSET_NAME), keyIterValue);
                byte[] res = AES256Concrete.decode(data, encryptedPassword);
                return res;
            } catch (Exception e) {
                // Cipher errors are rethrown as a serialized ErrorInfo with code 100002, matching
                // the 100001 checks above, so every failure message here is JSON.
                ErrorInfo errorInfo2 = new ErrorInfo(e.getMessage(), "decryptBySymmetric-aes.decode", 100002);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
        } else {
            HashMap<String, Object> mapData = new JSONDeserializer<HashMap<String, Object>>().deserialize(keyIter);
            if (column1 == null) {
                ErrorInfo errorInfo2 = new ErrorInfo("key is null", "decryptBySymmetric", 100001);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
            String column1Str = Utility.getString(mapData, "column1");
            if (column1Str == null) {
                ErrorInfo errorInfo2 = new ErrorInfo("column1: is null", "decryptBySymmetric", 100001);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
            try {
                // In the SM4 branch the key comes from the column1 argument and the stored column1
                // value, with no iteration count involved.
                byte[] cipherKey = SM4Utils.getCipherKey(column1, column1Str);
                byte[] res = SM4Utils.decryptSm4EcbNoPadding(cipherKey, data);
                return res;
            } catch (Exception e) {
                ErrorInfo errorInfo2 = new ErrorInfo(e.getMessage(), "decryptBySymmetric-sm4.decode", 100002);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
        }
    }


	/**
	 * 根据步骤获取SdkCardInfo
	 * @param context
	 * @param tokenTitle Cards表的column0
	 * @return
	 * @throws Exception
	 */
    public static SeedInfoBean loadTokeData(Context context, String tokenTitle)
			throws Exception {
        // Reads one card by column0 into a SeedInfoBean. Columns are taken by position from select
        // *, so indexes 1, 4, 5, 19 and 20 depend on the table's column order. When several rows
        // match, the last one wins; when none match, no setter runs on the new bean.
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.loadTokeData]");
		String sql = "select * from Cards where column0=?";
		Cursor cursor = null;
		SqlcipherDBOp sqlcipherDBOp = null;
		SeedInfoBean seedInfo = new SeedInfoBean();
		try {
			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPC login loadTokeData seedInfo 1 ");
			// Without the login password the login screen is started, but the query still runs in
			// this call.
			if(TextLoginActivity.mSysPwd == null){
				ActivityUtils.startLogin(context);
			}
			sqlcipherDBOp = SqlcipherDBOp.getInstance(context);
			sqlcipherDBOp.mSecret = TextLoginActivity.mSysPwd;
			cursor = sqlcipherDBOp.query(sql, new String[] { tokenTitle });
			while (cursor.moveToNext()) {
				String tempTokenCardInfo = cursor.getString(1);
				// Only card info starting with '{' is parsed as JSON; any other text leaves the
				// card info unset.
				if (tempTokenCardInfo != null && tempTokenCardInfo.startsWith("{")) {
					TokenCardInfoBean tokenCardInfo = new JSONDeserializer<TokenCardInfoBean>().deserialize(tempTokenCardInfo,TokenCardInfoBean.class);
					seedInfo.setTokenCardInfo(tokenCardInfo);
				}

				FileBean fileBean = new FileBean();
				fileBean.setColumn4(cursor.getString(4));
				seedInfo.setToken(fileBean);
				// A card counts as KPI only when position 5 holds exactly kpi.
				seedInfo.setKpiCard("kpi".equals(cursor.getString(5)));

				KPIInfoBean kpiInfo = new KPIInfoBean();
				kpiInfo.setPrivateKeyStr(cursor.getString(19));
				kpiInfo.setPublicKeyStr(cursor.getString(20));
				// The token type is read from column2 by name, while the other fields use
				// positions.
				kpiInfo.setTokenType(cursor.getString(cursor.getColumnIndexOrThrow("column2")));
				seedInfo.setKpiInfo(kpiInfo);

				seedInfo.setTitle(cursor.getString(0));

			}
			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPC login loadTokeData seedInfo 2 ");
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqlcipherDBOp != null) {
				sqlcipherDBOp.close();
			}
		}
		return seedInfo;
	}



	/**
	 * Reads the card whose column1 equals sn and decrypts its seed bundle. A SIGN entry in the
	 * bundle marks a KPI card, and its prikey and cert fill the KPI info. The iteration count
	 * comes from the card-info JSON in column6, with 27692 as the default. The type is read from
	 * column5, unlike loadTokeData, which uses column2.
	 */
	public static SeedInfoBean loadSnTokeData(Context context,String sn)
			throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.loadSnTokeData]");
		String sql = "select * from Cards where  column1=?";
		Cursor cursor = null;
		SqlcipherDBOp sqlcipherDBOp = null;
		SeedInfoBean seedInfo = new SeedInfoBean();
		try {
			if(TextLoginActivity.mSysPwd == null){
				ActivityUtils.startLogin(context);
			}
			sqlcipherDBOp = SqlcipherDBOp.getInstance(context);
			sqlcipherDBOp.mSecret = TextLoginActivity.mSysPwd;
			// String.valueOf binds a null sn as the text null.
			cursor = sqlcipherDBOp.query(sql, new String[] { String.valueOf(sn) });
			while (cursor.moveToNext()) {
				String tempTokenCardInfo = cursor.getString(cursor.getColumnIndexOrThrow("column6"));
				String keyIterStr = "27692";
				AES256Concrete aesConcrete = new AES256Concrete();
				FileBean fileBean = new FileBean();
				String keyIter = "27692";
				if (tempTokenCardInfo != null && tempTokenCardInfo.startsWith("{")) {
					TokenCardInfoBean tokenCardInfo = new JSONDeserializer<TokenCardInfoBean>().deserialize(tempTokenCardInfo,TokenCardInfoBean.class);
					seedInfo.setTokenCardInfo(tokenCardInfo);
					keyIter = tokenCardInfo.getKeyIter()==null?keyIterStr:tokenCardInfo.getKeyIter();
					fileBean.setKeyIter(keyIter);
				}else{
					fileBean.setKeyIter(keyIter);
				}
				fileBean.setColumn1(cursor.getString(cursor.getColumnIndexOrThrow("column1")));
				fileBean.setColumn4(cursor.getString(cursor.getColumnIndexOrThrow("column4")));
				fileBean.setColumn5(cursor.getString(cursor.getColumnIndexOrThrow("column5")));
				fileBean.setColumn6(cursor.getString(cursor.getColumnIndexOrThrow("column6")));
				seedInfo.setToken(fileBean);
				String column4Value = "" + cursor.getString(cursor.getColumnIndex("column4"));

				KPIInfoBean kpiInfo = new KPIInfoBean();
				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils loadSnTokeData1");
				byte[] bytes = null;
				// Derived keys are cached in Global.map under the encrypted seed text, so repeated
				// scans of a card skip the PBKDF2 derivation.
				if (Global.map.get(column4Value) != null){
					//取KEY
					bytes = cn.wind.smjce.util.encoders.Base64.decode(Global.map.get(column4Value).toString());
				}else{
					bytes = getKey(context,fileBean.getKeyIter());
					Global.map.put(column4Value,new String(cn.wind.smjce.util.encoders.Base64.encode(bytes)));
				}
				// The seed bundle is Base64 text encrypted with AES-256. A wrong key makes the
				// decode or the JSON parse below throw, and the exception leaves this method.
				byte[] sourceData = AES256Concrete.decode(cn.wind.smjce.util.encoders.Base64.decode(column4Value), bytes);
				//解密结果
				String obj = new String(sourceData);
				boolean kpiCard = false ;
				// The decrypted bundle must be JSON; otherwise JSONException leaves the method
				// with the cursor and database closed in finally.
				JSONObject jsonObject = new JSONObject(obj);
				if (jsonObject.has("SIGN")) {
					kpiCard = true;
					JSONObject objSign = jsonObject.getJSONObject("SIGN");
					if (objSign.has("prikey")) {
						kpiInfo.setPrivateKeyStr(objSign.getString("prikey"));
						kpiInfo.setPublicKeyStr(objSign.getString("cert"));
					}
				}
				kpiInfo.setTokenType(cursor.getString(cursor.getColumnIndexOrThrow("column5")));
				LogUtils.loge("===lg===SeedInfoBean", kpiInfo.getTokenType());
				seedInfo.setKpiCard(kpiCard);
				seedInfo.setKpiInfo(kpiInfo);
				seedInfo.setTitle(cursor.getString(0));
				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils loadSnTokeData2");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqlcipherDBOp != null) {
				sqlcipherDBOp.close();
			}
		}
		return seedInfo;
	}

	/**
	 * Derives the card-encryption key. The stored PASSWORD_ENCYPYT is decrypted with the Android
	 * ID, and PBKDF2WithHmacSHA1 then runs over it with the Android ID as salt: 27692 rounds for
	 * an empty keyIterStr, the parsed value otherwise. A missing Android ID shows a toast and
	 * returns null. A password that fails to decrypt becomes empty and derivation continues, and a
	 * null or non-numeric keyIterStr leaves the result null.
	 */
	public static byte[] getKey(Context context,String keyIterStr){
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.getKey]");
		AES256Concrete aesConcrete = new AES256Concrete();
        context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        String encyptpasswd = BaseActivity.PASSWORD_ENCYPYT;
        String identCode = null;
        try {
                //获取android id
                identCode = AndroidUtility.getAndroidId(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "Android ID Error", Toast.LENGTH_LONG).show();
            }
        }
        if(identCode == null) return null;
        String passwd = "";
        try {
            //解密password
            passwd = new String(AES256Concrete.decode(cn.wind.smjce.util.encoders.Base64.decode(encyptpasswd), identCode.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        try {
            if("".equals(keyIterStr)){
				bytes = aesConcrete.getEncryptedPassword(passwd, identCode.getBytes(),
						"PBKDF2WithHmacSHA1", 27692);
			}else{
				//派生密钥
				int keyIter = Integer.parseInt(keyIterStr);
				bytes = aesConcrete.getEncryptedPassword(passwd, identCode.getBytes(),
						"PBKDF2WithHmacSHA1", keyIter);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
	}

    
    /**
     * 隐藏ProgressDialog
     *
     */
    public static void hiddleProgressDialog(ProgressDialog proDialog) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.hiddleProgressDialog]");
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
    }


    /**
     * Unpacks a DealBean into the private kpiDeal by position: the bean's userid fills
     * deviceToken, needLoadSeed fills isLoopUI, and the function value fills the androidId
     * parameter.
     */
    public static void kpiDeal(DealBean dealBean,CallBack callBack,int callbackPackage,boolean needLoadSeed) throws Exception {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.kpiDeal]");
        kpiDeal(dealBean.getActivity(), dealBean.getTokenBean(), dealBean.getUrl(), dealBean.getHandler(),
                dealBean.getHandlerErrorImp(), dealBean.getPd(), dealBean.getSn(), dealBean.getUserid(),
                dealBean.getKpiInfo(),callBack,needLoadSeed, dealBean.getFunction(), dealBean.getAlgorithmType(),dealBean.getOtpType());
    }


	/**
	 * kpi方式登录
	 */
	private static void kpiDeal(final Activity context, FileBean fileBean, String url,
			final Handler handler, final HandlerErrorImp handlerErrorImp,
			final ProgressDialog pd, final String sn, String deviceToken,
			KPIInfoBean kpiInfo, CallBack callBack, final boolean isLoopUI, String androidId, final int algorithmType, final int otpType) {
		// Starts a KPI login for a scanned code containing '|'. The code must parse and carry a
		// version of at least 2.0; an empty or lower version reports 100017 and dismisses the
		// dialog. A code without a version returns with no message while the dialog stays up. When
		// no callback is given, a default one forwards a dual-channel result to the easy-login
		// fragment or opens the transaction confirmation screen.
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.kpiDeal]");
		try {
			AndroidUtility.getAndroidId(context);
			// The serial is written into the caller's FileBean before serialization, so the
			// caller's object changes as well.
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
							// Only a non-empty traParams with a card is forwarded. The broadcast
							// carries the card's seed, iteration count and Global.action_user,
							// with type 0.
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
			        		// The confirmation screen receives an operation bean of empty strings,
			        		// with all request details passed as separate arguments.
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

						// The scanned text is split on '|', and loadInfo picks the cipher by the
						// number of parts, with mrapInfo as the card JSON and PassWord as the
						// account text.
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
			            mTokenString = mrapInfo;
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
						// Parameters are built for type 61, for an unknown type, or for type 60
						// with a loaded private key. && binds tighter than ||, so the key is
						// required only for 60, and any other type returns null.
						if("61".equals(tokenType) || tokenType == null || kpiPrivateKey != null && "60".equals(tokenType)) {
							if(tokenType == null) {
								tokenType = kpiInfo.getTokenType();
							}
			            	Object[] param;
							if("61".equals(tokenType)) {
				            	// The hardware signature is read from the context as a
				            	// TokenFragmentActivity, so this branch expects that activity
				            	// type.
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
						// Decodes the stored RSA key the same way as in login, but without a
						// separate null check; any failure returns null.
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
						// Reads mLoginUrlInfo and mTokenString set by decryptURL, so it has to
						// follow decryptURL on the same task. The parameters are rebuilt from the
						// stored login address, with the Android ID as accountText and that
						// address's version in the app-version slot.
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
	            // Nothing is sent without a network, and no message is shown in that case.
	            if (AndroidUtility.coninternet(context)) {
	            	httpKpiLoginAsynchTask.execute();
	            }
			} else {
            	showQRcodeError(context, pd);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Any failure while preparing, including a null url or card, ends in the QR error.
			showQRcodeError(context, pd);
		
		}
	
	}
	
	/**
	 * Dismisses any progress dialog that is showing, then shows the generic RQ_FORMATTER_ERROR
	 * alert with a single OK button.
	 */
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
	
	/**
	 * Same as above with a message chosen by the caller, used for the certificate error in easy
	 * login.
	 */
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
			// download runs before the dialog is dismissed; a false result shows the
			// download-failure message.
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
				// Fixes the target directory to the app's files directory before either download
				// helper reads FileUtils.SDPATH.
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



	/**
	 * Checks for root by starting su and asking it to exit; an exit value of 0 means true. A
	 * missing su binary throws IOException and gives false, and an interrupt restores the thread's
	 * flag and gives false. The method is synchronized on the class, so concurrent checks run one
	 * after another, each waiting for its su process to end.
	 */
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
        // Decrypts the first '|' part of pass, which is Base64, with a key built from deviceId.
        // Text containing 10061 anywhere uses SM4 with deviceId as both inputs. Other text uses
        // AES-256 with deviceId as password and salt over the default iteration count. Example:
        // <cipher>|10061 takes the SM4 branch.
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
        // Works like getKey(Context, String), but the password is the Base64 deviceId argument
        // decrypted with the Android ID. A null keyIter selects the default iteration count.
        // Failures leave the result null or derive it from an empty password.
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
	
	/**
	 * Reads keyIter from card JSON: {"keyIter":"1000"} gives 1000. Null input, bad JSON, or a
	 * missing or non-numeric keyIter all give the default count.
	 */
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
