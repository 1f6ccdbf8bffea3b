package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.KPIInfoBean;
import com.galtenex.plus.model.bean.ResultInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.URLResultInfoBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.push.HandleRPCActivity;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

import app.strings.NativeHelper;

/**
 * Builds and encrypts the request parameters for token login and signing. Every encryptString and
 * encryptStr variant returns null when nothing can be encrypted, so callers must check the result
 * for null.
 */
public class UrlHandleUtils {
	
	/**
	 * The login task reports its results through these methods. When login is given no callback,
	 * it installs one that only logs.
	 */
	public interface CallBack{
		public void onDualTranslate(FileBean b, String syn, String data, String dt, String syn1, String dt1, int re, String data1, int re1);
		public void onDualChannel(FileBean b, String serial, int keyType, String dt);
		public void onChallenge(String challenge, String serial, int keyType);
		public void onLogin(String result, int keyType);
		public void onSign(String vd, String vu, String vp, String arxml_url, int tag, String result);
	}
	
	/**
	 * Returns null without starting anything when the seed has no token, and "1009" otherwise.
	 * "1009" is also returned when there is no network connection and the task never runs, so it
	 * does not mean a request was sent.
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
		// The token is serialized without class metadata and read back as a FileBean in
		// decryptURL, so both ends must agree on its shape.
		String tokenData = jSONSerializer.exclude("*.class").deepSerialize(fileInfoBean);
		// A null callback is replaced so the task always receives a non-null one.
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

			UrlInfoBean loginUrlInfo;
			String t;
			
			@Override
			public String decryptURL(Context mContext, Handler mYeSafeHandler,
					String urls, HandlerErrorImp mErrorHandler,
					String apkVersionName,String tokenData,String account)
					throws Exception {
				LogUtils.loge(NativeHelper.getString(1324), "[UrlHandleUtils.decryptURL]");
				LogUtils.loge("===lg===loginurls", urls);
				// The string is split on a literal '|', and the segment count picks the decryption
				// in loadInfo. "a|b" (2 segments) and "a|b|c" (3 segments) are decrypted. A single
				// segment yields null, which surfaces below as "login url is null".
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
				loginUrlInfo = UrlHandleUtils.getUrlInfo(privateKeyStr);
				if (loginUrlInfo == null) {
					throw new RuntimeException("login url is null");
				}
				final URLResultInfoBean urlInfo = UrlHandleUtils.getUrlInfo(loginUrlInfo);
				// The type from the URL wins, and the KPI info type is only a fallback.
				tokenType = urlInfo.getType();
				if (tokenType == null) {
					tokenType = kpiInfo.getTokenType();
				}
				// mContext must be an Activity, or this cast throws. For type "61" with method
				// "login" outside HandleRPCActivity, no request parameters are built. A broadcast
				// is posted after 100 ms and needPkiConnectFirstFlag is returned instead.
				if ("61".equals(tokenType) && "login".equals(urlInfo.getM()) && !((Activity) mContext instanceof HandleRPCActivity)) {
					mYeSafeHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.getString(1729), "[UrlHandleUtils.run]");
							Intent intent = new Intent("com.galtenex.easy.hard_pki_login");
							intent.putExtra("action", "login");
							intent.putExtra("sn", sn);
							
							// An empty or null code falls back to the session value S.
							String code=urlInfo.getCode();
							if("".equals(code)||code==null)
								code=urlInfo.getS();
							intent.putExtra("code", code);
							((Activity) mContext).sendBroadcast(intent);
						}
					}, 100);
					return needPkiConnectFirstFlag;
				}
				// Work continues only for type "61", for type "60" with a loaded private key, or
				// when neither source gives a type. Any other case returns null with no request
				// parameters set.
				if (tokenType != null && !"61".equals(tokenType)) {
					if (kpiPrivateKey == null || !"60".equals(tokenType)) {
						return null;
					}
				}
				Object[] traparamts;
				String hardSignedDate = null;
				// Type "61" uses the hardware-signed data held by the hosting activity. In any
				// other activity it stays null, and encryptString takes the branch that passes no
				// signature.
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
				// The parameters, URL, method and session make up the request, and "1008" reports
				// that they were set.
				mTraparams = traparamts;
				mLoginxmlrpcurl = loginUrlInfo.getUrlParam();
				setMethod(urlInfo.getM());
				sessionId = urlInfo.getS();
				return "1008";
					
			}
			
			// Decodes the Base64 PKCS#8 RSA key and caches it in kpiPrivateKey, which decryptURL
			// needs for type "60". Any failure, including a malformed key, returns null without
			// logging.
			@Override
			public PrivateKey getPrivateKey(KPIInfoBean kpiInfo) {
				LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.getPrivateKey]");
				try {
					LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","HandleRPC getPrivateKey  1");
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
			
			// Rebuilds the request from a server result, signing the result message and using
			// session S as the state. On failure the exception is only printed, and the earlier
			// mTraparams stay in place.
			@Override
			public void setTraparams(ResultInfoBean resultInfoBean) {
				LogUtils.loge("HttpKpiLoginAsync", "[UrlHandleUtils.setTraparams]");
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
	 * tag chooses loadTokeData (true) or loadSnTokeData (false) for userNumber. Everything else is
	 * delegated.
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
	 * Returns a SHA256withRSA signature over the raw bytes, Base64-encoded.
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
	 * Produces "&transactionData=<data>&rawSignature=<sig>&cert=<public key>", signing the UTF-8
	 * bytes of transactionData. Values are concatenated as they are, with no URL encoding.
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
	 * Uses the same layout, but with a signature supplied by the caller instead of computed here.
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
	 * Signs session S with the KPI key, then encrypts the query with the token's AES256 key and
	 * key iteration. For example, O "x" and S "s1" give
	 * "o=x&transactionData=s1&rawSignature=...&cert=...". The query is built when O is set or code
	 * is empty, but it is encrypted only when both O and S are non-null. The result is {S, Base64
	 * ciphertext, apkVersionName}.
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
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.encryptString]");
		int keyIter = getKeyIter(mTokeData);
		String kpiURL = "";
		Object[] traparams = null;
		// With arxml_url set and no private key, code is sent as the transaction data and
		// arxml_url as a ready-made signature. With a key, S is signed here instead. When
		// arxml_url is null, S is sent without a computed signature.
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
	 * Signs arxml_url as the transaction data. Encryption happens only when O and state are both
	 * non-null, and state leads the returned array.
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
	 * Works like the ResultInfoBean encryptString, except that arxml_url is both the signed data
	 * and the first array element. A null arxml_url gives null.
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
	 * Str is only logged, and only loginInfo[0] is decrypted. The plaintext is returned, or null
	 * when the segment count is neither 2 nor 3.
	 */
	private static String loadInfo(Context mContext,Handler mYeSafeHandler, String Str,
			HandlerErrorImp mErrorHandler, String apkVersionName,String[] loginInfo,String mTokeData,String accountText,int tag) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.loadInfo]");
		AndroidUtility.writeLog("loginurls:", "[" + Str + "]");
		String encryptedurl = null;
		int keyIter = getKeyIter(mTokeData);
		// Three segments go through the unqualified decryptBySymmetric, which takes no key
		// iteration. Two segments use the SDK with keyIter and AES256.
		if(loginInfo.length==3){
			byte[] results = null;
			AndroidUtility.logError("decryptQRCode-loginurls:", Str);
			results = decryptBySymmetric(org.apache.ws.commons.util.Base64.decode(loginInfo[0]), mTokeData, accountText, tag, false);
			 encryptedurl = new String(results, "UTF-8");
		}else if(loginInfo.length==2){
			byte[] results = null;
			AndroidUtility.logError("decryptQRCode-loginurls:", Str);
			results = YESsafeTokenSDK.decryptBySymmetric(org.apache.ws.commons.util.Base64.decode(loginInfo[0]), mTokeData, accountText,keyIter, com.galtenex.plus.config.Constants.AES256, tag, false);
			 encryptedurl = new String(results, "UTF-8");
		}else{
			return null;
		}
		return encryptedurl;
	}

}
