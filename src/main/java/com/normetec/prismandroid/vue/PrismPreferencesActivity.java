/*
 * Settings screen built from an XML preference resource. On creation it binds to the spreader
 * service without starting it and stops it if it is running. It then wires the save,
 * event-initialisation, restore and tablet-enrolment actions, and records the server URL, road
 * zone, delegation and centre, restoring them from saved state after a configuration change. For a
 * multi-client profile it locks several preferences to profile values. When the screen really
 * closes, onDestroy compares the recorded values with the current configuration to choose a full
 * or event-only re-initialisation, then restarts the application on a background thread.
 */
package com.normetec.prismandroid.vue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.Log;

import com.normetec.prismandroid.PrismApplication;
import com.normetec.prismandroid.client.ClientContext;
import com.normetec.prismandroid.client.ClientLayouts;
import com.normetec.prismandroid.client.ClientProfile;
import com.normetec.prismandroid.service.AndroidKeystoreManager;
import com.normetec.prismandroid.service.identification.IdentificationControleurFactory;
import com.normetec.prismandroid.service.preferences.ConfigurationControleurFactory;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.normetec.prismandroid.vue.util.PrismUtils;
import com.neogls.prismandroid.R;

import gls.outils.GLS;

public class PrismPreferencesActivity extends PreferenceActivity {

	/**
	 * Si vrai, l'écran des préférences est masqué puis fermé automatiquement
	 * dès sa création ; le booléen est ensuite remis à false.
	 */
	public static boolean FERMETURE_AUTO_PREMIER_DEMARRAGE = false;

	private static final String LOGCAT_TAG = "PrismPrefAct";

	private String serveur;
	private String zoneRoutiere;

	private String delegation;
	private String centre;

	/**
	 * When the connection arrives, the binder is kept and stop() is called on it at once, so the
	 * spreader is halted while settings are open. The binder is cleared when the connection is
	 * lost.
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOGCAT_TAG, "Le service de saleuse est maintenant déconnecté");
			binder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOGCAT_TAG, "Le service de saleuse est connecté !");
			binder = (SaleuseService.SaleuseBinder) service;
			binder.stop();
		}
	};

	private SaleuseService.SaleuseBinder binder;

	@Override
	protected void attachBaseContext(Context newBase) {
		// attachBaseContext runs before onCreate, so resources loaded later, such as the
		// preference XML, go through the ClientContext wrapper.
		super.attachBaseContext(ClientContext.wrap(newBase));
	}

	@Override
	public void setContentView(int id) {
		super.setContentView(id);
		ClientLayouts.appliquer(this, id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);

		// Flags 0: only a spreader that already runs is bound, and conn stops it.
		bindService(new Intent(this, SaleuseService.class), conn, 0);

		if (FERMETURE_AUTO_PREMIER_DEMARRAGE) {
			// Hides the window while setup still runs. The screen is only closed at the end of
			// onCreate, after the listeners are set and the initial values are captured.
			this.setVisible(false);
		}

		// Save only finishes the screen. The re-initialisation decision is made in onDestroy.
		findPreference(getString(R.string.save)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				fermer();
				return true;
			}
		});

		findPreference(getString(R.string.init)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// If event initialisation throws, the exception is dropped and the screen
					// still closes.
					IdentificationControleurFactory.getInstance().initialiserEvenement();
				} catch (Exception e) {
				}
				fermer();
				return true;
			}
		});

		findPreference(getString(R.string.restore)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// commit() writes synchronously, so every default preference is erased before
					// initialiser() runs.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PrismPreferencesActivity.this);
					pref.edit().clear().commit();

					IdentificationControleurFactory.getInstance().initialiser();
				} catch (Exception e) {
				}
				fermer();
				return true;
			}
		});

		// ENROLEMENT

		findPreference("enroll_tablet").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// A new enrolment dialog is built on each click.
				TabletEnrollmentDialog tabletEnrollmentDialog = new TabletEnrollmentDialog();
				tabletEnrollmentDialog.createDialog(PrismPreferencesActivity.this);

				return true;
			}
		});

		findPreference("enroll_tablet_forget").setOnPreferenceClickListener(pref -> {

			// After all keystore entries are removed, the labels are refreshed. With no server key
			// left, the enrol title returns and the forget entry is disabled.
			AndroidKeystoreManager androidKeystoreManager = new AndroidKeystoreManager();
			androidKeystoreManager.forgetAll();

			majLibelleEnrolment();

			return true;
		});

		// Sets the enrolment labels from the keystore state when the screen opens.
		majLibelleEnrolment();

		// Valeurs initiales, comparées à la fermeture pour savoir s'il faut réinitialiser
		serveur = ConfigurationControleurFactory.getInstance().getServeurUrl();
		delegation = ConfigurationControleurFactory.getInstance().getDelegation();
		centre = ConfigurationControleurFactory.getInstance().getCentre();
		zoneRoutiere = ConfigurationControleurFactory.getInstance().getZoneRoutiere();
		// After a configuration change, the values captured by the screen it replaces
		if (savedInstanceState != null) {
			serveur = savedInstanceState.getString("serveur");
			delegation = savedInstanceState.getString("delegation");
			centre = savedInstanceState.getString("centre");
			zoneRoutiere = savedInstanceState.getString("zoneRoutiere");
		}

		// GEOLOC
		final CheckBoxPreference analyseEmbedded = (CheckBoxPreference) findPreference("citsembedded");
		final Preference serveurcitsembedded = findPreference("serveurscoop");
		final CheckBoxPreference activerecartdegps = (CheckBoxPreference) findPreference("scoop");

		firstFireDone = false;

		// Enabling embedded analysis enables the server entry, disables the scoop checkbox and
		// unchecks it. For example, newValue true gives serveurscoop enabled and scoop disabled
		// and unchecked. Returning true lets the new value be stored.
		analyseEmbedded.setOnPreferenceChangeListener((preference, newValue) -> {
			Boolean activerAnalyseEmbedded = (Boolean) newValue;

			serveurcitsembedded.setEnabled(activerAnalyseEmbedded);
			activerecartdegps.setEnabled(!activerAnalyseEmbedded);

			if (activerAnalyseEmbedded) {
				activerecartdegps.setChecked(false);
			}
			return true;
		});

		// The change listener only fires on user changes, so the same rule is applied here to the
		// stored state at opening.
		activerecartdegps.setEnabled(!analyseEmbedded.isChecked());

		if (analyseEmbedded.isChecked()) {
			activerecartdegps.setChecked(false);
		}

		// Runs after the geoloc wiring so that, for a multi-client profile, disabling scoop and
		// citsembedded overrides the enabled state set just above.
		desactiverPrefRrf();

		if (FERMETURE_AUTO_PREMIER_DEMARRAGE) {
			// The flag is reset before closing so the next opening is shown normally.
			FERMETURE_AUTO_PREMIER_DEMARRAGE = false;
			this.fermer();
		}
	}

	private boolean firstFireDone = false;

	/**
	 * Outside a multi-client profile nothing changes: the single-key overload checks isMultiClient
	 * itself, and the block below is skipped. Inside one, text entries show the profile value,
	 * four checkboxes are forced to profile defaults and disabled, and two titles are replaced.
	 */
	private void desactiverPrefRrf() {

		desactiverPrefRrf("serveur", R.string.serveurDefaultValue);

		desactiverPrefRrf("zoneRoutiere", R.string.zoneRoutiereDefaultValue);
		desactiverPrefRrf("serveurscoop", R.string.serveurScoopDefaultValue);
		desactiverPrefRrf("scoopVersion", R.string.scoop_version);

		ClientProfile clientProfile = ClientProfile.get();

		if (clientProfile.isMultiClient()) {

			desactiverCaseRrf("scoop", clientProfile.configBool(R.bool.scoopDefaultValue));
			desactiverCaseRrf("citsembedded", clientProfile.configBool(R.bool.citsEmbeddedDefaultValue));

			// parseBoolean is true only for "true" in any case, so " TRUE " becomes true after
			// trim. Any other text gives false.
			boolean horsConnexionDefaultValue = Boolean.parseBoolean(clientProfile.config(R.string.horsconnexionDefaultValue).trim());
			desactiverCaseRrf("horsconnexion", horsConnexionDefaultValue);

			boolean enableCartoDefaultValue = Boolean.parseBoolean(clientProfile.config(R.string.cartoDefaultValue).trim());
			desactiverCaseRrf("activercarto", enableCartoDefaultValue);

			Preference pref = findPreference("delegation");
			if (pref != null) {
				pref.setTitle(R.string.delegation);
			}

			pref = findPreference("centre");
			if (pref != null) {
				pref.setTitle(R.string.centre);
			}

		}
	}

	/**
	 * The checked state is forced before disabling, so the box cannot be changed afterwards. A
	 * missing key is ignored.
	 */
	private void desactiverCaseRrf(final String cleCase, boolean defaultValue) {
		Preference pref = findPreference(cleCase);
		if (pref instanceof TwoStatePreference) {
			((TwoStatePreference) pref).setChecked(defaultValue);
		}
		if (pref != null) {
			pref.setEnabled(false);
		}
	}

	/**
	 * Only the displayed summary becomes the profile value. The stored preference value is left as
	 * it is.
	 */
	private void desactiverPrefRrf(final String cle, int defaultValue) {
		Preference pref = findPreference(cle);
		if (pref != null && ClientProfile.get().isMultiClient()) {
			pref.setEnabled(false);
			pref.setSummary(ClientProfile.get().config(defaultValue));
		}
	}

	protected boolean estServeurVide() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrismUtils.getPrismContext());
		String str = prefs.getString("serveur", "");
		if (str == null || str.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * With a stored server public key, the re-enrol title is used and forget is enabled. Without
	 * one, the enrol title is used and forget is disabled. If the keystore throws, the error is
	 * only logged and the titles stay unchanged.
	 */
	public void majLibelleEnrolment() {

		Preference enrollProcedure = findPreference("enroll_tablet");
		Preference enrollProcedureForget = findPreference("enroll_tablet_forget");

		AndroidKeystoreManager androidKeystoreManager = new AndroidKeystoreManager();
		try {
			if (androidKeystoreManager.getServerPublicKey() != null) {
				enrollProcedure.setTitle(R.string.reenroll_tablet_action);
				enrollProcedureForget.setTitle(R.string.enroll_tablet_forget);
				enrollProcedureForget.setEnabled(true);
			} else {
				enrollProcedure.setTitle(R.string.enroll_tablet_action);
				enrollProcedureForget.setEnabled(false);
			}
		} catch (Exception e) {
			Log.e(LOGCAT_TAG, "ERR-GET-PUBLIC-SERVER-KEY", e);
		}
	}

	/**
	 * Any difference in server URL or road zone from the values captured at opening calls for a
	 * full re-initialisation.
	 */
	private boolean reinitialiserPrism() {
		if (!serveur.equals(ConfigurationControleurFactory.getInstance().getServeurUrl()) || (!zoneRoutiere.equals(ConfigurationControleurFactory.getInstance().getZoneRoutiere()))) {
			return true;
		}
		return false;
	}

	/**
	 * A changed delegation or centre only needs the event to be re-initialised. It is consulted
	 * only when reinitialiserPrism is false.
	 */
	private boolean reinitialiserEvenement() {
		if (!delegation.equals(ConfigurationControleurFactory.getInstance().getDelegation()) || !centre.equals(ConfigurationControleurFactory.getInstance().getCentre())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the connection made in onCreate, whether or not the service was running.
		unbindService(conn);
		// Runs after super.onDestroy(), so the settings changed on this screen are compared with
		// the values captured in onCreate and the re-initialisation is done before the restart
		// thread starts. A configuration change does not close the screen: nothing is done then.
		if (!isChangingConfigurations()) {
			this.verification();
			this.relancer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones read back in onCreate when savedInstanceState is not null.
		outState.putString("serveur", serveur);
		outState.putString("delegation", delegation);
		outState.putString("centre", centre);
		outState.putString("zoneRoutiere", zoneRoutiere);
	}

	private void verificationServeur() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrismUtils.getPrismContext());
		String str = prefs.getString("serveur", "");
		if (GLS.estVide(str)) {
			return;
		}
		if (!str.startsWith("http://")) {
			String serveur = "http://";
			serveur += str;
			serveur += ".serveur-app.example";
			serveur += "/prism/servlet/Prism";
			PreferenceManager.getDefaultSharedPreferences(PrismUtils.getPrismContext()).edit().putString("serveur", serveur);
		}
	}

	/**
	 * Full re-initialisation takes precedence over event re-initialisation, and at most one runs.
	 * Failures are logged and the restart still follows.
	 */
	private void verification() {
		if (this.reinitialiserPrism()) {
			try {
				IdentificationControleurFactory.getInstance().initialiser();
			} catch (Exception e) {
				Log.e(LOGCAT_TAG, "impossible initialiser pref prism", e);
			}
		} else if (this.reinitialiserEvenement()) {
			try {
				IdentificationControleurFactory.getInstance().initialiserEvenement();
			} catch (Exception e) {
				Log.e(LOGCAT_TAG, "impossible initialiser pref prism evt", e);
			}
		}
	}

	public void fermer() {
		finish();
	}

	private void relancer() {
		// The restart runs off the main thread and only when the main activity instance exists.
		// Otherwise it only logs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (PrismAndroidActivity.getInstance() != null) {
					try {
						PrismApplication.relancer();
					} catch (Exception e) {
						Log.e(LOGCAT_TAG, "Erreur restart prism", e);
					}
				} else {
					Log.e(LOGCAT_TAG, "ACT NULL QUIT PREF");
				}
			}
		}).start();
	}
}
