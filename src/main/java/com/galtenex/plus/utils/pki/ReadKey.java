/*
 * Creates RSA key pairs and converts keys and X.509 certificates between Java objects, Base64
 * strings and PEM files. Private keys travel as Base64 PKCS#8 text: getPrivateKeyString writes it
 * and readPrivateKeyForString reads it back. The PEM readers keep only the lines between the first
 * BEGIN line and the next END line, then Base64-decode them. The certificate readers pass those
 * bytes, or a raw file stream, to an X.509 CertificateFactory.
 */
package com.galtenex.plus.utils.pki;

import com.galtenex.plus.utils.LogUtils;
import com.rt.BASE64Decoder;
import com.rt.BASE64Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import app.strings.NativeHelper;

public class ReadKey {
    public static final String TAG = "ReadKey";

    /**
     * Each call generates a fresh 2048-bit RSA pair; any failure from the key generator is
     * rethrown as an unchecked RuntimeException carrying its message and cause.
     */
    public static KeyPair genClientKeyPair() {
        LogUtils.loge(NativeHelper.getString(696), "[ReadKey.genClientKeyPair]");
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(CreateKeyFile.KEY_ALGORITHM);
            keyGen.initialize(2048);
            return keyGen.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * 私钥 String 转成 PrivateKey 对象
     *
     * @param privateKeyStr 私钥字符
     */
    public static PrivateKey readPrivateKeyForString(String privateKeyStr)
            throws Exception {
        LogUtils.loge(TAG, "[ReadKey.readPrivateKeyForString]");
        BASE64Decoder base64Decoder = new BASE64Decoder();
        // The string must be the Base64 form of a PKCS#8 encoding, as getPrivateKeyString
        // produces; an X.509 or PKCS#1 encoding makes generatePrivate throw.
        byte[] privateKeyBytes = base64Decoder.decodeBuffer(privateKeyStr);
        PrivateKey pk = null;
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(CreateKeyFile.KEY_ALGORITHM);
            pk = keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            throw e;
        }
        return pk;
    }

    /**
     * 证书 String 转成 ByteArrayInputStream 对象
     *
     * @param certStr 证书字符
     */
    public static ByteArrayInputStream readStringToByteArrayInputStream(String certStr)
            throws Exception {
        LogUtils.loge(TAG, "[ReadKey.readStringToByteArrayInputStream]" );
        DataInputStream is = null;
        boolean startFlag = false; // 证书开始标记
        StringBuffer buff = new StringBuffer();
        byte[] keyBytes = null;

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certStr.getBytes("UTF-8"));
            is = new DataInputStream(byteArrayInputStream);
            // Lines before the BEGIN marker are ignored, and reading stops at the first END line
            // or the end of the text. Only the lines in between are kept, with their newlines
            // restored, so text with no BEGIN line decodes to an empty stream.
            while (true) {
                String s = is.readLine();
                if (s == null || s.startsWith("-----END")) {
                    break;
                }
                if (s.startsWith("-----BEGIN")) {
                    startFlag = true;
                } else if (startFlag) {
                    buff.append(s + "\n");
                }
            }

            BASE64Decoder decoder = new BASE64Decoder();
            keyBytes = decoder.decodeBuffer(buff.toString());

        } catch (Exception e) {
            throw e;
        }
        // keyBytes is set only when decoding succeeds, and any failure was rethrown above, so the
        // stream never wraps null here.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keyBytes);
        return inputStream;
    }

    /**
     * 根据文件路径，获取其公钥证书
     *
     * @param pkPath 所指定的存储路径
     * @return 返回其中的 X509 证书，其中可获得该证书的PublicKey
     */
    public static X509Certificate getCertificate(String pkPath) throws Exception {
        LogUtils.loge(TAG, "[ReadKey.getCertificate]" );
        // The file is opened before the try, so an open failure leaves nothing to close; otherwise
        // the finally block closes it even when parsing fails. The X.509 CertificateFactory
        // accepts either DER bytes or PEM text here.
        FileInputStream in = new FileInputStream(pkPath);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate c = cf.generateCertificate(in);
            X509Certificate caCert = (X509Certificate) c;
            return caCert;
        } finally {
            in.close();
        }
    }

    /**
     * 证书 String 转 X509Certificate 对象
     *
     * @param certStr 证书字符
     */
    public static X509Certificate getStringToCertificate(String certStr) throws Exception {
        LogUtils.loge(TAG, "[ReadKey.getStringToCertificate]" );
        // Unlike getCertificate, this strips the PEM markers and decodes the body before parsing,
        // so only the first marked block in the text is read.
        ByteArrayInputStream in = readStringToByteArrayInputStream(certStr);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate c = cf.generateCertificate(in);
        X509Certificate caCert = (X509Certificate) c;
        return caCert;
    }

    /**
     * 读取路径 pkPath 指定的pem文件，返回其 Base64 解码后的内容
     *
     * @param pkPath 文件路径
     */
    private static ByteArrayInputStream readFileToInputStream(String pkPath) throws Exception {
        LogUtils.loge(TAG, "[ReadKey.readFileToInputStream]" );
        FileReader reader = null;
        BufferedReader br = null;
        boolean startFlag = false; // 证书开始标记
        StringBuffer buff = new StringBuffer();
        byte[] keyBytes = null;

        try {
            // Follows the same marker rules as readStringToByteArrayInputStream; the finally block
            // closes both readers even when reading or decoding throws.
            reader = new FileReader(new File(pkPath));
            br = new BufferedReader(reader);
            String s = null;
            while (true) {
                s = br.readLine();
                if (s == null || s.startsWith("-----END")) {
                    break;
                }
                if (s.startsWith("-----BEGIN")) {
                    startFlag = true;
                } else if (startFlag) {
                    buff.append(s + "\n");
                }
            }

            BASE64Decoder decoder = new BASE64Decoder();
            keyBytes = decoder.decodeBuffer(buff.toString());

        } catch (Exception e) {
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keyBytes);
        return inputStream;
    }

    /**
     * 读取 .cer 证书文件
     *
     * @param pkPath 所指定的存储路径
     */
    public static PublicKey readFileToPublic(String pkPath)
            throws Exception {
        LogUtils.loge(TAG, "[ReadKey.readFileToPublic]" );
        ByteArrayInputStream in = null;
        try {
            in = readFileToInputStream(pkPath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate c = cf.generateCertificate(in);
            X509Certificate caCert = (X509Certificate) c;

            // Only the certificate's subject public key is returned; its validity dates and
            // signature are not checked.
            return caCert.getPublicKey();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 获取私钥字符串
     */
    public static String getPrivateKeyString(KeyPair keyPair) {
        LogUtils.loge(TAG, "[ReadKey.getPrivateKeyString]" );
        PrivateKey privateKey = keyPair.getPrivate();
        // getEncoded on an RSA private key yields its PKCS#8 bytes, which readPrivateKeyForString
        // accepts back.
        String pri64 = (new BASE64Encoder()).encode(privateKey.getEncoded());
        return pri64;
    }

}
