package com.galtenex.plus.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtenex.plus.QrCamera;
import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.ActivationCardActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.opencv.FragileQRFragmentActivity;
import com.galtenex.server.Issued;
import com.galtenex.server.TokenServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * JobTestSupport with the token server stand-in, a logged-in start, background work that runs
 * until something shows, and a camera that is shown QR codes.
 */
class TokenJobSupport extends JobTestSupport {

    static final String PASSWORD = "abc12345";

    final TokenServer server;

    TokenJobSupport() throws Exception {
        // statics of screens a former test opened (a process of its own)
        ReflectionHelpers.setStaticField(TokenFragmentActivity.class, "mFragmentManager", null);
        ReflectionHelpers.setStaticField(FragileQRFragmentActivity.class, "mFragmentManager", null);
        server = TokenServer.start();
    }

    void stop() {
        server.stop();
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

    /**
     * The server issues the token for this phone and the user adds it from its code-protected
     * otpauth QR code, scanned from the token list, and its activation code. Its row carries no
     * hidden suffix, so its card opens with its tabs.
     */
    Issued addProtectedOtpauth(Issued spec) {
        spec.udid = ANDROID_ID;
        Issued t = server.issue(spec);
        scan(R.id.right_layout, server.qrOtpauthProtected(t));
        waitUntil("the activation screen", () -> front() instanceof ActivationCardActivity);
        type(R.id.download_code, t.actCode);
        click(R.id.btntracon);
        waitUntil("the token list", () -> front() instanceof UserListActivity);
        return t;
    }

    /** The list position of the card with that SN, or -1. */
    static int position(AdapterView<?> cards, String sn) {
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            Object item = cards.getAdapter().getItem(i);
            if (item instanceof UserListActivity.ListDataItem
                    && sn.equals(((UserListActivity.ListDataItem) item).mapObj.get("SN"))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the token list anew (it reads the cards again) and taps the card with that SN. */
    void openCard(String sn) {
        open(new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class));
        AdapterView<?> cards = (AdapterView<?>) view(R.id.usergrid);
        int p = position(cards, sn);
        cards.performItemClick(cards.getAdapter().getView(p, null, cards), p, p);
        settle();
    }

    /** Chooses the item with that text from the open token screen's menu. */
    void tokenMenu(String item) {
        front().findViewById(R.id.navigation_layout).findViewById(R.id.right_layout).performClick();
        settle();
        AdapterView<?> items = (AdapterView<?>) view(R.id.lv_tokeninfo_settting);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_items)).getText().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        settle();
    }

    /** A view of the dialog in front, else of the front screen (which shows behind a progress dialog). */
    @Override
    View view(int id) {
        Dialog d = dialog();
        View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
        if (v == null) {
            v = front().findViewById(id);
        }
        assertNotNull("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + " on " + front(), v);
        return v;
    }

    /** Lets background work and the main looper's clock run until done holds (15 s at most). */
    void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.getAsBoolean()) {
                return;
            }
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("waited in vain for " + what + "; in front: " + front() + ", dialog: " + dialog());
    }

    /**
     * Shows the QR code to the scanner in front until it closes (it gives up after 15 s and then
     * returns no text, as when a person fails to scan); the screen below gets the result. True when
     * the scanner read the text.
     */
    boolean scan(String text) {
        Activity scanner = front();
        try {
            QrCamera.show(scanner, QrCamera.of(scanner), text, 20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Intent result = shadowOf(scanner).getResultIntent();
        settle();
        return result != null && text.equals(result.getStringExtra("qrtext"));
    }

    /** Opens the scanner with the view open and scans the QR code; a person tries a second time. */
    void scan(int open, String text) {
        for (int attempt = 0; attempt < 2; attempt++) {
            click(open);
            if (scan(text)) {
                return;
            }
        }
        fail("the scanner did not read " + text);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
