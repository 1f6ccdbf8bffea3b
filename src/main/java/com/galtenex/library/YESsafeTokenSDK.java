package com.galtenex.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.crypto.sm.OtpGenerator;
import app.strings.NativeHelper;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.Utility;

import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Token core: seeds, OTPs, token activation and the symmetric/asymmetric protection of server
 * messages. All members are static.
 *
 * <h3>Keys</h3>
 * <ul>
 * <li>Seed key (Cards.column4): the app password is recovered from {@code key} (the
 * PASSWORD_ENCYPYT value, Base64 of AES(password, key = udid bytes)); the seed key is then
 * PBKDF2WithHmacSHA1(password, salt = udid bytes, keyIter, aesBits). column4 is
 * Base64(AES(seed key, seed JSON)), the seed JSON being
 * {@code {"TOTP":{"interval","length","type","seed"}, "OCRA":{"suite","type","seed"}, "SIGN":{...}}}
 * with seeds in hex. This is the rule of UrlHandleUtils.getKey.</li>
 * <li>Message key (server messages of a token): AES with PBKDF2WithHmacSHA1(password = udid,
 * salt = UTF-8 of the token JSON's column1 (the SN), keyIter, aesBits), or, when algorithmType is
 * 1, SM4-ECB with SM4Utils.getCipherKey(udid, column1). This is the rule of
 * UrlHandleUtils.decryptBySymmetric.</li>
 * </ul>
 *
 * <h3>Token package</h3>
 * A package is a zip file (files/yessafeID/cardinfo.zip). unPackageToken writes every file entry
 * of it, by its bare file name, into the target directory. Entries:
 * <ul>
 * <li>{@code VirtualCard.dat} (required): the token file, encrypted with the activation code:
 * AES with PBKDF2WithHmacSHA1(password = code, salt = UTF-8 of code, 27692 iterations, 256 bit)
 * (AES/ECB/PKCS5Padding as AES256Concrete does), or, for SM tokens (client preference
 * algorithm = "sm"), SM4-ECB with SM4Utils.getCipherKey(code, code) and SM4Utils' padding.
 * Decrypted, it is one UTF-8 JSON object whose values are all strings:
 * <pre>
 * {"version":"1", "column1":"&lt;SN&gt;", "column2":"", "column3":"&lt;userid&gt;",
 *  "column4":"&lt;seed JSON text, as above, not encrypted&gt;", "column5":"&lt;card type code&gt;",
 *  "column6":"&lt;card JSON text (TokenCardInfoBean)&gt;", "column7":"",
 *  "column8":"&lt;expiry, epoch ms, or empty&gt;"}
 * </pre>
 * A keyIter in the card JSON, if any, must be 27692, the count the app activates with.</li>
 * <li>the files named by the card: the server certificate (card JSON {@code cert}), the user photo
 * (named as column3) and card pictures (named in column5's layout JSON).</li>
 * </ul>
 * Soft-PKI and hard-PKI packages use the fixed codes {@link #SOFT_PKI_ACT_CODE} and
 * {@link #HARD_PKI_ACT_CODE} as their activation code; their seed JSON holds
 * {@code "SIGN":{"cert":...}}, and activation adds to it the device's private key as "prikey" (soft
 * PKI) or the chosen Bluetooth key's name under the app's hidden device-name key (hard PKI).
 */
public class YESsafeTokenSDK {

    /** Intent extra that carries a PKI activation code. */
    public static final String PKI_ACT_CODE = "pkiActCode";
    /** Activation code of soft-PKI packages. */
    public static final String SOFT_PKI_ACT_CODE = "SOFT_PKI";
    /** Activation code of hard-PKI (Bluetooth key) packages. */
    public static final String HARD_PKI_ACT_CODE = "HARD_PKI";

    /** Private key (Base64 PKCS#8) of the key pair whose CSR went with the last PKI download. */
    public static String privateKey;
    /** Name of the Bluetooth key chosen for the hard-PKI enrolment under way. */
    public static String deviceName;

    public static final String CHARSET = "UTF-8";
    public static final int PACKAGE_KEY_BITS = 256;
    private static final String[] FILE_BEAN_KEYS = {"version", "column1", "column2", "column3", "column4",
            "column5", "column6", "column7", "column8"};

    /**
     * OTP of a token whose seed is stored encrypted (Cards.column4).
     *
     * @param encryptSeed   column4
     * @param key           PASSWORD_ENCYPYT
     * @param udid          the device id (ANDROID_ID)
     * @param keyIter       PBKDF2 iterations of the seed key
     * @param aesBits       seed key length in bits
     * @param challenge     OCRA challenge (unused for TOTP)
     * @param otpMode       "TOTP" (time-based, now) or "OCRA" (challenge-response)
     * @param otpType       0 HMAC-SHA1, 1 HMAC-SM3, 2 SM3, 3 SM4, 4 HMAC-SHA256 (OtpGenerator);
     *                      for OCRA 1 computes with SM3 and other values keep the suite's hash
     * @param needCheckRoot when true, a rooted device gets null
     */
    public static String generateOTPByEncryptSeed(String encryptSeed, String key, String udid, int keyIter,
                                                  int aesBits, String challenge, String otpMode, int otpType,
                                                  boolean needCheckRoot) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        byte[] seedKey = getSeedKey(key, udid, keyIter, aesBits);
        JSONObject seed;
        try {
            seed = new JSONObject(new String(AES256Concrete.decode(Base64.decode(encryptSeed), seedKey), CHARSET));
        } catch (Exception e) {
            throw error(e.getMessage(), "generateOTPByEncryptSeed", YESTokenAPIConstant.DECRYPT_ERROR);
        }
        if ("OCRA".equals(otpMode)) {
            JSONObject ocra = seed.getJSONObject("OCRA");
            CardInfo cardInfo = new CardInfo();
            cardInfo.setOcrasuite(ocra.getString("suite"));
            cardInfo.setOcraseed(ocra.getString("seed"));
            return Utility.generateOtp(cardInfo, Utility.bigInteger(cardInfo.getOcrasuite()), challenge, otpType);
        }
        JSONObject totp = seed.getJSONObject("TOTP");
        return OtpGenerator.generateOtp(totp.getString("seed"), System.currentTimeMillis(),
                totp.getInt("interval"), totp.getInt("length"), otpType);
    }

    /**
     * Encrypts a message for the token's server with the token's message key.
     *
     * @param tokenJson     token JSON holding column1 (the SN)
     * @param algorithmType 1 SM4, otherwise AES
     * @param needCheckRoot when true, a rooted device gets null
     */
    public static byte[] encryptBySymmetric(byte[] data, String tokenJson, String udid, int keyIter, int aesBits,
                                            int algorithmType, boolean needCheckRoot) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        byte[] messageKey = getMessageKey(tokenJson, udid, keyIter, aesBits, algorithmType, "encryptBySymmetric");
        try {
            if (algorithmType == 1) {
                return SM4Utils.encryptSm4EcbNoPadding(messageKey, data);
            }
            return AES256Concrete.encode(data, messageKey);
        } catch (Exception e) {
            throw error(e.getMessage(), "encryptBySymmetric", YESTokenAPIConstant.ENCRYPT_ERROR);
        }
    }

    /**
     * Decrypts a message from the token's server; the reverse of encryptBySymmetric.
     */
    public static byte[] decryptBySymmetric(byte[] data, String tokenJson, String udid, int keyIter, int aesBits,
                                            int algorithmType, boolean needCheckRoot) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        byte[] messageKey = getMessageKey(tokenJson, udid, keyIter, aesBits, algorithmType, "decryptBySymmetric");
        try {
            if (algorithmType == 1) {
                return SM4Utils.decryptSm4EcbNoPadding(messageKey, data);
            }
            return AES256Concrete.decode(data, messageKey);
        } catch (Exception e) {
            throw error(e.getMessage(), "decryptBySymmetric", YESTokenAPIConstant.DECRYPT_ERROR);
        }
    }

    /**
     * Encrypts data for the server with its RSA public key (PKCS#1 v1.5), in blocks of at most
     * modulus length - 11 bytes, the encrypted blocks joined.
     *
     * @param algorithmType the token's symmetric algorithm type; RSA is used either way
     * @param needCheckRoot when true, a rooted device gets null
     */
    public static byte[] encryptByAsymmetric(byte[] data, PublicKey publicKey, int algorithmType,
                                             boolean needCheckRoot) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            int blockSize = (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw error(e.getMessage(), "encryptByAsymmetric", YESTokenAPIConstant.ENCRYPT_ERROR);
        }
    }

    /**
     * Local database secret: the UTF-8 bytes of the password XORed with those of the secret id
     * (repeated as needed), as upper-case hex. Null when either is null or empty.
     */
    public static String deriveDBEncryptionKey(String password, String secretId) throws Exception {
        if (password == null || secretId == null || password.length() == 0 || secretId.length() == 0) {
            return null;
        }
        byte[] p = password.getBytes(CHARSET);
        byte[] s = secretId.getBytes(CHARSET);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length; i++) {
            String h = Integer.toHexString((p[i] ^ s[i % s.length]) & 0xff).toUpperCase();
            if (h.length() < 2) {
                sb.append('0');
            }
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Re-encrypts a stored seed (column4) from the old seed key to the new one, on a password
     * change.
     *
     * @param algorithmType callers pass 0; column4 is always AES
     * @param needCheckRoot when true, a rooted device gets null
     */
    public static String getNewEncryptedSeed(byte[] oldKey, byte[] newKey, String encryptSeed, int algorithmType,
                                             boolean needCheckRoot) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        byte[] plain;
        try {
            plain = AES256Concrete.decode(Base64.decode(encryptSeed), oldKey);
        } catch (Exception e) {
            throw error(e.getMessage(), "getNewEncryptedSeed", YESTokenAPIConstant.DECRYPT_ERROR);
        }
        return new String(Base64.encode(AES256Concrete.encode(plain, newKey)), CHARSET);
    }

    /**
     * Writes each file entry of the zip at zipPath into dir under its bare file name.
     */
    public static void unPackageToken(String zipPath, String dir) throws IOException {
        File target = new File(dir);
        target.mkdirs();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                OutputStream out = new FileOutputStream(new File(target, new File(entry.getName()).getName()));
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Activates a token file (VirtualCard.dat, see the class comment) with its activation code.
     *
     * @param encryptedFile  the token file
     * @param activationCode the activation code
     * @param key            PASSWORD_ENCYPYT, for the seed key
     * @param udid           the device id (ANDROID_ID)
     * @param fileVersion    callers pass 1
     * @param algorithmType  1 SM4 (SM tokens), otherwise AES
     * @param needCheckRoot  when true, a rooted device gets null
     * @param keyIter        PBKDF2 iterations of the package key and the seed key
     * @return version, column1..column8 and keyIter (the FileBean properties), column4 being the
     * seed encrypted with the seed key
     * @throws Exception a wrong code (or a damaged file) throws with an ErrorInfo JSON message,
     *                   code 10009 (DATA_ERROR)
     */
    public static Map<String, Object> activateTokenByEncryptedFile(byte[] encryptedFile, String activationCode,
                                                                   String key, String udid, int fileVersion,
                                                                   int algorithmType, boolean needCheckRoot,
                                                                   int keyIter) throws Exception {
        if (needCheckRoot && Utility.getRootAuth()) {
            return null;
        }
        JSONObject token;
        JSONObject seed;
        try {
            byte[] plain;
            if (algorithmType == 1) {
                plain = SM4Utils.decryptSm4EcbNoPadding(SM4Utils.getCipherKey(activationCode, activationCode),
                        encryptedFile);
            } else {
                byte[] packageKey = new AES256Concrete(PACKAGE_KEY_BITS).getEncryptedPassword(activationCode,
                        activationCode.getBytes(CHARSET), keyIter);
                plain = AES256Concrete.decode(encryptedFile, packageKey);
            }
            token = new JSONObject(new String(plain, CHARSET));
            seed = new JSONObject(token.getString("column4"));
        } catch (Exception e) {
            throw error(e.getMessage(), "activateTokenByEncryptedFile", YESTokenAPIConstant.DATA_ERROR);
        }

        if (seed.has("SIGN")) {
            JSONObject sign = seed.getJSONObject("SIGN");
            if (SOFT_PKI_ACT_CODE.equals(activationCode) && privateKey != null) {
                sign.put("prikey", privateKey);
            } else if (HARD_PKI_ACT_CODE.equals(activationCode) && deviceName != null) {
                sign.put(NativeHelper.getString(410), deviceName);
            }
        }

        Map<String, Object> fileBean = new HashMap<String, Object>();
        for (String name : FILE_BEAN_KEYS) {
            if (token.has(name)) {
                fileBean.put(name, token.getString(name));
            }
        }
        byte[] seedKey = getSeedKey(key, udid, keyIter, PACKAGE_KEY_BITS);
        fileBean.put("column4", new String(Base64.encode(AES256Concrete.encode(seed.toString().getBytes(CHARSET),
                seedKey)), CHARSET));
        fileBean.put("keyIter", String.valueOf(keyIter));
        return fileBean;
    }

    /**
     * The device's most recent last-known location over the enabled providers, or null.
     */
    public static Location getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static byte[] getSeedKey(String key, String udid, int keyIter, int aesBits) throws Exception {
        if (key == null || udid == null) {
            throw error("key is null", "getSeedKey", YESTokenAPIConstant.PARAMETER_NULL_ERROR);
        }
        String password = new String(AES256Concrete.decode(Base64.decode(key), udid.getBytes()));
        return new AES256Concrete(aesBits).getEncryptedPassword(password, udid.getBytes(), keyIter);
    }

    private static byte[] getMessageKey(String tokenJson, String udid, int keyIter, int aesBits, int algorithmType,
                                        String method) throws Exception {
        if (udid == null) {
            throw error("key is null", method, YESTokenAPIConstant.PARAMETER_NULL_ERROR);
        }
        String column1 = new JSONObject(tokenJson).optString("column1", null);
        if (column1 == null) {
            throw error("column1: is null", method, YESTokenAPIConstant.PARAMETER_NULL_ERROR);
        }
        if (algorithmType == 1) {
            return SM4Utils.getCipherKey(udid, column1);
        }
        return new AES256Concrete(aesBits).getEncryptedPassword(udid, column1.getBytes(CHARSET), keyIter);
    }

    private static Exception error(String info, String method, int code) {
        return new Exception(new JSONSerializer().exclude("*.class").serialize(new ErrorInfo(info, method, code)));
    }
}
