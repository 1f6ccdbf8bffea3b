package com.galtenex.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.galtenex.server.Issued;
import com.galtenex.server.TokenServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher activity under Robolectric (no device, no emulator), prints what
 * its screen shows, then carries out the actions named on the command line, one after another,
 * showing the screen after each.
 *
 * <pre>
 *   mvn -q test-compile exec:java -Dexec.args="grant onLogin"
 * </pre>
 *
 * Actions: a view's id (open_button) or text ("Open second screen") clicks it;
 * type:&lt;id&gt;=&lt;text&gt; types into a field; back presses Back; wait lets background work run;
 * grant / deny answers the screen's permission request;
 * draw:&lt;id&gt;=&lt;cells&gt; draws a pattern on a 3x3 lock view through the cells 0-8, row by row ("01258").
 * server starts the token server stand-in, issues a token, a soft-PKI and a Bluetooth-key token
 * and prints their QR names and codes (and points Settings' certificate update at it);
 * scan:&lt;name or text&gt; shows that QR code to the open camera until the scanner closes;
 * push:&lt;name or text&gt; delivers a push for the server's token carrying that QR text (the login screen
 * opens with it); serverlog prints the requests the server got;
 * key turns the phone's Bluetooth on and switches on a K5 Bluetooth key nearby (stand-in, PIN 1234).
 * A screen that closes hands its result to the screen below it, which comes back to the front.
 * The class is not picked up by "mvn test" (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final String ARGS_PROPERTY = "runapp.actions";
    private static final Screens screens = new Screens() {
        @Override
        protected void closed(Activity screen) {
            System.out.println("[" + screen.getClass().getSimpleName() + " finished]");
        }

        @Override
        protected void implicit(Intent intent) {
            System.out.println("\n[implicit intent " + intent + ": nothing to show]");
        }
    };
    private static TokenServer server;
    private static Issued token;
    private static Issued softPki;
    private static Issued keyPki;

    public static void main(String[] args) {
        // The @Test below runs inside Robolectric's sandbox class loader: static fields set
        // here are not seen there, system properties are.
        System.setProperty(ARGS_PROPERTY, String.join("\u0000", args));
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "[app closed]" : "[app crashed]");
        System.out.flush();
        // Robolectric leaves a non-daemon "SDK 35 Main Thread" behind; exec:java would wait for
        // it forever. Exit explicitly (under exec:java this ends the mvn process with our code).
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        String raw = System.getProperty(ARGS_PROPERTY, "");
        List<String> actions = new ArrayList<>();
        for (String s : raw.split("\u0000")) {
            if (!s.isEmpty()) {
                actions.add(s);
            }
        }

        // A phone has an ANDROID_ID (the app keys its secrets to it); Robolectric's device has none.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // ... and a keystore ("AndroidKeyStore"), which the JVM lacks: the stand-in's, empty
        com.galtenex.keystore.AndroidKeyStoreProvider.install();
        Activity activity = screens.open(new Intent(RuntimeEnvironment.getApplication(), launcherActivity()));
        activity = settle(activity);
        show(activity);
        for (String action : actions) {
            if (activity == null) {
                System.out.println("\n[no screen left]");
                break;
            }
            if (action.equals("back")) {
                System.out.println("\n>>> back");
                if (dialogOf(activity) != null) {
                    dialogOf(activity).onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            } else if (action.equals("wait")) {
                System.out.println("\n>>> wait for background work");
                waitForBackground();
            } else if (action.equals("server")) {
                startServer();
            } else if (action.equals("key")) {
                System.out.println("\n>>> Bluetooth on; a K5 Bluetooth key \"K5-0001\" (PIN 1234) is switched on nearby");
                shadowOf(((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
                com.talbevel.mtoken.k5.device.K5KeyRadio.switchOn(new com.talbevel.mtoken.k5.device.K5KeyDevice(
                        "K5-0001", "00:11:22:33:44:55", "1234", 10));
            } else if (action.equals("serverlog") && server != null) {
                System.out.println("\n>>> requests the token server got:");
                for (TokenServer.Logged l : server.requests()) {
                    System.out.println("    " + l);
                }
            } else if (action.startsWith("push:")) {
                push(action.substring(5));
            } else if (action.startsWith("scan:")) {
                scan(activity, action.substring(5));
            } else if (action.equals("grant") || action.equals("deny")) {
                System.out.println("\n>>> answer the permission request: " + action);
                answerPermissions(activity, action.equals("grant"));
            } else if (action.startsWith("draw:") && action.indexOf('=') > 5) {
                View v = find(front(activity), action.substring(5, action.indexOf('=')));
                if (v == null) {
                    System.out.println("\n>>> no view named '" + action.substring(5, action.indexOf('=')) + "' on this screen");
                    continue;
                }
                System.out.println("\n>>> draw " + action.substring(action.indexOf('=') + 1) + " on " + describe(v));
                draw(v, action.substring(action.indexOf('=') + 1));
            } else if (action.startsWith("type:") && action.indexOf('=') > 5) {
                String target = action.substring(5, action.indexOf('='));
                String text = action.substring(action.indexOf('=') + 1);
                View v = find(front(activity), target);
                if (!(v instanceof TextView)) {
                    System.out.println("\n>>> no field named '" + target + "' on this screen");
                    continue;
                }
                System.out.println("\n>>> type \"" + text + "\" into " + describe(v));
                ((TextView) v).setText(text);
            } else {
                View v = find(front(activity), action);
                if (v == null) {
                    System.out.println("\n>>> no view named '" + action + "' on this screen");
                    continue;
                }
                System.out.println("\n>>> click " + describe(v));
                click(v);
            }
            activity = settle(activity);
            show(activity);
        }
    }

    /** Runs what the main looper holds, follows the screens started meanwhile, closes the finished ones. */
    private static Activity settle(Activity activity) {
        screens.settle();
        return screens.front();
    }

    /** Lets background threads (AsyncTask, HTTP) run while the main looper keeps turning and its clock runs. */
    private static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Plays the system's permission dialog: grants or denies what the screen last asked for. */
    private static void answerPermissions(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("[no permission request pending]");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        try {
            return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Touches the cells' centres one after another (3x3 grid inside the padding), lifts, then lets half a second pass. */
    private static void draw(View v, String cells) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '0';
            float x = v.getPaddingLeft() + (cell % 3 + 0.5f) * w;
            float y = v.getPaddingTop() + (cell / 3 + 0.5f) * h;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i,
                    i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length() - 1) {
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i + 1, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Taps the view; a row of a list or grid without its own listener is tapped as the list's item. */
    private static void click(View v) {
        View item = v;
        while (item.getParent() instanceof View && !(item.getParent() instanceof android.widget.AdapterView)) {
            item = (View) item.getParent();
        }
        if (!v.hasOnClickListeners() && item.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /** Starts the token server stand-in and issues a token whose codes a person can type. */
    private static void startServer() throws Exception {
        if (server == null) {
            server = TokenServer.start();
        }
        Issued spec = new Issued();
        spec.downloadCode = "12345678";
        spec.actCode = "87654321";
        // the device's ANDROID_ID: tokens imported from otpauth texts never tell the server
        spec.udid = "0123456789abcdef";
        token = server.issue(spec);
        softPki = server.issuePkiToken("alice", "60");
        softPki.downloadCode = "60606060";
        keyPki = server.issuePkiToken("bob", "61");
        keyPki.downloadCode = "61616161";
        // Settings' certificate update asks the server that -Dtoken.server names, else this one.
        if (System.getProperty("token.server") == null) {
            System.setProperty("token.server", server.baseUrl());
        }
        System.out.println("\n>>> token server at " + server.baseUrl() + ", token " + token.sn
                + ": download code " + token.downloadCode + ", activation code " + token.actCode
                + "\n    scan:download  scan:plain  scan:otpauth  scan:otpauth-protected (act code)"
                + "\n    scan:soft-pki (download code " + softPki.downloadCode + ")  scan:key-pki (download code "
                + keyPki.downloadCode + ", then key)"
                + "\n    with the token: scan:challenge  scan:sign  scan:login  scan:transaction  scan:easylogin"
                + "\n    push:transaction  push:login");
    }

    /** The server's QR text of that name, or the text itself. */
    private static String qrText(String name) {
        if (server == null) {
            return name;
        }
        switch (name) {
            case "download": return server.qrDownload(token);
            case "plain": return server.qrPlainDownload(token);
            case "soft-pki": return server.qrDownload(softPki);
            case "key-pki": return server.qrDownload(keyPki);
            case "otpauth": return server.qrOtpauth(token);
            case "otpauth-protected": return server.qrOtpauthProtected(token);
            case "challenge": return server.qrChallenge(token, "12345678");
            case "sign": return server.qrSign(token, "1001", "2002", "300.00");
            case "login": return server.qrLogin(token);
            case "transaction": return server.qrTransaction(token, "1001", "2002", "300.00");
            case "easylogin": return server.qrEasyLogin();
            default: return name;
        }
    }

    /** Plays the push service: opens the login screen with the message "SN|QR text", as a notification does. */
    private static void push(String name) {
        String message = server != null ? server.pushMessage(token, qrText(name)) : name;
        System.out.println("\n>>> push \"" + message + "\"");
        Intent login = new Intent(RuntimeEnvironment.getApplication(),
                "locus".equals(((com.galtenex.plus.app.Global) RuntimeEnvironment.getApplication()).getLoginType())
                        ? com.galtenex.plus.module.activity.login.LocusLoginActivity.class
                        : com.galtenex.plus.module.activity.login.TextLoginActivity.class);
        login.putExtra("NOTIFICATION_MESSAGE", message);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screens.open(login);
    }

    /** Shows the QR code to the screen's open camera, frame after frame, until the scanner closes (10 s at most). */
    private static void scan(Activity activity, String name) throws InterruptedException {
        android.hardware.Camera camera = QrCamera.of(activity);
        if (camera == null) {
            System.out.println("\n>>> no open camera on this screen");
            return;
        }
        String text = qrText(name);
        System.out.println("\n>>> show the camera the QR code of \"" + text + "\"");
        QrCamera.show(activity, camera, text, 10);
    }

    private static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        System.out.println("\n=== " + activity.getClass().getName() + "  title: \""
                + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView(), 0);
        android.app.Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            System.out.println("--- dialog in front:");
            dump(dialog.getWindow().getDecorView(), 1);
        }
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("--- toast: \"" + toast + "\"");
            org.robolectric.shadows.ShadowToast.reset();
        }
    }

    /** The views a person can touch: those of a dialog in front of the screen, else the screen's. */
    private static View front(Activity activity) {
        android.app.Dialog dialog = dialogOf(activity);
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The newest dialog the screen shows, if any. */
    private static android.app.Dialog dialogOf(Activity activity) {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            android.content.Context c = d.getContext();
            while (c != activity && c instanceof android.content.ContextWrapper) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == activity) {
                return d;
            }
        }
        return null;
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean interesting = v.getId() != View.NO_ID || v instanceof TextView;
        if (interesting) {
            char[] pad = new char[depth * 2];
            Arrays.fill(pad, ' ');
            System.out.println(new String(pad) + describe(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), interesting ? depth + 1 : depth);
            }
        }
    }

    private static String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (v instanceof TextView) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.isClickable() || v.hasOnClickListeners()) {
            sb.append(" [clickable]");
        }
        return sb.toString();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            Resources r = v.getResources();
            String pkg = r.getResourcePackageName(v.getId());
            String name = r.getResourceEntryName(v.getId());
            return "android".equals(pkg) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(v.getId());
        }
    }

    /** The view of that id or text, a clickable one first (a title can carry its button's text). */
    private static View find(View v, String target) {
        View hit = find(v, target, true);
        return hit != null ? hit : find(v, target, false);
    }

    private static View find(View v, String target, boolean clickable) {
        if (v.getVisibility() == View.VISIBLE) {
            boolean named = target.equals(idName(v))
                    || v instanceof TextView && target.contentEquals(((TextView) v).getText());
            if (named && (!clickable || v.isClickable() || v.hasOnClickListeners())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View hit = find(g.getChildAt(i), target, clickable);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return null;
    }
}
