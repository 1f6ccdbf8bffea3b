/*
 * Application-wide lifecycle listener that keeps a map of sessions keyed by each activity's
 * toString(). Resuming a screen opens its session or counts a return, and pausing stamps its end
 * time. A pause also queues a delayed timeout message, which any later resume cancels. The map,
 * the current activity and the static instance are read by ReportTask, so the map must be set
 * before register() is called.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import model.SessionInfo;

import java.util.Map;

/**
 * Records a session per activity: started on resume, ended on pause. Thirty seconds after a pause
 * with no other screen resumed, TrackerCallback closes the app's visit.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final int MSG_TIMEOUT = 1;
    /**
     * ReportTask reaches the tracker through this static field and reports nothing while it is
     * null.
     */
    public static ActivityTracker instance;
    public Application application;
    public Context context;
    /**
     * Every access to this map synchronizes on the map itself; if it is null, the first callback
     * throws NullPointerException.
     */
    public Map<String, SessionInfo> sessions;
    public Handler timeoutHandler;
    public Activity currentActivity;
    private boolean registered;

    /**
     * Registers at most once, and does nothing until application is set; later calls are harmless.
     */
    public synchronized void register() {
        if (!registered && application != null) {
            application.registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resume cancels every pending timeout. For example, pausing screen A and resuming
        // screen B half a second later keeps the app's visit open.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        String key = activity.toString();
        synchronized (sessions) {
            SessionInfo session = sessions.get(key);
            // The first resume creates the session with resumeCount 0 and endTime 0; each later
            // resume of the same instance adds one, so the second resume leaves 1.
            if (session == null) {
                session = new SessionInfo();
                session.name = activity.getClass().getSimpleName();
                session.startTime = System.currentTimeMillis();
                sessions.put(key, session);
            } else {
                session.resumeCount++;
            }
        }
        // This is set after the lock is released, and ReportTask compares it with session keys to
        // tell which session is still open.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (sessions) {
            SessionInfo session = sessions.get(activity.toString());
            if (session != null) {
                // Every pause overwrites endTime, so it always holds the last time the screen was
                // left.
                session.endTime = System.currentTimeMillis();
            }
        }
        if (timeoutHandler != null) {
            // Each pause queues its own message 30 seconds out; a resume removes them all, so only
            // a pause with no resume after it lets one fire.
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_TIMEOUT), 30000);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
