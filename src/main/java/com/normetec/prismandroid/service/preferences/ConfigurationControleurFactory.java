/*
 * Holds one ConfigurationControleur, created when the class loads, and returns that same instance
 * to every caller.
 */
package com.normetec.prismandroid.service.preferences;

public final class ConfigurationControleurFactory {

	private static final ConfigurationControleur instance = new ConfigurationControleur();

	private ConfigurationControleurFactory() {
	}

	public static ConfigurationControleur getInstance() {
		return instance;
	}
}
