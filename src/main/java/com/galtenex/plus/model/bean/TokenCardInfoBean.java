/*
 * Holds the settings of one token card as plain properties: strings for everything except an int
 * id. Each getter and setter writes a trace line through LogUtils.loge before returning or storing
 * the value. Every setter stores the argument as given, with no parsing or validation, so checking
 * is left to whoever fills or reads the bean. getActiveUrl is the only accessor whose log tag
 * comes from NativeHelper.decode instead of TAG.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class TokenCardInfoBean {

    public static final String TAG = "TokenCardInfoBean";

    /**
     * Every string field starts as null until its setter runs, and nothing here supplies defaults,
     * so readers must be ready for null on each of them.
     */
    private String pushAppKey;

    private String sPort;

    private String algorithm;

    private String title;

    private String OCRA;

    private String TOTP;

    private String username;

    private String userid;

    private String SN;

    private String udid;

    /**
     * Kept as text, not a number. Code that builds a TOTP from it has to parse it and handle an
     * empty or non-numeric value itself.
     */
    private String totp_time_interval;

    /**
     * A length such as "6" is stored exactly as written, and no range is enforced here.
     */
    private String totp_otp_length;

    private String function;

    private String ocra_suite;

    private String phoneType;

    private String start;

    private String end;

    private String cert;

    private String certBody;

    /**
     * This is the only primitive property, so a bean whose setId was never called reports 0 rather
     * than null. Telling that apart from a real id of 0 is left to callers.
     */
    private int id = 0;

    private String keyIter;

    private String photoFrom;

    private String tokenServer;

    private String pushid;

    private String activeUrl;

    private String otpAlg;

    private String mult;

    private String jailbreak;

    private String ip;

    private String uuid;

    /**
     * Returns the stored reference itself, which is exactly what was last passed to setCertBody,
     * including null.
     */
    public String getCertBody() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getCertBody]");
        return certBody;
    }

    /**
     * The log call runs before the assignment, so the trace appears even when null is passed. The
     * value is stored untrimmed.
     */
    public void setCertBody(String certBody) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setCertBody]");
        this.certBody = certBody;
    }

    public String getKeyIter() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getKeyIter]");
        return keyIter;
    }

    public void setKeyIter(String keyIter) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setKeyIter]");
        this.keyIter = keyIter;
    }

    public String getPhotoFrom() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getPhotoFrom]");
        return photoFrom;
    }

    public void setPhotoFrom(String photoFrom) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setPhotoFrom]");
        this.photoFrom = photoFrom;
    }

    public String getTokenServer() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getTokenServer]");
        return tokenServer;
    }

    public void setTokenServer(String tokenServer) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setTokenServer]");
        this.tokenServer = tokenServer;
    }

    public String getPushid() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getPushid]");
        return pushid;
    }

    public void setPushid(String pushid) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setPushid]");
        this.pushid = pushid;
    }

    public String getActiveUrl() {
        // Unlike the other accessors, this one takes its log tag from NativeHelper.decode rather
        // than TAG, so its trace line may be filed under a different tag.
        LogUtils.loge(NativeHelper.decode(2265), "[TokenCardInfoBean.getActiveUrl]");
        return activeUrl;
    }

    public void setActiveUrl(String activeUrl) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setActiveUrl]");
        this.activeUrl = activeUrl;
    }

    public String getAlgorithm() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getAlgorithm]");
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setAlgorithm]");
        this.algorithm = algorithm;
    }

    public String getTitle() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getTitle]");
        return title;
    }

    public void setTitle(String title) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setTitle]");
        this.title = title;
    }

    public String getOCRA() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getOCRA]");
        return OCRA;
    }

    /**
     * The parameter is spelled oCRA, so the bare assignment below reaches the field OCRA without
     * needing this.
     */
    public void setOCRA(String oCRA) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setOCRA]");
        OCRA = oCRA;
    }

    public String getUsername() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getUsername]");
        return username;
    }

    public void setUsername(String username) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setUsername]");
        this.username = username;
    }

    public String getUserid() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getUserid]");
        return userid;
    }

    public void setUserid(String userid) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setUserid]");
        this.userid = userid;
    }

    public String getSN() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getSN]");
        return SN;
    }

    /**
     * Same pattern as setOCRA: the lower-case-initial parameter sN keeps the field SN distinct, so
     * no this qualifier is needed.
     */
    public void setSN(String sN) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setSN]");
        SN = sN;
    }

    public String getTOTP() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getTOTP]");
        return TOTP;
    }

    /**
     * Again the parameter tOTP differs from the field TOTP only in its first letter, which is what
     * lets the unqualified assignment target the field.
     */
    public void setTOTP(String tOTP) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setTOTP]");
        TOTP = tOTP;
    }

    public String getUdid() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getUdid]");
        return udid;
    }

    public void setUdid(String udid) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setUdid]");
        this.udid = udid;
    }

    public String getTotp_time_interval() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getTotp_time_interval]");
        return totp_time_interval;
    }

    public void setTotp_time_interval(String totp_time_interval) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setTotp_time_interval]");
        this.totp_time_interval = totp_time_interval;
    }

    public String getTotp_otp_length() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getTotp_otp_length]");
        return totp_otp_length;
    }

    public void setTotp_otp_length(String totp_otp_length) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setTotp_otp_length]");
        this.totp_otp_length = totp_otp_length;
    }

    public String getFunction() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getFunction]");
        return function;
    }

    public void setFunction(String function) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setFunction]");
        this.function = function;
    }

    public String getPhoneType() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getPhoneType]");
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setPhoneType]");
        this.phoneType = phoneType;
    }

    public String getOcra_suite() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getOcra_suite]");
        return ocra_suite;
    }

    public void setOcra_suite(String ocra_suite) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setOcra_suite]");
        this.ocra_suite = ocra_suite;
    }

    public String getStart() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getStart]");
        return start;
    }

    public void setStart(String start) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setStart]");
        this.start = start;
    }

    public String getEnd() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getEnd]");
        return end;
    }

    public void setEnd(String end) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setEnd]");
        this.end = end;
    }

    public String getCert() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getCert]");
        return cert;
    }

    public void setCert(String cert) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setCert]");
        this.cert = cert;
    }

    /**
     * Returns the primitive directly, so unlike the string getters it can never yield null.
     */
    public int getId() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getId]");
        return id;
    }

    /**
     * Any int is accepted, including 0 and negatives, and it overwrites the current id.
     */
    public void setId(int id) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setId]");
        this.id = id;
    }

    public String getMult() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getMult]");
        return mult;
    }

    public void setMult(String mult) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setMult]");
        this.mult = mult;
    }

    /**
     * Stored as a string rather than a boolean. Any meaning given to its content is decided
     * outside this class.
     */
    public String getJailbreak() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getJailbreak]");
        return jailbreak;
    }

    public void setJailbreak(String jailbreak) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setJailbreak]");
        this.jailbreak = jailbreak;
    }

    public String getIp() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getIp]");
        return ip;
    }

    public void setIp(String ip) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setIp]");
        this.ip = ip;
    }

    public String getUuid() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getUuid]");
        return uuid;
    }

    public void setUuid(String uuid) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setUuid]");
        this.uuid = uuid;
    }

    public String getPushAppKey() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getPushAppKey]");
        return pushAppKey;
    }

    public void setPushAppKey(String pushAppKey) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setPushAppKey]");
        this.pushAppKey = pushAppKey;
    }

    /**
     * The accessor name keeps the lower-case s of the field sPort after get, so bean introspection
     * reports the property as sPort.
     */
    public String getsPort() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getsPort]");
        return sPort;
    }

    public void setsPort(String sPort) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setsPort]");
        this.sPort = sPort;
    }

    /**
     * otpAlg is stored separately from algorithm. This class neither links nor reconciles the two.
     */
    public String getOtpAlg() {
        LogUtils.loge(TAG, "[TokenCardInfoBean.getOtpAlg]");
        return otpAlg;
    }

    public void setOtpAlg(String otpAlg) {
        LogUtils.loge(TAG, "[TokenCardInfoBean.setOtpAlg]");
        this.otpAlg = otpAlg;
    }
}
