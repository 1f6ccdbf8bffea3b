package app.crypto.sm;

/**
 * HMAC (RFC 2104) over a Digest. After init, feed the message to {@code digest} and read the
 * {@code macSize}-byte MAC with doFinal, which leaves the engine ready for the next message
 * under the same key.
 */
public class HmacEngine {
    public static final byte IPAD = (byte) 0x36;
    public static final byte OPAD = (byte) 0x5c;

    public Digest digest;
    public int macSize;
    private int blockLength;
    private byte[] inputPad;
    private byte[] outputPad;

    public HmacEngine(Digest digest) {
        this.digest = digest;
        this.macSize = digest.getDigestSize();
        this.blockLength = digest.getByteLength();
    }

    public void init(ByteBox key) {
        digest.reset();
        byte[] keyBytes = key.bytes;
        if (keyBytes.length > blockLength) {
            digest.update(keyBytes, 0, keyBytes.length);
            keyBytes = new byte[macSize];
            digest.doFinal(keyBytes, 0);
        }
        inputPad = new byte[blockLength];
        outputPad = new byte[blockLength];
        System.arraycopy(keyBytes, 0, inputPad, 0, keyBytes.length);
        System.arraycopy(keyBytes, 0, outputPad, 0, keyBytes.length);
        for (int i = 0; i < blockLength; i++) {
            inputPad[i] ^= IPAD;
            outputPad[i] ^= OPAD;
        }
        digest.update(inputPad, 0, blockLength);
    }

    public int doFinal(byte[] out, int outOff) {
        byte[] inner = new byte[macSize];
        digest.doFinal(inner, 0);
        digest.update(outputPad, 0, blockLength);
        digest.update(inner, 0, macSize);
        int len = digest.doFinal(out, outOff);
        digest.update(inputPad, 0, blockLength);
        return len;
    }
}
