/*
 * Wraps a base context so that its resources come from a Resources subclass. Each overridden
 * getter first maps the id through ClientProfile, then reads the mapped id from the same assets,
 * display metrics and configuration. That Resources object is created on the first getResources
 * call and reused after that. Until a profile exists, ClientProfile.peek() returns null and every
 * id is passed through unchanged.
 */
package com.normetec.prismandroid.client;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Contexte dont les ressources sont résolues pour la collectivité courante
 * (ClientProfile.res) ; tant que ClientProfile.init() n'a pas été appelé,
 * les identifiants restent inchangés.
 */
public final class ClientContext extends ContextWrapper {

	private Resources resources;

	private ClientContext(Context base) {
		super(base);
	}

	public static Context wrap(Context base) {
		return new ClientContext(base);
	}

	@Override
	public Resources getResources() {
		if (resources == null) {
			resources = new ClientResources(super.getResources());
		}
		return resources;
	}

	private static int res(int id) {
		ClientProfile profile = ClientProfile.peek();
		// With no profile, R.string.save stays R.string.save. Otherwise profile.res decides, and
		// it may return the same id when the collectivité has no variant.
		return profile == null ? id : profile.res(id);
	}

	private static final class ClientResources extends Resources {

		@SuppressWarnings("deprecation")
		ClientResources(Resources base) {
			// Reuses the base object's assets, metrics and configuration, so a mapped id is looked
			// up in the same resource tables as the id it replaces.
			super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		}

		/** Also serves getString, which reads getText. */
		@Override
		public CharSequence getText(int id) throws NotFoundException {
			return super.getText(res(id));
		}

		@Override
		public String[] getStringArray(int id) throws NotFoundException {
			return super.getStringArray(res(id));
		}

		@Override
		public boolean getBoolean(int id) throws NotFoundException {
			return super.getBoolean(res(id));
		}

		@Override
		public int getInteger(int id) throws NotFoundException {
			return super.getInteger(res(id));
		}

		@Override
		public int getColor(int id, Theme theme) throws NotFoundException {
			return super.getColor(res(id), theme);
		}

		@Override
		public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
			return super.getDrawable(res(id), theme);
		}
	}
}
