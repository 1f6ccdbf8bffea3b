// Stand-in for cn.wind.smjce.crypto.engines.SM4Engine (vendor SM crypto library, not served): BouncyCastle's SM4Engine.
package cn.wind.smjce.crypto.engines;

import cn.wind.smjce.crypto.BlockCipher;

public class SM4Engine extends org.bouncycastle.crypto.engines.SM4Engine implements BlockCipher {
}
