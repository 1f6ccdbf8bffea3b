package com.galtenex.calnoro.algorithm;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

public class RSAUtils {
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Decrypts data that the holder of the private key encrypted (RSA, PKCS#1 v1.5), block by
     * block: each block is as long as the key's modulus.
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int blockSize = (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < encryptedData.length; offset += blockSize) {
            int len = Math.min(blockSize, encryptedData.length - offset);
            out.write(cipher.doFinal(encryptedData, offset, len));
        }
        return out.toByteArray();
    }
}
