// Stand-in for the token server the app talks to (the real server cannot be had): one token as the
// server issues and holds it. Fill the public fields you care about, hand it to TokenServer.issue,
// and the server fills the rest (SN, seeds, codes) and keeps the record.
package com.galtenex.server;

import java.security.cert.X509Certificate;

public class Issued {

    /** PBKDF2 iterations of every key the app derives for a token (Constants.DEFAULT_KEYITER). */
    public static final int KEY_ITER = 27692;

    /**
     * A photo card's layout as the app reads it (PhotoTokenFragment/UIUtils: items by name, string types, sizes
     * in dp): background image (shipped in the package under its name), user photo (shipped under the user id),
     * a text, the user id, the OTP and a QR code of "userid|OTP".
     */
    public static final String PHOTO_CARD = "{"
            + "\"item1\":{\"type\":\"FRONT_BG_IMAGE\",\"x\":\"0\",\"y\":\"0\",\"w\":\"300\",\"h\":\"190\",\"value\":\"card.png\"},"
            + "\"item2\":{\"type\":\"PHOTO\",\"x\":\"10\",\"y\":\"10\",\"w\":\"60\",\"h\":\"80\"},"
            + "\"item3\":{\"type\":\"S_LABEL\",\"x\":\"80\",\"y\":\"10\",\"w\":\"210\",\"h\":\"30\",\"value\":\"Staff card\",\"fontSize\":\"14\"},"
            + "\"item4\":{\"type\":\"D_LABEL\",\"x\":\"80\",\"y\":\"40\",\"w\":\"210\",\"h\":\"20\",\"value\":\"username\",\"fontSize\":\"12\"},"
            + "\"item5\":{\"type\":\"OTP\",\"x\":\"10\",\"y\":\"100\",\"w\":\"180\",\"h\":\"40\",\"fontSize\":\"20\"},"
            + "\"item6\":{\"type\":\"QRCODE\",\"x\":\"200\",\"y\":\"90\",\"w\":\"90\",\"h\":\"90\"}}";

    // ---- what the token is (set before issue; null means "server chooses") ----
    public String sn;
    public String userId;
    public String userName;
    public String title;
    /** TOTP seed, hex. */
    public String seed;
    /** OCRA seed, hex. */
    public String ocraSeed;
    /** Null: "OCRA-1:HOTP-SHA1-<digits>:QA64-T<interval>S" (SM3 for "sm" tokens), the otpauth QR's rule. */
    public String ocraSuite;
    public int interval = 30;
    public int digits = 6;
    /** Message/package cipher: "hmac" (AES) or "sm" (SM4). Null on the wire for PKI tokens. */
    public String algorithm = "hmac";
    /** OTP algorithm of the card: null, "hmac", "sm", "sm3", "sm4" or "SHA256". */
    public String otpAlg;
    /** Cards.column5: "10" (all tabs), "20" (no camera), "30" (OTP only), or a card layout (photo card, e.g. PHOTO_CARD). */
    public String cardType = "10";
    /** Function digits of the card (1 challenge, 2 scan, 3 dual channel, 4 push, 5 input, 6 easy login). */
    public String function = "12356";
    /** Null for an OTP token, "60" for soft PKI, "61" for a PKI certificate on the Bluetooth key. */
    public String pki;
    public String actCode;
    public String downloadCode;
    public int mult;
    /** The download code doubles as the activation code (the QR URL carries ha=1). */
    public boolean ha;
    /** 1005 QR cipher: true AES (act code 10050), false SM4. Null: AES unless algorithm is "sm". */
    public Boolean aesQr;
    public long start;
    /** Expiry, epoch ms; 0 = none. */
    public long end;
    public boolean allowJailbreak = true;
    /** Re-authentication factors the server offers for this token (S7 authenType). */
    public String authenTypes = "Pin,Face";
    /** Step-up PIN held by the server; null = no PIN set. */
    public String pin = "123456";
    /** Push server of the card ("host[:port]", card key "ip"), its app key and register port; null = no push settings. */
    public String pushIp;
    public String pushAppKey;
    public String sPort;

    // ---- what the server set at issue ----
    public String downloadId;
    public String uuid;

    // ---- what the server learned or holds afterwards ----
    /** ANDROID_ID of the device that downloaded the token; the token's message key needs it. */
    public volatile String udid;
    /** Push id the device sent with its download (card key "pushid"). */
    public volatile String pushId;
    public volatile boolean downloaded;
    /** First use confirmed over S3. */
    public volatile boolean confirmed;
    public volatile int confirmFailures;
    /** Face enrolled over S7 (the uploaded picture). */
    public volatile byte[] face;
    /** Certificate issued for the PKI token's CSR. */
    public volatile X509Certificate userCert;

    /** OTP type the app uses for this card (UserListActivity: otpAlg, else algorithm). */
    public int otpType() {
        if (otpAlg == null) {
            return algorithmType();
        }
        if ("sm3".equals(otpAlg)) {
            return 2;
        } else if ("sm4".equals(otpAlg)) {
            return 3;
        } else if ("sm".equals(otpAlg)) {
            return 1;
        } else if ("SHA256".equals(otpAlg)) {
            return 4;
        }
        return 0;
    }

    /** Symmetric algorithm type of the token's messages: 1 SM4, 0 AES. */
    public int algorithmType() {
        return "sm".equals(algorithm) ? 1 : 0;
    }

    /** The code the package (VirtualCard.dat) is encrypted with. */
    public String packageCode() {
        if ("60".equals(pki)) {
            return "SOFT_PKI";
        } else if ("61".equals(pki)) {
            return "HARD_PKI";
        }
        return ha ? downloadCode : actCode;
    }

    /** Whether the 1005 QR and the S1 data are AES (act code 10050) rather than SM4. */
    public boolean aesDownload() {
        return aesQr != null ? aesQr : !"sm".equals(algorithm);
    }

    @Override
    public String toString() {
        return "Issued[sn=" + sn + ", userId=" + userId + ", pki=" + pki + ", algorithm=" + algorithm
                + ", downloadId=" + downloadId + ", downloaded=" + downloaded + ", udid=" + udid + "]";
    }
}
