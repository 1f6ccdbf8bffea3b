/*
 * Turns a key, a long T, an int C and a string Q into a decimal string of qlen digits, in one of
 * two ways. sm4Encrypt runs SM4 ECB rounds over 16-byte blocks of the key and of the T‖C‖Q
 * message. sm3Hash takes a single SM3 digest of k‖T‖C‖Q. Both methods end the same way. toWords
 * reads the raw output as 32-bit words built from four bytes each and adds them with int
 * wrap-around. Word.toPaddedString then prints that sum unsigned and trims it or zero-pads it to
 * qlen. longToBytes, intToBytes and toHex serialize the inputs and format the debug prints.
 */
package app.crypto.sm;

import com.galtenex.calnoro.algorithm.FMProtocol;
import com.galtenex.calnoro.algorithm.SM4Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import app.strings.NativeHelper;
import app.calnoro.util.MiscUtils;

public class SmCrypto {

    /**
     * MM1 reads VC[0], so VC must be declared above it; static initializers run in textual order.
     */
    private static String[] VC = new String[]{NativeHelper.a(303),"1313998979","1234",
            "5678","814095"};
    private static String[] MM1 = new String[]{VC[0],"1340783053","1234",
            "5678","446720"};
    private static String[] MM2 = new String[]{"1234567890abcdefabcdef1234567890","1313998995","5621",
            "3698","959691"};
    private static String[] MM3 = new String[]{"1234567890abcdef0987654321abcdef","1313999014","5621",
            "3698","063014"};
    private static String[] MM4 = new String[]{"1234567890abcdefabcdef0987654321","1313999047","2053",
            "6984","302593"};
    private static String[] MM5 = new String[]{"87524138025adcfe2584376195abfedc","1313999067","2058",
            "3024","657337"};
    private static String[] MM6 = new String[]{"87524138025adcfeabfedc2584376195","1313999098","2056",
            "2018","345821"};
    private static String[] MM7 = new String[]{"adcfe87524138025abfedc2584376195","1313999131","2358",
            "1036","629660"};
    private static String[] MM8 = new String[]{"58ade3698fe280cb6925010dd236caef","1313999155","2547",
            "2058","479821"};
    private static String[] MM9 = new String[]{"58ade365201d80cbdd236caef6925010","1313999174","6031",
            "2058","893826"};
    private static String[] MM10 = new String[]{"65201d80cb58ade3dd236caef6925010","1313999189","6580",
            "1047","607614"};
    private static String[] MM11 = new String[]{"1234567890abcdefabcdef1234567890","1340783416","5621",
            "3698","049845"};
    private static String[] MM12 = new String[]{"1234567890abcdef0987654321abcdef","1340783476","2584",
            "2105","717777"};
    private static String[] MM13 = new String[]{"87524138025adcfeabfedc2584376195","1340783509","2053",
            "6984","037000"};
    private static String[] MM14 = new String[]{"87524138025adcfe2584376195abfedc","1340783588","2058",
            "3024","502206"};
    private static String[] MM15 = new String[]{"1234567890abcdefabcdef0987654321","1340783624","2056",
            "2018","692843"};
    private static String[] MM16 = new String[]{"adcfe87524138025abfedc2584376195","1340783652","2358",
            "1036","902690"};
    private static String[] MM17 = new String[]{"58ade3698fe280cb6925010dd236caef","1340783729","2547",
            "2058","499811"};
    private static String[] MM18 = new String[]{"58ade365201d80cbdd236caef6925010","1340783771","6031",
            "2058","565180"};
    private static String[] MM19 = new String[]{"65201d80cb58ade3dd236caef6925010","1340783815","6580",
            "1047","724654"};

    /**
     * Masks the byte to 0..255 before shifting, so a negative byte is not sign-extended; % binds
     * tighter than <<, so the shift is offs mod 32. Example: x = 0x80, offs = 24 gives 0x80000000,
     * a negative int.
     */
    public static Word wordFromByte(byte x, int offs) {
        int shifted = (x & 255) << offs % 32;
        return new Word(shifted);
    }

    /**
     * Adds with ordinary int overflow wrap-around; no arguments give Word(0), and the inputs are
     * not modified.
     */
    public static Word sumWords(Word ... w) {
        Word sum = new Word(0);
        for (Word w1 : w) {
            sum = new Word(sum.value + w1.value);
        }
        return sum;
    }

    /**
     * Starts from the first Word rather than from 0. No arguments give null, and a single argument
     * returns that same object.
     */
    public static Word orWords(Word ... w) {
        Word or = null;
        for (Word w1 : w) {
            if (or == null) {
                or = w1;
                continue;
            }
            or = new Word(or.value | w1.value);
        }
        return or;
    }

    /**
     * Pads the key with zeros to whole 16-byte blocks (ka blocks) and does the same for T (8
     * bytes), C (4 bytes, left out when null) and Q's default-charset bytes (Tla blocks). It then
     * runs l = max(ka, Tla) rounds. Each round encrypts the current pair of blocks, then adds the
     * ciphertext into the next key block and the next data block. k must be non-empty, or the
     * 16-byte copy out of sm_k fails. Returns null on an IOException or a null SM4 result.
     */
    public static String sm4Encrypt(byte[] k, Long T, Integer C, String Q, int qlen) {
        // Debug output to stdout of T and Q in hex.
        System.out.println(MiscUtils.newBuilder("\nT").append(SmCrypto.toHex(SmCrypto.longToBytes(T))).append("\nQ").append(SmCrypto.toHex(Q.getBytes())).append("\n").toString());
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        try {
            byteOS.write(SmCrypto.longToBytes(T));
            if (C != null) {
                byteOS.write(SmCrypto.intToBytes(C));
            }
            byteOS.write(Q.getBytes());
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Ceiling division: a 20-byte key gives ka = 2 and a 32-byte sm_k whose last 12 bytes are
        // zero.
        int ka = k.length % 16 == 0 ? k.length / 16 : k.length / 16 + 1;
        byte[] sm_k = new byte[ka * 16];
        System.arraycopy(k, 0, sm_k, 0, k.length);
        // Pads the message to a multiple of 16, so Tla below is always exact. Example: 8 + 4 + 6
        // bytes of Q = 18 bytes, padded to 32, so Tla = 2.
        while (byteOS.size() % 16 != 0) {
            byteOS.write(0);
        }
        byte[] T1Q1 = byteOS.toByteArray();
        int Tla = T1Q1.length % 16 == 0 ? T1Q1.length / 16 : T1Q1.length / 16 + 1;
        int l = ka >= Tla ? ka : Tla;
        byte[] sm_o = new byte[16];
        byte[] sm_q = new byte[16];
        // The first round uses block 0 of the key and block 0 of the message.
        System.arraycopy(sm_k, 0, sm_o, 0, 16);
        System.arraycopy(T1Q1, 0, sm_q, 0, 16);
        byte[] sm_o2 = null;
        for (int j = 0; j < l; ++j) {
            try {
                // Any checked failure from SM4 is rethrown wrapped in a RuntimeException, so
                // callers only see unchecked exceptions.
                sm_o2 = SM4Utils.encryptSm4EcbNoPadding(sm_o, sm_q);
            }
            catch (Throwable throwable) {
                if (throwable instanceof RuntimeException) {
                    throw (RuntimeException)throwable;
                }
                throw new RuntimeException(throwable);
            }
            if (sm_o2 == null) {
                return null;
            }
            // the next key and data blocks are picked one ahead of the current round
            int k2 = j + 1 < ka - 1 ? j + 1 : ka - 1;
            int sum1 = 0;
            // Adds the ciphertext and the key block as two 128-bit big-endian numbers, walking
            // from byte 15 to byte 0 and carrying the high bits. The carry out of byte 0 is
            // dropped. Example: 0xFF + 0x01 at byte 15 stores 0x00 and carries 1 into byte 14.
            for (int i = 15; i >= 0; --i) {
                int byteSum = (sm_o2[i] & 255) + (sm_k[16 * k2 + i] & 255);
                sum1 += byteSum;
                sm_o[i] = (byte)sum1;
                sum1 >>>= 8;
            }
            // Does the same clamped, one-ahead addition against the message blocks to form the
            // next data block.
            int k22 = j + 1 < Tla - 1 ? j + 1 : Tla - 1;
            int sum2 = 0;
            for (int i2 = 15; i2 >= 0; --i2) {
                int byteSum = (sm_o2[i2] & 255) + (T1Q1[16 * k22 + i2] & 255);
                sum2 += byteSum;
                sm_q[i2] = (byte)sum2;
                sum2 >>>= 8;
            }
        }
        // Only the last round's ciphertext feeds the result; because k is non-empty, l is at least
        // 1 and sm_o2 is set.
        Word w = SmCrypto.toWords(sm_o2, 16);
        return w.toPaddedString(qlen);
    }

    /**
     * Builds big-endian words from bytes 0..15 every time, and from bytes 16..31 only when l > 16,
     * then adds them all with wrap-around. src needs at least 16 bytes, or 32 when l > 16.
     * Example: words 1, 2, 3, 4 give 10.
     */
    public static Word toWords(byte[] src, int l) {
        Word sum = SmCrypto.orWords(SmCrypto.wordFromByte(src[0], 24), SmCrypto.wordFromByte(src[0 + 1], 16), SmCrypto.wordFromByte(src[0 + 2], 8), SmCrypto.wordFromByte(src[0 + 3], 0));
        sum = SmCrypto.sumWords(sum, SmCrypto.orWords(SmCrypto.wordFromByte(src[4], 24), SmCrypto.wordFromByte(src[4 + 1], 16), SmCrypto.wordFromByte(src[4 + 2], 8), SmCrypto.wordFromByte(src[4 + 3], 0)), SmCrypto.orWords(SmCrypto.wordFromByte(src[8], 24), SmCrypto.wordFromByte(src[8 + 1], 16), SmCrypto.wordFromByte(src[8 + 2], 8), SmCrypto.wordFromByte(src[8 + 3], 0)), SmCrypto.orWords(SmCrypto.wordFromByte(src[12], 24), SmCrypto.wordFromByte(src[12 + 1], 16), SmCrypto.wordFromByte(src[12 + 2], 8), SmCrypto.wordFromByte(src[12 + 3], 0)));
        if (l > 16) {
            sum = SmCrypto.sumWords(sum, SmCrypto.orWords(SmCrypto.wordFromByte(src[16], 24), SmCrypto.wordFromByte(src[16 + 1], 16), SmCrypto.wordFromByte(src[16 + 2], 8), SmCrypto.wordFromByte(src[16 + 3], 0)), SmCrypto.orWords(SmCrypto.wordFromByte(src[20], 24), SmCrypto.wordFromByte(src[20 + 1], 16), SmCrypto.wordFromByte(src[20 + 2], 8), SmCrypto.wordFromByte(src[20 + 3], 0)), SmCrypto.orWords(SmCrypto.wordFromByte(src[24], 24), SmCrypto.wordFromByte(src[24 + 1], 16), SmCrypto.wordFromByte(src[24 + 2], 8), SmCrypto.wordFromByte(src[24 + 3], 0)), SmCrypto.orWords(SmCrypto.wordFromByte(src[28], 24), SmCrypto.wordFromByte(src[28 + 1], 16), SmCrypto.wordFromByte(src[28 + 2], 8), SmCrypto.wordFromByte(src[28 + 3], 0)));
        }
        return sum;
    }

    /**
     * Reverses the four bytes of the int; Word.reversed uses it.
     */
    public static int swapEndian(int in) {
        return Integer.reverseBytes(in);
    }

    /**
     * Writes T into an 8-byte buffer through FMProtocol.putLongBigEndian. Unboxing makes a null T
     * throw NullPointerException.
     */
    public static byte[] longToBytes(Long l) {
        byte[] buf = new byte[8];
        FMProtocol.putLongBigEndian(buf, l.longValue(), buf.length);
        return buf;
    }

    /**
     * The int is widened to long and written into a 4-byte buffer through the same helper.
     */
    public static byte[] intToBytes(Integer l) {
        byte[] buf = new byte[4];
        FMProtocol.putLongBigEndian(buf, l.intValue(), buf.length);
        return buf;
    }

    /**
     * Reads the 32 bits as unsigned, for example -1 becomes 4294967295, so the decimal text never
     * has a minus sign.
     */
    public static long unsigned(int a) {
        return (long)a & 0xFFFFFFFFL;
    }

    /**
     * Hashes k‖T‖C‖Q with SM3 and folds all eight words of the 32-byte digest. C must be non-null
     * here, unlike in sm4Encrypt, because it is both printed and written. A null Q is left out of
     * the input but printed as "null".
     */
    public static String sm3Hash(byte[] k, Long T, Integer C, String Q, int qlen) {
        System.out.println(MiscUtils.newBuilder("\nT:").append(SmCrypto.toHex(SmCrypto.longToBytes(T))).append("\nC:").append(SmCrypto.toHex(SmCrypto.intToBytes(C))).append("\nQ:").append(Q).append("\n").toString());
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        try {
            byteOS.write(k);
            byteOS.write(SmCrypto.longToBytes(T));
            byteOS.write(SmCrypto.intToBytes(C));
            if (Q != null) {
                byteOS.write(Q.getBytes());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] T1Q1 = byteOS.toByteArray();
        // Only input shorter than 32 bytes is padded. Example: a 16-byte key + 8 + 4 + 2 bytes of
        // Q = 30 bytes, which gets two trailing zeros; longer input is hashed as is.
        if (T1Q1.length < 32) {
            byte[] T1Q12 = new byte[32];
            System.arraycopy(T1Q1, 0, T1Q12, 0, T1Q1.length);
            T1Q1 = T1Q12;
        }
        System.out.println(MiscUtils.newBuilder("lgID3 [").append(T1Q1.length).append("] ").toString());
        MessageDigest md = null;
        byte[] sm3 = null;
        try {
            // getInstance throws if no provider named "SM" is registered; that failure and any
            // other checked one come out as a RuntimeException.
            md = MessageDigest.getInstance("SM3", "SM");
            sm3 = md.digest(T1Q1);
            System.out.println("lg =====================SM3 [" + sm3.length + "]");
        }
        catch (Throwable throwable) {
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException)throwable;
            }
            throw new RuntimeException(throwable);
        }
        Word w = SmCrypto.toWords(sm3, 32);
        return w.toPaddedString(qlen);
    }

    /**
     * Returns null, not an empty string, for null or empty input. Each byte becomes two lowercase
     * hex digits, for example 0x0A gives "0a".
     */
    public static String toHex(byte[] buf) {
        if (buf == null || buf.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < buf.length; ++i) {
        	String str = Integer.toHexString(buf[i] & 255);
            if (str.length() < 2) {
                sb.append(0);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Mutable holder of one 32-bit int. sumWords builds new Words instead of changing its inputs;
     * orWords does too, except that it returns its first argument as is.
     */
    public static class Word {
        public int value;

        public Word(int value) {
            this.value = value;
        }

        public Word reversed() {
            return new Word(SmCrypto.swapEndian(this.value));
        }

        /**
         * Keeps the last len digits of the unsigned decimal value, or pads it on the left with
         * zeros. Example: value -1 gives 4294967295; len 6 keeps "967295" and len 12 gives
         * "004294967295".
         */
        public String toPaddedString(int len) {
            StringBuilder ress = new StringBuilder().append(SmCrypto.unsigned(this.value));
            if (ress.length() > len) {
                ress.delete(0, ress.length() - len);
            } else if (ress.length() < len) {
                while (ress.length() < len) {
                    ress.insert(0, '0');
                }
            }
            String pwd = ress.toString();
            return pwd;
        }
    }

}
