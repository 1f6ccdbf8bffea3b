package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.UrlInfoBean;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import app.strings.NativeHelper;

/**
 * All state here is static and shared by every caller, so statecode and errorTime carry over
 * between calls.
 */
public class UrlHandleUtils {
    private static int errorTime;
    /**
     * Last activation mode sent to the activation screen: 100 for a URL result, 200 for a URL with
     * errorTime above zero, 300 for other text, 400 for other text with errorTime above zero.
     */
    private static int statecode = 100;
    /**
     * The one pending broadcast task. It is public, so other code can remove it from the same
     * handler.
     */
    public static Runnable userDataChange;

    public interface CallBack {
        void onChallenge(String result, String userId, int status);

        void onDualChannel(FileBean fileBean, String result, int status, String userId);

        void onDualTranslate(FileBean fileBean, String result, String userId, String label, String email, String step,
                int scanType, String message, int status);

        void onLogin(String result, int status);

        void onSign(String result, String userId, String label, String content, int status, String step);
    }

    public static void download(String result, boolean b, Activity activity, Handler UI_Handler) {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.download]");
        try {
            FileUtils.SDPATH = activity.getFilesDir().getAbsolutePath();
            if(b){
                long insertFlag;
                if(result.startsWith("http")){
                    // For a URL result this already schedules the user-data-change broadcast, so
                    // it still fires even if the mSysPwd check below returns early.
                    insertFlag = insertUnActivateToken(activity,UI_Handler);
                }else{
                    insertFlag = 1;
                }
                // Without mSysPwd no activation screen is opened and nothing is shown to the user.
                if(null == TextLoginActivity.mSysPwd){
                    return;
                }
                if(insertFlag > 0 && result.startsWith("http")){
                    // When HAFLAG is set, the HA_ACTIVE broadcast takes the place of the
                    // activation screen.
                    if(UserListActivity.HAFLAG){
                        activity.sendBroadcast(new Intent("HA_ACTIVE"));
                        return;
                    }
                    if(errorTime > 0){
                        Bundle bundle = new Bundle();
                        statecode = 200;
                        bundle.putInt("errorTime",errorTime);
                        bundle.putInt("statecode",statecode);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }else{
                        Bundle bundle = new Bundle();
                        statecode = 100;
                        bundle.putInt("statecode",statecode);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }
                }else if(insertFlag > 0 && !result.startsWith("http")){
                    if(UserListActivity.HAFLAG){
                        activity.sendBroadcast(new Intent("HA_ACTIVE"));
                        return;
                    }
                    if(errorTime > 0){
                        Bundle bundle = new Bundle();
                        statecode = 400;
                        bundle.putInt("errorTime",errorTime);
                        bundle.putInt("statecode",statecode);
                        bundle.putString("url",result);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }else{
                        Bundle bundle = new Bundle();
                        statecode = 300;
                        bundle.putInt("statecode",statecode);
                        bundle.putString("url",result);
                        ActivityUtils.startActivationCardActivity(activity, bundle);
                    }
                }
            }else{
                AndroidUtility.showToast(activity, R.string.RQ_FORMATTER_ERROR);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.Message).setMessage("download token failed");
                builder.setPositiveButton(R.string.OK, null);
                builder.create().show();
            }
        } catch (Exception e) {
            AndroidUtility.writeLog(activity, R.string.RQ_FORMATTER_ERROR,true);
            AlertDialog.Builder builder= new AlertDialog.Builder(activity);
            builder.setTitle(R.string.Message).setMessage("activate token failed");
            builder.setPositiveButton(R.string.OK, null);
            builder.create().show();
        }
    }

    
    /**
     * Copies an already opened stream into a file and reports whether anything was written.
     * Exceptions are printed and give false.
     */
    public static boolean downFile(InputStream is , String sdPath, Activity activity,String cardinfo, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downFile]");
        FileOutputStream fos = null;
        boolean b = false;
        try {
            if(TextUtils.isEmpty(FileUtils.SDPATH)){
                FileUtils.SDPATH = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            String destPath = FileUtils.SDPATH + "/yessafeID/cardinfo.zip";
            File destFile = new File(destPath);

            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    destFile.delete();
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            // The stream is written to sdPath/cardinfo under SDPATH; the file handled above is the
            // fixed yessafeID/cardinfo.zip.
            fos = new FileOutputStream(FileUtils.SDPATH+ "/"+sdPath + "/" +cardinfo);
            int count = FileUtils.copy(is , fos);

            // A copy count of 0 or -1 counts as failure, so an empty body returns false.
            if(count!=0&&count!=-1)
            {
                b = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    // Replaces any pending user-data-change broadcast with a new one posted after a short delay.
    private static long insertUnActivateToken(Activity activity,Handler UI_Handler) {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.insertUnActivateToken]");
        if(null != userDataChange){
            UI_Handler.removeCallbacks(userDataChange);
            userDataChange = null;
        }
        userDataChange = new Runnable() {

            @Override
            public void run() {
                LogUtils.loge(NativeHelper.getString(1340), "[UrlHandleUtils.run]");
                Intent intent = new Intent();
                intent.setAction("com.galtenex.calnoro.UserDataChange");
                activity.sendBroadcast(intent);
            }

        };
        // The 100 ms delay lets several calls in a row collapse into one broadcast.
        UI_Handler.postDelayed(userDataChange, 100);
        // Always 1, so the insertFlag > 0 checks in download always pass.
        return 1;
    }

    /**
     * Returns a connection that is not yet connected; the caller connects and disconnects it.
     * Trust comes from TokenX509TrustManager and host checking from MyHostnameVerifier.
     */
    public static HttpsURLConnection getHttpsConnection(Context mContext,String url, int connectTimeout,int readTimeout)throws Exception {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.getHttpsConnection]");
        SSLContext sslContext= SSLContext.getInstance("TLS");
        TrustManager tm[] = { new TokenX509TrustManager(mContext)};
        sslContext.init(null, tm, new SecureRandom());


        URL url2=new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection)url2.openConnection();
        // The value is lower-case language and country, e.g. "en-us" for English (United States);
        // with no country set it becomes "en-".
        conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
        conn.setRequestProperty("Local-Region", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier(new MyHostnameVerifier());

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    /**
     * Gives the same answer as the platform default verifier and only adds a log line.
     */
    public static class MyHostnameVerifier  implements HostnameVerifier{

        @Override
        public boolean verify(String hostname, SSLSession session) {
            LogUtils.loge(NativeHelper.getString(94), "[UrlHandleUtils.verify]");
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Downloads into the fixed file yessafeID/cardinfo.zip. Returns true only for a 200 response
     * with a copy count other than 0 and -1.
     */
    private static boolean downloadHttps(String url,boolean b,Activity activity, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downloadHttps]");
        boolean ret = false;
        HttpsURLConnection conn= null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if(TextUtils.isEmpty(FileUtils.SDPATH)){
                FileUtils.SDPATH = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            // Any old file or directory at the target is removed first, and missing parent folders
            // are created so the output file can be opened.
            String destPath = FileUtils.SDPATH + "/yessafeID/cardinfo.zip";
            File destFile = new File(destPath);
            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    destFile.delete();
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            conn = getHttpsConnection(activity, url, 30000, 30000);
            conn.connect();
            if(conn.getResponseCode()==200)
            {
                is=conn.getInputStream();
                fos = new FileOutputStream(destPath);
                int count = FileUtils.copy(is , fos);
                if(count!=0&&count!=-1)
                {
                    ret = true;
                }
            }else{
                // The error code depends on connectivity: 100013 when the device is online, 100008
                // when it is not.
                if(AndroidUtility.coninternet(activity)){
                    sendException(new Exception("respcode is error"), "downloadHttps", 100013, UI_Handler, iHandlerErrorImp);
                }else{
                    sendException(new Exception("respcode is error"), "downloadHttps", 100008, UI_Handler, iHandlerErrorImp);
                }
            }
        } catch (Exception e) {
            if(AndroidUtility.coninternet(activity)){
                sendException(e, "downloadHttps", 100013, UI_Handler, iHandlerErrorImp);
            }else{
                sendException(e, "downloadHttps", 100008, UI_Handler, iHandlerErrorImp);
            }
            e.printStackTrace();

        }finally{
            try {
                if(fos != null){
                    fos.close();
                }
                if(is != null){
                    is.close();
                }
                if(conn!=null)
                {
                    conn.disconnect();
                }
            } catch (Exception e) {
                sendException(e, "downloadHttps", 100005, UI_Handler, iHandlerErrorImp);
            }
        }
        return ret;
    }


    /**
     * Deletes only the direct children. A subfolder that still holds files stays, and the
     * directory itself is kept.
     */
    private static void deleteFilesByDirectory(File directory) {
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.deleteFilesByDirectory]");
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }


    /**
     * Unlike the other download methods this does not fill in FileUtils.SDPATH, so it must already
     * be set. Exceptions are only printed; error callbacks go out only for a non-200 response.
     */
    private static boolean downFile(String url, String sdPath,Activity activity,String cardinfo, Handler UI_Handler,HandlerErrorImp iHandlerErrorImp){
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.downFile]");
        FileOutputStream fos = null;
        boolean b = false;
        InputStream is = null;
        HttpURLConnection conn= null;
        try {
            String destPath = FileUtils.SDPATH + "/" + sdPath + "/" + cardinfo;
            File destFile = new File(destPath);

            if (destFile.exists()) {
                if(destFile.isDirectory()){
                    deleteFilesByDirectory(destFile);
                }else{
                    FileUtils.forceDelete(destFile);
                }
            } else {
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
            }
            URL url2=new URL(url);
            conn=(HttpURLConnection)url2.openConnection();
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
            conn.setRequestProperty("Local-Region", Locale.getDefault().getLanguage().toLowerCase() +"-"+ Locale.getDefault().getCountry().toLowerCase());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            if(conn.getResponseCode()==200)
            {
                is=conn.getInputStream();
                conn.getContentLength();
                fos = new FileOutputStream(FileUtils.SDPATH + "/" + sdPath + "/" +cardinfo);
                int count = FileUtils.copy(is , fos);
                if(count!=0&&count!=-1)
                {
                    b = true;
                }
            }else{
                if(AndroidUtility.coninternet(activity)){
                    sendException(new Exception("respcode is error"), "downFile", 100013, UI_Handler, iHandlerErrorImp);
                }else{
                    sendException(new Exception("respcode is error"), "downFile", 100008, UI_Handler, iHandlerErrorImp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null)
            {
                conn.disconnect();
            }
        }
        return b;
    }


    /**
     * Returns null when the text has neither "?" nor "&" after each "|" is turned into "&".
     */
    public static UrlInfoBean getUrlInfo(String result) throws IOException{
        LogUtils.loge("UrlHandleUtils","[UrlHandleUtils.getUrlInfo]");
        UrlInfoBean urlInfoBean=new UrlInfoBean();
        String resultStr = result.replace("|", "&");
        if(resultStr.contains("?")){
            // The split uses the original text, so only the part between the first and second "?"
            // becomes the properties.
            String[] content=result.split("\\?");
            urlInfoBean.setPorp(loadProp(content[1]));
            urlInfoBean.setUrlParam(content[0]);

        }else if(resultStr.contains("&")){
            // The property text keeps its leading "&": "a|b=1" gives urlParam "a" and properties
            // from "&b=1".
            urlInfoBean.setPorp(loadProp(resultStr.substring(resultStr.indexOf("&"))));
            urlInfoBean.setUrlParam(resultStr.substring(0,resultStr.indexOf("&")));


        }else{
            return null;
        }

        return urlInfoBean;
    }


    /**
     * With f set this runs the login flow; otherwise it hands off to the dealUrl overload that
     * takes no btnLabel or f.
     */
    private static String dealUrl(String result, FileBean dataBean, Handler handler, HandlerErrorImp iHandlerErrorImp,
                                  Activity activity, PublicKey publicKey, ProgressDialog pd, CallBack mCallBack, String userid,
                                  int outtimes, String btnLabel, boolean f, String email, int scantype, String step, int isEmailState, int reLoginStatus) throws Exception {
        LogUtils.loge("UrlHandleUtils", "[UrlHandleUtils.dealUrl]");
        String handleResult;
        if (f) {
            handleResult = login(result, activity, handler, iHandlerErrorImp, btnLabel, false, mCallBack, step, pd, isEmailState, reLoginStatus);
        } else {
            handleResult = dealUrl(result, dataBean, handler, iHandlerErrorImp, activity, publicKey, pd, mCallBack, userid, outtimes, email, scantype, step, isEmailState, reLoginStatus);
        }
        return handleResult;
    }

}
