package app.crypto.block.cipher;

import app.crypto.sm.ByteBox;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher working one 16-byte block at a time (ECB, no padding); the key length picks
 * AES-128, -192 or -256.
 */
public class BlockCipherEngine {
    public static final int BLOCK_SIZE = 16;

    private Cipher cipher;

    public void init(boolean forEncryption, ByteBox key) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.bytes, "AES"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            return cipher.update(in, inOff, BLOCK_SIZE, out, outOff);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
