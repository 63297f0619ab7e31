/*
 * Singleton holding the promotion server address, null until the game sets it. It also holds a
 * fixed ten-second timeout that PromotionNetwork uses for connect and read, and that
 * PromotionDialog hands to each view it shows.
 */
package com.daldavel.module.hivepromotion.impl;

/**
 * The promotion module's network settings: the promotion server's address, which the game sets,
 * and the read timeout of its loads.
 */
public class ConfigurationImpl {

	private static final ConfigurationImpl instance = new ConfigurationImpl();

	private String serverUrl = null;
	private final long httpReadTimeout = 10000;

	public static ConfigurationImpl getInstance() {
		return instance;
	}

	/**
	 * Milliseconds a page or a server answer may take.
	 */
	public long getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
}
