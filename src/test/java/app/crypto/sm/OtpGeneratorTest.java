package app.crypto.sm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * OtpGenerator.generateOtp against published vectors (RFC 4226, RFC 6238).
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
}
