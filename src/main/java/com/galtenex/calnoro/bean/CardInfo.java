/*
 * Carries an OCRA suite, seed and serial number together with a TOTP serial number as public
 * strings with matching accessors, and CardInfoTC extends it.
 */
package com.galtenex.calnoro.bean;

public class CardInfo {

    public String ocrasuite;
    public String ocraseed;
    public String ocrasn;

    /**
     * Stays null until set, because the class has no constructor that gives any field a value.
     */
    public String totpsn;

    public String getOcrasuite() {
        return ocrasuite;
    }

    public void setOcrasuite(String ocrasuite) {
        this.ocrasuite = ocrasuite;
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


    public String getTotpsn() {
        return totpsn;
    }

    public void setTotpsn(String totpsn) {
        this.totpsn = totpsn;
    }


}
