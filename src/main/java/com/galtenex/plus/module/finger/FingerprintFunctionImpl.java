/*
 * Carries out fingerprint enable and login for the APPLoginFunction contract through one
 * process-wide instance and the FingerHandle singleton. enableCallBack decrypts the caller's
 * encoded PIN, encrypts it with the cipher unlocked by a fingerprint match and stores it;
 * loginCallBack reads FINGER_PIN, decrypts it the same way, checks its SHA-1 against password_hash
 * in client_preferences and returns the PIN. disable and clear remove the keystore aliases and the
 * FINGER_PIN and FINGER_IV preferences, and hasLoginMethod reports whether FINGER_PIN is set.
 * Results reach the caller only through CallBackResult, and the dialog is dismissed on every
 * prompt outcome.
 */
package com.galtenex.plus.module.finger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.fingerprint.FingerprintManager.AuthenticationResult;
import android.os.Build;

import cn.wind.smjce.util.encoders.Base64;

import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginFunction;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginResponBean;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.ToolUtils;
import com.galtenex.calnoro.algorithm.AES256Concrete;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.strings.NativeHelper;

@SuppressLint("NewApi")
public class FingerprintFunctionImpl implements APPLoginFunction {
    public static final String TAG = "FingerprintFunctionImpl";

    /**
     * Last FingerHandle used by a callback flow; loginCallBack reads it for the key check.
     */
    FingerHandle mfingerHandle ;


    /**
     * Application context captured on first construction and shared by every call, so the
     * singleton holds no activity.
     */
    public static Context mContext ;


    static FingerprintFunctionImpl fingerprintFunction = null;

    private FingerprintFunctionImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build one instance; the context given on later calls
     * is ignored.
     */
    public synchronized static FingerprintFunctionImpl getInstance(Context context) {
        if (fingerprintFunction == null) {
            fingerprintFunction = new FingerprintFunctionImpl(context);
        }
        return fingerprintFunction;
    }

    /**
     * The synchronous form always throws; enabling goes through enableCallBack.
     */
    @Override
    public APPLoginResponBean enable(Object object) throws Exception {
        throw new IllegalStateException("FingerPrint has no implements enable function");
    }

    /**
     * The synchronous form always throws; login goes through loginCallBack.
     */
    @Override
    public APPLoginResponBean login(Object object) throws Exception {
        throw new IllegalStateException("FingerPrint has no implements login function");
    }

    /**
     * Removes the AES alias FINGER_AES_KEYID, the RSA alias FINGER_KEYID and the stored
     * FINGER_PIN, then FINGER_IV from the BaseHandle preferences file; apply writes that change in
     * the background, and 0 is returned whatever the deletes report.
     */
    @Override
    public int disable() {

        FingerHandle fingerHandle = FingerHandle.getInstance(mContext);

        // finger 相关

        // 删除 AES
        fingerHandle.deleteAesKey("FINGER_AES_KEYID");
        // 删除 RSA
        fingerHandle.deleteRsaKey("FINGER_KEYID");
        // 删除 SharedPreferences
        fingerHandle.deleteSharedPreferences("FINGER_PIN");


        SharedPreferences sharedPreferences = BaseHandle.getSharedPreferences(mContext);
        Editor editor = sharedPreferences.edit();
        //删除IV
        editor.remove("FINGER_IV");
        editor.apply();
        return 0;
    }

    /**
     * Same clean-up as disable, except that the AES alias comes from NativeHelper.getString(198)
     * and commit writes the change before returning.
     */
    @Override
    public void clear() {
        FingerHandle fingerHandle = FingerHandle.getInstance(mContext);
        // finger 相关

        // 删除 AES
        fingerHandle.deleteAesKey(NativeHelper.getString(198));
        // 删除 RSA
        fingerHandle.deleteRsaKey("FINGER_KEYID");
        // 删除 SharedPreferences
        fingerHandle.deleteSharedPreferences("FINGER_PIN");

        SharedPreferences sharedPreferences = BaseHandle.getSharedPreferences(mContext);
        Editor editor = sharedPreferences.edit();
        //删除IV
        editor.remove("FINGER_IV");
        editor.commit();
    }


    /**
     * callBackResult must be non-null for the early returns below, which call it unchecked; only
     * the prompt callbacks test it for null. Checks run in order: keystore hardware and an
     * enrolled fingerprint, then the FingerprintBean type, then a non-empty encoded PIN.
     */
    @SuppressLint("NewApi")
    @Override
    public void enableCallBack(Object object, final CallBackResult callBackResult) throws Exception {
        boolean checkKeyStore = ToolUtils.checkHardwarKeyStore(mContext);
        boolean checkFingerprint = ToolUtils.checkHasEnrollFingerprint(mContext);
        if (!checkKeyStore || !checkFingerprint) {
            APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_DISABLE);
            callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_DISABLE, aPPLoginResponBean);
            return;

        }

        if (!(object instanceof FingerprintBean)) {
            APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR);
            callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR, aPPLoginResponBean);
            return;
        }

        final FingerprintBean fingerprintBean = (FingerprintBean) object;
        // 清空SharedPreferences IV
        SharedPreferences sharedPreferences1 = BaseHandle.getSharedPreferences(fingerprintBean.getActivity());
        Editor editor = sharedPreferences1.edit();
        editor.remove("FINGER_IV");
        editor.apply();

        final String encodePin = fingerprintBean.getEncodePin();
        if (encodePin == null || "".equals(encodePin)) {
            APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR);
            callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR, aPPLoginResponBean);
            return;
        }
        final FingerHandle fingerHandle = FingerHandle.getInstance(fingerprintBean.getActivity());
        // Mode 0 is used for both initCipher and proceed here, while loginCallBack uses 1.
        fingerHandle.initCipher(0);
        mfingerHandle = fingerHandle;
        fingerHandle.proceed(fingerprintBean.getActivity(), 0, "", new FingerCallback() {
            @Override
            public void onAuthenticated(AuthenticationResult result,String source) {

                APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                try {


                    // encodePin is Base64 of AES256Concrete output keyed with the Android ID
                    // bytes, the same form loginCallBack returns as Password_Encrypt, so decoding
                    // yields the plain PIN.
                    AES256Concrete aes256 = new AES256Concrete();
                    String pin = new String(
                            aes256.decode(Base64.decode(encodePin.getBytes()), AndroidUtility.getAndroidId(mContext).getBytes()));

                    // The PIN is URL-safe Base64 encoded, encrypted by the cipher unlocked by the
                    // match, and the result is URL-safe Base64 encoded again; without NO_WRAP each
                    // encoding ends in a newline, so PIN 1234 becomes MTIzNA== plus a newline
                    // before encryption. loginCallBack undoes these steps in reverse order.
                    final Cipher cipher = result.getCryptoObject().getCipher();
                    //Use cipher

                    byte[] pinCipher = cipher.doFinal(android.util.Base64.encode(pin.getBytes(), android.util.Base64.URL_SAFE));

                    String pinStr = new String(android.util.Base64.encode(pinCipher, android.util.Base64.URL_SAFE), "UTF-8");
                    // Stored through FingerHandle under the key from NativeHelper.getString(1794).
                    fingerHandle.saveSharedPreferences(NativeHelper.getString(1794), pinStr);

                    // saveFingerPrintStatus runs before success is reported, so a failure there is
                    // reported as -1 instead of 0.
                    fingerHandle.saveFingerPrintStatus(mContext);
                    aPPLoginResponBean.setCode(0);
                    if (callBackResult != null) {
                        callBackResult.returAPPLoginResponBean(0, aPPLoginResponBean);
                    }

                } catch (Exception e) {
                    // A bad encodePin, a cipher failure or any other exception from the steps
                    // above ends here with code -1.
                    e.printStackTrace();
                    if (callBackResult != null) {
                        aPPLoginResponBean.setCode(-1);
                        callBackResult.returAPPLoginResponBean(-1, aPPLoginResponBean);
                    }
                } finally {
                    // Runs on success and failure alike; dismissAllowingStateLoss still closes the
                    // dialog after the activity has saved its state.
                    if (fingerHandle.fragment != null) {
                        fingerHandle.fragment.dismissAllowingStateLoss();
                    }
                }

            }

            // Passes the platform error code and text through; errString + "" turns a null message
            // into the string null.
            @Override
            public void onError(int type,int errorCode, CharSequence errString) {
                if (callBackResult != null) {
                    APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                    aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_AUTH_FAILED);
                    aPPLoginResponBean.setFingerErrorCode(errorCode);
                    aPPLoginResponBean.setFingerErrorString(errString + "");
                    callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_AUTH_FAILED, aPPLoginResponBean);
                }
                if (fingerHandle.fragment != null) {
                    fingerHandle.fragment.dismissAllowingStateLoss();
                }

            }

            // Reports the user's cancel as YESSAFE_BIOMETRIC_USER_CANCEL and closes the dialog.
            @Override
            public void onCancel() {
                if (callBackResult != null) {
                    APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                    aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL);
                    callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL, aPPLoginResponBean);
                }
                if (fingerHandle.fragment != null) {
                    fingerHandle.fragment.dismissAllowingStateLoss();
                }

            }

        });

    }


    /**
     * Runs the same hardware, enrollment and type checks as enableCallBack, again requiring
     * callBackResult to be non-null for those early returns.
     */
    @Override
    public void loginCallBack(Object object, final CallBackResult callBackResult) throws Exception {
        boolean checkHardwarKeyStore = ToolUtils.checkHardwarKeyStore(mContext);
        boolean checkHasEnrollFingerprint = ToolUtils.checkHasEnrollFingerprint(mContext);
        if (!checkHardwarKeyStore || !checkHasEnrollFingerprint) {
            APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_DISABLE);
            callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_DISABLE, aPPLoginResponBean);
            return;
        }

        if (!(object instanceof FingerprintBean)) {
            APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR);
            callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_PARAMETER_ERROR, aPPLoginResponBean);
            return;
        }

        final FingerprintBean fingerprintBean = (FingerprintBean) object;

        final String encodePin = fingerprintBean.getEncodePin();


        final FingerHandle fingerHandle = FingerHandle.getInstance(fingerprintBean.getActivity());
        // Mode 1 sets the handle up for the login prompt, matching the mode passed to proceed
        // below.
        fingerHandle.initCipher(1);
        mfingerHandle = fingerHandle;
        // Once is_biometric is set, a key that checkSecretKeyAvailable rejects ends the call
        // before any prompt; the bean says YESSAFE_BIOMETRIC_INVALIDATED while the callback code
        // is -1.
        if (fingerHandle.getSharedPreferencesBooleanValue("is_biometric")) {
            if (!mfingerHandle.checkSecretKeyAvailable(mContext, null)) {
                if (callBackResult != null) {
                    APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                    aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED);
                    callBackResult.returAPPLoginResponBean(-1, aPPLoginResponBean);
                }
                return;
            }
        }


        fingerHandle.proceed(fingerprintBean.getActivity(), 1, "", new FingerCallback() {
            @Override
            public void onAuthenticated(AuthenticationResult result,String source) {
                // One charset, from NativeHelper.getString(1800), is used both to read the stored
                // string as bytes and to build the PIN string.
                String charsetName = NativeHelper.getString(1800);
                APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();

                try {


                    // A missing FINGER_PIN leaves fingerPin null, and the getBytes call below then
                    // throws into the generic catch.
                    String fingerPin = fingerHandle.getSharedPreferencesStringValue("FINGER_PIN");
                    final Cipher cipher = result.getCryptoObject().getCipher();
                    //Use cipher


                    byte[] encryptCipherPIN = android.util.Base64.decode(fingerPin.getBytes(charsetName), android.util.Base64.URL_SAFE);
                    // Reverses the enable encoding: URL-safe Base64 decode, decrypt with the
                    // matched cipher, then URL-safe Base64 decode again to reach the PIN bytes.
                    byte[] decryptedCipherPin = cipher.doFinal(encryptCipherPIN);

                    // PIN 处理
                    byte[] decryptedPin = android.util.Base64.decode(decryptedCipherPin, android.util.Base64.URL_SAFE);

                    String pin = new String(decryptedPin, charsetName);


                    // 计算 SHA-1 ,将结果 BASE64

                    MessageDigest sha1 = MessageDigest.getInstance("sha-1");
                    // The SHA-1 digest of the PIN, taken over its bytes in the platform default
                    // charset, is Base64 encoded and compared with password_hash; a missing hash
                    // reads as an empty string and cannot match a digest.
                    sha1.update(pin.getBytes());
                    String b = new String(Base64.encode(sha1.digest()));

                    // 相比较

                    SharedPreferences sp = fingerprintBean.getContext().getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
                    String storedHash = sp.getString("password_hash", "");

                    // The mismatch branch runs only when callBackResult is non-null; it returns
                    // early, and the finally block still dismisses the dialog.
                    if (!b.equals(storedHash) && callBackResult != null) {
                        aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_PIN_FAILED);
                        callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_PIN_FAILED, aPPLoginResponBean);
                        return;
                    }
                    // On API 24 and up, a successful match while is_biometric is unset calls
                    // saveFingerPrintStatus.
                    if (!fingerHandle.getSharedPreferencesBooleanValue("is_biometric") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fingerHandle.saveFingerPrintStatus(mContext);
                    }

                    if (callBackResult != null) {
                        // passwordEncrypt is built with the same AES256Concrete key and Base64
                        // step that enableCallBack reverses, so the caller can pass it back as an
                        // encoded PIN; the bean also carries the plain PIN.
                        AES256Concrete aes256 = new AES256Concrete();
                        String passwordEncrypt = new String(Base64
                                .encode(aes256.encode(pin.getBytes(), AndroidUtility.getAndroidId(mContext).getBytes())));
                        aPPLoginResponBean.setFingerPin(pin);
                        aPPLoginResponBean.setPassword_Encrypt(passwordEncrypt);
                        aPPLoginResponBean.setCode(0);
                        callBackResult.returAPPLoginResponBean(0, aPPLoginResponBean);
                    }

                } catch (IllegalBlockSizeException | UnsupportedEncodingException | NoSuchPaddingException
                        | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                    // These crypto and encoding failures are reported as
                    // YESSAFE_BIOMETRIC_INVALIDATED in the bean, with callback code -1.
                    e.printStackTrace();
                    if (callBackResult != null) {
                        aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED);
                        callBackResult.returAPPLoginResponBean(-1, aPPLoginResponBean);
                    }

                } catch (Exception e) {
                    // Other exceptions, such as a null FINGER_PIN, are split by fingerIsChange:
                    // true gives YESSAFE_BIOMETRIC_INVALIDATED, false gives -1 with the
                    // exception's message.
                    e.printStackTrace();
                    if (callBackResult != null) {
                        // 指纹变更时返回 YESSAFE_BIOMETRIC_INVALIDATED 错误码
                        if (fingerHandle.fingerIsChange(mContext) ) {
                            aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_INVALIDATED);
                            TokenPlusLogUtils.e(TAG,"Exception ="+e.getMessage()+" (YESSAFE_BIOMETRIC_INVALIDATED|fingerIsChange)");
                            callBackResult.returAPPLoginResponBean(-1, aPPLoginResponBean);
                        } else {
                            aPPLoginResponBean.setCode(-1);
                            aPPLoginResponBean.setFingerErrorString(e.getLocalizedMessage());
                            callBackResult.returAPPLoginResponBean(-1, aPPLoginResponBean);
                        }

                    }

                } finally {
                    // Dismisses the dialog on every onAuthenticated path, including the early PIN
                    // mismatch return.
                    if (fingerHandle.fragment != null) {
                        fingerHandle.fragment.dismissAllowingStateLoss();
                    }
                }

            }

            // Same handling as the enable flow: YESSAFE_BIOMETRIC_AUTH_FAILED with the platform
            // error code and text, then the dialog closes.
            @Override
            public void onError(int type,int errorCode, CharSequence errString) {
                if (callBackResult != null) {
                    APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                    aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_AUTH_FAILED);
                    aPPLoginResponBean.setFingerErrorCode(errorCode);
                    aPPLoginResponBean.setFingerErrorString(errString + "");
                    callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_AUTH_FAILED, aPPLoginResponBean);
                }
                if (fingerHandle.fragment != null) {
                    fingerHandle.fragment.dismissAllowingStateLoss();
                }

            }

            // Cancel reports YESSAFE_BIOMETRIC_USER_CANCEL and closes the dialog, as in the enable
            // flow.
            @Override
            public void onCancel() {
                if (callBackResult != null) {
                    APPLoginResponBean aPPLoginResponBean = new APPLoginResponBean();
                    aPPLoginResponBean.setCode(APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL);
                    callBackResult.returAPPLoginResponBean(APPLoginErrorCode.YESSAFE_BIOMETRIC_USER_CANCEL, aPPLoginResponBean);
                }
                if (fingerHandle.fragment != null) {
                    fingerHandle.fragment.dismissAllowingStateLoss();
                }

            }

        });


    }


    /**
     * True only when a non-empty FINGER_PIN is stored; the keystore key and its validity are not
     * checked.
     */
    @Override
    public boolean hasLoginMethod() {
        FingerHandle fingerHandle = FingerHandle.getInstance(mContext);
        String fingerPin = fingerHandle.getSharedPreferencesStringValue("FINGER_PIN");
        if (fingerPin != null && !"".equals(fingerPin)) {
            return true;
        }
        return false;
    }

}
