/*
 * Turns a FileBean into ContentValues for a database row by copying its column fields, appending a
 * suffix to several of them, and embedding a user photo and a card image read from files named in
 * the bean's JSON. When the global hardware-PKI flag is set, it clears the flag and imports a
 * certificate into the hardware security module. It takes the certificate body from the bean,
 * strips PEM lines and base64-decodes it before the import. Most errors are printed and swallowed,
 * so callers get the values put so far.
 */
package com.galtenex.plus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.rt.BASE64Decoder;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class ContentValuesMain {

	public static final String TAG = "ContentValuesMain";
	/**
	 * what code sent when column8 holds an expiry time that has already passed.
	 */
	public static final int showExpiring = 12;

	public static ContentValues dealContentValues(FileBean fb, String path, Handler mHandler, Context mContext) {
		// Text from NativeHelper.a(711), appended to several columns and to the path and name
		// arguments below.
		String suffix = NativeHelper.a(711);
		LogUtils.loge(TAG, "[ContentValuesMain.dealContentValues]");
		ContentValues value = new ContentValues();
		try {
			value.put("column1", fb.getColumn1());
			value.put("column2", fb.getColumn2());
			value.put("column3", fb.getColumn3());
			value.put("column4", fb.getColumn4()+suffix);
			value.put("column5", fb.getColumn5()+suffix);
			value.put("column6", fb.getColumn6()+suffix);
			value.put("column7", fb.getColumn7()+suffix);
			value.put("column8", fb.getColumn8());
			// column9 is set to the fixed string "1" whatever the bean holds.
			value.put("column9", "1");

			// Both image helpers get column5 plus suffix; only a value starting with "{" is
			// treated as JSON, otherwise they return null and the column is stored as SQL NULL.
			byte[] userphotobyte = delUserphotobyte(fb, fb.getColumn5() +suffix);
			if(userphotobyte == null){
				value.putNull("column16");
			}else{
				value.put("column16", userphotobyte);
			}
			byte[] cardpicbyte = delCardpicbyte(fb, fb.getColumn5() +suffix);
			if(cardpicbyte == null){
				value.putNull("column17");
			}else{
				value.put("column17", cardpicbyte);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//如果是硬安全模块,手动导入证书
		if(Global.IS_HARD_PKI){
			// The flag is cleared before the import runs, so one setting triggers only one import,
			// even if that import fails.
			Global.IS_HARD_PKI = false;//重置为初始状态
			LogUtils.loge("===lg===", "hardpki");
			String colum7 = fb.getColumn6()+suffix;
			// If column6 plus suffix is a JSON object, the certificate is its certBody field;
			// otherwise the text itself is taken as the certificate.
			if(colum7!=null && colum7.startsWith("{")){
				TokenCardInfoBean tokenCardInfo = new JSONDeserializer<TokenCardInfoBean>().deserialize(colum7, TokenCardInfoBean.class);
				colum7 = tokenCardInfo.getCertBody();
			}
			// Replaces PEM armor lines such as "-----BEGIN CERTIFICATE-----" and their trailing
			// newlines with suffix before base64 decoding.
			String certBody = colum7.replaceAll("-----[A-Z ]+-----[\n]*", suffix);
			try {
				BASE64Decoder decoder = new BASE64Decoder();
                byte[] certBuf = decoder.decodeBuffer(certBody);
                SOF_K5AppLib instance = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
                int num = instance.SOF_ImportCertificate(fb.getColumn1()+suffix, 1, certBuf, certBuf.length);
                // Disconnects only after a return of 0; any other result leaves the device
                // connection as it is.
                if(num == 0) {
                	SOF_K5DeviceLib.SOF_Disconnect();
                }
                
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		
		
		return value;
	}

	/**
	 * 从json文档中读出key和values，以map形式放在内存中，返回map
	 */
	private static Map<String, String> readCompanyJson(String json) {
		// Flattens only the top level: each key maps to its value as a string, with nested objects
		// kept as JSON text. Invalid JSON is printed and yields what was read so far, usually an
		// empty map.
		LogUtils.loge(TAG, "[ContentValuesMain.readCompanyJson]");
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator<String> it = jsonObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = jsonObj.getString(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/***
	 * 从json map中查找包含image图片的那一行,然后从这一行json中查找value
	 */
	private static String findTypeforFrontBgImag(Map<String, String> map) {
		LogUtils.loge(TAG, "[ContentValuesMain.findTypeforFrontBgImag]");
		// HashMap order is unspecified, so when several entries match, any of them may win; an
		// entry that is not a JSON object, or that lacks the wanted field, is printed and skipped.
		for (String key : map.keySet()) {
			String value = ((String) map.get(key)).toString();
			JSONObject json;
			try {
				json = new JSONObject(value);
				// Two layouts are accepted: a numeric type 3 gives "img", and the string type
				// "FRONT_BG_IMAGE" gives "value". For example, {"type":3,"img":"bg.png"} returns
				// "bg.png".
				if(json.has("type")) {
					Object type = json.get("type");
					if(type instanceof Integer){
						if(json.getInt("type") == 3) {
							return json.getString("img");
						}
					}
					if(type instanceof String){
						if(json.getString("type").equals("FRONT_BG_IMAGE")) {
							return json.getString("value");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no match the result is an empty string, so the caller builds a path that ends at
		// the folder.
		return "";
	}

	/**
	 * Reads the card background file named in the JSON in path, from the folder under SDPATH, into
	 * a buffer sized to the file. Returns null when path is not JSON, the file is missing, or
	 * reading fails; fb is not read.
	 */
	private static byte[] delCardpicbyte(FileBean fb, String path) throws IOException {
		LogUtils.loge(TAG, "[ContentValuesMain.delCardpicbyte]");
		byte[] buffer = null;
		FileInputStream fis = null;
		if(path.startsWith("{")){
			Map<String, String> map = readCompanyJson(path);
			String value = findTypeforFrontBgImag(map);
			File file = new File(FileUtils.SDPATH + "/yessafeID/"+ value);
			if(file.exists() && file.isFile()) {
				buffer = new byte[(int) file.length()];
				try {
					fis = new FileInputStream(file);
					fis.read(buffer);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}finally {
					if(fis!=null){
						fis.close();
					}
				}
			}
		}
		return buffer;
	}

	/**
	 * Works like delCardpicbyte, but the file name comes from the bean's column3; path only
	 * decides, by starting with "{", whether to look for a file at all.
	 */
	private static byte[] delUserphotobyte(FileBean fb, String path) throws IOException {
		LogUtils.loge(TAG, "[ContentValuesMain.delUserphotobyte]");
		FileInputStream fis = null;
		byte[] buffer = null;
		if(path.startsWith("{")){
			File file = new File(FileUtils.SDPATH + "/yessafeID/"+ fb.getColumn3());
			if(file.exists() && file.isFile()) {
				buffer = new byte[(int) file.length()];

				try {
					fis = new FileInputStream(file);
					fis.read(buffer);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}finally {
					if(fis!=null){
						fis.close();
					}
				}
			}
		}
		return buffer;
	}

	/***
	 *  判断过期时间是否过期
	 */
	private static String delExpiredtime(FileBean fb, Handler mHandler) {
		LogUtils.loge(TAG, "[ContentValuesMain.delExpiredtime]");
		String Expired_time = fb.getColumn8();
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		// column8 is read as epoch milliseconds, and a non-numeric value throws
		// NumberFormatException to the caller. For example, "1000" is before now, so showExpiring
		// is sent after 100 ms; a null value sends nothing.
		if(Expired_time != null && Long.parseLong(Expired_time) < currentTime) {
			AndroidUtility.sendMessageDelayed(mHandler,showExpiring, 100L);
		}
		return Expired_time;
	}

}
