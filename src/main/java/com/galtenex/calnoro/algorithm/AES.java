/*
 * Reads a stream whose first 16 bytes are a key and whose remainder is ciphertext, then decrypts
 * the remainder one 16-byte block at a time with a BlockCipherEngine set up for decryption, and
 * returns the plaintext.
 */
package com.galtenex.calnoro.algorithm;

import app.crypto.block.cipher.BlockCipherEngine;
import app.crypto.sm.ByteBox;

import java.io.IOException;
import java.io.InputStream;

public class AES {
    public static byte[] decode(InputStream inStream)
            throws NegativeArraySizeException, IOException {
        byte[] key = new byte[16];
        byte[] input;
        byte[] output;
        BlockCipherEngine cipher;
        try {
            // The payload size is available() minus the 16 key bytes. A stream with fewer than 16
            // available bytes gives a negative length, and the array allocation below then throws
            // NegativeArraySizeException.
            int inputLength = inStream.available() - 16;
            input = new byte[inputLength];
            output = new byte[inputLength];
            inStream.read(key, 0, 16);
            inStream.read(input, 0, inputLength);
            cipher = new BlockCipherEngine();
            cipher.init(false, new ByteBox(key));
            // Each pass decrypts one 16-byte block into the same offset of output. For example, a
            // 48-byte payload is handled at offsets 0, 16 and 32.
            for (int i = 0; i < inputLength; i += 16) {
                cipher.processBlock(input, i, output, i);
            }
        } catch (NegativeArraySizeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return output;
    }

}
