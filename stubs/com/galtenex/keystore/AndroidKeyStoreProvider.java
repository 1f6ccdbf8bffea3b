// Stand-in for the phone's Android keystore (the JCA provider "AndroidKeyStore"), which a JVM host such as
// Robolectric does not have. It models a phone whose keystore is backed by secure hardware: keys are made and
// kept inside it (here: in this provider's memory, for as long as it is installed) under the alias of the
// KeyGenParameterSpec they were made with. It serves what the app calls: KeyStore "AndroidKeyStore" (load,
// getKey, getEntry, deleteEntry), KeyGenerator "AES", KeyPairGenerator "RSA" (the key pair's certificate is
// self-signed with the spec's subject, serial and dates) and SecretKeyFactory "AES" answering KeyInfo from the
// spec. Unlike the phone's, its keys can be read out (getEncoded), so the ordinary providers' ciphers use them.
// The host installs it (install()) where it starts; the app never registers it.
package com.galtenex.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** One key the keystore holds: the spec it was made with and its secret key or key pair with certificate. */
    static final class Entry {
        final KeyGenParameterSpec spec;
        final SecretKey secretKey;
        final KeyPair keyPair;
        final Certificate certificate;
        final Date created = new Date();

        Entry(KeyGenParameterSpec spec, SecretKey secretKey, KeyPair keyPair, Certificate certificate) {
            this.spec = spec;
            this.secretKey = secretKey;
            this.keyPair = keyPair;
            this.certificate = certificate;
        }
    }

    /** A secret key made inside the keystore; it remembers its alias so KeyInfo can be answered for it. */
    static final class StoredSecretKey extends SecretKeySpec {
        final String alias;

        StoredSecretKey(String alias, byte[] key, String algorithm) {
            super(key, algorithm);
            this.alias = alias;
        }
    }

    private final Map<String, Entry> keys = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Android keystore stand-in (keys in memory)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_AES, AesGenerator.class.getName(),
                null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA, RsaGenerator.class.getName(),
                null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaGenerator();
            }
        });
        putService(new Service(this, "SecretKeyFactory", KeyProperties.KEY_ALGORITHM_AES, InfoFactory.class.getName(),
                null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new InfoFactory();
            }
        });
    }

    /**
     * Gives the host an empty keystore, as a freshly installed app has: empties the installed one, or
     * registers one under "AndroidKeyStore" (in place of one another class loader registered).
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) {
            ((AndroidKeyStoreProvider) installed).keys.clear();
            return;
        }
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static KeyGenParameterSpec keystoreSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        if (spec.getKeystoreAlias() == null || spec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("no keystore alias");
        }
        if (spec.getPurposes() == 0) {
            throw new InvalidAlgorithmParameterException("no purpose given for key " + spec.getKeystoreAlias());
        }
        return spec;
    }

    // ------------------------------------------------------------------ KeyStore

    final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = keys.get(alias);
            if (e == null) {
                return null;
            }
            return e.secretKey != null ? e.secretKey : e.keyPair.getPrivate();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry e = keys.get(alias);
            if (e == null) {
                return null;
            }
            if (e.secretKey != null) {
                return new KeyStore.SecretKeyEntry(e.secretKey);
            }
            return new KeyStore.PrivateKeyEntry(e.keyPair.getPrivate(), new Certificate[]{e.certificate});
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = keys.get(alias);
            return e == null || e.certificate == null ? null : new Certificate[]{e.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = keys.get(alias);
            return e == null ? null : e.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = keys.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // The phone's AndroidKeyStore accepts a Key object imported through setKeyEntry or
            // setEntry with KeyProtection; this stub throws KeyStoreException instead, so keys
            // come only from AesGenerator and RsaGenerator.
            throw new KeyStoreException("importing keys is not supported by this keystore stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("importing keys is not supported by this keystore stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The phone's keystore can hold trusted certificate entries; this stub refuses them,
            // which is why engineIsCertificateEntry answers false for every alias.
            throw new KeyStoreException("certificate entries are not supported by this keystore stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(new java.util.ArrayList<String>(keys.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (keys) {
                for (Map.Entry<String, Entry> e : keys.entrySet()) {
                    if (cert != null && cert.equals(e.getValue().certificate)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
        }
    }

    // ------------------------------------------------------------------ key generation

    final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec s = keystoreSpec(params);
            int bits = s.getKeySize() < 0 ? 128 : s.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("AES key size " + bits + " not supported");
            }
            this.spec = s;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] raw = new byte[(spec.getKeySize() < 0 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(raw);
            StoredSecretKey key = new StoredSecretKey(spec.getKeystoreAlias(), raw, KeyProperties.KEY_ALGORITHM_AES);
            keys.put(spec.getKeystoreAlias(), new Entry(spec, key, null, null));
            return key;
        }
    }

    final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = keystoreSpec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                int bits = spec.getKeySize() < 0 ? 2048 : spec.getKeySize();
                BigInteger exponent = spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec
                        ? ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getPublicExponent()
                        : RSAKeyGenParameterSpec.F4;
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec(bits, exponent), random);
                KeyPair pair = g.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), new Entry(spec, null, pair, selfSigned(pair)));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }

        /** The certificate the keystore gives a new key pair: its subject, serial and dates, signed by the pair itself. */
        private Certificate selfSigned(KeyPair pair) throws Exception {
            AlgorithmIdentifier sha256Rsa =
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
            V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
            g.setSerialNumber(new ASN1Integer(spec.getCertificateSerialNumber()));
            g.setIssuer(subject);
            g.setSubject(subject);
            g.setStartDate(new Time(spec.getCertificateNotBefore()));
            g.setEndDate(new Time(spec.getCertificateNotAfter()));
            g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            g.setSignature(sha256Rsa);
            TBSCertificate tbs = g.generateTBSCertificate();
            Signature sig = Signature.getInstance("SHA256withRSA");
            // This signs with the private key whatever purposes the spec gives; the phone's
            // keystore puts a placeholder signature on the certificate of a key that may not sign.
            sig.initSign(pair.getPrivate());
            sig.update(tbs.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(tbs);
            v.add(sha256Rsa);
            v.add(new DERBitString(sig.sign()));
            return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(new DERSequence(v).getEncoded(ASN1Encoding.DER)));
        }
    }

    // ------------------------------------------------------------------ KeyInfo

    final class InfoFactory extends SecretKeyFactorySpi {

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (keySpec == null || !KeyInfo.class.isAssignableFrom(keySpec)) {
                throw new InvalidKeySpecException("AndroidKeyStore keys give only KeyInfo");
            }
            Entry e = key instanceof StoredSecretKey ? keys.get(((StoredSecretKey) key).alias) : null;
            if (e == null || e.secretKey != key) {
                throw new InvalidKeySpecException("not a key of this keystore");
            }
            KeyGenParameterSpec s = e.spec;
            // KeyInfo comes from the generation spec and always reports the key inside secure
            // hardware at the trusted-environment level, where the phone reports what the device
            // really has; RSA keys get no KeyInfo here, as the phone gives it through a KeyFactory
            // this provider does not serve.
            return new KeyInfo(((StoredSecretKey) key).alias, true, KeyProperties.ORIGIN_GENERATED,
                    key.getEncoded().length * 8, s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
                    s.getKeyValidityForConsumptionEnd(), s.getPurposes(), s.getEncryptionPaddings(),
                    s.getSignaturePaddings(), s.isDigestsSpecified() ? s.getDigests() : new String[0],
                    s.getBlockModes(), s.isUserAuthenticationRequired(),
                    s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(), true,
                    s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(),
                    s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                    s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    s.getMaxUsageCount());
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("AndroidKeyStore makes keys only through KeyGenerator");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("AndroidKeyStore makes keys only through KeyGenerator");
        }
    }
}
