package com.galtenex.calnoro.algorithm;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks when encoding). Decoding skips
 * characters outside the alphabet, such as line breaks in text received from a server.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(data);
    }

    public static byte[] decode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }

    public static byte[] decode(String data) {
        return decode(data.getBytes());
    }
}
