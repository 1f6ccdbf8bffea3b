package com.galtenex.plus.xmlrpc.android;

import org.apache.http.impl.client.DefaultHttpClient;

import java.net.URI;

/**
 * XML-RPC client for plain http:// servers.
 */
public class XMLRPCClient extends XMLRPCRequest {

    public XMLRPCClient(URI uri) {
        super(uri, new DefaultHttpClient());
    }
}
