/*
 * Bundles an OCRA suite, seed and serial number, a TOTP serial number, a uli value and an HTTP
 * response string. These are set either through the full constructor or after the no-argument one.
 */
package com.galtenex.calnoro.bean;

import app.strings.NativeHelper;

public class Oparation {

    public String ocrasuite;

    public String ocraseed;

    public String ocrasn;

    public String totpsn;
    
    /**
     * ULI
     */
    public String uli;
    
    /**
     * HTTP服务器返回值
     */
    public String httpres;

    /**
     * Each field ends up holding its argument exactly as passed, null included.
     */
    public Oparation(String ocrasuite, String ocraseed, String ocrasn,
            String totpsn, String uli, String httpres) {
        this.ocrasuite = "";
        this.ocraseed = "";
        this.ocrasn = "";
        this.totpsn = "";
        this.uli = "";
        this.ocrasuite = ocrasuite;
        this.ocraseed = ocraseed;
        this.ocrasn = ocrasn;
        this.totpsn = totpsn;
        this.uli = uli;
        this.httpres = httpres;
    }

    /**
     * Gives five fields the same NativeHelper string; httpres is not assigned here and stays null.
     */
    public Oparation() {
        ocrasuite = NativeHelper.getString(2578);
        ocraseed = ocrasuite;
        ocrasn = ocrasuite;
        totpsn = ocrasuite;
        uli = ocrasuite;
    }

    public String getHttpres() {
        return httpres;
    }

    public void setHttpres(String httpres) {
        this.httpres = httpres;
    }

    public String getOcraseed() {
        return ocraseed;
    }

    public void setOcraseed(String ocraseed) {
        this.ocraseed = ocraseed;
    }

    public String getOcrasn() {
        return ocrasn;
    }

    public void setOcrasn(String ocrasn) {
        this.ocrasn = ocrasn;
    }

    public String getOcrasuite() {
        return ocrasuite;
    }

    public void setOcrasuite(String ocrasuite) {
        this.ocrasuite = ocrasuite;
    }

    public String getTotpsn() {
        return totpsn;
    }

    public void setTotpsn(String totpsn) {
        this.totpsn = totpsn;
    }

    public String getUli() {
        return uli;
    }

    public void setUli(String uli) {
        this.uli = uli;
    }
    
}
