/*
 * Tests XMLRPCClient.callEx against a com.sun HttpServer running in the same process on a loopback
 * port, which is started before and stopped after each test. The server has one handler at /RPC2,
 * and it picks its reply by searching the raw request body for a methodName. For login.check it
 * echoes the call's string parameters, for login.fault it returns an XML-RPC fault struct, and for
 * anything else it answers HTTP 500 with a plain-text body. Each test builds its client on the uri
 * that start records.
 */
package com.galtenex.plus.xmlrpc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The login/transaction XML-RPC path (S4) against a small XML-RPC server on 127.0.0.1. */
public class XMLRPCClientTest {

    private HttpServer server;
    private URI uri;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/RPC2", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String call = read(ex.getRequestBody());
                String reply;
                int status = 200;
                // Matching is a plain substring test on the raw XML, so the tags must hold the
                // name with no whitespace around it.
                if (call.contains("<methodName>login.check</methodName>")) {
                    // Echoes the string parameters joined by '|', still XML-escaped.
                    Matcher m = Pattern.compile("<string>(.*?)</string>").matcher(call);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        // The separator goes in only before the second and later values, so the
                        // parameters s1, a&lt;b&amp;c and 2.0 come back as s1|a&lt;b&amp;c|2.0.
                        sb.append(sb.length() == 0 ? "" : "|").append(m.group(1));
                    }
                    reply = "<?xml version=\"1.0\"?><methodResponse><params><param>"
                            + "<value><string>" + sb + "</string></value></param></params></methodResponse>";
                } else if (call.contains("<methodName>login.fault</methodName>")) {
                    // faultAndHttpErrorBecomeXMLRPCException expects this struct to become the
                    // message "session expired [code 4]".
                    reply = "<?xml version=\"1.0\"?><methodResponse><fault><value><struct>"
                            + "<member><name>faultCode</name><value><int>4</int></value></member>"
                            + "<member><name>faultString</name><value>session expired</value></member>"
                            + "</struct></value></fault></methodResponse>";
                } else {
                    // The body here is not XML, and the test expects the client to raise
                    // XMLRPCException with a message that contains 500.
                    status = 500;
                    reply = "no such method";
                }
                // The length comes from the encoded bytes rather than the string, so the declared
                // Content-Length stays exact for non-ASCII text.
                byte[] out = reply.getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "text/xml");
                ex.sendResponseHeaders(status, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // getAddress gives the port that was actually bound, because port 0 was requested.
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/RPC2");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Reads to the end of the stream in 1 KB chunks and decodes only once, so a UTF-8 character
     * split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    @Test
    public void stringCallReturnsTheServersValue() throws Exception {
        XMLRPCRequest client = new XMLRPCClient(uri);
        String result = (String) client.callEx("login.check", new Object[] {"s1", "a<b&c", "2.0"});
        // Escaped on the way out, echoed escaped, unescaped on the way back.
        assertEquals("s1|a<b&c|2.0", result);
    }

    @Test
    public void faultAndHttpErrorBecomeXMLRPCException() {
        XMLRPCRequest client = new XMLRPCClient(uri);
        try {
            client.callEx("login.fault", new Object[] {"s1"});
            // fail runs only if callEx returns normally, and its AssertionError is not an
            // XMLRPCException, so it escapes the catch.
            fail("fault not thrown");
        } catch (XMLRPCException e) {
            assertEquals("session expired [code 4]", e.getMessage());
        }
        try {
            client.callEx("login.unknown", new Object[] {"s1"});
            fail("HTTP 500 not thrown");
        } catch (XMLRPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }
    }
}
