package com.galtenex.calnoro.algorithm;

public class DataLengthException extends RuntimeCryptoException {
    public static final long serialVersionUID = -2377481298043657612L;

    public DataLengthException() {
        super();
    }

    /**
     * base constructor.
     *
     * @param message a message describing the exception.
     */
    public DataLengthException(String message) {
        super(message);
    }
}
