/*
 * Holds one stack of live activities for the whole process behind synchronized methods; activities
 * push themselves on creation and are removed when popped. The pop-all methods first copy the
 * stack newest-first and then finish each entry of the copy, so popActivity can remove from the
 * stack without disturbing the loop.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps the activities that are alive, in the order they were created, so the app can close
 * all of them (exit, back to login) or all but one (launcher restart).
 */
public class ScreenManager {

	private static ScreenManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private ScreenManager() {
	}

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * Called from onCreate; an activity already on the stack is not added twice.
	 */
	public synchronized void pushActivity(Activity activity) {
		// contains compares with equals, which for activities is identity, so pushing the same
		// instance again is ignored.
		if (activity != null && !activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * Finishes the activity (unless it is already finishing) and forgets it.
	 */
	public synchronized void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// An activity that is already finishing is only removed, not finished a second time.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every activity on the stack, newest first.
	 */
	public void popAllActivity() {
		for (Activity activity : snapshot()) {
			popActivity(activity);
		}
	}

	/**
	 * Finishes every activity except those of the given class.
	 */
	public void popAllActivityExceptOne(Class<?> cls) {
		for (Activity activity : snapshot()) {
			// The class must match exactly: a subclass of cls is still finished, and a null cls
			// finishes every activity.
			if (cls != null && activity.getClass().equals(cls)) {
				continue;
			}
			popActivity(activity);
		}
	}

	private synchronized ArrayList<Activity> snapshot() {
		// The copy is made under the lock, so the loops can then call popActivity, which takes the
		// lock for each call.
		ArrayList<Activity> list = new ArrayList<Activity>(activityStack);
		java.util.Collections.reverse(list);
		return list;
	}
}
