package com.normetec.prismandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the device's part for the start example and the tests. */
public final class Appareil {

	private Appareil() {
	}

	/** Builds the real service and hands its own binder to bindService. */
	public static <T extends Service> T service(Class<T> classe) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(classe).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, classe),
				new ComponentName(app, classe), service.onBind(null));
		return service;
	}

	/** The device's keystore: the stand-in provider, last in the list. */
	public static void keystore() {
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreProvider());
	}
}
