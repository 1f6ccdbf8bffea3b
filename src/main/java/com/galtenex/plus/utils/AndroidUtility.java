/*
 * Static helpers for a token client: screen-unit conversion, logging wrappers, a push-message slot
 * in the "client_preferences" SharedPreferences file, X.509 issuer and key extraction, ZXing QR
 * decoding, dialog, toast and Handler shortcuts, network checks, liveness-model setup and ROM
 * detection from system properties. The OTP path starts from a scanned QR string. It is split on
 * '?', parsed with loadProp or Properties, converted through Transaction and passed to
 * YESsafeTokenSDK.generateOTPByEncryptSeed, keyed by getKey and by the Android ID that
 * getAndroidId caches in SECRET_ID. Many errors raised here carry a JSON-serialized ErrorInfo as
 * their message, which sendException recognises by its leading '{' and turns into a Handler
 * message. Log output is gated either by the shared debugBool flag or by a per-call boolean,
 * depending on the overload.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;
import com.galtenex.library.Transaction;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.app.YESsafeTokenConstant;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.adapter.TranInfoAdapter;
import com.galtenex.plus.widget.RemindDialog;
import com.galtenex.plus.widget.TokenToast;
import com.galtenex.calnoro.algorithm.BigInteger;
import com.galtenex.calnoro.algorithm.OCRA;
import com.galtenex.calnoro.algorithm.RSAUtils;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.bean.StringUtility;
import com.galtenex.calnoro.utils.StringUtils;
import com.galtenex.calnoro.utils.Utility;
import com.sensetime.library.finance.common.util.FileUtil;
import com.sensetime.library.finance.liveness.LivenessCode;
import com.sensetime.library.finance.liveness.MotionLivenessApi;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

import app.strings.NativeHelper;

/**
 * Holds no instance state: every field and method is static, so SECRET_ID and debugBool are shared
 * across the whole process.
 */
public class AndroidUtility {

    /**
     * System-property keys that getSystem looks up in build.prop; the KEY_MIUI_* keys are checked
     * before the KEY_EMUI_* keys.
     */
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    /**
     * Possible return values of getSystem; an unrecognised system or an unreadable build.prop
     * yields the empty string instead.
     */
    public static final String SYS_EMUI = "sys_emui";
    public static final String SYS_MIUI = "sys_miui";
    public static final String SYS_FLYME = "sys_flyme";

    /**
     * Android ID cache that getAndroidId fills while it is empty and reuses afterwards; it is
     * public and non-final, so an assignment elsewhere changes the ID fed to OTP generation.
     */
    public static String SECRET_ID = "";
    public static final String TAG = "AndroidUtility";
    /**
     * When false, the debugBool-gated log helpers write nothing; the trace line most of them emit
     * first through LogUtils.loge is not covered by this flag.
     */
    public static boolean debugBool = false;

    /**
     * Field-name list handed to JSONSerializer.exclude whenever an ErrorInfo is serialized into an
     * exception message; its single entry is resolved through NativeHelper when the class loads.
     */
    static private String[] excludeFiled = {NativeHelper.getString(1229) };

    public static void logError(String tag,String message ){
        LogUtils.loge("AndroidUtility", "[AndroidUtility.logError]");//打印日志
        // Silent unless debugBool is set; message goes into LogUtils.loge's first argument and tag
        // into its second, the reverse of the three-argument overload.
        if(debugBool){
            LogUtils.loge(message, tag);
        }
    }

    /**
     * 像素转sp
     *
     * @param context 上下文
     * @param spValue Float值
     * @return sp值
     */
    public static int px2sp(Context context, float spValue) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.px2sp]");//打印日志
        // Divides by scaledDensity, which includes the user's font-size setting, and adds 0.5 so
        // the int cast rounds to nearest: 33 px at scaledDensity 2.0 gives 16.5 + 0.5 = 17.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue / scale + 0.5f);
    }

    /**
     * 转dip为px
     *
     * @param context  上下文
     * @param dipValue String值
     * @param icon_scale Double值
     * @return px值
     */
    public static int dip2px(Context context, String dipValue, double icon_scale) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.dip2px]");//打印日志
        // dipValue must parse as a double or NumberFormatException escapes. The 0.5 rounding term
        // is added before icon_scale is applied, so it is scaled too: "24" at density 3.0 with
        // icon_scale 0.5 gives (72 + 0.5) × 0.5 = 36.25, truncated to 36.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((Double.parseDouble(dipValue) * scale + 0.5) * icon_scale);
    }

    /**
     * 转px为dip
     *
     * @param context 上下文
     * @param pxValue Float
     * @return dip值
     */
    public static int px2dip(Context context, float pxValue) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.px2dip]");//打印日志
        // Same round-to-nearest as px2sp but on plain density: 100 px at density 2.75 gives 36.36
        // + 0.5 = 36.86, truncated to 36.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获得Android ID
     *
     * @param context 上下文
     * @return Android ID
     * @throws Exception 异常处理
     */
    public static String getAndroidId(Context context) throws Exception {
        // Reads Settings.Secure.ANDROID_ID only while SECRET_ID is empty; once it is filled, later
        // calls reuse the cached value without touching the content resolver.
        if (StringUtils.isEmpty(SECRET_ID)) {
            SECRET_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Short IDs are parsed as hexadecimal and left-padded with zeros to 16 hex digits, so
            // "1a2b" becomes "0000000000001a2b"; a non-hex value throws NumberFormatException
            // here.
            if (SECRET_ID.length() < 16) {
                SECRET_ID = String.format("%016x", Long.valueOf(Long.valueOf(SECRET_ID, 16)));
            }
        }

        // The length check runs on every call, including on the cached value, so an ID longer than
        // 16 characters fails each time with "ErrorAndroidID" and reaches the OTP methods as a
        // checked exception.
        if (SECRET_ID.length() > 16) {
            throw new Exception("ErrorAndroidID");
        }


        return SECRET_ID;
    }

    /**
     * 获取key
     *
     * @param context 上下文
     * @return key
     */
    public static String getKey(Context context) {
        // Ignores context and returns BaseActivity.PASSWORD_ENCYPYT; both QR OTP methods pass this
        // as the key argument of generateOTPByEncryptSeed, so changing it changes the codes they
        // produce.
        return BaseActivity.PASSWORD_ENCYPYT;
    }

    /**
     * 判断是否为空
     *
     * @param s String 串
     * @return boolean 是否为空
     */
    public static boolean isEmpty(String s) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.isEmpty]");//打印日志
        // Null counts as empty; a whitespace-only string does not.
        return ((s == null) || (s.length() == 0));
    }

    /**
     * 判断是否不可用
     *
     * @param vp      Properties
     * @param version String
     * @return 版本不一致时为true
     */
    public static boolean isNoUse(Properties vp, String version) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.isNoUse]");//打印日志
        // True when the "version" key is missing or its value differs from version; when the key
        // is present, a null version argument throws NullPointerException.
        boolean b = vp.get("version") == null || !version.equals(vp.get("version"));
        return b;
    }


    /**
     * 保存推送消息
     *
     * @param context Context
     * @param value   Sring
     * @return 是否保存
     */
    public static boolean savePushMessage(Context context, String value) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.savePushMessage]");//打印日志
        // Mode 0 is Context.MODE_PRIVATE; the same "client_preferences" file and "push_message"
        // key are shared with removePushMessage and getPushMessage.
        SharedPreferences.Editor editor =
                context.getSharedPreferences("client_preferences", 0).edit();

        boolean result = false;

        // Null or empty values are not stored: any earlier message stays in place and false is
        // returned.
        if (!StringUtils.isEmpty(value)) {
            editor.putString("push_message", value);
            editor.commit();
            result = true;
        }

        return result;
    }

    /**
     * 移除推送消息
     *
     * @param context Context
     * @return true
     */
    public static boolean removePushMessage(Context context) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.removePushMessage]");//打印日志
        SharedPreferences.Editor editor =
                context.getSharedPreferences("client_preferences", 0).edit();

        editor.remove("push_message");

        editor.commit();
        // Returns true whatever commit() reported.
        return true;
    }

    /**
     * 推送消息
     *
     * @param context Context
     * @return 推送消息
     */
    public static String getPushMessage(Context context) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getPushMessage]");//打印日志
        SharedPreferences preferences =
                context.getSharedPreferences("client_preferences", 0);

        // Yields "" when nothing has been saved or after removePushMessage.
        return preferences.getString("push_message", "");
    }

    /**
     * 读证书
     *
     * @param file_cert 文件路径
     * @param context Context
     * @return CA公钥证书信息
     */
    public static Map read_cert(String file_cert, Context context) {

        LogUtils.loge("AndroidUtility", "[AndroidUtility.read_cert]");//打印日志
        // The three entries are put only after every step has succeeded, so a failure leaves the
        // returned map empty rather than partly filled.
        Map cert_msg = new HashMap();
        FileInputStream inStream = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            inStream = new FileInputStream(file_cert);

            X509Certificate oc = (X509Certificate) cf.generateCertificate(inStream);

            String issuerName = oc.getIssuerDN().getName();
            String s = null;
            // The issuer DN is split on commas. The first element containing CN, OU or O in either
            // case supplies the issuer, with substring offset 3 or 2 cutting off its "CN=", "OU="
            // or "O=" prefix. For "CN=Root CA,O=Example" element 0 matches and s becomes "Root
            // CA"; with no match, "issuer" maps to null.
            String[] it = issuerName.split(",");
            for (int i = 0; i < it.length; i++) {
                if (it[i].indexOf("CN") >= 0 || it[i].indexOf("cn") >= 0) {
                    s = it[i].substring(3, it[i].length());

                    break;
                } else if (it[i].indexOf("OU") >= 0 || it[i].indexOf("ou") >= 0) {
                    s = it[i].substring(3, it[i].length());

                    break;
                } else if (it[i].indexOf("O") >= 0 || it[i].indexOf("o") >= 0) {
                    s = it[i].substring(2, it[i].length());

                    break;
                }
            }

            // A certificate whose key is not RSA fails this cast with ClassCastException, which
            // the catch turns into an empty map.
            RSAPublicKey publicKey = (RSAPublicKey) oc.getPublicKey();

            cert_msg.put("issuer", s);
            cert_msg.put("publickey", publicKey);
            cert_msg.put("notafter", oc.getNotAfter());

            return cert_msg;
        } catch (Exception e) {
            // Passing true makes this log line unconditional, independent of debugBool.
            writeLog(context, e.getLocalizedMessage(), true);
            return cert_msg;
        } finally {
            // The stream is closed on both the success and the failure path.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 写入日志
     *
     * @param context Context
     * @param logstr  输出文字
     */
    public static void writeLog(Context context, String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        // Routes through logError with the fixed tag "Utility", so nothing is written unless
        // debugBool is set.
        logError("Utility", logstr);
    }




    /**
     * 写入日志
     *
     * @param logstr 日志
     */
    public static void writeLog(String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        logError("AndroidUtility", logstr);
    }


    /**
     * 写入日志
     *
     * @param tag    String
     * @param logstr String
     */
    public static void writeLog(String tag, String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        logError(tag, logstr);
    }

    /**
     * 写入日志
     *
     * @param tag    String
     * @param logstr String
     * @param e      Exception
     */
    public static void writeLog(String tag, String logstr, Exception e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        // Gated by debugBool, like the other overloads that take no flag argument.
        if(debugBool){
            LogUtils.loge(tag, logstr, e);
        }
    }
    /**
     * 写入警告日志
     *
     * @param tag    String
     * @param logstr String
     */
    public static void writeLogW(String tag, String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if(debugBool){
            Log.w(tag, logstr);
        }
    }

    public static void writeLogW(String tag, String logstr, Exception e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if(debugBool){
            Log.w(tag, logstr, e);
        }
    }

    public static void writeLogW(String tag, String logstr, Throwable e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if(debugBool){
            Log.w(tag, logstr, e);
        }

    }


    /**
     * This two-argument debug variant writes at warning priority through Log.w, while the variants
     * that take an exception go through LogUtils.logd.
     */
    public static void writeLogD(String tag, String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if(debugBool){
        	Log.w(tag, logstr);
        }
    }

    public static void writeLogD(String tag, String logstr, Exception e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if(debugBool){
            LogUtils.logd(tag, logstr, e);
        }    }

    public static void writeLogD(String tag, String logstr, Throwable e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if(debugBool){
            LogUtils.logd(tag, logstr, e);
        }
    }

    public static void writeLogI(String tag, String logstr) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if(debugBool){
            Log.i(tag, logstr);
        }
    }

    public static void writeLogI(String tag, String logstr, Exception e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if(debugBool){
            Log.i(tag, logstr, e);
        }
    }

    public static void writeLogI(String tag, String logstr, Throwable e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if(debugBool){
            Log.i(tag, logstr, e);
        }

    }

    /**
     * The string resource is resolved only when debugBool is set, so an invalid id raises
     * Resources.NotFoundException only in that mode.
     */
    public static void writeLogI(Context context,int logstr){
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if(debugBool){
            Log.i("Utility", context.getResources().getString(logstr));
        }
    }

    public static void writeLog(Context context,int logstr){
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if(debugBool){
        	LogUtils.logd("Utility", context.getResources().getString(logstr));
        }
    }

    public static void writeLog(Context context,int logstr,String className,int line){
    	if(debugBool){
    		LogUtils.loge("Utility", className + ": line:"+line + context.getResources().getString(logstr));
    	}
    }

    /**
     * From here on, the overloads ignore debugBool and log only when the caller passes true, so a
     * call site can force or suppress output on its own.
     */
    public static void writeLog(Context context, String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (bool) {
            LogUtils.loge("Utility", logstr);
        }
    }

    public static void writeLog(String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (bool) {
            LogUtils.loge(TAG, logstr);
        }
    }

    public static void writeLog(String tag, String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (bool) {
            LogUtils.loge(tag, logstr);
        }
    }

    public static void writeLog(String tag, String logstr, Exception e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (bool) {
            LogUtils.loge(tag, logstr, e);
        }

    }

    public static void writeLogW(String tag, String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if (bool) {
            Log.w(tag, logstr);
        }
    }

    public static void writeLogW(String tag, String logstr, Exception e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if (bool) {
            Log.w(tag, logstr, e);
        }
    }

    public static void writeLogW(String tag, String logstr, Throwable e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogW]");//打印日志
        if (bool) {
            Log.w(tag, logstr, e);
        }

    }

    /**
     * Like its debugBool-gated counterpart, this two-argument debug variant writes at warning
     * priority through Log.w.
     */
    public static void writeLogD(String tag, String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if (bool) {
            Log.w(tag, logstr);
        }
    }

    public static void writeLogD(String tag, String logstr, Exception e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if (bool) {
            LogUtils.logd(tag, logstr, e);
        }
    }

    public static void writeLogD(String tag, String logstr, Throwable e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogD]");//打印日志
        if (bool) {
            LogUtils.logd(tag, logstr, e);
        }
    }

    public static void writeLogI(String tag, String logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if (bool) {
            Log.i(tag, logstr);
        }
    }

    public static void writeLogI(String tag, String logstr, Exception e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if (bool) {
            Log.i(tag, logstr, e);
        }
    }

    public static void writeLogI(String tag, String logstr, Throwable e, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if (bool) {
            Log.i(tag, logstr, e);
        }
    }

    /**
     * 写入日志
     *
     * @param context
     * @param logstr
     * @param bool
     */
    public static void writeLogI(Context context, int logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLogI]");//打印日志
        if (bool) {
            Log.i("Utility", context.getResources().getString(logstr));
        }
    }


    /**
     * 日志
     *
     * @param context
     * @param logstr
     * @param bool
     */
    public static void writeLog(Context context, int logstr, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (bool) {
            LogUtils.logd("Utility", context.getResources().getString(logstr));
        }
    }

    /**
     * Flag-driven twin of the overload at 458: it uses the same unseparated "className: line:N"
     * prefix and emits no trace line.
     */
    public static void writeLog(Context context, int logstr, String className, int line, boolean bool) {
        if (bool) {
            LogUtils.loge("Utility", className + ": line:" + line + context.getResources().getString(logstr));
        }
    }

    /**
     * 记录提示信息
     *
     * @param context
     * @param resId
     */
    public static void showToast(Context context, int resId) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showToast]");//打印日志
        // Shows no toast: it only logs the resource text through writeLog(Context,int), which is
        // itself gated by debugBool.
        writeLog(context, resId);
    }


    /**
     * 显示Toast
     *
     * @param context
     * @param resId
     * @param bool
     */
    public static void showToast(Context context, int resId, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showToast]");//打印日志
        // true means log only; false shows a TokenToast with the resource text and does not log.
        if (bool) {
            writeLog(context, resId);
        } else {
            TokenToast.makeText(context, resId, 1).show();
        }
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param text
     * @param bool
     */
    public static void showToast(Context context, String text, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showToast]");//打印日志
        // The text is logged on both branches through the debugBool-gated logError; only false
        // also shows the toast.
        if (bool) {
            writeLog(context, text);
        } else {
            writeLog(context, text);
            TokenToast.makeText(context, text, 1).show();
        }
    }

    /**
     * 将Bitmap格式的图片解成QRCode码
     *
     * @param bitmap  ：Bitmap格式的图片
     * @param context Context
     * @return QRCode码
     */
    public static String getQRSeedByBitmap(Bitmap bitmap, Context context) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getQRSeedByBitmap]");//打印日志
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        // 解码的参数
        Hashtable hints = new Hashtable(2);

        // 可以解析的编码类型
        Vector decodeFormats = new Vector();
        // The vector was created empty on the line above, so this branch is always taken and
        // QR_CODE is the only format the reader tries.
        if (decodeFormats.isEmpty()) {
            decodeFormats = new Vector();

            // 这里设置可扫描的类型，只支持QR码
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        // The QR-only format list and the UTF8 character set are installed as hints before
        // decodeWithState runs.
        String characterSet = "UTF8";
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);

        multiFormatReader.setHints(hints);

        //　开始对图像资源解码
        String tranurl = "";

        try {
            // 这里需要将获取的img转换成灰度，不然会报异常。
            BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
            // decodeWithState reuses the hints set above. When no code is found or decoding fails,
            // the exception is logged and tranurl keeps its initial empty value, so callers get ""
            // instead of an exception.
            tranurl = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            e.printStackTrace();
            writeLog(context, e.getLocalizedMessage());
        }
        return tranurl;
    }

    /**
     * Mutates and returns the same Options object. RGB_565 stores 2 bytes per pixel instead of
     * ARGB_8888's 4 and has no alpha channel, and inSampleSize 1 means no downsampling; the
     * platform ignores inPurgeable and inInputShareable from API 21 on.
     */
    public static BitmapFactory.Options setOptions(BitmapFactory.Options options) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.setOptions]");//打印日志
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        return options;
    }

    /**
     * 显示提示
     *
     * @param context
     * @param titleRes
     * @param contentRes
     * @param okListener
     * @param cancelListener
     * @return AlertDialog
     */
    public static AlertDialog showMessageDialog(Context context, String titleRes, String contentRes, android.content.DialogInterface.OnClickListener okListener, final android.content.DialogInterface.OnCancelListener cancelListener) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showMessageDialog]");//打印日志
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);
        return alertdialog.show();
    }

    /**
     * 显示提示
     *
     * @param context
     * @param titleRes
     * @param contentRes
     * @param okListener
     * @param cancelListener
     * @param cancelListener2
     * @return AlertDialog
     */
    public static AlertDialog showMessageDialog(Context context, String titleRes, String contentRes, android.content.DialogInterface.OnClickListener okListener, android.content.DialogInterface.OnClickListener cancelListener, final android.content.DialogInterface.OnCancelListener cancelListener2) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showMessageDialog]");//打印日志
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set only when it is non-empty, whereas an empty but non-null message is
        // still set.
        if (titleRes != null && titleRes.length() > 0) {
            builder.setTitle(titleRes);
        }
        if (contentRes != null) {
            builder.setMessage(contentRes);
        }

        // Both buttons always appear with the app's OK and cancel labels; a null listener still
        // lets its button close the dialog, because AlertDialog dismisses itself after a button
        // click.
        builder.setPositiveButton(context.getResources().getString(R.string.OK), okListener);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), cancelListener);

        // Being cancelable, the dialog closes on the back key; cancelListener2 receives that
        // cancel, which is separate from the negative button's click.
        builder.setCancelable(true);
        if (cancelListener2 != null) {
            builder.setOnCancelListener(cancelListener2);
        }

        return builder.show();
    }

    /**
     * 显示提示
     *
     * @param context
     * @param titleRes
     * @param contentRes
     * @param okListener
     * @param cancelListener
     */
    public static void showMessageDialog(Context context, int titleRes, int contentRes, android.content.DialogInterface.OnClickListener okListener, final android.content.DialogInterface.OnCancelListener cancelListener) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showMessageDialog]");//打印日志
        // Resolves both resource ids first, throwing Resources.NotFoundException for a bad id,
        // then delegates to the String overload and discards the returned dialog.
        showMessageDialog(context, context.getResources().getString(titleRes), context.getResources().getString(contentRes), okListener, cancelListener);
    }

    /**
     * 显示提示
     *
     * @param context
     * @param titleRes
     * @param contentRes
     * @param okListener
     * @param cancelListener
     * @param cancelListener2
     */
    public static void showMessageDialog(Context context, int titleRes, int contentRes, android.content.DialogInterface.OnClickListener okListener, android.content.DialogInterface.OnClickListener cancelListener, final android.content.DialogInterface.OnCancelListener cancelListener2) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.showMessageDialog]");//打印日志
        showMessageDialog(context, context.getResources().getString(titleRes), context.getResources().getString(contentRes), okListener, cancelListener, cancelListener2);
    }


    public final static void sendMessage(Handler handler, int what, Object obj) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        // obtainMessage takes a Message from the recycled pool and targets it at handler, so
        // delivery happens on that handler's Looper thread.
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public final static void sendMessage(Handler handler, int what, Object obj, int arg1) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        // arg2 is fixed at 0 in this overload.
        handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
    }

    public final static void sendMessage(Handler handler, int what, Object obj, int arg1, int arg2) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    public final static void sendMessage(Handler handler, int what) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        handler.sendMessage(handler.obtainMessage(what));
    }

    public final static void sendMessage(Handler handler, int what, int arg1, int arg2) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
    }

    public final static void sendMessage(Handler handler, int what, int arg1) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessage]");//打印日志
        handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    public final static void sendMessageDelayed(Handler handler, int what, long delayMillis) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessageDelayed]");//打印日志
        // The delay is counted in milliseconds on the uptime clock, so time spent in deep sleep
        // does not count toward it.
        handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
    }

    public final static void sendMessageDelayed(Handler handler, int what, Object obj, long delayMillis) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessageDelayed]");//打印日志
        // Both int arguments are sent as 0 when only obj is supplied.
        handler.sendMessageDelayed(handler.obtainMessage(what, 0, 0, obj), delayMillis);
    }

    public final static void sendMessageDelayed(Handler handler, int what, int arg1, int arg2, long delayMillis) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendMessageDelayed]");//打印日志
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2), delayMillis);
    }

    /**
     * 保持对话框
     *
     * @param dialog
     * @param bool
     */
    public static void setDialogShow(DialogInterface dialog, boolean bool) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.setDialogShow]");//打印日志
        try {
            // Reaches the private mShowing flag on the dialog class's direct superclass, which is
            // Dialog for an AlertDialog. Dialog's dismissal returns early when mShowing is false,
            // so false keeps the dialog open after a button click and true lets the next dismiss
            // close it. If the superclass has no such field, the exception is printed and nothing
            // changes.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取动态密码
     *
     * @param context 上下文
     * @param token Token信息
     * @param qrcode qrcode
     * @param length 长度
     * @return Properties
     * @throws Exception 异常
     */
    public static Properties generateOTPByQRCode(Context context, FileBean token, String qrcode, int length) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.generateOTPByQRCode]");//打印日志
        // Public entry for login-style QR codes; the parsing and OTP generation happen in
        // generateOTPByQRCodeAndChallenge.
        return AndroidUtility.generateOTPByQRCodeAndChallenge(context, token, qrcode, length);
    }

    /**
     * 获取交易验证码和交易信息
     *
     * @param context Context
     * @param token   Token信息
     * @param qrcode  qrCode
     * @param length  长度
     * @return Properties
     * @throws Exception 异常
     */

    public static Properties getTransactionInfoByQRCode(Context context,FileBean token, String qrcode, int length) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getTransactionInfoByQRCode]");//打印日志
        Properties prop = new Properties();
        try {

            // Splitting on a literal '?' separates an optional URL from its parameters; a string
            // that is only "?" splits into an empty array and ends in the "Format is error"
            // branch.
            String temp[] = qrcode.split("\\?");
            String traurl;
            String fr = "";
            String to = "";
            String am = "";

            if (temp != null && temp.length > 1) {
                traurl = temp[0];
                String urlRequestParam = temp[1];
                urlRequestParam = urlRequestParam.replace("&", "\n");

                prop.load(new ByteArrayInputStream(urlRequestParam.getBytes("UTF-8")));

                if (prop.getProperty("from") != null) {
                    fr = prop.getProperty("from");
                }

                if (prop.getProperty("to") != null) {
                    to = prop.getProperty("to");
                }

                if (prop.getProperty("amount") != null) {
                    am = prop.getProperty("amount");
                }

            } else if (temp != null && temp.length == 1) {
                // Without a URL part, the parameters may use '&' or '|', checked in that order;
                // with neither, one trailing newline makes a single pair loadable.
                traurl = "";
                String urlRequestParam = temp[0];
                if (urlRequestParam.contains("&")) {
                    urlRequestParam = urlRequestParam.replace("&", "\n");
                } else if (urlRequestParam.contains("|")) {
                    urlRequestParam = urlRequestParam.replace("|", "\n");
                } else {
                    urlRequestParam = urlRequestParam + "\n";
                }

            	writeLog(Arrays.deepToString(temp));
            	writeLog("urlRequestParam=["+ urlRequestParam+"]");
                prop.load(new ByteArrayInputStream(urlRequestParam.getBytes("UTF-8")));

                if (prop.getProperty("from") != null) {
                    fr = prop.getProperty("from");
                }

                if (prop.getProperty("to") != null) {
                    to = prop.getProperty("to");
                }

                if (prop.getProperty("amount") != null) {
                    am = prop.getProperty("amount");
                }

            } else {
                throw new Exception("Format is error");
            }

            // The Transaction is fed the whole qrcode, URL included, and t.to24String() then
            // supplies the challenge text for the OCRA calculation below.
            Transaction transaction = new Transaction();
            transaction.toTransaction(qrcode);

            Transaction t = transaction;

            JSONSerializer serializer = new JSONSerializer();
            String cardInfo = serializer.exclude("*.class").deepSerialize(token);
            // Arguments in order: the encrypted seed from token.getColumn4(), the key from getKey,
            // the cached Android ID, and the key-iteration count, read via string concatenation so
            // any numeric type works and a non-numeric value throws NumberFormatException. Then
            // follow AES256, the challenge, the "OCRA" mode and the requested length.
            String otp = YESsafeTokenSDK.generateOTPByEncryptSeed(
                    token.getColumn4(), AndroidUtility.getKey(context),
                    AndroidUtility.getAndroidId(context), Integer.parseInt("" + token.getKeyIter()),
                    com.galtenex.plus.config.Constants.AES256,
                    t.to24String(), "OCRA", length, false);
            // The returned Properties holds the parsed query pairs plus authorizationcode, traurl
            // and the untouched qrcode under traninfo, so callers read everything from one object.
            prop.put("authorizationcode", otp);
            prop.put("traurl", traurl);
            prop.put("traninfo", qrcode);
        } catch (Exception e) {
            // Logs through the debugBool-gated writeLog and rethrows the same exception, so its
            // type and any JSON ErrorInfo message are kept.
            writeLog(e.getMessage());
            throw e;
        }
        return prop;
    }

    /**
     * 获取验证码
     *
     * @param context Context
     * @param token FileBean
     * @param qrcode qrcode
     * @param length 长度
     * @return Properties
     * @throws Exception 异常
     */

    private static Properties generateOTPByQRCodeAndChallenge(Context context, FileBean token, String qrcode, int length) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.generateOTPByQRCodeAndChallenge]");//打印日志
        Properties prop = new Properties();
        try {
            // Same '?' split as getTransactionInfoByQRCode, but the parameter text goes through
            // loadProp, which also accepts '|' and '*' separators and returns an empty Properties
            // for text without '='.
            String temp[] = qrcode.split("\\?");

            if (temp != null && temp.length > 1) {
                String traurl = temp[0];
                String urlRequestParam = temp[1];
                prop = loadProp(urlRequestParam);
                String challenge = prop.getProperty("challenge") != null ? prop.getProperty("challenge") : "";

                JSONSerializer serializer = new JSONSerializer();
                String cardInfo = serializer.exclude("*.class").deepSerialize(token);

                String otp = YESsafeTokenSDK.generateOTPByEncryptSeed(
                        token.getColumn4(), AndroidUtility.getKey(context),
                        AndroidUtility.getAndroidId(context), Integer.parseInt("" + token.getKeyIter()),
                        com.galtenex.plus.config.Constants.AES256,
                        challenge, "OCRA", length, false);
                // The result keeps the parsed parameters and adds otp and loginurl, the key names
                // callers read back.
                prop.put("otp", otp);
                prop.put("loginurl", traurl);
            } else if (temp != null && temp.length == 1) {
                // With no '?', as in "challenge=123456", loadProp appends a newline for the single
                // pair and loginurl is "".
                String traurl = "";
                String urlRequestParam = temp[0];
                prop = loadProp(urlRequestParam);
                String challenge = prop.getProperty("challenge") != null ? prop.getProperty("challenge") : "";

                JSONSerializer serializer = new JSONSerializer();
                String cardInfo = serializer.exclude("*.class").deepSerialize(token);

                String otp = YESsafeTokenSDK.generateOTPByEncryptSeed(
                        token.getColumn4(), AndroidUtility.getKey(context),
                        AndroidUtility.getAndroidId(context), Integer.parseInt("" + token.getKeyIter()),
                        com.galtenex.plus.config.Constants.AES256,
                        challenge, "OCRA", length, false);
                prop.put("otp", otp);
                prop.put("loginurl", traurl);
            } else {
                throw new Exception("Format is error");
            }
        } catch (Exception e) {
            writeLog(e.getMessage());
            throw e;
        }

        return prop;
    }

    /**
     * 解包令牌文件并读取其数据
     *
     * @param fileName String
     * @param path     String 解包目录
     * @return byte[]
     * @throws Exception
     */
    public static byte[] getDecryptFileToBtyeArray(String fileName, String path) throws
            Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getDecryptFileToBtyeArray]");//打印日志
        // Unpacking runs first and writes VirtualCard.dat into path; its exceptions propagate,
        // whereas a failure while reading the unpacked file is printed and answered with null.
        YESsafeTokenSDK.unPackageToken(fileName, path);
        FileInputStream is = null;
        try {
            is = new FileInputStream(path + "/VirtualCard.dat");
            // available() serves as the size of this local file, and one read call fills the
            // buffer.
            byte[] b = new byte[is.available()];
            is.read(b);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                is.close();
        }
        return null;
    }

    /**
     * 打开WiFi设置
     *
     * @param activity Activity
     */
    public static void startSetting(Activity activity) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.startSetting]");//打印日志
        // SDK_INT above 10 means API 11 or later, which opens the Wi-Fi settings screen; older
        // releases get the general wireless screen. Request code 11 comes back to the activity's
        // onActivityResult.
        if (Build.VERSION.SDK_INT > 10) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            activity.startActivityForResult(intent, 11);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            activity.startActivityForResult(intent, 11);
        }
    }

    /**
     * 开始设置时间
     *
     * @param activity Activity
     */
    public static void startTimeSetting(Activity activity) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.startTimeSetting]");//打印日志
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        // Request code 10 tells the date-settings return apart from the Wi-Fi one (11) in
        // onActivityResult.
        activity.startActivityForResult(intent, 10);
    }

    /**
     * 判断联网
     *
     * @param act Context
     * @return boolean 状态值
     */
    public static boolean coninternet(Context act) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.coninternet]");//打印日志
        ConnectivityManager connectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; the call requires the ACCESS_NETWORK_STATE permission.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        } else {
            // Shows the reminder dialog as a side effect before returning false;
            // coninternetSilently performs the same check without any UI.
            RemindDialog.getInstance().showRemindDialog(act, R.string.Message, R.string.coninternet);
            return false;

        }
    }

    /**
     * 判断是否联网
     *
     * @param act Context
     * @return boolean 状态值
     */
    public static boolean coninternetSilently(Context act) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.coninternetSilently]");//打印日志
        ConnectivityManager connectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 生成授权码
     *
     * @param seedInfo      String
     * @param challenge     String
     * @param serial        String
     * @param hashAlgOption int
     * @param keyIter       int
     * @return 授权码
     * @throws Exception
     */

    public static String getAuthorizationCode(String seedInfo, String challenge, String serial, int hashAlgOption, int keyIter) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getAuthorizationCode]");//打印日志
        // seedInfo must be a JSON object holding OCRATokenSuite and OCRATokenSeed; a missing entry
        // raises an exception whose message is the JSON form of an ErrorInfo with code 100001.
        HashMap seed = new JSONDeserializer<HashMap>().
                deserialize(seedInfo);

        String ocraSuite = Utility.getString(seed, "OCRATokenSuite");
        if (ocraSuite == null) {
            ErrorInfo errorInfo = new ErrorInfo("OCRATokenSuite: is null", "getAuthorizationCode", 100001);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        }
        String tokenSeed = Utility.getString(seed, "OCRATokenSeed");
        if (tokenSeed == null) {
            ErrorInfo errorInfo = new ErrorInfo("OCRATokenSeed: is null", "getAuthorizationCode", 100001);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        }

        Date cd = Calendar.getInstance().getTime();
        BigInteger ms = new BigInteger("0");
        // Current time in milliseconds, wrapped in the calnoro BigInteger; the leading "0" does
        // not change the value.
        ms = new BigInteger("0" + cd.getTime());

        // hashAlgOption 1:SM3 0:SHA-1
        if (hashAlgOption == 1) {
            // With option 1 the suite text names SM3 instead of SHA1; hashAlgOption is also passed
            // on to OCRA.generateOCRA.
            ocraSuite = ocraSuite.replace("SHA1", "SM3");
        }

        if (ocraSuite != null) {
            // The suite needs at least three ':'-separated parts, or array[2] throws. The third
            // part is expected to start with six characters such as "QA08-T", followed by the step
            // length and a unit letter; with neither S nor M present, the step stays 20 seconds.
            String array[] = ((String) ocraSuite).toString().split(":");
            int seconds = 20;
            if (array[2].indexOf("S") >= 0) {
                // For "QA08-T30S" the digits between index 6 and the final letter give 30 seconds;
                // for "QA08-T1M" the M branch reads 1 and multiplies it by 60.
                String num = array[2].substring(6, array[2].length() - 1);
                seconds = Integer.parseInt(num);
            } else if (array[2].indexOf("M") >= 0) {
                String num = array[2].substring(6, array[2].length() - 1);
                seconds = Integer.parseInt(num);
                seconds = seconds * 60;
            }
            String pin = "";
            // Dividing the millisecond time by the step length gives the time-step counter: 125000
            // ms with a 60-second step gives 125000 / 60000 = 2, passed to OCRA as uppercase hex.
            BigInteger time = ms.divide(new BigInteger("" + seconds * 1000));

            //设置传入参数
            if (ocraSuite.contains("QA")) {
                // Challenge and serial are combined through to24String only when both are
                // non-null; otherwise an empty challenge is used. Either way, the text is
                // hex-encoded before OCRA sees it.
                if (challenge != null && serial != null) {
                    challenge = to24String(challenge, serial);
                } else {
                    challenge = pin;
                }
                challenge = StringUtility.str2HexStr(challenge);

                try {
                    String result = OCRA.generateOCRA(ocraSuite, tokenSeed, pin, challenge, "", "", time.toString(16).toUpperCase(), hashAlgOption);
                    return result;
                } catch (Exception e) {
                    // OCRA failures are rewrapped as a JSON ErrorInfo with code 100004 and the
                    // label "getAuthorizationCode-OCRA.generateOCRA".
                    ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "getAuthorizationCode-OCRA.generateOCRA", 100004);
                    String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
                    throw new Exception(errorInfoString);
                }
            }
        }
        // Reached when the suite contains no "QA" data input; the caller gets null instead of a
        // code.
        return null;
    }

    /**
     * 过程数据包
     *
     * @param fromDataB String
     * @param serice String
     * @return String
     * @throws Exception
     */
    public static String to24String(String fromDataB, String serice) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.to24String]");//打印日志
        //1.将sensitiveData1和sensitiveData2拼接成transaction字符串
        Transaction transaction = new Transaction();
        // Builds "sign1=<fromDataB>|sign2=<serice>" in the pipe-separated key=value form that
        // Transaction parses, then converts it with to24String; getAuthorizationCode uses the
        // result as the OCRA challenge.
        transaction = transaction.toTransaction("sign1=" + fromDataB + "|sign2=" + serice);
        //2.转换成24位字符串
        return transaction.to24String();
    }

    /**
     * @param context
     * @param msg
     * @param id
     */
    public static void writeLog(Context context, Message msg, int id) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        if (msg != null) {
            // Only ErrorInfo payloads reach the log file; a null msg or any other payload type
            // writes nothing.
            if (msg.obj instanceof ErrorInfo) {

                ErrorInfo errorInfo = (ErrorInfo) msg.obj;

                writelog(context, errorInfo.toString());
            }
        }
    }

    /**
     * @param context
     * @param msg
     * @param id
     * @param isToast
     */
    public static void writeLog(Context context, Message msg, int id, boolean isToast) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志
        // msg must be non-null in this overload, because obj is read without a check.
        if (msg.obj instanceof ErrorInfo) {

            ErrorInfo errorInfo = (ErrorInfo) msg.obj;

            writelog(context, errorInfo.toString());
        }
        // id is used only here, as the string resource of the toast shown after the file log.
        if (isToast)
            TokenToast.makeText(context, id, 1).show();
    }

    /**
     * @param context
     * @param msg
     * @param strError
     */
    public static void writeLog(Context context, Message msg, String strError) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writeLog]");//打印日志

        if (msg.obj instanceof ErrorInfo) {
            ErrorInfo errorInfo = (ErrorInfo) msg.obj;

            writelog(context, errorInfo.toString());
        }
        // The toast is shown whether or not msg carried an ErrorInfo.
        TokenToast.makeText(context, strError, 1).show();
    }

    /**
     * Appends one line per call to files/Log/log.txt in app-private storage. FileWriter does not
     * create the Log directory, so if it is missing the IOException is logged and the text is
     * lost.
     */
    public static void writelog(Context context, String log) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.writelog]");//打印日志

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            fileWriter = new FileWriter(context.getFilesDir().getAbsolutePath() + "/Log/log.txt",
                    true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(log);
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (IOException e) {
            LogUtils.loge(e.getMessage(), "Transaction");
        } finally {
            try {
                // Closing the BufferedWriter also closes fileWriter; the second close is then a
                // no-op and covers the case where the BufferedWriter was never created.
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param assetManager AssetManager
     * @param fileName String
     * @return boolean 返回状态
     */
    public static boolean exitAssertFile(Resources assetManager, String fileName) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.exitAssertFile]");//打印日志
        boolean ishas = false;
        try {
            // list("") returns only the top level of the assets, so a file inside a subfolder is
            // not found; names are compared exactly and case-sensitively, and an IOException
            // yields false.
            String[] filenames = assetManager.getAssets().list("");
            if (filenames != null && filenames.length != 0) {
                for (String file : filenames) {
                    if (fileName.equals(file)) {
                        ishas = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ishas;
    }

    /**
     * 加载资源
     *
     * @param dataString String
     * @return Properties
     * @throws IOException
     */
    public static Properties loadProp(String dataString) throws IOException {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.loadProp]");//打印日志
        Properties prop = new Properties();
        String resultString = dataString;
        // Separator precedence: text with both '&' and '|' has both turned into newlines;
        // otherwise '&', then '|', then '*' is used. For "a=1|b=2&c=3" the result holds a, b and
        // c.
        if ((resultString.indexOf("&") >= 0) && (resultString.indexOf("|") >= 0)) {
            resultString = resultString.replace("&", "\n").replace("|", "\n");
        } else if (resultString.indexOf("&") >= 0) {
            resultString = resultString.replace("&", "\n");
        } else if (resultString.indexOf("|") >= 0) {
            resultString = resultString.replace("|", "\n");
        } else if (resultString.indexOf("*") >= 0) {
            resultString = resultString.replace("*", "\n");
        } else {
            // With no separator, a single pair needs '=' after index 0: "a=1" becomes one
            // property, while "=1" or "abc" return an empty Properties without calling load.
            if (resultString.indexOf("=") > 0) {
                resultString = resultString + "\n";
            } else {
                return prop;
            }
        }
        prop.load(new ByteArrayInputStream(resultString.getBytes("UTF-8")));
        return prop;
    }

    //获取版本号
    public static String getAppVersionName(Context context) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getAppVersionName]");//打印日志
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 request no extra package data; a null or empty versionName comes back as "".
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            // Logged through the debugBool-gated three-argument logError and rethrown unchanged,
            // so isCurrentVersion sees the original exception.
            AndroidUtility.logError("VersionInfo", "Exception", e);
            throw e;
        }
        return versionName;
    }

    /**
     * @param tag
     * @param message
     * @param e
     */
    public static void logError(String tag, String message, Exception e) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.logError]");//打印日志
        if(debugBool){
            LogUtils.loge(tag, message, e);
        }
    }

    /**
     * 判断是否为当前版本
     *
     * @param context
     * @param versionString
     * @return boolean
     * @throws Exception
     */
    public static boolean isCurrentVersion(Context context, String versionString) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.isCurrentVersion]");//打印日志
        // After trimming, the text must begin with "version=", and the rest is compared exactly
        // with versionName. "  version=abc " yields "abc"; "v version=abc" fails because the
        // prefix is not at index 0. "version=" alone matches an app whose versionName is empty,
        // because getAppVersionName returns "" in that case.
        String versionNumber = versionString.trim();
        String currentVersionNumber = AndroidUtility.getAppVersionName(context);

        int index = versionNumber.indexOf("version=");

        if (index == 0) {
            versionNumber = versionNumber.substring(
                    "version=".length());
            if (!currentVersionNumber.equals(versionNumber)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 创建版本异常
     *
     * @param context Context
     * @param messagePrefix String
     * @return Exception
     */
    public static Exception createVersionException(Context context, String messagePrefix) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.createVersionException]");//打印日志
        // The exception message is the localized error_version string alone.
        String exceptionMessage = context.getResources().getString(R.string.error_version);
        Exception exception = new Exception(exceptionMessage);

        return exception;
    }

    /**
     * 发送异常
     *
     * @param handler Handler
     * @param handlerImp HandlerErrorImp
     * @param context Context
     * @param ex Exception
     * @param method String
     * @param errorCodeId int
     */
    public static void sendException(final Handler handler, final HandlerErrorImp handlerImp, final Context context, final Exception ex, final String method, final int errorCodeId) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.sendException]");//打印日志

        // postDelayed dereferences handler itself, so handler must be non-null before the inner
        // null test is reached; the check then runs 100 ms later on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.loge(NativeHelper.getString(1333), "[AndroidUtility.run]");//打印日志
                // Without an error handler or an exception message, the error is dropped silently.
                if ((handler != null) && (handlerImp != null)
                        && (ex != null && ex.getMessage() != null)) {
                    // A message starting with '{' is taken as an already serialized ErrorInfo,
                    // like those thrown by getAuthorizationCode, decryptQRCodeString and
                    // decryptByRSA, and is converted straight into a Message.
                    if (ex.getMessage().startsWith("{")) {
                        Message msg = HandlerErrorImp.createMessage(handler, ex);

                        if (msg != null) {
                            handlerImp.handleError(handler, msg);
                        }
                    } else {
                        // Plain messages are wrapped through
                        // YESsafeTokenConstant.createExceptionInfo only when a method name and a
                        // non-zero error code are given; otherwise nothing is dispatched.
                        if ((method != null) && (errorCodeId != 0)) {
                            Exception errorInfo = YESsafeTokenConstant.createExceptionInfo(ex, method, errorCodeId);
                            Message msg = HandlerErrorImp.createMessage(handler, errorInfo);

                            if (msg != null) {
                                handlerImp.handleError(handler, msg);
                            }
                        }
                    }
                }

            }
        }, 100);
    }

    /**
     * 解密结果
     *
     * @param encryptData String
     * @param tokenSeed String
     * @param udid String
     * @param certkey PublicKey -- RSA scheme
     * @param algorithmType int
     * @param keyIter int
     * @return String
     * @throws Exception
     */
    public static String decryptQRCodeString(String encryptData, String tokenSeed, String udid, PublicKey certkey, int algorithmType, int keyIter) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.decryptQRCodeString]");//打印日志

        String decryptData = null;

        // tokenSeed is parsed here only to check for column1; decryptBySymmetric receives the
        // unparsed JSON string.
        HashMap seed = new JSONDeserializer<HashMap>().deserialize(tokenSeed);

        // Both precondition failures throw a JSON ErrorInfo with code 100001, which sendException
        // routes by its leading '{'.
        if (udid == null) {
            ErrorInfo errorInfo = new ErrorInfo("key: is null", "decryptQRCode", 100001);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        }

        String column1 = Utility.getString(seed, "column1");
        if (column1 == null) {
            ErrorInfo errorInfo = new ErrorInfo("column1: is null", "decryptQRCode", 100001);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        }

        // encryptData is Base64 text. The decoded bytes are decrypted with the seed, udid and
        // key-iteration count, and the plaintext is read as UTF-8.
        byte[] data = Base64.decodeBase64(encryptData.getBytes("UTF-8"));

        byte[] decryptByte = YESsafeTokenSDK.decryptBySymmetric(data, tokenSeed, udid, keyIter, com.galtenex.plus.config.Constants.AES256, algorithmType, false);

        decryptData = new String(decryptByte, "UTF-8");

        return decryptData;
    }

    /**
     * 解密RSA key
     *
     * @param rsa_data Byte
     * @param certkey PublicKey
     * @return 解密数据
     * @throws Exception
     */
    public static byte[] decryptByRSA(byte[] rsa_data, PublicKey certkey) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.decryptByRSA]");//打印日志

        try {
            // A null key raises a JSON ErrorInfo with code 100003; that plain Exception is not
            // among the caught types, so it leaves unchanged. The listed crypto and I/O exceptions
            // are rewrapped with the same code and the label "decryptByRSA-decryptByPublicKey";
            // other runtime exceptions pass through as they are.
            if (certkey != null) {
                return RSAUtils.decryptByPublicKey(rsa_data, certkey);
            } else {
                ErrorInfo errorInfo = new ErrorInfo("publicKey: is null", "decryptByRSA", 100003);
                String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
                throw new Exception(errorInfoString);
            }
        } catch (NoSuchAlgorithmException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        } catch (InvalidKeyException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        } catch (NoSuchPaddingException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        } catch (IllegalBlockSizeException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        } catch (BadPaddingException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        } catch (IOException e) {

            ErrorInfo errorInfo = new ErrorInfo(e.getMessage(), "decryptByRSA-decryptByPublicKey", 100003);
            String errorInfoString = new JSONSerializer().exclude(excludeFiled).deepSerialize(errorInfo);
            throw new Exception(errorInfoString);
        }
    }

    /**
     * 解密URL
     *
     * @param context Context
     * @param handler Handler
     * @param loginurls String
     * @param handlerErrorImp HandlerErrorImp
     * @param url String
     * @param tokenseed String
     * @param udid String
     * @param algorithmType int
     * @param keyIter int
     * @return 解密后的URL
     * @throws Exception
     */
    public static String decryptURL(Context context, Handler handler, String loginurls, HandlerErrorImp handlerErrorImp, String url, String tokenseed, String udid, int algorithmType, int keyIter) throws Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.decryptURL]");//打印日志

        String loginurl = null;
        // These lines go through writeLog(String,String), so they appear only when debugBool is
        // set; the token seed is masked as "***".
        writeLog("urlParam:", "[" + url + "]");
        writeLog("loginurls:", "[" + loginurls + "]");
        writeLog("tokenString:", "[***]");
        writeLog("udid:", "[" + udid + "]");

        if (url != null) {
            try {
                // The process-wide Global.mCertkey is passed as the certificate key; a null url
                // skips decryption and returns null.
                loginurl = decryptQRCodeString(url, tokenseed, udid, Global.mCertkey, algorithmType, keyIter);
                writeLog("loginurl:", "[" + loginurl + "]");
            } catch (Exception e) {
                e.printStackTrace();
                logError("urlParam:", url);

                // The url is logged before the rethrow, so the failing input can be traced.
                throw e;
            }
        }
        return loginurl;
    }

    /**
     * bytearray 转 bytearray
     *
     * @param b Byte[]
     * @param decryDataLen int[]
     * @return bytearray
     */
    public static byte[] toByteArray(byte[] b, int decryDataLen[]) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.toByteArray]");//打印日志
        // Copies the first decryDataLen[0] bytes of b into a new array of exactly that length. If
        // b is shorter, the index exception is printed and the tail stays zero: a 3-byte b with
        // length 5 gives those 3 bytes followed by two zeros. A negative length throws before the
        // try.
        byte bret[] = new byte[decryDataLen[0]];
        try {
            for (int i = 0; i < decryDataLen[0]; i++) {
                bret[i] = b[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bret;
    }

    /**
     * URL参数显示处理
     *
     * @param url  String
     * @return List<Info>
     * @throws Exception
     */
    public static List<TranInfoAdapter.Info> getTransactionInfo(String url) throws
            Exception {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getTransactionInfo]");//打印日志
        try {
            if (url != null && ! "".equals(url)) {
                // Segments are '|'-separated key=value pairs. A pair whose key and value both
                // start with '*' is hidden, a segment without '=' gets an empty value, and
                // anything after a second '=' is dropped. "from=A|*k=*v|to=B" yields from:A and
                // to:B; an empty inner segment yields an entry with empty key and value.
                String[] array = url.split("\\|");
                List<TranInfoAdapter.Info> list = new ArrayList<TranInfoAdapter.Info>();
                int pos = 0;
                for (int i = 0; i < array.length; i++) {
                    String[] infoArray = array[i].split("=");
                    if (infoArray.length >= 2) {
                        if (infoArray[0].trim().startsWith("*") && infoArray[1].trim().startsWith("*")) {
                            continue;
                        }
                        // pos always equals the list size, so add(pos++, …) appends the entries in
                        // input order.
                        list.add(pos++, new TranInfoAdapter.Info(infoArray[0], infoArray[1]));
                    } else if (infoArray.length == 1) {
                        list.add(pos++, new TranInfoAdapter.Info(infoArray[0], ""));
                    } else {
                        continue;
                    }
                }
                return list;
            } else {
                // Null or empty input is an error; its message is logged by the catch and the
                // exception rethrown.
                throw new Exception("data is error");
            }
        } catch (Exception e) {
            writeLog(e.getMessage());
            throw e;
        }
    }

    /**
     * 初始化活体检测，判断授权是否失效
     *
     * @param context Context
     * @return boolean 初始化失败时为true
     */
    public static boolean isSenseTimeOverdue(Context context) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.isSenseTimeOverdue]");//打印日志
        // getExternalFilesDir(null) returns null when shared storage is unavailable, which would
        // throw here; the sensetime/ folder is created on first use.
        String PATH = context.getExternalFilesDir(null).getPath() + File.separator + "sensetime/";
        File modelFile = new File(PATH);

        if (!modelFile.exists()) {
            modelFile.mkdirs();
        }

        // Model and license are copied from assets on each call before init, which reads them from
        // these paths, so the asset names must match MODEL_FILE_NAME and LICENSE_FILE_NAME.
        FileUtil.copyAssetsToFile(context, MODEL_FILE_NAME, (PATH + MODEL_FILE_NAME));
        FileUtil.copyAssetsToFile(context, LICENSE_FILE_NAME, (PATH + LICENSE_FILE_NAME));

        LivenessCode initcode = MotionLivenessApi.init(context.getApplicationContext(), (PATH + LICENSE_FILE_NAME), (PATH + MODEL_FILE_NAME));

        // The result is inverted relative to success: true means init did not return
        // LivenessCode.OK.
        if (initcode != LivenessCode.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Fields license : Face原程式碼的資訊
     */
    static String LICENSE_FILE_NAME = "SenseID_Liveness_Interactive.lic";

    /**
     * @Fields MODEL_FILE_NAME : Face原程式碼的資訊
     */
    static String MODEL_FILE_NAME = "SenseID_Motion_Liveness.model";

    /**
     * Runs the getprop shell command and returns its first output line; the result is null if the
     * process cannot be started or read, or if it printed nothing.
     */
    public static String getSystemProperty(String propName) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getSystemProperty]");//打印日志
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    public static String getSystem() {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getSystem]");//打印日志
        String SYS = "";
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            Properties prop = new Properties();
            // Properties are loaded from build.prop under the system root directory; any
            // IOException, including an unreadable file, makes the method return "".
            prop.load(is);
            // The checks run in a fixed order: a KEY_MIUI_* key wins over the KEY_EMUI_* keys, and
            // only after both fail is the display id searched for "flyme", case-insensitively.
            if (prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null) {
                SYS = SYS_MIUI;
            } else if(prop.getProperty(KEY_EMUI_API_LEVEL, null) != null
                    || prop.getProperty(KEY_EMUI_VERSION, null) != null
                    || prop.getProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION, null) != null){
                SYS = SYS_EMUI;
            }else if(getMeizuFlymeOSFlag().toLowerCase().contains("flyme")){
                SYS = SYS_FLYME;
            } else {
                SYS = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
        	try {
        		if (is != null) {
        			is.close();
        		}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return SYS;
    }
    public static String getMeizuFlymeOSFlag() {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getMeizuFlymeOSFlag]");//打印日志
        // Reads ro.build.display.id with an empty default, so a failed lookup hands getSystem ""
        // rather than null.
        return getSystemProperty("ro.build.display.id", "");
    }
    /**
     * Calls the hidden android.os.SystemProperties.get(String, String) by reflection; for a static
     * method, the receiver passed to invoke is ignored. Any failure, including the class being
     * unavailable, silently yields defaultValue.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        LogUtils.loge("AndroidUtility", "[AndroidUtility.getSystemProperty]");//打印日志
        String value = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(clazz, key, defaultValue));
        } catch (Exception e) {
        }
        return value;
    }
}
