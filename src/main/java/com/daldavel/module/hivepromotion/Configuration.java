/*
 * Static, process-wide holders that the game fills in before using the module. PromotionImpl and
 * PromotionDialog read the context, and both values stay null until set.
 */
package com.daldavel.module.hivepromotion;

import android.content.Context;

/**
 * What the game gives the promotion module: its context (its Activity) and its YouTube developer
 * id.
 */
public class Configuration {

	private static Context context = null;
	private static String youtubeDeveloperId = null;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Configuration.context = context;
	}

	public static String getYoutubeDeveloperId() {
		return youtubeDeveloperId;
	}

	public static void setYoutubeDeveloperId(String youtubeDeveloperId) {
		Configuration.youtubeDeveloperId = youtubeDeveloperId;
	}
}
