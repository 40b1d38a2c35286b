package com.normetec.prismandroid.service.identification;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetec.prismandroid.vue.util.PrismUtils;

/** Identification de la tablette et événement courant, conservés dans prism_identification. */
public class IdentificationControleur {

	public static final String PREFS_IDENTIFICATION = "prism_identification";
	public static final String PREF_EVENEMENT = "evenement";

	private SharedPreferences prefs() {
		return PrismUtils.getPrismContext().getSharedPreferences(PREFS_IDENTIFICATION, Context.MODE_PRIVATE);
	}

	/** Oublie l'identification et l'événement : repart de zéro. */
	public void initialiser() {
		// clear() removes every key in the file, including the tablet's identification, not just
		// the event.
		prefs().edit().clear().commit();
	}

	/** Oublie l'événement courant seulement. */
	public void initialiserEvenement() {
		// Keeps the tablet identification.
		prefs().edit().remove(PREF_EVENEMENT).commit();
	}
}
