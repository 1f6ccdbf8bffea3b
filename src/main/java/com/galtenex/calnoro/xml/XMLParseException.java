package com.galtenex.calnoro.xml;

/**
 * Checked error for a token or configuration XML that cannot be parsed.
 */
public class XMLParseException extends Exception {
    public static final long serialVersionUID = 1L;
}
