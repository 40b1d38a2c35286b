/*
 * Shows an AlertDialog that asks for an enrollment code. On OK the code is trimmed, and enroler
 * creates a new tablet key pair. It then POSTs the code and the Base64 public key as a form to the
 * configured server URL, and stores the reply as the server's public key. The preference label is
 * refreshed only when all of these steps succeed; any exception is logged and ends in a failure
 * toast.
 */
package com.normetec.prismandroid.vue;

import android.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.normetec.prismandroid.service.AndroidKeystoreManager;
import com.normetec.prismandroid.service.preferences.ConfigurationControleurFactory;
import com.neogls.prismandroid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Enrôle la tablette auprès du serveur avec le code donné par son administrateur. */
public class TabletEnrollmentDialog {

	private static final String LOGCAT_TAG = "TabletEnrollment";

	public void createDialog(final PrismPreferencesActivity activity) {
		final EditText code = new EditText(activity);
		code.setHint(R.string.enroll_code);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.enroll_tablet_action)
				.setView(code)
				.setPositiveButton(R.string.ok, (dialog, which) -> enroler(activity, code.getText().toString().trim()))
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void enroler(PrismPreferencesActivity activity, String code) {
		// After the trim in createDialog, a code made only of spaces is also empty, so it stops
		// here before any key is generated.
		if (code.isEmpty()) {
			Toast.makeText(activity, R.string.enroll_code_required, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			AndroidKeystoreManager androidKeystoreManager = new AndroidKeystoreManager();
			// NO_WRAP keeps the encoded key on one line, with no newline characters inside the
			// form value.
			String cle = Base64.encodeToString(androidKeystoreManager.generateTabletKeyPair().getEncoded(), Base64.NO_WRAP);
			// Both values are URL-encoded because Base64 output can contain '+', '/' and '='.
			// Without encoding, a form parser would read '+' as a space.
			String requete = "action=enrolement&code=" + URLEncoder.encode(code, "UTF-8") + "&cle=" + URLEncoder.encode(cle, "UTF-8");

			// The StrictMode policy of PrismApplication permits network access on the main thread.
			HttpURLConnection connexion = (HttpURLConnection) new URL(ConfigurationControleurFactory.getInstance().getServeurUrl()).openConnection();
			connexion.setRequestMethod("POST");
			connexion.setDoOutput(true);
			connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connexion.getOutputStream()) {
				out.write(requete.getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 is treated as a failure, including other 2xx codes such as
			// 201 or 204.
			if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connexion.getResponseCode());
			}
			ByteArrayOutputStream reponse = new ByteArrayOutputStream();
			try (InputStream in = connexion.getInputStream()) {
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop; each chunk of up
				// to 4096 bytes is appended.
				for (int n; (n = in.read(buffer)) > 0; ) {
					reponse.write(buffer, 0, n);
				}
			}
			// The reply is trimmed before it is decoded. storeServerPublicKey decodes the key
			// before saving it, so a reply that is not an X.509 EC key throws here and nothing is
			// stored.
			androidKeystoreManager.storeServerPublicKey(reponse.toString("UTF-8").trim());
			activity.majLibelleEnrolment();
			Toast.makeText(activity, R.string.enroll_success, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(LOGCAT_TAG, "ERR-ENROLEMENT", e);
			Toast.makeText(activity, R.string.enroll_failure, Toast.LENGTH_LONG).show();
		}
	}
}
