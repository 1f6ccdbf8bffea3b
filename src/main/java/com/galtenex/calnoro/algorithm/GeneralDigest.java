package com.galtenex.calnoro.algorithm;

import app.crypto.sm.Digest;

/**
 * Base of the 64-byte-block digests (Sha1Digest): collects input bytes into big-endian 32-bit
 * words for processWord, and pads the last block (0x80, zeros, then the bit length through
 * processLength) in finish.
 */
public abstract class GeneralDigest implements Digest {
    public static final int BYTE_LENGTH = 64;

    private final byte[] wordBuffer = new byte[4];
    private int wordBufferOffset;
    private long byteCount;

    public void update(byte in) {
        wordBuffer[wordBufferOffset++] = in;
        if (wordBufferOffset == wordBuffer.length) {
            processWord(wordBuffer, 0);
            wordBufferOffset = 0;
        }
        byteCount++;
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        for (int i = 0; i < len; i++) {
            update(in[inOff + i]);
        }
    }

    public void finish() {
        long bitLength = byteCount << 3;
        update((byte) 0x80);
        while (wordBufferOffset != 0) {
            update((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }

    @Override
    public void reset() {
        byteCount = 0;
        wordBufferOffset = 0;
        for (int i = 0; i < wordBuffer.length; i++) {
            wordBuffer[i] = 0;
        }
    }

    @Override
    public int getByteLength() {
        return BYTE_LENGTH;
    }

    public abstract void processWord(byte[] in, int inOff);

    public abstract void processLength(long bitLength);

    public abstract void processBlock();
}
