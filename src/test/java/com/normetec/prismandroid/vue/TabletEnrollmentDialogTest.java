/*
 * Runs the tablet enrollment dialog of the preferences screen against a local HTTP enrollment
 * server started in the same JVM. The test picks a free loopback port, starts the server with 1234
 * as its code, writes that address into the "serveur" preference, and only then builds the
 * activity. Each saisir call enters one code, and the test checks the resulting toast and the keys
 * after each. The codes run blank, then wrong, then right.
 */
package com.normetec.prismandroid.vue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.normetec.prismandroid.Appareil;
import com.normetec.prismandroid.service.AndroidKeystoreManager;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.neogls.prismandroid.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabletEnrollmentDialogTest extends Appareil {

	private ActivityController<PrismPreferencesActivity> ecran;

	/**
	 * Each call opens a new dialog through the enroll_tablet preference. Idling the main looper
	 * after the click runs the work the click posted, so the toast and the keys are checked only
	 * after that work has run.
	 */
	private void saisir(String code) {
		PrismPreferencesActivityTest.cliquer(ecran, "enroll_tablet");
		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialogue).getView()).setText(code);
		dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enrolementAupresDuServeur() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port. The socket closes at the end of the
		// block, so the server can then bind that same port.
		try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = libre.getLocalPort();
		}
		// The stand-in is a single-file program in the default package: started through its main
		Class.forName("ServeurEnrolement").getMethod("main", String[].class).invoke(null, (Object) new String[] {String.valueOf(port), "1234"});
		Appareil.keystore();
		Appareil.service(SaleuseService.class);
		// commit() writes the preference synchronously, before the activity reads it. The path
		// matches the context the server listens on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serveur", "http://127.0.0.1:" + port + "/prism/servlet/Prism").commit();
		ecran = Robolectric.buildActivity(PrismPreferencesActivity.class).setup();
		AndroidKeystoreManager cles = new AndroidKeystoreManager();
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);

		// A blank code gives the code-required toast, and no key pair exists under prism_tablette.
		saisir(" ");
		assertEquals(ecran.get().getString(R.string.enroll_code_required), ShadowToast.getTextOfLatestToast());
		assertFalse(keyStore.containsAlias("prism_tablette"));

		// A code other than the server's 1234 gives the failure toast, and no server key is kept.
		saisir("4321");
		assertEquals(ecran.get().getString(R.string.enroll_failure), ShadowToast.getTextOfLatestToast());
		assertNull(cles.getServerPublicKey());

		// The matching code stores the server's key, retitles the preference to the re-enroll
		// action and enables the forget entry.
		saisir("1234");
		assertEquals(ecran.get().getString(R.string.enroll_success), ShadowToast.getTextOfLatestToast());
		assertNotNull(cles.getServerPublicKey());
		assertEquals(ecran.get().getString(R.string.reenroll_tablet_action), ecran.get().findPreference("enroll_tablet").getTitle());
		assertTrue(ecran.get().findPreference("enroll_tablet_forget").isEnabled());
	}
}
