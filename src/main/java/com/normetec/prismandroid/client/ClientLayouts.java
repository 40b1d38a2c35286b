package com.normetec.prismandroid.client;

import android.app.Activity;

/** Remplace une vue par la variante de la collectivité courante, si elle existe. */
public final class ClientLayouts {

	private ClientLayouts() {
	}

	public static void appliquer(Activity activity, int layoutId) {
		// res() returns the same id when the collectivité has no variant of this layout.
		int variante = ClientProfile.get().res(layoutId);
		// Without a variant, the view already on screen is kept.
		if (variante != layoutId) {
			activity.setContentView(variante);
		}
	}
}
