/*
 * Runs on a worker and sends every recorded session to the server in one batch. Entries are copied
 * into JSON while the shared sessions map is locked, the post happens outside the lock, and after
 * a 2xx status the map is locked again to drop the entries that were sent. The session of the
 * current activity is sent each time but never dropped, so it goes out again in later reports.
 */
package task;

import android.content.Context;
import android.os.Build;

import model.SessionInfo;
import tracking.ActivityTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the activity sessions recorded so far (ActivityTracker.sessions) to baseUrl/report.
 * The sessions that were left are sent and then dropped; the one still open stays.
 */
public class ReportTask implements Runnable {
    private final Context context;

    public ReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ActivityTracker tracker = ActivityTracker.instance;
        // Until the tracker and its map exist there is nothing to report, so the run ends quietly.
        if (tracker == null || tracker.sessions == null) {
            return;
        }
        JSONArray list = new JSONArray();
        Map<String, String> sent = new HashMap<>();
        try {
            // This locks the same map object that ActivityTracker's callbacks lock, so no session
            // changes while it is being read.
            synchronized (tracker.sessions) {
                for (Map.Entry<String, SessionInfo> e : tracker.sessions.entrySet()) {
                    SessionInfo s = e.getValue();
                    JSONObject item = new JSONObject();
                    item.put("name", s.name);
                    item.put("startTime", s.startTime);
                    item.put("endTime", s.endTime);
                    item.put("resumeCount", s.resumeCount);
                    list.put(item);
                    // The current activity's session counts as open. It is reported but not queued
                    // for removal, because it can still change. The comparison uses toString(),
                    // the same key ActivityTracker stores under.
                    if (tracker.currentActivity == null || !e.getKey().equals(tracker.currentActivity.toString())) {
                        // The stamp records the session's values as they stood when they were
                        // sent, so that removal can later check they are unchanged.
                        sent.put(e.getKey(), stamp(s));
                    }
                }
            }
            if (list.length() == 0) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("package", context.getPackageName());
            body.put("device", Build.BRAND + "-" + Build.MODEL);
            body.put("sessions", list);
            // The network call runs outside the lock, so lifecycle callbacks are never held up by
            // a slow post.
            int code = Reporter.post("report", body);
            // Only a 2xx status removes anything. On failure Reporter returns -1, which keeps
            // every session for the next run.
            if (code >= 200 && code < 300) {
                synchronized (tracker.sessions) {
                    for (Map.Entry<String, String> k : sent.entrySet()) {
                        SessionInfo cur = tracker.sessions.get(k.getKey());
                        // An entry is dropped only if its stamp still matches. If the screen was
                        // resumed after the snapshot, for example resumeCount going from 2 to 3,
                        // the stamp differs and the newer data stays to be sent later.
                        if (cur != null && stamp(cur).equals(k.getValue())) {
                            tracker.sessions.remove(k.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building or sending is only printed, and nothing is removed.
            e.printStackTrace();
        }
    }

    /**
     * Joins the three changing values with colons; for example, start 1000, end 5000 and 2 resumes
     * give "1000:5000:2".
     */
    private static String stamp(SessionInfo s) {
        return String.valueOf(s.startTime) + ":" + String.valueOf(s.endTime) + ":" + String.valueOf(s.resumeCount);
    }
}
