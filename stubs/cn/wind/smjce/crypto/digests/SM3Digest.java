// Stand-in for cn.wind.smjce.crypto.digests.SM3Digest (vendor SM crypto library, not served): BouncyCastle's SM3Digest.
package cn.wind.smjce.crypto.digests;

public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
