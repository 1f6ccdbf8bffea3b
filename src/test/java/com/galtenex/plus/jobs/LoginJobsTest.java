package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.Global;
import com.galtenex.plus.module.activity.ForgetPasswordActivity;
import com.galtenex.plus.module.activity.login.ChooseLoginActivity;
import com.galtenex.plus.module.activity.login.LocusLoginActivity;
import com.galtenex.plus.module.activity.login.LocusSetActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A2-A6, A8-A11: app login and session, from the launcher on a new install. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static final String PASSWORD = "abc123";
    private static final String PATTERN = "01258";

    private final JobTestSupport app = new JobTestSupport();
    private final Global global = (Global) RuntimeEnvironment.getApplication();

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A view of the screen itself, also while a dialog is in front of it. */
    private View screen(int id) {
        return app.front().findViewById(id);
    }

    private String message() {
        return ((TextView) screen(R.id.pwd_message)).getText().toString();
    }

    private boolean dbExists() {
        return global.getDatabasePath("vcard.db").exists();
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

    private void createGesture() {
        assertTrue(app.launch() instanceof ChooseLoginActivity);
        app.click(string(R.string.choose_login_locus));
        app.draw(R.id.locusView, PATTERN);
        app.draw(R.id.locusView, PATTERN);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
    }

    private void typePassword(String pwd) {
        app.type(R.id.password, pwd);
        app.click(R.id.verifyPwd);
    }

    @Test
    public void a2_chooserOffersGestureAndPassword() {
        assertTrue(app.launch() instanceof ChooseLoginActivity);
        app.click(string(R.string.choose_login_locus));
        assertTrue(app.front() instanceof LocusSetActivity);
        app.front().onBackPressed();
        app.settle();
        app.click(string(R.string.choose_login_login));
        assertTrue(app.front() instanceof TextLoginActivity);
        assertEquals(View.VISIBLE, app.view(R.id.passLay1).getVisibility());
    }

    @Test
    public void a3_createPasswordRefusesWeakOrMismatchedPairs() {
        app.launch();
        app.click(string(R.string.choose_login_login));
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
            assertFalse(dbExists());
        }
        app.type(R.id.password, PASSWORD);
        app.type(R.id.comfirmpassword, PASSWORD);
        app.click(R.id.verifyPwd);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
        assertTrue(dbExists());
        assertEquals("login", global.getLoginType());
    }

    @Test
    public void a4_loginAfterRestartRefusesWrongPassword() {
        createPassword();
        assertTrue(app.restart() instanceof TextLoginActivity);
        assertEquals(View.GONE, app.view(R.id.passLay1).getVisibility());
        typePassword("abc999");
        assertEquals(string(R.string.leftnumtxt, 4), message());
        assertNull(TextLoginActivity.mSysPwd);
        typePassword(PASSWORD);
        assertTrue(app.front() instanceof UserListActivity);
        assertNotNull(TextLoginActivity.mSysPwd);
        assertEquals(0, global.getWrongInputnum());
    }

    @Test
    public void a5a6_setGestureTwiceThenLoginWithIt() {
        app.launch();
        app.click(string(R.string.choose_login_locus));
        app.draw(R.id.locusView, "012");
        assertEquals(string(R.string.locus_short, 4), app.text(R.id.reset_title));
        app.draw(R.id.locusView, PATTERN);
        assertEquals(string(R.string.locus_input_again), app.text(R.id.reset_title));
        app.draw(R.id.locusView, "0125");
        assertEquals(string(R.string.locus_redone_error), app.text(R.id.reset_title));
        app.draw(R.id.locusView, PATTERN);
        app.click(R.id.tv_comfirm);
        assertTrue(app.front() instanceof UserListActivity);
        assertEquals("locus", global.getLoginType());

        assertTrue(app.restart() instanceof LocusLoginActivity);
        app.draw(R.id.locusView, "0125");
        app.later(300);
        assertEquals(string(R.string.leftnumtxt, 4), message());
        app.draw(R.id.locusView, PATTERN);
        app.later(300);
        assertTrue(app.front() instanceof UserListActivity);
    }

    /** Defaults: the 3rd wrong password locks the input for 60 s, the 5th wipes the data. */
    @Test
    public void a8_passwordLocksAtThirdWrongTryAndWipesAtFifth() {
        createPassword();
        app.restart();
        typePassword("abc999");
        typePassword("abc999");
        assertTrue(screen(R.id.verifyPwd).isEnabled());
        typePassword("abc999");
        assertFalse(screen(R.id.verifyPwd).isEnabled());
        assertNotNull(app.dialog());
        app.later(59_000);
        assertFalse(screen(R.id.verifyPwd).isEnabled());
        app.later(1_000);
        assertTrue(screen(R.id.verifyPwd).isEnabled());
        typePassword("abc999");
        assertFalse(screen(R.id.verifyPwd).isEnabled());
        assertTrue(dbExists());
        app.later(60_000);
        typePassword("abc999");
        assertEquals(string(R.string.clear_data_prompt),
                ((TextView) app.view(android.R.id.message)).getText().toString());
        app.click(android.R.id.button1);
        assertTrue(app.front() instanceof ChooseLoginActivity);
        assertFalse(dbExists());
        assertEquals("", global.getLoginType());
    }

    /** Thresholds as set (lock 2, wipe 3) hold on the gesture login too. */
    @Test
    public void a8_gestureLocksAndWipesAtTheSetNumbers() {
        createGesture();
        global.setStartLockpwdmaxmun(2);
        global.setPwdmaximum(3);
        app.restart();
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
        assertFalse(dbExists());
    }

    @Test
    public void a9_forgotPasswordResetsToChooserAndCancelReturnsToLogin() {
        createPassword();
        app.restart();
        app.click(R.id.reset_pwd);
        assertTrue(app.front() instanceof ForgetPasswordActivity);
        app.click(string(R.string.cancel));
        assertTrue(app.front() instanceof TextLoginActivity);
        app.click(R.id.reset_pwd);
        app.click(string(R.string.OK));
        assertTrue(app.front() instanceof ChooseLoginActivity);
        assertFalse(dbExists());
        assertEquals("", global.getLoginType());
    }

    @Test
    public void a10_screenOffAndBackAsksForLoginAgain() {
        createPassword();
        app.leave();
        global.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.settle();
        app.comeBack();
        assertTrue(app.front() instanceof TextLoginActivity);
        typePassword(PASSWORD);
        assertTrue(app.front() instanceof UserListActivity);
        app.leave();
        app.comeBack();
        assertTrue(app.front() instanceof UserListActivity);
    }

    @Test
    public void a11_logoutFromDrawer() {
        createPassword();
        app.click(R.id.logout_layout);
        assertTrue(app.front() instanceof TextLoginActivity);
        assertEquals(View.GONE, app.view(R.id.passLay1).getVisibility());
    }
}
