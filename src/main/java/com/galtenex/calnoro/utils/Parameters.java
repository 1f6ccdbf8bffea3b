/*
 * Holds the string keys that name the OTP length, the OCRA suite, seed and serial, the TOTP seed
 * and the time interval settings.
 */
package com.galtenex.calnoro.utils;

public class Parameters {

	public final static String OTP_LENGTH = "OTPLength";

	public final static String OCRA_TOKEN_SUITE = "OCRATokenSuite";

	public final static String OCRA_TOKEN_SEED = "OCRATokenSeed";
	
	public final static String OCRA_TOKEN_SN = "column1";

	public final static String TOTP_TOKEN_SEED = "TOTPTokenSeed";

	public final static String TIME_INTERVAL = "timeInterval";
}
