/*
 * Rebuilds an RSA private key from the Base64 text held in a KPIInfoBean, by decoding it to PKCS#8
 * bytes and handing them to an RSA KeyFactory.
 */
package com.galtenex.plus.utils.net;

import com.galtenex.plus.model.bean.KPIInfoBean;
import com.galtenex.plus.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.ws.commons.util.Base64;

import app.strings.NativeHelper;

public class KeyUtils {

	public static final String TAG = "KeyUtils";
	/**
	 * 获取私钥
	 * @param kpiInfoBean
	 * @return
	 */
	public static PrivateKey getPrivateKey(KPIInfoBean kpiInfoBean) {
		LogUtils.loge(NativeHelper.getString(531), "[KeyUtils.getPrivateKey]");
		byte[] privateKey;
		try {
			privateKey = Base64.decode(kpiInfoBean.getPrivateKeyStr());
			PKCS8EncodedKeySpec pvk = new PKCS8EncodedKeySpec(privateKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(pvk);
		} catch (Exception e) {
			// Any failure, such as malformed Base64 or bytes that are not a PKCS#8 RSA key, gives
			// null rather than an exception, so callers must check for null.
			return null;
		}

	}
}
