/*
 * Static, lock-guarded wrapper around one Property store named by FILE_NAME. setContext loads the
 * store, setProperty changes it in memory only, and storeProperties writes it out using the
 * context kept by setContext.
 */
package com.daldavel.module.manager;

import android.app.Activity;
import android.content.Context;

import com.daldavel.module.hivepromotion.base.Property;

/**
 * Network timeout values, kept in the app's private storage.
 */
public class NetworkTimeoutProperties {

	public static final String FILE_NAME = "network_timeout.properties";

	private static Context context = null;
	private static final Property properties = new Property(FILE_NAME);

	/**
	 * Sets the context whose private storage keeps the values, and loads what is stored there.
	 */
	public static synchronized void setContext(Activity activity) {
		// Keeps the application context, so the static field does not hold the activity after it
		// goes away.
		context = activity.getApplicationContext();
		properties.loadProperties(context);
	}

	public static synchronized void setProperty(String key, String value) {
		properties.setValue(key, value);
	}

	public static synchronized void storeProperties() {
		// Uses the context from setContext, which is null until that method has been called.
		properties.writeProperties(context);
	}
}
