/*
 * Holds one card's values as public strings plus a numeric id, with plain getters and setters that
 * read and write those same fields without checking or converting anything. Because the fields are
 * public, code can also assign them directly and bypass the setters.
 */
package com.galtenex.calnoro.bean;

public class CardBean {
    /**
     * TOTP and OCRA are separate string fields, each with its own getter and setter further down.
     */
    public String TOTP;
    public String OCRA;
    public String sn;
    public String cert;
    public String function;
    public String title;
    public String username;
    public String userid;
    public String udid;
    /**
     * start and end are plain strings, and nothing here parses them or checks their order.
     */
    public String start;
    public String end;
    public String phoneType;
    public String ocra_suite;

    /**
     * The TOTP interval and code length are kept as text, so any arithmetic on them needs a
     * conversion by the caller.
     */
    public String totp_time_interval;
    public String totp_otp_length;

    /**
     * Stays 0 until setId or a direct assignment gives it a value.
     */
    public int id = 0;

    //get set
    public String getOcra_suite() {
        return ocra_suite;
    }

    public void setOcra_suite(String ocra_suite) {
        this.ocra_suite = ocra_suite;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getTotp_time_interval() {
        return totp_time_interval;
    }

    public void setTotp_time_interval(String totp_time_interval) {
        this.totp_time_interval = totp_time_interval;
    }

    public String getTotp_otp_length() {
        return totp_otp_length;
    }

    public void setTotp_otp_length(String totp_otp_length) {
        this.totp_otp_length = totp_otp_length;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getTOTP() {
        return TOTP;
    }

    public String getOCRA() {
        return OCRA;
    }

    /**
     * The parameter is named oCRA, but the method writes the OCRA field; setTOTP likewise writes
     * TOTP.
     */
    public void setOCRA(String oCRA) {
        OCRA = oCRA;
    }

    public void setTOTP(String tOTP) {
        TOTP = tOTP;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
