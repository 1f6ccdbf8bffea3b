package com.galtenex.plus.module.finger;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

/**
 * 處理Key產生 客製化實作
 */
public interface HandleInterface {
    /**
     * 產生RSA Signature Key
     */
    KeyPair createRsaKey(String alias) throws Exception;

    /**
     * 刪除RSA Signature  Key
     */
    boolean deleteRsaKey(String alias) throws Exception;

    /**
     * 取得RSA公鑰
     */
    RSAPublicKey getPublickey(String alias);

    /**
     * 取得RSA PEM格式公鑰
     */
    String getPublickeyString(String alias);

    /**
     *  產生PIN Encrypt key
     */
    SecretKey createAesKey(String alias) throws Exception;

    /**
     *  刪除PIN Encrypt Key
     */
    boolean deleteAesKey(String alias) throws Exception;

}
