package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.main.ActivationCardActivity;
import com.galtenex.plus.module.activity.main.TransactionConfirmInfoActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.fragment.tokeninfo.PhotoTokenFragment;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.server.Issued;
import com.galtenex.server.Session;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Using a token: its OTP, its screen, login, transaction and photo-card QR codes. The token is a code-protected otpauth token (job B5):
 * tokens activated from a package carry the hidden suffix of ContentValuesMain:38 (card type 7, no
 * tabs) and never finish their first-use confirmation (UserListActivity:975), so their screens
 * are reached only once their row is as a phone keeps it (easy login).
 */
@RunWith(RobolectricTestRunner.class)
public class UseTokenJobsTest {

    private TokenJobSupport app;
    private Issued token;

    @Before
    public void start() throws Exception {
        app = new TokenJobSupport();
        app.login();
        Issued spec = new Issued();
        spec.udid = TokenJobSupport.ANDROID_ID;
        token = app.server.issue(spec);
        app.scan(R.id.right_layout, app.server.qrOtpauthProtected(token));
        app.waitUntil("the activation screen", () -> app.front() instanceof ActivationCardActivity);
        app.type(R.id.download_code, token.actCode);
        app.click(R.id.btntracon);
        app.waitUntil("the token list", () -> app.front() instanceof UserListActivity);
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

    /** C1: the grid and, after the list style changes, the list show the OTP the server computes. */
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

    /** C2: the token's screen opens with its SN. */
    @Test
    public void tokenScreenShowsTheToken() {
        openToken();
        assertEquals("SN:" + token.sn, app.text(R.id.ulitemsn));
    }

    /** C5c: a login QR (XML-RPC method) logs in with the TOTP; the answer is shown. */
    @Test
    public void loginQrLogsIn() {
        scanWithToken(app.server.qrLogin(token));
        waitForDialog("Login successful");
        assertEquals(Session.LOGGED_IN, app.server.lastSession().state);
        assertEquals("xml-rpc", app.server.requests("S4").get(0).fields.get("transport"));
    }

    /** Downloads and activates a package token, keeps its row as a phone does, and taps it in the token list. */
    private Issued openPackageToken(Issued spec) throws Exception {
        Issued t = app.server.issue(spec);
        app.scan(R.id.right_layout, app.server.qrDownload(t));
        app.type(R.id.download_code, t.downloadCode);
        app.click(R.id.btntracon);
        app.waitUntil("the activation screen", () -> app.front() instanceof ActivationCardActivity);
        app.type(R.id.download_code, t.actCode);
        app.click(R.id.btntracon);
        app.waitUntil("the first use confirmed", () -> t.confirmed);
        app.asAPhoneStores(t);
        app.openCard(t.sn);
        return t;
    }

    /** C5e: a token from a package (its row as a phone keeps it) logs its user in by an easy-login QR (S6). */
    @Test
    public void easyLoginQrLogsIn() throws Exception {
        Issued spec = new Issued();
        spec.userId = "carol";
        spec.udid = TokenJobSupport.ANDROID_ID;
        openPackageToken(spec);
        app.scan(R.id.rb_camera, app.server.qrEasyLogin());
        app.waitUntil("the login", () -> Session.LOGGED_IN.equals(app.server.lastSession().state));
        assertEquals("carol", app.server.lastSession().userId);
    }

    /** C11: a photo card (its layout in the package) draws its text, and its QR code carries the user and the OTP. */
    @Test
    public void photoCardShowsItsLayoutAndOtp() throws Exception {
        Issued spec = new Issued();
        spec.userId = "dave";
        spec.udid = TokenJobSupport.ANDROID_ID;
        spec.cardType = Issued.PHOTO_CARD;
        Issued t = openPackageToken(spec);
        app.later(1000); // the card's QR code is drawn a second after it opens
        TokenFragmentActivity shown = (TokenFragmentActivity) app.front();
        assertTrue(shown.getSupportFragmentManager().findFragmentByTag("photoTokenFragment") instanceof PhotoTokenFragment);
        ViewGroup card = (ViewGroup) app.view(R.id.mainlayout);
        List<String> texts = new ArrayList<>();
        Bitmap qr = null;
        for (int i = 0; i < card.getChildCount(); i++) {
            View v = card.getChildAt(i);
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            } else if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER) {
                qr = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            }
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Staff card", "dave")));
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // transparent pixels are the light modules
        String[] shownQr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                qr.getWidth(), qr.getHeight(), Arrays.stream(px).map(c -> c == 0 ? -1 : c).toArray())))).getText().split("\\|");
        assertEquals("dave", shownQr[0]);
        assertTrue(app.server.checkTotp(t, shownQr[1]));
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

    /** C5d, C6: a transaction QR shows the transaction; OK confirms it with the server. */
    @Test
    public void transactionQrIsConfirmed() {
        scanWithToken(app.server.qrTransaction(token, "1001", "2002", "300.00"));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracon);
        waitForDialog("Transaction confirmed");
        assertEquals(Session.CONFIRMED, app.server.lastSession().state);
        assertEquals("1", app.server.lastSession().lastPayload.get("status"));
    }

    /** C6: Cancel rejects the transaction with the server. */
    @Test
    public void transactionIsRejected() {
        scanWithToken(app.server.qrTransaction(token, "1001", "2002", "300.00"));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracancel);
        waitForDialog("Transaction cancelled");
        assertEquals(Session.REJECTED, app.server.lastSession().state);
        assertEquals("0", app.server.lastSession().lastPayload.get("status"));
    }

    /** C6: when the server asks for the PIN, the secure keyboard's PIN goes with the confirmation. */
    @Test
    public void transactionConfirmedWithThePin() {
        Session s = app.server.newSession(token, 1004, "RS.transaction");
        s.from = "1001";
        s.to = "2002";
        s.amount = "5.00";
        s.stepUp = "Pin";
        scanWithToken(app.server.qr(s));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracon);
        app.waitUntil("the PIN dialog", () -> app.dialog() != null && app.dialog().findViewById(R.id.pin_edit) != null);
        app.type(R.id.pin_edit, token.pin);
        app.click(R.id.confirm);
        waitForDialog("Transaction confirmed");
        assertEquals(Session.CONFIRMED, s.state);
    }

    /** C7: a push opens the login screen; after login the transaction is shown and confirmed. */
    @Test
    public void pushedTransactionIsConfirmedAfterLogin() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), TextLoginActivity.class)
                .putExtra("NOTIFICATION_MESSAGE",
                        app.server.pushMessage(token, app.server.qrTransaction(token, "1001", "2002", "300.00")));
        app.open(push.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        app.type(R.id.password, TokenJobSupport.PASSWORD);
        app.click(R.id.verifyPwd);
        app.waitUntil("the transaction", () -> app.front() instanceof TransactionConfirmInfoActivity
                && app.server.lastSession().state.equals(Session.AWAITING_CONFIRM));
        app.click(R.id.btntracon);
        waitForDialog("Transaction confirmed");
        assertEquals(Session.CONFIRMED, app.server.lastSession().state);
    }
}
