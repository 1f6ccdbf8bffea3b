/*
 * Drives the settings screens through Robolectric the way a user would: each test creates the app
 * password on the first-run login, then follows the intent each tap fires into the next screen.
 * Helpers build every screen from the intent the last step started and keep its controller, so a
 * test can later push a returned screen through pause and resume. Certificate tests point the app
 * at a local HTTP server through the "token.server" system property, then poll the main looper
 * until the progress dialog gives way to a message. Texts are checked on the screens as they stand
 * after each step.
 */
package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.setting.AboutActivity;
import com.galtenex.plus.module.activity.setting.SettingActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.server.TokenServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings jobs, each walked from the token list the way a person
 * does it, after creating the app password on the first-run text login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * A fixed ANDROID_ID, written into the secure settings before each test, so every test runs on
     * the same device identifier.
     */
    private static final String UDID = "0123456789abcdef";
    /**
     * Maps each screen start built to its controller; device clears it, start fills it, and a test
     * uses it to drive lifecycle steps on a screen it got back earlier.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    private Context app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
        // the app's statics outlive a test: bind the DB helper to this test's files, clear the reset flags
        SqlcipherDBOp.reGetInstance(app);
        // Without this, the map would still hold the former test's activities and controllers.
        SCREENS.clear();
        Constants.RESET_PASS = false;
        Constants.RESET_GESTUREPASSWORD = false;
        TextLoginActivity.Login_Reset = false;
    }

    @Test
    public void settingsOpenFromTheDrawerShowingBothThresholds() {
        // Position 1 of the drawer list is the settings entry.
        Activity settings = settings(login("abc12345"));

        assertTrue(settings instanceof SettingActivity);
        // On a fresh install the wipe threshold reads 5 and the lock threshold 3, each number
        // followed by the plural unit text.
        assertEquals("5" + app.getString(R.string.txt_times), text(settings, R.id.tv_lockpwdmaxnum));
        assertEquals("3" + app.getString(R.string.txt_times), text(settings, R.id.tv_startlockpwdmaxnum));
    }

    @Test
    public void switchingToAGestureFirstAsksForTheCurrentPassword() {
        Activity list = login("abc12345");
        // Settings, then the change-password entry, then the gesture entry; each tap starts a new
        // screen that open picks up through next.
        Activity gesture = open(open(settings(list), R.id.layout_changepwd), R.id.layout_gesturespassword);
        ((CompoundButton) gesture.findViewById(R.id.switch_gesturepwd)).setChecked(true);
        // Turning the switch on does not switch at once; it starts the text login screen to ask
        // for the current password.
        assertTrue(next() instanceof TextLoginActivity);
    }

    @Test
    public void aWipeThresholdOfThreeLowersTheLockThresholdToTwo() {
        Activity list = login("abc12345");
        Activity settings = settings(list);
        // Both texts are read back from the settings screen that stayed open, so that screen must
        // show the new choice without being reopened.
        click(open(settings, R.id.layout_lockpwdmaxnum), R.id.layout_attempts3);
        assertEquals("3" + app.getString(R.string.txt_times), text(settings, R.id.tv_lockpwdmaxnum));
        // With the wipe threshold at 3, the lock threshold shown falls from its default 3 to 2.
        assertEquals("2" + app.getString(R.string.txt_times), text(settings, R.id.tv_startlockpwdmaxnum));
    }

    @Test
    public void theLockThresholdGoesFromNoneToOne() {
        Activity list = login("abc12345");
        Activity settings = settings(list);
        Activity lock = open(settings, R.id.layout_startlockpwdmaxnum);
        click(lock, R.id.layout_attempts0);
        // Zero attempts shows the tv_null text instead of a count.
        assertEquals(app.getString(R.string.tv_null), text(settings, R.id.tv_startlockpwdmaxnum));
        click(lock, R.id.layout_attempts1);
        // One attempt uses the singular unit txt_time, not txt_times.
        assertEquals("1" + app.getString(R.string.txt_time), text(settings, R.id.tv_startlockpwdmaxnum));
    }

    @Test
    public void theListStyleChoiceSwitchesTheTokenListFromGridToList() {
        Activity list = login("abc12345");
        assertEquals(View.VISIBLE, list.findViewById(R.id.usergrid).getVisibility());
        // Drawer position 0 opens the list-style screen, whose layout_list entry picks the list
        // layout.
        click(drawerItem(list, 0), R.id.layout_list);

        // The stored controller pauses and resumes the token list, so it re-reads the style before
        // the visibility checks.
        SCREENS.get(list).pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.userlist).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.usergrid).getVisibility());
    }

    @Test
    public void updatingTheCertificatesUnpacksTheServersZip() throws Exception {
        Activity settings = settings(login("abc12345"));
        TokenServer server = TokenServer.start();
        // The app reads the server address from this property; it is cleared in the finally block,
        // so no later test reaches the stopped server.
        System.setProperty("token.server", server.baseUrl());
        try {
            assertEquals(app.getString(R.string.ssl_update_success), certificateUpdateAnswer(settings));
            // The server logs each request by name; the first one logged as S8 must have ended
            // with the certificate zip.
            assertEquals("certs", server.requests("S8").get(0).outcome);
            // The zip's certificate entry must land, unpacked and not empty, under
            // yessafeCert/sslCert in the app's files.
            assertTrue(new File(app.getFilesDir(), "yessafeCert/sslCert/" + TokenServer.CERT_FILE).length() > 0);
        } finally {
            System.clearProperty("token.server");
            server.stop();
        }
    }

    @Test
    public void aCertificateDownloadThatIsEmptyOrCutShortEndsInAnError() throws Exception {
        Activity settings = settings(login("abc12345"));
        // An empty body goes out as headers only, with no content at all.
        assertEquals(app.getString(R.string.ssl_update_failed), certificateUpdateAnswer(settings, new byte[0]));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry(TokenServer.CERT_FILE));
        byte[] cert = new byte[4096];
        // Seeded random bytes hardly compress, so the entry stays about 4096 bytes and 60 bytes
        // surely cut it off.
        new Random(1).nextBytes(cert);
        out.write(cert);
        out.close();
        assertEquals(app.getString(R.string.ssl_update_failed),
                certificateUpdateAnswer(settings, Arrays.copyOf(zip.toByteArray(), 60)));
    }

    /** Updates the certificates from a server that answers body, and gives the message shown. */
    private String certificateUpdateAnswer(Activity settings, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // For this server a length of -1 means no body follows; 0 would instead mean a chunked
            // body.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("token.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            return certificateUpdateAnswer(settings);
        } finally {
            System.clearProperty("token.server");
            server.stop(0);
        }
    }

    /** Taps the certificate update and gives the message shown once the spinner closes. */
    private String certificateUpdateAnswer(Activity settings) throws InterruptedException {
        click(settings, R.id.layout_updatecert);
        // Waits at most 100 rounds of 100 ms, about 10 s, idling the main looper each round so the
        // result the download posts there can close the spinner.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        // A spinner still showing yields "the spinner", so the caller's assertion fails with a
        // readable value instead of a cast error.
        return shown instanceof ProgressDialog ? "the spinner" : shadowOf((AlertDialog) shown).getMessage().toString();
    }

    @Test
    public void updatingTheCertificatesWithoutANetworkLeavesNoSpinner() {
        Activity settings = settings(login("abc12345"));
        // With no active network the app must refuse at once and show the connect-to-internet
        // message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(settings, R.id.layout_updatecert);
        // Every dialog shown so far is checked, not just the latest, so no progress dialog may
        // still be on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("the spinner is closed", d instanceof ProgressDialog && d.isShowing());
        }
        assertEquals(app.getString(R.string.coninternet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        Activity about = open(settings(login("abc12345")), R.id.layout_about);

        assertTrue(about instanceof AboutActivity);
        // The expected text is the version label followed by the package's versionName.
        assertEquals(app.getString(R.string.version)
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(about, R.id.tv_version));
    }

    // ------------------------------------------------------------------ the user's steps

    /** Creates the app password on the first-run text login screen and follows it to the token list. */
    private Activity login(String password) {
        Activity first = start(new Intent(app, TextLoginActivity.class));
        type(first, R.id.password, password);
        type(first, R.id.comfirmpassword, password);
        click(first, R.id.verifyPwd);
        // the fingerprint offer cannot work without a keystore; its notice leads on to the list
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice is tapped only when one is up, since the latest dialog can be null or already
        // closed.
        if (notice != null && notice.isShowing()) {
            notice.findViewById(R.id.tv_comfirm).performClick();
        }
        // Confirming the notice starts the token list, which next builds and returns.
        return next();
    }

    private Activity settings(Activity list) {
        return drawerItem(list, 1);
    }

    private Activity drawerItem(Activity list, int position) {
        list.findViewById(R.id.layout_navigation).findViewById(R.id.left_layout).performClick();
        // The drawer's list gets its children laid out only after the looper idles; getChildAt
        // would return null before that.
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> items = list.findViewById(R.id.lv_settting);
        items.performItemClick(items.getChildAt(position), position, position);
        return next();
    }

    private static void type(Activity a, int id, String text) {
        View field = a.findViewById(id);
        field.requestFocus();
        ((TextView) field).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open(Activity a, int id) {
        click(a, id);
        return next();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the screen the last step asked for; null if none. */
    private Activity next() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started intents without launching them; each call takes the oldest
        // one not yet taken, and null means the last step started nothing.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : start(i);
    }

    private Activity start(Intent i) {
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            SCREENS.put(c.get(), c);
            shadowOf(Looper.getMainLooper()).idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
