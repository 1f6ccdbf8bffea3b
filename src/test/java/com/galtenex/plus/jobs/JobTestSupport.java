package com.galtenex.plus.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenex.keystore.AndroidKeyStoreProvider;
import com.galtenex.plus.Screens;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.ChooseLoginActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the app from its launcher as a person does: screens open on top of each other, a closed
 * screen hands its result to the one below, dialogs in front take the taps.
 */
class JobTestSupport {

    static final String ANDROID_ID = "0123456789abcdef";

    private final Screens screens = new Screens();

    JobTestSupport() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        // a phone has a keystore; the JVM has none: the stand-in's, empty
        AndroidKeyStoreProvider.install();
        newProcess();
    }

    /**
     * The app's statics outlive a Robolectric test, a process's do not: binds the DB helper to this
     * test's files and clears the session and reset flags and the activity stack.
     */
    static void newProcess() {
        SqlcipherDBOp.reGetInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(TokenApplication.class, "activityStack", null);
        Constants.RESET_PASS = false;
        Constants.RESET_GESTUREPASSWORD = false;
        TextLoginActivity.Login_Reset = false;
        TextLoginActivity.mSysPwd = null;
        ChooseLoginActivity.needReturn = false;
        BaseActivity.isStartLogin = false;
        BaseActivity.homeStartFlag = false;
        BaseActivity.PASSWORD_ENCYPYT = "";
    }

    /** The process ends (every screen closes) and the launcher icon is tapped again. */
    Activity restart() {
        closeAll();
        newProcess();
        return launch();
    }

    /** Taps the launcher icon and grants the permissions the splash asks for; returns the screen in front. */
    Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0).activityInfo;
        Activity splash = open(new Intent(main).setClassName(launcher.packageName, launcher.name));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            settle();
        }
        return front();
    }

    /** Every screen closes. */
    void closeAll() {
        screens.closeAll();
        ShadowDialog.reset();
        settle();
    }

    /** Leaves the app (Home, screen off): the front screen is paused and stopped. */
    void leave() {
        screens.frontController().pause().stop();
        settle();
    }

    /** Comes back to the app: the front screen restarts and resumes. */
    void comeBack() {
        screens.frontController().restart().resume();
        settle();
    }

    /** Lets that much time pass on the main looper's clock (delayed work, lock timers). */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    Activity front() {
        return screens.front();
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

    View view(int id) {
        View v = root().findViewById(id);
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

    /** Taps the visible view showing that text (for views without an id). */
    void click(String text) {
        View v = withText(root(), text);
        assertNotNull("no view \"" + text + "\" on " + front(), v);
        v.performClick();
        settle();
    }

    /** Draws a pattern on the 3x3 view by touch, cell by cell ("0125": top row, then middle right). */
    void draw(int id, String cells) {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '0';
            float x = v.getPaddingLeft() + (cell % 3 + 0.5f) * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3;
            float y = v.getPaddingTop() + (cell / 3 + 0.5f) * (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length() - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        settle();
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = withText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    Activity open(Intent intent) {
        screens.open(intent);
        settle();
        return front();
    }

    /** Runs the main looper, opens started screens, closes finished ones (results go to the screen below). */
    void settle() {
        screens.settle();
    }
}
