/*
 * Turns a binary public-key blob into a Java RSA PublicKey. getPublicKey reads a 4-byte header and
 * a 4-byte bit length with bytes2int, copies the modulus and the exponent from fixed offsets, and
 * builds the key through KeyFactory. It returns null on an unknown header, an unsupported length
 * or a key-spec error.
 */
package com.galtenex.plus.utils.pki;

import com.galtenex.plus.utils.LogUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import app.strings.NativeHelper;

public class PkiController {

    public static final String TAG = "PkiController";

    /**
     * 根据输入的PK1数据，获取公钥对象
     */
    public static PublicKey getPublicKey(byte[] encPki) {
        LogUtils.loge(TAG, "[PkiController.getPublicKey]" );
        byte head[] = new byte[4];
        byte count[] = new byte[4];
        byte publics[];//公钥本体
        byte exponent[] = new byte[4];//公钥指数

        int index = 0;

        //验证PKI格式
        head[0] = encPki[index++];
        head[1] = encPki[index++];
        head[2] = encPki[index++];
        head[3] = encPki[index++];

        // bytes2int reads little-endian, so the header bytes must be 00 00 01 00 to equal
        // 0x00010000.
        if (bytes2int(head) != 0x00010000) {
            //PKI格式不对
            return null;
        }

        //公钥长度信息
        count[0] = encPki[index++];
        count[1] = encPki[index++];
        count[2] = encPki[index++];
        count[3] = encPki[index++];

        int sign = 1;

        //获取公钥信息
        if (bytes2int(count) == 1024) {
            // publics[0] stays 0, so BigInteger, which reads two's complement, treats a modulus
            // with its top bit set as positive.
            publics = new byte[128 + 1];
            System.arraycopy(encPki, 136, publics, sign, 128);
        } else if (bytes2int(count) == 2048) {
            publics = new byte[256 + sign];
            System.arraycopy(encPki, 8, publics, sign, 256);
        } else {
            //不支持的密钥长度
            return null;
        }

        //获取公钥指数（固定偏移 264）
        index = 264;
        exponent[0] = encPki[index++];
        exponent[1] = encPki[index++];
        exponent[2] = encPki[index++];
        exponent[3] = encPki[index++];

        BigInteger modulus = new BigInteger(publics);
        // Unlike bytes2int, BigInteger reads these bytes big-endian; for example, 00 01 00 01
        // gives 65537.
        BigInteger pubExp = new BigInteger(exponent);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, pubExp);

        KeyFactory keyFact = null;
        PublicKey pubKey = null;
        try {
            keyFact = KeyFactory.getInstance("RSA");
            pubKey = keyFact.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            // 失败时返回 null
        } catch (InvalidKeySpecException e) {
            // 失败时返回 null
        }

        return pubKey;
    }

    /**
     * 4 byte转 int
     */
    public static int bytes2int(byte[] bytes) {
        LogUtils.loge(NativeHelper.getString(2296), "[PkiController.bytes2int]" );
        int signMask = 0xff;

        int addr = 0x00000000;
        // Starting at bytes[3] and shifting left each step makes bytes[0] the lowest byte. For
        // {0x00, 0x08, 0, 0}, addr is 0x08 after i=1 and 0x0800 = 2048 after i=0. Masking with
        // 0xff stops negative bytes from sign-extending into the higher bits.
        for (int i = 3; 0 <= i; i--) {
            addr = addr << 8;
            addr = addr | (bytes[i] & signMask);
        }
        return addr;
    }
}
