package com.talbevel.mtoken.k5.util;

public class Int2Bytes {

    /**
     * bigEndian gives (0x01020304, 4) as 01 02 03 04; false gives little-endian: 04
     * 03 02 01.
     */
    public static byte[] int2byte(int i, int len, boolean bigEndian) {
        byte[] arr = new byte[len];

        if (bigEndian) {
            for (int k = 0; k < len; k++) {
                arr[len - k - 1] = (byte) ((i >> (k * 8)) & 0xFF);
            }
        } else {
            for (int k = 0; k < len; k++) {
                arr[k] = (byte) ((i >> (k * 8)) & 0xFF);
            }
        }

        return arr;
    }

    /**
     * Reverses int2byte for the same byte order. arr must hold at least one byte.
     */
    public static int bytes2int(byte[] arr, boolean bigEndian) {
        int i = 0xFF & arr[0];

        if (bigEndian) {
            for (int k = 1; k < arr.length; k++) {
                i <<= 8;
                i |= 0xFF & arr[k];
            }
        } else {
            for (int k = 1; k < arr.length; k++) {
                int temp = 0xFF & arr[k];
                i |= (temp << (k * 8));
            }
        }

        return i;
    }

}
