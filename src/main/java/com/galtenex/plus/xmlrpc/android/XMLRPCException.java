package com.galtenex.plus.xmlrpc.android;

/**
 * Thrown by {@link XMLRPCRequest#callEx} when a call fails: a transport error (its message is the
 * cause's toString, e.g. "javax.net.ssl.SSLHandshakeException: ..."), an HTTP status other than 200,
 * a malformed reply, or a &lt;fault&gt; sent back by the server.
 */
public class XMLRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Exception cause) {
        super(cause);
    }
}
