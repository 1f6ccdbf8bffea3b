/*
 * Checks on a background thread whether a login URL answers with a success marker. It POSTs to the
 * URL and yields "0" only when the status is 200 and the first errorCode header is exactly "0";
 * otherwise it yields null. doInBackground runs getHeader, and a TLS handshake failure there sets
 * certTrustOrNot. onPostExecute reads that flag on the UI thread after the worker finishes. It
 * then either dismisses the progress dialog and shows an untrusted-certificate alert, or passes
 * the result to the CallBack.
 */
package com.galtenex.plus.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galtenex.plus.R;
import com.galtenex.plus.xmlrpc.android.HttpsXMLRPCClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import app.strings.NativeHelper;

/**
 * 获取url的Header，联网检测easyLogin的url
 */
public class EasyLoginTask extends
        AsyncTask<String, Void, String> {
    public static final String TAG = "EasyLoginTask";
    public static final int TIMEOUT = 30000;
    public static String mID = "";
    String url;
    /**
     * May be null, in which case a successful check reports to nobody.
     */
    CallBack cb;
    Context context;
    /**
     * May be null; it is dismissed here only on the certificate-failure path, and on the other
     * path it is left for the callback to handle.
     */
    ProgressDialog pd;

    /**
     * 证书是否不受信任，默认为false
     */
    Boolean certTrustOrNot = false;

    public EasyLoginTask(String url, CallBack cb, Context context, ProgressDialog pd) {
        this.url = url;
        this.cb = cb;
        this.context = context;
        this.pd = pd;
    }

    @Override
    protected String doInBackground(String... params) {
        LogUtils.loge(TAG, "[EasyLoginTask.doInBackground]");
        return getHeader(url, "errorCode");
    }

    @Override
    protected void onPostExecute(String result) {
        LogUtils.loge(TAG, "[EasyLoginTask.onPostExecute]");

        // Only a SSLHandshakeException in getHeader sets this flag. When it is set, the callback
        // is never invoked, so the caller learns of the failure only through the alert.
        if (certTrustOrNot) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // 显示提示框，证书不受信任不能跳转，直接结束wait对话框
            new AlertDialog.Builder(context)
                    .setTitle(R.string.Message)
                    .setMessage(R.string.url_distrust)
                    .setPositiveButton(R.string.OK, null)
                    .create().show();
        } else {
            // 证书是受信任的
            if (cb != null) {
                // The result is "0" on success and null for any other status, a missing or
                // different header, a malformed URL or an I/O failure.
                cb.onResult(result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * 确认easyLogin的url可以联网的回调
     */
    public interface CallBack {
        public void onResult(String result);
    }

    /**
     * 获取url中header的值
     */
    private String getHeader(String url, String headerKey) {
        LogUtils.loge(TAG, "[EasyLoginTask.getHeader]");
        String returnString = null;
        HttpClient httpClient = null;

        try {
            // 验证URL是否合法，否则返回 MalformedURLException 异常
            URL myUrl = new URL(url);
            String urlStr = myUrl.toString();

            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            httpClient = null;

            // 如果是https,创建安全的链接
            if (urlStr.startsWith("https://")) {
                // HTTPS requests use the client that HttpsXMLRPCClient builds from the URL and
                // context. Plain HTTP uses a DefaultHttpClient with the 30-second connect and read
                // timeouts set above.
                httpClient = HttpsXMLRPCClient.getNewHttpClient(urlStr, context);
            } else {
                httpClient = new DefaultHttpClient(httpParams);
            }

            /*
             * 将URL中的|替换为&
             */
            String urlString = urlStr.replace("|", "&");
            HttpPost httPost = new HttpPost(urlString);
            httPost.setHeader("Charset", "UTF-8");
            httPost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded");
            // Accept-Language and Local-Region both carry the default locale as lowercase
            // language-country. For example, Locale zh_CN gives "zh-cn", and a locale with no
            // country gives "zh-".
            httPost.addHeader(
                    "Accept-Language",
                    Locale.getDefault().getLanguage().toLowerCase()
                            + "-"
                            + Locale.getDefault().getCountry()
                            .toLowerCase());
            httPost.addHeader(
                    "Local-Region",
                    Locale.getDefault().getLanguage().toLowerCase()
                            + "-"
                            + Locale.getDefault().getCountry()
                            .toLowerCase());
            HttpResponse httpResponse = httpClient.execute(httPost);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, an absent errorCode header or any value other than "0"
            // leaves returnString null.
            if (statusCode == HttpStatus.SC_OK) {
                Header header = httpResponse.getFirstHeader("errorCode");
                if (header != null && "0".equals(header.getValue())) {
                    returnString = "0";
                }
            }
        } catch (SSLHandshakeException e) {
            // https证书不被信任
            certTrustOrNot = true;
            // Marks the certificate as untrusted so that onPostExecute shows the alert instead of
            // calling back.
            e.printStackTrace();
            LogUtils.loge("lgxxmllg", "exception");
        } catch (MalformedURLException e) {
            // Parse and network failures are only logged, so the task completes with null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                // Runs on every path, including after exceptions, to release the client's
                // connections. httpClient is still null if the URL failed to parse.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return returnString;

    }

    /**
     * Sends a GET with 5-second connect and read timeouts and copies the body in 1024-byte chunks.
     * It returns the body decoded as UTF-8 only for HTTP 200, and null for other statuses or
     * failures. The connection and stream are closed in finally.
     */
    private String getData(String urlStr) {
        LogUtils.loge(NativeHelper.getString(1063), "[EasyLoginTask.getData]");
        StringBuffer reuslt = null;
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                conn.getHeaderFields();
                input = conn.getInputStream();
                byte[] bytes = new byte[1024];
                input = conn.getInputStream();
                reuslt = new StringBuffer();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = input.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
                reuslt.append(bos.toString("UTF-8"));
                return reuslt.toString();
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
