// Stand-in for com.rt.BASE64Encoder (vendor library, not served): hands on to java.util.Base64.
package com.rt;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
