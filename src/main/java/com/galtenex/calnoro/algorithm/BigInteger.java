package com.galtenex.calnoro.algorithm;

/**
 * java.math.BigInteger whose divide keeps this type, so OTP counters can be chained as
 * {@code new BigInteger(time).divide(new BigInteger(step))}.
 */
public class BigInteger extends java.math.BigInteger {
    public static final long serialVersionUID = 1L;

    public BigInteger(String val) {
        super(val);
    }

    public BigInteger(String val, int radix) {
        super(val, radix);
    }

    public BigInteger divide(BigInteger val) {
        return new BigInteger(super.divide(val).toString());
    }
}
