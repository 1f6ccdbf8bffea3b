package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtenex.keystore.AndroidKeyStoreProvider;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.face.ShadowFaceDetector;
import com.galtenex.plus.module.activity.face.FaceDetectorActivity;
import com.galtenex.plus.module.activity.face.FaceTrainDialog;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.reauthentication.ReAuthenticationActivity;
import com.galtenex.plus.module.activity.setting.SettingActivity;
import com.galtenex.plus.module.finger.BaseHandle;
import com.galtenex.plus.module.finger.FingerHandle;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.server.Issued;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import app.strings.NativeHelper;

/**
 * Fingerprint login, a token's re-authentication factors and face capture, walked from the first
 * start. The phone's keystore is the AndroidKeyStore stand-in, its
 * sensor Robolectric's fingerprint shadow, its JPEG encoder and face finder the test shadows in
 * com.galtenex.plus.face; the hidden-string stops on these paths are in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ReAuthJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private TokenJobSupport app;

    @Before
    public void device() throws Exception {
        app = new TokenJobSupport();
        SqlcipherDBOp.reGetInstance(ctx);
        Constants.RESET_PASS = false;
        Constants.RESET_GESTUREPASSWORD = false;
        TextLoginActivity.Login_Reset = false;
        // a fresh install: an empty keystore, the fingerprint singletons not yet made
        AndroidKeyStoreProvider.install();
        ReflectionHelpers.setStaticField(FingerHandle.class, "fingerHandle", null);
        ReflectionHelpers.setStaticField(FingerprintFunctionImpl.class, "fingerprintFunction", null);
    }

    @After
    public void stop() {
        ShadowFaceDetector.facesInView = 0;
        app.stop();
    }

    @Test
    public void a7EnablingAfterThePasswordIsSetKeepsThePasswordUnderTheFingerprintKey() throws Exception {
        assertTrue(enable(finger()) instanceof UserListActivity);

        assertEquals(TokenJobSupport.PASSWORD, storedPin());
        assertTrue(BaseHandle.getSharedPreferences(ctx).getBoolean(FingerHandle.IS_BIOMETRIC, false));
    }

    @Test
    public void a7AWrongFingerIsToldAndCancellingGoesOnWithoutFingerprintLogin() {
        ShadowFingerprintManager sensor = finger();
        firstPassword();
        sensor.authenticationFails();
        app.settle();
        assertEquals(ctx.getString(R.string.isprint_fingerprint_failed), app.text(R.id.axb_fido_fingerprint_status));

        app.click(R.id.axb_fido_cancel_button);
        assertTrue(app.front() instanceof UserListActivity);
        assertFalse(BaseHandle.getSharedPreferences(ctx).contains(NativeHelper.getString(1794)));
    }

    @Test
    public void a7ANewPasswordDropsTheFingerprintKeyAndTheOfferToEnableItAgainKeepsTheNewOne() throws Exception {
        ShadowFingerprintManager sensor = finger();
        enable(sensor);
        drawerItem(1);
        app.click(R.id.layout_changepwd);
        app.click(R.id.layout_characterspassword);
        app.click(R.id.layout_modifypassword);
        View old = app.view(R.id.password); // the old-password screen hides the keyboard of the focused field
        old.requestFocus();
        shadowOf(app.front()).setCurrentFocus(old);
        app.type(R.id.password, TokenJobSupport.PASSWORD);
        app.click(R.id.verifyPwd);
        app.type(R.id.password, "xyz98765");
        app.type(R.id.comfirmpassword, "xyz98765");
        app.click(R.id.verifyPwd);

        assertFalse(keystore().containsAlias(FingerHandle.FINGER_AES_KEYID));
        shown(ctx.getString(R.string.modify_success_onpenfinger)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(touch(sensor) instanceof SettingActivity);
        assertEquals("xyz98765", storedPin());
    }

    @Test
    public void c12TheTokensFactorsComeFromTheServerAndTurningFaceOnOpensThePhotoCapture() throws Exception {
        app.login();
        Issued t = addCard(app.server.issueToken("alice"));
        reauth();

        assertEquals("getAuthenInfo 0", app.server.requests("S7").get(0).outcome);
        assertEquals("Re-authentication settings of " + t.sn, app.text(R.id.tv_re_authentication_info));
        assertTrue(((CompoundButton) app.view(R.id.switch_pin)).isChecked());
        CompoundButton face = (CompoundButton) app.view(R.id.switch_face);
        assertFalse(face.isChecked());
        assertEquals(View.GONE, app.view(R.id.layout_print_setting).getVisibility());

        // C13: the liveness SDK's licence check fails, so the photo capture opens, set to enrol
        face.setChecked(true);
        app.settle();
        assertCapture(R.string.perform_face_setting);
        showFace();
        app.waitUntil("the photo to upload", () -> app.dialog() instanceof FaceTrainDialog);
        app.click(R.id.dialogOK);
        app.waitUntil("the server's answer", () -> app.server.requests("S7").size() == 2 && alert(ctx.getString(R.string.upload_successfully)) != null);
        shown(ctx.getString(R.string.upload_successfully)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();

        assertEquals("enrollFace 0", app.server.requests("S7").get(1).outcome);
        java.awt.image.BufferedImage photo = ImageIO.read(new ByteArrayInputStream(t.face));
        assertEquals("120x160", photo.getWidth() + "x" + photo.getHeight()); // the 640x480 frame, upright, reduced
        assertTrue(app.front() instanceof ReAuthenticationActivity);
    }

    @Test
    public void c12AnEnrolledFacesRowOpensTheVerifyingCaptureVoiceIsNotOfferedFingerShowsTheLoginState() throws Exception {
        app.login();
        Issued spec = new Issued();
        spec.authenTypes = "Pin,Face,Finger,Vocie";
        Issued t = addCard(app.server.issue(spec));
        t.face = new byte[]{1}; // enrolled earlier
        reauth();

        assertTrue(((CompoundButton) app.view(R.id.switch_face)).isChecked());
        assertFalse(app.view(R.id.switch_face).isEnabled());
        assertFalse(((CompoundButton) app.view(R.id.switch_print)).isChecked());
        app.click(R.id.layout_voice_setting);
        assertEquals(ctx.getString(R.string.tv_nonsupportfunction), message(app.dialog()));
        app.dialog().dismiss();

        app.click(R.id.layout_face_setting);
        assertEquals(ctx.getString(R.string.face_has_enrolled), message(app.dialog()));
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertCapture(R.string.perform_face_verify);
        showFace();
        app.waitUntil("the verdict", () -> alert("Face does not match") != null);
        assertEquals("verifyFace 1002", app.server.requests("S7").get(1).outcome);
    }

    @Test
    public void c12ATokenTheServerNoLongerHoldsEndsInANoticeThatClosesTheScreen() throws Exception {
        app.login();
        Issued t = addCard(app.server.issueToken("alice"));
        app.server.tokens().remove(t);
        openToken();
        chooseFromTokenMenu(ctx.getString(R.string.reauthen));
        // its text would be token_delete_inserver, but the reply is read with a hidden charset (README)
        app.waitUntil("the notice", () -> app.dialog() instanceof AlertDialog && !(app.dialog() instanceof ProgressDialog));

        assertEquals("4001", app.server.requests("S7").get(0).outcome);
        assertEquals(View.GONE, app.front().findViewById(R.id.layout_re_authenticiation).getVisibility());
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitUntil("the screen to close", () -> !(app.front() instanceof ReAuthenticationActivity));
    }

    // ------------------------------------------------------------------ the phone and the user's steps

    /** A phone with a fingerprint sensor and one enrolled finger. */
    private ShadowFingerprintManager finger() {
        ShadowFingerprintManager fm = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        return fm;
    }

    /** Sets the app password on the first-run screen; with a finger enrolled the fingerprint prompt follows. */
    private void firstPassword() {
        app.open(new Intent(ctx, TextLoginActivity.class));
        app.type(R.id.password, TokenJobSupport.PASSWORD);
        app.type(R.id.comfirmpassword, TokenJobSupport.PASSWORD);
        app.click(R.id.verifyPwd);
    }

    private Activity enable(ShadowFingerprintManager sensor) {
        firstPassword();
        return touch(sensor);
    }

    /** The enrolled finger on the sensor; the prompt answers after its success animation. */
    private Activity touch(ShadowFingerprintManager sensor) {
        app.settle();
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.settle();
        return app.front();
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /** The app password as the fingerprint prefs hold it, opened with the fingerprint key and the saved IV. */
    private String storedPin() throws Exception {
        SharedPreferences fp = BaseHandle.getSharedPreferences(ctx);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        c.init(Cipher.DECRYPT_MODE, (SecretKey) keystore().getKey(FingerHandle.FINGER_AES_KEYID, null),
                new IvParameterSpec(java.util.Base64.getMimeDecoder().decode(fp.getString(FingerHandle.FINGER_IV, ""))));
        byte[] pin = c.doFinal(Base64.decode(fp.getString(NativeHelper.getString(1794), ""), Base64.URL_SAFE));
        return new String(Base64.decode(pin, Base64.URL_SAFE), "UTF-8");
    }

    private void drawerItem(int position) {
        app.front().findViewById(R.id.layout_navigation).findViewById(R.id.left_layout).performClick();
        app.settle();
        AdapterView<?> items = (AdapterView<?>) app.view(R.id.lv_settting);
        items.performItemClick(items.getChildAt(position), position, position);
        app.settle();
    }

    /** The token list (read anew) and the first token's screen. */
    private void openToken() {
        app.open(new Intent(ctx, UserListActivity.class));
        AdapterView<?> grid = (AdapterView<?>) app.view(R.id.usergrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.settle();
    }

    private void chooseFromTokenMenu(String item) {
        app.front().findViewById(R.id.navigation_layout).findViewById(R.id.right_layout).performClick();
        app.settle();
        AdapterView<?> items = (AdapterView<?>) app.view(R.id.lv_tokeninfo_settting);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_items)).getText().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        app.settle();
    }

    /** The token's "re-authentication" menu item, until the screen shows what the server answered. */
    private void reauth() {
        openToken();
        chooseFromTokenMenu(ctx.getString(R.string.reauthen));
        app.waitUntil("the re-authentication settings", () -> app.front() instanceof ReAuthenticationActivity
                && app.front().findViewById(R.id.layout_re_authenticiation).getVisibility() == View.VISIBLE);
    }

    /** The photo capture is in front with that title. */
    private void assertCapture(int title) {
        assertTrue(app.front() instanceof FaceDetectorActivity);
        assertEquals(ctx.getString(title), ((NavigationBar) app.view(R.id.navigation_layout)).getBarTitle());
    }

    /** A face before the front camera: the capture's preview gets a (grey) frame and finds the face in it. */
    private void showFace() {
        Camera camera = ReflectionHelpers.getField(app.front().getFragmentManager().getFragments().get(0), "mCamera");
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        ShadowFaceDetector.facesInView = 1;
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String message(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** The alert on screen with that message, or null (a wait spinner the screen starts on its own thread may be in front). */
    private static AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(message(d))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static AlertDialog shown(String message) {
        AlertDialog d = alert(message);
        assertNotNull("no dialog saying: " + message, d);
        return d;
    }

    /**
     * A token as activation stores it (as in SettingsJobsTest): the server's package, opened with its
     * activation code by the SDK, in a Cards row without the hidden suffix ContentValuesMain appends.
     */
    private Issued addCard(Issued t) throws Exception {
        File zip = new File(ctx.getFilesDir(), "cardinfo.zip");
        try (InputStream in = new URL(app.server.qrPlainDownload(t) + "&udid=" + TokenJobSupport.ANDROID_ID).openStream()) {
            Files.write(zip.toPath(), in.readAllBytes());
        }
        File dir = new File(ctx.getFilesDir(), "yessafeID");
        YESsafeTokenSDK.unPackageToken(zip.getPath(), dir.getPath());
        Map<String, Object> row = YESsafeTokenSDK.activateTokenByEncryptedFile(
                Files.readAllBytes(new File(dir, "VirtualCard.dat").toPath()), t.actCode, AndroidUtility.getKey(ctx),
                TokenJobSupport.ANDROID_ID, 1, 0, false, Issued.KEY_ITER);
        ContentValues v = new ContentValues();
        for (int i = 1; i <= 8; i++) {
            v.put("column" + i, (String) row.get("column" + i));
        }
        v.put("column9", "2");
        SqlcipherDBOp.getInstance(ctx).insert("Cards", v);
        return t;
    }
}
