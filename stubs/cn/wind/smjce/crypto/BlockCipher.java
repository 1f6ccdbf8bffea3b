// Stand-in for cn.wind.smjce.crypto.BlockCipher (vendor SM crypto library, not served): BouncyCastle's BlockCipher.
package cn.wind.smjce.crypto;

public interface BlockCipher extends org.bouncycastle.crypto.BlockCipher {
}
