/*
 * Implements the SHA-1 compression function on top of GeneralDigest. processWord packs four input
 * bytes big-endian into messageSchedule and compresses once 16 words are filled. processLength
 * writes the 64-bit bit length into words 14 and 15, compressing first if they are already in use.
 * doFinal calls finish, writes the five chaining words out as 20 big-endian bytes and resets, so
 * one instance can hash again after each doFinal. The chaining words, wordCount and
 * messageSchedule are mutable instance state shared by these calls, so an instance must not be
 * used by two hashes at once.
 */
package app.crypto.sm;

import com.galtenex.calnoro.algorithm.GeneralDigest;

import app.strings.NativeHelper;
import app.calnoro.util.MiscUtils;

/** SHA-1 Digest */
public class Sha1Digest extends GeneralDigest {
    /**
     * The five 32-bit chaining values. They carry between blocks and form the digest after the
     * last block.
     */
    public int stateA, stateB, stateC, stateD, stateE;
    public int wordCount;
    /**
     * Words 0 to 15 hold the current block, and 16 to 79 are recomputed by each processBlock call.
     */
    public int[] messageSchedule = new int[80];


    public Sha1Digest() {
        reset();
    }
    /**
     * Writes four bytes, most significant first. For example, 0x12345678 becomes 12 34 56 78 at
     * offset to offset+3.
     */
    public final void writeBigEndianInt(int value, byte[] output, int offset) {
        output[offset++] = (byte) (value >>> 24);
        output[offset++] = (byte) (value >>> 16);
        output[offset++] = (byte) (value >>> 8);
        output[offset] = (byte) value;
    }

    /**
     * The caller must provide at least 20 bytes from outOff. The reset afterwards returns the
     * chaining values to their initial constants.
     */
    @Override
    public int doFinal(byte[] output,int outOff) {
        finish();

        writeBigEndianInt(stateA, output, outOff);
        writeBigEndianInt(stateB, output, outOff + 4);
        writeBigEndianInt(stateC, output, outOff + 8);
        writeBigEndianInt(stateD, output, outOff + 12);
        writeBigEndianInt(stateE, output, outOff + 16);

        reset();

        return 20;
    }

    @Override
    public void processBlock() {
        // Message expansion: each word is the XOR of four earlier words rotated left by 1, so
        // words 16 to 79 depend only on words 0 to 15.
        for (int i = 16; i < 80; ++i) {
            int t = messageSchedule[i - 3] ^ messageSchedule[i - 8] ^ messageSchedule[i - 14]
                    ^ messageSchedule[i - 16];
            messageSchedule[i] = t << 1 | t >>> 31;
        }

        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;
        int e = stateE;

        int offset = 0;

        // Steps 0 to 19 use the choose function and the first SHA-1 round constant. Each iteration
        // does five steps, and the rotate by 30 equals a rotate right by 2. After five steps the
        // roles of a to e line up again, so the loop can repeat without shuffling variables.
        for (int j = 0; j < 4; ++j) {
            e = MiscUtils.sumInts((a << 5 | a >>> 27) + choose(b, c, d), messageSchedule[offset++], 0x5a827999, e);
            b = b << 30 | b >>> 2;
            d = MiscUtils.sumInts((e << 5 | e >>> 27) + choose(a, b, c), messageSchedule[offset++], 0x5a827999, d);
            a = a << 30 | a >>> 2;
            c = MiscUtils.sumInts((d << 5 | d >>> 27) + choose(e, a, b), messageSchedule[offset++], 0x5a827999, c);
            e = e << 30 | e >>> 2;
            b = MiscUtils.sumInts((c << 5 | c >>> 27) + choose(d, e, a), messageSchedule[offset++], 0x5a827999, b);
            d = d << 30 | d >>> 2;
            a = MiscUtils.sumInts((b << 5 | b >>> 27) + choose(c, d, e), messageSchedule[offset++], 0x5a827999, a);
            c = c << 30 | c >>> 2;
        }

        // Steps 20 to 39 combine the words with parity (XOR of three) and the second round
        // constant.
        for (int j = 0; j < 4; ++j) {
            e = MiscUtils.sumInts((a << 5 | a >>> 27) + (b ^ c ^ d), messageSchedule[offset++], 0x6ed9eba1, e);
            b = b << 30 | b >>> 2;
            d = MiscUtils.sumInts((e << 5 | e >>> 27) + (a ^ b ^ c), messageSchedule[offset++], 0x6ed9eba1, d);
            a = a << 30 | a >>> 2;
            c = MiscUtils.sumInts((d << 5 | d >>> 27) + (e ^ a ^ b), messageSchedule[offset++], 0x6ed9eba1, c);
            e = e << 30 | e >>> 2;
            b = MiscUtils.sumInts((c << 5 | c >>> 27) + (d ^ e ^ a), messageSchedule[offset++], 0x6ed9eba1, b);
            d = d << 30 | d >>> 2;
            a = MiscUtils.sumInts((b << 5 | b >>> 27) + (c ^ d ^ e), messageSchedule[offset++], 0x6ed9eba1, a);
            c = c << 30 | c >>> 2;
        }

       // Steps 40 to 59 use majority and the third round constant, written with named temporaries.
       // sumA, sumB and sumC are the new e, d and c. The new b and a are written directly.
       for (int j = 0; j < 4; ++j) {
			int temp1 = majority(b, c, d) + ((a << 5) | (a >>> 27));
			int sumA = MiscUtils.sumInts(temp1, messageSchedule[offset++], 0x8f1bbcdc, e);

			int bLeftRotate2 = (b << 30) | (b >>> 2);
    	    int temp2 = majority(a, bLeftRotate2, c) + ((sumA << 5) | (sumA >>> 27));
    	    int sumB = MiscUtils.sumInts(temp2, messageSchedule[offset++], 0x8f1bbcdc, d);

    	    int aLeftRotate2 = (a << 30) | (a >>> 2);
    	    int temp3 = majority(sumA, aLeftRotate2, bLeftRotate2) + ((sumB << 5) | (sumB >>> 27));
    	    int sumC = MiscUtils.sumInts(temp3, messageSchedule[offset++], 0x8f1bbcdc, c);

    	    int sumALeftRotate2 = (sumA << 30) | (sumA >>> 2);
    	    int temp4 = majority(sumB, sumALeftRotate2, aLeftRotate2) + ((sumC << 5) | (sumC >>> 27));
    	    b = MiscUtils.sumInts(temp4, messageSchedule[offset++], 0x8f1bbcdc, bLeftRotate2);

    	    int sumBLeftRotate2 = (sumB << 30) | (sumB >>> 2);
    	    int a2 = majority(sumC, sumBLeftRotate2, sumALeftRotate2) + ((b << 5) | (b >>> 27));
    	    a = MiscUtils.sumInts(a2, messageSchedule[offset++], 0x8f1bbcdc, aLeftRotate2);

    	    int sumCLeftRotate2 = (sumC << 30) | (sumC >>> 2);
    	    // Storing the rotated values ends the iteration in the same variable roles as the
    	    // other three loops.
    	    c = sumCLeftRotate2;
    	    d = sumBLeftRotate2;
    	    e = sumALeftRotate2;
		}

        // Steps 60 to 79 use parity again with the fourth round constant.
        for (int j = 0; j < 4; ++j) {
            e = MiscUtils.sumInts((a << 5 | a >>> 27) + (b ^ c ^ d), messageSchedule[offset++], 0xca62c1d6, e);
            b = b << 30 | b >>> 2;
            d = MiscUtils.sumInts((e << 5 | e >>> 27) + (a ^ b ^ c), messageSchedule[offset++], 0xca62c1d6, d);
            a = a << 30 | a >>> 2;
            c = MiscUtils.sumInts((d << 5 | d >>> 27) + (e ^ a ^ b), messageSchedule[offset++], 0xca62c1d6, c);
            e = e << 30 | e >>> 2;
            b = MiscUtils.sumInts((c << 5 | c >>> 27) + (d ^ e ^ a), messageSchedule[offset++], 0xca62c1d6, b);
            d = d << 30 | d >>> 2;
            a = MiscUtils.sumInts((b << 5 | b >>> 27) + (c ^ d ^ e), messageSchedule[offset++], 0xca62c1d6, a);
            c = c << 30 | c >>> 2;
        }

        // The block result is added into the chaining values, and int overflow gives the required
        // modulo 2^32 sum.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        stateE += e;

        // Only words 0 to 15 need clearing, because processWord and processLength write them and
        // words 16 to 79 are recomputed.
        wordCount = 0;
        for (int i = 0; i < 16; ++i) {
            messageSchedule[i] = 0;
        }
    }

    /**
     * With more than 14 words filled, there is no room for the two length words, so the block is
     * compressed first. For example, wordCount 15 forces a compression, and words 14 and 15 are
     * then written into an empty block.
     */
    @Override
    public void processLength(long bitLength) {
        if (wordCount > 14) {
            processBlock();
        }
        messageSchedule[14] = (int) (bitLength >>> 32);
        messageSchedule[15] = (int) ((bitLength) & (-1L));
    }

    @Override
    public void processWord(byte[] in, int inOff) {
        // The first byte needs no 0xff mask, because the shift by 24 pushes its sign-extended bits
        // out of the int.
        messageSchedule[wordCount] = in[inOff] << 24 | (in[inOff + 1] & 0xff) << 16
                | (in[inOff + 2] & 0xff) << 8 | (in[inOff + 3] & 0xff);

        if (++wordCount == 16) {
            processBlock();
        }
    }

    /**
     * Clears all 80 words, not just the first 16, as well as wordCount and the base class's
     * buffered state.
     */
    @Override
    public void reset() {
        super.reset();

        /* SHA1 initial values */
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        stateE = 0xc3d2e1f0;

        wordCount = 0;
        for (int i = 0; i < messageSchedule.length; ++i) {
            messageSchedule[i] = 0;
        }
    }

    /**
     * Same result as (x & y) | (~x & z): each bit comes from y where x is 1 and from z where x is
     * 0.
     */
    public final int choose(int x, int y, int z) {
        return z ^ (x & (y ^ z));
    }

    /**
     * Each result bit is 1 when at least two of the three input bits are 1.
     */
    public final int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    @Override
    public String getAlgorithmName() {
        return NativeHelper.getString(329);
    }

    /**
     * 20 bytes, matching the five 4-byte words written by doFinal.
     */
    @Override
    public int getDigestSize() {
        return 20;
    }
}
