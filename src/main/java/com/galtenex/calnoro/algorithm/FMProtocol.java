/*
 * Decodes a binary response into a 16-bit return value and a list of id/length/data parameters,
 * using big-endian helpers for every 16-bit field. FMRespMsg reads the return value from bytes 1
 * and 2, then walks records from offset 3 until the received length is consumed, copying each
 * record's data into an FMParam. An FMParam can also be built from an int (stored as two
 * big-endian bytes), from a String, or from raw bytes. The parsed array is returned directly by
 * getParams and paramAt.
 */
package com.galtenex.calnoro.algorithm;

import java.io.Serializable;
import java.util.ArrayList;

import app.strings.NativeHelper;

public class FMProtocol {
    /**
     * Writes the low bytes of value most significant first into bs[0..size-1], with size clamped
     * to the array length. For example, value 0x1234 with size 2 gives {0x12, 0x34}; bytes above
     * size are dropped.
     */
    public static void putLongBigEndian(byte[] bs, long value,
                                        int size) {
        int i = size - 1;
        if (size > bs.length) {
            i = bs.length - 1;
        }
        int j = 0;
        while (j <= i) {
            bs[i - j] = (byte) (value >> (8 * j));
            j++;
        }
    }

    /**
     * big-endian
     */
    public static int readShortBigEndian(byte[] p_pSrcBuf, int p_srcIdx) {
        // Reads the two bytes at p_srcIdx as an unsigned big-endian value from 0 to 65535, so
        // {0x01, 0x02} gives 258. If the second byte lies past the array end, the loop never runs
        // and the result is 0.
        int maxIdx = (p_srcIdx + 2) - 1;
        long lval = 0;
        for (int i = maxIdx; i >= p_srcIdx && i < p_pSrcBuf.length; i--) {
            long valIdx = (i - maxIdx) * 8;
            long vsi = (p_pSrcBuf[i] & 0xFF);
            lval = lval + (vsi << (-valIdx));
        }
        return (int) lval;
    }

    public static class FMParam implements Serializable {
        public static final long serialVersionUID = 1L;

        public int id;

        public byte[] data;

        public FMParam(int id, int val) {
            this.id = id;

            // An int value always occupies two bytes here, so only the low 16 bits of val are
            // kept.
            this.data = new byte[2];

            putLongBigEndian(this.data, val, this.data.length);
        }

        public FMParam(int id, String val) {
            // The string is converted to bytes with the platform default charset.
            this(id, val.getBytes());
        }

        public FMParam(int p_id, byte[] p_data) {
            this.id = p_id;

            this.data = p_data;

        }

    }

    public static class FMRespMsg implements Serializable {
        public static final long serialVersionUID = 1L;

        public int rv;

        public int fmStatus = 84;

        public FMParam[] params = new FMParam[0];

        public FMRespMsg(int fmStatus, byte[] p_pRespBuf, int p_recvLen) throws Exception {
            this.fmStatus = fmStatus;
            ArrayList<FMParam> al = new ArrayList<FMParam>();
            if (p_recvLen > 0) {
                int i = 0;
                // Byte 0 is not read. The return value is the field at bytes 1 and 2, and
                // parameter records begin at offset 3.
                this.rv = FMProtocol.readShortBigEndian(p_pRespBuf, 1);
                System.out.println(NativeHelper.getString(568) +
                        "   hsmIndex=?hsmIndex rv=0x" +
                        Integer.toHexString(this.rv) + "(" + this.rv + ") " +
                                "pRecvLen: " + p_recvLen);
                int invalidParamCount = 0;
                // Each record is a 2-byte id, a 2-byte length, then length bytes of data. i
                // advances past all three parts, so the next record starts right after the data.
                for (i = 3; i < p_recvLen; ) {
                    // parameter id
                    int id = FMProtocol.readShortBigEndian(p_pRespBuf, i);
                    if (id < 0) {
                        break;
                    }
                    i += 2;
                    // parameter length
                    int len = FMProtocol.readShortBigEndian(p_pRespBuf, i);
                    if (len < 0) {
                        break;
                    }
                    i += 2;
                    System.out.println(NativeHelper.getString(568) +
                        "    parm id=0x" + Integer.toHexString(id) + " len=" + len);
                    // Records with both id and length at most zero are counted across the whole
                    // response, not only consecutively. A sixth such record aborts parsing with an
                    // exception.
                    if (id <= 0 && len <= 0) {
                        invalidParamCount++;
                    }
                    final int invalidParamCountMax = 5;
                    if (invalidParamCount > invalidParamCountMax) {
                        throw new Exception("Number of corrupted/invalid params exceeded: " + invalidParamCount);
                    }
                    byte[] data = new byte[len];
                    int maxVal = i + len;
                    // A length that reaches past p_recvLen throws instead of keeping a partial
                    // value. For example, i=7 and len=10 with p_recvLen 12 fails because 17 > 12.
                    if (maxVal <= p_recvLen) {
                        System.arraycopy(p_pRespBuf, i, data, 0, len);
                    } else {
                        String errmsg = "response buffer truncated: i=" + i + " + len=" + len + " > responseLen=" + p_recvLen;
                        System.out.println(NativeHelper.getString(568) + "  " +
                                errmsg);
                        throw new Exception(errmsg);
                    }
                    al.add(new FMParam(id, data));
                    i += len;
                }
                // When p_recvLen is zero or negative, this is skipped: params stays the empty
                // array, paramCount returns 0 and rv keeps 0.
                this.params = al.toArray(new FMParam[al.size()]);
            }
        }

        public int getReturnValue() {
            return this.rv;
        }

        public int getFmStatus() {
            return fmStatus;
        }

        public FMParam[] getParams() {
            return this.params;
        }

        public int paramCount() {
            return this.params.length;
        }

        public FMParam paramAt(int i) {
            return this.params[i];
        }

    }
}
