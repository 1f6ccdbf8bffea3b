/*
 * Builds Intents for the app's screens and launches them, so callers pass only a Context and the
 * values each target screen gets as extras. Launchers that want a result check that the Context is
 * an Activity and call startActivityForResult with a fixed or caller-given request code; some do
 * nothing for a non-Activity context, and a few fall back to plain startActivity. The public
 * transaction-confirm and scan-login launchers route on the sn argument and delegate to private
 * overloads when it is empty or the card check fails. The login launchers read the saved login
 * type, and the Activity overload reads and resets static flags shared with the login and base
 * activities, so its outcome depends on what those screens set before.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.model.bean.FaceDeal;
import com.galtenex.plus.model.bean.OparationInfoBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.model.bean.TokenCardInfoBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.module.activity.ForgetPasswordActivity;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.module.activity.face.FaceDetectorActivity;
import com.galtenex.plus.module.activity.login.ChooseLoginActivity;
import com.galtenex.plus.module.activity.login.LocusLoginActivity;
import com.galtenex.plus.module.activity.login.LocusSetActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.ActivationCardActivity;
import com.galtenex.plus.module.activity.main.DownloadCardActivity;
import com.galtenex.plus.module.activity.main.EasyLoginResultActivity;
import com.galtenex.plus.module.activity.main.EasyLoginScanActivity;
import com.galtenex.plus.module.activity.main.TransactionConfirmInfoActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.module.activity.push.TransactionConfirmInfoSuccessfulActivity;
import com.galtenex.plus.module.activity.reauthentication.ReAuthenticationActivity;
import com.galtenex.plus.module.activity.setting.AboutActivity;
import com.galtenex.plus.module.activity.setting.ChangePasswordActivity;
import com.galtenex.plus.module.activity.setting.CharactersPasswordSettingActivity;
import com.galtenex.plus.module.activity.setting.GesturePasswordSettingActivity;
import com.galtenex.plus.module.activity.setting.ListStyleActivity;
import com.galtenex.plus.module.activity.setting.LockPwdMaxNumActivity;
import com.galtenex.plus.module.activity.setting.PkiKeyBoardActivity;
import com.galtenex.plus.module.activity.setting.PkiModifyPinActivity;
import com.galtenex.plus.module.activity.setting.SettingActivity;
import com.galtenex.plus.module.activity.setting.StartLockPwdMaxNumActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.opencv.FragileQRFragmentActivity;
import com.galtenex.scan.QRCodeParam;
import com.sensetime.liveness.motion.MotionLivenessActivity;

import flexjson.JSONDeserializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import app.strings.C;

/**
 * Only static methods; the class keeps no state of its own besides the log tag.
 */
public class ActivityUtils {

    /**
     * Log tag for every method here except readCardBeanJson, which takes its tag from C.a(780).
     */
    public final static String TAG = "ActivityUtils";

    /**
     * 启动交易确认
     */
    private static void startTransactionConfirm(Context context, String traurl, String result, OparationInfoBean oInfo, String sessionId, String tokenStr, String method,
                                                int type, String tokenType, int algorithmType, int otpType) {
        // Fallback used by the public overload when sn is empty or keyBSorKS is false: it sends
        // otpType and never an sn extra. Request code 100 comes back to the calling Activity's
        // onActivityResult; a non-Activity context gets a plain start and no result.
        LogUtils.loge(TAG, "[ActivityUtils.startTransactionConfirm]");
        Intent intent = new Intent(context, TransactionConfirmInfoActivity.class);
        intent.putExtra("oparation", oInfo);
        intent.putExtra("traurl", traurl);
        intent.putExtra("result", result);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("tokenStr", tokenStr);
        intent.putExtra("method", method);
        intent.putExtra("type", type);
        intent.putExtra("tokenType", tokenType);
        intent.putExtra("algorithmType", algorithmType);
        intent.putExtra("otpType", otpType);
        // setFlags replaces any flags already on the intent. With CLEAR_TOP, an existing
        // TransactionConfirmInfoActivity in the task is brought forward and the screens above it
        // are finished, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 100);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 启动交易签名界面
     */
    public static void startTransactionConfirm(Context context, String traurl, String result, OparationInfoBean oInfo, String sessionId, String tokenStr, String method,
                                               int type, String sn, String tokenType, int algorithmType, boolean keyBSorKS, int otpType) {
        LogUtils.loge(TAG, "[ActivityUtils.startTransactionConfirm]");
        // "".equals(sn) is false for a null sn, so null takes the else branch rather than the
        // plain fallback.
        if ("".equals(sn)) {
            startTransactionConfirm(context, traurl, result, oInfo, sessionId, tokenStr, method, type, tokenType, algorithmType, otpType);
        } else {
            // Any exception thrown while building or starting the intent is only printed, and no
            // screen opens.
            try {
                if (keyBSorKS) {
                    // This branch adds the sn extra and leaves out otpType, the reverse of the
                    // private overload, so the confirm screen gets exactly one of the two
                    // depending on keyBSorKS. It uses the same request code 100 and the same
                    // CLEAR_TOP handling.
                    Intent intent = new Intent(context, TransactionConfirmInfoActivity.class);
                    intent.putExtra("oparation", oInfo);
                    intent.putExtra("traurl", traurl);
                    intent.putExtra("result", result);
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("tokenStr", tokenStr);
                    intent.putExtra("method", method);
                    intent.putExtra("type", type);
                    intent.putExtra("sn", sn);
                    intent.putExtra("tokenType", tokenType);
                    intent.putExtra("algorithmType", algorithmType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(intent, 100);
                    } else {
                        context.startActivity(intent);
                    }
                } else {
                    // With keyBSorKS false, the sn value is dropped and the plain path runs as if
                    // sn were empty.
                    startTransactionConfirm(context, traurl, result, oInfo, sessionId, tokenStr, method, type, tokenType, algorithmType, otpType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动扫码登录结果界面
     */
    private static void startScanLoginResResult(Context context, String result, String ocrasuite, String ocraseed, String ocrasn, String totpsn, String action_user, int type,
                                                String userid, String tvListkey, int algorithmType) {
        // Fallback for an empty sn or a card that is not a Kpi card: no sn or tokenType extras are
        // sent, but tvListkey is.
        LogUtils.loge(TAG, "[ActivityUtils.startScanLoginResResult]");
        Intent intent = new Intent(context, EasyLoginResultActivity.class);
        intent.putExtra("result", result);
        intent.putExtra("ocrasuite", ocrasuite);
        intent.putExtra("ocraseed", ocraseed);
        intent.putExtra("ocrasn", ocrasn);
        intent.putExtra("totpsn", totpsn);
        intent.putExtra("action_user", action_user);
        intent.putExtra("type", type);
        intent.putExtra("userid", userid);
        // The extra key is "function", not the parameter name, so whoever reads this value must
        // ask for "function".
        intent.putExtra("function", tvListkey);
        intent.putExtra("algorithmType", algorithmType);
        // Only type 1 adds FLAG_ACTIVITY_NEW_TASK, which Android needs when the start comes from a
        // non-Activity context. Any other type value starts the screen in the caller's task.
        if (type == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // addFlags keeps NEW_TASK when it was set just above, unlike the setFlags call used by the
        // confirm launchers.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 启动扫码登录结果界面（按sn区分卡片类型）
     */
    public static void startScanLoginResResult(Context context, String result, String ocrasuite, String ocraseed, String ocrasn, String totpsn, String action_user, int type,
                                               String userid, String sn, String tvListkey, String tokenType, int algorithmType) {
        LogUtils.loge(TAG, "[ActivityUtils.startScanLoginResResult]");
        // An empty sn goes straight to the plain overload. Otherwise the stored seed data for that
        // sn decides the path, so a non-empty sn costs a lookup.
        if ("".equals(sn)) {
            startScanLoginResResult(context, result, ocrasuite, ocraseed, ocrasn, totpsn, action_user, type, userid, tvListkey, algorithmType);
        } else {
            SeedInfoBean cardInfo;
            // Anything thrown by loadSnTokeData, the isKpiCard check or the start itself is only
            // printed, and no result screen opens.
            try {
                cardInfo = UrlHandleUtils.loadSnTokeData(context, sn);
                if (cardInfo.isKpiCard()) {
                    // Kpi-card path: it adds sn and tokenType but no "function" extra, so
                    // tvListkey is lost on this path.
                    Intent intent = new Intent(context, EasyLoginResultActivity.class);
                    intent.putExtra("result", result);
                    intent.putExtra("ocrasuite", ocrasuite);
                    intent.putExtra("ocraseed", ocraseed);
                    intent.putExtra("ocrasn", ocrasn);
                    intent.putExtra("totpsn", totpsn);
                    intent.putExtra("action_user", action_user);
                    intent.putExtra("type", type);
                    intent.putExtra("userid", userid);
                    intent.putExtra("sn", sn);
                    intent.putExtra("tokenType", tokenType);
                    intent.putExtra("algorithmType", algorithmType);
                    if (type == 1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    // Not a Kpi card: it falls back to the plain screen, dropping sn and tokenType
                    // and keeping tvListkey.
                    startScanLoginResResult(context, result, ocrasuite, ocraseed, ocrasn, totpsn, action_user, type, userid, tvListkey, algorithmType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动到登录界面
     */
    public static void startLogin(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startLogin]");
        // The login type comes from the "loginType" setting, defaulting to empty. "login" or empty
        // opens the text login and "locus" opens the pattern login; any other value opens nothing.
        // Unlike the Activity overload, this one reads no static flags and changes none.
        String type = Global.sSettings.getString("loginType", "");
        TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
        /** 如果是启动程序--登录 **/
        if ("login".equals(type) || "".equals(type)) {
            Intent intent = new Intent(context, TextLoginActivity.class);
            // BROUGHT_TO_FRONT reuses a login screen already in the task rather than stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            // Only the text-login path writes this log entry; the locus path does not.
            AndroidUtility.writeLog(TAG, "[startLogin(Context context)]");
        } else if ("locus".equals(type)) { // 启动程序--九宫格
            Intent intent = new Intent(context, LocusLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }
    }

    /**
     * 启动到登录界面
     */
    public static void startLogin(Activity activity) {
        LogUtils.loge(TAG, "[ActivityUtils.startLogin]");
        TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
        // Outside reset-password mode, the shared login-success flag is cleared first, so any
        // later screen sees the user as logged out.
        if (!com.galtenex.plus.config.Constants.RESET_PASS) {
            LoginSuccessBroadCast.isLoginSuccess = false;
        }
        // Here the login type comes from the Global application object, not from the settings read
        // used by the Context overload.
        String type = ((Global) (activity.getApplication())).getLoginType();
        /** 如果是启动程序--登录 **/
        if ("login".equals(type) || "".equals(type)) {
            // Clears the static isStartLogin flag on the base class whenever the caller is an
            // IsprintActivity, before any early return below.
            if (activity instanceof IsprintActivity) {
                IsprintActivity.isStartLogin = false;
            }
            // When the caller is already the text login screen, it is only replaced in three
            // cases: reset-password mode without homeStartFlag, or after a password reset, or
            // after a register. The last two flags are cleared, so each one is honoured once.
            // Example: with RESET_PASS false and LOGIN_AFTER_REGISTER true, the screen finishes,
            // the flag goes false and a fresh TextLoginActivity starts below. In any other case
            // the method returns and nothing launches.
            if (activity instanceof TextLoginActivity) {
                // In reset-password mode with homeStartFlag set, the caller is not finished, and a
                // TextLoginActivity is still started below.
                if (com.galtenex.plus.config.Constants.RESET_PASS) {
                    if (!BaseActivity.homeStartFlag) {
                        activity.finish();
                    }
                } else if (com.galtenex.plus.config.Constants.LOGIN_AFTER_RESET_PASS) {
                    activity.finish();
                    com.galtenex.plus.config.Constants.LOGIN_AFTER_RESET_PASS = false;
                } else if (com.galtenex.plus.config.Constants.LOGIN_AFTER_REGISTER) {
                    activity.finish();
                    com.galtenex.plus.config.Constants.LOGIN_AFTER_REGISTER = false;
                } else {
                    return;
                }
            }
            Intent intent;
            // Both branches open TextLoginActivity. Only with homeStartFlag set are Login_Reset,
            // isLoginSuccess and RESET_PASS cleared before the launch.
            if (BaseActivity.homeStartFlag) {
                TextLoginActivity.Login_Reset = false;
                LoginSuccessBroadCast.isLoginSuccess = false;
                com.galtenex.plus.config.Constants.RESET_PASS = false;
                intent = new Intent(activity, TextLoginActivity.class);
            } else {
                intent = new Intent(activity, TextLoginActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(intent);
            AndroidUtility.writeLog(TAG, "[startLogin(Activity activity)]");
        } else if ("locus".equals(type)) {
            if (activity instanceof IsprintActivity) {
                IsprintActivity.isStartLogin = false;
            }
            // A caller that is the pattern setup screen is finished, unless the app was started
            // from home.
            if (activity instanceof LocusSetActivity) {
                if (!BaseActivity.homeStartFlag) {
                    activity.finish();
                }
            }
            // A caller that is the pattern login screen goes on only in reset-password mode. There
            // it finishes itself, or, when homeStartFlag is set, stays open and raises
            // SETTING_OLD_PASSWORD_FLAG. Outside reset mode the method returns without
            // relaunching.
            if (activity instanceof LocusLoginActivity) {
                if (com.galtenex.plus.config.Constants.RESET_PASS) {
                    if (!BaseActivity.homeStartFlag) {
                        activity.finish();
                    } else {
                        BaseActivity.SETTING_OLD_PASSWORD_FLAG = true;
                    }
                } else {
                    return;
                }
            }
            // On the locus path these three flags are always cleared, unlike the text path, which
            // clears them only when homeStartFlag is set.
            TextLoginActivity.Login_Reset = false;
            LoginSuccessBroadCast.isLoginSuccess = false;
            com.galtenex.plus.config.Constants.RESET_PASS = false;
            TokenPlusLogUtils.d(TAG);
            Intent intent = new Intent(activity, LocusLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(intent);
            // Logged after the reset, so this line always shows the success flag as false.
            TokenPlusLogUtils.d(TAG, "LoginSuccessBroadCast.isLoginSuccess=" + LoginSuccessBroadCast.isLoginSuccess);
        }
    }

    /**
     * 启动选择登录方式界面
     */
    public static void startChooseLogin(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startChooseLogin]");
        Intent intent = new Intent(context, ChooseLoginActivity.class);
        // CLEAR_TOP finishes any screens above an existing ChooseLoginActivity instead of adding
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 启动九宫格设置界面
     */
    public static void startLocusSet(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startLocusSet]");
        context.startActivity(new Intent(context, LocusSetActivity.class));
    }

    /**
     * 启动文本登录
     */
    public static void startTextLoginActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startTextLoginActivity]");
        context.startActivity(new Intent(context, TextLoginActivity.class));
    }

    /**
     * 启动忘记密码
     */
    public static void startForgetPass(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startForgetPass]");
        context.startActivity(new Intent(context, ForgetPasswordActivity.class));
    }

    /**
     * 令牌信息界面
     */
    public static void startTokenInfoActivity(Context context, String userlistindex, String endTime, boolean showEndToast, String type, Map<String, Object> map, int algorithmType,
                                              int otpType) {
        LogUtils.loge(TAG, "[ActivityUtils.startTokenInfoActivity]");
        Intent intent = new Intent(context, TokenFragmentActivity.class);
        // userlistindex goes through unchanged as a String extra.
        intent.putExtra("userlistindex", userlistindex);
        // endTime stays 0 when the string is empty or fails to parse, so the screen gets 0 rather
        // than a missing extra.
        long sTime = 0L;
        try {
            if (!"".equals(endTime)) {
                // The pattern wants year-month-day, then hour:minute, read in the device's default
                // time zone, and gives epoch milliseconds. DateFormat.parse reads from the start
                // of the text, so trailing characters after the minutes are ignored, not rejected.
                sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(endTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        intent.putExtra("endTime", sTime);
        intent.putExtra("algorithmType", algorithmType);
        intent.putExtra("otpType", otpType);
        intent.putExtra("showEndToast", showEndToast);
        intent.putExtra("type", type);
        // The map is wrapped in SerializableMap so it travels as one "map" extra; the target
        // screen must unwrap it.
        SerializableMap serializableMap = new SerializableMap();
        serializableMap.setMap(map);
        intent.putExtra("map", serializableMap);
        context.startActivity(intent);
    }

    /**
     * 底部导航（当前不启动任何界面）
     */
    public static void startBottomNavigation(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startBottomNavigation]");
    }

    /**
     * 竖屏扫一扫
     */
    public static void startCaptureActivityPortrait(Context context, OparationInfoBean oInfo, int requestCode, Bundle bundle) {
        LogUtils.loge(TAG, "[ActivityUtils.startCaptureActivityPortrait]");
        Activity activity;
        Intent intent = new Intent();
        if (context instanceof Activity) {
            activity = (Activity) context;
            // "oparation" is put before the bundle is merged, so a bundle key of the same name
            // replaces it. Nothing is launched unless the context is an Activity.
            intent.putExtra("oparation", oInfo);
            intent.setClass(activity, FragileQRFragmentActivity.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 竖屏扫一扫
     */
    public static void startCaptureActivityPortrait(Context context, int requestCode, Bundle bundle) {
        LogUtils.loge(TAG, "[ActivityUtils.startCaptureActivityPortrait]");
        Activity activity;
        Intent intent = new Intent();
        if (context instanceof Activity) {
            activity = (Activity) context;
            // Scanner settings: QR codes only, with Code128 left out; zoom 200; flash off; and the
            // qr_surface_view3 layout for the camera screen.
            QRCodeParam param = new QRCodeParam();
            // true：只扫QRcode
            // false：包括扫Code128
            param.setOnlyScanQRcode(true);
            param.setZoom(200);
            param.setFalsh(false);
            param.setLayoutId(R.layout.qr_surface_view3);
            intent.setClass(activity, FragileQRFragmentActivity.class);
            intent.putExtra("qrCodeParam", param);
            intent.putExtra("isShow", false);
            // The launching class name is passed so the scanner knows which screen asked. The
            // result comes back under the caller's request code.
            intent.putExtra("activity", activity.getClass().getName());
            // Bundle extras are merged last, so matching keys override "qrCodeParam", "isShow" or
            // "activity" set above. A null bundle is skipped.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 激活OTPAuth
     */
    public static void startDownloadOTPAuthDialogActivity(Context context, Bundle bundle) {
        // Only an Activity can get the request-code-1 result; for any other context nothing
        // starts.
        LogUtils.loge(TAG, "[ActivityUtils.startDownloadOTPAuthDialogActivity]");
        Activity activity;
        if (context instanceof Activity) {
            Intent intent = new Intent(context, ActivationCardActivity.class);
            activity = (Activity) context;
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * 用户列表界面
     */
    public static void startUserListActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startUserListActivity]");
        // Plain starts like this one run in the caller's task, with no flags and no extras.
        context.startActivity(new Intent(context, UserListActivity.class));
    }

    /**
     * 切换主题ListStyle界面
     */
    public static void startListStyleActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startListStyleActivity]");
        context.startActivity(new Intent(context, ListStyleActivity.class));
    }

    /**
     * 令牌信息界面
     */
    public static void startTokenInfoActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startTokenInfoActivity]");
        context.startActivity(new Intent(context, TokenFragmentActivity.class));
    }

    /**
     * 启动激活界面
     */
    public static void startActivationCardActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startActivationCardActivity]");
        context.startActivity(new Intent(context, ActivationCardActivity.class));
    }

    /**
     * 启动激活界面（带url）
     */
    public static void startActivationCardActivity(Context context, String url) {
        // Carries only the url extra. Request code 1 is the same one used by the bundle-based
        // OTPAuth launcher.
        LogUtils.loge(TAG, "[ActivityUtils.startActivationCardActivity]");
        Activity activity;
        Intent intent;
        if (context instanceof Activity) {
            activity = (Activity) context;
            intent = new Intent(context, ActivationCardActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * 下载证书
     */
    public static void startDownloadCardActivity(Context context, String url, int error) {
        // Also uses request code 1, as the activation and easy-login-scan launchers do, so a
        // caller that starts more than one of them gets the same code back from each. It must tell
        // them apart some other way.
        LogUtils.loge(TAG, "[ActivityUtils.startDownloadCardActivity]");
        Activity activity;
        Intent intent;
        if (context instanceof Activity) {
            activity = (Activity) context;
            intent = new Intent(context, DownloadCardActivity.class);
            intent.putExtra("url", url);
            // The error value travels under the upper-case key "ERROR".
            intent.putExtra("ERROR", error);
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * 激活界面
     */
    public static void startActivationCardActivity(Context context, Bundle b) {
        LogUtils.loge(TAG, "[ActivityUtils.startActivationCardActivity]");
        Activity activity;
        Intent intent;
        if (context instanceof Activity) {
            // This activation variant returns under request code 100000, unlike the other
            // activation launchers' code 1. The caller's onActivityResult must check for that
            // value.
            intent = new Intent(context, ActivationCardActivity.class);
            activity = (Activity) context;
            intent.putExtras(b);
            activity.startActivityForResult(intent, 100000);
        }
    }

    /**
     * 设置界面
     */
    public static void startSettingActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startSettingActivity]");
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    /**
     * 启动Pki硬公钥设备列表界面
     */
    public static void startPkiHardDeviceListActivityForResult(Context context, int requestCode) {
        LogUtils.loge(TAG, "[ActivityUtils.startPkiHardDeviceListActivityForResult]");
        // The intent is built before the type check, but it is started only from an Activity,
        // under the caller's request code.
        Intent intent = new Intent(context, PkiHardDeviceListActivity.class);
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 读取cardBeanjson
     */
    public static TokenCardInfoBean readCardBeanJson(String sn) {
        // The sn parameter is read as JSON text and turned into a TokenCardInfoBean by flexjson.
        // It is not used as a serial-number lookup.
        LogUtils.loge(C.a(780), "[ActivityUtils.readCardBeanJson]");
        return new JSONDeserializer<TokenCardInfoBean>().deserialize(sn, TokenCardInfoBean.class);
    }

    /**
     * 启动关于界面
     */
    public static void startAboutActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startAboutActivity]");
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    /**
     * 启动输错锁定界面
     */
    public static void startLockPwdMaxNumActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startLockPwdMaxNumActivity]");
        // Opens the lock screen class LockPwdMaxNumActivity, the one that differs from the
        // Start-prefixed variant below.
        context.startActivity(new Intent(context, LockPwdMaxNumActivity.class));
    }

    /**
     * 启动输错锁定界面
     */
    public static void startStartLockPwdMaxNumActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startStartLockPwdMaxNumActivity]");
        // Opens StartLockPwdMaxNumActivity, a different class from the one opened by
        // startLockPwdMaxNumActivity, though both share the same doc comment.
        context.startActivity(new Intent(context, StartLockPwdMaxNumActivity.class));
    }

    /**
     * 启动输修改PIN码界面
     */
    public static void startPkiModifyPinActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startPkiModifyPinActivity]");
        context.startActivity(new Intent(context, PkiModifyPinActivity.class));
    }

    /**
     * 启动PKI键盘界面
     */
    public static void startPkiKeyBoardActivity(Context context, String name) {
        LogUtils.loge(TAG, "[ActivityUtils.startPkiKeyBoardActivity]");
        Intent intent = new Intent(context, PkiKeyBoardActivity.class);
        // The name argument is passed under the "name" key and nothing else goes with it.
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    /**
     * 启动修改用户密码
     */
    public static void startChangePasswordActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startChangePasswordActivity]");
        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    /**
     * 启动设置字符密码
     */
    public static void startCharactersPasswordSettingActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startCharactersPasswordSettingActivity]");
        context.startActivity(new Intent(context, CharactersPasswordSettingActivity.class));
    }

    /**
     * 启动设置手势密码
     */
    public static void startGesturePasswordSettingActivity(Context context) {
        LogUtils.loge(TAG, "[ActivityUtils.startGesturePasswordSettingActivity]");
        context.startActivity(new Intent(context, GesturePasswordSettingActivity.class));
    }

    /**
     * 启动再认证方式选择界面
     */
    public static void startReAuthenticationActivity(Context context, Bundle bundle) {
        LogUtils.loge(TAG, "[ActivityUtils.startReAuthenticationActivity]");
        Intent intent = new Intent(context, ReAuthenticationActivity.class);
        // Every entry of the caller's bundle becomes an extra of the re-authentication screen.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 开启活体检测sdk
     */
    public static void startLivenessActivityForResult(Context context, Bundle bundle, int requestCode) {
        LogUtils.loge(TAG, "[ActivityUtils.startLivenessActivityForResult]");
        Activity activity;
        Intent intent = new Intent(context, MotionLivenessActivity.class);
        // A new FaceDeal is put into the caller's own bundle under "faceDeal", so the caller's
        // bundle is changed too. With a null bundle the intent carries no extras at all.
        if (null != bundle) {
            FaceDeal faceDeal = new FaceDeal();
            bundle.putParcelable("faceDeal", faceDeal);
            intent.putExtras(bundle);
        }
        // A non-Activity context gets nothing, since the liveness screen is only useful with a
        // result.
        if (context instanceof Activity) {
            activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 拍照
     */
    public static void startFaceDetectorActivityForResult(Context context, Bundle bundle, int requestCode) {
        LogUtils.loge(TAG, "[ActivityUtils.startFaceDetectorActivityForResult]");
        Intent intent = new Intent(context, FaceDetectorActivity.class);
        // The bundle is merged without a null check, unlike the liveness launcher above.
        intent.putExtras(bundle);
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 交易信息
     */
    public static void startTransactionConfirmInfoSuccessfulActivity(Context context, Bundle bundle) {
        LogUtils.loge(TAG, "[ActivityUtils.startTransactionConfirmInfoSuccessfulActivity]");
        // A plain start: no result is expected from the successful-transaction screen.
        Intent intent = new Intent(context, TransactionConfirmInfoSuccessfulActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Copies every extra from the given Intent onto the scan screen's intent and expects the
     * result under request code 1. Nothing starts for a non-Activity context.
     */
    public static void startEasyLoginScanActivityForResult(Context context, Intent data) {
        LogUtils.loge(TAG, "[ActivityUtils.startEasyLoginScanActivityForResult]");
        Intent intent = new Intent(context, EasyLoginScanActivity.class);
        intent.putExtras(data);
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activity.startActivityForResult(intent, 1);
        }
    }

}
