/*
 * Carries the scanner configuration: server host, port and protocol, resource IDs for the public
 * key and layout, feature flags and endpoint paths. It can be passed through Intents and Bundles
 * as a Parcelable. A new instance starts from the field defaults with companyName taken from
 * NativeHelper. A parceled copy is rebuilt by the Parcel constructor, which must read fields in
 * exactly the order writeToParcel writes them. Setters store values as given, with no checks.
 */
package com.galtenex.scan;

import android.os.Parcel;
import android.os.Parcelable;

import org.opencv.R;

import app.strings.NativeHelper;

/**
 * All 23 fields are written to and read from the parcel, so a copy keeps every setting, including
 * null appCode and companyCode.
 */
public class QRCodeParam implements Parcelable {

    /**
     * 公司信息
     */
    private String companyName = "";
    /**
     * 接口地址
     */
    private String ip = "qr.server.example";
    /**
     * 端口
     */
    private String port = "80";

    /**
     * Defaults to http. Like ip and port, it is stored and parceled as a plain string.
     */
    private String protocol = "http";
    /**
     * 使用默认的验证公钥
     */
    private int defaultKeyResId = R.raw.public_key_1;
    /**
     * 默认的qr码大小
     */
    private int defaultQRCodeSize = 25;

    /**
     * 调试模式，显示验证值
     */
    private boolean isDebug = false;

    /**
     * 是否啟用公司碼的確認 默認是 false
     */
    private boolean isVerificationCompanyCode = false;

    /**
     * zoom 参数调整
     */
    private int zoom = -1;
    /**
     * 限制调整图片水平角度 true：限制 false：不限制
     */
    private boolean isTiltDetection = false;

    /**
     * 隐藏底部按钮布局
     */
    private boolean isHaveBarcode = false;

    /**
     * 加密接口：true密码验证成功调转验证列表；false:跳转密码验证
     */
    private boolean isSecretCode = false;
    /**
     * 扫码：true只能扫描二维码；false:任意扫描
     */
    private boolean isOnlyScanQRcode = false;


    /**
     * 应用标识码
     */
    private String appCode = null;


    /**
     * 公司标识码
     */
    private String companyCode = null;

    /**
     * 是否上传扫码成功率 true：上传；false；不上传
     */
    private boolean isUpload = false;
    /**
     * 布局ID
     */
    private int layoutId = R.layout.qr_surface_view2;
    /**
     * 扫码成功率上传URL
     */
    private String uploadUrl = "/api-web/webservice/sqr/uploadSuccessRate";

    /**
     * 离线加密 true：离线加密；false：在线加密；
     */
    private boolean isOfflineCode = false;

    /**
     * 离线加密 获取Offline 验证参数的http请求URL
     */
    private String OfflineT_ValueUrl = "/api-web/webservice/sqr/getSuccessRate";

    /**
     * 是否请求 T_value值 ；true：请求 用于识别图片 ；false: 本地使用
     */
    private boolean isRequest_T_Value = true;

    /**
     * 扫码成功率 请求T_Value的http请求URL
     */
    private String T_Value_Url = "/apiSqr/sqrDataAnalyze/getData";

    /**
     * 是否需要前光灯
     */
    private boolean isFalsh = true;

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isOnlyScanQRcode() {
        return isOnlyScanQRcode;
    }

    public void setOnlyScanQRcode(boolean onlyScanQRcode) {
        isOnlyScanQRcode = onlyScanQRcode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public boolean isHaveBarcode() {
        return isHaveBarcode;
    }

    public void setHaveBarcode(boolean haveBarcode) {
        isHaveBarcode = haveBarcode;
    }

    public boolean isSecretCode() {
        return isSecretCode;
    }

    public void setSecretCode(boolean secretCode) {
        isSecretCode = secretCode;
    }

    /**
     * Returns -1 until set; the value passes through the parcel unchanged.
     */
    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public boolean isTiltDetection() {
        return isTiltDetection;
    }

    public void setTiltDetection(boolean tiltDetection) {
        isTiltDetection = tiltDetection;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getDefaultKeyResId() {
        return defaultKeyResId;
    }

    public void setDefaultKeyResId(int defaultKeyResId) {
        this.defaultKeyResId = defaultKeyResId;
    }

    public int getDefaultQRCodeSize() {
        return defaultQRCodeSize;
    }

    public void setDefaultQRCodeSize(int defaultQRCodeSize) {
        this.defaultQRCodeSize = defaultQRCodeSize;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isUpload() {
        return isUpload;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    /**
     * Returns a path beginning with a slash, not a full URL; host, port and protocol are kept in
     * their own fields.
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public boolean isRequest_T_Value() {
        return isRequest_T_Value;
    }

    public void setRequest_T_Value(boolean request_T_Value) {
        isRequest_T_Value = request_T_Value;
    }

    public String getT_Value_Url() {
        return T_Value_Url;
    }

    public void setT_Value_Url(String t_Value_Url) {
        T_Value_Url = t_Value_Url;
    }

    /**
     * Field initializers run first, then this replaces the empty-string companyName with a string
     * looked up from NativeHelper by number. The Parcel constructor does not run this body, so a
     * parceled copy keeps the sender's companyName.
     */
    public QRCodeParam() {
        companyName = NativeHelper.getString(1439);
    }

    public boolean isVerificationCompanyCode() {
        return isVerificationCompanyCode;
    }

    public void setVerificationCompanyCode(boolean verificationCompanyCode) {
        isVerificationCompanyCode = verificationCompanyCode;
    }

    public boolean isOfflineCode() {
        return isOfflineCode;
    }

    public void setOfflineCode(boolean offlineCode) {
        isOfflineCode = offlineCode;
    }

    public String getOfflineT_ValueUrl() {
        return OfflineT_ValueUrl;
    }

    public void setOfflineT_ValueUrl(String offlineT_ValueUrl) {
        OfflineT_ValueUrl = offlineT_ValueUrl;
    }

    public boolean isFalsh() {
        return isFalsh;
    }

    public void setFalsh(boolean falsh) {
        isFalsh = falsh;
    }

    /**
     * Strings, ints and booleans share one unnamed stream, so adding, removing or reordering a
     * field on one side but not the other shifts every later read and scrambles the values.
     */
    protected QRCodeParam(Parcel in) {
        companyName = in.readString();
        ip = in.readString();
        port = in.readString();
        protocol = in.readString();
        defaultKeyResId = in.readInt();
        defaultQRCodeSize = in.readInt();
        // Each boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isDebug = in.readByte() != 0;
        isVerificationCompanyCode = in.readByte() != 0;
        zoom = in.readInt();
        isTiltDetection = in.readByte() != 0;
        isHaveBarcode = in.readByte() != 0;
        isSecretCode = in.readByte() != 0;
        isOnlyScanQRcode = in.readByte() != 0;
        // readString returns null for a string written as null, so the null defaults of appCode
        // and companyCode survive the round trip.
        appCode = in.readString();
        companyCode = in.readString();
        isUpload = in.readByte() != 0;
        layoutId = in.readInt();
        uploadUrl = in.readString();
        isOfflineCode = in.readByte() != 0;
        OfflineT_ValueUrl = in.readString();
        isRequest_T_Value = in.readByte() != 0;
        T_Value_Url = in.readString();
        isFalsh = in.readByte() != 0;
    }

    /**
     * Parcelable requires this public static CREATOR field, which the platform uses to rebuild
     * instances. newArray returns an array of the requested length with every slot null.
     */
    public static final Creator<QRCodeParam> CREATOR = new Creator<QRCodeParam>() {
        @Override
        public QRCodeParam createFromParcel(Parcel in) {
            return new QRCodeParam(in);
        }

        @Override
        public QRCodeParam[] newArray(int size) {
            return new QRCodeParam[size];
        }
    };

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field once, in declaration order. flags is ignored because no field is itself
     * Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companyName);
        dest.writeString(ip);
        dest.writeString(port);
        dest.writeString(protocol);
        dest.writeInt(defaultKeyResId);
        dest.writeInt(defaultQRCodeSize);
        // Example: isDebug true writes byte 1, which the Parcel constructor reads back as 1 != 0,
        // that is true.
        dest.writeByte((byte) (isDebug ? 1 : 0));
        dest.writeByte((byte) (isVerificationCompanyCode ? 1 : 0));
        dest.writeInt(zoom);
        dest.writeByte((byte) (isTiltDetection ? 1 : 0));
        dest.writeByte((byte) (isHaveBarcode ? 1 : 0));
        dest.writeByte((byte) (isSecretCode ? 1 : 0));
        dest.writeByte((byte) (isOnlyScanQRcode ? 1 : 0));
        dest.writeString(appCode);
        dest.writeString(companyCode);
        dest.writeByte((byte) (isUpload ? 1 : 0));
        dest.writeInt(layoutId);
        dest.writeString(uploadUrl);
        dest.writeByte((byte) (isOfflineCode ? 1 : 0));
        dest.writeString(OfflineT_ValueUrl);
        dest.writeByte((byte) (isRequest_T_Value ? 1 : 0));
        dest.writeString(T_Value_Url);
        // isFalsh comes last on both sides; a new field added after it in both methods keeps the
        // two orders matched.
        dest.writeByte((byte) (isFalsh ? 1 : 0));
    }
}
