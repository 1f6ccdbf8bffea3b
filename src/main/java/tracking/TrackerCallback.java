package tracking;

import android.os.Handler;
import android.os.Message;

/**
 * Ends the app's visit when ActivityTracker's pause timeout fires: no screen is current any more,
 * so the next report sends every session.
 */
public class TrackerCallback implements Handler.Callback {
    private final ActivityTracker tracker;

    public TrackerCallback(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == ActivityTracker.MSG_TIMEOUT) {
            tracker.currentActivity = null;
            return true;
        }
        return false;
    }
}
