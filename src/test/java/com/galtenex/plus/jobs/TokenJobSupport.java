package com.galtenex.plus.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.opencv.FragileQRFragmentActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.server.TokenServer;

import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person does (issues 9 and 10): screens open on top of each other, a closed
 * screen hands its result to the one below, the camera sees QR codes, background work runs.
 */
class TokenJobSupport {

    static final String ANDROID_ID = "0123456789abcdef";
    static final String PASSWORD = "abc12345";

    final TokenServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    TokenJobSupport() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        // each test is a fresh start of the app: statics the last test's screens left go
        SqlcipherDBOp.reGetInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(TokenFragmentActivity.class, "mFragmentManager", null);
        ReflectionHelpers.setStaticField(FragileQRFragmentActivity.class, "mFragmentManager", null);
        server = TokenServer.start();
    }

    void stop() {
        server.stop();
        // the app keeps its screens in a static stack, which must not reach the next test's app
        TokenApplication.getActivityStack().clear();
    }

    /** First start: sets the app password and declines fingerprint login; the token list is in front. */
    Activity login() {
        open(new Intent(RuntimeEnvironment.getApplication(), TextLoginActivity.class));
        type(R.id.password, PASSWORD);
        type(R.id.comfirmpassword, PASSWORD);
        click(R.id.verifyPwd);
        click(R.id.tv_comfirm);
        return front();
    }

    Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The dialog the front screen shows, if any. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c != front() && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == front()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** A view of the dialog in front, else of the front screen. */
    View view(int id) {
        View v = root().findViewById(id);
        if (v == null) {
            v = front().findViewById(id);
        }
        assertNotNull("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + " on " + front(), v);
        return v;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> covered = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (covered != null) {
                covered.pause();
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent);
            screens.add(opened);
            opened.setup();
            if (covered != null) {
                covered.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return front();
    }

    /** Runs the main looper, opens started screens, closes finished ones (results go to the screen below). */
    void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                ComponentName c = next.getComponent();
                if (c != null) {
                    open(next);
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity a = screens.get(i).get();
                if (!a.isFinishing()) {
                    continue;
                }
                ActivityController<? extends Activity> closed = screens.remove(i);
                if (i == screens.size()) {
                    closed.pause();
                    if (i > 0 && !screens.get(i - 1).get().isFinishing()) {
                        ActivityController<? extends Activity> below = screens.get(i - 1);
                        below.restart();
                        try {
                            shadowOf(below.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
                                    shadowOf(a).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started with startActivity: no result
                        }
                        below.resume();
                    }
                    closed.stop();
                }
                closed.destroy();
                changed = true;
                break;
            }
        }
    }

    /** Lets background work and the main looper's clock run until done holds (15 s at most). */
    void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("waited in vain for " + what + "; in front: " + front() + ", dialog: " + dialog());
    }

    /** Shows the QR code to the front screen's camera until the scanner closes; the screen below gets its result. */
    void scan(String text) {
        Activity scanner = front();
        Camera camera = ReflectionHelpers.getField(findCamera(scanner.getWindow().getDecorView()), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = TokenServer.qrImageNv21(text, size.width, size.height);
        waitUntil("the scanner to read the QR code", () -> {
            if (!scanner.isFinishing()) {
                shadowOf(camera).invokePreviewCallback(frame.clone());
            }
            return scanner.isFinishing();
        });
        Intent r = shadowOf(scanner).getResultIntent();
        System.out.println("SCANRESULT " + (r == null ? null : r.getExtras()));
        settle();
    }

    private static JavaCameraView findCamera(View v) {
        if (v instanceof JavaCameraView) {
            return (JavaCameraView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                JavaCameraView hit = findCamera(((ViewGroup) v).getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
