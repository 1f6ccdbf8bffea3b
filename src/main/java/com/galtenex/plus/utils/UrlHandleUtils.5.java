package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.fcmpush.FcmPush;
import com.galtenex.plus.model.bean.ResponseBean;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.net.KpiRequestInfo;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.plus.utils.net.RequestCard;
import com.galtenex.plus.utils.pki.CreateKeyFile;
import com.galtenex.plus.utils.pki.ReadKey;
import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.xml.XMLParseException;

import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.Arrays;

import app.strings.NativeHelper;

public class UrlHandleUtils {
    static String showMsg = "";
    public String privateKey = null;
    public String requestCertificationStr = null;

    // Handles a scanned download address: builds the encrypted request, sends it and processes the response.
    public static void newDownload(String downloadurl, final Activity activity,final HandlerErrorImp handlerErrorImp, final Handler handler, final ProgressDialog progDlg, final int version, final boolean isHardPki, final String pkiDeviceName) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.newDownload]");
        try {
            if ((downloadurl != null && downloadurl.startsWith("http")) || downloadurl.contains("|")) {

                String androidVer = AndroidUtility.getAppVersionName(activity);

                String[] downloadurls;
                boolean isUrlParamsCorrect = false;
                if (!downloadurl.startsWith("otpauth://")
                        && downloadurl.contains("?")
                        && downloadurl.contains("=")) {
                    isUrlParamsCorrect = true;
                }
                if (isUrlParamsCorrect && downloadurl.startsWith("http") && downloadurl.contains("code=")) {
                    try {
                        downloadurls = downloadurl.split("\\?");
                        AndroidUtility.loadProp(downloadurls[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (downloadurl.contains("|")) {
                    try {
                        downloadurls = downloadurl.split("\\?");
                        AndroidUtility.loadProp(downloadurls[downloadurls.length - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    showQRcodeError(activity, progDlg);
                    return;
                }


                if (downloadurl.startsWith("otpauth://")) {

                    try {
                        Log.w("downloadurl",
                                "[" + Arrays.deepToString(downloadurls) + "]");
                        if (downloadurls != null && downloadurls.length > 1) {

                            decwithactcodePath(downloadurl, activity, handler, handlerErrorImp);
                        } else {
                            Exception e = AndroidUtility.createVersionException(activity,
                                    androidVer);
                            AndroidUtility.sendException(handler, handlerErrorImp,
                                    activity.getApplicationContext(), e,
                                    "onActivityResult", 100017);
                        }
                    } catch (MalformedURLException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (XMLParseException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (NegativeArraySizeException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (IOException e) {
                        AndroidUtility.writeLog(activity.getApplicationContext(), e.getLocalizedMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (downloadurl.contains("http")) {

                    if (!AndroidUtility.coninternet(activity)) {
                        return;
                    }

                    String androidId = AndroidUtility.getAndroidId(activity);
                    SharedPreferences prefs = activity.getSharedPreferences("client_preferences",
                            Activity.MODE_PRIVATE);

                    boolean isRoot = getRootAuth();
                    String strIsJBreak = "&isJBreak=" + (isRoot ? 1 : 0);

                    String gcmToken = FcmPush.getToken();
                    if (gcmToken != null) {
                        LogUtils.loge("lgGCMlg",gcmToken);
                    }

                    String userParam = "";
                    String actParam = downloadurl.subSequence(0,
                            downloadurl.indexOf("&") + 1).toString();
                    userParam += actParam;
                    String downloadUrlData = userParam + "version="+ AndroidUtility.getAppVersionName(activity);
                    String pushId = prefs.getString(Constants.ALIYUN_PUSH_ID, "");

                    String mEndRequest = downloadUrlData
                            + "&udid=" + androidId + getVersionString() +
                            "&pushid=" + pushId + strIsJBreak;
                    if (gcmToken != null) {
                        mEndRequest += "&deviceRegId=" + gcmToken;
                    }
                    Global.requestCertificationStr = "";
                    KeyPair mKeyPair = ReadKey.genClientKeyPair();
                    String privateKeyStr = ReadKey.getPrivateKeyString(mKeyPair);

                    YESsafeTokenSDK.privateKey = privateKeyStr;
                    try {
                        ReadKey.readPrivateKeyForString(YESsafeTokenSDK.privateKey);
                        Global.requestCertificationStr = CreateKeyFile.getRequestCertification(mKeyPair);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(Global.requestCertificationStr)) {
                        if (isHardPki) {
                            Global.requestCertificationStr = ((UserListActivity)activity).getPkiHardCert();
                        }
                        mEndRequest += "&csr=" + Global.requestCertificationStr;
                    }
                    if (mEndRequest != null) {
                        LogUtils.loge("lgdownloadurllg",mEndRequest + "");
                    }
                    int iterations = Constants.DEFAULT_KEYITER;
                    if (activity instanceof UserListActivity) {
                        String downData = mEndRequest;
                        String replaceData = "";
                        replaceData = downData.replace(userParam, "");
                        byte[] encrtypeData = null;
                        // Encrypt the request parameters with the download code before sending
                        if (Global.download_act_code != null && Global.download_act_code.contains("10050")) {
                            AES256Concrete aes = new AES256Concrete(256);
                            byte[] keyBytes = aes.getEncryptedPassword(Global.download_code + "",
                                    (Global.download_code + "").getBytes("UTF-8"), iterations);
                            encrtypeData = AES256Concrete.encode(
                                    replaceData.getBytes("UTF-8"), keyBytes);
                        } else {
                            byte[] data = replaceData.getBytes("UTF-8");
                            byte[] sm4Key = SM4Utils.getCipherKey(Global.download_code,Global.download_code);
                            encrtypeData = SM4Utils.encryptSm4EcbNoPadding(sm4Key, data);
                        }

                        String finalMEndRequest = new String(Base64.encode(encrtypeData), "UTF-8");
                        downloadurl = userParam + "data="
                                + URLEncoder.encode(finalMEndRequest);

                        final UserListActivity list = (UserListActivity) activity;
                        KpiRequestInfo kpiInfo = new KpiRequestInfo();
                        kpiInfo.setAct("");
                        kpiInfo.setApsid("");
                        kpiInfo.setDevice(AndroidUtility.getAndroidId(activity));
                        kpiInfo.setOs(AndroidUtility.getAppVersionName(activity));
                        kpiInfo.setSessionid("");
                        kpiInfo.setPd(progDlg);
                        kpiInfo.setUserid("");
                        kpiInfo.setHardPki(isHardPki);

                        final RequestCard downloadCard = new RequestCard(list, downloadurl,
                                version) {
                            public byte[] input = null;

                            @Override
                            public ResponseBean download(String url,
                                                         KpiRequestInfo kpi) {
                                LogUtils.loge("RequestCard", "[UrlHandleUtils.download]");
                                try {
                                    if (Global.requestCertificationStr == null || kpi.isHardPki()) {
                                        Global.requestCertificationStr = list.getPkiHardCert();
                                    }
                                    kpi.setCsr(Global.requestCertificationStr);
                                    list.setPkiHardCert(null);
                                    Intent intent = new Intent(Constants.TOKENDOWNING);
                                    activity.sendBroadcast(intent);
                                    input = NetWorkUtil.sendHttpPostRequestByForm(userlist, mUrl,
                                            KpiRequestInfo.getList(kpi));
                                    Intent intent2 = new Intent(Constants.TOKENDOWNINGSUCC);
                                    activity.sendBroadcast(intent2);
                                    String xml = new String(input, "UTF-8");
                                    if (xml.startsWith("{")) {

                                        JSONDeserializer js = new JSONDeserializer();
                                        ResponseBean beans = (ResponseBean) js.deserialize(xml, ResponseBean.class);
                                        if (kpi.isHardPki()) {
                                            Global.IS_HARD_PKI = true;
                                        }
                                        String push_host = beans.getIp();
                                        String push_username = beans.getPushid();

                                        if (push_host != null && push_username != null) {
                                            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                                                    "client_preferences", Activity.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            if (push_host.contains(":")) {
                                                editor.putString("XMPP_HOST",
                                                        push_host.split(":")[0]);
                                            } else {
                                                editor.putString("XMPP_HOST", push_host);
                                            }

                                            int port = 5222;
                                            if (push_host.split(":").length > 1) {
                                                port = Integer.parseInt(push_host.split(":")[1]
                                                        .toString());
                                            }
                                            LogUtils.loge("push_port:", "" + port);
                                            editor.putInt("XMPP_PORT", port);

                                            editor.putString("XMPP_USERNAME", push_username);
                                            if (push_host == null || "".equals(push_host)) {
                                                LogUtils.loge("lgGCMlg","GCM推送");
                                                String nonsupportgcm = sharedPreferences.getString("NONSUPPORT_GCM","");
                                                if("NONSUPPORT_GCM".equals(nonsupportgcm)){
                                                    Intent gcmmsg = new  Intent("NONSUPPORT_GCM_BROADCAST");
                                                    activity.sendBroadcast(gcmmsg);
                                                }
                                            }
                                            editor.putString("XMPP_PASSWORD", push_username);
                                            try {
                                                editor.commit();
                                            } catch (Exception e) {
                                                e = new Exception("user create fail");
                                                if (activity instanceof UserListActivity) {
                                                    UserListActivity ul = (UserListActivity) activity;
                                                    ul.sendException(e,
                                                            "decwithactcode",
                                                            100018);
                                                }
                                            } finally {
                                                if (editor != null)
                                                    editor.commit();
                                            }
                                        }
                                        return beans;
                                    } else if (xml.length() < 20) {

                                        Exception e2 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e2,
                                                "onActivityResult", 10009);
                                    }

                                } catch (Exception e) {
                                    userlist.getHandle().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.decode(217), "[UrlHandleUtils.run]");
                                            list.setPkiHardCert(null);
                                            if (progDlg != null && progDlg.isShowing()) {
                                                progDlg.dismiss();
                                            }
                                        }
                                    });
                                    if ("SSL_URL_TO_DISTRUST".equals(e.getMessage())) {
                                        LogUtils.loge("lglglg","网址不受信任");
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult",
                                                100020);
                                    } else if ("refused".equals(e.getMessage())) {
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult", 106);
                                    } else {
                                        Exception e1 = AndroidUtility.createVersionException(userlist, androidVer);
                                        AndroidUtility.sendException(userlist.getHandle(),
                                                userlist.getHandlerErrorImp(),
                                                userlist.getApplicationContext(), e1,
                                                "onActivityResult",
                                                100008);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void dealResponJson(ResponseBean msg) {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.dealResponJson]");
                                if (userlist != null) {
                                    userlist.dissProgress();
                                    if (msg != null) {
                                        try {
                                            String errorCode = msg.getErrorCode();
                                            if (!TextUtils.isEmpty(errorCode)
                                                    && errorCode.startsWith("300")) {
                                                String errorMsg = msg.getErrorMsg();
                                                if (TextUtils.isEmpty(errorMsg)) {
                                                    UrlHandleUtils.showMsg = activity.getString(R.string.OTHER_ERROR)
                                                            + " errorCode: " + errorCode;
                                                } else {
                                                    UrlHandleUtils.showMsg = errorMsg;
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogUtils.loge(NativeHelper.decode(238), "[UrlHandleUtils.run]");
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle(R.string.Message)
                                                                .setMessage(UrlHandleUtils.showMsg)
                                                                .setPositiveButton(
                                                                        activity.getString(R.string.OK),
                                                                        null).create().show();

                                                    }
                                                });
                                            }

                                            if (msg.getAlgorithm() != null) {
                                                dealType(msg, 1, version);
                                            } else if (msg.getAlgorithm() == null || isHardPki) {
                                                dealType(msg, 2, version);
                                            }
                                            SharedPreferences sharedPreferences;
                                            SharedPreferences.Editor editor;
                                            if (msg.getAlgorithm() != null) {
                                                sharedPreferences = activity.getSharedPreferences(
                                                        "client_preferences", Activity.MODE_PRIVATE);
                                                editor = sharedPreferences.edit();
                                                editor.putString("algorithm", msg.getAlgorithm());
                                                editor.commit();
                                            } else {
                                                sharedPreferences = activity.getSharedPreferences(
                                                        "client_preferences", Activity.MODE_PRIVATE);
                                                editor = sharedPreferences.edit();
                                                editor.putString("algorithm", "hmac");
                                                editor.commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AndroidUtility.sendException(userlist.getHandle(),
                                                    userlist.getHandlerErrorImp(),
                                                    userlist.getApplicationContext(), e,
                                                    "onActivityResult", 100008);
                                        } catch (Error e) {

                                        }
                                    } else if (input != null && input.length > 20 && !isHardPki) {
                                        try {
                                            if (new String(input, "UTF-8")
                                                    .contains("seedFileBody")) {
                                                LogUtils.loge("RequestCard", "[UrlHandleUtils.]");
                                                boolean isdown = UrlHandleUtils.downFile(
                                                        new ByteArrayInputStream(input), "yessafeID",
                                                        userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp());
                                                UrlHandleUtils.download(mUrl, isdown, userlist,
                                                        userlist.getHandle());
                                            } else {
                                                if (progDlg != null && progDlg.isShowing()) {
                                                    progDlg.dismiss();
                                                }
                                                new AlertDialog.Builder(activity)
                                                        .setTitle(R.string.Message)
                                                        .setMessage(R.string.SERVER_ERROR)
                                                        .setPositiveButton(R.string.OK, null)
                                                        .create().show();
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            if (progDlg != null && progDlg.isShowing()) {
                                                progDlg.dismiss();
                                            }
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.Message)
                                                    .setMessage(R.string.SERVER_ERROR)
                                                    .setPositiveButton(R.string.OK, null).create()
                                                    .show();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void showDialog() {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.showDialog]");
                                userlist.getHandle().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.decode(230), "[UrlHandleUtils.run]");
                                        userlist.showDialog();
                                    }
                                });
                            }

                            @Override
                            public void dealType(ResponseBean msg, int type, int version)
                                    throws Exception {
                            	LogUtils.loge("RequestCard", "[UrlHandleUtils.dealType]");
                                if (msg == null
                                        || (msg.getErrorCode() != null && msg.getErrorCode()
                                        .startsWith("300"))) {
                                    return;
                                }

                                if (msg == null) {
                                    return;
                                }
                                try {
                                    switch (type) {
                                        case 1:
                                            byte[] result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                            boolean isdown = UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                    "yessafeID", userlist, "cardinfo.zip",
                                                    userlist.getHandle(),
                                                    userlist.getHandlerErrorImp());
                                            UrlHandleUtils.download(mUrl, isdown, userlist, userlist.getHandle());
                                            break;
                                        case 2:
                                            userlist.getPkiDeviceName();
                                            if(isHardPki) {
                                                result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                                if (UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                        "yessafeID", userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp())) {
                                                    LogUtils.loge("lg==========HARD_PKI_INSERT======================","===================lg  sendBroadcast=================");
                                                    Intent mIntent = new Intent("com.galtenex.calnoro.HardPKIInsert");
                                                    mIntent.putExtra(Constants.BROADCAST_HARD_PKI_DOWNLOAD, Constants.BROADCAST_HARD_PKI_DOWNLOADSUCCESS);
                                                    mIntent.putExtra(YESsafeTokenSDK.PKI_ACT_CODE, YESsafeTokenSDK.HARD_PKI_ACT_CODE);
                                                    activity.sendBroadcast(mIntent);
                                                }
                                            } else {
                                                result = org.apache.ws.commons.util.Base64.decode(msg.getSeedFileBody());
                                                if (UrlHandleUtils.downFile(new ByteArrayInputStream(result),
                                                        "yessafeID", userlist, "cardinfo.zip",
                                                        userlist.getHandle(),
                                                        userlist.getHandlerErrorImp())) {
                                                    LogUtils.loge("lg==========SOFT_PKI_INSERT======================","===================lg  sendBroadcast=================");
                                                    Intent mIntent = new Intent("com.galtenex.calnoro.SoftPKIInsert");
                                                    mIntent.putExtra(Constants.BROADCAST_SOFT_PKI_DOWNLOAD, Constants.BROADCAST_SOFT_PKI_DOWNLOADSUCCESS);
                                                    mIntent.putExtra(YESsafeTokenSDK.PKI_ACT_CODE, YESsafeTokenSDK.SOFT_PKI_ACT_CODE);
                                                    activity.sendBroadcast(mIntent);
                                                }
                                            }

                                            activedToken("actived", AndroidUtility.getAndroidId(userlist));
                                            break;
                                    }
                                } catch (Exception e) {
                                    AndroidUtility.sendException(userlist.getHandle(),
                                            userlist.getHandlerErrorImp(),
                                            userlist.getApplicationContext(), e,
                                            "onActivityResult", 100008);
                                }

                            }

                            private void activedToken(String status, String tokenid) {
                                LogUtils.loge(NativeHelper.decode(1331), "[UrlHandleUtils.activedToken]");
                            }
                        };
                        if (AndroidUtility.coninternet(activity)) {
                            downloadCard.execute(new KpiRequestInfo[]{kpiInfo});
                        }
                    } else {
                        showQRcodeError(activity, progDlg);
                    }
                } else {
                    showQRcodeError(activity, progDlg);
                }

            }else {
                showQRcodeError(activity, progDlg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtility.sendException(handler, handlerErrorImp, activity.getApplicationContext(), e,
                    "onActivityResult", 100017);
        }

    }

}
