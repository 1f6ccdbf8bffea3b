// Stand-in for the token server the app talks to (the real server cannot be had): one login,
// transaction or easy-login session the server opened and is waiting on. The QR a person scans
// (TokenServer.qrLogin / qrTransaction / qrEasyLogin) names it.
package com.galtenex.server;

public class Session {

    public static final String PENDING = "pending";
    /** The server answered with an OCRA challenge round and waits for its response. */
    public static final String CHALLENGED = "challenged";
    /** The server showed the transaction (or login) and waits for confirm / reject. */
    public static final String AWAITING_CONFIRM = "awaiting-confirm";
    public static final String LOGGED_IN = "logged-in";
    public static final String CONFIRMED = "confirmed";
    public static final String REJECTED = "rejected";
    public static final String FAILED = "failed";

    /** Session id: "s" of the login string, or the sessionkey of an easy-login QR. */
    public final String id;
    /** 1003 login, 1004 transaction, 1007 easy login. */
    public final int act;
    /** SN of the token the QR was made for (null for easy login until a token logs in). */
    public volatile String sn;
    /** Method the app calls: with a '.' over XML-RPC, else the REST form. */
    public final String method;
    /** Current operation id ("o"). */
    public volatile String op;
    /**
     * Challenge of the QR's login string: "" = the app answers with its TOTP, digits = with the
     * OCRA response to them, null = no code in the QR (the server then sends a challenge round).
     */
    public volatile String code = "";
    /** A 1003 login that the user still confirms on the phone (reply carries o, code, message). */
    public volatile boolean confirm;
    public volatile String from;
    public volatile String to;
    public volatile String amount;
    /** Step-up factor asked before a confirm: null, "Pin", "Face", "Finger" or "Voice". */
    public volatile String stepUp;
    /** 1: the app adds remoteAddr, latitude, longitude and isRooted to its confirm. */
    public volatile int c;
    /** Wrong step-up answers so far; the third closes the session. */
    public volatile int stepUpFailures;
    /** The challenge the server sent last (OCRA challenge or transaction code). */
    public volatile String challenge;
    public volatile String state = PENDING;
    /** Last message the server answered with. */
    public volatile String message;
    /** Fields of the last request payload the app sent (decrypted), for assertions. */
    public volatile java.util.Map<String, String> lastPayload;
    /** Easy login: the user id that logged in. */
    public volatile String userId;

    public Session(String id, int act, String sn, String method, String op) {
        this.id = id;
        this.act = act;
        this.sn = sn;
        this.method = method;
        this.op = op;
    }

    @Override
    public String toString() {
        return "Session[" + id + ", act=" + act + ", sn=" + sn + ", method=" + method + ", state=" + state
                + ", message=" + message + "]";
    }
}
