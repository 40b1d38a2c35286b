/*
 * Static helpers: the application context taken from PrismApplication, and PendingIntent flags
 * with FLAG_IMMUTABLE always added. For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
 * FLAG_IMMUTABLE.
 */
package com.normetec.prismandroid.vue.util;

import android.app.PendingIntent;
import android.content.Context;

import com.normetec.prismandroid.PrismApplication;

public final class PrismUtils {

	private PrismUtils() {
	}

	public static Context getPrismContext() {
		return PrismApplication.getContext();
	}

	/** PendingIntent exige FLAG_IMMUTABLE (ou MUTABLE) depuis Android 12. */
	public static int getPendingIntentFlags(int flags) {
		return flags | PendingIntent.FLAG_IMMUTABLE;
	}
}
