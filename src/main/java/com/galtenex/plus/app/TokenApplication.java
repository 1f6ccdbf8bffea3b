/*
 * Keeps an app-wide static stack of activities for finding and finishing screens. addActivity
 * creates the stack lazily and pushes onto it. The lookup and removal methods read the same stack,
 * so addActivity must have run at least once before any of them. AppExit finishes all tracked
 * activities and then kills the process.
 */
package com.galtenex.plus.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.galtenex.plus.utils.LogUtils;

import java.util.ArrayList;
import java.util.Stack;

import app.strings.NativeHelper;

public class TokenApplication extends Application {
	public final static String TAG = "TokenApplication";
	private static Stack<Activity> activityStack;
	private static TokenApplication instance;

	private TokenApplication() {

	}

	/**
	 * Lazily creates a single object through the private constructor. It is separate from any
	 * Application instance the system creates.
	 */
	public static TokenApplication getAppManager() {
		LogUtils.loge(TAG, "[TokenApplication.getAppManager]");
		if (instance == null) {
			instance = new TokenApplication();
		}
		return instance;
	}

	public static Stack<Activity> getActivityStack() {
		LogUtils.loge(NativeHelper.getString(256), "[TokenApplication.getActivityStack]");
		return activityStack;
	}

	public void addActivity(Activity activity) {
		LogUtils.loge(TAG, "[TokenApplication.addActivity]");
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	public Activity currentActivity() {
		LogUtils.loge(TAG, "[TokenApplication.currentActivity]");
		// lastElement throws NoSuchElementException on an empty stack, and the stack is null
		// before the first addActivity.
		Activity activity = activityStack.lastElement();
		return activity;
	}

	public void finishActivity() {
		LogUtils.loge(TAG, "[TokenApplication.finishActivity]");
		Activity activity = activityStack.lastElement();
		finishActivity(activity);
	}

	public void finishActivity(Activity activity) {
		LogUtils.loge(TAG, "[TokenApplication.finishActivity]");
		if (activity != null) {
			// Removes only the stack entry. A null argument is ignored.
			activityStack.remove(activity);
		}
	}

	public void finishActivity(Class<?> cls) {
		LogUtils.loge(TAG, "[TokenApplication.finishActivity]");
		// iterate over a copy so matches can be removed from the stack
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	public boolean isHaveActivity(Class<?> cls) {
		LogUtils.loge(TAG, "[TokenApplication.isHaveActivity]");
		for (Activity activity : activityStack) {
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	public void finishAllActivity() {
		LogUtils.loge(TAG, "[TokenApplication.finishAllActivity]");
		for (int i = 0, size = activityStack.size(); i < size; i++) {
			if (activityStack.get(i) != null) {
				activityStack.get(i).finish();
			}
		}
		activityStack.clear();

	}

	public void AppExit(Context context) {
		LogUtils.loge(TAG, "[TokenApplication.AppExit]");
		try {
			finishAllActivity();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block sets IS_STOP and kills the process even if finishing activities
			// throws.
			Global.IS_STOP = true;
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
