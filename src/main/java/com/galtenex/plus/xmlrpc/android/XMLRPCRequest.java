/*
 * Sends one XML-RPC call per callEx: methodCall writes the request XML as a string, the HttpClient
 * the subclass supplies posts it to the fixed URI, and methodResponse walks the reply with a pull
 * parser, handing each value element to the recursive value method. Every failure, whether
 * network, HTTP status, parsing or server fault, reaches the caller as an XMLRPCException. Only
 * the URI and client are kept between calls.
 */
package com.galtenex.plus.xmlrpc.android;

import android.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML-RPC call over HTTP POST: the parameters go out as a &lt;methodCall&gt;, and the single
 * value of the &lt;methodResponse&gt; comes back. A &lt;fault&gt; reply becomes an
 * {@link XMLRPCException} carrying the fault string and code.
 *
 * Parameters: String, Integer, Boolean, Double and byte[] (base64). Reply values: string (or
 * untyped), i4/int, i8, boolean, double, base64 (byte[]), struct (Map) and array (Object[]).
 */
public class XMLRPCRequest {

    private final URI uri;
    private final HttpClient client;

    protected XMLRPCRequest(URI uri, HttpClient client) {
        this.uri = uri;
        this.client = client;
    }

    /**
     * The request body is built before any network work, so an unsupported parameter fails without
     * contacting the server.
     */
    public Object callEx(String method, Object[] params) throws XMLRPCException {
        try {
            HttpPost post = new HttpPost(uri);
            StringEntity entity = new StringEntity(methodCall(method, params), "UTF-8");
            // The text/xml type names UTF-8, the charset StringEntity encodes the body with.
            entity.setContentType("text/xml; charset=UTF-8");
            post.setEntity(entity);

            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity body = response.getEntity();
            if (status != HttpStatus.SC_OK) {
                if (body != null) {
                    // The body of a non-200 reply is consumed before throwing so its connection
                    // can go back to the manager.
                    body.consumeContent();
                }
                throw new XMLRPCException("HTTP status code: " + status + " != " + HttpStatus.SC_OK);
            }
            // The stream is closed in finally whether parsing succeeds, meets a fault or fails.
            InputStream in = body.getContent();
            try {
                return methodResponse(in);
            } finally {
                in.close();
            }
        } catch (XMLRPCException e) {
            // XMLRPCExceptions from the status check, faults and bad replies pass through
            // unchanged; anything else, such as an IOException or a NumberFormatException from
            // value, is wrapped so its toString becomes the message.
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
    }

    private static String methodCall(String method, Object[] params) throws XMLRPCException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The method name and string values are escaped for &, < and >; quotes need no escaping
        // inside element text.
        sb.append("<methodCall><methodName>").append(escape(method)).append("</methodName><params>");
        // A null params array sends an empty params element.
        if (params != null) {
            for (Object param : params) {
                sb.append("<param><value>");
                if (param instanceof String) {
                    sb.append("<string>").append(escape((String) param)).append("</string>");
                } else if (param instanceof Integer) {
                    sb.append("<i4>").append(param).append("</i4>");
                } else if (param instanceof Boolean) {
                    // Booleans go out as 1 or 0.
                    sb.append("<boolean>").append((Boolean) param ? "1" : "0").append("</boolean>");
                } else if (param instanceof Double) {
                    sb.append("<double>").append(param).append("</double>");
                } else if (param instanceof byte[]) {
                    // NO_WRAP keeps the base64 text on one line.
                    sb.append("<base64>").append(Base64.encodeToString((byte[]) param, Base64.NO_WRAP))
                            .append("</base64>");
                } else {
                    // Anything else, including Long and null (instanceof is false for null), is
                    // refused: a null parameter gives "Unsupported parameter: null".
                    throw new XMLRPCException("Unsupported parameter: " + param);
                }
                sb.append("</value></param>");
            }
        }
        return sb.append("</params></methodCall>").toString();
    }

    private static String escape(String s) {
        // & is replaced first; replacing it later would turn the & of &lt; into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Object methodResponse(InputStream in) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new InputStreamReader(in, "UTF-8"));
        // nextTag skips whitespace between tags and fails on any other text, so each step lands on
        // the next element.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "methodResponse");
        parser.nextTag();
        // After methodResponse comes either fault or params; anything else fails the require
        // below.
        if ("fault".equals(parser.getName())) {
            parser.nextTag();
            Object fault = value(parser);
            if (!(fault instanceof Map)) {
                throw new XMLRPCException("Bad fault: " + fault);
            }
            Map<?, ?> map = (Map<?, ?>) fault;
            // The fault value must be a struct; its members form the message, e.g. "Login failed
            // [code 3]", and a missing member shows as null.
            throw new XMLRPCException(map.get("faultString") + " [code " + map.get("faultCode") + "]");
        }
        parser.require(XmlPullParser.START_TAG, null, "params");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "param");
        parser.nextTag();
        // Only the first param's value is read; the rest of the reply is left unparsed.
        return value(parser);
    }

    /**
     * Reads one &lt;value&gt; element; the parser stands on its start tag and ends on its end tag.
     */
    private static Object value(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "value");
        // An untyped value is text followed straight by its end tag, so <value>abc</value> gives
        // "abc"; whitespace followed by a type tag falls through with the parser on that tag.
        if (parser.next() == XmlPullParser.TEXT) {
            String text = parser.getText();
            if (parser.next() == XmlPullParser.END_TAG) {
                return text;
            }
        }
        // <value/> or <value></value> gives an empty string; the parser already stands on the end
        // tag.
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            return "";
        }
        String type = parser.getName();
        Object result;
        if ("struct".equals(type)) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Each pass reads one member and ends on </member>; the loop stops at </struct>, and a
            // repeated name keeps its last value.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "member");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "name");
                String name = parser.nextText();
                parser.nextTag();
                map.put(name, value(parser));
                parser.nextTag();
            }
            result = map;
        } else if ("array".equals(type)) {
            List<Object> list = new ArrayList<Object>();
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "data");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(value(parser));
            }
            // Moves from </data> to </array>, so the shared step after the branches reaches
            // </value>.
            parser.nextTag();
            result = list.toArray();
        } else {
            // nextText leaves the parser on the type's end tag, e.g. </i4>.
            String text = parser.nextText();
            if ("string".equals(type)) {
                result = text;
            } else if ("i4".equals(type) || "int".equals(type)) {
                // trim allows whitespace around numbers; a value outside int range throws
                // NumberFormatException, which callEx wraps.
                result = Integer.valueOf(text.trim());
            } else if ("i8".equals(type)) {
                result = Long.valueOf(text.trim());
            } else if ("boolean".equals(type)) {
                // Only "1" is true; "0", "true" or anything else reads as false.
                result = "1".equals(text.trim());
            } else if ("double".equals(type)) {
                result = Double.valueOf(text.trim());
            } else if ("base64".equals(type)) {
                result = Base64.decode(text, Base64.DEFAULT);
            } else {
                // Other types, such as dateTime.iso8601, are refused.
                throw new XMLRPCException("Unsupported value type: " + type);
            }
        }
        // Every branch ends on the type's end tag, so one nextTag reaches </value>.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "value");
        return result;
    }
}
