/*
 * Activates a token from a downloaded package and stores it. decompression checks for cardinfo.zip
 * under the app's files directory in yessafeID, unpacks it with YESsafeTokenSDK when
 * VirtualCard.dat is absent, then decrypts that file with the activation code into a FileBean,
 * counting failed attempts in shared preferences. insertDB writes the resulting bean into the
 * Cards table; when the card's mult is 0 it first removes cards for the same user and token
 * server, and afterwards it clears yessafeID. updateSharedPrefrences reads push settings from the
 * same column6 JSON, while check, deleteToken and DeleteTokenMap look up or remove cards by user
 * id and token server. Database handles get their secret from TextLoginActivity.mSysPwd and are
 * closed in finally blocks.
 */
package com.galtenex.plus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * 默认BGWorker处理
 */
public class DefaultAsyncDecodeHandler extends AsyncDecodeHandlerBase {
	/**
	 * Searched for inside the card's function string; push settings are stored only when it
	 * appears.
	 */
	public static final String ATTRIBUTE_FUNCTION_PUSH = "4";
    public static final String TAG = "DefaultAsyncDecod";

    @SuppressWarnings("deprecation")
	public DefaultAsyncDecodeHandler(SqlcipherDBOp sqlcipherDBOp, Context context, Handler handler, String activationCode) {
		super(sqlcipherDBOp, context, handler, activationCode);
	}

	/**
	* insert方法
	 * @return ContentValues : 返回null则认为是插入失败, 否则是成功
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized ContentValues insertDB(FileBean bean, SqlcipherDBOp dbOp) {
		// Returns null on any exception, so nothing is inserted. The passed dbOp is closed in
		// every case, so the caller must not reuse it.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.insertDB]");
	    ContentValues lValues = null;
        int mult = 0;
        String tokenserver = "";
        try {
        	lValues = ContentValuesMain.dealContentValues(bean, "", UIHandler, mContext);
		    // 解析获得mult
        	String column6 = bean.getColumn6();
		    // column6 is parsed only when it looks like a JSON object. Otherwise mult stays 0 and
		    // tokenserver stays "", and doDeleteToken then deletes nothing because its where
		    // clause needs a non-empty token server.
		    if (column6 != null && column6.startsWith("{")) {
		    	 TokenCardInfoBean lCardBean = ActivityUtils.readCardBeanJson(column6);
			      tokenserver = lCardBean.getTokenServer();
			     if (lCardBean.getMult() != null) {
			    	 // A non-numeric mult throws here, lands in the catch and makes the method
			    	 // return null before anything is inserted.
			    	 mult = Integer.valueOf(lCardBean.getMult());
			     }
	    	}
	        /** 设备只激活一个令牌 */
			if (mult == 0) {
				 // Rows are matched by the user id in column3 and by the token server, both inside
				 // column6. Deletion runs before the insert so the new card is left as the only
				 // one for that pair.
				 doDeleteToken(mContext, bean.getColumn1(), bean.getColumn3(), 0, "", tokenserver);
			}
	        dbOp.insert("Cards", lValues);
	        // Reached only when the insert did not throw, so a failed insert keeps the unpacked
	        // files for another attempt.
	        ClearData.cleanFilesByPath(mContext, "yessafeID");
		} catch (Exception e) {
			return null;
		} finally {
			dbOp.close();
		}

	    return lValues;
	}

	/**
	 * 更新配置信息
	 */
	@Override
	public void updateSharedPrefrences(FileBean bean) {
		// Any exception, such as one from parsing column6 or trimming a field that is missing, is
		// logged, and the preferences are left unchanged, because the commit comes after all
		// values are read.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.updateSharedPrefrences]");
		SharedPreferences lPrefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		try {
			 TokenCardInfoBean cardBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(bean.getColumn6(),TokenCardInfoBean.class);
			String function = cardBean.getFunction();
			String pushIp = cardBean.getIp();
			String pushId = cardBean.getPushid().toString().trim();
			String userid = cardBean.getUserid().toString().trim();
			String pushAppKey = cardBean.getPushAppKey().toString().trim();
			String sPort = cardBean.getsPort().toString().trim();

			if (pushIp != null && pushId != null) {
				if (function != null && function.contains(ATTRIBUTE_FUNCTION_PUSH)) {
					Editor editor = lPrefs.edit();
					String xmpp_server_ip;
					int xmpp_server_port;
					// Split only when a colon is present; the branches below use the part count to
					// tell whether a port was given.
					String[] ipArr = pushIp.contains(":") ? pushIp.split(":") : null;

					// With the HTTPS marker the first colon belongs to the scheme. For example
					// "x:y:5223" gives host "x:y" and port 5223, and anything with fewer than
					// three parts is kept whole with port 5222.
					if (pushIp.contains(Constants.MX_PUSH_HTTPS)) {
						if (ipArr != null && ipArr.length > 2) {
							xmpp_server_ip = pushIp.split(":")[0].toString() + ":" + pushIp.split(":")[1].toString();
							xmpp_server_port = Integer.parseInt(pushIp.split(":")[2].toString());
						} else {
							xmpp_server_ip = pushIp;
							xmpp_server_port = 5222;
						}
					} else {
						if (ipArr != null && ipArr.length > 1 && pushIp.contains(":")) {
							xmpp_server_ip = pushIp.split(":")[0].toString();
							xmpp_server_port = Integer.parseInt(pushIp.split(":")[1].toString());
						} else {
							xmpp_server_ip = pushIp;
							xmpp_server_port = 5222;
						}
					}
					String old_host = lPrefs.getString("XMPP_HOST", "");
					int old_port = lPrefs.getInt("XMPP_PORT", -1);

					// Compared before the new values are written, so the start broadcast below
					// fires only when the host or port really changed.
					boolean same = (old_host.equals(xmpp_server_ip) && old_port == xmpp_server_port);


					editor.putString("XMPP_HOST", xmpp_server_ip);
					editor.putInt("XMPP_PORT", xmpp_server_port);
					editor.putString("XMPP_USERNAME", pushId);
					// The push id serves as both the username and the password.
					editor.putString("XMPP_PASSWORD", pushId);
					editor.putString(Constants.MX_PUSH_APPKEY_SHAREDPREFS,pushAppKey);
					editor.putString(Constants.MX_PUSH_REGISTER_SPORT_SHAREDPREFS,sPort);
					editor.commit();
					// The push service is started only when the stored host and the push id are
					// non-empty, the app key is present and the address differs from the old one.
					if (!"".equals(lPrefs.getString("XMPP_HOST", "").toString())
							&& !"".equals(pushId) && pushAppKey !=null) {
						  LogUtils.loge("LOGTAG_MINXING_PUSH", "MinXing BROADCAST");
						if (!same) {
							Intent intentServiceUDP = new Intent(Constants.MX_PUSH_START_SERVICE_BROADCAST);
							mContext.sendBroadcast(intentServiceUDP);
						}
					}

					// GCM推送
					if (pushIp == null || "".equals(pushIp)) {
						LogUtils.loge("lgGCMlg", "GCM推送");
						if ("NONSUPPORT_GCM".equals(lPrefs.getString("NONSUPPORT_GCM", ""))) {
							Intent intentGCM = new Intent("NONSUPPORT_GCM_BROADCAST");
							mContext.sendBroadcast(intentGCM);
							LogUtils.loge("lgGCMlg", "设备不支持GCM推送");
						} else {
							LogUtils.loge("lgGCMlg", "设备支持GCM推送");
						}
					}
				}
			}

			String temp = bean.getColumn1();
			String mUsername = userid.toLowerCase() + "|_" + temp;
			String temp_Username = temp.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				LogUtils.loge("DefaultAsyncDecodeHandler", "DefaultAsyncDecodeHandler  " + e.getMessage());
			}
		}

	}

	/**
	 * 取消计时器
	 */
	public void cancelTimer(Timer timer) {
		// A null timer is ignored, and any exception from cancel is printed and swallowed.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.cancelTimer]");
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the certificate file named by column6's cert field from yessafeID into a folder named
	 * after lastDataId. FileUtils.SDPATH is a shared static field, so it is reset here before use.
	 */
	private void storagecert(int lastDataId, FileBean bean) {
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.storagecert]");
		FileUtils.SDPATH = mContext.getFilesDir().getAbsolutePath();
		FileUtils.createSDDir("" + lastDataId);
		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		try {
			TokenCardInfoBean cardBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(bean.getColumn6(),TokenCardInfoBean.class);
			fileIn = new FileInputStream(FileUtils.SDPATH + "/yessafeID/" + cardBean.getCert());
			fileOut = new FileOutputStream(FileUtils.SDPATH + "/" + lastDataId + "/" + cardBean.getCert());
			int bytesRead = 0;
			final byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, so the loop copies in 1 KB chunks until
			// then.
			while ((bytesRead = fileIn.read(buffer)) > 0) {
				fileOut.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			// Errors are logged through AndroidUtility.writeLog and not rethrown, so callers
			// cannot tell whether the copy happened.
			e.printStackTrace();
			AndroidUtility.writeLog(mContext, e.getLocalizedMessage());
		} finally {
			// The closes are nested so that a failing close of the output still closes the input.
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				try {
					if (fileIn != null) {
						fileIn.close();
					}
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same copy as the overload above, but the target folder is named after column1 instead of a
	 * row id.
	 */
	private void storagecert(FileBean bean) {
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.storagecert]");
		String temp = bean.getColumn1();
		FileUtils.SDPATH = mContext.getFilesDir().getAbsolutePath();
		FileUtils.createSDDir(temp);
		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		try {
			TokenCardInfoBean cardBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(bean.getColumn6(),TokenCardInfoBean.class);
			fileIn = new FileInputStream(FileUtils.SDPATH + "/yessafeID/" + cardBean.getCert());
			fileOut = new FileOutputStream(FileUtils.SDPATH+"/"+temp+"/"+ cardBean.getCert());

			int bytesRead = 0;
			final byte[] buffer = new byte[1024];
			while ((bytesRead = fileIn.read(buffer)) > 0) {
				fileOut.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtility.writeLog(mContext, e.getLocalizedMessage());
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				try {
					if (fileIn != null) {
						fileIn.close();
					}
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除令牌时记录相关的键值对
	 */
	@SuppressWarnings("deprecation")
	private Map<String, Object> DeleteTokenMap(FileBean decoderBean, String tokenType) {

		  // Returns null after any exception, once the database is closed; tokenType is passed
		  // through unchanged as cardType.
		  LogUtils.loge(NativeHelper.getString(712), "[DefaultAsyncDecodeHandler.DeleteTokenMap]");
		Map<String, Object> map = new HashMap<String, Object>();

		SqlcipherDBOp dbOp = null;
		// column6 is deserialized twice: once always, for the cert field, and again only when it
		// starts with "{", for tokenServer, which otherwise stays null.
		TokenCardInfoBean tokenCardInfoBean = new JSONDeserializer<TokenCardInfoBean>().deserialize(decoderBean.getColumn6(),TokenCardInfoBean.class);
		String userid = decoderBean.getColumn3();

		String tokenServer = null;

		String column6 = decoderBean.getColumn6();
		if (column6 != null && column6.startsWith("{")) {
			TokenCardInfoBean cardBean = ActivityUtils.readCardBeanJson(column6);
			tokenServer = cardBean.getTokenServer();
		}

		try {
			dbOp = SqlcipherDBOp.getInstance(mContext);
			dbOp.mSecret = TextLoginActivity.mSysPwd;
			Cursor countCursor = dbOp.query("select column0 from Cards", new String[] {});
			int lastDataId = 0;
			// The loop keeps column0 of the last row returned, so lastDataId stays 0 for an empty
			// table.
			while (countCursor.moveToNext()) {
				lastDataId = countCursor.getInt(0);
			}
			if(countCursor != null){
				countCursor.close();
			}

			if (lastDataId != 0) {
				//cancel  timing
				cancelTimer(null);
			}

			// mult is read from the application's Global object, not from the card JSON.
			int mult = ((Global) mContext.getApplicationContext()).getMult();

			// The certificate is copied only when the card names one.
			if ("".equals(tokenCardInfoBean.getCert()) || (tokenCardInfoBean.getCert() == null)) {

			}else{
				//将yessafeID目录下的证书文件复制到以SN命名的目录
				storagecert(decoderBean);
			}

			map.put("sn", decoderBean.getColumn1());
			map.put("mult", mult);
			map.put("userid", userid);
			map.put("lastdataid", lastDataId);
			map.put("cardType", tokenType);
			map.put("tokenServer", tokenServer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (dbOp != null) {
				dbOp.close();
			}
		}
		return  map;

	}
	private String onQueryCardType(FileBean decoderBean, Result result) {
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.onQueryCardType]");
		String cardType = null;
		if (result.cursor != null && result.cursor.getCount() >= 1) {
			result.cursor.moveToFirst();
			String url = result.cursor.getString(0);
			if (url.length() > 7) {
				if (url.substring(0, 7).toString().equals("otpauth")) {
					cardType = UserListActivity.CardType.DBS_CARD.toString();
				} else {
					cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
				}
			} else {
				cardType = UserListActivity.CardType.VIRTUAL_CARD.toString();
			}

			result.cursor.close();
		}
		return cardType;
	}

	/**
	 * 删除令牌
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void deleteToken(FileBean decoderBean, WorkerArgs args) {
		// Deletes only when mult is 0, and resets mult to 0 whenever the map was built, even if
		// nothing was deleted. A null map, from a failure in DeleteTokenMap, changes nothing.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.deleteToken]");
		// 删除令牌
		Map<String, Object> map = DeleteTokenMap(decoderBean, null);
		if (map != null) {
			if (((Global) mContext).getMult() == 0) {
				doDeleteToken(mContext, (String) map.get("sn"), (String) map
						.get("userid"), (Integer) map.get("lastdataid"),
						(String) map.get("cardType"), (String) map.get("tokenServer"));
			}
			((Global) mContext).setMult(0);
		}
	}


	/**
	 * 准备必要的参数
	 */
	@Override
	public Result check(SqlcipherDBOp dbOp, FileBean decoderBean, Message msg) {
		// Returns null after reporting through sendException when the query throws. Otherwise it
		// returns a Result whose userId is "-1" and whose cursor is null when the bean or its
		// userid is missing. A non-null cursor is left open for the caller to close.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.check]");
		Result result = null;
		Cursor cursor = null;

		WorkerArgs args = new WorkerArgs();
		args.sql = "select column6 from Cards where column6 like ?";
		args.selectionArgs = null;
		args.orderBy = null;
		args.cookie = null;
		
		TokenCardInfoBean tokenCardInfoBean = new JSONDeserializer<TokenCardInfoBean>()
				.deserialize(decoderBean.getColumn6(),	TokenCardInfoBean.class);
		dbOp.mSecret = TextLoginActivity.mSysPwd;
		String userId = "-1";
		if (tokenCardInfoBean != null) {
			String userid = tokenCardInfoBean.getUserid();
			if (!TextUtils.isEmpty(userid)) {
				try {
					// For example, userid u1 gives the pattern %"userid":"u1"%, which matches only
					// JSON written without a space after the colon.
					args.selectionArgs = new String[] { "%\"userid\":\"" + userid + "\"%" };
					cursor = dbOp.query(args.sql, args.selectionArgs);
					if (cursor != null) {
						int count = cursor.getCount();
					}
				} catch (Exception e) {
					sendException(args, msg, e, "decwithactcode", 10009);
					return result;
				}
				userId = userid;
			}
		}
		
		result = new Result();
		result.userId = userId;
		result.cursor = cursor;
		return result;
	}

	@SuppressWarnings("deprecation")
	private void doDeleteToken(Context mContext, String column1, String column3,int lastdataid, String cardType, String tokenServer) {
		// Deletes only rows whose column6 holds both the user id and the token server; a null or
		// empty token server skips deletion. Exceptions are printed, and the database is closed
		// either way.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.doDeleteToken]");
		SqlcipherDBOp dbOp = null;
		try {
			dbOp = SqlcipherDBOp.getInstance(mContext);
			dbOp.mSecret = TextLoginActivity.mSysPwd;
			
			String sqlWhere = null;
			String[] whereArgs = null;
			if ((tokenServer == null || TextUtils.isEmpty(tokenServer)) || "".equals(tokenServer)) {
				sqlWhere = null;
			} else {
				sqlWhere = "column6 like ? and column6 like ?";
				whereArgs = new String[] { "%\"userid\":\"" + column3 + "\"%", "%\"tokenServer\":\"" + tokenServer + "\"%" };
			}
			if (sqlWhere != null) {
				dbOp.delete("Cards",sqlWhere,  whereArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbOp != null) {
				dbOp.close();
			}
		}
	}

	/**
	 * 解压过程以及调用activateTokenByEncryptedFile的过程
	 * @return decompression: -1 失败, 0 激活失败并记录错误次数, 1 成功; values: 令牌FileBean或错误信息Bundle
	 */
	@Override
	public Map<String, Object> decompression(WorkerArgs args, Message msg) {
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.decompression]");
		Map<String, Object> map = new HashMap<String, Object>();

		FileUtils.SDPATH = mContext.getFilesDir().getAbsolutePath();
		File file = new File(FileUtils.SDPATH + "/yessafeID/"
				+ "cardinfo.zip");
		// A missing or empty zip gives -1 and UI message 15, while a directory in its place gives
		// -1 without that message.
		if (!file.exists() || file.length() <= 0) {
			sendException(args, msg, new FileNotFoundException(FileUtils.SDPATH
					+ "/yessafeID/" + "cardinfo.zip"), "decwithactcode",
					10009);
			map.put("decompression", -1);
			UIHandler.sendEmptyMessage(15);
			return map;
		}
		if (file.isDirectory()) {
			sendException(args, msg, new FileNotFoundException(FileUtils.SDPATH
					+ "/yessafeID/" + "cardinfo.zip"), "decwithactcode",
					10009);
			map.put("decompression", -1);
			return map;
		}

		File fdataFile = new File(FileUtils.SDPATH + "/yessafeID/"
				+ "VirtualCard.dat");
		// The package is unpacked only when VirtualCard.dat is absent or empty, so a retry after a
		// wrong activation code reuses the file already extracted.
		if (!fdataFile.exists() || fdataFile.length() == 0) {
			try {
				YESsafeTokenSDK.unPackageToken(FileUtils.SDPATH
						+ "/yessafeID/" + "cardinfo.zip", FileUtils.SDPATH
						+ "/yessafeID/");
			} catch (Exception e) {
				sendException(args, msg, new FileNotFoundException(
						FileUtils.SDPATH + "/yessafeID/"
								+ "cardinfo.zip"), "decwithactcode", 10009);
				map.put("decompression", -1);
				return map;
			}
		}
		// Checked again because unpacking may have created the file.
		fdataFile = new File(FileUtils.SDPATH + "/yessafeID/"
				+ "VirtualCard.dat");
		if (fdataFile.exists() && fdataFile.length() != 0) {
			try {
				// fb and errorTime are fields shared with the base class, so the result of the
				// last attempt stays on the handler.
				fb = getToken(FileUtils.SDPATH + "/yessafeID/"
					+ "VirtualCard.dat", args.activationCode);
			} catch (Exception e) {
				SharedPreferences lPrefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
				// Failures are counted in activate_times. With a stored 4, errorTime becomes 5,
				// which is over 4 for a non-PKI code, so the extracted files are wiped and -1 is
				// returned. Counts 1 to 4 save state codes 201 to 204 and return 0 with the
				// bundle.
				errorTime = lPrefs.getInt("activate_times", 0);
				errorTime += 1;

				// The first branch differs only in also reporting the error when the exception
				// message is JSON with code 10009; the counting and the wipe rule are the same in
				// both.
				if (e.getMessage() != null && !YESsafeTokenSDK.SOFT_PKI_ACT_CODE.equals(args.activationCode)
						&& !YESsafeTokenSDK.HARD_PKI_ACT_CODE.equals(args.activationCode)
						&& e.getMessage().startsWith("{") && 10009 == (new JSONDeserializer<ErrorInfo>().deserialize(e.getMessage(), ErrorInfo.class)).getCode()) {
					sendException(args, msg, e, "decwithactcode", 10009);
					// The two PKI activation codes never reach the wipe, whatever the count.
					if (errorTime > 4 && !YESsafeTokenSDK.SOFT_PKI_ACT_CODE.equals(args.activationCode)
							&& !YESsafeTokenSDK.HARD_PKI_ACT_CODE.equals(args.activationCode)) {
						ClearData.cleanFilesByPath(mContext, "yessafeID");
						map.put("decompression", -1);
						UIHandler.sendEmptyMessage(15);
						return map;
					}
					// 记录错误次数
					Bundle bundle = new Bundle();
					bundle.putInt("statecode", 200 + errorTime);
					bundle.putInt("errorTime", errorTime);
					saveErrorTimes(errorTime, 200 + errorTime);
					map.put("decompression", 0);
					map.put("values", bundle);
					return map;
				} else {
					if (errorTime > 4 && !YESsafeTokenSDK.SOFT_PKI_ACT_CODE.equals(args.activationCode)
							&& !YESsafeTokenSDK.HARD_PKI_ACT_CODE.equals(args.activationCode)) {
						ClearData.cleanFilesByPath(mContext, "yessafeID");
						map.put("decompression", -1);
						UIHandler.sendEmptyMessage(15);
						return map;
					} else {
						// 记录错误次数
						Bundle bundle = new Bundle();
						bundle.putInt("statecode", 200 + errorTime);
						bundle.putInt("errorTime", errorTime);
						saveErrorTimes(errorTime, 200 + errorTime);
						map.put("decompression", 0);
						map.put("values", bundle);
						return map;
					}
				}
			}
		} else {
			// Reached when unpacking produced no usable data file.
			sendException(args, msg, new Exception("decode file length 0"),
					"decwithactcode", 10009);
			map.put("decompression", -1);
			return map;
		}
		// The activate_times counter is not reset on success.
		map.put("decompression", 1);
		map.put("values", fb);
		return map;
	}

	private void saveErrorTimes(int errorTime, int errorStateCode) {
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.saveErrorTimes]");
		SharedPreferences lPrefs = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		Editor editor = lPrefs.edit();
		editor.putInt("activate_times", errorTime);
		editor.putInt("state_code", errorStateCode);
		editor.commit();
	}

	private FileBean getToken(String filepath, String pwd) throws Exception {
		// Reads the whole file into a buffer sized by in.available() with a single read.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.getToken]");
		FileBean tokenbean = null;
		FileInputStream in = null;
		Map<String, Object> retMap = null;
		String id = AndroidUtility.getAndroidId(mContext);
		try {
			in = new FileInputStream(filepath);
			byte[] encryptedFile = new byte[in.available()];
			in.read(encryptedFile);

			SharedPreferences sharedPreferences = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
			// The algorithm preference picks between two SDK calls that differ only in their sixth
			// argument, with hmac as the default when the key is absent.
			String tokenType = sharedPreferences.getString("algorithm", "hmac");
			String sn = AndroidUtility.getKey(mContext);

			int keyIter = 0;
			keyIter = Constants.DEFAULT_KEYITER;

			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "DefaultAsyncDecodeHandler getToken activateTokenByEncryptedFile1");
			if ("sm".equals(tokenType)) {
				retMap = YESsafeTokenSDK.activateTokenByEncryptedFile(encryptedFile, pwd, sn, id, 1, 1, false, keyIter);
				// The SDK's result map is turned into JSON text and deserialized into a FileBean,
				// so its keys must match the bean's property names.
				JSONObject json = new JSONObject(retMap);
				tokenbean = new JSONDeserializer<FileBean>()
						.deserialize(json.toString(), FileBean.class);
				LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%","DefaultAsyncDecodeHandler getToken activateTokenByEncryptedFile sm 2");
				return tokenbean;
			} else {
				retMap = YESsafeTokenSDK.activateTokenByEncryptedFile(encryptedFile, pwd, sn, id, 1, 0, false, keyIter);
				JSONObject json = new JSONObject(retMap);
				tokenbean = new JSONDeserializer<FileBean>()
						.deserialize(json.toString(), FileBean.class);
				LogUtils.logd(TAG, "tokenbean loaded");
				return tokenbean;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError err) {
			err.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return null;
	}

	private void sendException(WorkerArgs args, Message msg, Exception e,
			String method, int code) {
		// Reposts msg's what and arg1 to args.handler, carrying args as the object. The exception,
		// method name and code are only used by this log line.
		LogUtils.loge(TAG, "[DefaultAsyncDecodeHandler.sendException]");
		Message rmsg = args.handler.obtainMessage(msg.what);
		rmsg.obj = args;
		rmsg.arg1 = msg.arg1;
		rmsg.sendToTarget();
	}

}
