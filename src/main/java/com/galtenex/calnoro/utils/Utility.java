package com.galtenex.calnoro.utils;

import app.calnoro.util.MiscUtils;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.OCRA;
import com.galtenex.calnoro.algorithm.RSAUtils;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.bean.CardInfoTC;
import com.galtenex.calnoro.bean.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import app.strings.NativeHelper;

/**
 * calnoro helper class
 * 
 */
public class Utility {
	public static final String CHARSET_STR = "UTF-8";

	public static final SimpleDateFormat TIME_SECODE = new SimpleDateFormat(NativeHelper.decode(183));

	public static final SimpleDateFormat TIME_DAY = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Cached result of getRootAuth. -1 means not yet checked, so the su scan runs at most once per
	 * process.
	 */
	public static final int kSystemRootStateUnknow = -1;
	public static final int kSystemRootStateDisable = 0;
	public static final int kSystemRootStateEnable = 1;
	public static int systemRootState = kSystemRootStateUnknow;

	public static String SECRET_ID = "";

	/**
	 * Modify OCRA seed
	 * 
	 * @param cardInfo
	 * @param ocraSuite
	 * @param ocraseed
	 * @param ocrasn
	 * @param totpsn
	 */
	public static void setCardInfo(CardInfo cardInfo, CharSequence ocraSuite, CharSequence ocraseed, CharSequence ocrasn, CharSequence totpsn) {
		// A null argument leaves the matching field unchanged, so callers can update only some
		// fields.
		if (ocraSuite != null) {
			cardInfo.setOcrasuite(ocraSuite.toString());
		}
		if (ocraseed != null) {
			cardInfo.setOcraseed(ocraseed.toString());
		}
		if (ocrasn != null) {
			cardInfo.setOcrasn(ocrasn.toString());
		}
		if (totpsn != null) {
			cardInfo.setTotpsn(totpsn.toString());
		}
	}

	/**
	 * Modify extra card data
	 * 
	 * @param tc
	 * @param traurl
	 * @param traInfo
	 * @param tempsessionid
	 * @param traotp
	 */
	public static void setCardInfoTC(CardInfoTC tc, CharSequence traurl, CharSequence traInfo, CharSequence tempsessionid, CharSequence traotp) {
		// Nulls for the OCRA fields mean only the transaction fields change.
		setCardInfo(tc, null, null, null, null, traurl, traInfo, tempsessionid, traotp);
	}

	/**
	 * Modify OCRA seed and extra card data
	 * 
	 * @param tc
	 * @param ocraSuite
	 * @param ocraseed
	 * @param ocrasn
	 * @param totpsn
	 * @param traurl
	 * @param traInfo
	 * @param tempsessionid
	 * @param traotp
	 */
	public static void setCardInfo(CardInfoTC tc, CharSequence ocraSuite, CharSequence ocraseed, CharSequence ocrasn, CharSequence totpsn, CharSequence traurl, CharSequence traInfo, CharSequence tempsessionid, CharSequence traotp) {
		// OCRA fields are applied first, then the transaction fields; each one is skipped when
		// null.
		setCardInfo(tc, ocraSuite, ocraseed, ocrasn, totpsn);
		if (traurl != null) {
			tc.setTraurl(traurl.toString());
		}
		if (traInfo != null) {
			tc.setTrainfo(traInfo.toString());
		}

		if (tempsessionid != null) {
			tc.setTempsessionid(tempsessionid.toString());
		}

		if (traotp != null) {
			tc.setTraotp(traotp.toString());
		}
	}

	/**
	 * Generate an OTP from the challenge
	 * 
	 * @param cardInfo
	 * @param timeValue
	 * @param Challenge
	 * @param otpLength
	 * @return
	 */
	public static String generateOtp(CardInfo cardInfo, BigInteger timeValue, String Challenge, int otpLength) {
		String responseValue = "";
		// The suite decides the question format. QN takes a decimal challenge sent as hex, e.g.
		// "255" becomes "ff". QA hex-encodes the challenge text. Any other suite returns an empty
		// string.
		if (cardInfo.getOcrasuite().contains("QN")) {
			String question = "";
			if (!StringUtils.isEmpty(Challenge)) {
				// A non-numeric challenge throws NumberFormatException. An empty challenge leaves
				// the question empty.
				long cha = Long.parseLong(Challenge);
				question = Long.toHexString(cha);
			}
			// The time counter is passed as upper-case hex, e.g. 26 becomes "1A".
			responseValue = OCRA.generateOCRA(cardInfo.getOcrasuite(), cardInfo.getOcraseed(), "", question, "", "", timeValue.toString(16).toUpperCase(), otpLength);
		} else if (cardInfo.getOcrasuite().contains("QA")) {
			responseValue = OCRA.generateOCRA(cardInfo.getOcrasuite(), cardInfo.getOcraseed(), "", StringUtility.str2HexStr(Challenge), "", "", timeValue.toString(16).toUpperCase(), otpLength);
		}
		return responseValue;
	}

	/**
	 * Generate an OTP from the challenge, or for "QA" suites from the joined
	 * transaction fields
	 * 
	 * @param cardInfo
	 * @param timeValue
	 * @param Challenge
	 * @param otpLength
	 * @return
	 */
	public static String generateOtp(CardInfo cardInfo, BigInteger timeValue, String Challenge, String basicInfo, String amount, String bindInfo, int otpLength) {
		String responseValue = "";
		if (cardInfo.getOcrasuite().contains("QN")) {
			String question = "";
			if (!StringUtils.isEmpty(Challenge)) {
				long cha = Long.parseLong(Challenge);
				question = Long.toHexString(cha);
			}
			responseValue = OCRA.generateOCRA(cardInfo.getOcrasuite(), cardInfo.getOcraseed(), "", question, "", "", timeValue.toString(16).toUpperCase(), otpLength);
		} else if (cardInfo.getOcrasuite().contains("QA")) {
			// For QA suites the Challenge argument is ignored, e.g. "id", "10.00", "card" joins to
			// "id|10.00|card".
			String challenge = basicInfo + "|" + amount + "|" + bindInfo;
			responseValue = OCRA.generateOCRA(cardInfo.getOcrasuite(), cardInfo.getOcraseed(), "", StringUtility.str2HexStr(challenge), "", "", timeValue.toString(16).toUpperCase(), otpLength);
		}
		return responseValue;
	}

	/**
	 * Get the object's simple class name
	 * 
	 * @param o
	 *            object
	 * @return simple class name
	 */
	public static String getClassString(Object o) {
		return o.getClass().getSimpleName();
	}

	/**
	 * Decodes Base64 data and decrypts it with an AES key derived from the
	 * password, salt and iteration count.
	 * 
	 * @param aesPassElem
	 *            AES256 helper used for key derivation
	 * @param data
	 *            Base64 data
	 * @param value
	 *            password input
	 * @param ran
	 *            salt
	 * @param iteration
	 *            iteration count
	 * @return decrypted bytes
	 * @throws Exception
	 */
	public static byte[] decodeUrlBase64(AES256Concrete aesPassElem, String data, String password, String salt, int iteration) throws Exception {
		// Order: Base64-decode, derive the key from the password, the salt bytes (platform default
		// charset) and the iteration count, then decrypt.
		byte[] base64Buffer = Base64.decode(data.getBytes());
		byte[] keyBuffer = aesPassElem.getEncryptedPassword(password, salt.getBytes(), iteration);
		base64Buffer = AES256Concrete.decode(base64Buffer, keyBuffer);
		return base64Buffer;

	}

	/**
	 * Same steps as decodeUrlBase64, except the input is first decrypted with the RSA public key
	 * instead of Base64-decoded. Failures are rethrown unchanged.
	 */
	public static byte[] decodeUrlRSU(AES256Concrete aesPassElem, byte[] data, String password, String salt, PublicKey pk, int iteration) throws Exception {
		try {
			byte[] base64Buffer = RSAUtils.decryptByPublicKey(data, pk);
			byte[] keyBuffer = aesPassElem.getEncryptedPassword(password, salt.getBytes(), iteration);
			base64Buffer = AES256Concrete.decode(base64Buffer, keyBuffer);
			return base64Buffer;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Read a String value from the map
	 * 
	 * @param map
	 *            input map
	 * @param key
	 *            key
	 * @return the value as a String, or null if the map or value is null
	 */
	public static String getString(Map<String, Object> map, String key) {
		Object o;
		if (map != null && (o = map.get(key)) != null) {
			return o.toString();
		}
		return null;
	}

	/**
	 * Read an Integer value from the map
	 * 
	 * @param map
	 *            input map
	 * @param key
	 *            key
	 * @return the value as an Integer, or null if the map or value is null
	 */
	public static Integer getInteger(Map<String, Object> map, String key) {
		Object o;
		if (map != null && (o = map.get(key)) != null) {
			if (o instanceof Integer) {
				return (Integer) o;
			}
			// Non-Integer values are parsed from their string form; a non-numeric value throws
			// NumberFormatException.
			return Integer.parseInt(o.toString());
		}
		return null;
	}

	public static final String inputStream2String(InputStream is) throws UnsupportedEncodingException, IOException {
		// A null stream gives an empty string. The stream is read to its end but not closed here.
		if (is == null)
			return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length = 0;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		return bos.toString(CHARSET_STR);
	}

	// Current time divided by the time step given in the OCRA suite
	public static BigInteger bigInteger(String ocraSuite) {
		int stepSeconds;
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		BigInteger currentTime = new BigInteger(MiscUtils.newBuilder("0").append(date.getTime()).toString());
		// Needs at least three colon-separated parts, with the step number starting at index 6 of
		// the third. E.g. "OCRA-1:HOTP-SHA1-6:QN08-T1M" gives "1", then M makes 60 s.
		String suiteParts[] = ocraSuite.split(":");
		// S is tested before M. A third part with neither letter uses a 20 s step.
		if (suiteParts[2].indexOf("S") >= 0) {
			stepSeconds = Integer.parseInt(suiteParts[2].substring(6, suiteParts[2].length() - 1));
		} else if (suiteParts[2].indexOf("M") >= 0) {
			stepSeconds = Integer.parseInt(suiteParts[2].substring(6, suiteParts[2].length() - 1)) * 60;
		} else {
			stepSeconds = 20;
		}
		// Step in milliseconds, e.g. T30S gives 30000, so the result advances once every 30 s.
		BigInteger stepMillis = new BigInteger("" + stepSeconds * 1000);
		return currentTime.divide(stepMillis);
	}

	/**
	 * Decimal string to hex string
	 * 
	 * @param str
	 * @return Hex value
	 */
	public static String longStrToHex(String str) {
		// Example: "255" gives "ff". A negative value gives two's complement, e.g. "-1" gives
		// sixteen f's.
		long cha = Long.parseLong(str);
		return Long.toHexString(cha);
	}

	// Checks for an su binary in common paths
	public static synchronized boolean getRootAuth() {
		// Returns the cached answer once a scan has run.
		if (systemRootState == kSystemRootStateEnable) {
			return true;
		} else if (systemRootState == kSystemRootStateDisable) {
			return false;
		}
		File f = null;
		// Only the existence of an su file in these directories is checked; the first match ends
		// the scan.
		final String kSuSearchPaths[] = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
		try {
			for (int i = 0; i < kSuSearchPaths.length; i++) {
				f = new File(kSuSearchPaths[i] + "su");
				if (f.exists()) {
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		} catch (Exception e) {
		}
		// An exception during the scan also records not-rooted, and that result is cached for
		// later calls.
		systemRootState = kSystemRootStateDisable;
		return false;
	}

}
