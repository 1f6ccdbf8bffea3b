package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.main.ActivationCardActivity;
import com.galtenex.plus.module.activity.main.DownloadCardActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.server.Issued;
import com.galtenex.server.TokenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Getting tokens onto the device, each from the token list after login. */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest {

    private TokenJobSupport app;

    @Before
    public void start() throws Exception {
        app = new TokenJobSupport();
        app.login();
    }

    @After
    public void stop() {
        app.stop();
    }

    private Issued issue(long end) {
        Issued t = new Issued();
        t.end = end;
        t.udid = TokenJobSupport.ANDROID_ID;
        return app.server.issue(t);
    }

    /** "+" in the token list opens the scanner, which is shown the QR code. */
    private void scanFromList(String qr) {
        app.scan(R.id.right_layout, qr);
    }

    private void waitFor(Class<?> screen) {
        app.waitUntil(screen.getSimpleName(), () -> screen.isInstance(app.front()));
    }

    /** The OTP the grid shows for its first card, once it has one. */
    private String listedOtp() {
        GridView grid = (GridView) app.view(R.id.usergrid);
        app.waitUntil("an OTP in the list", () -> grid.getChildCount() > 0
                && ((TextView) grid.getChildAt(0).findViewById(R.id.otptxt)).getText().toString().matches("\\d{6}"));
        return ((TextView) grid.getChildAt(0).findViewById(R.id.otptxt)).getText().toString();
    }

    private String column(String sn, String column) {
        try (Cursor c = SqlcipherDBOp.getInstance(RuntimeEnvironment.getApplication())
                .query("select " + column + " from Cards where column1=?", new String[]{sn})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLog(File log) {
        try {
            return new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String dialogMessage() {
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Download code, activation code, listed OTP, first use sent to S3. */
    @Test
    public void downloadWithCodeThenActivate() {
        Issued t = issue(0);
        scanFromList(app.server.qrDownload(t));
        assertTrue(app.front() instanceof DownloadCardActivity);
        app.type(R.id.download_code, t.downloadCode);
        app.click(R.id.btntracon);
        waitFor(ActivationCardActivity.class);
        assertEquals(TokenJobSupport.ANDROID_ID, app.server.requests("S1").get(0).fields.get("device"));

        app.type(R.id.download_code, t.actCode);
        app.click(R.id.btntracon);
        waitFor(UserListActivity.class);
        assertTrue(app.server.checkTotp(t, listedOtp()));
        // The first OTP goes to the server, which confirms the token ...
        app.waitUntil("S3", () -> t.confirmed);
        assertEquals("0", app.server.requests("S3").get(0).outcome.substring(5));
        // ... but the app stores the answer under a hidden key (UserListActivity:974): column9 stays "1".
        assertEquals("1", column(t.sn, "column9"));
    }

    /** A wrong activation code is refused and counted; the fifth deletes the package. */
    @Test
    public void wrongActivationCodesAreCountedThenThePackageGoes() {
        Issued t = issue(0);
        scanFromList(app.server.qrPlainDownload(t));
        waitFor(ActivationCardActivity.class);
        for (int left = 4; left >= 0; left--) {
            app.type(R.id.download_code, "00000000");
            app.click(R.id.btntracon);
            if (left > 0) {
                int tries = left;
                app.waitUntil("the count", () -> app.front() instanceof ActivationCardActivity
                        && app.text(R.id.title).equals(app.front().getString(R.string.msg_acterror, tries)));
            }
        }
        app.waitUntil("the too-many dialog", () -> app.dialog() instanceof AlertDialog && !(app.dialog() instanceof ProgressDialog));
        assertEquals(app.front().getString(R.string.input_max_times), dialogMessage());
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertFalse(new File(app.front().getFilesDir(), "yessafeID/cardinfo.zip").exists());
    }

    /** A plain download QR fetches the package (S2) and asks for the activation code. */
    @Test
    public void plainDownloadAsksForTheActivationCode() {
        Issued t = issue(0);
        scanFromList(app.server.qrPlainDownload(t));
        waitFor(ActivationCardActivity.class);
        assertEquals("package " + t.sn, app.server.requests("S2").get(0).outcome);
        assertEquals(app.front().getString(R.string.has_download), app.text(R.id.tv_msgtitle));
    }

    /** An otpauth://totp QR becomes a token whose OTP the list shows. */
    @Test
    public void otpauthQrImportsATotpToken() {
        Issued t = issue(0);
        scanFromList(app.server.qrOtpauth(t));
        app.waitUntil("the imported row", () -> column(t.sn, "column4") != null);
        assertTrue(app.server.checkTotp(t, listedOtp()));
    }

    /** A code-protected otpauth text asks for the activation code, then imports the token. */
    @Test
    public void protectedOtpauthNeedsTheActivationCode() {
        Issued t = app.addProtectedOtpauth(new Issued());
        assertTrue(app.server.checkTotp(t, listedOtp()));
        assertEquals(String.valueOf(t.end), column(t.sn, "column8"));
    }

    /** A QR version below 3 or above the app's is refused; a site page is no download QR. */
    @Test
    public void dispatcherRefusesOtherVersionsAndSitePages() {
        Issued t = issue(0);
        for (String version : new String[]{"2.0", "9.0"}) {
            scanFromList(app.server.qrPlainDownload(t).replace("version=" + TokenServer.QR_VERSION, "version=" + version));
            app.waitUntil("the version error", () -> app.dialog() != null);
            assertEquals(app.front().getString(R.string.error_version), dialogMessage());
            app.dialog().dismiss();
        }
        assertTrue(app.server.requests("S2").isEmpty());
        // a site page is refused as a format error (100014), written to the log only
        scanFromList(app.server.baseUrl() + "/download?siteid=1&sitename=x");
        File log = new File(app.front().getFilesDir(), "Log/log.txt");
        app.waitUntil("the log line", () -> log.exists() && readLog(log).contains("not a download QR code"));
        assertTrue(app.server.requests().isEmpty());
    }

    /** The token screen's menu deletes the token after asking. */
    @Test
    public void deleteFromTheTokenScreen() {
        Issued t = issue(0);
        scanFromList(app.server.qrOtpauth(t));
        listedOtp();
        GridView grid = (GridView) app.view(R.id.usergrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.settle();
        assertTrue(app.front() instanceof TokenFragmentActivity);
        app.click(R.id.layout_delete_token);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        waitFor(UserListActivity.class);
        assertEquals(null, column(t.sn, "column1"));
        assertEquals(0, ((GridView) app.view(R.id.usergrid)).getCount());
    }

    /** A token that expires within five days shows the notice on its screen. */
    @Test
    public void expiringTokenShowsTheNotice() {
        Issued t = issue(System.currentTimeMillis() + 2L * 24 * 3600 * 1000);
        scanFromList(app.server.qrOtpauthProtected(t));
        waitFor(ActivationCardActivity.class);
        app.type(R.id.download_code, t.actCode);
        app.click(R.id.btntracon);
        waitFor(UserListActivity.class);
        listedOtp();
        GridView grid = (GridView) app.view(R.id.usergrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.settle();
        assertTrue(app.front() instanceof TokenFragmentActivity);
        assertTrue(ShadowToast.showedCustomToast(app.front().getString(R.string.expirenotice), R.id.msg));
    }
}
