package app.crypto.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.wind.smjce.jce.provider.SMProvider;
import com.galtenex.calnoro.algorithm.SM4Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;

/**
 * OtpGenerator.generateOtp against published vectors (RFC 4226, RFC 6238), and the SM4 OTP's
 * rounds.
 */
public class OtpGeneratorTest {
    static final String SHA1_SEED = "3132333435363738393031323334353637383930";
    static final String SHA256_SEED = SHA1_SEED + "313233343536373839303132";

    @Test
    public void hmacPathsGiveRfcValues() throws Exception {
        // RFC 4226 appendix D: counters 0..9 (one-second steps), HMAC-SHA1, 6 digits.
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583",
                "399871", "520489"};
        for (int c = 0; c < hotp.length; c++) {
            assertEquals(hotp[c], OtpGenerator.generateOtp(SHA1_SEED, c * 1000L, 1, 6, 0));
        }
        // RFC 6238 appendix B, 8 digits: type 0 is HMAC-SHA1, type 4 HMAC-SHA256.
        assertEquals("94287082", OtpGenerator.generateOtp(SHA1_SEED, 59000L, 30, 8, 0));
        assertEquals("07081804", OtpGenerator.generateOtp(SHA1_SEED, 1111111109000L, 30, 8, 0));
        assertEquals("46119246", OtpGenerator.generateOtp(SHA256_SEED, 59000L, 30, 8, 4));
        assertEquals("91819424", OtpGenerator.generateOtp(SHA256_SEED, 1234567890000L, 30, 8, 4));
    }

    /**
     * With data longer than one block, each SM4 round's output is added, as a 128-bit number, to
     * the next key block and the next data block, which key and feed the following round. The
     * all-ones key carries through every byte.
     */
    @Test
    public void sm4RoundsAddTheOutputToTheNextBlocks() {
        byte[] k = new byte[16];
        Arrays.fill(k, (byte) 0xff);
        byte[] data = new byte[32]; // T = 1, C = 0, Q = "ABCDEFGH", zero-padded
        data[7] = 1;
        System.arraycopy("ABCDEFGH".getBytes(), 0, data, 12, 8);
        byte[] first = Arrays.copyOf(SM4Utils.encryptSm4EcbNoPadding(k, Arrays.copyOf(data, 16)), 16);
        byte[] last = SM4Utils.encryptSm4EcbNoPadding(add128(first, k),
                add128(first, Arrays.copyOfRange(data, 16, 32)));
        int sum = 0;
        for (int i = 0; i < 16; i += 4) {
            sum += ByteBuffer.wrap(last, i, 4).getInt();
        }
        assertEquals(String.format("%06d", (sum & 0xffffffffL) % 1000000),
                SmCrypto.sm4Encrypt(k, 1L, 0, "ABCDEFGH", 6));
    }

    /** The SM OTPs print their inputs' sizes, not the digest, the round output or the password. */
    @Test
    public void smOtpsKeepTheirSecretsOutOfTheOutput() throws Exception {
        if (Security.getProvider("SM") == null) {
            Security.addProvider(new SMProvider());
        }
        byte[] k = new byte[16];
        Arrays.fill(k, (byte) 0x5a);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        String sm4, sm3;
        try {
            sm4 = SmCrypto.sm4Encrypt(k, 7L, 0, "ABCDEFGH", 6);
            sm3 = SmCrypto.sm3Hash(k, 7L, 0, "ABCDEFGH", 6);
        } finally {
            System.setOut(out);
        }
        byte[] block = new byte[16];
        block[7] = 7;
        System.arraycopy("ABCDEFGH".getBytes(), 0, block, 12, 4);
        String log = printed.toString();
        assertFalse(log.contains(sm4));
        assertFalse(log.contains(sm3));
        assertFalse(log.contains(SmCrypto.toHex(SM4Utils.encryptSm4EcbNoPadding(k, block))));
    }

    private static byte[] add128(byte[] a, byte[] b) {
        byte[] sum = new BigInteger(1, a).add(new BigInteger(1, b)).toByteArray();
        byte[] low = new byte[16];
        int n = Math.min(16, sum.length);
        System.arraycopy(sum, sum.length - n, low, 16 - n, n);
        return low;
    }
}
