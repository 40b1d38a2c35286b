package com.normetec.prismandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.normetec.prismandroid.client.ClientProfile;

import java.lang.reflect.Field;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device's part for the start example and the tests. ClientProfile's singleton outlives
 * a test's Application, so each test forgets it.
 */
public abstract class Appareil {

	@After
	public void apres() throws Exception {
		oublierProfil();
	}

	/**
	 * Reaches the private static field by name; renaming it in ClientProfile breaks every test.
	 */
	public static void oublierProfil() throws Exception {
		Field instance = ClientProfile.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Builds the real service and hands its own binder to bindService. */
	public static <T extends Service> T service(Class<T> classe) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(classe).create().get();
		// Any bindService for this class now receives this very service's binder; onBind ignores
		// its intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, classe),
				new ComponentName(app, classe), service.onBind(null));
		return service;
	}

	/** The device's keystore: the stand-in provider, last in the list. */
	public static void keystore() {
		// Remove first: addProvider does nothing and returns -1 when a provider with that name is
		// already installed.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreProvider());
	}
}
