/*
 * Checks how ClientProfile uses managed app restrictions and how it resolves resources.
 * Restrictions set on the RestrictionsManager shadow take effect only after the
 * restrictions-changed broadcast is delivered. A server URL over http, or a URL on another host,
 * is refused and the resource default stays. With no profile, ClientContext leaves resource ids as
 * they are.
 */
package com.normetec.prismandroid.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.normetec.prismandroid.Appareil;
import com.neogls.prismandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientProfileTest extends Appareil {

	/**
	 * Resource default of serveurDefaultValue, expected whenever no accepted restriction overrides
	 * it.
	 */
	private static final String SERVEUR = "http://prism.serveur-app.example/prism/servlet/Prism";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Setting restrictions alone changes nothing for the profile. It re-reads them on the
	 * broadcast, which is delivered when the main looper idles.
	 */
	private void restreindre(Bundle restrictions, boolean diffuser) {
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
		if (diffuser) {
			app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void appConfigRelueSurChangementDeRestrictions() {
		ClientProfile profil = ClientProfile.get();
		Bundle restrictions = new Bundle();
		restrictions.putString("serveurDefaultValue", "https://prism.serveur-app.example/prism");
		restrictions.putString("zoneRoutiereDefaultValue", "7");
		restrictions.putBoolean("scoopDefaultValue", false);
		restreindre(restrictions, false);
		// Not broadcast yet, so the profile still returns the resource values, and scoop stays
		// true even though the bundle holds false.
		assertEquals(SERVEUR, profil.config(R.string.serveurDefaultValue));
		assertTrue(profil.configBool(R.bool.scoopDefaultValue));

		// After the broadcast, the https URL on the allowed host, the zone "7" and scoop false are
		// all taken from the bundle.
		restreindre(restrictions, true);
		assertEquals("https://prism.serveur-app.example/prism", profil.config(R.string.serveurDefaultValue));
		assertEquals("7", profil.config(R.string.zoneRoutiereDefaultValue));
		assertFalse(profil.configBool(R.bool.scoopDefaultValue));
		// citsEmbeddedDefaultValue is absent from the bundle and still reads false.
		assertFalse(profil.configBool(R.bool.citsEmbeddedDefaultValue));
	}

	@Test
	public void urlRefuseeHorsHttpsOuHoteNonAutorise() {
		// Two refused cases: the allowed host over http, and https to a host that is not allowed.
		for (String refusee : new String[] {"http://prism.serveur-app.example/prism", "https://autre.example/prism"}) {
			Bundle restrictions = new Bundle();
			restrictions.putString("serveurDefaultValue", refusee);
			restreindre(restrictions, true);
			assertEquals(SERVEUR, ClientProfile.get().config(R.string.serveurDefaultValue));
		}
	}

	@Test
	public void ressourcesDeBase() throws Exception {
		ClientProfile profil = ClientProfile.get();
		// res maps R.string.save to itself, so the default profile has no variant for this string.
		assertEquals(R.string.save, profil.res(R.string.save));
		assertEquals("Enregistrer", profil.getText(R.string.save));
		assertEquals(Color.BLACK, profil.getColor(app, android.R.color.black));
		assertNotNull(profil.getDrawable(app, android.R.drawable.ic_menu_preferences));
		assertEquals("Enregistrer", app.getString(R.string.save));

		// Before ClientProfile.init(), a wrapped context keeps the ids as they are
		oublierProfil();
		// Wrapping the application context directly shows that getString, getStringArray and
		// getBoolean all keep their base values while no profile exists.
		Context contexte = ClientContext.wrap(app);
		assertEquals("Enregistrer", contexte.getString(R.string.save));
		assertArrayEquals(new String[] {"prism.serveur-app.example"}, contexte.getResources().getStringArray(R.array.cfg_allowed_hosts));
		assertTrue(contexte.getResources().getBoolean(R.bool.scoopDefaultValue));
	}
}
