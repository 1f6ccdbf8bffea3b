package com.galtenex.plus.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.model.bean.ReAuthenticationEnDeBean;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.TokenX509TrustManager;
import com.galtenex.plus.utils.ToolUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.xmlrpc.android.HttpsXMLRPCClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class NetWorkUtil {

	public final static String TAG = "NetWorkUtil";

	/**
	 * Result codes of getNetworkType; NONE matches the literal -1 that method starts from.
	 */
	public static final int NONE = -1;

	public static final int WIFI = 1;

	public static final int CMWAP = 2;

	public static final int CMNET = 3;

	/**
	 * Connect and socket timeout in milliseconds (30 000). Only the plain-HTTP client is built
	 * with these parameters; the HTTPS client comes from HttpsXMLRPCClient.getNewHttpClient, which
	 * does not receive them.
	 */
	public static final int TIMEOUT = 30 * 1000;

	/**
	 * 判断网络状态是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetwork(Context context)

	{
		// True only when an active network exists and reports isAvailable; no active network
		// (null) counts as unavailable.
		LogUtils.loge(TAG, "[NetWorkUtil.isNetwork]");
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 读取InputStream的数据
	 * 
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception {
		// Copies in 1 KB chunks until read returns -1, then closes both streams; unlike
		// toByteArray, this closes the input itself, but only after a complete read.
		LogUtils.loge(TAG, "[NetWorkUtil.readInputStream]");
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	/**
	 * 以post方式进行http数据交互
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static byte[] sendHttpPostRequestByForm(Context context, String url, List<BasicNameValuePair> params)
			throws Exception {
		// The stream from requestHTTPClient is read fully and closed in finally, so it is released
		// even when reading fails; request failures reach the caller with requestHTTPClient's
		// message codes.
		LogUtils.loge(TAG, "[NetWorkUtil.sendHttpPostRequestByForm]");
		InputStream in = requestHTTPClient(context, url, params);
		try {
			return toByteArray(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 获取网络类型
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) {
		// Worked cases: no active network gives -1; Wi-Fi gives WIFI (1); mobile whose extra info
		// lowercases to "cmnet" gives CMNET (3); mobile with any other or null extra info gives
		// CMWAP (2); any other type stays -1.
		LogUtils.loge(TAG, "[NetWorkUtil.getNetworkType]");
		int netType = -1;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		System.out.println("networkInfo.getExtraInfo() is " + networkInfo.getExtraInfo());
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase().equals("cmnet")) {
				netType = CMNET;
			} else {
				netType = CMWAP;
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = WIFI;
		}
		return netType;
	}

	public static InputStream requestHTTPClient(Context context, String url, List<BasicNameValuePair> params)
			throws Exception {
		LogUtils.loge(TAG, "[NetWorkUtil.requestHTTPClient]");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpClient client;
		if (url.startsWith("https://")) {
			client = HttpsXMLRPCClient.getNewHttpClient(url, context);
		} else {
			// 获取HttpClient对象
			client = new DefaultHttpClient(httpParameters);
		}
		// The body is the encoded form pairs followed by whatever ToolUtils.getParamToStr extracts
		// from the url, joined by "&"; e.g. form "a=1" and extracted "b=2" give "a=1&b=2", and a
		// null form string gives just "b=2". The post then targets getUrlNoParam's result.
		String urlParamStrbefore = ToolUtils.getParamFromPair(params);

		String urlParamStrafter = ToolUtils.getParamToStr(url);
		if (urlParamStrafter != null) {
			if (urlParamStrbefore == null) {
				urlParamStrbefore = "";
			} else {
				urlParamStrbefore += "&";
			}
			urlParamStrbefore += urlParamStrafter;
		}
		url = ToolUtils.getUrlNoParam(url);
		// 获取httppost对象
		HttpPost post = new HttpPost(url);
		try {
			// 填入参数
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Content-Type","application/x-www-form-urlencoded");
	        // Accept-Language carries the same lowercased language-country value as Local-Region;
	        // a locale with no country produces a trailing dash, e.g. "en-".
	        post.addHeader("Accept-Language",
	                Locale.getDefault().getLanguage().toLowerCase()+"-"+Locale.getDefault().getCountry().toLowerCase());
	        /* Local-Region语言和地区,格式为语言 - 地区,如 zh - cn */
	        post.addHeader("Local-Region",
	                Locale.getDefault().getLanguage().toLowerCase()+"-"+Locale.getDefault().getCountry().toLowerCase());
			post.setEntity(new StringEntity(urlParamStrbefore));

			// 执行
			HttpResponse response = client.execute(post);
			// Only status 200 counts as success; any other code, even another 2xx, drains the
			// entity so the connection is released and then throws. That throw is caught by the
			// generic catch below and replaced with a fresh "request fail".
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				// The returned stream belongs to the live response; the caller must read and close
				// it.
				InputStream input = entity.getContent();

				LogUtils.loge("response code", "" + response.getStatusLine().getStatusCode());
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					LogUtils.loge("request heads", header.getName() + "=" + header.getValue() + "     ");
				}
				return input;
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new Exception("request fail"); // 链接失败
			}
		} catch (SSLHandshakeException e) {
			// A handshake failure is reported as "SSL_URL_TO_DISTRUST" so callers can tell
			// certificate problems apart; the original exception is printed but not chained. This
			// catch must stay before the generic one, as Java rejects a subclass catch after its
			// superclass.
			e.printStackTrace();
			LogUtils.loge("lgxxmllg", "exception");
			throw new Exception("SSL_URL_TO_DISTRUST");
		} catch (Exception e) {
			// Every other failure in the exchange, including the non-200 throw above, becomes a
			// plain "request fail".
			e.printStackTrace();
			throw new Exception("request fail"); // 链接失败
		}

	}

	public static InputStream requestHTTPClient(Context context, String url, byte[] params) throws Exception {
		// Same exchange as the list variant, but the body is the given bytes sent as they are and
		// the url, query included, is used unchanged.
		LogUtils.loge(TAG, "[NetWorkUtil.requestHTTPClient]");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpClient client;
		if (url.startsWith("https://")) {
			client = HttpsXMLRPCClient.getNewHttpClient(url, context);
		} else {
			// 获取HttpClient对象
			client = new DefaultHttpClient(httpParameters);
		}
		// 获取httppost对象
		HttpPost post = new HttpPost(url);
		try {
			// 填入参数
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.addHeader("Accept-Language",
					Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
			/* Local-Region语言和地区,格式为语言 - 地区,如 zh - cn */
			post.addHeader("Local-Region",
					Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
			post.setEntity(new ByteArrayEntity(params));

			// 执行
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				LogUtils.loge("response code", "" + response.getStatusLine().getStatusCode());
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					LogUtils.loge("request heads", header.getName() + "=" + header.getValue() + "     ");
				}
				return input;
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new Exception("request fail"); // 链接失败
			}
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
			LogUtils.loge("lgxxmllg", "exception");
			throw new Exception("SSL_URL_TO_DISTRUST");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("request fail"); // 链接失败
		}

	}

	public static InputStream requestHTTPClientToServer(Context context, String url) throws Exception {
		LogUtils.loge(TAG, "[NetWorkUtil.requestHTTPClientToServer]");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpClient client;
		if (url.startsWith("https://")) {
			client = HttpsXMLRPCClient.getNewHttpClient(url, context);
		} else {
			// 获取HttpClient对象
			client = new DefaultHttpClient(httpParameters);
		}
		// The url's query text becomes the whole body; when getParamToStr returns null the post
		// carries no entity. Entity and header setup sit outside the try, so their exceptions
		// propagate unconverted.
		String urlParam = ToolUtils.getParamToStr(url);
		url = ToolUtils.getUrlNoParam(url);
		HttpPost post = new HttpPost(url);
		if (urlParam != null) {
			StringEntity se = new StringEntity(urlParam);
			post.setEntity(se);
		}
		post.setHeader("Charset", "UTF-8");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.addHeader("Accept-Language",
				Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
		/* Local-Region语言和地区,格式为语言 - 地区,如 zh - cn */
		post.addHeader("Local-Region",
				Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
		try {

			// 执行
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();

				LogUtils.loge("response code", "" + response.getStatusLine().getStatusCode());
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					LogUtils.loge("request heads", header.getName() + "=" + header.getValue() + "     ");
				}
				return input;
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new Exception("request fail"); // 链接失败
			}
		} catch (Exception e) {
			// Failures are sorted by message: null gives "request fail", text containing "refused"
			// (as in a refused connection) gives "DOWNLOAD_HTTPS_CERT_REFUSED", anything else,
			// including the non-200 "request fail", gives "request fail". No handshake case is
			// singled out here.
			if (e.getMessage() == null) {
				e.printStackTrace();
				throw new Exception("request fail"); // 链接失败
			} else if (e.getMessage().toString().contains("refused")) {
				e.printStackTrace();
				throw new Exception("DOWNLOAD_HTTPS_CERT_REFUSED");
			} else {
				e.printStackTrace();
				throw new Exception("request fail"); // 链接失败
			}
		}

	}

	public static InputStream requestHTTPClientToServer(Context context, String url, String data) throws Exception {
		LogUtils.loge(TAG, "[NetWorkUtil.requestHTTPClientToServer]");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpClient client;
		if (url.startsWith("https://")) {
			client = HttpsXMLRPCClient.getNewHttpClient(url, context);
		} else {
			// 获取HttpClient对象
			client = new DefaultHttpClient(httpParameters);
		}
		// data is used verbatim as the body, with the url's query appended after "&" when present;
		// e.g. data "x=1" and extracted "y=2" give "x=1&y=2".
		String urlParam = ToolUtils.getParamToStr(url);
		if (urlParam != null) {
			data = data + "&" + urlParam;
		}
		url = ToolUtils.getUrlNoParam(url);
		HttpPost post = new HttpPost(url);
		StringEntity se = new StringEntity(data);
		post.setEntity(se);
		post.setHeader("Charset", "UTF-8");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.addHeader("Accept-Language",
				Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
		/* Local-Region语言和地区,格式为语言 - 地区,如 zh - cn */
		post.addHeader("Local-Region",
				Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
		try {
			// 执行
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				LogUtils.loge("response code", "" + response.getStatusLine().getStatusCode());
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					LogUtils.loge("request heads", header.getName() + "=" + header.getValue() + "     ");
				}
				return input;
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new Exception("request fail"); // 链接失败
			}
		} catch (Exception e) {
			if (e.getMessage() == null) {
				e.printStackTrace();
				throw new Exception("request fail"); // 链接失败
			} else if (e.getMessage().toString().contains("refused")) {
				e.printStackTrace();
				throw new Exception("DOWNLOAD_HTTPS_CERT_REFUSED");
			} else {
				e.printStackTrace();
				throw new Exception("request fail"); // 链接失败
			}
		}

	}

	/**
	 * Callback that receives a JSON response as a String.
	 */
	public interface LoadJson {
		public void getJson(String json);
	}

	/**
	 * 获取https连接
	 * 
	 * @param url
	 * @param connectionTimeOut
	 * @param timeoutForRead
	 * @return
	 * @throws Exception
	 */
	private static HttpsURLConnection getHttpsConnection(Context context, String url, int connectionTimeOut,
			int timeoutForRead) throws Exception {
		// Prefers a "TLS" context and falls back to the platform default only if TLS is
		// unavailable; trust decisions go to TokenX509TrustManager and hostnames to
		// MyHostnameVerifier. The url must be https, since the cast of openConnection's result
		// fails otherwise; the connection is returned unconnected, with both timeouts in
		// milliseconds.
		String logTag = NativeHelper.getString(123);
		LogUtils.loge(TAG, "[NetWorkUtil.getHttpsConnection]");
		SSLContext sslContext;

		try {
			sslContext = SSLContext.getInstance("TLS");
			Log.w(logTag, "getHttpsConnection() context:" + sslContext);
		} catch (NoSuchAlgorithmException e) {
			Log.w(logTag, "getHttpsConnection() NoSuchAlgorithmException.... ");
			sslContext = SSLContext.getDefault();
			Log.w(logTag, "getHttpsConnection() default: " + sslContext);
		}

		sslContext.init(null, new TrustManager[] { new TokenX509TrustManager(context) }, new SecureRandom());

		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new MyHostnameVerifier());
		connection.setConnectTimeout(connectionTimeOut);
		connection.setReadTimeout(timeoutForRead);
		return connection;
	}

	static class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Adds only a log line; the answer is whatever the platform's default
			// HttpsURLConnection verifier returns.
			LogUtils.loge(NativeHelper.getString(2402), "[NetWorkUtil.verify]");
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		// Reads to end of stream in 4 KB chunks and does not close in; the caller owns closing it,
		// as sendHttpPostRequestByForm does.
		LogUtils.loge(TAG, "[NetWorkUtil.toByteArray]");
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = in.read(buffer))) {
			output.write(buffer, 0, n);
		}

		return output.toByteArray();
	}

	public static byte[] reAuthenticationHttpClient(ReAuthenticationEnDeBean bean) {
		// All inputs come from the bean: the map is serialised with JSONObject, its UTF-8 bytes
		// are encrypted by YESsafeTokenSDK.encryptBySymmetric with the token string, the bean's
		// udid, an iteration count derived from the token string, Constants.AES256, the algorithm
		// type and the root-check flag, and the ciphertext is posted to the bean's path.
		// Encryption and request failures are printed and give null.
		LogUtils.loge(TAG, "[NetWorkUtil.reAuthenticationHttpClient]");

		byte[] result = null;
		Map map = bean.getMap();
		String userId = bean.getUdid();
		String tokenstring = bean.getTokenstring();
		int algorithmtype = bean.getAlgorithmtype();
		Boolean checkRoot = bean.getCheckRoot();
		String path = bean.getPath();
		Context context = bean.getContext();

		String encryptDataStr = null;

		JSONObject jsonObject = new JSONObject(map);

		encryptDataStr = jsonObject.toString();
		String encryptData = encryptDataStr;
		byte[] encryptionbyte = null;
		if (encryptData != null) {
			LogUtils.loge(TAG, "1 加密内容  ：encryptData： " + encryptData.length());

			// 加密请求内容
			int iter = UrlHandleUtils.getKeyIter(tokenstring);
			// If encryption throws, encryptionbyte stays null and is still handed to
			// requestHTTPClient below.
			try {
				encryptionbyte = YESsafeTokenSDK.encryptBySymmetric(encryptData.toString().getBytes("UTF-8"),
						tokenstring, userId, iter, Constants.AES256, algorithmtype, checkRoot);

				LogUtils.loge(TAG, "2 加密成功  ：encryptionbyte" + Arrays.toString(encryptionbyte));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogUtils.loge(TAG, "3 访问地址  ：path " + path);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		InputStream input = null;
		try {
			input = requestHTTPClient(context, path, encryptionbyte);

			// This logs the stream object's identity, not the response content.
			LogUtils.loge(TAG, "4 返回值  ：input： " + input.toString());

			// 读取返回数据
			byte[] buffer = new byte[1024];
			int len = 0;

			while ((len = input.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}

			LogUtils.loge(TAG, "result: " + new String(outStream.toByteArray(), "UTF-8"));

			if (outStream.toByteArray() != null) {
				// An empty response yields an empty array, not null.
				result = outStream.toByteArray();
				return result;
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the response stream on success and on failure alike; an error while closing
			// is only printed.
			if (input != null) {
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
