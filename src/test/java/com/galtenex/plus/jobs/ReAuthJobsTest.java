package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.galtenex.keystore.AndroidKeyStoreProvider;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.face.ShadowFaceDetector;
import com.galtenex.plus.module.activity.face.FaceDetectorActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.reauthentication.ReAuthenticationActivity;
import com.galtenex.plus.module.finger.BaseHandle;
import com.galtenex.plus.module.finger.FingerHandle;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.server.Issued;
import com.galtenex.server.Session;

import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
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
    public void enablingAfterThePasswordIsSetKeepsThePasswordUnderTheFingerprintKey() throws Exception {
        assertTrue(enable(finger()) instanceof UserListActivity);

        assertEquals(TokenJobSupport.PASSWORD, storedPin());
        assertTrue(BaseHandle.getSharedPreferences(ctx).getBoolean(FingerHandle.IS_BIOMETRIC, false));
    }

    @Test
    public void aWrongFingerIsToldAndCancellingGoesOnWithoutFingerprintLogin() {
        ShadowFingerprintManager sensor = finger();
        firstPassword();
        sensor.authenticationFails();
        app.settle();
        assertEquals(ctx.getString(R.string.isprint_fingerprint_failed), app.text(R.id.axb_fido_fingerprint_status));

        app.click(R.id.axb_fido_cancel_button);
        assertTrue(app.front() instanceof UserListActivity);
        assertFalse(BaseHandle.getSharedPreferences(ctx).contains(NativeHelper.getString(1794)));
    }

    /** Re-authentication runs as far as its screen: an otpauth card's server address is its otpauth text (README). */
    @Test
    public void theTokenMenuOpensTheReAuthenticationScreen() {
        app.login();
        app.openCard(app.addProtectedOtpauth(new Issued()).sn);
        app.tokenMenu(ctx.getString(R.string.reauthen));
        assertTrue(app.front() instanceof ReAuthenticationActivity);
    }

    /** A transaction's face step-up opens the photo capture; the server checks the face taken. */
    @Test
    public void aFaceStepUpSendsTheCapturedFaceToTheServer() {
        app.login();
        Issued t = app.addProtectedOtpauth(new Issued());
        t.face = new byte[]{1}; // enrolled earlier: another face than the one before the camera
        Session s = app.server.newSession(t, 1004, "RS.transaction");
        s.from = "1001";
        s.to = "2002";
        s.amount = "5.00";
        s.stepUp = "Face";
        app.openCard(t.sn);
        app.scan(R.id.rb_camera, app.server.qr(s));
        app.waitUntil("the transaction", () -> app.front().findViewById(R.id.tran_info) != null);
        app.click(R.id.btntracon);
        app.waitUntil("the photo capture", () -> app.front() instanceof FaceDetectorActivity);
        assertCapture(R.string.perform_face_verify);
        showFace();
        app.waitUntil("the server's verdict", () -> s.stepUpFailures == 1);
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
}
