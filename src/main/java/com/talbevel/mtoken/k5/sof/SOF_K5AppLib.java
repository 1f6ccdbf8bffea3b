package com.talbevel.mtoken.k5.sof;

import android.text.TextUtils;

import com.talbevel.mtoken.k5.ble.BleLib;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.strings.NativeHelper;

/**
 * The type Sof k 5 app lib.
 */
@SuppressWarnings("all")
public class SOF_K5AppLib {
    private static final String TAG = SOF_K5AppLib.class.getSimpleName();
    private BleLib ble;
    private int appId;
    private String appName;
    /**
     * Caches container handles by container name, so each container is opened on the device once
     * per instance. Every method that needs a handle checks here first and calls BLE_OpenContainer
     * only on a miss. A failed open stores nothing. SOF_DeleteContainer removes the entry for the
     * deleted container.
     */
    private Map<String, Integer> Containers = new ConcurrentHashMap<String, Integer>();

    /**
     * Keeps a caller from building an instance without a BleLib, since every method dereferences
     * ble.
     */
    @SuppressWarnings("unused")
    private SOF_K5AppLib() {
    }

    /**
     * Instantiates a new Sof k 5 app lib.
     *
     * @param ble     the ble
     * @param appName the app name
     */
    protected SOF_K5AppLib(BleLib ble, String appName, int appId) {
        LogUtil.d(TAG, NativeHelper.getString(1064));
        this.ble = ble;
        this.appId = appId;
        this.appName = appName;
    }

    /**
     * Sof get app name string.
     *
     * @return the string
     */
    public String SOF_GetAppName() {
        LogUtil.d(TAG, "SOF_GetAppName()");
        return appName;
    }

    /**
     * Sof login int.
     *
     * @param strPin     the str pin
     * @param pulRetryTS the pul retry ts
     * @return the int
     */
    public int SOF_Login(String strPin, int[] pulRetryTS) {
        LogUtil.d(TAG, "SOF_Login()");
        // User type 1 is the default. The two-argument form behaves exactly like calling the
        // three-argument form with 1.
        return SOF_Login(1, strPin, pulRetryTS);
    }

    /**
     * Sof login int.
     *
     * @param ulUserType the ul user type
     * @param strPin     the str pin
     * @param pulRetryTS the pul retry ts
     * @return the int
     */
    public int SOF_Login(int ulUserType, String strPin, int[] pulRetryTS) {
        LogUtil.d(TAG, "SOF_Login()");
        // Checks run in order and stop at the first failure, so the return code names the first
        // bad argument: 1 for the PIN, 2 for the retry array.
        if (TextUtils.isEmpty(strPin)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pulRetryTS == null || pulRetryTS.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }

        // Asks the device for 8 random bytes before the PIN is sent, and passes them to BLE_Login
        // with the PIN. If random generation fails, the method returns 3 and the PIN is never
        // sent.
        byte[] pucSeed = new byte[8];
        if (ble.BLE_GenRandom(pucSeed.length, pucSeed) != 0) {
            return 3;
        }
        // The PIN is encoded with String.getBytes(), the platform default charset (UTF-8 on
        // Android). A non-ASCII PIN is sent as its multi-byte form. On return, pulRetryTS[0] holds
        // whatever BLE_Login wrote there.
        if (ble.BLE_Login(appId, ulUserType, pucSeed, strPin.getBytes(), pulRetryTS) != 0) {
            return 4;
        }
        return 0;
    }

    /**
     * Sof logout int.
     *
     * @return the int
     */
    public int SOF_Logout() {
        LogUtil.d(TAG, "SOF_Logout()");
        // Returns the device result as is, not a method-specific code as most other methods do.
        return ble.BLE_ClearSecureState(appId);
    }

    /**
     * Sof changeg pass wd int.
     *
     * @param strOldPassWd the str old pass wd
     * @param strNewPassWd the str new pass wd
     * @param pulRetryTS   the pul retry ts
     * @return the int
     */
    public int SOF_ChanegPassWd(String strOldPassWd, String strNewPassWd, int[] pulRetryTS) {
        LogUtil.d(TAG, "SOF_ChanegPassWd()");
        return SOF_ChanegPassWd(1, strOldPassWd, strNewPassWd, pulRetryTS);
    }

    /**
     * Sof changeg pass wd int.
     *
     * @param ulUserType   the ul user type
     * @param strOldPassWd the str old pass wd
     * @param strNewPassWd the str new pass wd
     * @param pulRetryTS   the pul retry ts
     * @return the int
     */
    public int SOF_ChanegPassWd(int ulUserType, String strOldPassWd, String strNewPassWd, int[] pulRetryTS) {
        LogUtil.d(TAG, "SOF_ChanegPassWd()");
        if (TextUtils.isEmpty(strOldPassWd)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (TextUtils.isEmpty(strNewPassWd)) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulRetryTS == null || pulRetryTS.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        // Same seed-then-command order as SOF_Login: a random-generation failure returns 4 before
        // either PIN leaves the host.
        byte[] pucSeed = new byte[8];
        if (ble.BLE_GenRandom(pucSeed.length, pucSeed) != 0) {
            return 4;
        }

        if (ble.BLE_ChangePin(appId, ulUserType, pucSeed, strOldPassWd.getBytes(), strNewPassWd.getBytes(), pulRetryTS) != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Sof enum containers int.
     *
     * @param arrStrContainer the arr str container
     * @return the int
     */
    public int SOF_EnumContainers(List<String> arrStrContainer) {
        LogUtil.d(TAG, "SOF_EnumContainers()");
        if (arrStrContainer == null) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // The caller owns the list and BLE_EnumContainers fills it. A null list is rejected before
        // any device call.
        if (ble.BLE_EnumContainers(appId, arrStrContainer) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sof get container info int.
     *
     * @param strContainerName the str container name
     * @param pulContainerType the pul container type
     * @param pulSignKeyBits   the pul sign key bits
     * @param pulEnKeyBits     the pul en key bits
     * @param pulSignCertSize  the pul sign cert size
     * @param pulEnCertSize    the pul en cert size
     * @return the int
     */
    public int SOF_GetContainerInfo(String strContainerName, int[] pulContainerType, int[] pulSignKeyBits, int[] pulEnKeyBits, int[] pulSignCertSize, int[] pulEnCertSize) {
        LogUtil.d(TAG, "SOF_GetContainerInfo() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // Each output array needs at least one element, because results go to index 0. Code 2
        // through 6 tells which array was missing or empty.
        if (pulContainerType == null || pulContainerType.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulSignKeyBits == null || pulSignKeyBits.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (pulEnKeyBits == null || pulEnKeyBits.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }
        if (pulSignCertSize == null || pulSignCertSize.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 5;
        }
        if (pulEnCertSize == null || pulEnCertSize.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 6;
        }
        if (ble.BLE_GetContainerType(appId, strContainerName.getBytes(), pulContainerType, pulSignKeyBits, pulEnKeyBits, pulSignCertSize, pulEnCertSize) != 0) {
            return 7;
        }
        return 0;
    }

    /**
     * Sof export user cert int.
     *
     * @param strContainerName the str container name
     * @param ulSignFlag       the ul sign flag
     * @param pucCert          the puc cert
     * @param pulCertLen       the pul cert len
     * @return the int
     */
    public int SOF_ExportUserCert(String strContainerName, int ulSignFlag, byte[] pucCert, int[] pulCertLen) {
        LogUtil.d(TAG, "SOF_ExportUserCert() - containerName:" + strContainerName + " signFlag:" + ulSignFlag);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucCert == null || pucCert.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulCertLen == null || pulCertLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        // Reuses a cached handle when there is one. Otherwise opens the container and caches the
        // handle, so later calls with the same name skip the open.
        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 4;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        if (ble.BLE_ExportCertificate(appId, hContainer, ulSignFlag, pucCert, pulCertLen) != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Sof export public key blob int.
     *
     * @param strContainerName the str container name
     * @param ulSignFlag       the ul sign flag
     * @param pucPubKey        the puc pub key
     * @param pulPubKeyLen     the pul pub key len
     * @return the int
     */
    public int SOF_ExportPublicKeyBlob(String strContainerName, int ulSignFlag, byte[] pucPubKey, int[] pulPubKeyLen) {
        LogUtil.d(TAG, "SOF_ExportPublicKeyBlob() - containerName:" + strContainerName + " signFlag:" + ulSignFlag);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucPubKey == null || pucPubKey.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulPubKeyLen == null || pulPubKeyLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 4;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        int pulContainerType[] = new int[1];
        int pulSignKeyBits[] = new int[1];
        int pulEnKeyBits[] = new int[1];
        int pulSignCertSize[] = new int[1];
        int pulEncCertSize[] = new int[1];
        // Unlike the handle, the container type is queried by name on every call and never cached.
        if (ble.BLE_GetContainerType(appId, strContainerName.getBytes(), pulContainerType, pulSignKeyBits, pulEnKeyBits, pulSignCertSize, pulEncCertSize) != 0) {
            return 5;
        }
        // Type 0 means the container reports no key type and fails with 6. Type 1 goes to the RSA
        // export call and type 2 to the ECC one. Any other value fails with 9.
        switch (pulContainerType[0]) {
            case 0: {
                ble.BLE_SetLastError(-17);
                return 6;
            }
            case 1: {
                if (ble.BLE_RSAExportPublicKey(appId, hContainer, ulSignFlag, pucPubKey, pulPubKeyLen) != 0) {
                    return 7;
                }
                break;
            }
            case 2: {
                if (ble.BLE_ECCExportPublicKey(appId, hContainer, ulSignFlag, pucPubKey, pulPubKeyLen) != 0) {
                    return 8;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-6);
                return 9;
            }
        }
        return 0;
    }

    /**
     * Sof sign data int.
     *
     * @param strContainerName the str container name
     * @param ulSignFlag       the ul sign flag
     * @param ulAlgoId         the ul algo id
     * @param pucData          the puc data
     * @param pulDataLen       the pul data len
     * @param pucSignature     the puc signature
     * @param pulSignatureLen  the pul signature len
     * @return the int
     */
    public int SOF_SignData(String strContainerName, int ulSignFlag, int ulAlgoId, byte[] pucData, int pulDataLen, byte[] pucSignature, int[] pulSignatureLen) {
        LogUtil.d(TAG, "SOF_SignData() - containerName:" + strContainerName + " signFlag:" + ulSignFlag + " hashAlgo:" + ulAlgoId);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // pulDataLen counts bytes from the start of pucData. The array may be longer, and only the
        // first pulDataLen bytes are signed.
        if (pucData == null || pucData.length < pulDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pucSignature == null || pucSignature.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (pulSignatureLen == null || pulSignatureLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 5;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        int pulContainerType[] = new int[1];
        int pulSignKeyBits[] = new int[1];
        int pulEnKeyBits[] = new int[1];
        int pulSignCertSize[] = new int[1];
        int pulEncCertSize[] = new int[1];
        if (ble.BLE_GetContainerType(appId, strContainerName.getBytes(), pulContainerType, pulSignKeyBits, pulEnKeyBits, pulSignCertSize, pulEncCertSize) != 0) {
            return 6;
        }
        // The container must report a nonzero type before the key checks below.
        if (pulContainerType[0] == 0) {
            ble.BLE_SetLastError(-17);
            return 7;
        }
        // Flag 0 needs a nonzero encryption key size and flag 1 a nonzero signing key size, both
        // as reported by BLE_GetContainerType. Any other flag is rejected before the key type is
        // examined.
        switch (ulSignFlag) {
            case 0: {
                if (pulEnKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 8;
                }
                break;
            }
            case 1: {
                if (pulSignKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 9;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-18);
                return 10;
            }
        }

        // The container type, not ulAlgoId, picks the device path: 2 goes to ECC signing, 1 to RSA
        // signing, anything else fails with 14.
        switch (pulContainerType[0]) {
            case 2: {
                // ECC signing accepts only ulAlgoId 1. Any other value returns 15 without
                // recording a last error.
                if (ulAlgoId != 1) {
                    return 15;
                }
                // A 32-byte input selects algorithm 2, anything else algorithm 1
                int ulAlgId = (pulDataLen == 32) ? 2 : 1;
                // An empty array is passed as the extra parameter for every ECC signature made
                // here.
                byte[] param = new byte[0];
                if (ble.BLE_ECCSignData(appId, hContainer, ulAlgId, ulSignFlag, param, pucData, pulDataLen, pucSignature, pulSignatureLen) != 0) {
                    return 13;
                }
                break;
            }
            case 1: {
                // BLE_RSASignData can throw NoSuchAlgorithmException. It is logged and turned into
                // code 12, so callers never see the exception.
                try {
                    if (ble.BLE_RSASignData(appId, hContainer, ulSignFlag, ulAlgoId, pucData, pulDataLen, pucSignature, pulSignatureLen) != 0) {
                        return 11;
                    }
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.e(TAG, "BLE_RSASignData()", e);
                    return 12;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-11);
                return 14;
            }
        }
        return 0;
    }

    /**
     * Sof verify signed data int.
     *
     * @param pucData         the puc data
     * @param pulDataLen      the pul data len
     * @param ulAlgoId        the ul algo id
     * @param pulPublicKeyLen the pul public key len
     * @param pucPublicKey    the puc public key
     * @param ulPKLen         the ul pk len
     * @param pucSignature    the puc signature
     * @param pulSignLen      the pul sign len
     * @return the int
     */
    public int SOF_VerifySignedData(byte[] pucData, int pulDataLen, int ulAlgoId, int pulPublicKeyLen, byte[] pucPublicKey, int ulPKLen, byte[] pucSignature, int pulSignLen) {
        LogUtil.d(TAG, "SOF_VerifySignedData()");
        // Each length argument is checked against its array, so an array longer than the stated
        // length is allowed and only the prefix is used.
        if (pucData == null || pucData.length < pulDataLen) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucPublicKey == null || pucPublicKey.length < ulPKLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pucSignature == null || pucSignature.length < pulSignLen) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        // The algorithm id picks the verifier: 65536 goes to the RSA path, the three ids below go
        // to the ECC path, and any other id fails with 7. pulPublicKeyLen is passed only on the
        // RSA path.
        switch (ulAlgoId) {
            case 65536: {
                try {
                    if (ble.BLE_ExtRSAVerify(pucData, pulDataLen, pulPublicKeyLen, pucPublicKey, ulPKLen, pucSignature, pulSignLen) != 0) {
                        return 4;
                    }
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.e(TAG, "", e);
                    ble.BLE_SetLastError(-11);
                    return 5;
                }
                break;
            }
            case 131328:
            case 131584:
            case 132096: {
                if (ble.BLE_ECCVerify(pucData, pulDataLen, pucPublicKey, ulPKLen, pucSignature, pulSignLen) != 0) {
                    return 6;
                }
                break;
            }

            default:
                ble.BLE_SetLastError(-18);
                return 7;
        }
        return 0;
    }

    /**
     * Sof digest data int.
     *
     * @param ulAlgoId  the ul algo id
     * @param pucData   the puc data
     * @param pulDataLen     the pul data len
     * @param pucDigest the puc digest
     * @param pulDigestLen   the pul digest len
     * @return the int
     */
    public int SOF_DigestData(int ulAlgoId, byte[] pucData, int pulDataLen, byte[] pucDigest, int[] pulDigestLen) {
        LogUtil.d(TAG, "SOF_DigestData() - algoId:" + ulAlgoId);
        if (pucData == null || pucData.length < pulDataLen) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucDigest == null || pucDigest.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulDigestLen == null || pulDigestLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        // Init is sent first, so every failure after this point leaves a digest started on the
        // device.
        if (ble.BLE_DigestInit(ulAlgoId) != 0) {
            return 4;
        }
        // Data goes in 1024-byte updates, and the final call carries the remainder. For 2500 bytes
        // that is two updates of 1024 and a final of 452. For exactly 2048 it is two updates and a
        // final with an empty part.
        int size = pulDataLen / 1024;
        int rem = pulDataLen % 1024;
        for (int i = 0; i < size; i++) {
            byte[] part = new byte[1024];
            System.arraycopy(pucData, i * 1024, part, 0, 1024);
            if (ble.BLE_DigestUpdate(part, part.length) != 0) {
                return 5;
            }
        }

        if (rem > 0) {
            byte[] part = new byte[rem];
            System.arraycopy(pucData, size * 1024, part, 0, rem);
            if (ble.BLE_DigestFinal(part, part.length, pucDigest, pulDigestLen) != 0) {
                return 6;
            }
        } else if (size > 0) {
            byte[] part = new byte[0];
            if (ble.BLE_DigestFinal(part, part.length, pucDigest, pulDigestLen) != 0) {
                return 7;
            }
        } else {
            ble.BLE_SetLastError(-6);
            return 8;
        }
        return 0;
    }

    /**
     * Sof encrypt data int.
     *
     * @param ulAlgId       the ul alg id
     * @param pucKey        the puc key
     * @param ulKeyLen      the ul key len
     * @param ulEncrypt     the ul encrypt
     * @param pucIV         the puc iv
     * @param ulIV          the ul iv
     * @param pucData       the puc data
     * @param ulDataLen     the ul data len
     * @param pucEncryptBuf the puc encrypt buf
     * @param pulEncrDataLen     the pul encr data len
     * @return the int
     */
    public int SOF_EncryptData(int ulAlgId, byte[] pucKey, int ulKeyLen, int ulEncrypt, byte[] pucIV, int ulIV, byte[] pucData, int ulDataLen, byte[] pucEncryptBuf, int[] pulEncrDataLen) {
        LogUtil.d(TAG, "SOF_EncryptData() - algoId:" + ulAlgId);
        if (pucKey == null || pucKey.length < ulKeyLen) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucData == null || pucData.length < ulDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pucEncryptBuf == null || pucEncryptBuf.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (pulEncrDataLen == null || pulEncrDataLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        // Reads the current APDU mode and forces mode 0 for the whole symmetric-key session. The
        // finally block puts the old mode back on every exit path, including the early returns 5
        // to 12.
        int destroyResult = 0;
        int apduMode = ble.getApduMode();
        ble.setApduMode(0);
        int pKeyHandle[] = new int[1];
        boolean keyLoaded = false;
        try {
            // The key is loaded first and its handle comes back in pKeyHandle[0]. Every later call
            // in this session uses that handle and the same 65535 argument.
            if (ble.BLE_SetSymtricKey(appId, 65535, ulAlgId, pucKey, ulKeyLen,
                    pKeyHandle) != 0) {
                return 5;
            }
            keyLoaded = true;
            if (ble.BLE_EncryptInit(appId, 65535, pKeyHandle[0], pucIV, ulIV,
                    ulEncrypt) != 0) {
                return 6;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Same chunking as SOF_DigestData. 3000 bytes gives two 1024-byte updates and a final
            // of 952. Each call gets a fresh 2048-byte result buffer, and only outLen[0] bytes are
            // kept.
            int size = ulDataLen / 1024;
            int rem = ulDataLen % 1024;
            for (int i = 0; i < size; i++) {
                byte[] part = new byte[1024];
                System.arraycopy(pucData, i * 1024, part, 0, 1024);
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_EncryptUpdate(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 7;
                }
                out.write(result, 0, outLen[0]);
            }

            if (rem > 0) {
                byte[] part = new byte[rem];
                System.arraycopy(pucData, size * 1024, part, 0, rem);
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_EncryptFinal(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 8;
                }
                out.write(result, 0, outLen[0]);
            } else if (size > 0) {
                byte[] part = new byte[0];
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_EncryptFinal(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 9;
                }
                out.write(result, 0, outLen[0]);
            } else {
                ble.BLE_SetLastError(-6);
                return 10;
            }
            // The size check against the caller's buffer comes only after all device work is done.
            // On overflow, pulEncrDataLen is left unchanged, nothing is copied, and 28161 is
            // recorded.
            if (pucEncryptBuf.length < out.size()) {
                ble.BLE_SetLastError(28161);
                return 11;
            }
            pulEncrDataLen[0] = out.size();
            System.arraycopy(out.toByteArray(), 0, pucEncryptBuf, 0, out.size());

            // The key handle is destroyed only after the output is copied. A failure here returns
            // 12, even though pucEncryptBuf already holds the result.
            keyLoaded = false;
            destroyResult = ble.BLE_DestroySymtricKey(appId, 65535,
                    pKeyHandle[0]);
            return (0 == destroyResult) ? 0 : 12;
        } finally {
            if (keyLoaded) {
                int lastError = ble.BLE_GetLastError();
                ble.BLE_DestroySymtricKey(appId, 65535, pKeyHandle[0]);
                ble.BLE_SetLastError(lastError);
            }
            ble.setApduMode(apduMode);
        }
    }

    /**
     * Sof decrypt data int.
     *
     * @param ulAlgId   the ul alg id
     * @param pucKey    the puc key
     * @param ulKeyLen     the ul key len
     * @param ulDecrypt    the ul decrypt
     * @param pucIV        the puc iv
     * @param ulIV         the ul iv
     * @param pucData      the puc data
     * @param ulDataLen    the ul data len
     * @param pucOutBuf    the puc out buf
     * @param pulOutDataLen the pul out data len
     * @return the int
     */
    public int SOF_DecryptData(int ulAlgId, byte[] pucKey, int ulKeyLen, int ulDecrypt, byte[] pucIV, int ulIV, byte[] pucData, int ulDataLen, byte[] pucOutBuf, int[] pulOutDataLen) {
        LogUtil.d(TAG, "SOF_DecryptData() - algoId:" + ulAlgId);
        if (pucKey == null || pucKey.length < ulKeyLen) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucData == null || pucData.length < ulDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pucOutBuf == null || pucOutBuf.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (pulOutDataLen == null || pulOutDataLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }
        int destroyResult = 0;
        // Same APDU-mode save, force and restore as SOF_EncryptData.
        int apduMode = ble.getApduMode();
        ble.setApduMode(0);
        int pKeyHandle[] = new int[1];
        boolean keyLoaded = false;
        try {
            if (ble.BLE_SetSymtricKey(appId, 65535, ulAlgId, pucKey, ulKeyLen, pKeyHandle) != 0) {
                return 5;
            }
            keyLoaded = true;
            if (ble.BLE_DecryptInit(appId, 65535, pKeyHandle[0], pucIV, ulIV, ulDecrypt) != 0) {
                return 6;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Same 1024-byte chunking as encryption. 1024 bytes exactly gives one update and an
            // empty final.
            int size = ulDataLen / 1024;
            int rem = ulDataLen % 1024;
            for (int i = 0; i < size; i++) {
                byte[] part = new byte[1024];
                System.arraycopy(pucData, i * 1024, part, 0, 1024);
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_DecryptUpdate(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 7;
                }
                out.write(result, 0, outLen[0]);
            }

            if (rem > 0) {
                byte[] part = new byte[rem];
                System.arraycopy(pucData, size * 1024, part, 0, rem);
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_DecryptFinal(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 8;
                }
                out.write(result, 0, outLen[0]);
            } else if (size > 0) {
                byte[] part = new byte[0];
                byte[] result = new byte[2048];
                int[] outLen = new int[1];
                if (ble.BLE_DecryptFinal(appId, 65535, pKeyHandle[0], part,
                        part.length, result, outLen) != 0) {
                    return 9;
                }
                out.write(result, 0, outLen[0]);
            } else {
                // Empty input records -18 here, where SOF_EncryptData records -6.
                ble.BLE_SetLastError(-18);
                return 10;
            }
            // As in encryption, the output is measured against pucOutBuf only after the device has
            // processed everything. On overflow, pulOutDataLen stays unchanged.
            if (pucOutBuf.length < out.size()) {
                ble.BLE_SetLastError(28161);
                return 11;
            }
            pulOutDataLen[0] = out.size();
            System.arraycopy(out.toByteArray(), 0, pucOutBuf, 0, out.size());

            keyLoaded = false;
            destroyResult = ble.BLE_DestroySymtricKey(appId, 65535, pKeyHandle[0]);
            return (0 == destroyResult) ? 0 : 12;
        } finally {
            if (keyLoaded) {
                int lastError = ble.BLE_GetLastError();
                ble.BLE_DestroySymtricKey(appId, 65535, pKeyHandle[0]);
                ble.BLE_SetLastError(lastError);
            }
            ble.setApduMode(apduMode);
        }
    }

    /**
     * Sof enum files int.
     *
     * @param arrStrFiles the arr str files
     * @return the int
     */
    public int SOF_EnumFiles(List<String> arrStrFiles) {
        LogUtil.d(TAG, "SOF_EnumFiles()");
        if (arrStrFiles == null) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (ble.BLE_EnumFiles(appId, arrStrFiles) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sof get file info int.
     *
     * @param strFileName the str file name
     * @param pulFileSize the pul file size
     * @param pulReadRits the pul read rits
     * @param pulWriteRits the pul write rits
     * @return the int
     */
    public int SOF_GetFileInfo(String strFileName, int[] pulFileSize, int[] pulReadRits, int[] pulWriteRits) {
        LogUtil.d(TAG, "SOF_GetFileInfo() - fileName:" + strFileName);
        if (TextUtils.isEmpty(strFileName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // The three output arrays need at least one element each, because the device writes index
        // 0.
        if (pulFileSize == null || pulFileSize.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulReadRits == null || pulReadRits.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (pulWriteRits == null || pulWriteRits.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        if (ble.BLE_GetFileInfo(appId,strFileName.getBytes(), pulFileSize, pulReadRits, pulWriteRits) != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Sof read file int.
     *
     * @param strFileName  the str file name
     * @param ulOffset     the ul offset
     * @param ulReadLen    the ul read len
     * @param pucOutBuffer the puc out buffer
     * @return the int
     */
    public int SOF_ReadFile(String strFileName, int ulOffset, int ulReadLen, byte[] pucOutBuffer) {
        LogUtil.d(TAG, "SOF_ReadFile() - fileName:" + strFileName);
        if (TextUtils.isEmpty(strFileName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucOutBuffer == null || pucOutBuffer.length < ulReadLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }

        // Reads in 1024-byte requests at ulOffset, ulOffset+1024 and so on, then a final request
        // for the remainder. Reading 2500 bytes from offset 100 asks for offsets 100, 1124 and
        // 2148, with lengths 1024, 1024 and 452.
        int size = ulReadLen / 1024;
        int rem = ulReadLen % 1024;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < size; i++) {
            byte[] part = new byte[2048];
            int[] outLen = new int[1];
            if (ble.BLE_ReadFile(appId, strFileName.getBytes(), ulOffset + i * 1024, 1024, part, outLen) != 0) {
                return 3;
            }
            // Appends only the byte count the device reports, so the copy into pucOutBuffer may be
            // shorter than ulReadLen.
            out.write(part, 0, outLen[0]);
        }

        if (rem > 0) {
            byte[] part = new byte[2048];
            int[] outLen = new int[1];
            if (ble.BLE_ReadFile(appId, strFileName.getBytes(), ulOffset + size * 1024, rem, part, outLen) != 0) {
                return 4;
            }
            out.write(part, 0, outLen[0]);
        }

        // A zero ulReadLen makes no device call, copies nothing and returns 0.
        System.arraycopy(out.toByteArray(), 0, pucOutBuffer, 0, out.size());
        return 0;
    }

    /**
     * Sof write file int.
     *
     * @param strFileName the str file name
     * @param ulOffset    the ul offset
     * @param pucData     the puc data
     * @param ulDataLen   the ul data len
     * @return the int
     */
    public int SOF_WriteFile(String strFileName, int ulOffset, byte[] pucData, int ulDataLen) {
        LogUtil.d(TAG, "SOF_WriteFile() - fileName:" + strFileName + " length:" + ulDataLen);
        if (TextUtils.isEmpty(strFileName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucData == null || pucData.length < ulDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }

        // Writes 1024-byte chunks at ulOffset plus a multiple of 1024, then the remainder. A zero
        // ulDataLen makes no device call and returns 0.
        int size = ulDataLen / 1024;
        int rem = ulDataLen % 1024;
        for (int i = 0; i < size; i++) {
            byte[] part = new byte[1024];
            System.arraycopy(pucData, i * 1024, part, 0, 1024);
            if (ble.BLE_WriteFile(appId, strFileName.getBytes(), ulOffset + i * 1024, part, part.length) != 0) {
                return 3;
            }
        }

        if (rem > 0) {
            byte[] part = new byte[rem];
            System.arraycopy(pucData, size * 1024, part, 0, rem);
            if (ble.BLE_WriteFile(appId, strFileName.getBytes(), ulOffset + size * 1024, part, part.length) != 0) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Sof ext public encrypt int.
     *
     * @param pucData       the puc data
     * @param ulDataLen     the ul data len
     * @param ulAlgId       the ul alg id
     * @param pucPublicKey  the puc public key
     * @param ulPublicKeyLen the ul public key len
     * @param pucEncData    the puc enc data
     * @param ulEncDataLen   the ul enc data len
     * @return the int
     */
    public int SOF_ExtPublicEncrypt(byte[] pucData, int ulDataLen, int ulAlgId, byte[] pucPublicKey, int ulPublicKeyLen, byte[] pucEncData, int[] ulEncDataLen) {
        LogUtil.d(TAG, "SOF_ExtPublicEncrypt()");
        if (pucData == null || pucData.length < ulDataLen) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucPublicKey == null || pucPublicKey.length < ulPublicKeyLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pucEncData == null || pucEncData.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (ulEncDataLen == null || ulEncDataLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        // Same algorithm-id split as SOF_VerifySignedData: 65536 goes to the RSA path, the three
        // ECC ids to the ECC path, anything else fails with 7. Both paths run without a container.
        switch (ulAlgId) {
            case 65536: {
                if (ble.BLE_ExtRSAEncrypt(pucData, ulDataLen, pucPublicKey, ulPublicKeyLen,
                        pucEncData, ulEncDataLen) != 0) {
                    return 5;
                }
                break;
            }
            case 131328:
            case 131584:
            case 132096: {
                if (ble.BLE_ExtECCEncrypt(pucData, ulDataLen, pucPublicKey, ulPublicKeyLen,
                        pucEncData, ulEncDataLen) != 0) {
                    return 6;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-18);
                return 7;
            }
        }
        return 0;
    }

    /**
     * Sof public encrypt int.
     *
     * @param strContainerName  the str container name
     * @param ulSignFlag        the ul sign flag
     * @param pbData            the pb data
     * @param ulDataLen         the ul data len
     * @param pbEncnryptedData  the pb encnrypted data
     * @param ulEncnryptDataLen the ul encnrypt data len
     * @return the int
     */
    public int SOF_PublicEncrypt(String strContainerName, int ulSignFlag, byte[] pbData, int ulDataLen, byte[] pbEncnryptedData, int[] ulEncnryptDataLen) {
        LogUtil.d(TAG, "SOF_PrivateDecrypt() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pbData == null || pbData.length < ulDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pbEncnryptedData == null || pbEncnryptedData.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (ulEncnryptDataLen == null || ulEncnryptDataLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        // The container is opened through the same name cache as the other container methods.
        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 5;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        int pulContainerType[] = new int[1];
        int pulSignKeyBits[] = new int[1];
        int pulEnKeyBits[] = new int[1];
        int pulSignCertSize[] = new int[1];
        int pulEncCertSize[] = new int[1];
        if (ble.BLE_GetContainerType(appId, strContainerName.getBytes(), pulContainerType, pulSignKeyBits, pulEnKeyBits, pulSignCertSize, pulEncCertSize) != 0) {
            return 6;
        }
        if (pulContainerType[0] == 0) {
            ble.BLE_SetLastError(-17);
            return 7;
        }
        // Same key-presence rule as SOF_SignData, but an unknown flag records -11 here, not -18.
        switch (ulSignFlag) {
            case 0: {
                if (pulEnKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 8;
                }
                break;
            }
            case 1: {
                if (pulSignKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 9;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-11);
                return 10;
            }
        }

        // RSA containers encrypt on the device with the container key. ECC containers export the
        // public key into a 1024-byte buffer, then encrypt through BLE_ExtECCEncrypt.
        switch (pulContainerType[0]) {
            case 1: {
                if (ble.BLE_RSAEncrypt(appId, hContainer, ulSignFlag, pbData, ulDataLen, pbEncnryptedData, ulEncnryptDataLen) != 0) {
                    return 11;
                }
                break;
            }
            case 2: {
                byte[] pubKey = new byte[1024];
                int[] pubKeyLen = new int[1];
                if (ble.BLE_ECCExportPublicKey(appId, hContainer, ulSignFlag, pubKey, pubKeyLen) != 0) {
                    return 12;
                }
                if (ble.BLE_ExtECCEncrypt(pubKey, pubKeyLen[0], pbData, ulDataLen, pbEncnryptedData, ulEncnryptDataLen) != 0) {
                    return 13;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-11);
                return 14;
            }
        }
        return 0;
    }

    /**
     * Sof private decrypt int.
     *
     * @param strContainerName the str container name
     * @param ulSignFlag       the ul sign flag
     * @param pbEncryptedData  the pb encrypted data
     * @param ulEncDataLen     the ul enc data len
     * @param pbPlainBuf       the pb plain buf
     * @param ulPlainDataLen   the ul plain data len
     * @return the int
     */
    public int SOF_PrivateDecrypt(String strContainerName, int ulSignFlag, byte[] pbEncryptedData, int ulEncDataLen, byte[] pbPlainBuf, int[] ulPlainDataLen) {
        LogUtil.d(TAG, "SOF_PrivateDecrypt() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // Only the first ulEncDataLen bytes of pbEncryptedData are decrypted.
        if (pbEncryptedData == null || pbEncryptedData.length < ulEncDataLen) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pbPlainBuf == null || pbPlainBuf.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }
        if (ulPlainDataLen == null || ulPlainDataLen.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 4;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 5;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        int pulContainerType[] = new int[1];
        int pulSignKeyBits[] = new int[1];
        int pulEnKeyBits[] = new int[1];
        int pulSignCertSize[] = new int[1];
        int pulEncCertSize[] = new int[1];
        if (ble.BLE_GetContainerType(appId, strContainerName.getBytes(), pulContainerType, pulSignKeyBits, pulEnKeyBits, pulSignCertSize, pulEncCertSize) != 0) {
            return 6;
        }
        if (pulContainerType[0] == 0) {
            ble.BLE_SetLastError(-17);
            return 7;
        }
        switch (ulSignFlag) {
            case 0: {
                if (pulEnKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 8;
                }
                break;
            }
            case 1: {
                if (pulSignKeyBits[0] == 0) {
                    ble.BLE_SetLastError(-17);
                    return 9;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-11);
                return 10;
            }
        }

        // Type 1 goes to RSA decryption and type 2 to ECC decryption. Any other type fails with
        // 13, and with 7 if the type is 0.
        switch (pulContainerType[0]) {
            case 1: {
                if (ble.BLE_RSADecrypt(appId, hContainer, ulSignFlag, pbEncryptedData, ulEncDataLen, pbPlainBuf, ulPlainDataLen) != 0) {
                    return 11;
                }
                break;
            }
            case 2: {
                if (ble.BLE_ECCPrivateDecrypt(appId, hContainer, ulSignFlag, pbEncryptedData, ulEncDataLen, pbPlainBuf, ulPlainDataLen) != 0) {
                    return 12;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-11);
                return 13;
            }
        }
        return 0;
    }

    /**
     * Sof creater file int.
     *
     * @param strFileName    the str file name
     * @param ulFileSize     the ul file size
     * @param ulWriteRadomRight the ul write radom right
     * @param ulReadRights    the ul read rights
     * @return the int
     */
    public int SOF_CreaterFile(String strFileName, int ulFileSize, int ulWriteRadomRight, int ulReadRights) {
        LogUtil.d(TAG, "SOF_CreaterFile() - fileName:" + strFileName);
        if (TextUtils.isEmpty(strFileName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // Size and the two rights values go to the device as given, with no range check here.
        if (ble.BLE_CreaterFile(appId, strFileName.getBytes(), ulFileSize, ulWriteRadomRight, ulReadRights) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sof delete file int.
     *
     * @param strFileName the str file name
     * @return the int
     */
    public int SOF_DeleteFile(String strFileName) {
        LogUtil.d(TAG, "SOF_DeleteFile() - fileName:" + strFileName);
        if (TextUtils.isEmpty(strFileName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        if (ble.BLE_DeleteFile(appId, strFileName.getBytes()) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sof get pin info int.
     *
     * @param ulPinType      the ul pin type
     * @param pulMaxPinCount the pul max pin count
     * @param pulMaxRetryTS  the pul max retry ts
     * @param pulRemainTS    the pul remain ts
     * @return the int
     */
    public int SOF_GetPINInfo(int ulPinType, int[] pulMaxPinCount, int[] pulMaxRetryTS, int[] pulRemainTS) {
        LogUtil.d(TAG, "SOF_GetPINInfo()");
        // No argument checks. The device result comes back unmapped.
        return ble.BLE_GetPINInfo(appId, ulPinType, pulMaxPinCount, pulMaxRetryTS, pulRemainTS);
    }

    /**
     * Sof unblock pin int.
     *
     * @param strAdminPin the str admin pin
     * @param strNewPin   the str new pin
     * @param pulRetryTS  the pul retry ts
     * @return the int
     */
    public int SOF_UnblockPIN(String strAdminPin, String strNewPin, int[] pulRetryTS) {
        LogUtil.d(TAG, "SOF_UnblockPIN()");
        if (TextUtils.isEmpty(strAdminPin)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (TextUtils.isEmpty(strNewPin)) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        if (pulRetryTS == null || pulRetryTS.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        byte[] pucSeed = new byte[8];
        if (ble.BLE_GenRandom(pucSeed.length, pucSeed) != 0) {
            return 4;
        }
        // Same seed-first order as SOF_Login: the admin and new PINs are sent only after 8 random
        // bytes are obtained.
        if (ble.BLE_UnblockPIN(appId, pucSeed, strAdminPin.getBytes(), strNewPin.getBytes(),
                pulRetryTS) != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Sof create container int.
     *
     * @param strContainerName the str container name
     * @return the int
     */
    public int SOF_CreateContainer(String strContainerName) {
        LogUtil.d(TAG, "SOF_CreateContainer() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        // The handle returned here is dropped and not cached, so the first later call on this
        // container opens it again.
        int[] containerHandle = new int[1];
        if (ble.BLE_CreateContainer(appId, strContainerName.getBytes(), containerHandle) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sof delete container int.
     *
     * @param strContainerName the str container name
     * @return the int
     */
    public int SOF_DeleteContainer(String strContainerName) {
        LogUtil.d(TAG, "SOF_DeleteContainer() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (ble.BLE_DeleteContainer(appId, strContainerName.getBytes()) != 0) {
            return 2;
        }
        Containers.remove(strContainerName);
        return 0;
    }

    /**
     * Sof import certificate int.
     *
     * @param strContainerName  the str container name
     * @param ulSignFlag        the ul sign flag
     * @param pucCert           the puc cert
     * @param ulCertSize        the ul cert size
     * @return the int
     */
    public int SOF_ImportCertificate(String strContainerName, int ulSignFlag, byte[] pucCert, int ulCertSize) {
        LogUtil.d(TAG, "SOF_ImportCertificate() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }
        if (pucCert == null || pucCert.length <= 0) {
            ble.BLE_SetLastError(-6);
            return 2;
        }
        // ulCertSize may be smaller than the array, and only that prefix is imported.
        if (pucCert.length < ulCertSize) {
            ble.BLE_SetLastError(-6);
            return 3;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 4;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        // Import runs in three phases: phase 0 sends the whole certificate with its size, phase 1
        // sends each full 1024-byte chunk, and phase 2 sends the remainder. For 1500 bytes that is
        // phase 0 with 1500, one phase 1 call with 1024, and phase 2 with 476. An exact multiple
        // of 1024 ends with an empty phase 2.
        if (ble.BLE_ImportCertificate(appId, hContainer, ulSignFlag, 0,
                pucCert, ulCertSize) != 0) {
            return 5;
        }

        int size = ulCertSize / 1024;
        int rem = ulCertSize % 1024;
        for (int i = 0; i < size; i++) {
            byte[] part = new byte[1024];
            System.arraycopy(pucCert, i * 1024, part, 0, 1024);
            if (ble.BLE_ImportCertificate(appId, hContainer, ulSignFlag, 1,
                    part, part.length) != 0) {
                return 6;
            }
        }

        if (rem > 0) {
            byte[] part = new byte[rem];
            System.arraycopy(pucCert, size * 1024, part, 0, rem);
            if (ble.BLE_ImportCertificate(appId, hContainer, ulSignFlag, 2,
                    part, part.length) != 0) {
                return 7;
            }
        } else if (size > 0) {
            byte[] part = new byte[0];
            if (ble.BLE_ImportCertificate(appId, hContainer, ulSignFlag, 2,
                    part, part.length) != 0) {
                return 8;
            }
        } else {
            ble.BLE_SetLastError(-6);
            return 9;
        }
        return 0;
    }

    /**
     * Sof gen key pair int.
     *
     * @param strContainerName the str container name
     * @param ulSignFlag       the ul sign flag
     * @param ulAlgId          the ul alg id
     * @param ulBits           the ul bits
     * @param pubKey           the pub key
     * @param pulPubKeyLen     the pul pub key len
     * @return the int
     */
    public int SOF_GenKeyPair(String strContainerName, int ulSignFlag, int ulAlgId, int ulBits, byte[] pubKey, int[] pulPubKeyLen) {
        LogUtil.d(TAG, "SOF_GenRSAKeyPair() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 2;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        // Only 65536 and 131328 are accepted here, fewer ids than the verify and encrypt methods
        // take. ulBits and the output buffers go to the device unchecked.
        switch (ulAlgId) {
            case 65536: {
                if (ble.BLE_GenRSAKeyPair(appId, hContainer, ulSignFlag, ulBits, pubKey,
                        pulPubKeyLen) != 0) {
                    return 3;
                }
                break;
            }
            case 131328: {
                if (ble.BLE_GenECCKeyPair(appId, hContainer, ulSignFlag, ulBits, pubKey,
                        pulPubKeyLen) != 0) {
                    return 4;
                }
                break;
            }
            default: {
                ble.BLE_SetLastError(-18);
                return 5;
            }
        }
        return 0;
    }

    /**
     * Sof import rsa key pair int.
     *
     * @param strContainerName      the str container name
     * @param ulKeyBits             the ul key bits
     * @param ulKeyUsage            the ul key usage
     * @param pubModulus            the pub modulus
     * @param ulPubModulusLen       the ul pub modulus len
     * @param pubExponent           the pub exponent
     * @param ulPubExponentLen      the ul pub exponent len
     * @return the int
     */
    public int SOF_ImportRSAKeyPair(String strContainerName, int ulKeyBits, int ulKeyUsage, byte[] pubModulus, int ulPubModulusLen, byte[] pubExponent, int ulPubExponentLen) {
        LogUtil.d(TAG, "SOF_ImportRSAKeyPair() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 2;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        // Modulus and exponent arrays and their lengths are passed on without checks here.
        if (ble.BLE_ImportRSAKeyPair(appId, hContainer, ulKeyBits, 0, ulKeyUsage, pubModulus, ulPubModulusLen, pubExponent, ulPubExponentLen) != 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Sof import ecc key pair int.
     *
     * @param strContainerName the str container name
     * @param pbPrivateKeyData the pb private key data
     * @param ulDataLen        the ul data len
     * @return the int
     */
    public int SOF_ImportECCKeyPair(String strContainerName, byte[] pbPrivateKeyData, int ulDataLen) {
        LogUtil.d(TAG, "SOF_ImportECCKeyPair() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 2;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        // The key data and ulDataLen are passed on without checks here.
        if (ble.BLE_ImportECCKeyPair(appId, hContainer, pbPrivateKeyData, ulDataLen) != 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Sof import ext rsa key pair int.
     *
     * @param strContainerName    the str container name
     * @param ulBits              the ul bits
     * @param pbRSAKey            the pb rSA key
     * @param ulRsaKeyBufferLen   the ul rsa key buffer len
     * @return the int
     */
    public int SOF_ImportExtRSAKeyPair(String strContainerName, int ulBits, byte[] pbRSAKey, int ulRsaKeyBufferLen) {
        LogUtil.d(TAG, "SOF_ImportExtRSAKeyPair() - containerName:" + strContainerName);
        if (TextUtils.isEmpty(strContainerName)) {
            ble.BLE_SetLastError(-6);
            return 1;
        }

        Integer hContainer = Containers.get(strContainerName);
        if (hContainer == null) {
            int[] phContainer = new int[1];
            if (ble.BLE_OpenContainer(appId, strContainerName.getBytes(), phContainer) != 0) {
                return 2;
            }
            hContainer = phContainer[0];
            Containers.put(strContainerName, hContainer);
        }

        // Same three-phase transfer as SOF_ImportCertificate: phase 0 with the full buffer, phase
        // 1 per 1024-byte chunk, and phase 2 with the remainder or an empty part. Return codes 4
        // and 5 are never used here.
        if (ble.BLE_ImportExtRSAKeyPair(appId, hContainer, ulBits, 0, pbRSAKey,
                ulRsaKeyBufferLen) != 0) {
            return 3;
        }

        int size = ulRsaKeyBufferLen / 1024;
        int rem = ulRsaKeyBufferLen % 1024;
        for (int i = 0; i < size; i++) {
            byte[] part = new byte[1024];
            System.arraycopy(pbRSAKey, i * 1024, part, 0,
                    1024);
            if (ble.BLE_ImportExtRSAKeyPair(appId, hContainer, ulBits, 1, part, part.length) != 0) {
                return 6;
            }
        }

        if (rem > 0) {
            byte[] part = new byte[rem];
            System.arraycopy(pbRSAKey, size * 1024, part, 0, rem);
            if (ble.BLE_ImportExtRSAKeyPair(appId, hContainer, ulBits, 2, part, part.length) != 0) {
                return 7;
            }
        } else if (size > 0) {
            byte[] part = new byte[0];
            if (ble.BLE_ImportExtRSAKeyPair(appId, hContainer, ulBits, 2, part, part.length) != 0) {
                return 8;
            }
        } else {
            // A zero ulRsaKeyBufferLen fails with 9 after phase 0 was already sent.
            ble.BLE_SetLastError(-6);
            return 9;
        }
        return 0;
    }

    /**
     * Sof sm 3 digest int.
     *
     * @param pucData       the puc data
     * @param ulDataLen     the ul data len
     * @param pucDigestBuff the puc digest buff
     * @param ulDigestLen   the ul digest len
     * @return the int
     */
    public int SOF_SM3Digest(byte[] pucData, int ulDataLen, byte[] pucDigestBuff, int[] ulDigestLen) {
        // Passes straight to ble with no argument checks, no logging and no appId.
        return ble.BLE_SM3Digest(pucData, ulDataLen,
                pucDigestBuff, ulDigestLen);
    }
}
