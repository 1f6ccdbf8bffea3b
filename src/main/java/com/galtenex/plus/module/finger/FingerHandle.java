/*
 * Runs fingerprint-gated encryption, decryption and signing with keys kept in the Android
 * keystore, and detects when the enrolled fingerprints have changed. initCipher or proceed first
 * ensures the AES or RSA key exists and builds a Cipher or Signature for one RequestType. proceed
 * wraps that object in a CryptoObject and shows a FingerprintAuthDialog. After authentication the
 * caller passes the authorised cipher to toEncodeString or toDecryptString, which route to the AES
 * helpers (CBC, IV kept in preferences, URL-safe Base64) or the RSA OAEP stream helpers. AES
 * decryption depends on the IV that the latest AES encryption saved, so the two must run in that
 * order.
 */
package com.galtenex.plus.module.finger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.calnoro.algorithm.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import app.strings.NativeHelper;

/**
 * Singleton obtained through getInstance; key store access, preferences and the context come from
 * BaseHandle, since they are not declared here.
 */
public class FingerHandle extends BaseHandle{

	/**
	 * Log tag looked up through NativeHelper by number rather than written inline.
	 */
	String TAG = NativeHelper.decode(1003);
	/**
	 * Preference flag set by saveFingerPrintStatus on Android N and later; fingerIsChange reads it
	 * to choose the key-based check.
	 */
	public final static String IS_BIOMETRIC = "is_biometric"; //保存指纹
	public FingerHandle mFingerHandle = null;
	private static FingerHandle fingerHandle;
	private FingerHandle(Context ct) {
		super(ct);
		// Starts idle; proceed returns at once while curState is true.
		curState = false;
		TokenPlusLogUtils.d(TAG,"init");
	}
	/**
	 * request类型
	 */
	public class RequestType {
		public static final int AES_ENCRYPT_MODE = 0;
		public static final int AES_DECRYPT_MODE=1;
		public static final int RSA_ENCRYPT_MODE = 2;
		public static final int RSA_DECRYPT_MODE = 3;
		public static final int CreatePrivateKey=4;
		public static final int RSA_SIGN = 5;
		
	}
	private int mCurRequestType = 0;
	public int getCurRequestType() {
		return mCurRequestType;
	}
	public void setCurRequestType(int curRequestType) {
		this.mCurRequestType = curRequestType;
	}
	public Cipher getDefaultAesCipher() {
		return defaultAesCipher;
	}
	public Cipher getDefaultRsaCipher() {
		return defaultRsaCipher;
	}

	/**
	 * Keystore aliases and preference keys: FINGER_IV holds the Base64 IV of the last AES
	 * encryption, and ALL_FINGER holds the saved finger-ID list used on pre-N devices.
	 */
	public static final String scecretId = "FingerHandleID"; //密钥信息
	public static final String ALL_FINGER_YESSAFE_SHAREDPREFERENCES_KEY = "ALL_FINGER";
	public static final String FINGER_PIN = "FINGER_PIN";
    public static final String FINGER_IV = "FINGER_IV";

    public static final String FINGER_RSA_KEYID = "FINGER_KEYID";// 指纹公私钥文件ID
    public static final String FINGER_AES_KEYID = "FINGER_AES_KEYID";

    public static final String RSA_TAG = "RSA";
    /**
     * Signature algorithm for the RSA key; it matches the SHA-256 digest and PSS padding that
     * createRsaKey declares, which the Android keystore enforces.
     */
    public static final String RSA_MODE_SIGN = "SHA256withRSA/PSS";
	/**
	 * Collects a line from each successful init helper and grows with every call.
	 */
	StringBuffer sb = new StringBuffer();
	/**
	 * Cached objects filled by initCipher and reused by proceed for the RSA and default cases; the
	 * AES cases in proceed always build a fresh cipher.
	 */
	private Cipher defaultAesCipher = null,defaultRsaCipher =null,defaultAesDecryptCipher=null,defaultRsaDecryptCipher=null;
	private Signature defaultRsaSignature=null;
	/**
	 * Lazily creates one shared instance under the class lock; only the context from the first
	 * call is kept, and later context arguments are ignored.
	 */
	public static synchronized FingerHandle getInstance(Context context) {
		if(fingerHandle == null){
			fingerHandle = new FingerHandle(context);
		}
		return fingerHandle;
	}

	/**
	 * Ensures the key for the request exists, then prepares the cached cipher or signature; every
	 * exception, including RuntimeExceptions from the helpers, is only logged, so callers get no
	 * failure signal.
	 */
	void initCipher(int requestType) {
        try {
			TokenPlusLogUtils.debugLine(TAG);
			switch (requestType) {
				case RequestType.AES_ENCRYPT_MODE:
					// A missing key is created before init, because the keystore lookup would
					// otherwise return null and init would fail.
					if(!isHaveKeyID(FINGER_AES_KEYID)){
						createAesKey(FINGER_AES_KEYID);
					}
					//初始化失败时删除并重建密钥
					if(!initAesEncryptCipher(defaultAesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding"),FINGER_AES_KEYID)){
						// A false result means the key is missing or permanently invalidated (for
						// example after fingerprint enrollment changed), so the key is replaced
						// with a new one.
						deleteAesKey(FINGER_AES_KEYID);
						createAesKey(FINGER_AES_KEYID);
					}
					break;
				case RequestType.AES_DECRYPT_MODE:
					if(!isHaveKeyID(FINGER_AES_KEYID)){
						createAesKey(FINGER_AES_KEYID);
					}
					//初始化失败时删除并重建密钥
					if(!initAesEncryptCipher(defaultAesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding"),FINGER_AES_KEYID)){
						deleteAesKey(FINGER_AES_KEYID);
						createAesKey(FINGER_AES_KEYID);
					}

					// Decrypt mode rebuilds the cipher from the IV saved by the last AES
					// encryption under FINGER_IV.
					defaultAesDecryptCipher = initAesEncryptCipher(FINGER_AES_KEYID, Cipher.DECRYPT_MODE);
					break;
				case RequestType.RSA_ENCRYPT_MODE:
					if(!isHaveKeyID(FINGER_RSA_KEYID)){
						createRsaKey(FINGER_RSA_KEYID);
					}
					//初始化失败时删除并重建密钥
					if(!initRsaEncryptCipher(defaultRsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"),FINGER_RSA_KEYID)){
						// Cleared so that proceed, which checks for null, builds a new RSA cipher
						// from the recreated key instead of reusing this one.
						defaultRsaCipher = null;
						deleteRsaKey(FINGER_RSA_KEYID);
						createRsaKey(FINGER_RSA_KEYID);
					}
					break;
				case RequestType.RSA_DECRYPT_MODE:
					if(!isHaveKeyID(FINGER_RSA_KEYID)){
						createRsaKey(FINGER_RSA_KEYID);
					}
					//初始化失败时删除并重建密钥
					if(!initRsaEncryptCipher(defaultRsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"),FINGER_RSA_KEYID)){
						defaultRsaCipher = null;
						deleteRsaKey(FINGER_RSA_KEYID);
						createRsaKey(FINGER_RSA_KEYID);
					}

					// Decryption needs the private key, so it gets its own cipher next to the
					// public-key encrypt cipher.
					defaultRsaDecryptCipher = initRsaCipher(FINGER_RSA_KEYID, Cipher.DECRYPT_MODE);
					break;
				case RequestType.RSA_SIGN:
					// No key is created here: if the RSA entry is absent, initRsaSign returns null
					// and the cached signature stays null.
					defaultRsaSignature = initRsaSign(FINGER_RSA_KEYID);
					break;
				default:
					break;
			}
        } catch (Exception e) {
			TokenPlusLogUtils.e(TAG, "Exception= " + e.getMessage());
        }
    }

    /**
     * Initialises the given cipher for AES encryption with the stored key; returns false if the
     * key is absent or permanently invalidated, and wraps any other error in a RuntimeException.
     */
    private boolean initAesEncryptCipher(Cipher cipher,String alias) {
        try {
			// The key store is loaded lazily on first use, so every init helper repeats this
			// check.
			if(keyStore==null){
				initKeyStore(alias);
			}
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            if(key==null) return false;
            cipher.init(Cipher.ENCRYPT_MODE,key);
			sb.append("initAesEncryptCipher success!\n" );
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Builds a fresh AES/CBC cipher for the requested mode: encryption lets the keystore pick a
     * random IV and saves it, while any other mode decrypts with the IV saved earlier; returns
     * null on a missing or invalidated key.
     */
    private Cipher initAesEncryptCipher(String alias,int opmode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			if(keyStore==null){
				initKeyStore(alias);
			}
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            if(key ==null) return null;
            if(Cipher.ENCRYPT_MODE == opmode){
                cipher.init(Cipher.ENCRYPT_MODE,key);//默认使用 KeyProperties.ENCRYPTION_PADDING_PKCS7 ，KeyProperties.BLOCK_MODE_CBC
                // The IV must be stored now, because CBC decryption cannot recover the data
                // without the same IV.
                saveIV(FINGER_IV, new String(Base64.encode(cipher.getIV()), "UTF-8"));
            }else{
                String iv = getIV(FINGER_IV);
                // The stored IV is decoded with a Base64 class separate from the one that encoded
                // it here.
                IvParameterSpec spec = new IvParameterSpec(cn.wind.smjce.util.encoders.Base64.decode(iv));
                cipher.init(Cipher.DECRYPT_MODE,key,spec);//默认使用 KeyProperties.ENCRYPTION_PADDING_PKCS7 ，KeyProperties.BLOCK_MODE_CBC
            }
            sb.append("initAesEncryptCipher success!\n");
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

	/**
	 * Initialises the given cipher for RSA encryption with the public key from the entry's
	 * certificate; returns false if the alias has no private-key entry or the key is permanently
	 * invalidated.
	 */
	private boolean initRsaEncryptCipher(Cipher cipher,String alias) {
		try {
			if(keyStore==null){
				initKeyStore(alias);
			}
			KeyStore.Entry entry = keyStore.getEntry(alias, null);
			if(entry==null) return false;
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return false;
			}
			cipher.init(Cipher.ENCRYPT_MODE,((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey());
			sb.append("initRsaEncryptCipher success!" );
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} catch (Exception e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}

	/**
	 * Builds an RSA OAEP cipher: encrypt mode uses the certificate's public key, and any other
	 * mode uses the private key; returns null when the entry is absent, is not a key pair, or is
	 * invalidated.
	 */
	private Cipher initRsaCipher(String alias,int opmode) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			if(keyStore==null){
				initKeyStore(alias);
			}
			KeyStore.Entry entry = keyStore.getEntry(alias, null);
			if(entry==null) return null;
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			if(Cipher.ENCRYPT_MODE == opmode){
				cipher.init(Cipher.ENCRYPT_MODE,((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey());
				sb.append("initRsa ENCRYPT_MODE  success!\n");
			}else{
				cipher.init(Cipher.DECRYPT_MODE,((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
				sb.append("initRsa DECRYPT_MODE  success!\n");
			}
			return cipher;
		} catch (KeyPermanentlyInvalidatedException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}

	/**
	 * Prepares a SHA256withRSA/PSS signer on the private key for authentication through the
	 * dialog; returns null when there is no key-pair entry.
	 */
	private Signature initRsaSign(String alias) {
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			if(keyStore==null){
				initKeyStore(alias);
			}
			KeyStore.Entry entry = keyStore.getEntry(alias, null);
			if(entry==null) return null;
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			Signature signature = Signature.getInstance(RSA_MODE_SIGN);
			signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
			sb.append("initRsaSign success!\n" );
			return signature;
		} catch (KeyPermanentlyInvalidatedException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}


    /**
     * Preference writes use apply, so they are stored in the background and the call returns at
     * once.
     */
    public void saveSharedPreferences(String key,String data){
        SharedPreferences sp_fingerprint = getSharedPreferences(mContext);
        SharedPreferences.Editor sp = sp_fingerprint.edit();
        sp.putString(key, data);
        sp.apply();
    }

    public void deleteSharedPreferences(String key){
        SharedPreferences sp_fingerprint =getSharedPreferences(mContext);
        SharedPreferences.Editor sp = sp_fingerprint.edit();
        sp.remove(key);
        sp.apply();
    }

    /**
     * Returns "" when the key was never saved, which is also what getIV yields before any AES
     * encryption.
     */
    public String getSharedPreferencesStringValue(String key){
        return getSharedPreferences(mContext).getString(key, "");
    }

    public boolean getSharedPreferencesBooleanValue(String key){
        return getSharedPreferences(mContext).getBoolean(key, false);
    }

    //根据算法获得加密的方式
	public String toEncodeString(Cipher cipher,String encodeString, String alias,String algorithm) throws Exception {
		if (AES_ALGORITHM.equals(algorithm)) {
			return	aesEncodeData(cipher,alias,encodeString);
        }else {
			return rsaEncryptString(cipher,encodeString,alias);
        }
	}

    //根据算法获得解密的方式
	public String toDecryptString(Cipher cipher,String decodeString, String alias,String algorithm) throws Exception {
			// Newlines are stripped because both encoders used for output wrap lines
			// (android.util.Base64 DEFAULT and URL_SAFE without NO_WRAP).
			if (AES_ALGORITHM.equals(algorithm)) {
				return	aesDecryptData(cipher,alias, decodeString.replaceAll("\n", ""));
            } else {
				return rsaDecryptString(cipher,decodeString.replaceAll("\n", ""),alias);
        }
	}

    /**
     * 将输入整数值进行加1初始化，判断是否溢出非法参数：重试次数
     */
    public Object[] compareInteger(int oldRetryTimes,int maxValue){
        Object[] compareRet_fail = new Object[4];
        if (oldRetryTimes >= (maxValue-1)) {
            compareRet_fail[0] = false;  //解释：false：非法；true：合法；
            compareRet_fail[1] = oldRetryTimes;   // 非法：原值 ； 合法时：+1
            compareRet_fail[2] = oldRetryTimes;   //  原值
            compareRet_fail[3] = oldRetryTimes;   //  非法：原值；合法时 ： 0
        }else{

            compareRet_fail[0] = true;
            compareRet_fail[1] = oldRetryTimes+1;
            compareRet_fail[2] = oldRetryTimes;
            compareRet_fail[3] = 0;
        }
        return compareRet_fail;
    }

	@Override
	public KeyPair createRsaKey(String alias) throws Exception {
		if (isHaveKeyID(alias)) {
			return null;
		}
        int keySize = 2048;

		Calendar start = new GregorianCalendar();
		Calendar end = new GregorianCalendar();
		// The self-signed certificate is valid from now until three years later.
		end.add(Calendar.YEAR, 3);

		AlgorithmParameterSpec spec;
		// Before Android M only KeyPairGeneratorSpec exists; it sets no key size, no digest or
		// padding limits, and no user-authentication requirement.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			spec = new KeyPairGeneratorSpec.Builder(mContext)
					.setAlias(alias)
					.setSubject(new X500Principal("CN=" + alias))
					.setSerialNumber(BigInteger.valueOf(1337))
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
		} else {

			// On M and later the key may only be used with SHA-256 or SHA-1, PSS signatures and
			// OAEP encryption, which is why the ciphers and signature in this class use exactly
			// those algorithms; use of the private key requires user authentication.
			spec = new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
					.setKeySize(keySize)
					.setCertificateSubject(new X500Principal("CN=" + alias))
					.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
					.setCertificateNotBefore(start.getTime())
					.setCertificateNotAfter(end.getTime())
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
					.setUserAuthenticationRequired(true)
					.build();
		}

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
                "AndroidKeyStore");
		generator.initialize(spec);
        return generator.generateKeyPair();

    }

	public boolean curState = false;
	public Cipher curCipher = null;
	public Signature curSignature=null;
	/**
	 * Picks or builds the cipher or signature for the request, wraps it in a CryptoObject, and
	 * adds a FingerprintAuthDialog that authenticates it and receives the source string.
	 */
	public void proceed(Activity activity,int requestType, String sourceStr, FingerCallback fingerCallback) throws Exception{
		if(curState) return;
		curState = false;
		try {
			mCurRequestType = requestType;
			switch (requestType){
				case RequestType.RSA_ENCRYPT_MODE:
					// RSA requests reuse the cipher cached by initCipher when present and
					// otherwise build one.
					curCipher = defaultRsaCipher !=null ? defaultRsaCipher :initRsaCipher(FINGER_RSA_KEYID,Cipher.ENCRYPT_MODE);
					break;
				case RequestType.RSA_DECRYPT_MODE:
					curCipher = defaultRsaDecryptCipher !=null ? defaultRsaDecryptCipher :initRsaCipher(FINGER_RSA_KEYID,Cipher.DECRYPT_MODE);
					break;
				case RequestType.AES_ENCRYPT_MODE:
					// A fresh AES encrypt cipher is built on every call, so each encryption gets a
					// new IV and overwrites the saved one.
					curCipher = initAesEncryptCipher(FINGER_AES_KEYID,Cipher.ENCRYPT_MODE);
					break;
				case RequestType.AES_DECRYPT_MODE:
					curCipher = initAesEncryptCipher(FINGER_AES_KEYID,Cipher.DECRYPT_MODE);
					break;
				case RequestType.CreatePrivateKey:
					// Leaves curCipher as the previous request set it, so the dialog wraps that
					// earlier cipher.
					break;
				case RequestType.RSA_SIGN:
					curSignature = defaultRsaSignature==null ? initRsaSign(FINGER_RSA_KEYID):defaultRsaSignature;
					break;
				default:
					curCipher = defaultAesCipher;
					break;
			}
			FingerprintManager.CryptoObject cryptoObject;
			if(RequestType.RSA_SIGN ==mCurRequestType){
				cryptoObject = new FingerprintManager.CryptoObject(curSignature);
				fragment = new FingerprintAuthDialog();
				fragment.setCryptoObject(cryptoObject);
			}else{
				cryptoObject = new FingerprintManager.CryptoObject(curCipher);
				fragment = new FingerprintAuthDialog();
				fragment.setCryptoObject(cryptoObject);
			}
			// An explicit callback takes precedence; otherwise the activity is used if it
			// implements FingerCallback, and if neither applies the dialog gets no callback.
			if(fingerCallback !=null){
				fragment.setFingerCallback(fingerCallback);
			}else{
				if(activity instanceof FingerCallback){
					fragment.setFingerCallback((FingerCallback)activity);
				}
			}
			fragment.sourceString = sourceStr;
			// Reads the default preference and treats it as true when unset, so the fingerprint
			// stage is the default.
			boolean useFingerprintPreference = PreferenceManager
					.getDefaultSharedPreferences(activity)
					.getBoolean("use_fingerprint_to_authenticate_key", true);
			if (useFingerprintPreference) {
				fragment.setStage(
						FingerprintAuthDialog.Stage.FINGERPRINT);
			} else {
				fragment.setStage(
						FingerprintAuthDialog.Stage.PASSWORD);
			}
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			transaction.add(fragment, getClass().getSimpleName());
			// Allows the dialog to be added even after the activity has saved its state, where
			// commit would throw.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			curState = false;
			// Only the message is kept; the original exception is not attached as the cause.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 加密数据
	 * @param keyid 密钥标识 2
	 * @param encodeText 待加密数据
	 * @return 返回加密数据 Base64数据
	 * @throws Exception
	 */
	public String rsaEncodeString(String keyid,String encodeText) throws Exception {
		// The UTF-8 text is Base64-encoded before RSA, so decrypting the result yields Base64
		// text, not the original. Base64 grows the input by about a third: 100 bytes become 136
		// characters. This must still fit in one OAEP block of the 2048-bit key, at most 214 bytes.
		if(!isHaveKeyID(keyid)){
			// createRsaKey skips existing keys, so this only creates a missing key.
			createRsaKey(keyid);
		}
		RSAPublicKey pk = getPublickey(keyid);
		
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			if(!initRsaEncryptCipher(cipher,FINGER_RSA_KEYID)) {
				return null;
			}

			byte[] tmpDat1 = Base64.encode(encodeText.getBytes("UTF-8"));
            byte[] tmpDat2 = cipher.doFinal(tmpDat1);
            byte[] data = Base64.encode(tmpDat2);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
	}

	/**
	 * 创建基于AES密钥
	 * @param keyId ：密钥标识
	 * @return AES密钥
	 * @throws Exception
	 */
	@Override
	public SecretKey createAesKey(String keyId) throws Exception {
        deleteAesKey(keyId);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            SecureRandom random = new SecureRandom();
            byte[] key = new byte[256/8];
            random.nextBytes(key);
            SecretKey secretKey = new SecretKeySpec(key,KeyProperties.KEY_ALGORITHM_AES);
            return secretKey;
        }else {
            // On M and later the key is limited to CBC with PKCS7 padding and requires user
            // authentication, matching the "AES/CBC/PKCS7Padding" ciphers used above.
            KeyGenerator generator  = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyId,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            builder.setKeySize(256);
            builder.setUserAuthenticationRequired(true);

            generator.init(builder.build());
            return generator.generateKey();
        }
	}

	/**
	 * 获得RSA公钥字符串值
	 * @return RSA公钥字符串值
	 */
	@Override
	public String getPublickeyString(String alias) {
		try {
			if(keyStore==null){
				initKeyStore(FINGER_RSA_KEYID);
			}
			
			KeyStore.Entry entry = keyStore.getEntry(FINGER_RSA_KEYID, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return "";
			}
			Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
	        // The result is hex modulus, a comma, then hex exponent; an exponent of 65537 is
	        // written as "10001".
	        String modulusHexstr = pk.getModulus().toString(16);
	        String exponentHexstr = pk.getPublicExponent().toString(16);
			return modulusHexstr+"," + exponentHexstr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获得有效公钥对象
	 * @return RSA公钥对象
	 */
	@Override
	public RSAPublicKey getPublickey(String alias) {
		try {
			if(keyStore==null){
				initKeyStore(FINGER_RSA_KEYID);
			}
			
			KeyStore.Entry entry = keyStore.getEntry(FINGER_RSA_KEYID, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
			return pk;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 使用指定私钥ID的公钥进行加密
	 * @param keyid 密钥标识 2
	 * @param encodeText 待加密数据
	 * @return 返回加密数据 Base64数据
	 */
	public String rsaEncryptString(Cipher cipher,String encodeText,String keyid) {
		if("".equals(keyid) || "".equals(encodeText)) {
			return "";
		}
		//明文->编码->公加密->输出乱码->Base64转码输出字符串(不能直接使用UTF8转出WORD,否则数据被破坏)
		byte[] encodedBytes = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(encodeText.getBytes("UTF-8"));
            // Closing the stream runs doFinal, which produces the OAEP block, so the bytes are
            // read only after close.
            cipherOutputStream.close();
            encodedBytes = outputStream.toByteArray();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// DEFAULT flags insert line breaks, which toDecryptString removes before decoding.
		return android.util.Base64.encodeToString(encodedBytes, android.util.Base64.DEFAULT);
	}

	
	/**
	 * 使用指定私钥ID对Base64密钥进行解密
	 * @param keyid 密钥标识 2
	 * @param decodeText BASE64输出字符串
	 * @return 解密出的明文
	 */
	public String rsaDecryptString(Cipher cipher,String decodeText,String keyid) {
		// Returns "" on empty input. Any failure is rethrown as a RuntimeException.
		String decodedText = "";
		if("".equals(keyid) || "".equals(decodeText)) {
			return "";
		}
		try {
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(android.util.Base64.decode(decodeText, android.util.Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Plaintext is collected byte by byte, since CipherInputStream releases the decrypted
            // data once the whole RSA block has been read.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            // convert to byte array for string creation
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            decodedText = new String(bytes, 0, bytes.length, "UTF-8");
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return decodedText;
	}

    /**
     * Only one IV is kept per alias, so each AES encryption overwrites it, and only the latest
     * ciphertext can be decrypted with the stored value.
     */
    public void saveIV(String alias,String data){
        saveSharedPreferences(alias, data);
    }

    public void removeIV(String alias){
        deleteSharedPreferences(alias);
    }

    public String getIV(String alias){
        return getSharedPreferencesStringValue(alias);
    }

    /**
     * Saves the cipher's IV, which the keystore chose when the cipher was initialised, before
     * running doFinal; keyid is not used.
     */
    private String aesProtectionData(Cipher cipher,String keyid,byte[] encodedBytes) throws Exception {
        try {
            String iv = cn.wind.smjce.util.encoders.Base64.toBase64String(cipher.getIV());
            removeIV(FINGER_IV);
            saveIV(FINGER_IV, iv);

            byte[] encodedData = cipher.doFinal(encodedBytes);
			// URL_SAFE encoding must be matched by the URL_SAFE decode in aesDecryptData.
			return android.util.Base64.encodeToString(encodedData,android.util.Base64.URL_SAFE);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * AES算法加密明文，返回Base64字符串
     */
    public String aesEncodeData(Cipher cipher,String keyid,String encodeText) throws Exception {
		try {
			return aesProtectionData(cipher,keyid,encodeText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * On N and later it ensures the enrollment-bound GCM key exists and sets IS_BIOMETRIC. Earlier
     * versions instead save the current finger-ID list as its toString form, for example "[1, 2]".
     */
    public void saveFingerPrintStatus(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            saveSecretKey(context);
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(IS_BIOMETRIC, true).commit();
        }else {
            List<Integer> fingerIDList = getAllFingerPrint(context);
            SharedPreferences isprint_device_preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String preFingerList = isprint_device_preferences.getString(FingerHandle.ALL_FINGER_YESSAFE_SHAREDPREFERENCES_KEY, "");
            SharedPreferences.Editor sp;
            sp = isprint_device_preferences.edit();
            sp.putString(ALL_FINGER_YESSAFE_SHAREDPREFERENCES_KEY, fingerIDList.toString());
            sp.apply();
        }
    }


    /**
     * The cipher must be an AES decrypt cipher initialised with the stored IV and authorised by
     * the dialog; Base64 or padding errors are rethrown unchanged.
     */
    public String aesDecryptData(Cipher cipher, String decryptKeyid, String encodeValue) throws Exception {
        try {
            byte[] decodedData;
            decodedData = android.util.Base64.decode(encodeValue, android.util.Base64.URL_SAFE);
            byte[] result = cipher.doFinal(decodedData);
            return new String(result, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
			throw e;
        }
    }


    /**
	 * 判断指纹信息是否变化
	 *
	 */
    public boolean fingerIsChange(Context context){
        SharedPreferences isprint_device_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preFingerList = "";
        if (isprint_device_preferences.getBoolean(IS_BIOMETRIC, false)
                &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !checkSecretKeyAvailable(context,null);
		}else {
            List<Integer> fingerIDList = getAllFingerPrint(context);
            preFingerList = isprint_device_preferences.getString(FingerHandle.ALL_FINGER_YESSAFE_SHAREDPREFERENCES_KEY, "");
            if ("".equals(preFingerList)) {
                return false;
            }
            if (preFingerList != null && !preFingerList.equals(fingerIDList.toString())) {
                return true;
            }
        }
        return false;

    }


    /**
     * 获得所有指纹的id
     */
    public static List<Integer> getAllFingerPrint( Context context) {
        FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        List<Integer> fingerIDList = new ArrayList<Integer>();
        Class<?> clazz = null;
        try {
            Method getEnrolledFingerprints = Class.forName("android.hardware.fingerprint.FingerprintManager").getDeclaredMethod("getEnrolledFingerprints");
            getEnrolledFingerprints.setAccessible(true);
            Object invoke = getEnrolledFingerprints.invoke(mFingerprintManager);
            if (invoke != null) {
                ArrayList<Object> list = (ArrayList<Object>) invoke;
                for (Object mFingerpint : list) {
                    Class cls = mFingerpint.getClass();
                    // Elements are matched by simple class name, and the Fingerprint class is
                    // loaded once and reused for the later elements.
                    if (cls.getSimpleName().equals("Fingerprint")) {
                        if (clazz == null) {
                            clazz = Class.forName("android.hardware.fingerprint.Fingerprint");
                        }
                        try {
                            Field mFingerId = clazz.getDeclaredField("mFingerId");
                            mFingerId.setAccessible(true);
                            int finger_id = (Integer) mFingerId.get(mFingerpint);
                            fingerIDList.add(finger_id);
                        } catch (NoSuchFieldException e1) {
                            e1.printStackTrace();
                        } catch (Throwable e2) {
                            throw e2;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }


        return fingerIDList;
    }

    /**
     * 生成密钥
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void saveSecretKey(Context context) {
        try {
            // Dots in the package name become underscores: "com.example.app" gives
            // "com_example_app_finger_key", the same default alias that checkSecretKeyAvailable
            // builds.
            String secretId = context.getPackageName().replaceAll("\\.", "_") + "_finger_key";
            if (checkSecretKeyAvailable(context,secretId)){
                return;
            }

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(secretId, KeyProperties.PURPOSE_ENCRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setInvalidatedByBiometricEnrollment(true);

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }
    /**
     * 检测该手机和系统是否有效，true为该密钥有效
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkSecretKeyAvailable(Context context, String scecret) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String secretId;
            if(TextUtils.isEmpty(scecret)){
                secretId = context.getPackageName().replaceAll("\\.", "_") + "_finger_key";
            }else{
                secretId = scecret;
            }
			SecretKey secretKey = (SecretKey) keyStore.getKey(secretId,null);
            if (secretKey != null) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					keyStore.load(null);
                    cipher.init(Cipher.ENCRYPT_MODE,secretKey);
                    return true;
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    return false;
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
					// KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so
					// an invalidated key is deleted here, and the next saveFingerPrintStatus
					// generates a replacement.
					keyStore.deleteEntry(secretId);
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }
	/**
	 * Holds the dialog most recently created by proceed.
	 */
	public FingerprintAuthDialog fragment = null;

}
