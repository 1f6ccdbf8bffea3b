// Stand-in for the vendor SM crypto library's JCA provider named "SM" (not served): its MessageDigest "SM3"
// hands on to BouncyCastle's SM3Digest.
package cn.wind.smjce.jce.provider;

import java.security.MessageDigestSpi;
import java.security.Provider;

import cn.wind.smjce.crypto.digests.SM3Digest;

public class SMProvider extends Provider {
    public static final String PROVIDER_NAME = "SM";

    @SuppressWarnings("deprecation")
    public SMProvider() {
        super(PROVIDER_NAME, 1.0, "SM3 message digest");
        put("MessageDigest.SM3", SM3.class.getName());
    }

    /** MessageDigest "SM3". */
    public static final class SM3 extends MessageDigestSpi {
        private final SM3Digest mDigest = new SM3Digest();

        @Override
        protected int engineGetDigestLength() {
            return mDigest.getDigestSize();
        }

        @Override
        protected void engineUpdate(byte input) {
            mDigest.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            mDigest.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            byte[] out = new byte[mDigest.getDigestSize()];
            mDigest.doFinal(out, 0);
            return out;
        }

        @Override
        protected void engineReset() {
            mDigest.reset();
        }
    }
}
