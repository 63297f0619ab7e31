package com.daldavel.module.manager;

import android.app.Activity;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Network timeout values, kept in the app's private storage.
 */
public class NetworkTimeoutProperties {

	public static final String FILE_NAME = "network_timeout.properties";

	private static Context context = null;
	private static final Properties properties = new Properties();

	/**
	 * Sets the context whose private storage keeps the values, and loads what is stored there.
	 */
	public static synchronized void setContext(Activity activity) {
		context = activity.getApplicationContext();
		properties.clear();
		try (InputStream in = context.openFileInput(FILE_NAME)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public static synchronized void storeProperties() {
		try (OutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
