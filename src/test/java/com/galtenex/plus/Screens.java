package com.galtenex.plus;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.View;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens as the system stacks them under Robolectric: a started screen opens on top of the
 * one it covers, a finished one closes and hands its result to the screen below, which comes back.
 * RunApp and the job tests drive the app through it.
 */
public class Screens {

    /** Open screens, the front one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** A screen closed (RunApp says so). */
    protected void closed(Activity screen) {
    }

    /** An intent without a component was started: no screen of the app shows it. */
    protected void implicit(Intent intent) {
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The front screen's controller (to pause it as Home does, or bring it back). */
    public ActivityController<? extends Activity> frontController() {
        return stack.get(stack.size() - 1);
    }

    /** Brings the intent's screen to the front; the screen it covers is paused and stopped. */
    public Activity open(Intent intent) {
        if (intent.getComponent() == null) {
            implicit(intent);
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (covered != null) {
                covered.pause();
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent);
            stack.add(opened);
            opened.setup();
            if (covered != null) {
                covered.stop();
            }
            return opened.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every screen closes. */
    public void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
    }

    /** Runs the main looper, opens started screens, closes finished ones (results go to the screen below). */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (!a.isFinishing()) {
                    continue;
                }
                closed(a);
                ActivityController<? extends Activity> closed = stack.remove(i);
                if (i == stack.size()) {
                    closed.pause();
                    if (i > 0 && !stack.get(i - 1).get().isFinishing()) {
                        ActivityController<? extends Activity> below = stack.get(i - 1);
                        below.restart();
                        try {
                            shadowOf(below.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
                                    shadowOf(a).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started with startActivity: no result to hand back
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

    /** The first view of the given type in v's tree, depth first; null if there is none. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
