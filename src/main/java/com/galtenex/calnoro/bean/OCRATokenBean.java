/*
 * Groups a device id, an OCRA suite, a counter, an encrypted token seed and an OCRA serial number
 * as public fields with plain accessors.
 */
package com.galtenex.calnoro.bean;

public class OCRATokenBean {
    // deviceID
    public String deviceId;
    // ocraSuite
    public String ocraSuite;
    /**
     * Because count is a primitive int, it reads 0 until set, while the string fields start as
     * null.
     */
    public int count;
    // 加密的token
    public String encryptedTokenSeed;
    
    public String ocraSN;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOcraSuite() {
        return ocraSuite;
    }

    public void setOcraSuite(String ocraSuite) {
        this.ocraSuite = ocraSuite;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getEncryptedTokenSeed() {
        return encryptedTokenSeed;
    }

    public void setEncryptedTokenSeed(String encryptedTokenSeed) {
        this.encryptedTokenSeed = encryptedTokenSeed;
    }

    public String getOcraSN() {
        return ocraSN;
    }

    public void setOcraSN(String ocraSN) {
        this.ocraSN = ocraSN;
    }
    

}
