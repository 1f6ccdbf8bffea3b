/*
 * Holds one token's settings as public string fields, kept as text even where they read as
 * numbers: serial, type, counter, server time, time drift, time interval, OCRA suite, serial and
 * seed, TOTP seed and OTP length. Both constructors give timeDrift a default of "0" and
 * timeInterval a default of "30", and every field has a plain getter and setter. Nothing here
 * parses or checks the strings, so callers must convert and validate them themselves.
 */
package com.galtenex.library;

import app.strings.NativeHelper;

public class TokenBean {
    public String tokenSN;
    public String tokenType;
    public String counter;
    public String serverTime;
    public String timeDrift;
    public String timeInterval;
    public String OCRATokenSuite;
    public String OCRATokenSN;
    public String OCRATokenSeed;

    public String TOTPTokenSeed;
    public String OTPLength;

    /**
     * Fills every field except timeDrift and timeInterval with the value from
     * NativeHelper.getString(83).
     */
    public TokenBean() {
        String s = NativeHelper.getString(83);
        tokenSN = s;
        tokenType = s;
        counter = s;
        serverTime = s;
        timeDrift = "0";
        timeInterval = "30";
        OCRATokenSuite = s;
        OCRATokenSN = s;
        OCRATokenSeed = s;
        TOTPTokenSeed = s;
        OTPLength = s;
    }

    /**
     * Argument order differs from field order: the TOTP seed comes second and the OTP length
     * fourth, before counter, so swapped string arguments still compile.
     */
    public TokenBean(String tokenSN, String totpTokenSeed, String tokenType, String otpLength, String counter, String serverTime, String timeDrift, String timeInterval, String ocraTokenSuite, String ocraTokenSN, String ocraTokenSeed) {
        this.tokenSN = "";
        this.tokenType = "";
        this.counter = "";
        this.serverTime = "";
        this.timeDrift = "0";
        this.timeInterval = "30";
        OCRATokenSuite = "";
        OCRATokenSN = "";
        OCRATokenSeed = "";
        TOTPTokenSeed = "";
        OTPLength = "";
        // These assignments replace every default set just above, so a null argument leaves a null
        // field, and "0" and "30" remain only if passed in.
        this.tokenSN = tokenSN;
        this.tokenType = tokenType;
        this.counter = counter;
        this.serverTime = serverTime;
        this.timeDrift = timeDrift;
        this.timeInterval = timeInterval;
        OCRATokenSuite = ocraTokenSuite;
        OCRATokenSN = ocraTokenSN;
        OCRATokenSeed = ocraTokenSeed;
        TOTPTokenSeed = totpTokenSeed;
        OTPLength = otpLength;
    }

    public String getCounter() {
        return counter;
    }

    public String getOCRATokenSN() {
        return OCRATokenSN;
    }

    public String getOCRATokenSeed() {
        return OCRATokenSeed;
    }

    public String getOCRATokenSuite() {
        return OCRATokenSuite;
    }

    public String getOTPLength() {
        return OTPLength;
    }

    public String getServerTime() {
        return serverTime;
    }

    public String getTOTPTokenSeed() {
        return TOTPTokenSeed;
    }

    public String getTimeDrift() {
        return timeDrift;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public String getTokenSN() {
        return tokenSN;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setCounter(String s) {
        counter = s;
    }

    public void setOCRATokenSN(String s) {
        OCRATokenSN = s;
    }

    public void setOCRATokenSeed(String s) {
        OCRATokenSeed = s;
    }

    public void setOCRATokenSuite(String s) {
        OCRATokenSuite = s;
    }

    public void setOTPLength(String s) {
        OTPLength = s;
    }

    public void setServerTime(String s) {
        serverTime = s;
    }

    public void setTOTPTokenSeed(String s) {
        TOTPTokenSeed = s;
    }

    public void setTimeDrift(String s) {
        timeDrift = s;
    }

    public void setTimeInterval(String s) {
        timeInterval = s;
    }

    public void setTokenSN(String s) {
        tokenSN = s;
    }

    public void setTokenType(String s) {
        tokenType = s;
    }
}
