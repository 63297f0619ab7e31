/*
 * Process-wide singleton that holds the language the game chose, set and read by any module. The
 * device language is not stored; it is read fresh on every call.
 */
package com.daldavel.module.manager;

import android.content.Context;
import android.content.res.Resources;

/**
 * Data the modules share: the device's language and the language the game set.
 */
public class ModuleData {

	private static ModuleData instance = null;

	private String gameLanguage = null;

	/**
	 * Creates the single instance lazily under the class lock. The context argument is never used.
	 */
	public static synchronized ModuleData getInstance(Context context) {
		if (instance == null) {
			instance = new ModuleData();
		}
		return instance;
	}

	/**
	 * The device's language, such as "en".
	 */
	public String getLanguage() {
		// Reads the system's first locale on every call, so a change of device language is picked
		// up at once.
		return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
	}

	public String getGameLanguage() {
		// Null until a caller sets it.
		return gameLanguage;
	}

	public void setGameLanguage(String gameLanguage) {
		this.gameLanguage = gameLanguage;
	}
}
