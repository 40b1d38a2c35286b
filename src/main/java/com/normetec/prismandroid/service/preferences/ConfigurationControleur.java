/*
 * Reads settings from the application's default shared preferences. The server URL and the road
 * zone fall back to the collectivité's values from ClientProfile.config when no value is stored.
 * Delegation and centre fall back to an empty string.
 */
package com.normetec.prismandroid.service.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normetec.prismandroid.client.ClientProfile;
import com.normetec.prismandroid.vue.util.PrismUtils;
import com.neogls.prismandroid.R;

/** Paramètres saisis dans l'écran des préférences, ou valeurs de la collectivité. */
public class ConfigurationControleur {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(PrismUtils.getPrismContext());
	}

	/**
	 * The default is computed before getString runs, so ClientProfile.get() is reached even when
	 * "serveur" is stored.
	 */
	public String getServeurUrl() {
		return prefs().getString("serveur", ClientProfile.get().config(R.string.serveurDefaultValue));
	}

	public String getZoneRoutiere() {
		return prefs().getString("zoneRoutiere", ClientProfile.get().config(R.string.zoneRoutiereDefaultValue));
	}

	public String getDelegation() {
		return prefs().getString("delegation", "");
	}

	public String getCentre() {
		return prefs().getString("centre", "");
	}
}
