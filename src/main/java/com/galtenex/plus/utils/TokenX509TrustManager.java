/*
 * Builds a trust store for TLS checks from three sources and then hands every X509TrustManager
 * call to the platform trust manager created over that store. The constructor loads one
 * raw-resource certificate, each listed asset certificate whose validity window contains the
 * current time, and every regular file in an app-private directory, adding each under its own
 * alias. A TrustManagerFactory with the default algorithm is then initialised with that store, and
 * its first X509TrustManager is kept as the delegate that the check and issuer methods forward to.
 * Errors during construction are printed rather than thrown, so the delegate is set only when the
 * factory yields an X509TrustManager.
 */
package com.galtenex.plus.utils;

import android.content.Context;

import com.galtenex.plus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import app.strings.NativeHelper;

public class TokenX509TrustManager implements X509TrustManager {
    public static final String TAG = "TokenX509TrustMan";
    public final String tag;
    /**
     * Asset certificate names; each is added only while its validity window holds, and its array
     * index forms the alias suffix.
     */
    public String[] fileArrays;
    /**
     * Delegate that performs the actual chain checks; assigned only at the end of a successful
     * constructor run.
     */
    X509TrustManager myX509TrustManager;

    public TokenX509TrustManager(Context context) {
        // Subdirectory path appended to the app files directory; the regular files inside it are
        // loaded as extra trusted certificates.
        String certDir = NativeHelper.getString(2286);
        KeyStore keyStore;
        this.tag = "MyX509TrustManager";
        this.fileArrays = new String[]{"isprintzhdemo.cer"};
        InputStream certStream;
        String keyStoreType = KeyStore.getDefaultType();
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            keyStore = null;
        }
        try {
            // Loading with a null stream initialises an empty store, so that entries can be added
            // to it below.
            keyStore.load(null, "".toCharArray());
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (CertificateException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
		Certificate certificate;

        try {
            // The raw-resource certificate goes in first, under a fixed alias.
            certificate = getCertificate(context, R.raw.yessafe);
            setkeyStore(keyStore, certificate, "commwebDR");

            // Bundled asset certificates are only trusted while within their validity period
            for (int i = 0; i < this.fileArrays.length; i++) {
                Certificate commcertificate = getCertificate(context, this.fileArrays[i]);
                // Re-parses the encoded certificate through javax.security.cert to read its
                // notBefore and notAfter dates.
                X509Certificate x509Cert = X509Certificate.getInstance(commcertificate.getEncoded());
                // Both bounds are strict, so a certificate whose notAfter equals the current
                // millisecond is skipped.
                if (System.currentTimeMillis() < x509Cert.getNotAfter().getTime() && x509Cert.getNotBefore().getTime() < System.currentTimeMillis()) {
                    AndroidUtility.writeLog("MyX509TrustManager", this.fileArrays[i]);
                    // The alias follows the array index, so the first asset is stored as
                    // "_commwebDRcert0".
                    setkeyStore(keyStore, commcertificate, "_commwebDRcert" + i);
                }
            }
            certStream = null;
            String filesDir = context.getFilesDir().getAbsolutePath();
            // Also publishes the files directory through the shared static FileUtils.SDPATH, which
            // ToolUtils.verify later reads when building certificate paths.
            FileUtils.SDPATH = filesDir;
            File dir = new File(FileUtils.SDPATH + certDir);
            if (dir.exists() && dir.length() != 0) {
                File[] files = new File(FileUtils.SDPATH + certDir).listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile() && file.getName().toString() != null) {
                        certStream = new FileInputStream(file);
                        // The stream-based helper closes the stream itself and returns null
                        // instead of throwing when parsing fails.
                        Certificate certificate2 = getCertificate(context, certStream);
                        AndroidUtility.writeLog("MyX509TrustManager", files[i].getName().toString());
                        // The alias uses the listing index, so skipped non-file entries leave
                        // gaps, for example "_cert0" followed by "_cert2".
                        setkeyStore(keyStore, certificate2, "_cert" + i);
                    }
                }
                if (certStream != null) {
                    certStream.close();
                }
            }

            // The factory wraps the assembled store; the first X509TrustManager it returns becomes
            // the delegate and ends the constructor.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            int length = trustManagers.length;
            for (int i = 0; i < length; i++) {
                TrustManager trustManager = trustManagers[i];
                if (trustManager instanceof X509TrustManager) {
                    this.myX509TrustManager = (X509TrustManager) trustManager;
                    return;
                }

            }
            // Reached only when the factory returned no X509TrustManager; the catch below prints
            // it.
            throw new Exception("Couldn't initialize");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a certificate from an app asset; open and parse errors propagate to the caller after
     * the stream is closed.
     */
    private Certificate getCertificate(Context context, String assetName) throws Exception {
        LogUtils.loge(TAG, "[TokenX509TrustManager.getCertificate]");
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open(assetName);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            return certificateFactory.generateCertificate(inputStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Parses a certificate from a caller-supplied stream and closes that stream whenever it is
     * non-null; parse failures are printed and yield null.
     */
    private Certificate getCertificate(Context context, InputStream inputStream) {
        LogUtils.loge(TAG, "[TokenX509TrustManager.getCertificate]");
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            return certificateFactory.generateCertificate(inputStream);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a certificate from a raw resource; errors propagate after the stream is closed.
     */
    private Certificate getCertificate(Context context, int rawResId) throws Exception {
        LogUtils.loge(TAG, "[TokenX509TrustManager.getCertificate]");
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawResId);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            return certificateFactory.generateCertificate(inputStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Adds the certificate as a trusted entry; an existing trusted entry with the same alias is
     * replaced.
     */
    private void setkeyStore(KeyStore keyStore, Certificate certificate, String alias) throws KeyStoreException {
        LogUtils.loge(TAG, "[TokenX509TrustManager.setkeyStore]");
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            throw e;
        }
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        LogUtils.loge(TAG, "[TokenX509TrustManager.checkClientTrusted]");
        this.myX509TrustManager.checkClientTrusted(chain, authType);
        AndroidUtility.writeLog("MyX509TrustManager", "check client trusted. authType=" + authType, true);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        LogUtils.loge(TAG, "[TokenX509TrustManager.checkServerTrusted]");
        this.myX509TrustManager.checkServerTrusted(chain, authType);
        AndroidUtility.writeLog("MyX509TrustManager", "check servlet trusted. authType=" + authType, true);
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        LogUtils.loge(TAG, "[TokenX509TrustManager.getAcceptedIssuers]");
        AndroidUtility.writeLog("MyX509TrustManager", "get acceptedissuer");
        return this.myX509TrustManager.getAcceptedIssuers();
    }
}
