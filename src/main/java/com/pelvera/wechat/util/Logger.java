/*
 * Passes tag and message unchanged to android.util.Log at debug or error level.
 */
package com.pelvera.wechat.util;

import android.util.Log;

public final class Logger {

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
