/*
 * Main activity. Its context is wrapped by ClientContext, so resource ids resolve for the current
 * collectivité. onCreate publishes the activity in a static field, binds the localisation service,
 * starts SaleuseService, and then runs any pending collectivité purge. onDestroy unbinds and stops
 * both services, and clears the static field only if it still points to this activity.
 */
package com.normetec.prismandroid.vue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.normetec.prismandroid.PrismApplication;
import com.normetec.prismandroid.client.ClientContext;
import com.normetec.prismandroid.service.localisation.MiseAJourLocalisationTempsReel;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.neogls.prismandroid.R;

/** Activité principale : démarre la localisation et la saleuse. */
public class PrismAndroidActivity extends Activity {

	/**
	 * Most recently created activity, or null once that one is destroyed. The identity check in
	 * onDestroy stops an earlier instance from clearing a later one.
	 */
	private static PrismAndroidActivity instance;

	private MiseAJourLocalisationTempsReel miseAJourLocalisationTempsReel;

	public static PrismAndroidActivity getInstance() {
		return instance;
	}

	public MiseAJourLocalisationTempsReel getMiseAJourLocalisationTempsReel() {
		return miseAJourLocalisationTempsReel;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The wrap must happen here, before onCreate reads any resource, so that this activity's
		// getResources goes through ClientContext.
		super.attachBaseContext(ClientContext.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initialiser();
		// Purge left pending by a change of collectivité while no main activity existed
		PrismApplication.purgerSiNecessaire();
	}

	/**
	 * Each call creates and binds a new MiseAJourLocalisationTempsReel and replaces the field. A
	 * second call without clear leaves the first binding unreferenced.
	 */
	public void initialiser() {
		miseAJourLocalisationTempsReel = new MiseAJourLocalisationTempsReel(this);
		startService(new Intent(this, SaleuseService.class));
	}

	/**
	 * Expects initialiser to have run, because arreter is called on the object that initialiser
	 * stored.
	 */
	public void clear() {
		miseAJourLocalisationTempsReel.arreter();
		stopService(new Intent(this, SaleuseService.class));
	}

	public void restart() {
		// recreate runs onDestroy and then onCreate again, so both services are stopped and
		// started anew.
		recreate();
	}

	@Override
	protected void onDestroy() {
		clear();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PrismPreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
