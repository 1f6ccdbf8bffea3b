/*
 * Sets up periodic usage reporting for an Android app. When baseUrl or apiKey is still empty,
 * start reads a JSON asset into ApiConfig and registers the ActivityTracker. It also installs a
 * default uncaught-exception handler and, if the network is connected, uploads a TimeRecord and
 * starts a report. Otherwise start only re-arms the report timer and refreshes the current
 * activity's session. scheduleReport posts a delayed what-2 message, and MessageCallback answers
 * it by reporting and scheduling again, so the cycle sustains itself.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import model.SessionInfo;
import model.TimeRecord;

import task.ReportTask;
import task.TaskRunner;
import task.UploadTask;

import tracking.ActivityTracker;
import tracking.NetworkUtils;
import tracking.TrackerCallback;
import tracking.UncaughtHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.strings.NativeHelper;

public final class SdkInitializer {

    public static SdkInitializer instance;
    public Context context;
    /**
     * Set only once the JSON yields baseUrl and apiKey; a start that throws before that point
     * leaves it false, so a later call tries again.
     */
    public boolean initialized = false;
    public Handler handler;

    /**
     * synchronized so that concurrent calls cannot both run setup. Reading and parsing the asset
     * can throw, and missing required keys raise RuntimeException.
     */
    public final synchronized void start(Application application) throws Exception {
        if (initialized) {
            return;
        }

        if (TextUtils.isEmpty(ApiConfig.baseUrl) || TextUtils.isEmpty(ApiConfig.apiKey)) {
            // context must be set before the handler and before scheduleReport, which passes it to
            // NetworkUtils.isConnected.
            context = application.getApplicationContext();
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper(), new MessageCallback(this));
            }

            TaskRunner taskRunner;
            synchronized (TaskRunner.class) {
                if (TaskRunner.instance == null) {
                    TaskRunner.instance = new TaskRunner();
                }
                taskRunner = TaskRunner.instance;
            }
            // Replaces the runner's executor with a fresh single-thread one, so the UploadTask and
            // ReportTask jobs submitted to it run one at a time in submission order.
            taskRunner.executor = Executors.newSingleThreadExecutor();

            AssetManager assetManager = context.getAssets();
            // open throws if the asset is absent, which leaves initialized false.
            InputStream inputStream = assetManager.open(NativeHelper.a(800));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String content;
            try {
                // Joins lines without newlines; JSON treats line breaks between tokens as
                // whitespace, so parsing is unaffected.
                while ((content = bufferedReader.readLine()) != null) {
                    stringBuilder.append(content);
                }
            } finally {
                // Closing in finally releases the asset stream even when reading fails.
                bufferedReader.close();
            }

            content = stringBuilder.toString();
            if (!TextUtils.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(content);
                // baseUrl is required, then apiKey, and frequency (in seconds) is optional.
                // baseUrl is stored before apiKey is checked, so a file with only baseUrl leaves
                // it set and still throws.
                if (jsonObject.has("baseUrl")) {
                    ApiConfig.baseUrl = jsonObject.getString("baseUrl");
                    if (jsonObject.has("apiKey")) {
                        ApiConfig.apiKey = jsonObject.getString("apiKey");
                        if (jsonObject.has("frequency")) {
                            long frequency = jsonObject.getLong("frequency");
                            // Clamps to at least 300 s: 120 becomes 300 and gives a 300000 ms
                            // interval, while 600 gives 600000 ms. Without the key the 60000 ms
                            // default stays.
                            if (frequency < 300) {
                                frequency = 300;
                            }

                            ApiConfig.reportIntervalMs = frequency * 1000;
                        }

                        // Marked initialized before the tracker setup, so if a later step throws,
                        // start will not repeat this branch.
                        initialized = true;
                        ActivityTracker tracker;
                        synchronized (ActivityTracker.class) {
                            if (ActivityTracker.instance == null) {
                                ActivityTracker.instance = new ActivityTracker();
                            }
                            tracker = ActivityTracker.instance;
                        }
                        // The tracker gets both the application and its context before register is
                        // called.
                        tracker.application = (Application) context;
                        tracker.context = tracker.application.getApplicationContext();
                        if (tracker.sessions == null) {
                            tracker.sessions = new HashMap<>();
                        }
                        if (tracker.timeoutHandler == null) {
                            tracker.timeoutHandler = new Handler(Looper.getMainLooper(), new TrackerCallback(tracker));
                        }
                        tracker.register();
                        // Relies on handler and context having been set above.
                        scheduleReport();
                        // Replaces any default handler installed earlier, for every thread in the
                        // process.
                        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(context));

                        if (NetworkUtils.isConnected(context)) {
                            // The first record has count 0, and its first and last time both equal
                            // now.
                            long currentTime = System.currentTimeMillis();
                            TimeRecord currentRecord = new TimeRecord();
                            currentRecord.count = 0;
                            currentRecord.firstTime = currentTime;
                            currentRecord.lastTime = currentTime;
                            TimeRecord clonedRecord = null;

                            try {
                                // If copy throws CloneNotSupportedException, the fallback below
                                // builds an equal record field by field.
                                clonedRecord = currentRecord.copy();
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }

                            if (clonedRecord == null) {
                                clonedRecord = new TimeRecord();
                                clonedRecord.firstTime = currentRecord.firstTime;
                                clonedRecord.lastTime = currentRecord.lastTime;
                                clonedRecord.count = currentRecord.count;
                            }

                            synchronized (TaskRunner.class) {
                                if (TaskRunner.instance == null) {
                                    TaskRunner.instance = new TaskRunner();
                                }
                                taskRunner = TaskRunner.instance;
                            }
                            // Runs on the single-thread executor, ahead of any ReportTask
                            // submitted to it later.
                            taskRunner.executor.submit(new UploadTask(context, clonedRecord));
                        }

                        // Checks connectivity again. This ReportTask runs on its own thread, not
                        // the executor, so it can overlap the UploadTask.
                        if (NetworkUtils.isConnected(context)) {
                            (new Thread(new ReportTask(context))).start();
                        }

                    } else {
                        throw new RuntimeException("Can not get the api key from json file!");
                    }
                } else {
                    throw new RuntimeException("Can not get the base url from json file!");
                }
            } else {
                throw new RuntimeException("Can not get the parameters from json file!");
            }
        } else {
            // Already configured: this branch re-arms the report timer and calls register again,
            // and initialized is left unchanged.
            scheduleReport();
            ActivityTracker tracker;
            synchronized (ActivityTracker.class) {
                if (ActivityTracker.instance == null) {
                    ActivityTracker.instance = new ActivityTracker();
                }
                tracker = ActivityTracker.instance;
            }
            tracker.register();

            // Uses the activity the tracker last saw, with sessions keyed by Activity.toString().
            // A missing session is created with the simple class name, a start time of now and a
            // resume count of 0.
            Activity activity = tracker.currentActivity;
            if (activity != null) {
                String key = activity.toString();
                SessionInfo currentSession = (SessionInfo) tracker.sessions.get(key);
                if (currentSession == null) {
                    String sessionName = activity.toString();
                    String activityName = activity.getClass().getSimpleName();
                    currentSession = new SessionInfo();
                    currentSession.name = activityName;
                    currentSession.startTime = System.currentTimeMillis();
                    currentSession.resumeCount = 0;
                    tracker.sessions.put(sessionName, currentSession);
                }

                // Every call moves the session's end time to now.
                currentSession.endTime = System.currentTimeMillis();
                tracker.currentActivity = activity;
                // Restarts a 30-second what-1 timeout, removing any pending one first so only one
                // stays queued; TrackerCallback handles it.
                if (tracker.timeoutHandler != null) {
                    if (tracker.timeoutHandler.hasMessages(1)) {
                        tracker.timeoutHandler.removeMessages(1);
                    }

                    Message message = tracker.timeoutHandler.obtainMessage(1);
                    tracker.timeoutHandler.sendMessageDelayed(message, 30000);
                }
            }

        }
    }

    /**
     * Keeps at most one pending what-2 message: any earlier one is removed, then a new one is
     * posted ApiConfig.reportIntervalMs later. It does nothing before the handler exists or while
     * offline, and the cycle then stops until a what-4 message or start calls it again.
     */
    public final void scheduleReport() {
        if (handler != null) {
            if (NetworkUtils.isConnected(context)) {
                if (handler.hasMessages(2)) {
                    handler.removeMessages(2);
                }

                Message message = handler.obtainMessage(2);
                handler.sendMessageDelayed(message, ApiConfig.reportIntervalMs);
            }
        }
    }
}
