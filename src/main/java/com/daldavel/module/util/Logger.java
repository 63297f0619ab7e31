/*
 * Sends debug lines to android.util.Log under a fixed tag. Only code in this package can construct
 * one, as LoggerGroup does.
 */
package com.daldavel.module.util;

import android.util.Log;

/**
 * Writes a module's log lines under its name.
 */
public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public void d(String message) {
		Log.d(name, message);
	}
}
