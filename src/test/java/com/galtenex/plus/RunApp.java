package com.galtenex.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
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
 * grant / deny answers the screen's permission request.
 * The class is not picked up by "mvn test" (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final String ARGS_PROPERTY = "runapp.actions";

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

        Activity activity = Robolectric.buildActivity(launcherActivity()).setup().get();
        activity = settle(activity);
        show(activity);
        for (String action : actions) {
            if (activity == null) {
                System.out.println("\n[no screen left]");
                break;
            }
            if (action.equals("back")) {
                System.out.println("\n>>> back");
                activity.onBackPressed();
            } else if (action.equals("wait")) {
                System.out.println("\n>>> wait for background work");
                waitForBackground();
            } else if (action.equals("grant") || action.equals("deny")) {
                System.out.println("\n>>> answer the permission request: " + action);
                answerPermissions(activity, action.equals("grant"));
            } else if (action.startsWith("type:") && action.indexOf('=') > 5) {
                String target = action.substring(5, action.indexOf('='));
                String text = action.substring(action.indexOf('=') + 1);
                View v = find(activity.getWindow().getDecorView(), target);
                if (!(v instanceof TextView)) {
                    System.out.println("\n>>> no field named '" + target + "' on this screen");
                    continue;
                }
                System.out.println("\n>>> type \"" + text + "\" into " + describe(v));
                ((TextView) v).setText(text);
            } else {
                View v = find(activity.getWindow().getDecorView(), action);
                if (v == null) {
                    System.out.println("\n>>> no view named '" + action + "' on this screen");
                    continue;
                }
                System.out.println("\n>>> click " + describe(v));
                v.performClick();
            }
            activity = settle(activity);
            show(activity);
        }
    }

    /** Runs what the main looper holds, then follows the screens that were started meanwhile. */
    private static Activity settle(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity started = start(next);
            if (started != null) {
                activity = started;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (activity != null && activity.isFinishing()) {
            System.out.println("[" + activity.getClass().getSimpleName() + " finished]");
        }
        return activity;
    }

    /** Lets background threads (AsyncTask, HTTP) run while the main looper keeps turning. */
    private static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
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

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            System.out.println("\n[implicit intent " + intent + ": nothing to show]");
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        System.out.println("\n=== " + activity.getClass().getName() + "  title: \""
                + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView(), 0);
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

    private static View find(View v, String target) {
        if (v.getVisibility() == View.VISIBLE) {
            if (target.equals(idName(v))) {
                return v;
            }
            if (v instanceof TextView && target.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View hit = find(g.getChildAt(i), target);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return null;
    }
}
