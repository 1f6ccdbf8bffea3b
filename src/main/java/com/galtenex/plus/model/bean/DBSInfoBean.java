/*
 * Parses a URI-like string into token settings. The part before the first question mark gives a
 * title and serial. The query after it, split on & or |, fills the secrets, issuer, version, user
 * id and algorithms, and any other keys go into otherInfoMap. After the loop, the keys x, length,
 * expired and type in that map yield an OCRA suite string, an expiry and a type, while a second
 * constructor sets six fields directly and skips parsing.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.strings.NativeHelper;

public class DBSInfoBean {
	/**
	 * Three %s slots take the OTP hash name, digit length and time step; SHA256, 8 and 30 give
	 * OCRA-1:HOTP-SHA256-8:QA64-T30S.
	 */
	private static String ocrasuiteFromat = "OCRA-1:HOTP-%s-%s:QA64-T%sS";
	private String mTitle;
	private String msecret;
	private String msecret2;
	private String mversion;
	private String muserid;
	private String mSn;
	private String algorithm;
	private String otpAlg;
	private String x;
	private String length;
	private String type;
	private String expired;
	private String ocrasuite;
	private Map<String,String> otherInfoMap;
	public static final String TAG = "DBSInfoBean";
	
	{
		// Runs before either constructor body; the field-wise constructor leaves algorithm and
		// otpAlg as set here.
		mTitle="";
		msecret="";
		msecret2="";
		mversion="";
		muserid="";
		mSn="";
		expired = null;
		algorithm="";
		otpAlg="";
		
		otherInfoMap = null;
	}
	/**
	 * Null input, or input without a question mark, leaves every parsed field at the default and
	 * throws nothing. Exceptions come from a header with too few colon parts, a query pair with no
	 * equals sign, or a malformed percent sequence in issuer.
	 */
	public DBSInfoBean(String string) throws Exception{
		String defaultValue = NativeHelper.getString(767);
		mTitle=defaultValue;
		msecret=defaultValue;
		msecret2=defaultValue;
		mversion=defaultValue;
		muserid=defaultValue;
		mSn=defaultValue;
		algorithm=defaultValue;
		otpAlg=defaultValue;
		if(string!=null&&string.contains("?")){
			// Only the first two pieces are used; text after a second question mark is ignored.
			String[] handleString = string.split("\\?");
			if(handleString[0]!=null&&handleString[0].contains(":")){
				String[] userLastFormat = handleString[0].split(":");
				if(userLastFormat.length>2){
					// title from the last path segment, serial number after it
					mTitle = userLastFormat[1].substring((userLastFormat[1].lastIndexOf("/")==-1?0:userLastFormat[1].lastIndexOf("/")+1));
				
					mSn = userLastFormat[2];
				}else if(userLastFormat.length<2){
					// A header like abc: yields one part, because split drops trailing empty
					// strings, and is rejected.
					throw new Exception("format is error");
				}else{
					mTitle = userLastFormat[1].substring((userLastFormat[1].lastIndexOf("/")==-1?0:userLastFormat[1].lastIndexOf("/")+1));	
					mSn = mTitle;
				}
			}
			// 获取参数
			if(handleString.length>1&&handleString[1]!=null){
				handleString[1] = handleString[1].replace("|", "&");//处理连接字符串中|为&
				String[] keyValuePair = handleString[1].split("\\&");
				for (int i = 0; i < keyValuePair.length; i++) {
					String[] keyValue = this.getKeyValue(keyValuePair[i]);
					// key= splits to one element, so its value is padded with the default; in
					// k=a=b only a is kept as the value.
					if(keyValue.length==1){
						keyValue = new String[]{keyValue[0], defaultValue};
					}
					if("secret".equals(keyValue[0])){
						msecret = keyValue[1];
					}else if("secret2".equals(keyValue[0])){
						msecret2 = keyValue[1];
					}else if("issuer".equals(keyValue[0])){
						mTitle = keyValue[1];
						if(mTitle!=null&&!NativeHelper.getString(767).equals(mTitle)){
							mTitle = URLDecoder.decode(mTitle, "UTF-8");// keyValue[1]内容是URL编码的
						}
					}else if("version".equals(keyValue[0])){
						mversion = keyValue[1];
						if(mversion!=null&&!NativeHelper.getString(767).equals(mversion)){
							mversion = keyValue[1];
						}
					}else if("userid".equals(keyValue[0])){
						muserid = keyValue[1];
						if(muserid!=null&&!NativeHelper.getString(767).equals(muserid)){
							muserid = keyValue[1];
						}
						
					}else if("algorithm".equals(keyValue[0])){
						algorithm = keyValue[1];
						if(algorithm!=null&&!NativeHelper.getString(767).equals(algorithm)){
							algorithm = keyValue[1];
						}
						
					}
					else if("otpAlg".equals(keyValue[0])){
						// otpAlg= resolves to the default and is then replaced by SHA1, but an
						// absent otpAlg key keeps the default instead.
						otpAlg = keyValue[1];
						if(otpAlg!=null&&!NativeHelper.getString(767).equals(otpAlg)){
							otpAlg = keyValue[1];
						}else{
							otpAlg = "SHA1";
						}
						
					}
					else{
						if(otherInfoMap==null){
							otherInfoMap = new HashMap<String, String>();
						}
						keyValue = this.getKeyValue(keyValuePair[i]);
						
						if(keyValue.length>1){
							otherInfoMap.put(keyValue[0], keyValue[1]);
						}else{
							otherInfoMap.put(keyValue[0], NativeHelper.getString(767));
						}
					}
				}
			}
			// Runs after the loop, so algorithm, otpAlg, x and length are all known whatever their
			// order in the query.
			if(ocrasuite==null){
				// Without an x key no suite is built and ocrasuite stays null.
				if(otherInfoMap!=null&&otherInfoMap.containsKey("x")){
					String x = otherInfoMap.get("x");
					String length = otherInfoMap.get("length");
					if(x==null){
						ocrasuite = String.format(ocrasuiteFromat,"SHA1",6,"20");
						this.x = x;
					}else{
						this.x = x;
						// Example: otpAlg=SHA1&length=6&x=60 gives OCRA-1:HOTP-SHA1-6:QA64-T60S;
						// otpAlg is whatever the loop left, including the default when the key was
						// absent.
						ocrasuite = String.format(ocrasuiteFromat,otpAlg,length,x);
						
						this.length = length;
					}
					// For algorithm sm the suite is rebuilt from otpAlg, length and this.x, which
					// also replaces the SHA1 fallback when x is null.
					if("sm".equals(algorithm)){
						ocrasuite = String.format(ocrasuiteFromat,otpAlg,length,this.x);
					}
					
				}
			}
			if(expired==null){
				// expired is taken as given; when the map holds null for it, an epoch-millisecond
				// time one hundred years from now is used, followed by the default string.
				if(otherInfoMap!=null&&otherInfoMap.containsKey("expired")){
					 expired = otherInfoMap.get("expired");
					 if(expired==null){
						 Calendar ca = Calendar.getInstance();
						 ca.set(Calendar.YEAR, ca.get(Calendar.YEAR)+100);
						 expired=ca.getTimeInMillis()+NativeHelper.getString(767);
					 }
				}
			}
			if(type==null){
				if(otherInfoMap!=null&&otherInfoMap.containsKey("type")){
					 type = otherInfoMap.get("type");
				}
			}
			
		}
		
		
		
		
	}
	
	/**
	 * Assigns six fields without parsing; ocrasuite, expired, x, length, type and otherInfoMap
	 * stay null.
	 */
	public DBSInfoBean(String mTitle, String msecret, String msecret2, String version,
			String userid, String mSn) {
		super();
		this.mTitle = mTitle;
		this.msecret = msecret;
		this.msecret2 = msecret2;
		this.mversion = version;
		this.muserid = userid;
		this.mSn = mSn;
	}

	@Override
	public String toString() {
		LogUtils.loge(TAG,"[DBSInfoBean.toString]");
		return "DBSInfo [mTitle=" + mTitle + ", msecret=" + msecret
				+ ", msecret2=" + msecret2 + ", mversion=" + mversion
				+ ", muserid=" + muserid + ", mSn=" + mSn +", expired="+expired+", ocrasuite="+ocrasuite+", x="+x+", length="+length+", type="+type
				+ ", otherInfoMap=" + otherInfoMap + "]";
	}
	
	public String getOtpAlg() {
		LogUtils.loge(TAG,"[DBSInfoBean.getOtpAlg]");
		return otpAlg;
	}

	public void setOtpAlg(String otpAlg) {
		LogUtils.loge(TAG,"[DBSInfoBean.setOtpAlg]");
		this.otpAlg = otpAlg;
	}

	public String getAlgorithm() {
		LogUtils.loge(TAG,"[DBSInfoBean.getAlgorithm]");
		return algorithm;
	}


	public void setAlgorithm(String algorithm) {
		LogUtils.loge(TAG,"[DBSInfoBean.setAlgorithm]");
		this.algorithm = algorithm;
	}


	public String getX() {
		LogUtils.loge(TAG,"[DBSInfoBean.getX]");
		return x;
	}


	public void setX(String x) {
		LogUtils.loge(TAG,"[DBSInfoBean.setX]");
		this.x = x;
	}

	
	public String getLength() {
		LogUtils.loge(TAG,"[DBSInfoBean.getLength]");
		return length;
	}

	
	public void setLength(String length) {
		LogUtils.loge(TAG,"[DBSInfoBean.setLength]");
		this.length = length;
	}

	public String getType() {
		LogUtils.loge(TAG,"[DBSInfoBean.getType]");
		return type;
	}


	public void setType(String type) {
		LogUtils.loge(TAG,"[DBSInfoBean.setType]");
		this.type = type;
	}


	public String getmSn() {
		LogUtils.loge(TAG,"[DBSInfoBean.getmSn]");
		return mSn;
	}


	public void setmSn(String mSn) {
		LogUtils.loge(TAG,"[DBSInfoBean.setmSn]");
		this.mSn = mSn;
	}


	public String getTitle() {
		LogUtils.loge(TAG,"[DBSInfoBean.getTitle]");
		return mTitle;
	}


	public void setTitle(String title) {
		LogUtils.loge(TAG,"[DBSInfoBean.setTitle]");
		this.mTitle = title;
	}


	public String getmSecret() {
		LogUtils.loge(TAG,"[DBSInfoBean.getmSecret]");
		return msecret;
	}


	public void setmSecret(String mSecret) {
		LogUtils.loge(TAG,"[DBSInfoBean.setmSecret]");
		this.msecret = mSecret;
	}


	public String getmSecret2() {
		LogUtils.loge(TAG,"[DBSInfoBean.getmSecret2]");
		return msecret2;
	}


	public void setmSecret2(String mSecret2) {
		LogUtils.loge(TAG,"[DBSInfoBean.setmSecret2]");
		this.msecret2 = mSecret2;
	}


	public String getmVersion() {
		LogUtils.loge(TAG,"[DBSInfoBean.getmVersion]");
		return mversion;
	}


	public void setmVersion(String mVersion) {
		LogUtils.loge(TAG,"[DBSInfoBean.setmVersion]");
		this.mversion = mVersion;
	}


	public String getUserid() {
		LogUtils.loge(TAG,"[DBSInfoBean.getUserid]");
		return muserid;
	}


	public void setmUserid(String userid) {
		LogUtils.loge(TAG,"[DBSInfoBean.setmUserid]");
		this.muserid = userid;
	}


	/**
	 * Returns the live map, or null when the query had no unrecognised keys; the raw type means
	 * callers get no key or value checking.
	 */
	@SuppressWarnings("rawtypes")
	public Map getOtherInfoMap() {
		LogUtils.loge(TAG,"[DBSInfoBean.getOtherInfoMap]");
		return otherInfoMap;
	}


	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setOtherInfoMap(Map otherInfoMap) {
		LogUtils.loge(TAG,"[DBSInfoBean.setOtherInfoMap]");
		this.otherInfoMap = otherInfoMap;
	}


	/**
	 * Throws when there is no equals sign; otherwise it returns String.split on =, so a=b gives
	 * [a, b], a= gives [a] and =b gives [, b].
	 */
	public String[] getKeyValue(String string) throws Exception{
		LogUtils.loge(TAG,"[DBSInfoBean.getKeyValue]");
		if(!string.contains("=")){
			throw new Exception("formate is error");
		}
		return string.split("=");
	}


	public String getExpired() {
		LogUtils.loge(TAG,"[DBSInfoBean.getExpired]");
		return expired;
	}
	
	/**
	 * Null unless the parsed query had an x key.
	 */
	public String getOcrasuite() {
		LogUtils.loge(TAG,"[DBSInfoBean.getOcrasuite]");
		return ocrasuite;
	}
	
	
}
