/*
 * Builds PKCS#10 certificate signing requests and SHA1withRSA signatures with Bouncy Castle, and
 * writes text to files. getRequestCertification either generates an RSA key pair or takes one from
 * the caller. It has getPKCS10CertificationRequest sign a request for a fixed subject, then wraps
 * the request's DER bytes in PEM header and footer lines. getSign builds only the unsigned request
 * body and passes it to sign, and verify checks sign's output with the matching public key.
 */
package com.galtenex.plus.utils.pki;

import com.galtenex.plus.utils.LogUtils;
import com.rt.BASE64Encoder;

import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import app.strings.NativeHelper;

public class CreateKeyFile {
    public static final String TAG = "CreateKeyFile";
    public static final String KEY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";


    /**
     * Both branches build the same request, signed with the private key over the subject and
     * public key with no attributes; the type only decides whether it is also encoded once here.
     */
    @SuppressWarnings("unused")
    private static PKCS10CertificationRequest getPKCS10CertificationRequest(String sigAlg,
                                                                            String principal, KeyPair keys, String type) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException {
        LogUtils.loge(NativeHelper.getString(141), "[CreateKeyFile.getPKCS10CertificationRequest]");
        PKCS10CertificationRequest request = null;
        if (type.equals(KEY_ALGORITHM)) {
            PrivateKey privateKey = keys.getPrivate();
            PublicKey publicKey = keys.getPublic();
            // X509Name parses the comma-separated distinguished name string into its attributes.
            X509Name x509p = new X509Name(principal);
            request = new PKCS10CertificationRequest(sigAlg, x509p, publicKey,
                    null, privateKey);
            request.getEncoded();
        } else {
            PrivateKey privateKey = keys.getPrivate();
            PublicKey publicKey = keys.getPublic();
            X509Name x509p = new X509Name(principal);
            request = new PKCS10CertificationRequest(sigAlg, x509p, publicKey,
                    null, privateKey);
        }
        return request;
    }

    public static String getRequestCertification() throws Exception {
        LogUtils.loge(TAG, "[CreateKeyFile.getRequestCertification]");
        // Calls after the first add nothing, because Security.addProvider returns -1 for a
        // provider name that is already installed.
        Security.addProvider(new BouncyCastleProvider());
        StringBuffer certRequestPEM = new StringBuffer();
        // A new 2048-bit pair is made on each call and only the request text is returned, so the
        // caller never gets the private key; the overload taking a KeyPair lets the caller keep
        // it.
        KeyPair keys = ReadKey.genClientKeyPair();
        PrivateKey privateKey = keys.getPrivate();
        String principal = "CN=CN, OU=YESsafe, O=i-Sprint Innovations, L=ZhuHai, ST=GuangDong, C=PKI Token";
        PKCS10CertificationRequest request = null;
        try {
            request = getPKCS10CertificationRequest(
                    "SHA1withRSA", principal, keys, KEY_ALGORITHM);
        } catch (Exception e) {
            throw e;
        }
        certRequestPEM.append("-----BEGIN CERTIFICATE REQUEST-----\n");
        BASE64Encoder base64Encoder = new BASE64Encoder();
        byte[] derBytes = request.getEncoded();

        // The appended newline keeps the END line apart from the encoded body.
        String request64 = base64Encoder.encode(derBytes) + "\n";
        certRequestPEM.append(request64);
        certRequestPEM.append("-----END CERTIFICATE REQUEST-----\n");

        return certRequestPEM.toString();
    }

    /**
     * Builds the same PEM request as the no-argument form, but for a caller-supplied pair, so the
     * caller holds the private key matching the request's public key.
     */
    public static String getRequestCertification(KeyPair keys) throws Exception {
        LogUtils.loge(TAG, "[CreateKeyFile.getRequestCertification]");
        Security.addProvider(new BouncyCastleProvider());
        StringBuffer certRequestPEM = new StringBuffer();
        PrivateKey privateKey = keys.getPrivate();
        String principal = "CN=CN, OU=YESsafe, O=i-Sprint Innovations, L=ZhuHai, ST=GuangDong, C=PKI Token";
        PKCS10CertificationRequest request = null;
        try {
            request = getPKCS10CertificationRequest(
                    "SHA1withRSA", principal, keys, KEY_ALGORITHM);
        } catch (Exception e) {
            throw e;
        }
        certRequestPEM.append("-----BEGIN CERTIFICATE REQUEST-----\n");
        BASE64Encoder base64Encoder = new BASE64Encoder();
        byte[] derBytes = request.getEncoded();

        String request64 = base64Encoder.encode(derBytes) + "\n";
        certRequestPEM.append(request64);
        certRequestPEM.append("-----END CERTIFICATE REQUEST-----\n");

        return certRequestPEM.toString();
    }

    /**
     * 将证书写入文件
     */
    public static boolean saveCert(String certStr, String fileName) {

        LogUtils.loge(TAG, "[CreateKeyFile.saveCert]");
        FileWriter bw = null;

        try {
            // FileWriter replaces any existing file and uses the platform default charset. True is
            // returned once write succeeds; the finally block still closes the writer, and a close
            // failure is printed and does not change the result.
            bw = new FileWriter(fileName);
            bw.write(certStr);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when opening or writing the file failed.
        return false;
    }

    /**
     * Signs the DER-encoded CertificationRequestInfo for the given subject and public key, which
     * is the part a PKCS#10 request covers. The signature uses signPrK, which is passed separately
     * from publicKey, and nothing checks that the two belong to one pair.
     */
    public static byte[] getSign(String principal, PublicKey publicKey, PrivateKey signPrK) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        LogUtils.loge(TAG, "[CreateKeyFile.getSign]");
        X509Name x509p = new X509Name(principal);

        ASN1Sequence keySeq = null;
        byte[] bytes = null;
        byte[] signBytes = null;
        try {
            // An X.509-encoded public key is a SubjectPublicKeyInfo sequence, so it is parsed back
            // into that structure to embed in the request info.
            keySeq = (ASN1Sequence) ASN1Primitive.fromByteArray(publicKey.getEncoded());
            SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(keySeq);
            CertificationRequestInfo info = new CertificationRequestInfo(x509p, subjPubKeyInfo, null);
            bytes = info.getEncoded("DER");

        } catch (IOException ioe) {
            // An encoding failure surfaces as an unchecked IllegalArgumentException rather than
            // one of the declared exceptions.
            throw new IllegalArgumentException("can't encode public key");
        }
        try {
            signBytes = sign(bytes, signPrK);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException(e);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignatureException(e);
        }
        return signBytes;
    }

    /**
     * Each call gets its own Signature object, so concurrent calls share no signing state.
     */
    public static byte[] sign(byte[] b, PrivateKey privateKey) throws Exception {
        LogUtils.loge(TAG, "[CreateKeyFile.sign]");
        Signature signalg = Signature.getInstance(SIGNATURE_ALGORITHM);
        signalg.initSign(privateKey);
        signalg.update(b);
        byte[] signature = signalg.sign();
        return signature;
    }


    /**
     * Returns true only if signature is a SHA1withRSA signature of exactly these bytes under
     * publicKey, as sign produces with the matching private key.
     */
    public static boolean verify(byte[] b, PublicKey publicKey, byte[] signature) throws Exception {
        LogUtils.loge(TAG, "[CreateKeyFile.verify]");
        boolean result = false;
        Signature verifyalg = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifyalg.initVerify(publicKey);
        verifyalg.update(b);
        result = verifyalg.verify(signature);
        return result;
    }
}
