/*
 * Stand-in for the log class of the maker's base library, which no registry serves: only the
 * members that this project calls, writing through android.util.Log.
 */
package com.tencent.qphone.base.util;

import android.util.Log;

public class QLog {
	public static final String TAG = "QLog";

	public static boolean isColorLevel() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String tag, int level, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, int level, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, int level, String msg, Throwable throwable) {
		Log.w(tag, msg, throwable);
	}
}
