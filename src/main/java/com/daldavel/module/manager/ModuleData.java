package com.daldavel.module.manager;

import android.content.Context;

/**
 * Data the modules share: the device's language and the language the game set.
 */
public class ModuleData {

	private static ModuleData instance = null;

	private final Context context;
	private String gameLanguage = null;

	private ModuleData(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ModuleData getInstance(Context context) {
		if (instance == null) {
			instance = new ModuleData(context);
		}
		return instance;
	}

	/**
	 * The device's language, such as "en".
	 */
	public String getLanguage() {
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	public String getGameLanguage() {
		return gameLanguage;
	}

	public void setGameLanguage(String gameLanguage) {
		this.gameLanguage = gameLanguage;
	}
}
