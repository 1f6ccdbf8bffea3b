package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import com.galtenex.plus.model.bean.DBSInfoBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base32;
import com.galtenex.calnoro.xml.XMLParseException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * 二维码内容处理工具类。
 */
public class UrlHandleUtils {

	/**
	 * Stores a card from an otpauth code that may carry two secrets. The first becomes a TOTP
	 * entry and the second an OCRA entry. Errors inside the try are only printed, but a bad mult
	 * digit throws before the try and reaches the caller.
	 */
	private static void decwithotpauth(final String otpAuthUrl, final Activity activity, final Handler mHandler,
			HandlerErrorImp errorImp) throws Exception {
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decwithotpauth]");
		LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "UrlHandleUtils decwithotpauth  插入数据库1");
		// The +5 skips "mult" plus one separator. If "mult" is absent, indexOf gives -1, so this
		// is 4 and the >= 5 test below fails.
		int indexMult = otpAuthUrl.indexOf("mult") + 5;
		int tokenServerint = otpAuthUrl.indexOf("tokenServer");
		// If "tokenServer" is absent this is -1 + 11 = 10. That is why the test below requires at
		// least 11.
		int gettokenServer = tokenServerint + "tokenServer".length();

		String tokenServer ="";
		String arr[] = otpAuthUrl.split("\\|");
		if(gettokenServer >=11 && arr.length >1){
			// Takes everything after "tokenServer" and one separator, up to the first '|'. This
			// needs at least one '|' in the code.
			tokenServer = arr[0].substring(gettokenServer+1,arr[0].length());
		}
		LogUtils.loge("===lg===", "tokenServer: " + tokenServer);
		int mutOid = 0;
		if (indexMult >= 5) {
			// Only the single character after "mult=" is read, so "mult=12" yields 1. A non-digit
			// throws NumberFormatException.
			mutOid = Integer.parseInt(otpAuthUrl.substring(indexMult, indexMult + 1));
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
			// The Base32 secret is re-encoded as hex and uppercased to form the seed.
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
			String otpAuth = "otpauth:" + mDBSInfo.getTitle() + "|{\"userid\":\"" + userid
					+ "\",\"tokenServer\":\""+tokenServer+"\"}algorithm=" + mDBSInfo.getAlgorithm() + "|otpAlg="
					+ mDBSInfo.getOtpAlg();

			db = SqlcipherDBOp.getInstance(activity.getApplicationContext());

			String cardType = null;// 判断是否是模拟还是otpauth
			Cursor cursor = null;
			if (db != null) {
				if ((userid != null & !"".equals(userid))) {

					String sql = "select column6 from Cards where column6 like ?";

					// Matches the "userid":"<id>" fragment embedded in column6. Only the first
					// matching row is inspected.
					cursor = db.query(sql, new String[] { "%\"userid\":\"" + userid + "\"%" });// 判断是否已有该用户的卡片
					if (cursor != null && cursor.getCount() >= 1) {
						cursor.moveToFirst();
						String URLcard = cursor.getString(0);

						// A value starting with "otpauth" and longer than 7 characters is a
						// DBS_CARD; anything else is a VIRTUAL_CARD. cardType stays null when no
						// card matches.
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
			// Empty seeds and the literal text "null" get no TOTP entry. The stored type here is
			// always "2", whatever TOTPtype holds.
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
			// The JSON key blob is encrypted with newkey, then Base64-encoded, and stored in
			// column4.
			String vcappkey = new String(
					cn.wind.smjce.util.encoders.Base64.encode(com.galtenex.calnoro.algorithm.AES256Concrete.encode(oeskey.toString().getBytes(),
							newkey)));// 加密

			// column6 holds the otpauth descriptor that the LIKE lookup above searches, so its
			// "userid" fragment format must stay in step with that query.
			ContentValues values = new ContentValues();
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
			// Without a mult digit, or with mult 0, deleteToken runs, and always before the insert
			// below. A nonzero mult skips it.
			if (mutOid == 0) {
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
		LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.decwithGoogleOtpAuth]");

		String AUTH_USERID = "userid";
		String AUTH_USER_ALGORITHM = "algorithm";

		int mutOid = 0;
		SqlcipherDBOp db = null;
		String sn = "";
		String TOTPtype = "2";
		String userid = "";
		String interval = "30";
		String digits = "6";
		String algorithm = "hmac";

		Cursor c = null;

		// Same tokenServer extraction as in decwithotpauth: an index of 11 or more means the key
		// was found.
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
			Log.d("UrlHandleUtils", "decwithGoogleOtpAuth: otpAuthUrl = " + otpAuthUrl);

			// Unlike decwithotpauth, this also requires "mult=", so a bare "mult" is ignored.
			if (indexMult >= 5 && otpAuthUrl.contains("mult=")) {
				mutOid = Integer.parseInt(otpAuthUrl.substring(indexMult, indexMult + 1));
			}

			DBSInfoBean mDBSInfo = new DBSInfoBean(otpAuthUrl);
			AndroidUtility.logError("DBSInfo", otpAuthUrl);
			String secret = mDBSInfo.getmSecret();
			secret = new String(Hex.encodeHex(Base32.decode(secret)));

			sn = mDBSInfo.getmSn();
			String seed = secret.toUpperCase();
			TOTPtype = mDBSInfo.getType();
			// digits and period default to 6 and 30 when the other-info map lacks them. algorithm
			// defaults to "hmac".
			if (mDBSInfo.getOtherInfoMap() != null && mDBSInfo.getOtherInfoMap().containsKey("digits")) {
				digits = mDBSInfo.getOtherInfoMap().get("digits").toString();
			}

			if (mDBSInfo.getOtherInfoMap() != null && mDBSInfo.getOtherInfoMap().containsKey("period")) {
				interval = mDBSInfo.getOtherInfoMap().get("period").toString();
			}
			if (mDBSInfo.getAlgorithm() != null)
				algorithm = mDBSInfo.getAlgorithm();

			// The descriptor is "otpauth:<title>|" followed by a JSON object of userid, period and
			// algorithm. "period=<interval>" is then appended directly after the closing brace.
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
			// There is no expiry for this card type, so column8 is stored empty.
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
			if (mutOid == 0) {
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
			// Unlike decwithotpauth, failures are rethrown to the caller after printing.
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
				// If the app version is lower than the version the code requires, error 100017 is
				// raised and processing stops. A code that fails to parse here skips the check and
				// continues.
				DBSInfoBean mDBSInfo = new DBSInfoBean(scanQRCode);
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
			boolean bweixin = scanQRCode.startsWith("otpauth://") ? false : (scanQRCode.contains("?") ? scanQRCode
					.contains("=") ? true : false : false);
			if (bweixin && scanQRCode.startsWith("http") && scanQRCode.contains("code=")) {
				try {
					// Loads the query string after the first '?' via loadProp.
					String scriptURL = scanQRCode.split("\\?")[1];

					AndroidUtility.loadProp(scriptURL);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else if (scanQRCode.contains("|")) {
				try {
					String[] scriptURLs = scanQRCode.split("\\?");
					// Uses the text after the last '?', or the whole code when there is no '?'.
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
					Log.w("downloadurl", "[" + Arrays.deepToString(scriptURLs) + "]");
					// An otpauth code without a query part is reported with the version error,
					// code 100017.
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
				// With no connection, this returns without any error message.
				if (AndroidUtility.coninternet(activity)) {
					String deviceareqpush_5 = AndroidUtility.getAndroidId(activity);
					String deviceareqpush_8 = getVersionString();
					// udid is the Android ID followed by the version string, and pushid is the
					// Android ID alone. They are appended with '&', so the code is expected to
					// already carry a query.
					String qrcodestr = scanQRCode + "&udid=" + deviceareqpush_5 + deviceareqpush_8 + "&pushid="
							+ deviceareqpush_5;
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
}
