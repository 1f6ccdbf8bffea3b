package com.galtenex.scan.app;

import android.app.Activity;
import android.app.Application;

import java.util.Stack;

/**
 * Application of the scan library; keeps the library's open activities in an AppManager.
 */
public class MyApplication extends Application {

    private static final AppManager appManager = new AppManager();

    public static AppManager getAppManager() {
        return appManager;
    }

    /**
     * Activities in the order they were opened.
     */
    public static class AppManager {
        private final Stack<Activity> activities = new Stack<Activity>();

        public synchronized void addActivity(Activity activity) {
            activities.add(activity);
        }

        /**
         * Removes activity and finishes it if it is not already finishing.
         */
        public synchronized void finishActivity(Activity activity) {
            if (activity != null) {
                activities.remove(activity);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
