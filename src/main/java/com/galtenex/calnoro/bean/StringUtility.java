package com.galtenex.calnoro.bean;

import java.io.UnsupportedEncodingException;

public class StringUtility {

    /**
     * Hex of the UTF-8 bytes of str, upper case; e.g. "id|1" gives "69647C31".
     */
    public static String str2HexStr(String str) {
        byte[] bytes;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String h = Integer.toHexString(b & 0xff).toUpperCase();
            if (h.length() < 2) {
                sb.append('0');
            }
            sb.append(h);
        }
        return sb.toString();
    }
}
