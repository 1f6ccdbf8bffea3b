package com.galtenex.calnoro.algorithm;

/**
 * Unchecked base of the crypto errors in this package.
 */
public class RuntimeCryptoException extends RuntimeException {
    public static final long serialVersionUID = 1L;

    public RuntimeCryptoException() {
        super();
    }

    public RuntimeCryptoException(String message) {
        super(message);
    }
}
