/*
 * Encrypts and decrypts byte arrays with the SM4 block cipher, processing each 16-byte block on
 * its own with the same key, and derives that key from two strings. The encrypt method pads the
 * input to a whole number of blocks. The decrypt method removes that padding by reading the last
 * plaintext byte, so data only round-trips when both calls use the same key. getCipherKey
 * SM3-hashes two strings into a 16-byte key that either cipher method can take. Failures inside
 * the cipher methods are rethrown as unchecked RuntimeException.
 */
package com.galtenex.calnoro.algorithm;

import app.calnoro.util.MiscUtils;

import cn.wind.smjce.crypto.BlockCipher;
import cn.wind.smjce.crypto.engines.SM4Engine;
import cn.wind.smjce.crypto.params.KeyParameter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import app.strings.NativeHelper;

public class SM4Utils {
    public static final String KEY_ALGORITHM = "SM4";

    /**
     * 功能：解密  <br>
     * @param key
     * @param data
     */
    public static byte[] decryptSm4EcbNoPadding(byte[] key, byte[] data) {
        try {
            // A new engine is built on every call, so calls and threads share no cipher state.
            BlockCipher block = new SM4Engine();
            KeyParameter keyParam = new KeyParameter(key);
            block.init(false, keyParam);
            int blockSize = block.getBlockSize();
            int length = data.length;
            byte[] out = new byte[length];

            // Each block is decrypted independently at offset i, and the loop assumes data.length
            // is a multiple of the block size.
            for(int i = 0; i < data.length; i += blockSize) {
                block.processBlock(data, i, out, i);
            }

            // Drops as many trailing bytes as the last decrypted byte says, which is the count
            // written by the encrypt padding: a 32-byte result ending in 12 gives back 20 bytes.
            // Empty data makes out[-1] throw ArrayIndexOutOfBoundsException, which the first catch
            // handles.
            byte[] tmpOut = Arrays.copyOf(out, length - out[length - 1]);
            return tmpOut;
        } catch (ArrayIndexOutOfBoundsException arrayOutExcept) {
            // A key shorter than 16 bytes gets its own message; any other index failure keeps the
            // original exception as the cause.
            if(key.length < 16) {
                throw new RuntimeException("Exception in encryptSm4EcbNoPadding, msg= key's length is less than 16.");
            } else {
                throw new RuntimeException(MiscUtils.newBuilder("Exception in encryptSm4EcbNoPadding, msg=").append(arrayOutExcept.getMessage()).toString(), arrayOutExcept);
            }
        } catch (Exception except) {
            throw new RuntimeException(MiscUtils.newBuilder(NativeHelper.getString(2604)).append(except.getMessage()).toString(), except);
        }
    }

    /**
     * 功能：SM4加密<br>
     * @param key 密钥
     * @param input 输入数据
     */
    public static byte[] encryptSm4EcbNoPadding(byte[] key, byte[] input) {
        try {
            BlockCipher block = new SM4Engine();
            KeyParameter keyParam = new KeyParameter(key);
            block.init(true, keyParam);
            int blockSize = block.getBlockSize();
            //填充：每个补位字节的值为补位长度
            int remainder = input.length % blockSize;
            // This always adds 1 to 16 bytes: a 20-byte input grows to 32 with twelve bytes of
            // value 12, and a 32-byte input grows to 48 with sixteen bytes of value 16. That way
            // the last byte always holds a pad count.
            byte[] padded = Arrays.copyOf(input, input.length + blockSize - remainder );
            for(int i = input.length; i < padded.length; i++) {
                padded[i] = (byte) (blockSize - remainder);
            }
            byte[] out = new byte[padded.length];

            for(int i = 0; i < padded.length; i += blockSize) {
                block.processBlock(padded, i, out, i);
            }

            return out;
        } catch (ArrayIndexOutOfBoundsException arrayOutExcept) {
            if(key.length < 16) {
                throw new RuntimeException("Exception in encryptSm4EcbNoPadding, msg= key's length is less than 16.");
            } else {
                throw new RuntimeException(MiscUtils.newBuilder("Exception in encryptSm4EcbNoPadding, msg=").append(arrayOutExcept.getMessage()).toString(), arrayOutExcept);
            }
        } catch (Exception except) {
            throw new RuntimeException(MiscUtils.newBuilder("Exception in encryptSm4EcbNoPadding, msg=").append(except.getMessage()).toString(), except);
        }
    }

    /**
     * 功能：通过SECStr和AppSN来获取用于SM4加密的密钥 <br>
     * @param SECStr
     * @param AppSN
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @return byte[] 返回类型 <br>
     */
    public static byte[] getCipherKey(String SECStr, String AppSN) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException {
        // A security provider must be registered under the name "SM", or getInstance throws
        // NoSuchProviderException.
        MessageDigest digest = MessageDigest.getInstance("SM3", "SM");
        // A null part is skipped, so it hashes the same as an empty string, and the two parts are
        // hashed back to back with no separator.
        if(SECStr != null) {
            digest.update(SECStr.getBytes("utf-8"));
        }

        if(AppSN != null) {
            digest.update(AppSN.getBytes("utf-8"));
        }

        byte[] keyBytes = digest.digest();
        // Keeps bytes 3 through 18 of the 32-byte SM3 digest, which gives the 16-byte key that SM4
        // takes.
        keyBytes = Arrays.copyOfRange(keyBytes, 3, 19);
        return keyBytes;
    }
}
