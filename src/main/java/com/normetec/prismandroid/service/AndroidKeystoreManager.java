package com.normetec.prismandroid.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.normetec.prismandroid.vue.util.PrismUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Clés de l'enrôlement : la paire de clés de la tablette dans l'AndroidKeyStore,
 * la clé publique du serveur dans les préférences de l'application.
 */
public class AndroidKeystoreManager {

	private static final String PROVIDER = "AndroidKeyStore";
	private static final String ALIAS_TABLETTE = "prism_tablette";
	private static final String PREFS_CLES = "prism_cles";
	private static final String PREF_CLE_SERVEUR = "cle_publique_serveur";

	private SharedPreferences prefs() {
		return PrismUtils.getPrismContext().getSharedPreferences(PREFS_CLES, Context.MODE_PRIVATE);
	}

	/** Crée une nouvelle paire de clés EC P-256 de la tablette et en rend la clé publique. */
	public PublicKey generateTabletKeyPair() throws GeneralSecurityException {
		// The pair is created inside AndroidKeyStore; only the public half is returned, and the
		// private key stays in the keystore.
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
		// Uses the fixed alias, so a new pair replaces the one from any earlier enrolment. The key
		// may only sign, and only with SHA-256.
		generator.initialize(new KeyGenParameterSpec.Builder(ALIAS_TABLETTE, KeyProperties.PURPOSE_SIGN)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.build());
		return generator.generateKeyPair().getPublic();
	}

	/** Enregistre la clé publique du serveur (X.509, Base64) après l'avoir décodée. */
	public void storeServerPublicKey(String base64) throws GeneralSecurityException {
		// Decodes first so that malformed or non-EC input throws before anything is written, and
		// the previous value stays.
		decode(base64);
		// commit() writes synchronously. The text is kept as received and is decoded again on
		// every read.
		prefs().edit().putString(PREF_CLE_SERVEUR, base64).commit();
	}

	/** @return la clé publique du serveur enregistrée à l'enrôlement, ou null. */
	public PublicKey getServerPublicKey() throws GeneralSecurityException {
		String base64 = prefs().getString(PREF_CLE_SERVEUR, null);
		// Null when never enrolled or after forgetAll().
		return base64 == null ? null : decode(base64);
	}

	/**
	 * Removes the keystore entry first. If that throws, the stored server key is left in place.
	 */
	public void forgetAll() {
		try {
			KeyStore keyStore = KeyStore.getInstance(PROVIDER);
			// A keystore must be loaded before use; AndroidKeyStore takes no stream.
			keyStore.load(null);
			keyStore.deleteEntry(ALIAS_TABLETTE);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(e);
		}
		prefs().edit().remove(PREF_CLE_SERVEUR).commit();
	}

	private static PublicKey decode(String base64) throws GeneralSecurityException {
		try {
			// Base64.decode throws IllegalArgumentException on bad input. It is wrapped so callers
			// handle a single exception type.
			byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
			return KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC).generatePublic(new X509EncodedKeySpec(encoded));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
