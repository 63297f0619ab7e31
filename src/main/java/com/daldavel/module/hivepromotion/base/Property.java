/*
 * Keeps key/value strings in a java.util.Properties that is loaded from and stored to a private
 * app file, and every method locks the instance. Callers load once, set values, then write. The
 * write replaces the whole file with the in-memory table.
 */
package com.daldavel.module.hivepromotion.base;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The promotion module's stored values, kept in the app's private storage.
 */
public class Property {

	public static final String FILE_NAME = "promotion.properties";

	private static final Property instance = new Property(FILE_NAME);

	private final String fileName;
	private final Properties properties = new Properties();
	private boolean loaded = false;

	/**
	 * A store of its own in the given file of the app's private storage.
	 */
	public Property(String fileName) {
		this.fileName = fileName;
	}

	public static Property getInstance() {
		return instance;
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	public synchronized void loadProperties(Context context) {
		// Clearing first makes a reload drop values set since the last load instead of merging
		// with them.
		properties.clear();
		try (InputStream in = context.openFileInput(fileName)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Marked loaded even when the file is missing or unreadable, so callers checking isLoaded
		// don't try again.
		loaded = true;
	}

	public synchronized void setValue(String key, String value) {
		properties.setProperty(key, value);
	}

	public synchronized void writeProperties(Context context) {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
