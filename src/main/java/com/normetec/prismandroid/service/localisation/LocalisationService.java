/*
 * Bound service whose onBind returns the same LocalisationBinder object on every call. The binder
 * declares no methods, so binding only yields that object.
 */
package com.normetec.prismandroid.service.localisation;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LocalisationService extends Service {

	public class LocalisationBinder extends Binder {
	}

	private final LocalisationBinder binder = new LocalisationBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
