package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.server.Issued;
import com.galtenex.server.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Using a token: its OTP, its screen, login and transaction QR codes. The token is a code-protected
 * otpauth token: tokens activated from a package carry the hidden suffix of
 * ContentValuesMain:38 and their cards don't open (README).
 */
@RunWith(RobolectricTestRunner.class)
public class UseTokenJobsTest {

    private TokenJobSupport app;
    private Issued token;

    @Before
    public void start() throws Exception {
        app = new TokenJobSupport();
        app.login();
        token = app.addProtectedOtpauth(new Issued());
    }

    @After
    public void stop() {
        app.stop();
    }

    private String shownOtp(android.widget.AbsListView list) {
        app.waitUntil("an OTP in the list", () -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.otptxt)).getText().toString().matches("\\d{6}"));
        return ((TextView) list.getChildAt(0).findViewById(R.id.otptxt)).getText().toString();
    }

    private TokenFragmentActivity openToken() {
        GridView grid = (GridView) app.view(R.id.usergrid);
        shownOtp(grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.settle();
        return (TokenFragmentActivity) app.front();
    }

    /** Opens the token's camera tab and shows it the QR code. */
    private void scanWithToken(String qr) {
        openToken();
        app.scan(R.id.rb_camera, qr);
    }

    /** Waits for the front dialog to say message. */
    private void waitForDialog(String message) {
        app.waitUntil("the dialog \"" + message + "\"", () -> app.dialog() != null
                && app.dialog().findViewById(android.R.id.message) != null
                && message.equals(((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** The grid and, after the list style changes, the list show the OTP the server computes. */
    @Test
    public void gridAndListShowTheServersOtp() {
        assertTrue(app.server.checkTotp(token, shownOtp((GridView) app.view(R.id.usergrid))));
        app.front().getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                .putInt("list_or_grid", 0).commit();
        app.click(R.id.right_layout);
        app.front().onBackPressed();
        app.settle();
        assertTrue(app.server.checkTotp(token, shownOtp((ListView) app.view(R.id.userlist))));
    }

    /** The token's screen opens with its SN. */
    @Test
    public void tokenScreenShowsTheToken() {
        openToken();
        assertEquals("SN:" + token.sn, app.text(R.id.ulitemsn));
    }

    /** The card style chosen from the token menu is stored with the card and the token screen shows it. */
    @Test
    public void cardStyleChosenFromTheTokenMenuIsStoredAndShown() throws Exception {
        openToken();
        app.tokenMenu(app.front().getString(R.string.title_token_style));
        app.click(R.id.layout_list);
        try (Cursor c = SqlcipherDBOp.getInstance(app.front()).query(
                "select column14 from Cards where column1=?", new String[]{token.sn})) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(0));
        }
        app.front().onBackPressed();
        app.settle();
        assertEquals(Color.WHITE, ((TextView) app.view(R.id.page_otpview).findViewById(R.id.otptxt)).getCurrentTextColor());
    }

    /** A login QR (XML-RPC method) logs in with the TOTP; the answer is shown. */
    @Test
    public void loginQrLogsIn() {
        scanWithToken(app.server.qrLogin(token));
        waitForDialog("Login successful");
        assertEquals(Session.LOGGED_IN, app.server.lastSession().state);
        assertEquals("xml-rpc", app.server.requests("S4").get(0).fields.get("transport"));
    }

    /** S4 rules: REST when the method has no dot; a reply with o and code is answered with the OCRA of code. */
    @Test
    public void restLoginAnswersTheChallengeRound() {
        Session s = app.server.newSession(token, 1003, "login");
        s.code = null;
        scanWithToken(app.server.qr(s));
        waitForDialog("Login successful");
        assertEquals(Session.LOGGED_IN, s.state);
        assertEquals(2, app.server.requests("S4").size());
        assertEquals("rest", app.server.requests("S4").get(1).fields.get("transport"));
    }

    /** S4 rules: an error reply (wrong OTP) is shown and the session fails. */
    @Test
    public void refusedLoginShowsTheServersMessage() {
        Session s = app.server.newSession(token, 1003, "RS.login");
        s.code = "99999999";
        token.ocraSeed = "00";
        scanWithToken(app.server.qr(s));
        waitForDialog("OTP verification failed");
        assertEquals(Session.FAILED, s.state);
    }

    /** A transaction QR shows the transaction; OK confirms it with the server. */
    @Test
    public void transactionQrIsConfirmed() {
        scanWithToken(app.server.qrTransaction(token, "1001", "2002", "300.00"));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracon);
        waitForDialog("Transaction confirmed");
        assertEquals(Session.CONFIRMED, app.server.lastSession().state);
        assertEquals("1", app.server.lastSession().lastPayload.get("status"));
    }

    /** Cancel rejects the transaction with the server. */
    @Test
    public void transactionIsRejected() {
        scanWithToken(app.server.qrTransaction(token, "1001", "2002", "300.00"));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracancel);
        waitForDialog("Transaction cancelled");
        assertEquals(Session.REJECTED, app.server.lastSession().state);
        assertEquals("0", app.server.lastSession().lastPayload.get("status"));
    }

    /** A transaction whose confirmation the server lets through with the PIN, confirmed with that PIN. */
    private Session confirmWithPin(String pin) {
        Session s = app.server.newSession(token, 1004, "RS.transaction");
        s.from = "1001";
        s.to = "2002";
        s.amount = "5.00";
        s.stepUp = "Pin";
        scanWithToken(app.server.qr(s));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracon);
        app.waitUntil("the PIN dialog", () -> app.dialog() != null && app.dialog().findViewById(R.id.pin_edit) != null);
        app.type(R.id.pin_edit, pin);
        app.click(R.id.confirm);
        return s;
    }

    /** When the server asks for the PIN, the secure keyboard's PIN goes with the confirmation. */
    @Test
    public void transactionConfirmedWithThePin() {
        Session s = confirmWithPin(token.pin);
        waitForDialog("Transaction confirmed");
        assertEquals(Session.CONFIRMED, s.state);
    }

    /** A wrong PIN is refused with the server's message, and the transaction stays open. */
    @Test
    public void transactionWithAWrongPinIsRefused() {
        Session s = confirmWithPin("000000");
        waitForDialog("Pin verification failed");
        assertEquals(Session.AWAITING_CONFIRM, s.state);
    }

    /** An offline challenge QR opens the challenge tab with the challenge and its response. */
    @Test
    public void offlineChallengeQrShowsItsResponse() {
        scanWithToken(app.server.qrChallenge(token, "12345678"));
        app.waitUntil("the response", () -> app.front().findViewById(R.id.response_code) != null
                && app.view(R.id.response_code).getVisibility() == View.VISIBLE);
        assertEquals("12345678", app.text(R.id.otp_edit));
        assertTrue(app.server.checkOcra(token, "12345678", app.text(R.id.otp_show)));
        assertEquals(null, app.dialog());
    }

    /** An offline signing QR leads to the signing result, which holds the transaction's authorization code. */
    @Test
    public void offlineSigningQrGivesTheAuthorizationCode() {
        scanWithToken(app.server.qrSign(token, "1001", "2002", "300.00"));
        app.waitUntil("the signing result", () -> app.front().findViewById(R.id.response_code) != null
                && app.view(R.id.response_code).getVisibility() == View.VISIBLE);
        assertEquals(app.server.signCode(token, "from=1001|to=2002|amount=300.00"),
                app.text(R.id.otp_show));
    }
}
