/*
 * Factory that returns a new Logger on every call, using the given name as its log tag.
 */
package com.daldavel.module.util;

/**
 * Makes the loggers of the modules.
 */
public class LoggerGroup {

	public static Logger createLogger(String name) {
		return new Logger(name);
	}
}
