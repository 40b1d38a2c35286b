/*
 * Holds one IdentificationControleur, created when the class loads, and returns that same instance
 * to every caller.
 */
package com.normetec.prismandroid.service.identification;

public final class IdentificationControleurFactory {

	private static final IdentificationControleur instance = new IdentificationControleur();

	private IdentificationControleurFactory() {
	}

	public static IdentificationControleur getInstance() {
		return instance;
	}
}
