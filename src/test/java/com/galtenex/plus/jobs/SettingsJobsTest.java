package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.login.LocusLoginActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.main.WebLoad;
import com.galtenex.plus.module.activity.setting.AboutActivity;
import com.galtenex.plus.module.activity.setting.SettingActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.widget.LockPatternView;
import com.galtenex.server.Issued;
import com.galtenex.server.TokenServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    private static final String UDID = "0123456789abcdef";
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    private Context app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
        // the app's statics outlive a test: bind the DB helper to this test's files, clear the reset flags
        SqlcipherDBOp.reGetInstance(app);
        SCREENS.clear();
        Constants.RESET_PASS = false;
        Constants.RESET_GESTUREPASSWORD = false;
        TextLoginActivity.Login_Reset = false;
    }

    @Test
    public void d1SettingsOpenFromTheDrawerShowingBothThresholds() {
        Activity settings = settings(login("abc12345"));

        assertTrue(settings instanceof SettingActivity);
        assertEquals("5" + app.getString(R.string.txt_times), text(settings, R.id.tv_lockpwdmaxnum));
        assertEquals("3" + app.getString(R.string.txt_times), text(settings, R.id.tv_startlockpwdmaxnum));
    }

    @Test
    public void d2ANewTextPasswordReencryptsTheSeedsSoTheOtpStaysTheTokens() throws Exception {
        Activity list = login("abc12345");
        TokenServer server = TokenServer.start();
        try {
            Issued t = addCard(server.issueToken("alice"), server);
            assertTrue(server.checkTotp(t, otp()));

            Activity change = open(settings(list), R.id.layout_changepwd);
            Activity old = open(open(change, R.id.layout_characterspassword), R.id.layout_modifypassword);
            type(old, R.id.password, "abc12345");
            Activity fresh = open(old, R.id.verifyPwd);
            type(fresh, R.id.password, "xyz98765");
            type(fresh, R.id.comfirmpassword, "xyz98765");
            click(fresh, R.id.verifyPwd);

            dialogSaying(R.string.modify_success).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(next() instanceof SettingActivity);
            assertTrue(server.checkTotp(t, otp()));

            Activity login = logout(list);
            type(login, R.id.password, "xyz98765");
            assertTrue(open(login, R.id.verifyPwd) instanceof UserListActivity);
        } finally {
            server.stop();
        }
    }

    @Test
    public void d2SwitchingToAGestureAndBackChangesTheLoginScreen() throws Exception {
        Activity list = login("abc12345");
        Activity gesture = open(open(settings(list), R.id.layout_changepwd), R.id.layout_gesturespassword);
        ((CompoundButton) gesture.findViewById(R.id.switch_gesturepwd)).setChecked(true);
        Activity check = next();
        type(check, R.id.password, "abc12345");
        Activity set = open(check, R.id.verifyPwd);
        draw(set, 0, 1, 2, 5);
        draw(set, 0, 1, 2, 5);
        dialogSaying(R.string.modify_success).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next() instanceof SettingActivity);
        assertEquals("locus", ((Global) app).getLoginType());
        Activity locus = logout(list);
        assertTrue(locus instanceof LocusLoginActivity);
        list = draw(locus, 0, 1, 2, 5);
        assertTrue(list instanceof UserListActivity);

        Activity text = open(open(settings(list), R.id.layout_changepwd), R.id.layout_characterspassword);
        ((CompoundButton) text.findViewById(R.id.switch_characterspwd)).setChecked(true);
        Activity fresh = draw(next(), 0, 1, 2, 5);
        type(fresh, R.id.password, "xyz98765");
        type(fresh, R.id.comfirmpassword, "xyz98765");
        click(fresh, R.id.verifyPwd);
        assertEquals("login", ((Global) app).getLoginType());
        assertTrue(logout(list) instanceof TextLoginActivity);
    }

    @Test
    public void d3AWipeThresholdOfThreeLowersTheLockAndWipesOnTheThirdWrongPassword() {
        Activity list = login("abc12345");
        Activity settings = settings(list);
        click(open(settings, R.id.layout_lockpwdmaxnum), R.id.layout_attempts3);
        assertEquals("3" + app.getString(R.string.txt_times), text(settings, R.id.tv_lockpwdmaxnum));
        assertEquals("2" + app.getString(R.string.txt_times), text(settings, R.id.tv_startlockpwdmaxnum));

        Activity login = logout(list);
        wrongPassword(login);
        wrongPassword(login);
        assertFalse(login.findViewById(R.id.verifyPwd).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        wrongPassword(login);
        assertEquals(app.getString(R.string.clear_data_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void d4ALockThresholdOfOneLocksTheLoginAfterOneWrongPassword() {
        Activity list = login("abc12345");
        Activity settings = settings(list);
        Activity lock = open(settings, R.id.layout_startlockpwdmaxnum);
        click(lock, R.id.layout_attempts0);
        assertEquals(app.getString(R.string.tv_null), text(settings, R.id.tv_startlockpwdmaxnum));
        click(lock, R.id.layout_attempts1);
        assertEquals("1" + app.getString(R.string.txt_time), text(settings, R.id.tv_startlockpwdmaxnum));

        Activity login = logout(list);
        wrongPassword(login);
        assertEquals(app.getString(R.string.pwd_lock),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.findViewById(R.id.verifyPwd).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(login.findViewById(R.id.verifyPwd).isEnabled());
    }

    @Test
    public void d5TheListStyleChoiceSwitchesTheTokenListFromGridToList() {
        Activity list = login("abc12345");
        assertEquals(View.VISIBLE, list.findViewById(R.id.usergrid).getVisibility());
        click(drawerItem(list, 0), R.id.layout_list);

        SCREENS.get(list).pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.userlist).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.usergrid).getVisibility());
    }

    @Test
    public void d6TheCardStyleChosenFromTheTokenMenuIsStoredAndShown() throws Exception {
        login("abc12345");
        TokenServer server = TokenServer.start();
        try {
            addCard(server.issueToken("alice"), server);
            Activity token = firstCard();
            token.findViewById(R.id.navigation_layout).findViewById(R.id.right_layout).performClick();
            Activity style = itemNamed(token, R.id.lv_tokeninfo_settting, app.getString(R.string.title_token_style));
            click(style, R.id.layout_list);
            assertEquals("1", column14());

            SCREENS.get(token).pause().resume();
            assertEquals(Color.WHITE, ((TextView) token.findViewById(R.id.page_otpview)
                    .findViewById(R.id.otptxt)).getCurrentTextColor());
        } finally {
            server.stop();
        }
    }

    @Test
    public void d7UpdatingTheCertificatesUnpacksTheServersZip() throws Exception {
        Activity settings = settings(login("abc12345"));
        TokenServer server = TokenServer.start();
        System.setProperty("token.server", server.baseUrl());
        try {
            click(settings, R.id.layout_updatecert);
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(R.string.ssl_update_success),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("certs", server.requests("S8").get(0).outcome);
            assertTrue(new File(app.getFilesDir(), "yessafeCert/sslCert/" + TokenServer.CERT_FILE).length() > 0);
        } finally {
            System.clearProperty("token.server");
            server.stop();
        }
    }

    @Test
    public void d9AboutShowsTheAppVersion() throws Exception {
        Activity about = open(settings(login("abc12345")), R.id.layout_about);

        assertTrue(about instanceof AboutActivity);
        assertEquals(app.getString(R.string.version)
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(about, R.id.tv_version));
    }

    @Test
    public void d10ACardButtonOpensItsPageInWebLoad() throws Exception {
        login("abc12345");
        TokenServer server = TokenServer.start();
        try {
            Issued photo = new Issued();
            photo.cardType = "{\"item1\":{\"type\":\"FRONT_BG_IMAGE\",\"x\":\"0\",\"y\":\"0\",\"w\":\"320\",\"h\":\"200\"},"
                    + "\"item2\":{\"type\":\"BUTTON\",\"x\":\"10\",\"y\":\"150\",\"w\":\"100\",\"h\":\"40\","
                    + "\"value\":\"https://bank.example/help\",\"title\":\"Help\"}}";
            addCard(server.issue(photo), server);
            Activity token = firstCard();
            find(token.getWindow().getDecorView(), "Help").performClick();
            Activity web = next();

            assertTrue(web instanceof WebLoad);
            assertEquals("https://bank.example/help",
                    shadowOf((WebView) web.findViewById(R.id.webviews)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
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
        if (notice != null && notice.isShowing()) {
            notice.findViewById(R.id.tv_comfirm).performClick();
        }
        return next();
    }

    private Activity logout(Activity list) {
        list.findViewById(R.id.logout_layout).performClick();
        return next();
    }

    private void wrongPassword(Activity login) {
        type(login, R.id.password, "wrong123");
        click(login, R.id.verifyPwd);
    }

    private Activity settings(Activity list) {
        return drawerItem(list, 1);
    }

    private Activity drawerItem(Activity list, int position) {
        list.findViewById(R.id.layout_navigation).findViewById(R.id.left_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> items = list.findViewById(R.id.lv_settting);
        items.performItemClick(items.getChildAt(position), position, position);
        return next();
    }

    /** Opens the first card of the token list as it shows after the card was stored. */
    private Activity firstCard() {
        Activity fresh = start(new Intent(app, UserListActivity.class));
        AdapterView<?> grid = fresh.findViewById(R.id.usergrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return next();
    }

    private Activity itemNamed(Activity a, int listId, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> items = a.findViewById(listId);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (name.equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_items)).getText().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        return next();
    }

    /** Draws a pattern (cells 0-8, row by row) on the screen's pattern view. */
    private Activity draw(Activity a, int... cells) {
        LockPatternView v = a.findViewById(R.id.locusView);
        float w = v.getWidth() / 3f;
        float h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (cells[i] % 3 + 0.5f) * w,
                    (cells[i] / 3 + 0.5f) * h, 0));
        }
        int last = cells[cells.length - 1];
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w,
                (last / 3 + 0.5f) * h, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next();
    }

    /**
     * The shown dialog with this message. The reset screen also shows a spinner from a thread of
     * its own; it is awaited (at most 5 s) so that the list of dialogs no longer changes.
     */
    private AlertDialog dialogSaying(int message) throws InterruptedException {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = 0; i < 50 && !spinnerIn(shown); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)
                    && app.getString(message).equals(shadowOf((AlertDialog) shown.get(i)).getMessage() + "")) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog saying " + app.getString(message));
    }

    private static boolean spinnerIn(List<Dialog> shown) {
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i) instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    private static void type(Activity a, int id, String text) {
        View field = a.findViewById(id);
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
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

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Starts the screen the last step asked for; null if none. */
    private Activity next() {
        shadowOf(Looper.getMainLooper()).idle();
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

    // ------------------------------------------------------------------ the card and the DB

    /**
     * A token as activation stores it: the server's package, opened with its activation code by
     * the SDK, in a Cards row. Stored without the hidden suffix ContentValuesMain appends (see
     * the README) and with first use already confirmed (column9 "2", as S3 leaves it).
     */
    private Issued addCard(Issued t, TokenServer server) throws Exception {
        File zip = new File(app.getFilesDir(), "cardinfo.zip");
        try (InputStream in = new URL(server.qrPlainDownload(t) + "&udid=" + UDID).openStream()) {
            Files.write(zip.toPath(), in.readAllBytes());
        }
        File dir = new File(app.getFilesDir(), "yessafeID");
        YESsafeTokenSDK.unPackageToken(zip.getPath(), dir.getPath());
        Map<String, Object> row = YESsafeTokenSDK.activateTokenByEncryptedFile(
                Files.readAllBytes(new File(dir, "VirtualCard.dat").toPath()), t.actCode, AndroidUtility.getKey(app),
                UDID, 1, 0, false, Issued.KEY_ITER);
        ContentValues v = new ContentValues();
        for (int i = 1; i <= 8; i++) {
            v.put("column" + i, (String) row.get("column" + i));
        }
        v.put("column9", "2");
        SqlcipherDBOp.getInstance(app).insert("Cards", v);
        return t;
    }

    /** The first card's OTP now, from its stored seed and the app's current password key. */
    private String otp() throws Exception {
        return YESsafeTokenSDK.generateOTPByEncryptSeed(column("column4"), AndroidUtility.getKey(app), UDID,
                Issued.KEY_ITER, 256, "", "TOTP", 0, false);
    }

    private String column14() throws Exception {
        return column("column14");
    }

    private String column(String name) throws Exception {
        Cursor c = SqlcipherDBOp.getInstance(app).query("select " + name + " from Cards", null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
