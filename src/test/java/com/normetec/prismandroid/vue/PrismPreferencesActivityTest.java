/*
 * Drives the preferences screen through its click and change listeners, then checks the resulting
 * state. Saving with no change keeps the identification, a changed centre drops only the event,
 * and a changed road zone drops everything. The init and restore entries finish the screen after
 * clearing the event, or all settings and the identification. It also covers forgetting the
 * enrollment keys, the link between embedded analysis and the GPS-gap option, closing
 * automatically on first start, and stopping SaleuseService when the screen opens.
 */
package com.normetec.prismandroid.vue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.normetec.prismandroid.Appareil;
import com.normetec.prismandroid.service.AndroidKeystoreManager;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.neogls.prismandroid.R;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrismPreferencesActivityTest extends Appareil {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences identification = app.getSharedPreferences("prism_identification", Context.MODE_PRIVATE);
	private SaleuseService saleuse;

	@Before
	public void avant() {
		// The test keystore provider must be installed before the screen opens, because the screen
		// reads the enrollment keys to label its entries.
		Appareil.keystore();
		// Kept so that arretDeLaSaleuse can check that opening the screen made this instance stop
		// itself.
		saleuse = Appareil.service(SaleuseService.class);
		// Every test starts with tablet T1 and event E1 stored.
		identification.edit().putString("tablette", "T1").putString("evenement", "E1").commit();
	}

	private static ActivityController<PrismPreferencesActivity> ouvrir() {
		return Robolectric.buildActivity(PrismPreferencesActivity.class).setup();
	}

	static void cliquer(ActivityController<PrismPreferencesActivity> ecran, String cle) {
		Preference preference = ecran.get().findPreference(cle);
		// Calls the listener directly, then idles the main looper so that work it posted has
		// finished before the assertions.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Changes a preference (or none), clicks Save and closes the screen. */
	private void enregistrer(String cle, String valeur) {
		ActivityController<PrismPreferencesActivity> ecran = ouvrir();
		if (cle != null) {
			// The value is written after the screen has opened, so the screen has to compare it
			// with what was stored when it opened.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(cle, valeur).commit();
		}
		cliquer(ecran, app.getString(R.string.save));
		// Save always finishes the screen, whether or not anything changed.
		assertTrue(ecran.get().isFinishing());
		ecran.destroy();
	}

	@Test
	public void enregistrer() {
		// No change, so both entries stay.
		enregistrer(null, null);
		assertEquals(2, identification.getAll().size());

		// A changed centre removes the event but keeps the tablet.
		enregistrer("centre", "C2");
		assertEquals("T1", identification.getString("tablette", null));
		assertNull(identification.getString("evenement", null));

		// A changed road zone empties the whole identification.
		enregistrer("zoneRoutiere", "9");
		assertTrue(identification.getAll().isEmpty());
	}

	@Test
	public void rotation() {
		ActivityController<PrismPreferencesActivity> ecran = ouvrir();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("centre", "C2").commit();
		// After a recreate the event is still E1. The change is acted on only when Save is
		// clicked, and it is still detected after the recreation.
		ecran.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("E1", identification.getString("evenement", null));

		cliquer(ecran, app.getString(R.string.save));
		ecran.destroy();
		assertNull(identification.getString("evenement", null));
	}

	@Test
	public void nouvelEvenement() {
		ActivityController<PrismPreferencesActivity> ecran = ouvrir();
		cliquer(ecran, app.getString(R.string.init));
		// init finishes the screen and drops only the event; tablet T1 stays.
		assertTrue(ecran.get().isFinishing());
		assertEquals("T1", identification.getString("tablette", null));
		assertNull(identification.getString("evenement", null));
	}

	@Test
	public void restaurer() {
		ActivityController<PrismPreferencesActivity> ecran = ouvrir();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		preferences.edit().putString("delegation", "D1").commit();
		// restore finishes the screen and empties both the default preferences, including
		// delegation D1, and the whole identification.
		cliquer(ecran, app.getString(R.string.restore));
		assertTrue(ecran.get().isFinishing());
		assertTrue(preferences.getAll().isEmpty());
		assertTrue(identification.getAll().isEmpty());
	}

	@Test
	public void oublierEnrolement() throws Exception {
		AndroidKeystoreManager cles = new AndroidKeystoreManager();
		// Any valid X.509 EC public key is accepted, so the tablet's own public key is stored as
		// the server key to mark the tablet as enrolled.
		cles.storeServerPublicKey(Base64.encodeToString(cles.generateTabletKeyPair().getEncoded(), Base64.NO_WRAP));
		ActivityController<PrismPreferencesActivity> ecran = ouvrir();
		Preference enroler = ecran.get().findPreference("enroll_tablet");
		Preference oublier = ecran.get().findPreference("enroll_tablet_forget");
		// With a server key stored, the enroll entry shows the re-enrollment title and the forget
		// entry is enabled.
		assertEquals(app.getString(R.string.reenroll_tablet_action), enroler.getTitle());
		assertTrue(oublier.isEnabled());

		// Forgetting restores the plain enroll title, disables the forget entry, and removes both
		// the stored server key and the tablet key pair under prism_tablette.
		cliquer(ecran, "enroll_tablet_forget");
		assertEquals(app.getString(R.string.enroll_tablet_action), enroler.getTitle());
		assertFalse(oublier.isEnabled());
		assertNull(cles.getServerPublicKey());
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		assertFalse(keyStore.containsAlias("prism_tablette"));
	}

	@Test
	public void analyseEmbarqueeExclutEcartGps() {
		PrismPreferencesActivity ecran = ouvrir().get();
		CheckBoxPreference embarquee = (CheckBoxPreference) ecran.findPreference("citsembedded");
		CheckBoxPreference ecartGps = (CheckBoxPreference) ecran.findPreference("scoop");
		Preference serveurScoop = ecran.findPreference("serveurscoop");

		// Checking embedded analysis unchecks and disables the GPS-gap option and enables the
		// scoop server entry.
		embarquee.getOnPreferenceChangeListener().onPreferenceChange(embarquee, true);
		assertFalse(ecartGps.isChecked());
		assertFalse(ecartGps.isEnabled());
		assertTrue(serveurScoop.isEnabled());

		// Unchecking it enables the GPS-gap option again and disables the scoop server entry. The
		// GPS-gap checked state is not asserted here.
		embarquee.getOnPreferenceChangeListener().onPreferenceChange(embarquee, false);
		assertTrue(ecartGps.isEnabled());
		assertFalse(serveurScoop.isEnabled());
	}

	@Test
	public void fermetureAutomatique() {
		// The static flag makes the first opening finish at once, and that opening sets the flag
		// back to false.
		PrismPreferencesActivity.FERMETURE_AUTO_PREMIER_DEMARRAGE = true;
		assertTrue(ouvrir().get().isFinishing());
		assertFalse(PrismPreferencesActivity.FERMETURE_AUTO_PREMIER_DEMARRAGE);
	}

	@Test
	public void arretDeLaSaleuse() {
		// Opening the screen is enough to make SaleuseService stop itself.
		ouvrir();
		assertTrue(shadowOf(saleuse).isStoppedBySelf());
	}
}
