package com.galtenex.plus.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.model.bean.DealBean;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.KPIInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.Utility;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import java.util.HashMap;

import cn.wind.smjce.util.encoders.Base64;
import org.json.JSONObject;

import app.strings.C;

@SuppressWarnings("unchecked")
public class UrlHandleUtils {

	private static String[] excludeFiled = { C.a(1418) };
    private static String CHARSET_NAME = "UTF-8";

	public static interface CallBack {
		/**
		 * 执行完加密直接回调
		 * @param enytpasswdStr
		 * @param isDownload
		 */
		public void onLogin(String enytpasswdStr, int isDownload);

		/**
		 * 下载后执行，需要外面检验密码正确性
		 *
		 * @param fileBean
		 * @param algorithmType
		 *            加密算法
		 * @param algorithm
		 */
		public void onChallenge(String fileBean, String algorithmType,
				int algorithm);

		/**
		 * 双通道下载执行
		 *
		 * @param fileBean
		 * @param algorithmType
		 * @param algorithm
		 * @param seed
		 */
		public void onDualChannel(FileBean fileBean, String algorithmType,
				int algorithm, String seed);

		/**
		 * 双通道下载执行
		 *
		 * @param fileBean
		 * @param algorithmType
		 * @param identifyNo
		 * @param certNo
		 * @param seedRes
		 * @param random
		 * @param cardStatus
		 * @param pwd
		 * @param identifyType
		 */
		public void onDualTranslate(FileBean fileBean, String algorithmType,
				String identifyNo, String certNo, String seedRes, String random,int cardStatus,String pwd,int identifyType);

		/**
		 * 进行KPI签名执行
		 *
		 * @param random
		 * @param algorithmType
		 * @param signatureEcdsa
		 *            签名结果
		 * @param cert
		 *            证书内容
		 * @param algorithm
		 * @param massage
		 */
		public void onSign(String random, String algorithmType,
				String signatureEcdsa, String cert, int algorithm,
				String massage);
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
        if (needCheckRoot && Utility.getRootAuth()) return null;
        if (algorithmType != 1) {
            HashMap<String, Object> mapData = (HashMap<String, Object>) new JSONDeserializer<HashMap<String, Object>>().deserialize(keyIter);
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
            int keyIterValue = getKeyIter(keyIter);
            try {
                byte[] encryptedPassword = aes.getEncryptedPassword(column1, column1Str.getBytes(CHARSET_NAME), keyIterValue);
                byte[] res = AES256Concrete.decode(data, encryptedPassword);
                return res;
            } catch (Exception e) {
                ErrorInfo errorInfo2 = new ErrorInfo(e.getMessage(), "decryptBySymmetric-aes.decode", 100002);
                String res2 = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo2);
                throw new Exception(res2);
            }
        } else {
            HashMap<String, Object> mapData = (HashMap<String, Object>) new JSONDeserializer<HashMap<String, Object>>().deserialize(keyIter);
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
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.loadTokeData]");
		String sql = "select * from Cards where column0=?";
		Cursor cursor = null;
		SqlcipherDBOp sqlcipherDBOp = null;
		SeedInfoBean seedInfo = new SeedInfoBean();
		try {
			LogUtils.loge("time%%%%%%%%%%%%%%%%%%%%%%", "HandleRPC login loadTokeData seedInfo 1 ");
			if(TextLoginActivity.mSysPwd == null){
				ActivityUtils.startLogin(context);
			}
			sqlcipherDBOp = SqlcipherDBOp.getInstance(context);
			sqlcipherDBOp.mSecret = TextLoginActivity.mSysPwd;
			cursor = sqlcipherDBOp.query(sql, new String[] { tokenTitle });
			while (cursor.moveToNext()) {
				String tempTokenCardInfo = cursor.getString(1);
				if (tempTokenCardInfo != null && tempTokenCardInfo.startsWith("{")) {
					TokenCardInfoBean tokenCardInfo = (TokenCardInfoBean) new JSONDeserializer<TokenCardInfoBean>().deserialize(tempTokenCardInfo,TokenCardInfoBean.class);
					seedInfo.setTokenCardInfo(tokenCardInfo);
				}

				FileBean fileBean = new FileBean();
				fileBean.setColumn4(cursor.getString(4));
				seedInfo.setToken(fileBean);
				seedInfo.setKpiCard("kpi".equals(cursor.getString(5)));

				KPIInfoBean kpiInfo = new KPIInfoBean();
				kpiInfo.setPrivateKeyStr(cursor.getString(19));
				kpiInfo.setPublicKeyStr(cursor.getString(20));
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
			cursor = sqlcipherDBOp.query(sql, new String[] { String.valueOf(sn) });
			while (cursor.moveToNext()) {
				String tempTokenCardInfo = cursor.getString(cursor.getColumnIndexOrThrow("column6"));
				String keyIterStr = "27692";
				AES256Concrete aesConcrete = new AES256Concrete();
				FileBean fileBean = new FileBean();
				String keyIter = "27692";
				if (tempTokenCardInfo != null && tempTokenCardInfo.startsWith("{")) {
					TokenCardInfoBean tokenCardInfo = (TokenCardInfoBean) new JSONDeserializer<TokenCardInfoBean>().deserialize(tempTokenCardInfo,TokenCardInfoBean.class);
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
				if (Global.map.get(column4Value) != null){
					//取KEY
					bytes = Base64.decode(Global.map.get(column4Value).toString());
				}else{
					bytes = getKey(context,fileBean.getKeyIter());
					Global.map.put(column4Value,new String(Base64.encode(bytes)));
				}
				byte[] sourceData = AES256Concrete.decode(Base64.decode(column4Value), bytes);
				//解密结果
				String obj = new String(sourceData);
				boolean kpiCard = false ;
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
            passwd = new String(AES256Concrete.decode(Base64.decode(encyptpasswd), identCode.getBytes()));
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


    public static void kpiDeal(DealBean dealBean,CallBack callBack,int callbackPackage,boolean needLoadSeed) throws Exception {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.kpiDeal]");
        kpiDeal(dealBean.getActivity(), dealBean.getTokenBean(), dealBean.getUrl(), dealBean.getHandler(),
                dealBean.getHandlerErrorImp(), dealBean.getPd(), dealBean.getSn(), dealBean.getUserid(),
                dealBean.getKpiInfo(),callBack,needLoadSeed, dealBean.getFunction(), dealBean.getAlgorithmType(),dealBean.getOtpType());
    }
}
