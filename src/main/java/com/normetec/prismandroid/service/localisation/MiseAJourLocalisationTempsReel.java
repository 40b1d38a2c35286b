/*
 * Binds LocalisationService with BIND_AUTO_CREATE as soon as it is constructed, and keeps the
 * binder that the connection delivers. getServiceLocalisation returns null before
 * onServiceConnected runs, after onServiceDisconnected, and after arreter.
 */
package com.normetec.prismandroid.service.localisation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Lie le service de localisation pour la durée de vie de l'activité principale. */
public class MiseAJourLocalisationTempsReel {

	private final Context context;
	private LocalisationService.LocalisationBinder serviceLocalisation;

	/**
	 * Kept in a field because unbindService must receive the same ServiceConnection object that
	 * bindService was given.
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceLocalisation = (LocalisationService.LocalisationBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceLocalisation = null;
		}
	};

	public MiseAJourLocalisationTempsReel(Context context) {
		this.context = context;
		context.bindService(new Intent(context, LocalisationService.class), conn, Context.BIND_AUTO_CREATE);
	}

	public LocalisationService.LocalisationBinder getServiceLocalisation() {
		return serviceLocalisation;
	}

	/**
	 * Unbinds through that same connection and drops the binder at once, without waiting for a
	 * disconnect callback.
	 */
	public void arreter() {
		context.unbindService(conn);
		serviceLocalisation = null;
	}
}
