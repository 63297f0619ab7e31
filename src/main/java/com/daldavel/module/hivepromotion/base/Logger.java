/*
 * Thin wrappers over android.util.Log. The one-argument d logs under Promotion.TAG, and the others
 * under the tag the caller gives.
 */
package com.daldavel.module.hivepromotion.base;

import android.util.Log;

import com.daldavel.module.hivepromotion.Promotion;

/**
 * Log lines of the promotion module.
 */
public class Logger {

	public static void d(String message) {
		Log.d(Promotion.TAG, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
