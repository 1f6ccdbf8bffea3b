/*
 * Stands in for the K5 device's native command packer (the SKF command library the device SDK
 * reaches through JNI). It packs the commands BleMessageService sends to the key and parses the
 * key's replies, in the simple frame format documented below, which the key's stand-in answers in.
 */
package com.talbevel.mtoken.k5.skf;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Frame format (integers big-endian). This is the data part the message stack carries between its
 * header and its status bytes.
 * <pre>
 * request  = CLA(1) INS(1) N(1) field{N}
 * reply    = SW(2)         N(1) field{N}
 * field    = 0x49 'I' int32                  an int
 *          | 0x42 'B' uint16 length, bytes   a byte string (0..65535 bytes)
 * </pre>
 * CLA is the mode last given to SKF_SetApduMode (SKF_Init resets it to 0); INS is the command code
 * (CMD_*). SW is the status word: 0x9000 success, 0x6A9E more data follows (certificate export
 * sends its reply in chunks, one per repeated request), anything else an error the caller keeps
 * as its last error. No bytes may follow the last field.
 * <p>
 * Request fields are the arguments of the X_Request method in order, without the trailing output
 * buffer cmd; a byte[] together with the int that gives its length is one bytes field of that
 * length (so SKF_ExtRSAVerify_Request(key, algId, data, dataLen, sign, signLen) has the fields
 * B key, I algId, B data, B sign).
 * <p>
 * Reply fields are the out-parameters of the X_Response method in order, after status: an int[]
 * takes an int field; a byte[] takes a bytes field, and an int[] right after a byte[] receives
 * that field's length instead of a field of its own. A reply whose SW is not 0x9000 may stop
 * early, for example after the PIN retry count or with no field at all; out-parameters it doesn't
 * reach keep their values.
 * <p>
 * X_Request returns the frame length written to cmd, or -1 when an argument is null, a length is
 * outside its array or the frame does not fit in cmd. X_Response returns 0 when the reply parses
 * (status[0] then holds SW), ERR_FORMAT for a malformed or short reply and ERR_BUFFER when an
 * output array is too small.
 */
public class SKF_CMDPacker {

    public static final int TAG_INT = 0x49;
    public static final int TAG_BYTES = 0x42;
    public static final int SW_OK = 0x9000;
    public static final int SW_MORE_DATA = 0x6A9E;
    public static final int ERR_FORMAT = -11;
    public static final int ERR_BUFFER = -6;

    public static final int CMD_OPEN_APPLICATION = 0x01;
    public static final int CMD_DERIVE_COMM_SESSION_KEY = 0x02;
    public static final int CMD_DEVICE_INTERNAL_AUTH = 0x03;
    public static final int CMD_GET_DEV_INFO = 0x04;
    public static final int CMD_SET_LABEL = 0x05;
    public static final int CMD_LED_CONTROL = 0x06;
    public static final int CMD_GEN_RANDOM = 0x07;
    public static final int CMD_VERIFY_PIN = 0x10;
    public static final int CMD_CHANGE_PIN = 0x11;
    public static final int CMD_UNBLOCK_PIN = 0x12;
    public static final int CMD_GET_PIN_INFO = 0x13;
    public static final int CMD_CLEAR_SECURE_STATE = 0x14;
    public static final int CMD_ENUM_CONTAINER = 0x20;
    public static final int CMD_CREATE_CONTAINER = 0x21;
    public static final int CMD_DELETE_CONTAINER = 0x22;
    public static final int CMD_OPEN_CONTAINER = 0x23;
    public static final int CMD_CLOSE_CONTAINER = 0x24;
    public static final int CMD_GET_CONTAINER_TYPE = 0x25;
    public static final int CMD_IMPORT_CERTIFICATE = 0x26;
    public static final int CMD_EXPORT_CERTIFICATE = 0x27;
    public static final int CMD_ENUM_FILES = 0x30;
    public static final int CMD_CREATE_FILE = 0x31;
    public static final int CMD_DELETE_FILE = 0x32;
    public static final int CMD_GET_FILE_INFO = 0x33;
    public static final int CMD_READ_FILE = 0x34;
    public static final int CMD_WRITE_FILE = 0x35;
    public static final int CMD_GEN_RSA_KEY_PAIR = 0x40;
    public static final int CMD_IMPORT_RSA_KEY_PAIR = 0x41;
    public static final int CMD_IMPORT_EXT_RSA_KEY_PAIR = 0x42;
    public static final int CMD_RSA_EXPORT_PUBLIC_KEY = 0x43;
    public static final int CMD_RSA_SIGN_DATA = 0x44;
    public static final int CMD_RSA_VERIFY = 0x45;
    public static final int CMD_EXT_RSA_VERIFY = 0x46;
    public static final int CMD_EXT_RSA_ENCRYPT = 0x47;
    public static final int CMD_RSA_ENCRYPT = 0x48;
    public static final int CMD_RSA_DECRYPT = 0x49;
    public static final int CMD_GEN_ECC_KEY_PAIR = 0x50;
    public static final int CMD_IMPORT_ECC_KEY_PAIR = 0x51;
    public static final int CMD_ECC_EXPORT_PUBLIC_KEY = 0x52;
    public static final int CMD_ECC_SIGN_DATA = 0x53;
    public static final int CMD_ECC_VERIFY = 0x54;
    public static final int CMD_EXT_ECC_ENCRYPT = 0x55;
    public static final int CMD_ECC_PRIVATE_DECRYPT = 0x56;
    public static final int CMD_SET_SYMMETRIC_KEY = 0x60;
    public static final int CMD_DESTROY_SYMMETRIC_KEY = 0x61;
    public static final int CMD_ENCRYPT_INIT = 0x62;
    public static final int CMD_ENCRYPT_UPDATE = 0x63;
    public static final int CMD_ENCRYPT_FINAL = 0x64;
    public static final int CMD_DECRYPT_INIT = 0x65;
    public static final int CMD_DECRYPT_UPDATE = 0x66;
    public static final int CMD_DECRYPT_FINAL = 0x67;
    public static final int CMD_DIGEST_INIT = 0x70;
    public static final int CMD_DIGEST_UPDATE = 0x71;
    public static final int CMD_DIGEST_FINAL = 0x72;

    private int apduMode;

    /* ---------------- the codec, shared with the key's stand-in ---------------- */

    /**
     * Builds a frame from its two header bytes (CLA, INS or the two SW bytes) and its fields, each
     * an Integer or a byte[]. Returns null when a field is null, of another type or too long.
     */
    public static byte[] encode(int h1, int h2, Object... fields) {
        if (fields.length > 255) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h1);
        out.write(h2);
        out.write(fields.length);
        for (Object field : fields) {
            if (field instanceof Integer) {
                int v = (Integer) field;
                out.write(TAG_INT);
                out.write(v >>> 24);
                out.write(v >>> 16);
                out.write(v >>> 8);
                out.write(v);
            } else if (field instanceof byte[] && ((byte[]) field).length <= 0xFFFF) {
                byte[] b = (byte[]) field;
                out.write(TAG_BYTES);
                out.write(b.length >>> 8);
                out.write(b.length);
                out.write(b, 0, b.length);
            } else {
                return null;
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads the fields of a frame (Integer or byte[] each); the header is frame[0] and frame[1].
     * Returns null when the frame is malformed.
     */
    public static Object[] decode(byte[] frame) {
        if (frame == null || frame.length < 3) {
            return null;
        }
        Object[] fields = new Object[frame[2] & 0xFF];
        int p = 3;
        for (int i = 0; i < fields.length; i++) {
            if (p >= frame.length) {
                return null;
            }
            int tag = frame[p++];
            if (tag == TAG_INT && p + 4 <= frame.length) {
                fields[i] = ((frame[p] & 0xFF) << 24) | ((frame[p + 1] & 0xFF) << 16)
                        | ((frame[p + 2] & 0xFF) << 8) | (frame[p + 3] & 0xFF);
                p += 4;
            } else if (tag == TAG_BYTES && p + 2 <= frame.length) {
                int len = ((frame[p] & 0xFF) << 8) | (frame[p + 1] & 0xFF);
                p += 2;
                if (p + len > frame.length) {
                    return null;
                }
                fields[i] = Arrays.copyOfRange(frame, p, p + len);
                p += len;
            } else {
                return null;
            }
        }
        return p == frame.length ? fields : null;
    }

    /** The first len bytes of data, or null when data is null or len is outside it. */
    private static byte[] part(byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return null;
        }
        return Arrays.copyOf(data, len);
    }

    private int pack(int ins, byte[] cmd, Object... fields) {
        byte[] frame = encode(apduMode, ins, fields);
        if (frame == null || cmd == null || frame.length > cmd.length) {
            return -1;
        }
        System.arraycopy(frame, 0, cmd, 0, frame.length);
        return frame.length;
    }

    private static int unpack(byte[] recv, int[] status, Object... targets) {
        Object[] fields = decode(recv);
        if (fields == null) {
            return ERR_FORMAT;
        }
        int sw = ((recv[0] & 0xFF) << 8) | (recv[1] & 0xFF);
        status[0] = sw;
        int f = 0;
        for (int t = 0; t < targets.length; t++) {
            if (f == fields.length) {
                return sw == SW_OK ? ERR_FORMAT : 0;
            }
            Object field = fields[f++];
            if (targets[t] instanceof byte[]) {
                if (!(field instanceof byte[])) {
                    return ERR_FORMAT;
                }
                byte[] value = (byte[]) field;
                byte[] buf = (byte[]) targets[t];
                if (value.length > buf.length) {
                    return ERR_BUFFER;
                }
                System.arraycopy(value, 0, buf, 0, value.length);
                if (t + 1 < targets.length && targets[t + 1] instanceof int[]) {
                    ((int[]) targets[++t])[0] = value.length;
                }
            } else {
                if (!(field instanceof Integer)) {
                    return ERR_FORMAT;
                }
                ((int[]) targets[t])[0] = (Integer) field;
            }
        }
        return 0;
    }

    /* ---------------- local operations ---------------- */

    public void SKF_Init() {
        apduMode = 0;
    }

    public void SKF_SetApduMode(int mode) {
        apduMode = mode & 0xFF;
    }

    /** SM3 of the first dataLen bytes of data, computed here without the key. */
    public int SKF_SM3Digest(byte[] data, int dataLen, byte[] digest, int[] digestLen) {
        byte[] in = part(data, dataLen);
        SM3Digest sm3 = new SM3Digest();
        if (in == null || digest == null || digest.length < sm3.getDigestSize()) {
            return ERR_BUFFER;
        }
        sm3.update(in, 0, in.length);
        digestLen[0] = sm3.doFinal(digest, 0);
        return 0;
    }

    /* ---------------- device and session ---------------- */

    public int SKF_OpenApplication_Request(byte[] appName, byte[] cmd) {
        return pack(CMD_OPEN_APPLICATION, cmd, appName);
    }

    public int SKF_OpenApplication_Response(byte[] recv, int[] status, int[] appHandle) {
        return unpack(recv, status, appHandle);
    }

    public int SKF_DeriveCommSessionKey_Request(byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_DERIVE_COMM_SESSION_KEY, cmd, part(data, dataLen));
    }

    public int SKF_DeriveCommSessionKey_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_DeviceInternalAuth_Request(byte[] cmd) {
        return pack(CMD_DEVICE_INTERNAL_AUTH, cmd);
    }

    public int SKF_DeviceInternalAuth_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_GetDevInfo_Request(byte[] cmd) {
        return pack(CMD_GET_DEV_INFO, cmd);
    }

    public int SKF_GetDevInfo_Response(byte[] recv, int[] status, byte[] out1, byte[] out2, int[] out2Len) {
        return unpack(recv, status, out1, out2, out2Len);
    }

    public int SKF_SetLabel_Request(byte[] label, byte[] cmd) {
        return pack(CMD_SET_LABEL, cmd, label);
    }

    public int SKF_SetLabel_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_LedControl_Request(int state, int interval, byte[] cmd) {
        return pack(CMD_LED_CONTROL, cmd, state, interval);
    }

    public int SKF_LedControl_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_GenRandom_Request(int length, byte[] cmd) {
        return pack(CMD_GEN_RANDOM, cmd, length);
    }

    public int SKF_GenRandom_Response(byte[] recv, int[] status, byte[] random, int[] randomLen) {
        return unpack(recv, status, random, randomLen);
    }

    /* ---------------- PIN ---------------- */

    public int SKF_VerifyPIN_Request(int appHandle, int pinType, byte[] seed, byte[] pin, byte[] cmd) {
        return pack(CMD_VERIFY_PIN, cmd, appHandle, pinType, seed, pin);
    }

    public int SKF_VerifyPIN_Response(byte[] recv, int[] status, int[] retryCount) {
        return unpack(recv, status, retryCount);
    }

    public int SKF_ChangePIN_Request(int appHandle, int pinType, byte[] seed, byte[] oldPin, byte[] newPin, byte[] cmd) {
        return pack(CMD_CHANGE_PIN, cmd, appHandle, pinType, seed, oldPin, newPin);
    }

    public int SKF_ChangePIN_Response(byte[] recv, int[] status, int[] retryCount) {
        return unpack(recv, status, retryCount);
    }

    public int SKF_UnblockPIN_Request(int appHandle, byte[] seed, byte[] adminPin, byte[] newUserPin, byte[] cmd) {
        return pack(CMD_UNBLOCK_PIN, cmd, appHandle, seed, adminPin, newUserPin);
    }

    public int SKF_UnblockPIN_Response(byte[] recv, int[] status, int[] retryCount) {
        return unpack(recv, status, retryCount);
    }

    public int SKF_GetPINInfo_Request(int appHandle, int pinType, byte[] cmd) {
        return pack(CMD_GET_PIN_INFO, cmd, appHandle, pinType);
    }

    public int SKF_GetPINInfo_Response(byte[] recv, int[] status, int[] maxRetryCount, int[] remainRetryCount,
                                       int[] defaultPin) {
        return unpack(recv, status, maxRetryCount, remainRetryCount, defaultPin);
    }

    public int SKF_ClearSecureState_Request(int appHandle, byte[] cmd) {
        return pack(CMD_CLEAR_SECURE_STATE, cmd, appHandle);
    }

    public int SKF_ClearSecureState_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    /* ---------------- containers and certificates ---------------- */

    /** The reply's bytes field holds the names, each ended by a zero byte. */
    public int SKF_EnumContainer_Request(int appHandle, byte[] cmd) {
        return pack(CMD_ENUM_CONTAINER, cmd, appHandle);
    }

    public int SKF_EnumContainer_Response(byte[] recv, int[] status, byte[] names, int[] namesLen) {
        return unpack(recv, status, names, namesLen);
    }

    public int SKF_CreateContainer_Request(int appHandle, byte[] name, byte[] cmd) {
        return pack(CMD_CREATE_CONTAINER, cmd, appHandle, name);
    }

    public int SKF_CreateContainer_Response(byte[] recv, int[] status, int[] containerHandle) {
        return unpack(recv, status, containerHandle);
    }

    public int SKF_DeleteContainer_Request(int appHandle, byte[] name, byte[] cmd) {
        return pack(CMD_DELETE_CONTAINER, cmd, appHandle, name);
    }

    public int SKF_DeleteContainer_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_OpenContainer_Request(int appHandle, byte[] name, byte[] cmd) {
        return pack(CMD_OPEN_CONTAINER, cmd, appHandle, name);
    }

    public int SKF_OpenContainer_Response(byte[] recv, int[] status, int[] containerHandle) {
        return unpack(recv, status, containerHandle);
    }

    public int SKF_CloseContainer_Request(int appHandle, int containerHandle, byte[] cmd) {
        return pack(CMD_CLOSE_CONTAINER, cmd, appHandle, containerHandle);
    }

    public int SKF_CloseContainer_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_GetContainerType_Request(int appHandle, byte[] name, byte[] cmd) {
        return pack(CMD_GET_CONTAINER_TYPE, cmd, appHandle, name);
    }

    public int SKF_GetContainerType_Response(byte[] recv, int[] status, int[] containerType, int[] signKeyBits,
                                             int[] encKeyBits, int[] signCertSize, int[] encCertSize) {
        return unpack(recv, status, containerType, signKeyBits, encKeyBits, signCertSize, encCertSize);
    }

    public int SKF_ImportCertificate_Request(int appHandle, int containerHandle, int keyType, int isSign,
                                             byte[] cert, int certLen, byte[] cmd) {
        return pack(CMD_IMPORT_CERTIFICATE, cmd, appHandle, containerHandle, keyType, isSign, part(cert, certLen));
    }

    public int SKF_ImportCertificate_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    /**
     * The same request is repeated; each reply carries the next chunk, with SW 0x6A9E while more
     * follows and 0x9000 on the last. Every chunk has the same layout, so isFirst does not change
     * the parsing.
     */
    public int SKF_ExportCertificate_Request(int appHandle, int containerHandle, int signFlag, byte[] cmd) {
        return pack(CMD_EXPORT_CERTIFICATE, cmd, appHandle, containerHandle, signFlag);
    }

    public int SKF_ExportCertificate_Response(byte[] recv, int isFirst, int[] status, byte[] chunk, int[] chunkLen) {
        return unpack(recv, status, chunk, chunkLen);
    }

    /* ---------------- files ---------------- */

    /** The reply's bytes field holds the names, each ended by a zero byte. */
    public int SKF_EnumFiles_Request(int appHandle, byte[] cmd) {
        return pack(CMD_ENUM_FILES, cmd, appHandle);
    }

    public int SKF_EnumFiles_Response(byte[] recv, int[] status, byte[] names, int[] namesLen) {
        return unpack(recv, status, names, namesLen);
    }

    public int SKF_CreaterFile_Request(int appHandle, byte[] fileName, int fileSize, int readRight, int writeRight,
                                       byte[] cmd) {
        return pack(CMD_CREATE_FILE, cmd, appHandle, fileName, fileSize, readRight, writeRight);
    }

    public int SKF_CreaterFile_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_DeleteFile_Request(int appHandle, byte[] fileName, byte[] cmd) {
        return pack(CMD_DELETE_FILE, cmd, appHandle, fileName);
    }

    public int SKF_DeleteFile_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_GetFileInfo_Request(int appHandle, byte[] fileName, byte[] cmd) {
        return pack(CMD_GET_FILE_INFO, cmd, appHandle, fileName);
    }

    public int SKF_GetFileInfo_Response(byte[] recv, int[] status, int[] fileSize, int[] readRight, int[] writeRight) {
        return unpack(recv, status, fileSize, readRight, writeRight);
    }

    public int SKF_ReadFile_Request(int appHandle, byte[] fileName, int offset, int length, byte[] cmd) {
        return pack(CMD_READ_FILE, cmd, appHandle, fileName, offset, length);
    }

    public int SKF_ReadFile_Response(byte[] recv, int[] status, byte[] data, int[] dataLen) {
        return unpack(recv, status, data, dataLen);
    }

    public int SKF_WriteFile_Request(int appHandle, byte[] fileName, int offset, byte[] data, int dataLen,
                                     byte[] cmd) {
        return pack(CMD_WRITE_FILE, cmd, appHandle, fileName, offset, part(data, dataLen));
    }

    public int SKF_WriteFile_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    /* ---------------- RSA ---------------- */

    public int SKF_GenRSAKeyPair_Request(int appHandle, int containerHandle, int keyType, int bits, byte[] cmd) {
        return pack(CMD_GEN_RSA_KEY_PAIR, cmd, appHandle, containerHandle, keyType, bits);
    }

    public int SKF_GenRSAKeyPair_Response(byte[] recv, int[] status, byte[] publicKey, int[] publicKeyLen) {
        return unpack(recv, status, publicKey, publicKeyLen);
    }

    public int SKF_ImportRSAKeyPair_Request(int appHandle, int containerHandle, int keyPairType, int keyPairTypeLen,
                                            int bits, byte[] publicKey, int publicKeyLen, byte[] privateKey,
                                            int privateKeyLen, byte[] cmd) {
        return pack(CMD_IMPORT_RSA_KEY_PAIR, cmd, appHandle, containerHandle, keyPairType, keyPairTypeLen, bits,
                part(publicKey, publicKeyLen), part(privateKey, privateKeyLen));
    }

    public int SKF_ImportRSAKeyPair_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_ImportExtRSAKeyPair_Request(int appHandle, int containerHandle, int bits, int phase,
                                               byte[] keyPart, int keyPartLen, byte[] cmd) {
        return pack(CMD_IMPORT_EXT_RSA_KEY_PAIR, cmd, appHandle, containerHandle, bits, phase,
                part(keyPart, keyPartLen));
    }

    public int SKF_ImportExtRSAKeyPair_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_RSAExportPublicKey_Request(int appHandle, int containerHandle, int signFlag, byte[] cmd) {
        return pack(CMD_RSA_EXPORT_PUBLIC_KEY, cmd, appHandle, containerHandle, signFlag);
    }

    public int SKF_RSAExportPublicKey_Response(byte[] recv, int[] status, byte[] publicKey, int[] publicKeyLen) {
        return unpack(recv, status, publicKey, publicKeyLen);
    }

    public int SKF_RSASignData_Request(int appHandle, int containerHandle, int signFlag, int algId, byte[] data,
                                       int dataLen, byte[] cmd) {
        return pack(CMD_RSA_SIGN_DATA, cmd, appHandle, containerHandle, signFlag, algId, part(data, dataLen));
    }

    public int SKF_RSASignData_Response(byte[] recv, int[] status, byte[] signature, int[] signatureLen) {
        return unpack(recv, status, signature, signatureLen);
    }

    public int SKF_RSAVerify_Request(int appHandle, int containerHandle, int signFlag, int algId, byte[] data,
                                     int dataLen, byte[] signature, int signatureLen, byte[] cmd) {
        return pack(CMD_RSA_VERIFY, cmd, appHandle, containerHandle, signFlag, algId, part(data, dataLen),
                part(signature, signatureLen));
    }

    public int SKF_RSAVerify_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_ExtRSAVerify_Request(byte[] publicKey, int algId, byte[] data, int dataLen, byte[] signature,
                                        int signatureLen, byte[] cmd) {
        return pack(CMD_EXT_RSA_VERIFY, cmd, publicKey, algId, part(data, dataLen), part(signature, signatureLen));
    }

    public int SKF_ExtRSAVerify_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_ExtRSAEncrypt_Request(byte[] publicKey, byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_EXT_RSA_ENCRYPT, cmd, publicKey, part(data, dataLen));
    }

    public int SKF_ExtRSAEncrypt_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_RSAEncrypt_Request(int appHandle, int containerHandle, int keyType, byte[] data, int dataLen,
                                      byte[] cmd) {
        return pack(CMD_RSA_ENCRYPT, cmd, appHandle, containerHandle, keyType, part(data, dataLen));
    }

    public int SKF_RSAEncrypt_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_RSADecrypt_Request(int appHandle, int containerHandle, int keyType, byte[] data, int dataLen,
                                      byte[] cmd) {
        return pack(CMD_RSA_DECRYPT, cmd, appHandle, containerHandle, keyType, part(data, dataLen));
    }

    public int SKF_RSADecrypt_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    /* ---------------- ECC ---------------- */

    public int SKF_GenECCKeyPair_Request(int appHandle, int containerHandle, int keyType, int bits, byte[] cmd) {
        return pack(CMD_GEN_ECC_KEY_PAIR, cmd, appHandle, containerHandle, keyType, bits);
    }

    public int SKF_GenECCKeyPair_Response(byte[] recv, int[] status, byte[] publicKey, int[] publicKeyLen) {
        return unpack(recv, status, publicKey, publicKeyLen);
    }

    public int SKF_ImportECCKeyPair_Request(int appHandle, int containerHandle, byte[] keyInfo, int keyInfoLen,
                                            byte[] cmd) {
        return pack(CMD_IMPORT_ECC_KEY_PAIR, cmd, appHandle, containerHandle, part(keyInfo, keyInfoLen));
    }

    public int SKF_ImportECCKeyPair_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_ECCExportPublicKey_Request(int appHandle, int containerHandle, int signFlag, byte[] cmd) {
        return pack(CMD_ECC_EXPORT_PUBLIC_KEY, cmd, appHandle, containerHandle, signFlag);
    }

    public int SKF_ECCExportPublicKey_Response(byte[] recv, int[] status, byte[] publicKey, int[] publicKeyLen) {
        return unpack(recv, status, publicKey, publicKeyLen);
    }

    public int SKF_ECCSignData_Request(int appHandle, int containerHandle, int algId, int signFlag, byte[] param,
                                       int paramLen, byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_ECC_SIGN_DATA, cmd, appHandle, containerHandle, algId, signFlag, part(param, paramLen),
                part(data, dataLen));
    }

    public int SKF_ECCSignData_Response(byte[] recv, int[] status, byte[] signature, int[] signatureLen) {
        return unpack(recv, status, signature, signatureLen);
    }

    public int SKF_ECCVerify_Request(byte[] data, byte[] publicKey, int publicKeyLen, byte[] signature,
                                     int signatureLen, byte[] cmd) {
        return pack(CMD_ECC_VERIFY, cmd, data, part(publicKey, publicKeyLen), part(signature, signatureLen));
    }

    public int SKF_ECCVerify_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_ExtECCEncrypt_Request(byte[] publicKey, byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_EXT_ECC_ENCRYPT, cmd, publicKey, part(data, dataLen));
    }

    public int SKF_ExtECCEncrypt_Response(byte[] recv, int[] status, byte[] cipher, int[] cipherLen) {
        return unpack(recv, status, cipher, cipherLen);
    }

    public int SKF_ECCPrivateDecrypt_Request(int appHandle, int containerHandle, int keyType, byte[] cipher,
                                             int cipherLen, byte[] cmd) {
        return pack(CMD_ECC_PRIVATE_DECRYPT, cmd, appHandle, containerHandle, keyType, part(cipher, cipherLen));
    }

    public int SKF_ECCPrivateDecrypt_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    /* ---------------- symmetric keys and digests ---------------- */

    public int SKF_SetSymtricKey_Request(int appHandle, int containerHandle, int algId, byte[] key, int keyLen,
                                         byte[] cmd) {
        return pack(CMD_SET_SYMMETRIC_KEY, cmd, appHandle, containerHandle, algId, part(key, keyLen));
    }

    public int SKF_SetSymtricKey_Response(byte[] recv, int[] status, int[] keyHandle) {
        return unpack(recv, status, keyHandle);
    }

    public int SKF_DestroySymtricKey_Request(int appHandle, int containerHandle, int keyHandle, byte[] cmd) {
        return pack(CMD_DESTROY_SYMMETRIC_KEY, cmd, appHandle, containerHandle, keyHandle);
    }

    public int SKF_DestroySymtricKey_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_EncryptInit_Request(int appHandle, int containerHandle, int keyHandle, byte[] iv, int ivLen,
                                       int padding, byte[] cmd) {
        return pack(CMD_ENCRYPT_INIT, cmd, appHandle, containerHandle, keyHandle, part(iv, ivLen), padding);
    }

    public int SKF_EncryptInit_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_EncryptUpdate_Request(int appHandle, int containerHandle, int keyHandle, byte[] data, int dataLen,
                                         byte[] cmd) {
        return pack(CMD_ENCRYPT_UPDATE, cmd, appHandle, containerHandle, keyHandle, part(data, dataLen));
    }

    public int SKF_EncryptUpdate_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_EncryptFinal_Request(int appHandle, int containerHandle, int keyHandle, byte[] data, int dataLen,
                                        byte[] cmd) {
        return pack(CMD_ENCRYPT_FINAL, cmd, appHandle, containerHandle, keyHandle, part(data, dataLen));
    }

    public int SKF_EncryptFinal_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_DecryptInit_Request(int appHandle, int containerHandle, int keyHandle, byte[] iv, int ivLen,
                                       int padding, byte[] cmd) {
        return pack(CMD_DECRYPT_INIT, cmd, appHandle, containerHandle, keyHandle, part(iv, ivLen), padding);
    }

    public int SKF_DecryptInit_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_DecryptUpdate_Request(int appHandle, int containerHandle, int keyHandle, byte[] data, int dataLen,
                                         byte[] cmd) {
        return pack(CMD_DECRYPT_UPDATE, cmd, appHandle, containerHandle, keyHandle, part(data, dataLen));
    }

    public int SKF_DecryptUpdate_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_DecryptFinal_Request(int appHandle, int containerHandle, int keyHandle, byte[] data, int dataLen,
                                        byte[] cmd) {
        return pack(CMD_DECRYPT_FINAL, cmd, appHandle, containerHandle, keyHandle, part(data, dataLen));
    }

    public int SKF_DecryptFinal_Response(byte[] recv, int[] status, byte[] out, int[] outLen) {
        return unpack(recv, status, out, outLen);
    }

    public int SKF_DigestInit_Request(int algId, byte[] cmd) {
        return pack(CMD_DIGEST_INIT, cmd, algId);
    }

    public int SKF_DigestInit_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_DigestUpdate_Request(byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_DIGEST_UPDATE, cmd, part(data, dataLen));
    }

    public int SKF_DigestUpdate_Response(byte[] recv, int[] status) {
        return unpack(recv, status);
    }

    public int SKF_DigestFinal_Request(byte[] data, int dataLen, byte[] cmd) {
        return pack(CMD_DIGEST_FINAL, cmd, part(data, dataLen));
    }

    public int SKF_DigestFinal_Response(byte[] recv, int[] status, byte[] digest, int[] digestLen) {
        return unpack(recv, status, digest, digestLen);
    }
}
