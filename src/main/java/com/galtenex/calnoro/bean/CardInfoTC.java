/*
 * Extends CardInfo with four more string fields, whose starting value comes from one NativeHelper
 * string read once in the constructor.
 */
package com.galtenex.calnoro.bean;

import app.strings.NativeHelper;

public class CardInfoTC extends CardInfo {

    public String tempsessionid;
    public String trainfo ;
    public String traotp;
    public String traurl ;
    
    public String getTraurl() {
        return traurl;
    }

    public void setTraurl(String traurl) {
        this.traurl = traurl;
    }

    public CardInfoTC() {
        traurl = NativeHelper.getString(131);
        // All four fields get the same reference, and since String is immutable, a later setter on
        // one leaves the other three unchanged.
        tempsessionid = traurl;
        traotp = traurl;
        trainfo = traurl;
    }

    public String getTempsessionid() {
        return tempsessionid;
    }

    public void setTempsessionid(String tempsessionid) {
        this.tempsessionid = tempsessionid;
    }

    public String getTrainfo() {
        return trainfo;
    }

    public void setTrainfo(String trainfo) {
        this.trainfo = trainfo;
    }

    public String getTraotp() {
        return traotp;
    }

    public void setTraotp(String traotp) {
        this.traotp = traotp;
    }
    
}
