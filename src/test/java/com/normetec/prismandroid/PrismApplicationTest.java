/*
 * Checks what starting and destroying the main activity does to shared state. It covers the
 * default collectivité, the static activity instance, the bound localisation binder, the started
 * and stopped SaleuseService, and the purge flag kept in prism_rrf. The purge empties
 * prism_identification and sets the flag back to false, and it runs only when the flag is true.
 */
package com.normetec.prismandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.normetec.prismandroid.client.ClientProfile;
import com.normetec.prismandroid.service.localisation.LocalisationService;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.normetec.prismandroid.vue.PrismAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrismApplicationTest extends Appareil {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Stores two entries, a tablet and an event. A purge then shows up as the map going from size
	 * 2 to empty.
	 */
	private SharedPreferences identification() {
		SharedPreferences prefs = app.getSharedPreferences("prism_identification", Context.MODE_PRIVATE);
		prefs.edit().putString("tablette", "T1").putString("evenement", "E1").commit();
		return prefs;
	}

	/**
	 * Sets the flag that makes purgerSiNecessaire act, in the separate prism_rrf preferences file.
	 */
	private SharedPreferences purgeRequise(boolean requise) {
		SharedPreferences rrf = app.getSharedPreferences("prism_rrf", Context.MODE_PRIVATE);
		rrf.edit().putBoolean("purge_collectivite_requise", requise).commit();
		return rrf;
	}

	@Test
	public void demarrage() {
		SharedPreferences identification = identification();
		SharedPreferences rrf = purgeRequise(true);
		LocalisationService localisation = Appareil.service(LocalisationService.class);

		ActivityController<PrismAndroidActivity> lanceur = Robolectric.buildActivity(PrismAndroidActivity.class).setup();

		assertEquals("cd74", ClientProfile.get().getCollectivite());
		assertSame(lanceur.get(), PrismAndroidActivity.getInstance());
		// The application exposes the very binder that LocalisationService.onBind returns, which
		// shows that the activity's binding reached the real service.
		assertSame(localisation.onBind(null), PrismApplication.getServiceLocalisation());
		assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(new Intent(app, SaleuseService.class)::filterEquals));
		assertTrue(identification.getAll().isEmpty());
		// The default of true makes this assertion fail if the key were removed instead of being
		// set to false.
		assertFalse(rrf.getBoolean("purge_collectivite_requise", true));

		lanceur.destroy();
		assertNull(PrismAndroidActivity.getInstance());
		// Destroying the activity runs clear, and the next stopped service is SaleuseService.
		assertEquals(SaleuseService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void purgeSeulementSiRequise() {
		SharedPreferences identification = identification();
		purgeRequise(false);
		PrismApplication.purgerSiNecessaire();
		// With the flag false, both stored entries remain.
		assertEquals(2, identification.getAll().size());

		SharedPreferences rrf = purgeRequise(true);
		PrismApplication.purgerSiNecessaire();
		assertTrue(identification.getAll().isEmpty());
		assertFalse(rrf.getBoolean("purge_collectivite_requise", true));
	}
}
