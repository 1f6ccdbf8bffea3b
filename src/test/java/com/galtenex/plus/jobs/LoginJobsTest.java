/*
 * Drives the app's login flows through its screens under Robolectric: choosing a login kind,
 * setting and checking a text password or a drawn gesture, lockout and wipe after wrong tries,
 * forgotten password, a pushed transaction confirmed after login, and logout. Each test starts
 * from the launcher, which here opens the chooser. createPassword and createGesture bring the app
 * to the token list with a login set, and most tests then press logout to reach the login screen
 * they check. Results are read back from Global, whose login type is "login", "locus" or "" after
 * a reset.
 */
package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.broadcast.LoginSuccessBroadCast;
import com.galtenex.plus.module.activity.ForgetPasswordActivity;
import com.galtenex.plus.module.activity.login.ChooseLoginActivity;
import com.galtenex.plus.module.activity.login.LocusLoginActivity;
import com.galtenex.plus.module.activity.login.LocusSetActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.TransactionConfirmInfoActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.server.Issued;
import com.galtenex.server.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App login and session, from the launcher on a new install (where the hidden DB name stops them: README). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Letters plus digits, six long: the kind the refusal table accepts, unlike three characters,
     * all letters or all digits.
     */
    private static final String PASSWORD = "abc123";
    /**
     * Five points, one more than the minimum of 4 that the short-pattern message names when "012"
     * is drawn.
     */
    private static final String PATTERN = "01258";

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh helper.
     */
    private final JobTestSupport app = new JobTestSupport();
    /**
     * Used directly to set the lock and wipe thresholds and to read the login type the screens
     * left behind.
     */
    private final Global global = (Global) RuntimeEnvironment.getApplication();

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A view of the screen itself, also while a dialog is in front of it. */
    private View screen(int id) {
        return app.front().findViewById(id);
    }

    private String message() {
        // pwd_message shows the refusals on the create screen and the tries-left text on the
        // gesture login.
        return ((TextView) screen(R.id.pwd_message)).getText().toString();
    }

    private void createPassword() {
        assertTrue(app.launch() instanceof ChooseLoginActivity);
        app.click(string(R.string.choose_login_login));
        app.type(R.id.password, PASSWORD);
        app.type(R.id.comfirmpassword, PASSWORD);
        app.click(R.id.verifyPwd);
        app.click(R.id.tv_comfirm); // fingerprint offer: this device has none
        assertTrue(app.front() instanceof UserListActivity);
    }

    /**
     * Static and given the helper, so the push test can run it on its own TokenJobSupport; the
     * pattern is drawn twice because the set screen asks for it again.
     */
    private static void createGesture(JobTestSupport app) {
        assertTrue(app.launch() instanceof ChooseLoginActivity);
        app.click(string(R.string.choose_login_locus));
        app.draw(R.id.locusView, PATTERN);
        app.draw(R.id.locusView, PATTERN);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
    }

    @Test
    public void chooserOffersGestureAndPassword() {
        assertTrue(app.launch() instanceof ChooseLoginActivity);
        app.click(string(R.string.choose_login_locus));
        assertTrue(app.front() instanceof LocusSetActivity);
        // Back from the gesture screen returns to the chooser; settle lets that switch finish
        // before the next click.
        app.front().onBackPressed();
        app.settle();
        app.click(string(R.string.choose_login_login));
        assertTrue(app.front() instanceof TextLoginActivity);
        assertEquals(View.VISIBLE, app.view(R.id.passLay1).getVisibility());
    }

    @Test
    public void createPasswordRefusesWeakOrMismatchedPairs() {
        app.launch();
        app.click(string(R.string.choose_login_login));
        // Each row is password, confirmation and expected message: "ab1" is too short, the next
        // two lack either digits or letters, and the last pair is valid but unequal. The screen
        // stays put after each refusal, so the loop retypes on it.
        String[][] refused = {
                {"ab1", "ab1", string(R.string.pwdInput)},
                {"abcdef", "abcdef", string(R.string.pwdInputcontentverify)},
                {"123456", "123456", string(R.string.pwdInputcontentverify)},
                {"abc123", "abc124", string(R.string.login_reset_error)}};
        for (String[] r : refused) {
            app.type(R.id.password, r[0]);
            app.type(R.id.comfirmpassword, r[1]);
            app.click(R.id.verifyPwd);
            assertEquals(r[2], message());
        }
        app.type(R.id.password, PASSWORD);
        app.type(R.id.comfirmpassword, PASSWORD);
        app.click(R.id.verifyPwd);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
        assertEquals("login", global.getLoginType());
    }

    @Test
    public void a5a6_setGestureTwiceThenLoginWithIt() {
        app.launch();
        app.click(string(R.string.choose_login_locus));
        // Three points fall short of 4, so the title names that minimum and the first pattern is
        // not taken.
        app.draw(R.id.locusView, "012");
        assertEquals(string(R.string.locus_short, 4), app.text(R.id.reset_title));
        app.draw(R.id.locusView, PATTERN);
        assertEquals(string(R.string.locus_input_again), app.text(R.id.reset_title));
        // A mismatching second draw only shows an error: the first pattern is kept, so drawing
        // PATTERN again completes the setup.
        app.draw(R.id.locusView, "0125");
        assertEquals(string(R.string.locus_redone_error), app.text(R.id.reset_title));
        app.draw(R.id.locusView, PATTERN);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
        assertEquals("locus", global.getLoginType());

        app.click(R.id.logout_layout);
        assertTrue(app.front() instanceof LocusLoginActivity);
        // A wrong gesture at login costs one try; the message reports 4 left.
        app.draw(R.id.locusView, "0125");
        app.later(300);
        assertEquals(string(R.string.leftnumtxt, 4), message());
        app.draw(R.id.locusView, PATTERN);
        app.later(300);
        assertTrue(app.front() instanceof UserListActivity);
    }

    /** Thresholds as set (lock 2, wipe 3) hold on the gesture login; the wipe leads back to the chooser. */
    @Test
    public void gestureLocksAndWipesAtTheSetNumbers() {
        createGesture(app);
        // With these numbers: the first wrong draw leaves the view enabled, the second disables it
        // until 60 s pass, and the third brings a dialog whose positive button wipes the login
        // type and returns to the chooser.
        global.setStartLockpwdmaxmun(2);
        global.setPwdmaximum(3);
        app.click(R.id.logout_layout);
        app.draw(R.id.locusView, "0125");
        app.later(300);
        assertTrue(screen(R.id.locusView).isEnabled());
        app.draw(R.id.locusView, "0125");
        app.later(300);
        assertFalse(screen(R.id.locusView).isEnabled());
        app.later(60_000);
        assertTrue(screen(R.id.locusView).isEnabled());
        app.draw(R.id.locusView, "0125");
        app.later(300);
        app.click(android.R.id.button1);
        assertTrue(app.front() instanceof ChooseLoginActivity);
        assertEquals("", global.getLoginType());
    }

    /** Forgot password on the gesture login: Cancel returns to it, OK clears the login and opens the chooser. */
    @Test
    public void forgotGestureCancelReturnsOkResetsToChooser() {
        createGesture(app);
        app.click(R.id.logout_layout);
        app.click(R.id.forget);
        assertTrue(app.front() instanceof ForgetPasswordActivity);
        app.click(string(R.string.cancel));
        assertTrue(app.front() instanceof LocusLoginActivity);
        app.click(R.id.forget);
        app.click(string(R.string.OK));
        assertTrue(app.front() instanceof ChooseLoginActivity);
        assertEquals("", global.getLoginType());
    }

    /** A pushed transaction opens the gesture login; after it the transaction shows and is confirmed. */
    @Test
    public void pushedTransactionIsConfirmedAfterTheGestureLogin() throws Exception {
        // Shadows the field so the whole test runs on the token helper and its server; finally
        // stops it even when an assertion fails.
        TokenJobSupport app = new TokenJobSupport();
        try {
            createGesture(app);
            Issued token = app.addProtectedOtpauth(new Issued());
            // NEW_TASK is needed because the activity is started from the application context, not
            // an activity; the extra carries a push message built from a QR transaction for the
            // enrolled token.
            app.open(new Intent(global, LocusLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("NOTIFICATION_MESSAGE", app.server.pushMessage(token,
                            app.server.qrTransaction(token, "1001", "2002", "300.00"))));
            app.draw(R.id.locusView, PATTERN);
            // Polls until both the screen and the server session show the transaction waiting,
            // since the login, fetch and display happen asynchronously.
            app.waitUntil("the transaction", () -> app.front() instanceof TransactionConfirmInfoActivity
                    && Session.AWAITING_CONFIRM.equals(app.server.lastSession().state));
            app.click(R.id.btntracon);
            app.waitUntil("the confirmation", () -> Session.CONFIRMED.equals(app.server.lastSession().state));
        } finally {
            app.stop();
        }
    }

    /** The gesture changed in Settings (the old one first) is the one the login takes from then on. */
    @Test
    public void changedGestureReplacesTheOldOne() {
        createGesture(app);
        // Opens the drawer and picks its second row; childAt(1) is passed as the clicked view.
        app.click(R.id.left_layout);
        AdapterView<?> drawer = (AdapterView<?>) app.view(R.id.lv_settting);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        app.settle();
        app.click(R.id.layout_changepwd);
        app.click(R.id.layout_gesturespassword);
        app.click(R.id.layout_modifypassword);
        // The change flow first asks for the current gesture, then for the new one twice.
        app.draw(R.id.locusView, PATTERN);
        app.later(300);
        app.draw(R.id.locusView, "03678");
        app.draw(R.id.locusView, "03678");
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);

        app.click(R.id.logout_layout);
        // After the change the old pattern counts as a wrong try, leaving 4.
        app.draw(R.id.locusView, PATTERN);
        app.later(300);
        assertEquals(string(R.string.leftnumtxt, 4), message());
        app.draw(R.id.locusView, "03678");
        app.later(300);
        assertTrue(app.front() instanceof UserListActivity);
    }

    @Test
    public void logoutFromDrawer() {
        createPassword();
        app.click(R.id.logout_layout);
        assertTrue(app.front() instanceof TextLoginActivity);
        // The static login flag is cleared on logout, not just the screen changed.
        assertFalse(LoginSuccessBroadCast.isLoginSuccess);
    }
}
