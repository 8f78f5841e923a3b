/*
 * Static wrappers that write agent messages to the Android log at info or warning level.
 */
package com.testin.agent.base;

import android.util.Log;

/** The agent's log output. */
public class Logger {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}
}
