/*
 * Models a transfer as source account, target account, amount and an ordered map of extra
 * attributes, and converts it to and from a pipe-delimited key=value string. toString builds that
 * string and to24String hashes it, so both the field values and the attribute insertion order
 * decide the digest. toTransaction parses a string into the receiver, adding to whatever it
 * already holds.
 */
package com.galtenex.library;

import app.calnoro.util.MiscUtils;

import com.galtenex.calnoro.algorithm.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.strings.NativeHelper;

public class Transaction implements Serializable {

    public static final long serialVersionUID = 343578859966L;
    public String amount;
    public Map<String, String> attributes;
    public String formAcc;
    public String toAcc;

    public Transaction() {
        // Insertion order matters: toString walks this map in order, so adding a then b gives a
        // different string and digest than adding b then a.
        attributes = new LinkedHashMap<String, String>();
    }

    public Map<String, String> addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        attributes.put(key, value);
        return attributes;
    }

    public String getAmount() {
        return amount;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getFormAcc() {
        return formAcc;
    }

    public String getToAcc() {
        return toAcc;
    }

    public void setAmount(String s) {
        amount = s;
    }

    public void setFormAcc(String s) {
        formAcc = s;
    }

    public void setToAcc(String s) {
        toAcc = s;
    }

    public String to24String()
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String s = toString();
        MessageDigest messagedigest = MessageDigest.getInstance("MD5");
        // The 16-byte MD5 of the UTF-8 text is Base64-encoded; standard Base64 turns 16 bytes into
        // 24 characters.
        byte digest[] = messagedigest.digest(s.getBytes("utf-8"));
        return new String(Base64.encode(digest), "UTF-8");
    }

    private String trimToEmpty(String s) {
        String s1;
        // Whitespace-only input is not caught here; it trims to "" and is then skipped by the
        // length checks in toString.
        if (s == null || s.length() == 0) {
            s1 = NativeHelper.getString(2194);
        } else {
            s1 = s.trim();
        }
        return s1;
    }

    @Override
    public String toString() {
        // Each part is written as key=value plus "|", and account and amount parts appear only
        // when their trimmed value is non-empty. Example: formAcc " 123 ", toAcc "  ", amount "5"
        // and attribute memo="x" give "frm=123|amt=5|memo=x|".
        int i = trimToEmpty(formAcc).length();
        String s = "";
        if (i > 0) {
            s = (new StringBuilder()).append("frm").append("=").append(trimToEmpty(formAcc)).append("|").toString();
        }
        if (trimToEmpty(toAcc).length() > 0) {
            s = (new StringBuilder()).append(s).append("to").append("=").append(trimToEmpty(toAcc)).append("|").toString();
        }
        if (trimToEmpty(amount).length() > 0) {
            s = (new StringBuilder()).append(s).append("amt").append("=").append(trimToEmpty(amount)).append("|").toString();
        }
        if (attributes != null && attributes.size() > 0) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                s = MiscUtils.newBuilder(s).append(trimToEmpty(entry.getKey())).append("=").append(trimToEmpty(entry
                        .getValue())).append("|").toString();
            }
        }
        return s;
    }

    public Transaction toTransaction(String s)
            throws Exception {
        // String.split drops trailing empty parts, so a final "|" adds nothing, while an empty
        // inner part, as in "a||b", becomes an attribute with key "".
        String parts[] = s.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            // Only the text between the first and second "=" is kept, so "memo=x=y" stores memo as
            // "x".
            String pair[] = parts[i].split("=");
            // The keys from, to and amount are matched ignoring case; any other key goes to
            // addAttribute, adding a new entry or replacing an existing one.
            if (pair[0].equalsIgnoreCase("from")) {
                if (pair.length > 1) {
                    setFormAcc(pair[1]);
                } else {
                    setFormAcc("");
                }
                continue;
            }
            if (pair[0].equalsIgnoreCase("to")) {
                if (pair.length > 1) {
                    setToAcc(pair[1]);
                } else {
                    setToAcc("");
                }
                continue;
            }
            if (pair[0].equalsIgnoreCase("amount")) {
                if (pair.length > 1) {
                    setAmount(pair[1]);
                } else {
                    setAmount("");
                }
                continue;
            }
            if (pair.length > 1) {
                addAttribute(pair[0], pair[1] != null ? pair[1] : "");
            } else {
                addAttribute(pair[0], "");
            }
        }

        return this;
    }
}
