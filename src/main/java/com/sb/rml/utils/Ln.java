package com.sb.rml.utils;

import android.util.Log;

/**
 * thin wrapper around android.util.Log; the calls without a tag log under the app's tag
 */
public class Ln {
	private static final String TAG = "rml";

	public static void d(String tag, String msg) {
		// String.valueOf passes a null msg on as the text "null" rather than as a null.
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable t) {
		// The throwable also serves as the message, with its stack trace appended by Log.
		Log.e(tag, String.valueOf(t), t);
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
