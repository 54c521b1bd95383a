/*
 * Writes debug messages to the Android log only while DEBUG is true, and drops null messages.
 */
package com.soldenor.mlplayer.utils;

import android.util.Log;

/**
 * Debug logging of the app; switched off with DEBUG = false for a release build.
 */
public class LogUtils {

	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG && msg != null) {
			Log.d(tag, msg);
		}
	}
}
