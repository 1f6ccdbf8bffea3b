package app.crypto.sm;

import static org.junit.Assert.assertEquals;

import app.strings.NativeHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.Security;

import cn.wind.smjce.jce.provider.SMProvider;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OtpGenerator.generateOtp, one test a hash path; expected values are RFC vectors or are
 * computed here with BouncyCastle directly.
 */
public class OtpGeneratorTest {
    static final String SHA1_SEED = "3132333435363738393031323334353637383930";
    static final String SHA256_SEED = SHA1_SEED + "313233343536373839303132";
    static final String SM_KEY = "1234567890abcdefabcdef1234567890";
    static final long TIME = 1340783416000L;

    /** SM3 comes from the JCA provider named "SM", which the app registers at start. */
    @BeforeClass
    public static void smProvider() {
        if (Security.getProvider("SM") == null) {
            Security.addProvider(new SMProvider());
        }
    }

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

    @Test
    public void hmacSm3PathTruncatesHmacSm3() throws Exception {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(OtpGenerator.hexToBytes(SM_KEY)));
        byte[] msg = ByteBuffer.allocate(8).putLong(TIME / 30000).array();
        mac.update(msg, 0, 8);
        byte[] h = new byte[32];
        mac.doFinal(h, 0);
        int off = h[31] & 15;
        int bin = ByteBuffer.wrap(h, off, 4).getInt() & 0x7fffffff;
        assertEquals(String.format("%06d", bin % 1000000), OtpGenerator.generateOtp(SM_KEY, TIME, 30, 6, 1));
    }

    @Test
    public void sm3PathSumsTheSm3Words() throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(OtpGenerator.hexToBytes(SM_KEY));
        in.write(ByteBuffer.allocate(12).putLong(TIME / 60000).putInt(0).array());
        in.write(NativeHelper.getString(266).getBytes());
        byte[] data = in.toByteArray();
        if (data.length < 32) {
            data = java.util.Arrays.copyOf(data, 32);
        }
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] h = new byte[32];
        sm3.doFinal(h, 0);
        assertEquals(lastDigits(sumWords(h), 6), OtpGenerator.generateOtp(SM_KEY, TIME, 60, 6, 2));
    }

    @Test
    public void sm4PathSumsTheSm4Words() throws Exception {
        byte[] q = NativeHelper.getString(266).getBytes();
        // A 16-byte key and time||counter||question within one block make a single SM4 round.
        byte[] block = ByteBuffer.allocate(16).putLong(TIME / 60000).putInt(0).put(q).array();
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(OtpGenerator.hexToBytes(SM_KEY)));
        byte[] out = new byte[16];
        sm4.processBlock(block, 0, out, 0);
        assertEquals(lastDigits(sumWords(out), 6), OtpGenerator.generateOtp(SM_KEY, TIME, 60, 6, 3));
    }

    private static int sumWords(byte[] b) {
        int sum = 0;
        for (int i = 0; i < b.length; i += 4) {
            sum += ByteBuffer.wrap(b, i, 4).getInt();
        }
        return sum;
    }

    private static String lastDigits(int word, int len) {
        String s = String.format("%0" + len + "d", word & 0xffffffffL);
        return s.substring(s.length() - len);
    }
}
