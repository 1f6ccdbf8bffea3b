// Stand-in for the token server the app talks to (the real server cannot be had). A working server on
// 127.0.0.1 (a free port, plain HTTP, plus an HTTPS listener with a certificate from the server's own
// CA) that answers the server interfaces the app calls (S1-S8 below), by the rules the
// app's code implies. It holds the tokens it issued (seed, SN, user id, activation and download
// codes, key iterations 27692, algorithm), builds their encrypted packages, checks OTPs, keeps login /
// transaction sessions and signs PKI requests. Crypto and OTP rules are the app's own classes on the
// class path (YESsafeTokenSDK, OtpGenerator, Utility/OCRA, AES256Concrete, SM4Utils, Transaction):
// server and app share those rules, so the same code runs on both sides.
//
// Paths: S1/S2 /token/download (POST with data / GET), S3 /token/active, S4/S5 /rpc (XML-RPC when
// the method has a dot, else the REST form), S6 /EASYLogin/login, S7 /reauth/<SN>,
// S8 /YESsafeToken3Server/download.
package com.galtenex.server;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base32;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.utils.Utility;
import com.galtenex.library.Transaction;
import com.galtenex.library.YESsafeTokenSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.strings.NativeHelper;

public class TokenServer {

    /** Version field of the QR texts (scan paths need >= 2.0, the add-token path >= 3 and <= the app's). */
    public static final String QR_VERSION = "3.0";
    /** Name of the server certificate file inside a token package (card JSON "cert"). */
    public static final String CERT_FILE = "server.cer";
    private static final String UTF8 = "UTF-8";
    private static final int MAX_CONFIRM_FAILURES = 5;
    private static final int MAX_STEP_UP_FAILURES = 3;

    /** One request the app sent, with the fields the server read from it (decrypted where it could). */
    public static class Logged {
        /** "S1".."S8", or "?" for an unknown path. */
        public volatile String iface;
        public final String method;
        public final String uri;
        public final String body;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public volatile String outcome;

        Logged(String iface, String method, String uri, String body) {
            this.iface = iface;
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return iface + " " + method + " " + uri + " " + fields + " -> " + outcome;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final ServerPki pki;
    private final ExecutorService pool;
    private final HttpServer http;
    private final HttpsServer https;
    private final Exception httpsFailure;
    private final Map<String, Issued> tokens = new ConcurrentHashMap<String, Issued>();
    private final Map<String, Issued> downloads = new ConcurrentHashMap<String, Issued>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<Logged> log = new CopyOnWriteArrayList<Logged>();
    private volatile Session lastSession;

    /** Starts the server on 127.0.0.1, free ports. */
    public static TokenServer start() throws Exception {
        return new TokenServer();
    }

    private TokenServer() throws Exception {
        if (Security.getProvider("SM") == null) {
            // SM4Utils.getCipherKey needs the "SM" provider (the app adds it in Global's static block).
            Security.addProvider(new cn.wind.smjce.jce.provider.SMProvider());
        }
        pki = new ServerPki();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "token-server");
            t.setDaemon(true);
            return t;
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        };
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", handler);
        http.setExecutor(pool);
        HttpsServer tls = null;
        Exception failure = null;
        try {
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(pki.tlsContext()));
            tls.createContext("/", handler);
            tls.setExecutor(pool);
            tls.start();
        } catch (Exception e) {
            // the plain listener serves every interface; httpsBaseUrl() reports this failure
            failure = e;
            tls = null;
        }
        https = tls;
        httpsFailure = failure;
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The same interfaces over TLS; the certificate chains to caCertificate() (names 127.0.0.1, localhost, token-server.example). */
    public String httpsBaseUrl() {
        if (https == null) {
            throw new IllegalStateException("HTTPS listener did not start", httpsFailure);
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        pool.shutdownNow();
    }

    /** A 640 x 480 (or any w x h) NV21 camera frame showing text as a QR code; see QrCodes. */
    public static byte[] qrImageNv21(String text, int w, int h) {
        return QrCodes.nv21(text, w, h);
    }

    public X509Certificate caCertificate() {
        return pki.caCert;
    }

    /** The certificate carried in token packages (easy-login signatures, RSA login parameters, TLS). */
    public X509Certificate serverCertificate() {
        return pki.serverCert;
    }

    // ------------------------------------------------------------------ tokens

    public Issued issueToken(String userId) {
        Issued spec = new Issued();
        spec.userId = userId;
        return issue(spec);
    }

    /** A PKI token: "60" soft PKI (key pair on the phone), "61" certificate on the Bluetooth key. */
    public Issued issuePkiToken(String userId, String type) {
        Issued spec = new Issued();
        spec.userId = userId;
        spec.pki = type;
        spec.cardType = type;
        spec.function = "3";
        return issue(spec);
    }

    /** Fills what the spec leaves open and holds the token. */
    public Issued issue(Issued t) {
        if (t.userId == null) {
            t.userId = "user" + digits(6);
        }
        if (t.sn == null) {
            t.sn = "TS" + digits(10);
        }
        if (t.userName == null) {
            t.userName = t.userId;
        }
        if (t.title == null) {
            t.title = "Token";
        }
        if (t.pki != null) {
            t.algorithm = "hmac";
            t.cardType = t.pki;
        }
        if (t.seed == null) {
            t.seed = hex(20);
        }
        if (t.ocraSeed == null) {
            t.ocraSeed = hex(20);
        }
        if (t.ocraSuite == null) {
            t.ocraSuite = "OCRA-1:HOTP-" + ("sm".equals(t.algorithm) ? "SM3" : "SHA1") + "-" + t.digits + ":QA64-T"
                    + t.interval + "S";
        }
        if (t.downloadCode == null) {
            t.downloadCode = digits(8);
        }
        if (t.actCode == null) {
            t.actCode = t.ha ? t.downloadCode : digits(8);
        }
        if (t.start == 0) {
            t.start = System.currentTimeMillis();
        }
        if (t.end == 0) {
            t.end = t.start + 365L * 24 * 3600 * 1000;
        }
        t.downloadId = hex(12);
        t.uuid = hex(16);
        tokens.put(t.sn, t);
        downloads.put(t.downloadId, t);
        return t;
    }

    public Issued token(String sn) {
        return tokens.get(sn);
    }

    public Collection<Issued> tokens() {
        return tokens.values();
    }

    // ------------------------------------------------------------------ OTP rules (the app's code)

    public String currentOtp(Issued t) {
        return totp(t, System.currentTimeMillis());
    }

    public String totp(Issued t, long millis) {
        try {
            return app.crypto.sm.OtpGenerator.generateOtp(t.seed, millis, t.interval, t.digits, t.otpType());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** OCRA response to a challenge now (offline challenge QR 1001, the challenge tab). */
    public String ocra(Issued t, String challenge) {
        return ocraAt(t, challenge, Utility.bigInteger(t.ocraSuite));
    }

    /** Authorization code of a transaction text "from=..|to=..|amount=.." (offline sign QR 1002). */
    public String signCode(Issued t, String transactionText) {
        return ocra(t, transactionChallenge(transactionText));
    }

    /** TOTP within one time step of now. */
    public boolean checkTotp(Issued t, String otp) {
        long now = System.currentTimeMillis();
        for (int d = -1; d <= 1; d++) {
            if (totp(t, now + d * t.interval * 1000L).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /** OCRA response within one time step of now. */
    public boolean checkOcra(Issued t, String challenge, String otp) {
        BigInteger step = Utility.bigInteger(t.ocraSuite);
        for (int d = -1; d <= 1; d++) {
            if (ocraAt(t, challenge, step.add(BigInteger.valueOf(d))).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    private String ocraAt(Issued t, String challenge, BigInteger step) {
        CardInfo card = new CardInfo();
        card.setOcrasuite(t.ocraSuite);
        card.setOcraseed(t.ocraSeed);
        return Utility.generateOtp(card, step, challenge, t.otpType());
    }

    private static String transactionChallenge(String text) {
        try {
            return new Transaction().toTransaction(text).to24String();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ------------------------------------------------------------------ QR texts

    /**
     * act 1005: Base64 of the download URL encrypted with the download code, '|', the act code. A
     * Bluetooth-key token's URL also names its SN, the container the key makes the key pair in.
     */
    public String qrDownload(Issued t) {
        String url = baseUrl() + "/token/download?code=" + t.downloadId + "&act=1005&version=" + QR_VERSION
                + (t.pki != null ? "&type=" + t.pki : "") + ("61".equals(t.pki) ? "&SN=" + t.sn : "")
                + (t.mult > 0 ? "&mult=" + t.mult : "")
                + (t.ha ? "&ha=1" : "");
        return b64(encryptWithCode(t.aesDownload(), t.downloadCode, utf8(url))) + "|act="
                + (t.aesDownload() ? "10050" : "1005");
    }

    /** act 1006: the plain download URL (no download code; the package still needs the activation code). */
    public String qrPlainDownload(Issued t) {
        return baseUrl() + "/token/download?code=" + t.downloadId + "&act=1006&version=" + QR_VERSION
                + (t.mult > 0 ? "&mult=" + t.mult : "");
    }

    /** Unversioned otpauth://totp URI (one TOTP secret, Base32), the common authenticator form. */
    public String qrOtpauth(Issued t) {
        return "otpauth://totp/" + t.title + ":" + t.sn + "?secret=" + base32(t.seed) + "&issuer=" + t.title
                + "&digits=" + t.digits + "&period=" + t.interval + "&algorithm=" + t.algorithm
                + (t.mult > 0 ? "&mult=" + t.mult : "");
    }

    /**
     * Unversioned act=1006 text: Base64 of an otpauth URI with TOTP and OCRA secrets, encrypted with
     * the activation code (AES, or SM4 for "sm" tokens, act code 10061), '|', the act code.
     */
    public String qrOtpauthProtected(Issued t) {
        String hash = t.ocraSuite.split(":")[1].split("-")[1];
        String uri = "otpauth://totp/" + t.title + ":" + t.sn + "?secret=" + base32(t.seed) + "&secret2="
                + base32(t.ocraSeed) + "&x=" + t.interval + "&length=" + t.digits + "&type=" + t.cardType
                + "&userid=" + t.userId + "&algorithm=" + t.algorithm + "&otpAlg=" + hash + "&expired=" + t.end
                + "&act=1006&version=" + QR_VERSION + "&tokenServer=" + baseUrl() + "|mult=" + t.mult;
        boolean aes = !"sm".equals(t.algorithm);
        return b64(encryptWithCode(aes, t.actCode, utf8(uri))) + "|act=" + (aes ? "1006" : "10061");
    }

    /** act 1001: offline challenge; the app shows the OCRA response (see ocra()). */
    public String qrChallenge(Issued t, String challenge) {
        return tokenQr(t, "challenge=" + challenge, 1001);
    }

    /** act 1002: offline transaction to sign; the app shows the authorization code (see signCode()). */
    public String qrSign(Issued t, String from, String to, String amount) {
        return tokenQr(t, transactionText(from, to, amount), 1002);
    }

    /** act 1003: online login; the app answers with its TOTP over method (with a '.' XML-RPC, else REST). */
    public String qrLogin(Issued t, String method) {
        return qr(newSession(t, 1003, method));
    }

    public String qrLogin(Issued t) {
        return qrLogin(t, "RS.login");
    }

    /** act 1004: online transaction; the app shows it and confirms with OCRA over the transaction. */
    public String qrTransaction(Issued t, String from, String to, String amount) {
        return qrTransaction(t, "RS.transaction", from, to, amount);
    }

    public String qrTransaction(Issued t, String method, String from, String to, String amount) {
        Session s = newSession(t, 1004, method);
        s.from = from;
        s.to = to;
        s.amount = amount;
        return qr(s);
    }

    /** act 1007: easy login, signed by the server certificate of the token's package. */
    public String qrEasyLogin() {
        Session s = new Session(hex(16), 1007, null, null, null);
        sessions.put(s.id, s);
        lastSession = s;
        String text = baseUrl() + "/EASYLogin/login?version=" + QR_VERSION + "&act=1007&sessionkey=" + s.id;
        try {
            return text + "|" + pki.signSha1(text.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A push notification's message: "<SN>|<QR text>". */
    public String pushMessage(Issued t, String qr) {
        return t.sn + "|" + qr;
    }

    /** A login (1003) or transaction (1004) session to adjust (code, confirm, stepUp, c) before qr(). */
    public Session newSession(Issued t, int act, String method) {
        Session s = new Session(hex(12), act, t.sn, method, hex(8));
        sessions.put(s.id, s);
        lastSession = s;
        return s;
    }

    /** The QR of a 1003/1004 session: its login string encrypted with the token's message key. */
    public String qr(Session s) {
        Issued t = tokens.get(s.sn);
        String login = baseUrl() + "/rpc?s=" + s.id + "&m=" + s.method + "&o=" + s.op
                + (s.code != null ? "&code=" + s.code : "") + (t.pki != null ? "&type=" + t.pki : "");
        return tokenQr(t, login, s.act);
    }

    public Session session(String id) {
        return sessions.get(id);
    }

    public Session lastSession() {
        return lastSession;
    }

    public List<Logged> requests() {
        return new ArrayList<Logged>(log);
    }

    public List<Logged> requests(String iface) {
        List<Logged> out = new ArrayList<Logged>();
        for (Logged l : log) {
            if (l.iface.equals(iface)) {
                out.add(l);
            }
        }
        return out;
    }

    private String tokenQr(Issued t, String text, int act) {
        return b64(esym(t, utf8(text))) + "|version=" + QR_VERSION + "&act=" + act;
    }

    private static String transactionText(String from, String to, String amount) {
        return "from=" + from + "|to=" + to + "|amount=" + amount;
    }

    // ------------------------------------------------------------------ token crypto

    private static String tokenJson(Issued t) {
        return "{\"column1\":\"" + t.sn + "\",\"keyIter\":\"" + Issued.KEY_ITER + "\"}";
    }

    /** The token's message key (YESsafeTokenSDK.encryptBySymmetric); needs the device's ANDROID_ID. */
    private byte[] esym(Issued t, byte[] data) {
        if (t.udid == null) {
            throw new IllegalStateException("token " + t.sn + " has no device yet (download it, or set udid)");
        }
        try {
            return YESsafeTokenSDK.encryptBySymmetric(data, tokenJson(t), t.udid, Issued.KEY_ITER, 256,
                    t.algorithmType(), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] dsym(Issued t, byte[] data) throws Exception {
        return YESsafeTokenSDK.decryptBySymmetric(data, tokenJson(t), t.udid, Issued.KEY_ITER, 256,
                t.algorithmType(), false);
    }

    /** AES with PBKDF2(code, salt = code) or SM4 with SM4Utils.getCipherKey(code, code). */
    private static byte[] encryptWithCode(boolean aes, String code, byte[] data) {
        try {
            if (aes) {
                byte[] key = new AES256Concrete(256).getEncryptedPassword(code, code.getBytes(UTF8), Issued.KEY_ITER);
                return AES256Concrete.encode(data, key);
            }
            return SM4Utils.encryptSm4EcbNoPadding(SM4Utils.getCipherKey(code, code), data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decryptWithCode(boolean aes, String code, byte[] data) throws Exception {
        if (aes) {
            byte[] key = new AES256Concrete(256).getEncryptedPassword(code, code.getBytes(UTF8), Issued.KEY_ITER);
            return AES256Concrete.decode(data, key);
        }
        return SM4Utils.decryptSm4EcbNoPadding(SM4Utils.getCipherKey(code, code), data);
    }

    /** cardinfo.zip: VirtualCard.dat (token JSON encrypted with the package code) and the server certificate. */
    byte[] buildPackage(Issued t, String phoneType) throws Exception {
        JSONObject seed = new JSONObject();
        if (t.pki != null) {
            JSONObject sign = new JSONObject();
            sign.put("cert", Base64.getEncoder().encodeToString(t.userCert.getEncoded()));
            seed.put("SIGN", sign);
        } else {
            JSONObject totp = new JSONObject();
            totp.put("interval", String.valueOf(t.interval));
            totp.put("length", String.valueOf(t.digits));
            totp.put("type", "2");
            totp.put("seed", t.seed);
            seed.put("TOTP", totp);
            JSONObject ocra = new JSONObject();
            ocra.put("suite", t.ocraSuite);
            ocra.put("type", "3");
            ocra.put("seed", t.ocraSeed);
            seed.put("OCRA", ocra);
        }
        JSONObject card = new JSONObject();
        card.put("title", t.title);
        card.put("username", t.userName);
        card.put("userid", t.userId);
        card.put("SN", t.sn);
        card.put("udid", t.udid);
        card.put("phoneType", phoneType);
        card.put("totp_time_interval", String.valueOf(t.interval));
        card.put("totp_otp_length", String.valueOf(t.digits));
        card.put("function", t.function);
        card.put("ocra_suite", t.ocraSuite);
        if (t.pki == null) {
            card.put("algorithm", t.algorithm);
            card.put("TOTP", "1");
            card.put("OCRA", "1");
        } else {
            card.put("certBody", ServerPki.pem("CERTIFICATE", t.userCert.getEncoded()));
        }
        if (t.otpAlg != null) {
            card.put("otpAlg", t.otpAlg);
        }
        card.put("start", String.valueOf(t.start));
        card.put("end", String.valueOf(t.end));
        card.put("cert", CERT_FILE);
        card.put("keyIter", String.valueOf(Issued.KEY_ITER));
        card.put("tokenServer", baseUrl());
        if (t.pki == null) {
            // first use is confirmed with an OTP (S3); a PKI token has none
            card.put("activeUrl", baseUrl() + "/token/active");
        }
        card.put("uuid", t.uuid);
        card.put("mult", String.valueOf(t.mult));
        card.put("reaUrl", baseUrl() + "/reauth");
        card.put("allowJailbreak", String.valueOf(t.allowJailbreak));
        if (t.pushIp != null) {
            card.put("ip", t.pushIp).put("pushid", t.pushId).put("pushAppKey", t.pushAppKey).put("sPort", t.sPort);
        }
        JSONObject token = new JSONObject();
        token.put("version", "1");
        token.put("column1", t.sn);
        token.put("column2", t.pki != null ? t.pki : "");
        token.put("column3", t.userId);
        token.put("column4", seed.toString());
        token.put("column5", t.cardType);
        token.put("column6", card.toString());
        token.put("column7", "");
        token.put("column8", String.valueOf(t.end));
        boolean aes = t.pki != null || !"sm".equals(t.algorithm);
        byte[] dat = encryptWithCode(aes, t.packageCode(), utf8(token.toString()));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bos);
        zip.putNextEntry(new ZipEntry("VirtualCard.dat"));
        zip.write(dat);
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry(CERT_FILE));
        zip.write(pki.serverCert.getEncoded());
        zip.closeEntry();
        if (t.cardType.startsWith("{")) {
            // a photo card: the background image its layout names, and the user photo (named by the user id)
            JSONObject layout = new JSONObject(t.cardType);
            for (java.util.Iterator<String> k = layout.keys(); k.hasNext(); ) {
                JSONObject item = layout.getJSONObject(k.next());
                if ("FRONT_BG_IMAGE".equals(item.optString("type")) && item.has("value")) {
                    zip.putNextEntry(new ZipEntry(item.getString("value")));
                    zip.write(png(300, 190, 0xd8e4f0));
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry(t.userId));
            zip.write(png(60, 80, 0x806040));
            zip.closeEntry();
        }
        zip.close();
        return bos.toByteArray();
    }

    /** A picture of one colour, PNG. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------ HTTP

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String iface = path.startsWith("/token/download") ? ("GET".equals(ex.getRequestMethod()) ? "S2" : "S1")
                : path.startsWith("/token/active") ? "S3"
                : path.startsWith("/rpc") ? "S4"
                : path.startsWith("/EASYLogin/") ? "S6"
                : path.startsWith("/reauth/") ? "S7"
                : path.startsWith("/YESsafeToken3Server/download") ? "S8" : "?";
        Logged lg = new Logged(iface, ex.getRequestMethod(), ex.getRequestURI().toString(),
                "S7".equals(iface) ? "<" + body.length + " encrypted bytes>" : new String(body, UTF8));
        log.add(lg);
        try {
            if ("S1".equals(iface)) {
                s1(ex, lg, new String(body, UTF8));
            } else if ("S2".equals(iface)) {
                s2(ex, lg);
            } else if ("S3".equals(iface)) {
                s3(ex, lg);
            } else if ("S4".equals(iface)) {
                s4(ex, lg, new String(body, UTF8));
            } else if ("S6".equals(iface)) {
                s6(ex, lg);
            } else if ("S7".equals(iface)) {
                s7(ex, lg, path, body);
            } else if ("S8".equals(iface)) {
                s8(ex, lg, new String(body, UTF8) + "&" + ex.getRequestURI().getRawQuery());
            } else {
                lg.outcome = "404";
                send(ex, 404, "text/plain", utf8("no such path"));
            }
        } catch (Exception e) {
            lg.outcome = "500 " + e;
            send(ex, 500, "text/plain", utf8(String.valueOf(e)));
        }
    }

    /** S1: token package download with the download code (POST form; data encrypted with the code). */
    private void s1(HttpExchange ex, Logged lg, String body) throws Exception {
        Map<String, String> form = form(body, false);
        lg.fields.put("device", form.get("device"));
        lg.fields.put("os", form.get("os"));
        Issued t = form.get("code") == null ? null : downloads.get(form.get("code"));
        JSONObject r = new JSONObject();
        if (t == null) {
            r.put("errorCode", "3001").put("errorMsg", "Unknown download");
        } else if (t.downloaded) {
            r.put("errorCode", "3003").put("errorMsg", "Token already downloaded");
        } else {
            String data = null;
            try {
                byte[] enc = Base64.getMimeDecoder().decode(URLDecoder.decode(form.get("data"), UTF8));
                data = new String(decryptWithCode(t.aesDownload(), t.downloadCode, enc), UTF8);
            } catch (Exception e) {
                data = null;
            }
            if (data == null || !data.contains("udid=")) {
                r.put("errorCode", "3002").put("errorMsg", "Download code does not match");
            } else {
                int c = data.indexOf("&csr=");
                String csr = c < 0 ? null : data.substring(c + 5);
                lg.fields.putAll(form(c < 0 ? data : data.substring(0, c), false));
                lg.fields.put("csr", csr == null ? null : "<" + csr.length() + " chars>");
                String phoneType = lg.fields.get("phoneType");
                t.udid = lg.fields.get("udid") != null ? lg.fields.get("udid") : form.get("device");
                t.pushId = lg.fields.get("pushid");
                if (t.pki != null) {
                    if (csr == null) {
                        csr = form.get("csr");
                    }
                    try {
                        t.userCert = pki.signCsr(csr, t.userId, t.sn, t.start, t.end);
                    } catch (Exception e) {
                        t.userCert = null;
                    }
                }
                if (t.pki != null && t.userCert == null) {
                    r.put("errorCode", "3004").put("errorMsg", "Bad certificate request");
                    lg.outcome = "error 3004";
                    sendJson(ex, r);
                    return;
                }
                r.put("seedFileBody", Base64.getEncoder().encodeToString(buildPackage(t, phoneType)));
                if (t.pki == null) {
                    r.put("algorithm", t.algorithm);
                } else {
                    r.put("certBody", ServerPki.pem("CERTIFICATE", t.userCert.getEncoded()));
                }
                r.put("SN", t.sn).put("userid", t.userId).put("username", t.userName).put("title", t.title);
                r.put("function", t.function).put("start", String.valueOf(t.start)).put("end", String.valueOf(t.end));
                r.put("uuid", t.uuid).put("tokenServer", baseUrl()).put("mult", String.valueOf(t.mult));
                r.put("udid", t.udid).put("phoneType", phoneType).put("jailbreak", lg.fields.get("isJBreak"));
                t.downloaded = true;
            }
        }
        lg.outcome = r.has("errorCode") ? "error " + r.getString("errorCode") : "package " + t.sn;
        sendJson(ex, r);
    }

    /** S2: plain package download (GET; the QR's URL plus udid, phoneType and pushid). */
    private void s2(HttpExchange ex, Logged lg) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true);
        lg.fields.putAll(q);
        Issued t = q.get("code") == null ? null : downloads.get(q.get("code"));
        if (t == null || t.downloaded || t.pki != null || q.get("udid") == null) {
            lg.outcome = "404";
            send(ex, 404, "text/plain", utf8(t == null ? "unknown download" : "not downloadable"));
            return;
        }
        t.udid = q.get("udid");
        t.pushId = q.get("pushid");
        byte[] zip = buildPackage(t, q.get("phoneType"));
        t.downloaded = true;
        lg.outcome = "package " + t.sn;
        send(ex, 200, "application/zip", zip);
    }

    /** S3: first-use confirmation: uuid, sn and the current TOTP. */
    private void s3(HttpExchange ex, Logged lg) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true);
        lg.fields.putAll(q);
        Issued t = q.get("sn") == null ? null : tokens.get(q.get("sn"));
        String code;
        String msg;
        if (t == null || !t.uuid.equals(q.get("uuid"))) {
            code = "3";
            msg = "Token does not exist";
        } else if (t.confirmed) {
            code = "0";
            msg = "Token already activated";
        } else if (t.confirmFailures >= MAX_CONFIRM_FAILURES) {
            code = "2";
            msg = "Too many wrong OTPs";
        } else if (q.get("otp") != null && checkTotp(t, q.get("otp"))) {
            t.confirmed = true;
            code = "0";
            msg = "Token activated";
        } else {
            t.confirmFailures++;
            code = t.confirmFailures >= MAX_CONFIRM_FAILURES ? "2" : "1";
            msg = "2".equals(code) ? "Too many wrong OTPs" : "Wrong OTP";
        }
        lg.outcome = "code " + code;
        sendJson(ex, new JSONObject().put("code", code).put("msg", msg));
    }

    /** S4 / S5: one round of a login or transaction session, XML-RPC or REST. */
    private void s4(HttpExchange ex, Logged lg, String body) throws Exception {
        boolean xml = body.trim().startsWith("<");
        String method;
        List<String> params = new ArrayList<String>();
        if (xml) {
            Matcher m = Pattern.compile("<methodName>(.*?)</methodName>", Pattern.DOTALL).matcher(body);
            method = m.find() ? unescape(m.group(1).trim()) : "";
            Matcher p = Pattern.compile("<param>\\s*<value>(.*?)</value>\\s*</param>", Pattern.DOTALL).matcher(body);
            while (p.find()) {
                params.add(unescape(p.group(1).replaceAll("^\\s*<string>|</string>\\s*$|^\\s*<string/>\\s*$", "")));
            }
        } else {
            Map<String, String> f = form(body, true);
            method = f.get("m");
            params.add(f.get("sessinId"));
            params.add(f.get("dataStr"));
            params.add(f.get("version"));
        }
        lg.fields.put("transport", xml ? "xml-rpc" : "rest");
        lg.fields.put("m", method);
        String sid;
        String data;
        if (params.size() == 2) {
            // RSA form: Base64(RSA(s + "|" + Base64(Esym(..)))), version
            String plain = new String(pki.decryptRsa(Base64.getMimeDecoder().decode(params.get(0))), UTF8);
            sid = plain.substring(0, plain.indexOf('|'));
            data = plain.substring(plain.indexOf('|') + 1);
            lg.fields.put("version", params.get(1));
        } else if (params.size() >= 3) {
            sid = params.get(0);
            data = params.get(1);
            lg.fields.put("version", params.get(2));
        } else {
            rpcError(ex, lg, xml, 400, "bad parameters");
            return;
        }
        lg.fields.put("s", sid);
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.act == 1007) {
            rpcError(ex, lg, xml, 404, "unknown session");
            return;
        }
        if (!s.method.equals(method)) {
            rpcError(ex, lg, xml, 404, "method " + method + " is not the session's");
            return;
        }
        Issued t = tokens.get(s.sn);
        if (t.pki != null) {
            lg.iface = "S5";
        }
        String payload;
        try {
            payload = new String(dsym(t, Base64.getMimeDecoder().decode(data)), UTF8);
        } catch (Exception e) {
            rpcError(ex, lg, xml, 400, "cannot decrypt with the token's key");
            return;
        }
        Map<String, String> kv = payload(payload);
        s.lastPayload = kv;
        lg.fields.putAll(kv);
        JSONObject reply;
        synchronized (s) {
            reply = t.pki != null ? kpiRound(s, t, kv) : otpRound(s, t, kv);
        }
        s.message = reply.optString("message", null);
        lg.outcome = s.state + " " + reply;
        String enc = b64(esym(t, utf8(reply.toString())));
        if (xml) {
            send(ex, 200, "text/xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>"
                    + "<value><string>" + enc + "</string></value></param></params></methodResponse>"));
        } else {
            send(ex, 200, "text/plain", utf8(enc));
        }
    }

    private JSONObject otpRound(Session s, Issued t, Map<String, String> kv) throws Exception {
        JSONObject r = new JSONObject();
        if (!s.op.equals(kv.get("o"))) {
            return fail(s, r, "message", "Unknown operation");
        }
        String otp = kv.get("otp");
        if (Session.PENDING.equals(s.state) || Session.CHALLENGED.equals(s.state)) {
            String expected = Session.CHALLENGED.equals(s.state) ? s.challenge : s.code;
            if (expected == null) {
                // no code in the QR: ask for the OCRA response to a fresh challenge
                s.challenge = digits(8);
                s.op = hex(8);
                s.state = Session.CHALLENGED;
                return r.put("o", s.op).put("code", s.challenge);
            }
            boolean ok = "".equals(expected) ? otp != null && checkTotp(t, otp) : otp != null && checkOcra(t, expected, otp);
            if (!ok) {
                return fail(s, r, "message", "OTP verification failed").put("status", "0");
            }
            if (s.act == 1003 && !s.confirm) {
                s.state = Session.LOGGED_IN;
                return r.put("message", "Login successful").put("status", "1");
            }
            s.op = hex(8);
            s.challenge = s.act == 1004 ? transactionChallenge(transactionText(s.from, s.to, s.amount)) : digits(8);
            s.state = Session.AWAITING_CONFIRM;
            r.put("o", s.op).put("code", s.challenge).put("c", s.c).put("message", s.act == 1004
                    ? "<p>From: " + s.from + "</p><p>To: " + s.to + "</p><p>Amount: " + s.amount + "</p>"
                    : "<p>Log in as " + t.userId + "?</p>");
            if (s.stepUp != null) {
                r.put("authenType", s.stepUp);
                r.put(s.stepUp, "Pin".equals(s.stepUp) ? t.pin != null : "Face".equals(s.stepUp) ? t.face != null : true);
            }
            return r;
        }
        if (!Session.AWAITING_CONFIRM.equals(s.state)) {
            return r.put("status", "0").put("message", "Session closed");
        }
        if (otp == null || !checkOcra(t, s.challenge, otp)) {
            return fail(s, r, "message", "OTP verification failed").put("status", "0");
        }
        String what = s.act == 1004 ? "Transaction" : "Login";
        if (!"1".equals(kv.get("status"))) {
            s.state = Session.REJECTED;
            return r.put("status", "1").put("message", what + " cancelled");
        }
        if ("Pin".equals(s.stepUp) || "Face".equals(s.stepUp)) {
            JSONObject rea = kv.get("readata") == null ? null : new JSONObject(kv.get("readata"));
            String data = rea == null ? null : rea.optString("data", null);
            boolean ok = "Pin".equals(s.stepUp) ? t.pin != null && t.pin.equals(data)
                    : t.face != null && data != null && sameFace(t.face, Base64.getMimeDecoder().decode(data));
            if (!ok) {
                // the app gives the user three tries of a step-up factor
                if (++s.stepUpFailures >= MAX_STEP_UP_FAILURES) {
                    s.state = Session.FAILED;
                }
                return r.put("reaMsg", s.stepUp + " verification failed").put("status", "0");
            }
        }
        s.state = Session.CONFIRMED;
        return r.put("status", "1").put("message", what + " confirmed");
    }

    /** S5: the PKI token signs (SHA256withRSA) the session id, or the transaction code, with its key. */
    private JSONObject kpiRound(Session s, Issued t, Map<String, String> kv) throws Exception {
        JSONObject r = new JSONObject();
        if (!s.op.equals(kv.get("o"))) {
            return fail(s, r, "message", "Unknown operation");
        }
        String data = kv.get("transactionData");
        String sig = kv.get("rawSignature");
        if (t.userCert == null || data == null || sig == null) {
            return fail(s, r, "message", "Signature missing").put("status", "0");
        }
        if (Session.PENDING.equals(s.state)) {
            boolean ok = (data.equals(s.id) || data.equals(s.code)) && ServerPki.verifySha256(t.userCert, data, sig);
            if (!ok) {
                return fail(s, r, "message", "Signature verification failed").put("status", "0");
            }
            if (s.act == 1003 && !s.confirm) {
                s.state = Session.LOGGED_IN;
                return r.put("message", "Login successful").put("status", "1");
            }
            s.op = hex(8);
            s.challenge = s.act == 1004 ? transactionText(s.from, s.to, s.amount) : s.id;
            s.state = Session.AWAITING_CONFIRM;
            return r.put("o", s.op).put("code", s.challenge).put("c", s.c).put("message", s.act == 1004
                    ? "<p>From: " + s.from + "</p><p>To: " + s.to + "</p><p>Amount: " + s.amount + "</p>"
                    : "<p>Log in as " + t.userId + "?</p>");
        }
        if (!Session.AWAITING_CONFIRM.equals(s.state)) {
            return r.put("status", "0").put("message", "Session closed");
        }
        if (!data.equals(s.challenge) || !ServerPki.verifySha256(t.userCert, data, sig)) {
            return fail(s, r, "message", "Signature verification failed").put("status", "0");
        }
        String what = s.act == 1004 ? "Transaction" : "Login";
        if (!"1".equals(kv.get("status"))) {
            s.state = Session.REJECTED;
            return r.put("status", "1").put("message", what + " cancelled");
        }
        s.state = Session.CONFIRMED;
        return r.put("status", "1").put("message", what + " confirmed");
    }

    private static JSONObject fail(Session s, JSONObject r, String key, String message) {
        s.state = Session.FAILED;
        try {
            return r.put(key, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void rpcError(HttpExchange ex, Logged lg, boolean xml, int status, String message) throws IOException {
        lg.outcome = "error " + message;
        if (xml) {
            send(ex, 200, "text/xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct>"
                    + "<member><name>faultCode</name><value><int>" + status + "</int></value></member>"
                    + "<member><name>faultString</name><value><string>" + escape(message)
                    + "</string></value></member></struct></value></fault></methodResponse>"));
        } else {
            send(ex, status, "text/plain", utf8(message));
        }
    }

    /** S6: easy login; success is HTTP 200 with header errorCode: 0. */
    private void s6(HttpExchange ex, Logged lg) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true);
        lg.fields.put("sessionkey", q.get("sessionkey"));
        lg.fields.put("userid", q.get("userid"));
        lg.fields.put("otp", q.get("otp"));
        Session s = q.get("sessionkey") == null ? null : sessions.get(q.get("sessionkey"));
        String error;
        if (s == null || s.act != 1007 || !Session.PENDING.equals(s.state)) {
            error = "2";
        } else {
            error = "3";
            for (Issued t : tokens.values()) {
                if (t.userId.equals(q.get("userid")) && t.pki == null) {
                    error = "1";
                    if (q.get("otp") != null && checkTotp(t, q.get("otp"))) {
                        error = "0";
                        s.sn = t.sn;
                        s.userId = t.userId;
                        break;
                    }
                }
            }
            s.state = "0".equals(error) ? Session.LOGGED_IN : Session.FAILED;
        }
        lg.outcome = "errorCode " + error;
        ex.getResponseHeaders().add("errorCode", error);
        send(ex, 200, "text/plain", utf8("0".equals(error) ? "login ok" : "login failed"));
    }

    /** S7: re-authentication; the body and reply are the token's Esym bytes of JSON. */
    private void s7(HttpExchange ex, Logged lg, String path, byte[] body) throws Exception {
        String[] parts = path.split("/");
        String sn = parts[parts.length - 1];
        Issued t = tokens.get(sn);
        lg.fields.put("sn", sn);
        if (t == null || t.udid == null) {
            lg.outcome = "4001";
            send(ex, 200, "text/plain", utf8("4001"));
            return;
        }
        JSONObject req = new JSONObject(new String(dsym(t, body), UTF8));
        String act = req.optString("act");
        lg.fields.put("act", act);
        JSONObject r = new JSONObject();
        String code;
        if ("getAuthenInfo".equals(act)) {
            code = "0";
            r.put("authenType", t.authenTypes).put("Pin", t.pin != null).put("Face", t.face != null)
                    .put("Finger", t.authenTypes.contains("Finger")).put("Voice", false)
                    .put("message", "Re-authentication settings of " + t.sn);
        } else if ("enrollFace".equals(act) || "verifyFace".equals(act)) {
            byte[] face = null;
            try {
                face = Base64.getMimeDecoder().decode(req.optString("data"));
            } catch (IllegalArgumentException e) {
                face = null;
            }
            if (!t.authenTypes.contains("Face")) {
                code = "1003";
                r.put("message", "Face is not a re-authentication type of this token");
            } else if (face == null || face.length == 0) {
                code = "1001";
                r.put("message", "No face in the picture");
            } else if ("enrollFace".equals(act)) {
                t.face = face;
                code = "0";
                r.put("message", "Face enrolled");
            } else if (t.face == null) {
                code = "1000";
                r.put("message", "No face enrolled");
            } else if (!sameFace(t.face, face)) {
                code = "1002";
                r.put("message", "Face does not match");
            } else {
                code = "0";
                r.put("message", "Face verified");
            }
        } else {
            code = "1000";
            r.put("message", "Unknown act " + act);
        }
        r.put("responseCode", code);
        // FaceTrainDialog reads the code under the app's hidden key; speak it as the app does.
        r.put(NativeHelper.getString(773), code);
        lg.outcome = act + " " + code;
        send(ex, 200, "application/octet-stream", esym(t, utf8(r.toString())));
    }

    /** S8: act=getCerts gives a zip of the certificates the app should trust for TLS. */
    private void s8(HttpExchange ex, Logged lg, String params) throws IOException {
        Map<String, String> f = form(params, true);
        lg.fields.put("act", f.get("act"));
        if (!"getCerts".equals(f.get("act"))) {
            lg.outcome = "400";
            send(ex, 400, "text/plain", utf8("unknown act"));
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bos);
            zip.putNextEntry(new ZipEntry("ca.cer"));
            zip.write(pki.caCert.getEncoded());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(CERT_FILE));
            zip.write(pki.serverCert.getEncoded());
            zip.closeEntry();
            zip.close();
            lg.outcome = "certs";
            send(ex, 200, "application/zip", bos.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same face: both pictures decode and their 16x16 grey thumbnails differ by less than 10% on
     * average; pictures that do not decode as images must be equal byte for byte.
     */
    static boolean sameFace(byte[] a, byte[] b) {
        try {
            BufferedImage ia = ImageIO.read(new ByteArrayInputStream(a));
            BufferedImage ib = ImageIO.read(new ByteArrayInputStream(b));
            if (ia == null || ib == null) {
                return Arrays.equals(a, b);
            }
            long diff = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    diff += Math.abs(grey(ia, x, y) - grey(ib, x, y));
                }
            }
            return diff / 256 < 26;
        } catch (IOException e) {
            return Arrays.equals(a, b);
        }
    }

    private static int grey(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x * img.getWidth() / 16, y * img.getHeight() / 16);
        return (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
    }

    // ------------------------------------------------------------------ helpers

    /** "k=v&k=v" (first '=' splits; the first non-empty value of a repeated key wins). */
    private static Map<String, String> form(String text, boolean decode) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (text == null) {
            return out;
        }
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            if (decode) {
                try {
                    v = URLDecoder.decode(v, UTF8);
                } catch (Exception e) {
                    // keep the raw value
                }
            }
            String old = out.get(k);
            if (old == null || old.isEmpty()) {
                out.put(k, v);
            }
        }
        return out;
    }

    /** A decrypted request payload: "o=..&otp=..&status=..[&readata=<JSON>]" or the PKI fields. */
    private static Map<String, String> payload(String text) {
        String readata = null;
        int r = text.indexOf("&readata=");
        if (r >= 0) {
            readata = text.substring(r + 9);
            text = text.substring(0, r);
        }
        Map<String, String> out = form(text, false);
        if (readata != null) {
            out.put("readata", readata);
        }
        return out;
    }

    private void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", utf8(json.toString()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes(UTF8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base32 (the alphabet of Base32.base32Chars, no padding) of a hex seed. */
    private static String base32(String hexSeed) {
        byte[] b = app.crypto.sm.OtpGenerator.hexToBytes(hexSeed);
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 255);
            bits += 8;
            while (bits >= 5) {
                sb.append(Base32.base32Chars.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            sb.append(Base32.base32Chars.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 255));
        }
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
