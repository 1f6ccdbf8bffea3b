/*
 * Carries a token JSON string, a style JSON string and a string-to-string map of custom attributes
 * as public fields with plain getters and setters, and prints all three through toString.
 */
package com.galtenex.library;

import app.calnoro.util.MiscUtils;

import java.util.Map;

import app.strings.NativeHelper;

public class FileBean {

    public String tokenJSONString;
    public String styleJSONString;
    /**
     * The setter keeps the caller's map reference, not a copy.
     */
    public Map<String, String> customAttributes;

    public FileBean() {
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    public String getStyleJSONString() {
        return styleJSONString;
    }

    public String getTokenJSONString() {
        return tokenJSONString;
    }

    public void setCustomAttributes(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public void setStyleJSONString(String styleJSONString) {
        this.styleJSONString = styleJSONString;
    }

    public void setTokenJSONString(String tokenJSONString) {
        this.tokenJSONString = tokenJSONString;
    }

    @Override
    public String toString() {
        // Output starts with the prefix from NativeHelper.getString(1025), then the token value,
        // the labeled style and attribute values, and a closing bracket.
        return MiscUtils.newBuilder(NativeHelper.getString(1025))
                .append(tokenJSONString)
                .append(", styleJSONString=")
                .append(styleJSONString)
                .append(", customAttributes=").append(customAttributes).append("]").toString();
    }

}
