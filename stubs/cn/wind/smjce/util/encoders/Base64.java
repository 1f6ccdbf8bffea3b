// Stand-in for cn.wind.smjce.util.encoders.Base64 (vendor SM crypto library, not served): BouncyCastle's Base64
// (encode, decode, toBase64String are inherited).
package cn.wind.smjce.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
