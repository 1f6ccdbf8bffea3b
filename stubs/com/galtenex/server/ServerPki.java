// Stand-in for the token server the app talks to (the real server cannot be had): its keys and
// certificates. At start it makes a CA key pair and a server key pair with a certificate from that
// CA. The server certificate is the "cert" file a token package carries (the app verifies easy-login
// QRs with it and RSA-encrypts login parameters to it) and the TLS certificate of the HTTPS
// listener; the CA certificate is what S8 hands out. PKCS#10 requests of soft / hard PKI tokens
// are signed by the CA. Certificates are built with BouncyCastle's ASN.1 classes (bcprov).
package com.galtenex.server;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerPki {

    private static final long DAY = 24L * 3600 * 1000;
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

    private final SecureRandom random = new SecureRandom();
    public final KeyPair caKeys;
    public final X509Certificate caCert;
    public final KeyPair serverKeys;
    public final X509Certificate serverCert;

    public ServerPki() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, random);
        caKeys = gen.generateKeyPair();
        serverKeys = gen.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name ca = new X500Name("CN=Token Server Test CA, O=Token Server Stand-in");
        ExtensionsGenerator caExt = new ExtensionsGenerator();
        caExt.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caExt.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = build(ca, ca, caKeys.getPublic(), caKeys.getPrivate(), now - DAY, now + 3650 * DAY, caExt);

        ExtensionsGenerator srvExt = new ExtensionsGenerator();
        srvExt.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        srvExt.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        srvExt.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        srvExt.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.dNSName, "token-server.example")}));
        serverCert = build(new X500Name("CN=token-server.example, O=Token Server Stand-in"), ca,
                serverKeys.getPublic(), caKeys.getPrivate(), now - DAY, now + 3650 * DAY, srvExt);
    }

    /**
     * Signs a PKCS#10 request (PEM or bare Base64) with the CA after checking the request's own
     * signature; the subject is the token's user and SN.
     */
    public X509Certificate signCsr(String csrText, String userId, String sn, long start, long end) throws Exception {
        CertificationRequest csr = CertificationRequest.getInstance(pemBody(csrText));
        CertificationRequestInfo info = csr.getCertificationRequestInfo();
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(info.getSubjectPublicKeyInfo().getEncoded()));
        String alg = PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(csr.getSignatureAlgorithm().getAlgorithm())
                ? "SHA256withRSA" : "SHA1withRSA";
        Signature sig = Signature.getInstance(alg);
        sig.initVerify(key);
        sig.update(info.getEncoded(ASN1Encoding.DER));
        if (!sig.verify(csr.getSignature().getBytes())) {
            throw new IllegalArgumentException("CSR signature does not verify");
        }
        ExtensionsGenerator ext = new ExtensionsGenerator();
        ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        long now = System.currentTimeMillis();
        return build(new X500Name("CN=" + userId + ", OU=" + sn + ", O=Token Server Stand-in"),
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), key, caKeys.getPrivate(),
                start > 0 ? start : now - DAY, end > 0 ? end : now + 365 * DAY, ext);
    }

    private X509Certificate build(X500Name subject, X500Name issuer, PublicKey key, PrivateKey signer,
                                  long from, long to, ExtensionsGenerator ext) throws Exception {
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(new BigInteger(64, random).add(BigInteger.ONE)));
        g.setIssuer(issuer);
        g.setSubject(subject);
        g.setStartDate(new Time(new Date(from)));
        g.setEndDate(new Time(new Date(to)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        g.setSignature(SHA256_RSA);
        g.setExtensions(ext.generate());
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signer);
        sig.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(SHA256_RSA);
        v.add(new DERBitString(sig.sign()));
        return certificate(new DERSequence(v).getEncoded(ASN1Encoding.DER));
    }

    /** SHA1withRSA signature by the server key, Base64 (the easy-login QR signature). */
    public String signSha1(byte[] data) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(serverKeys.getPrivate());
        sig.update(data);
        return Base64.getEncoder().encodeToString(sig.sign());
    }

    /** Reverses YESsafeTokenSDK.encryptByAsymmetric: RSA/PKCS#1 blocks of the modulus length. */
    public byte[] decryptRsa(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
        int block = (((RSAKey) serverKeys.getPublic()).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }

    /** TLS context presenting the server certificate and the CA above it. */
    public SSLContext tlsContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, pass);
        ks.setKeyEntry("server", serverKeys.getPrivate(), pass, new Certificate[]{serverCert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, random);
        return ctx;
    }

    public static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** The DER inside a PEM text (armour lines dropped), or the text itself read as Base64. */
    public static byte[] pemBody(String text) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").trim());
    }

    /** Verifies a SHA256withRSA signature (Base64, line breaks allowed) with a certificate's key. */
    public static boolean verifySha256(X509Certificate cert, String data, String signatureB64) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.getMimeDecoder().decode(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }
}
