/*
 * Provides password-based key derivation and symmetric encrypt/decrypt helpers that wrap
 * javax.crypto, with Base64 used for text transport. The derived key size is kept in the static
 * ASE_BIT field. The no-arg constructor loads settings.properties from the working directory,
 * falling back to the classpath, and overrides ASE_BIT when the property is present. aesEncrypt
 * runs encode and then Base64-encodes the result; aesDecrypt reverses this through base64Decode
 * and decode. Because ASE_BIT is static, constructing an instance or calling setAseBit changes the
 * key size for every caller in the process.
 */
package com.galtenex.calnoro.algorithm;

import com.galtenex.calnoro.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.strings.NativeHelper;

public class AES256Concrete {
    public static final String AES = "AES";
    public static final String SHA1PRNG = "SHA1PRNG";
    public static int ASE_BIT = 256 ;
    public Properties setting = null;
    public static String FILE_NAME = "settings.properties";

    public AES256Concrete() {
        setting = new Properties();
        try {
            boolean isExist = new File(FILE_NAME).exists();
            // This property key is looked up in the loaded settings. Its value must parse as an
            // integer, otherwise parseInt throws NumberFormatException, which neither catch clause
            // below handles.
            String aes_bit = NativeHelper.getString(283);
            if (isExist) {
                try (FileInputStream fis = new FileInputStream(new File(FILE_NAME))) {
                    setting.load(fis);
                }
                if (setting.get(aes_bit) != null) {
                    ASE_BIT = Integer.parseInt((String) setting.get(aes_bit));
                }
                // A file on disk takes precedence: once it exists, the classpath copy is never
                // read, even if the file lacks the property.
                return;
            }

            InputStream in = AES256Concrete.class.getClassLoader().getResourceAsStream(FILE_NAME);
            if (in != null) {
                try {
                    setting.load(in);
                } finally {
                    in.close();
                }
                if (setting.get(aes_bit) != null) {
                    ASE_BIT = Integer.parseInt((String) setting.get(aes_bit));
                }
                return;
            }

            // When neither source exists, a fresh Properties object records the current key size
            // under the same property key.
            setting = new Properties();
            setting.put(aes_bit, ASE_BIT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared key size without reading any settings, so setting stays null for instances
     * built this way.
     */
    public AES256Concrete(int ase_bit) {
        ASE_BIT = ase_bit;
    }

    public byte[] getEncryptedPassword(String password, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with SHA-1 as the hashing algorithm
        String algorithm = "PBKDF2WithHmacSHA1";

        return this.getEncryptedPassword(password, salt, algorithm,
                iterations);
    }

    /**
     * PBEKeySpec takes ASE_BIT as its key length in bits. With the default 256, the encoded secret
     * returned by the factory is 32 bytes.
     */
    public byte[] getEncryptedPassword(String password, byte[] salt,
                                        String algorithm, int iterations) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
                iterations, ASE_BIT);
        SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);
        return f.generateSecret(spec).getEncoded();
    }

    public static String aesEncrypt(byte[] content, byte[] key)
            throws IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        return base64Encode(encode(content, key));
    }

    /**
     * The decrypted bytes are turned back into text with the platform default charset.
     */
    public static String aesDecrypt(String base64Str, byte[] key) throws Exception {
        byte[] encryptedResult = base64Decode(base64Str);
        byte[] result = decode(encryptedResult, key);
        return new String(result);
    }

    public static byte[] base64Decode(String base64String) {
        // Input that StringUtils.isEmpty accepts returns null. Through aesDecrypt, that null then
        // reaches decode, where requireNonNull throws NullPointerException.
        if (StringUtils.isEmpty(base64String)) {
            return null;
        }
        return Base64.decode(base64String);
    }

    public static String base64Encode(byte[] code) {
        return new String(Base64.encode(code));
    }

    public static byte[] decode(byte[] encryptedResult, byte[] key)
            throws Exception {
        Objects.requireNonNull(encryptedResult);
        Cipher cipher;
        try {
            // The bare "AES" transformation leaves mode and padding to the provider's defaults, so
            // encode and decode must run with the same defaults to round-trip.
            cipher = Cipher.getInstance(AES);
            // The key bytes are used as given, so they must be 16, 24 or 32 bytes long. One
            // example is the 32-byte output of getEncryptedPassword when ASE_BIT is 256.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES));
            return cipher.doFinal(encryptedResult);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static byte[] encode(byte[] content, byte[] key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        byte[] ivBuf = new byte[0];
        if (null != content) {
            int ivLen = content.length;
        }
        /** 获取秘钥生成器 */
         KeyGenerator kg = KeyGenerator.getInstance(AES);
         kg.init(ASE_BIT);

        Cipher cipher = Cipher.getInstance(AES);
        /** 用密钥初始化Cipher */
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES));
        /** 执行加密操作 */
        byte[] endataBuf = cipher.doFinal(content);
        // ivBuf is empty, so the result is exactly as long as the ciphertext, and the two copies
        // below place the ciphertext starting at offset 0.
        byte[] resultBuf = new byte[ivBuf.length + endataBuf.length];

        /** 复制iv */
        System.arraycopy(ivBuf, 0, resultBuf, 0, ivBuf.length);
        /** 复制密文 */
        System.arraycopy(endataBuf, 0, resultBuf, ivBuf.length,
                endataBuf.length);

        return resultBuf;
    }

    /**
     * Affects later getEncryptedPassword calls on every instance, because ASE_BIT is static.
     */
    public static void setAseBit(int ase_bit) {
        ASE_BIT = ase_bit;
    }
}
