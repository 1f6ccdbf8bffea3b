/*
 * Computes time-based one-time passwords from a hex-encoded secret. generateOtp turns a
 * millisecond timestamp into a step counter and picks a path by hashAlgorithm. Codes 2 and 3 pass
 * the key, the counter and a string from NativeHelper to SmCrypto. Every other code encodes the
 * counter as 8 big-endian bytes and computes an HMAC with SM3, the alternate digest or SHA-1. It
 * then applies dynamic truncation and returns a zero-padded decimal string. hexToBytes decodes the
 * secret for each path, and the HMAC helpers share no state between calls.
 */
package app.crypto.sm;

import cn.wind.smjce.crypto.digests.SM3Digest;
import cn.wind.smjce.crypto.macs.HMac;
import cn.wind.smjce.crypto.params.KeyParameter;

import com.galtenex.calnoro.algorithm.BigInteger;

import app.strings.NativeHelper;
import app.calnoro.util.MiscUtils;

public class OtpGenerator {
	
	/**
	 * Indexed by otpLength, so only lengths 0 to 8 have a modulus. For example, otpLength 6
	 * selects 1000000 and keeps the low six decimal digits.
	 */
	public static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
	
	/**
	 * HMAC-SM3 over all of data. doFinal returns the number of bytes it wrote, and copyRange trims
	 * the result to that count; a count of 0 makes copyRange return null.
	 */
	public static byte[] hmacSm3(byte[] key, byte[] data) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] result = new byte[mac.getMacSize()];
		return ByteUtils.copyRange(result, 0, mac.doFinal(result, 0));
	}

	/**
	 * Feeds data straight into the engine's inner digest and then reads a MAC of the engine's
	 * macSize bytes. Each call builds a fresh engine, so no digest state carries between calls.
	 */
	public static byte[] hmacSha1(byte[] key, byte[] data) throws Exception {

		try {
			HmacEngine mac = new HmacEngine(new Sha1Digest());
			mac.init(new ByteBox(key));
			mac.digest.update(data, 0, data.length);
			byte[] result = new byte[mac.macSize];
			mac.doFinal(result, 0);
			return result;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Same steps as hmacSha1, but the engine wraps AlternateDigest instead of Sha1Digest.
	 */
	public static byte[] hmacWithAlternateDigest(byte[] key, byte[] data) throws Exception {

		try {
			HmacEngine mac = new HmacEngine(new AlternateDigest());
			mac.init(new ByteBox(key));
			mac.digest.update(data, 0, data.length);
			byte[] result = new byte[mac.macSize];
			mac.doFinal(result, 0);
			return result;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * unixTimeStamp is in milliseconds and timeStep in seconds. hashAlgorithm 1 uses HMAC-SM3 and
	 * 4 uses the alternate digest. Codes 2 and 3 go to SmCrypto, and any other value falls back to
	 * HMAC-SHA1.
	 */
	public static String generateOtp(String hexes, long unixTimeStamp, int timeStep, int otpLength, int hashAlgorithm) throws Exception {

		String extraParam = NativeHelper.getString(266);

		if (hashAlgorithm == 2) {
			// For example, 1700000000000 ms with a 30 s step gives 1700000000000 / 30000 =
			// 56666666.
			long otpTime = unixTimeStamp/(timeStep * 1000);
			System.out.println("\n *********otpTime:" + otpTime + " time:  " + unixTimeStamp + " X: " + timeStep + "\n");
			
			byte[] secretKeyInBytes = hexToBytes(hexes);
			return SmCrypto.sm3Hash(secretKeyInBytes, otpTime, (Integer) 0, extraParam, otpLength);

		} else if (hashAlgorithm == 3) {
			long otpTime = unixTimeStamp/(timeStep * 1000);
			System.out.println("\n *********otpTime:" + otpTime + " time:  " + unixTimeStamp + " X: " + timeStep + "\n");
			byte[] secretKeyInBytes = hexToBytes(hexes);
			return SmCrypto.sm4Encrypt(secretKeyInBytes, otpTime, (Integer) 0, extraParam, otpLength);
		}

        // The same counter as above, computed with BigInteger so it can be printed in hex. For
        // example, 56666666 becomes "360AA2A" and is left-padded with zeros to the 16 digits
        // "000000000360AA2A".
        BigInteger counter = (new BigInteger("0" + unixTimeStamp)).divide(new BigInteger(String.valueOf(timeStep * 1000)));

        String padded;
        for (padded = counter.toString(16).toUpperCase(); padded.length() < 16; padded = MiscUtils.concat("0", padded)) {
        }

        byte[] counterBytes = new byte[8];
        int trimmedLength;
        int idx;
        if (padded.length() > 0) {
            BigInteger counterValue = new BigInteger(padded, 16);
            byte[] rawBytes = counterValue.toByteArray();
            // A 9-byte array has its first byte skipped and the remaining 8 copied in place. A
            // shorter array is right-aligned, so counterBytes always holds exactly 8 bytes with
            // zeros on the left.
            if (rawBytes.length == 9) {
                for (idx = 0; idx < 8; ++idx) {
                    if (idx < rawBytes.length) {
                        int target = idx + 8 - rawBytes.length;
                        int source = idx + 1;
                        counterBytes[target] = rawBytes[source];
                    }
                }
            } else {
                for (idx = 0; idx < 8; ++idx) {
                    if (idx < rawBytes.length) {
                        counterBytes[idx + 8 - rawBytes.length] = rawBytes[idx];
                    }
                }
            }
        }

        byte[] keyBytes = hexToBytes(hexes);
		byte[] buffer;
        // If the decoded key starts with a zero byte, that byte is removed before the HMAC. Only
        // one byte is dropped, even when several leading bytes are zero.
        if (keyBytes[0] == 0) {
            // drop the leading zero byte of the key
            trimmedLength = keyBytes.length - 1;
            buffer = new byte[trimmedLength];

            for (idx = 0; idx < trimmedLength; ++idx) {
                buffer[idx] = keyBytes[idx + 1];
            }

            if (hashAlgorithm == 1) {
                buffer = hmacSm3(buffer, counterBytes);
            } else if (hashAlgorithm == 4) {
				buffer = hmacWithAlternateDigest(buffer, counterBytes);
			} else {
                buffer = hmacSha1(buffer, counterBytes);
            }
        } else {
            if (hashAlgorithm == 1) {
                buffer = hmacSm3(keyBytes, counterBytes);
            } else if (hashAlgorithm == 4) {
				buffer = hmacWithAlternateDigest(keyBytes, counterBytes);
			} else {
                buffer = hmacSha1(keyBytes, counterBytes);
            }
        }

		// dynamic truncation
		int truncOffset = buffer[buffer.length - 1] & 15;
		// The low 4 bits of the last MAC byte choose a start offset from 0 to 15. Four bytes from
		// there form a 31-bit value, because masking the top byte with 127 clears the sign bit.
		// For example, a last byte 0x5A gives offset 10, so bytes 10 to 13 are used.
		int binary = (buffer[truncOffset] & 127) << 24 | (buffer[truncOffset + 1] & 255) << 16 | (buffer[truncOffset + 2] & 255) << 8 | buffer[truncOffset + 3] & 255;
		int otpValue = binary % powersOfTen[otpLength];

		// Restores leading zeros lost by the conversion. For example, a value of 42 with otpLength
		// 6 becomes "000042".
		for (padded = Integer.toString(otpValue); padded.length() < otpLength; padded = MiscUtils.concat("0", padded)) {
		}

		return padded;
	}

	/**
	 * Each pair of characters becomes one byte, high nibble first, after lowercasing, so "0A" and
	 * "0a" both give 10. With an odd length, the last character is ignored because the length is
	 * halved with integer division.
	 */
	public static byte[] hexToBytes(String hexData) {
        hexData = hexData.toLowerCase();
        byte[] byteOut = new byte[hexData.length() / 2];
        char[] hexChars = hexData.toCharArray();

        for (int i = 0; i < byteOut.length; i++) {
            byteOut[i] = (byte) (
                    ((byte) ("0123456789abcdef".indexOf(hexChars[(i * 2)])) << 4) |
                        ((byte) ("0123456789abcdef".indexOf(hexChars[(i * 2) + 1])))
            );
        }

        return byteOut;
    }
}
