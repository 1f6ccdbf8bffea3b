// Stand-in for cn.wind.smjce.crypto.macs.HMac (vendor SM crypto library, not served): BouncyCastle's HMac.
package cn.wind.smjce.crypto.macs;

import cn.wind.smjce.crypto.digests.SM3Digest;

public class HMac extends org.bouncycastle.crypto.macs.HMac {

    public HMac(SM3Digest digest) {
        super(digest);
    }
}
