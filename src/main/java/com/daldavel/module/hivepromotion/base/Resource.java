/*
 * Looks up resource ids by name in the app's own package. getIdentifier returns 0 when no such
 * resource exists.
 */
package com.daldavel.module.hivepromotion.base;

import android.content.Context;

/**
 * Finds the game's resources by name.
 */
public class Resource {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
