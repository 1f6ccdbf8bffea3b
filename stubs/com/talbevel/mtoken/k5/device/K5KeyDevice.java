/*
 * Stands in for the K5 Bluetooth key, the hardware key that holds the user's RSA key pair and
 * certificate (the real key cannot be had). It plays the key's side of the link the app's
 * com.talbevel.mtoken.k5 classes drive: its GATT profile (the version 1 service 0000cc01 with the
 * write characteristic 0000cd20 and the notify characteristic 0000cd01), the message frames
 * BleMessageStack writes, and the SKF commands BleMessageService packs into them with
 * SKF_CMDPacker. It keeps a user PIN with a retry counter, the application "K5RSA", containers,
 * RSA key pairs it generates, certificates, and a digest; it signs with the container key.
 * The radio between phone and key (scan, connection, writes, notifications) is the host's part:
 * under Robolectric the test class path carries it (K5KeyRadio).
 */
package com.talbevel.mtoken.k5.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class K5KeyDevice {

    public static final UUID SERVICE = UUID.fromString("0000cc01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000cd20-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The one application on the key. */
    public static final String APPLICATION = "K5RSA";

    /* Frame: marker(4) seq(1) counter(1) length(2, little-endian) data status(4, little-endian) "@ETX". */
    private static final byte[] FRAME_START = "@STX".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] FRAME_END = "@ETX".getBytes(StandardCharsets.US_ASCII);
    private static final int FRAME_OVERHEAD = 16;

    private static final int SW_OK = SKF_CMDPacker.SW_OK;
    private static final int SW_MORE = SKF_CMDPacker.SW_MORE_DATA;
    private static final int SW_WRONG_PIN = 0x63C0;
    private static final int SW_NOT_LOGGED_IN = 0x6982;
    private static final int SW_PIN_BLOCKED = 0x6983;
    private static final int SW_NO_DIGEST = 0x6985;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_NOT_FOUND = 0x6A82;
    private static final int SW_NO_DATA = 0x6A88;
    private static final int SW_EXISTS = 0x6A89;
    private static final int SW_UNKNOWN_COMMAND = 0x6D00;

    private static final int APP_HANDLE = 1;
    private static final int CERT_CHUNK = 256;
    /** SKF algorithm ids of the digests (SOF_DigestData / SOF_SignData pass 4). */
    private static final int ALG_SM3 = 1;
    private static final int ALG_SHA1 = 2;
    private static final int ALG_SHA256 = 4;

    /** A container: a key pair and a certificate per use (1 signing, 0 encryption). */
    private static class Container {
        final int handle;
        final Map<Integer, KeyPair> keys = new LinkedHashMap<Integer, KeyPair>();
        final Map<Integer, byte[]> certs = new LinkedHashMap<Integer, byte[]>();
        ByteArrayOutputStream importing;
        int importSize;
        int exported;

        Container(int handle) {
            this.handle = handle;
        }
    }

    private final String name;
    private final String address;
    private final int maxTries;
    private final String factoryPin;
    private String pin;
    private int triesLeft;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();
    private int nextHandle = 1;

    /* Session state: reset when the link comes up or drops. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean appOpen;
    private boolean loggedIn;
    private Digest digest;

    /**
     * A key named name (what it advertises) at the Bluetooth address, with the user PIN pin and
     * maxTries wrong PINs before it blocks.
     */
    public K5KeyDevice(String name, String address, String pin, int maxTries) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        this.factoryPin = pin;
        this.maxTries = maxTries;
        this.triesLeft = maxTries;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** The key's GATT service, as a phone discovers it. */
    public BluetoothGattService newGattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** A new link: nothing received yet, application closed, PIN not verified. */
    public synchronized void linkChanged() {
        received.reset();
        appOpen = false;
        loggedIn = false;
        digest = null;
        for (Container c : containers.values()) {
            c.importing = null;
            c.exported = 0;
        }
    }

    /**
     * Takes one write of the phone on the write characteristic. Returns the reply frame, to be
     * sent back as a notification, once a whole request frame has come in; null before that.
     */
    public synchronized byte[] write(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] in = received.toByteArray();
        if (in.length < 8) {
            return null;
        }
        int length = (in[6] & 0xFF) | ((in[7] & 0xFF) << 8);
        if (in.length < length + FRAME_OVERHEAD) {
            return null;
        }
        received.reset();
        byte[] answer = command(Arrays.copyOfRange(in, 8, 8 + length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME_START, 0, FRAME_START.length);
        out.write(in[4]);
        out.write(in[5]);
        out.write(answer.length);
        out.write(answer.length >>> 8);
        out.write(answer, 0, answer.length);
        out.write(new byte[4], 0, 4);
        out.write(FRAME_END, 0, FRAME_END.length);
        return out.toByteArray();
    }

    /* ---------------- SKF commands ---------------- */

    private byte[] command(byte[] request) {
        Object[] f = SKF_CMDPacker.decode(request);
        if (f == null) {
            return reply(SW_WRONG_DATA);
        }
        try {
            switch (request[1] & 0xFF) {
                case SKF_CMDPacker.CMD_OPEN_APPLICATION:
                    if (!APPLICATION.equals(text(f[0]))) {
                        return reply(SW_NOT_FOUND);
                    }
                    appOpen = true;
                    return reply(SW_OK, APP_HANDLE);
                case SKF_CMDPacker.CMD_GEN_RANDOM: {
                    byte[] r = new byte[Math.min((Integer) f[0], 256)];
                    random.nextBytes(r);
                    return reply(SW_OK, r);
                }
                case SKF_CMDPacker.CMD_VERIFY_PIN:
                    return app(f[0]) ? verifyPin((byte[]) f[3], null) : reply(SW_NOT_FOUND);
                case SKF_CMDPacker.CMD_CHANGE_PIN:
                    return app(f[0]) ? verifyPin((byte[]) f[3], (byte[]) f[4]) : reply(SW_NOT_FOUND);
                case SKF_CMDPacker.CMD_GET_PIN_INFO:
                    return reply(SW_OK, maxTries, triesLeft, pin.equals(factoryPin) ? 1 : 0);
                case SKF_CMDPacker.CMD_CLEAR_SECURE_STATE:
                    loggedIn = false;
                    return reply(SW_OK);
                case SKF_CMDPacker.CMD_ENUM_CONTAINER: {
                    ByteArrayOutputStream names = new ByteArrayOutputStream();
                    for (String n : containers.keySet()) {
                        byte[] b = n.getBytes(StandardCharsets.UTF_8);
                        names.write(b, 0, b.length);
                        names.write(0);
                    }
                    return reply(SW_OK, names.toByteArray());
                }
                case SKF_CMDPacker.CMD_CREATE_CONTAINER: {
                    if (!loggedIn) {
                        return reply(SW_NOT_LOGGED_IN);
                    }
                    String n = text(f[1]);
                    if (containers.containsKey(n)) {
                        return reply(SW_EXISTS);
                    }
                    Container c = new Container(nextHandle++);
                    containers.put(n, c);
                    return reply(SW_OK, c.handle);
                }
                case SKF_CMDPacker.CMD_DELETE_CONTAINER:
                    if (!loggedIn) {
                        return reply(SW_NOT_LOGGED_IN);
                    }
                    return reply(containers.remove(text(f[1])) != null ? SW_OK : SW_NOT_FOUND);
                case SKF_CMDPacker.CMD_OPEN_CONTAINER: {
                    Container c = containers.get(text(f[1]));
                    return c == null ? reply(SW_NOT_FOUND) : reply(SW_OK, c.handle);
                }
                case SKF_CMDPacker.CMD_CLOSE_CONTAINER:
                    return reply(container(f[1]) == null ? SW_NOT_FOUND : SW_OK);
                case SKF_CMDPacker.CMD_GET_CONTAINER_TYPE: {
                    Container c = containers.get(text(f[1]));
                    if (c == null) {
                        return reply(SW_NOT_FOUND);
                    }
                    return reply(SW_OK, c.keys.isEmpty() ? 0 : 1, bits(c.keys.get(1)), bits(c.keys.get(0)),
                            size(c.certs.get(1)), size(c.certs.get(0)));
                }
                case SKF_CMDPacker.CMD_IMPORT_CERTIFICATE:
                    return importCertificate(container(f[1]), (Integer) f[2], (Integer) f[3], (byte[]) f[4]);
                case SKF_CMDPacker.CMD_EXPORT_CERTIFICATE:
                    return exportCertificate(container(f[1]), (Integer) f[2]);
                case SKF_CMDPacker.CMD_GEN_RSA_KEY_PAIR: {
                    Container c = container(f[1]);
                    int bits = (Integer) f[3];
                    if (c == null) {
                        return reply(SW_NOT_FOUND);
                    }
                    if (!loggedIn) {
                        return reply(SW_NOT_LOGGED_IN);
                    }
                    if (bits != 1024 && bits != 2048) {
                        return reply(SW_WRONG_DATA);
                    }
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                    g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
                    KeyPair pair = g.generateKeyPair();
                    c.keys.put((Integer) f[2], pair);
                    return reply(SW_OK, blob((RSAPublicKey) pair.getPublic()));
                }
                case SKF_CMDPacker.CMD_RSA_EXPORT_PUBLIC_KEY: {
                    Container c = container(f[1]);
                    KeyPair pair = c == null ? null : c.keys.get(f[2]);
                    return pair == null ? reply(SW_NO_DATA) : reply(SW_OK, blob((RSAPublicKey) pair.getPublic()));
                }
                case SKF_CMDPacker.CMD_RSA_SIGN_DATA: {
                    Container c = container(f[1]);
                    KeyPair pair = c == null ? null : c.keys.get(f[2]);
                    if (pair == null) {
                        return reply(SW_NO_DATA);
                    }
                    if (!loggedIn) {
                        return reply(SW_NOT_LOGGED_IN);
                    }
                    Signature s = Signature.getInstance("NONEwithRSA");
                    s.initSign(pair.getPrivate());
                    s.update(digestInfo((Integer) f[3], (byte[]) f[4]));
                    return reply(SW_OK, s.sign());
                }
                case SKF_CMDPacker.CMD_DIGEST_INIT: {
                    int alg = (Integer) f[0];
                    digest = alg == ALG_SM3 ? new SM3Digest() : alg == ALG_SHA1 ? new SHA1Digest()
                            : alg == ALG_SHA256 ? new SHA256Digest() : null;
                    return reply(digest == null ? SW_WRONG_DATA : SW_OK);
                }
                case SKF_CMDPacker.CMD_DIGEST_UPDATE:
                case SKF_CMDPacker.CMD_DIGEST_FINAL: {
                    if (digest == null) {
                        return reply(SW_NO_DIGEST);
                    }
                    byte[] data = (byte[]) f[0];
                    digest.update(data, 0, data.length);
                    if ((request[1] & 0xFF) == SKF_CMDPacker.CMD_DIGEST_UPDATE) {
                        return reply(SW_OK);
                    }
                    byte[] hash = new byte[digest.getDigestSize()];
                    digest.doFinal(hash, 0);
                    digest = null;
                    return reply(SW_OK, hash);
                }
                default:
                    return reply(SW_UNKNOWN_COMMAND);
            }
        } catch (Exception e) {
            // fields of the wrong kind, a bad certificate: the command's data is wrong
            return reply(SW_WRONG_DATA);
        }
    }

    /** Checks the PIN; with newPin also sets it. A wrong PIN uses up a try (SW 63Cx, x tries left). */
    private byte[] verifyPin(byte[] given, byte[] newPin) {
        if (triesLeft == 0) {
            return reply(SW_PIN_BLOCKED, 0);
        }
        if (!pin.equals(new String(given, StandardCharsets.UTF_8))) {
            triesLeft--;
            loggedIn = false;
            return reply(triesLeft == 0 ? SW_PIN_BLOCKED : SW_WRONG_PIN | Math.min(triesLeft, 15), triesLeft);
        }
        triesLeft = maxTries;
        loggedIn = true;
        if (newPin != null) {
            pin = new String(newPin, StandardCharsets.UTF_8);
        }
        return reply(SW_OK, triesLeft);
    }

    /** Phase 0 announces the certificate (its length), phase 1 carries a part, phase 2 the last part. */
    private byte[] importCertificate(Container c, int use, int phase, byte[] data) throws Exception {
        if (c == null) {
            return reply(SW_NOT_FOUND);
        }
        if (!loggedIn) {
            return reply(SW_NOT_LOGGED_IN);
        }
        if (phase == 0) {
            c.importing = new ByteArrayOutputStream();
            c.importSize = data.length;
            return reply(SW_OK);
        }
        if (c.importing == null) {
            return reply(SW_WRONG_DATA);
        }
        c.importing.write(data, 0, data.length);
        if (phase == 1) {
            return reply(SW_OK);
        }
        byte[] cert = c.importing.toByteArray();
        c.importing = null;
        if (cert.length != c.importSize) {
            return reply(SW_WRONG_DATA);
        }
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        c.certs.put(use, cert);
        return reply(SW_OK);
    }

    /** The certificate in parts: SW 6A9E while more follows, 9000 with the last part. */
    private byte[] exportCertificate(Container c, int use) {
        byte[] cert = c == null ? null : c.certs.get(use);
        if (cert == null) {
            return reply(SW_NO_DATA);
        }
        int from = c.exported;
        int to = Math.min(cert.length, from + CERT_CHUNK);
        c.exported = to == cert.length ? 0 : to;
        return reply(to == cert.length ? SW_OK : SW_MORE, Arrays.copyOfRange(cert, from, to));
    }

    /** The data to sign: a digest wrapped as PKCS#1 DigestInfo for a digest algorithm id, else as is. */
    private static byte[] digestInfo(int alg, byte[] data) throws Exception {
        ASN1ObjectIdentifier oid = alg == ALG_SM3 ? GMObjectIdentifiers.sm3 : alg == ALG_SHA1
                ? X509ObjectIdentifiers.id_SHA1 : alg == ALG_SHA256 ? NISTObjectIdentifiers.id_sha256 : null;
        if (oid == null) {
            return data;
        }
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), data).getEncoded(ASN1Encoding.DER);
    }

    /**
     * The public key blob: algorithm 0x00010000 and bit length (each 4 bytes, little-endian), the
     * modulus right-aligned in 256 bytes and the exponent in 4 bytes (big-endian).
     */
    private static byte[] blob(RSAPublicKey key) {
        byte[] out = new byte[268];
        out[2] = 1;
        int bits = key.getModulus().bitLength();
        out[4] = (byte) bits;
        out[5] = (byte) (bits >>> 8);
        byte[] n = unsigned(key.getModulus());
        System.arraycopy(n, 0, out, 264 - n.length, n.length);
        byte[] e = unsigned(key.getPublicExponent());
        System.arraycopy(e, 0, out, 268 - e.length, e.length);
        return out;
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private boolean app(Object handle) {
        return appOpen && (Integer) handle == APP_HANDLE;
    }

    private Container container(Object handle) {
        for (Container c : containers.values()) {
            if (c.handle == (Integer) handle) {
                return c;
            }
        }
        return null;
    }

    private static int bits(KeyPair pair) {
        return pair == null ? 0 : ((RSAPublicKey) pair.getPublic()).getModulus().bitLength();
    }

    private static int size(byte[] cert) {
        return cert == null ? 0 : cert.length;
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static byte[] reply(int sw, Object... fields) {
        return SKF_CMDPacker.encode(sw >>> 8, sw & 0xFF, fields);
    }
}
