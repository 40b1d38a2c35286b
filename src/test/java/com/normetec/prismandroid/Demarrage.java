/*
 * Runs the app under Robolectric as the device would. It installs the test keystore provider,
 * registers the real localisation and SaleuseService services for binding, and starts the launcher
 * activity named in the manifest. It prints the collectivité and whether the localisation binder
 * was received, then opens the preferences through the menu and prints each top-level preference's
 * value. Each screen is drawn into a PNG file under target/, and that directory must already
 * exist.
 */
package com.normetec.prismandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;

import com.normetec.prismandroid.client.ClientProfile;
import com.normetec.prismandroid.service.localisation.LocalisationService;
import com.normetec.prismandroid.service.saleuse.SaleuseService;
import com.neogls.prismandroid.R;

import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start example (README): Robolectric plays the device, creates PrismApplication from the manifest,
 * launches the launcher, opens the preferences through its menu entry and saves screenshots under
 * target/. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {

	@Test
	public void demarrer() throws Exception {
		// Installed before any activity starts, so that key lookups made by the screens reach the
		// test AndroidKeyStore provider.
		Appareil.keystore();
		// Registered before the launcher starts, so that its bindService is answered with the
		// service's own binder and the "lié" line can be printed.
		Appareil.service(LocalisationService.class);
		Appareil.service(SaleuseService.class);
		Application app = RuntimeEnvironment.getApplication();

		// The launch intent resolves whatever activity the manifest marks as launcher, instead of
		// a class named in the test.
		Intent lancement = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity lanceur = demarrer(lancement);
		System.out.println("Collectivité : " + ClientProfile.get().getCollectivite());
		System.out.println("Service de localisation : " + (PrismApplication.getServiceLocalisation() != null ? "lié" : "absent"));
		capturer(lanceur, "target/lanceur.png");

		shadowOf(lanceur).clickMenuItem(R.id.preferences);
		// The menu click only records an intent; getNextStartedActivity retrieves it, and demarrer
		// turns it into a running activity.
		PreferenceActivity preferences = (PreferenceActivity) demarrer(shadowOf(lanceur).getNextStartedActivity());
		PreferenceScreen ecran = preferences.getPreferenceScreen();
		for (int i = 0; i < ecran.getPreferenceCount(); i++) {
			Preference preference = ecran.getPreference(i);
			// Edit-text preferences print their text and two-state preferences their checked
			// state. Any other preference prints only whether it is enabled.
			Object valeur = preference instanceof EditTextPreference ? ((EditTextPreference) preference).getText()
					: preference instanceof TwoStatePreference ? ((TwoStatePreference) preference).isChecked()
					: preference.isEnabled() ? "actif" : "inactif";
			System.out.println(preference.getTitle() + " : " + valeur);
		}
		capturer(preferences, "target/preferences.png");
	}

	private static Activity demarrer(Intent intent) throws ClassNotFoundException {
		// Loads the class named by the intent's component. setup then runs create, start, resume
		// and makes the window visible, so its decor view gets a measured size.
		Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	private static void capturer(Activity activity, String fichier) throws Exception {
		View vue = activity.getWindow().getDecorView();
		// createBitmap throws on a width or height of 0, which is why the window must already be
		// laid out by setup.
		Bitmap image = Bitmap.createBitmap(vue.getWidth(), vue.getHeight(), Bitmap.Config.ARGB_8888);
		vue.draw(new Canvas(image));
		try (FileOutputStream out = new FileOutputStream(fichier)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the result.
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Capture : " + fichier);
	}
}
