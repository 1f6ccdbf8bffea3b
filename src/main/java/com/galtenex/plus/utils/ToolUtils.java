/*
 * Gathers static helpers: root detection with a timestamped result cached in SharedPreferences,
 * URL query splitting and rebuilding, and checking a signed URL against a certificate file. It
 * also covers AES key creation, hardware-backed key and fingerprint checks, and small dialog
 * helpers. RootRunnable ties the root pieces together: it reads the cached RootInfo, and when none
 * exists or it is more than an hour old, it runs isRooted through getRootState and saves the new
 * result as JSON. verify reads its certificate from a path built on FileUtils.SDPATH, so that
 * static must already be set, which the TokenX509TrustManager constructor does.
 */
package com.galtenex.plus.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.view.View;

import com.galtenex.plus.R;
import com.galtenex.plus.widget.CustomAlertDialog;
import com.galtenex.calnoro.algorithm.Base64;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

import app.strings.NativeHelper;

public class ToolUtils {
    protected static final int DEFAULT_KEY_SIZE = 2048;
    public static final String TAG = "ToolUtils";

    /**
     * Cached root-check result: the epoch-millisecond time the check ran and whether the device
     * was found rooted; flexjson serialises it through these getters and setters.
     */
    public static class RootInfo {
        private Long currentTime;
        private boolean state;

        public Long getCurrentTime() {
            LogUtils.loge(NativeHelper.getString(34), "[ToolUtils.getCurrentTime]");
            return this.currentTime;
        }

        public void setCurrentTime(Long l) {
            LogUtils.loge(TAG, "[ToolUtils.setCurrentTime]");
            this.currentTime = l;
        }

        public boolean isState() {
            LogUtils.loge(TAG, "[ToolUtils.isState]");
            return this.state;
        }

        public void setState(boolean z) {
            LogUtils.loge(TAG, "[ToolUtils.setState]");
            this.state = z;
        }
    }

    /**
     * Starts an su shell, writes the given command followed by exit, waits for the process to end,
     * and returns a reader over its standard output. The caller owns the returned stream and must
     * close it; if su cannot be started, exec throws and the exception propagates.
     */
    public static DataInputStream Terminal(String str) throws Exception {
        LogUtils.loge(NativeHelper.getString(1008), "[ToolUtils.Terminal]");
        DataInputStream dataInputStream;
        Process exec = Runtime.getRuntime().exec("su");
        OutputStream outputStream = exec.getOutputStream();
        dataInputStream = new DataInputStream(exec.getInputStream());
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        dataOutputStream.writeBytes(str + "\n");
        dataOutputStream.flush();
        dataOutputStream.writeBytes("exit\n");
        dataOutputStream.flush();
        exec.waitFor();
        dataOutputStream.close();
        exec.getErrorStream().close();

        return dataInputStream;
    }

    // Looks for an su binary in common locations, then tries a command through a root shell
    public static boolean isRooted() throws Exception {
        LogUtils.loge(TAG, "[ToolUtils.isRooted]");
		// An existing su file in any of these directories counts as rooted, without spawning a
		// process.
		String[] strArr = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
		boolean b2;

        // The bound of 5 matches the number of directories above.
        for (int i = 0; i < 5; i++) {
            try {
                if (new File(strArr[i] + "su").exists()) {
                    b2 = true;
                    return b2;
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
        try {
            // Fallback check: if a root shell lists /data/ and prints at least one line, the
            // device counts as rooted; empty output means not rooted, and a failure to start su is
            // rethrown.
            DataInputStream terminalStream = Terminal("ls /data/");
            try {
                if (terminalStream.readLine() != null) {
                    b2 = true;
                } else {
                    b2 = false;
                }
            } finally {
                terminalStream.close();
            }
            return b2;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Always returns false and performs no check.
     */
    public static boolean isRootSystem() {
        LogUtils.loge(TAG, "[ToolUtils.isRootSystem]");
        return false;
    }

    /**
     * Stores a new RootInfo, stamped with the current time, as JSON under the "isRoot" key;
     * excluding "*.class" keeps the class name out of the JSON, and apply() writes asynchronously.
     */
    public static void saveRootInfo(SharedPreferences sharedPreferences, boolean z) {
        LogUtils.loge(TAG, "[ToolUtils.saveRootInfo]");
        RootInfo rootInfo = new RootInfo();
        rootInfo.setCurrentTime(Long.valueOf(System.currentTimeMillis()));
        rootInfo.setState(z);
        String exclude = new JSONSerializer().exclude("*.class").deepSerialize(rootInfo);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("isRoot", exclude);
        edit.apply();
    }

    /**
     * The empty default means nothing has been stored yet, which gives null; otherwise the stored
     * JSON is turned back into a RootInfo.
     */
    public static RootInfo getRootInfo(SharedPreferences sharedPreferences) {
        RootInfo rootInfo;
        LogUtils.loge(TAG, "[ToolUtils.getRootInfo]");
        String string = sharedPreferences.getString("isRoot", "");
        if ("".equals(string)) {
            rootInfo = null;
        } else {
			rootInfo = new JSONDeserializer<RootInfo>().deserialize(string, RootInfo.class);
        }
        return rootInfo;
    }

    /**
     * Gives the same result as isRooted; exceptions from the su check propagate to the caller.
     */
    public static boolean getRootState() throws Exception {
        LogUtils.loge(TAG, "[ToolUtils.getRootState]");
		boolean b;
        if (isRooted()) {
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Prefixes the version string resource to the package versionName. A null or empty versionName
     * gives "" without the prefix, while a lookup failure is logged and returns the prefix alone.
     */
    public static String getAppVersionName(Context context) {
        String str = "";
        LogUtils.loge(TAG, "[ToolUtils.getAppVersionName]");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            str = packageInfo.versionName;
            if (str == null || str.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            AndroidUtility.logError("VersionInfo", "Exception", e);
        }
        return context.getString(R.string.version) + str;
    }

    public static void dismissProgress(ProgressDialog progressDialog) {
        LogUtils.loge(TAG, "[ToolUtils.dismissProgress]");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Always builds and shows a new spinner dialog (style 0) with the given message resource; a
     * dialog passed in is only dismissed, never reused, and the new dialog is not returned to the
     * caller.
     */
    public static void showProgress(ProgressDialog progressDialog, int i, Context context) {
        LogUtils.loge(TAG, "[ToolUtils.showProgress]");
        if (progressDialog == null) {
            ProgressDialog progressDialog2 = new ProgressDialog(context);
            progressDialog2.setProgressStyle(0);
            progressDialog2.setTitle((CharSequence) null);
            progressDialog2.setMessage(context.getResources().getString(i));
            progressDialog2.setCanceledOnTouchOutside(false);
            progressDialog2.show();
            return;
        }
        progressDialog.dismiss();
        ProgressDialog progressDialog3 = new ProgressDialog(context);
        progressDialog3.setProgressStyle(0);
        progressDialog3.setTitle((CharSequence) null);
        progressDialog3.setMessage(context.getResources().getString(i));
        progressDialog3.setCanceledOnTouchOutside(false);
        progressDialog3.show();
    }

    /**
     * Returns false only when the signature verifies; every other path returns true. For
     * "p?sessionkey=k&a=1|QUJD", the signed text is everything before the last '|'
     * ("p?sessionkey=k&a=1") and the signature is "QUJD". A URL without "sessionkey=" or '|', a
     * signature that is not Base64, or any exception also gives true.
     */
    public static boolean urlCheckSign(String str, Context context, String str2, String str3) {
        LogUtils.loge(TAG, "[ToolUtils.urlCheckSign]");
		boolean contains;
        boolean z = true;
        try {
            if (str.contains("sessionkey=") && str.contains("|")) {
                String substring = str.substring(0, str.lastIndexOf("|"));
                String substring2 = str.substring(str.lastIndexOf("|") + 1);
                // Requires a non-empty standard Base64 string whose length is a multiple of four,
                // with at most two trailing '=' characters.
                if (!Pattern.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$", substring2)) {
                    return true;
                }
                contains = verify(substring.getBytes(), context, substring2, str2, str3);
            } else {
                return true;
            }

            return !contains;
        } catch (Exception e) {
            e.printStackTrace();
            return z;
        }

    }

    /**
     * Checks a SHA1withRSA signature over the bytes with the public key of the certificate at
     * SDPATH + "/" + str3 + "/" + str2. A missing file gives false, and any error is printed and
     * also gives false.
     */
    public static boolean verify(byte[] bArr, Context context, String str, String str2, String str3) throws Exception {
        LogUtils.loge(TAG, "[ToolUtils.verify]");
    	boolean verify = false;
        try {
            Certificate certificate = getCertificate(FileUtils.SDPATH + "/" + str3 + "/" + str2);
            if (certificate == null) {
                return false;
            }
            Signature instance = Signature.getInstance("SHA1WithRSA");
            instance.initVerify(certificate.getPublicKey());
            instance.update(bArr);

            verify = instance.verify(Base64.decode(str));
            return verify;

        } catch (Exception e) {
            e.printStackTrace();
            return verify;
        }
    }

    /**
     * Parses a certificate from a raw resource; the stream is closed in finally and errors
     * propagate.
     */
    public static Certificate getCertificate(Context context, int i) throws Exception {
        LogUtils.loge(TAG, "[ToolUtils.getCertificate]");
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(i);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            Certificate generateCertificate = certificateFactory.generateCertificate(inputStream);

            return generateCertificate;
        } catch (Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    /**
     * Returns null for a null path or a missing file, and otherwise the parsed certificate; parse
     * and IO errors propagate after the stream is closed.
     */
    public static Certificate getCertificate(String str) throws Exception {
        LogUtils.loge(TAG, "[ToolUtils.getCertificate]");
        Certificate certificate = null;
        if (str == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            try {
                File file = new File(str);
				
                if (!file.exists()) {
                    return null;
                }
                inputStream = new FileInputStream(file);
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                certificate = certificateFactory.generateCertificate(inputStream);

            } catch (Exception e) {
                throw e;
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

		return certificate;
        

    }

    /**
     * Cuts at the first '?', so "a/b?x=1" gives "a/b"; a string without '?' comes back unchanged.
     */
    public static String getUrlNoParam(String str) {
        LogUtils.loge(TAG, "[ToolUtils.getUrlNoParam]");
        if (str.contains("?")) {
            LogUtils.logd(TAG, "requestURL: " + str);
            str = str.substring(0, str.indexOf("?"));
        }
        return str;
    }

    /**
     * Returns everything after the first '?', so "a/b?x=1&y=2" gives "x=1&y=2"; with no '?' it
     * returns null.
     */
    public static String getParamToStr(String str) {
        LogUtils.loge(TAG, "[ToolUtils.getParamToStr]");
        if (str.contains("?")) {
            return str.substring(str.indexOf("?") + 1);
        }
        return null;
    }

    /**
     * Splits the query on '&' and splits each part at its first '='; parts without '=' are
     * dropped. For "a?info=999&flag&k=a=b" this gives (info, 999) and (k, a=b). No '?' gives null,
     * and a query whose parts all lack '=' gives an empty list.
     */
    public static List<BasicNameValuePair> getParamToPair(String str) {
        LogUtils.loge(TAG, "[ToolUtils.getParamToPair]");
        List<BasicNameValuePair> arrayList = new ArrayList<>();
        if (str.contains("?")) {
            String[] split = str.substring(str.indexOf("?") + 1).split("&");
            if (split == null || split.length <= 0) {
                return null;
            }
            for (String str2 : split) {
                if (str2 != null && !"".equals(str2) && str2.contains("=")) {
                    String[] split2 = str2.split("=", 2);
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair(split2[0], split2.length > 1 ? split2[1] : "");
                    arrayList.add(basicNameValuePair);
                }
            }
            return arrayList;
        }
        return null;
    }

    /**
     * Joins each name=value with '&' without URL encoding, so [(a,1),(b,2)] gives "a=1&b=2"; a
     * null or empty list gives null, and a null value is appended as the text "null".
     */
    public static String getParamFromPair(List<BasicNameValuePair> list) {
        LogUtils.loge(TAG, "[ToolUtils.getParamFromPair]");
        if (list == null || list.size() == 0) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            BasicNameValuePair basicNameValuePair = list.get(i);
            stringBuffer.append(basicNameValuePair.getName()).append("=").append(basicNameValuePair.getValue());
            if (i < list.size() - 1) {
                stringBuffer.append("&");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Prints the results of the three URL helpers for a sample URL with three query parameters.
     */
    public static void main(String[] strArr) {
        LogUtils.loge(TAG, "[ToolUtils.main]");
        System.out.println(getUrlNoParam("https://selfservice.example:18082/TokenSelfService/ReAuthenUUU?info=999&name=1&id=2"));
        System.out.println(getParamToStr("https://selfservice.example:18082/TokenSelfService/ReAuthenUUU?info=999&name=1&id=2"));
        System.out.println(getParamToPair("https://selfservice.example:18082/TokenSelfService/ReAuthenUUU?info=999&name=1&id=2"));
    }

    /**
     * Returns its argument unchanged.
     */
    public String getString(String str) {
        LogUtils.loge(TAG, "[ToolUtils.getString]");
        return str;
    }

    public static class RootRunnable implements Runnable {
        private SharedPreferences mSharedPrefs;

        public RootRunnable(SharedPreferences sharedPreferences) {
            LogUtils.loge(NativeHelper.getString(1482), "[ToolUtils.RootRunnable]");
            this.mSharedPrefs = sharedPreferences;
        }

        // Re-checks the root state when nothing is stored or the stored result is older than an hour
        @Override
        public void run() {
            LogUtils.loge(TAG, "[ToolUtils.run]");
            try {
                boolean timeOut = false;
                RootInfo rootInfo = ToolUtils.getRootInfo(this.mSharedPrefs);
                // 3600000 ms is one hour: a result saved 3,600,001 ms ago is re-checked, while one
                // saved exactly 3,600,000 ms ago is not.
                if (rootInfo != null && System.currentTimeMillis() - rootInfo.currentTime.longValue() > 3600000) {
                    timeOut = true;
                }
                if (rootInfo == null || timeOut) {

                    if (ToolUtils.getRootState()) {
                        ToolUtils.saveRootInfo(this.mSharedPrefs, true);
                    } else {
                        ToolUtils.saveRootInfo(this.mSharedPrefs, false);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including su not being runnable, is saved as not rooted, so runs
                // within the next hour reuse that result.
                ToolUtils.saveRootInfo(this.mSharedPrefs, false);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Below API 23 it returns a 256-bit key from SecureRandom that is held only in memory, and the
     * alias plays no part. From API 23 it generates a 256-bit AES key for CBC with PKCS7 padding
     * inside AndroidKeyStore under the alias, usable without user authentication.
     */
    public static SecretKey createAesKey(String keyAlias) throws Exception {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			SecureRandom random = new SecureRandom();
			byte[] byteskeys = new byte[32];
			random.nextBytes(byteskeys);
			SecretKey secretKey = new SecretKeySpec(byteskeys, "AES");
			return secretKey;
		}else {            
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			keyGenerator.init(
					new KeyGenParameterSpec.Builder(
							keyAlias,
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
							.setKeySize(256)
							.setUserAuthenticationRequired(false)
							.build());
			return keyGenerator.generateKey();
		}
    }

	/**
	 * True only on API 23 or later when fingerprint hardware is present and at least one
	 * fingerprint is enrolled; any exception, including the class not being found, yields false.
	 */
	public static boolean checkHasEnrollFingerprint(Context context) {
		boolean result = false;
		try {
			Class.forName("android.hardware.fingerprint.FingerprintManager");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FingerprintManager fingerprintManager =	
						(FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
				if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Loads, or creates on first use, the AES key under the fixed alias "alias" in AndroidKeyStore
	 * and reports whether KeyInfo places it in secure hardware. Below API 23, or on any error, it
	 * returns false; the created key stays in the keystore for later calls.
	 */
	public static boolean checkHardwarKeyStore(Context context){
		boolean result = false;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				SecretKey masterSecretKey = (SecretKey) keyStore.getKey("alias", null);
				if (masterSecretKey == null){
					masterSecretKey = createAesKey("alias");
				}
				SecretKeyFactory factory = SecretKeyFactory.getInstance(masterSecretKey.getAlgorithm(), "AndroidKeyStore");
				KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(masterSecretKey, KeyInfo.class);
				if (keyInfo.isInsideSecureHardware()) {
					return true;
				}
			}else{
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Shows a message dialog with its "no" button hidden; both click callbacks are empty.
	 */
	public static void CustomAlertDialog(String msg, Context context){
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
		customAlertDialog.setMessage(msg);
		customAlertDialog.setButtonNOVisibility(View.GONE);
		customAlertDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {

			@Override
			public void onSureClickListener() {
			}

			@Override
			public void onCancelClickListener() {
			}
		});
	    customAlertDialog.show();
	}
}
