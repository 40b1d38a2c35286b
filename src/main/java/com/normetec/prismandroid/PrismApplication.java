/*
 * Keeps a static reference to the application, wraps its base context through ClientContext and
 * builds ClientProfile before anything else in onCreate. A change of collectivity first persists a
 * purge flag. If the main activity already exists, the listener also purges local data through the
 * identification controller and restarts the app on a background thread. Otherwise the flag stays
 * set until purgerSiNecessaire is called. The static helpers rely on the instance field set in the
 * constructor, and relancer and getServiceLocalisation also need
 * PrismAndroidActivity.getInstance() to be non-null.
 */
package com.normetec.prismandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.normetec.prismandroid.client.ClientContext;
import com.normetec.prismandroid.client.ClientProfile;
import com.normetec.prismandroid.service.identification.IdentificationControleurFactory;
import com.normetec.prismandroid.service.localisation.LocalisationService;
import com.normetec.prismandroid.vue.PrismAndroidActivity;
import com.normetec.prismandroid.vue.util.PrismUtils;

public class PrismApplication extends Application {

	private static String LOGCAT_TAG ="PrismApplication";
	private static final String PREFS_RRF = "prism_rrf";
	private static final String PREF_PURGE_REQUISE = "purge_collectivite_requise";
	private static PrismApplication instance;

	static {
		// Runs once at class load, so the loading thread gets a policy that permits disk and
		// network calls; any failure is only logged.
		try {
			StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
			StrictMode.setThreadPolicy(tp);  
		}
		catch(Throwable err){
			Log.e( LOGCAT_TAG, "err strictmode", err);
		}  
	}

	public PrismApplication() {
		// Set in the constructor so getContext and the static helpers work as soon as the object
		// exists, before onCreate.
		instance=this;
	}

	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(ClientContext.wrap(base));
	}

	@Override public void onCreate() {
		super.onCreate();
		ClientProfile.init(this); // avant tout
		// Must come after init, since ClientProfile.get() throws IllegalStateException until init
		// has run.
		ecouterChangementCollectivite();
	}

	/** Sur changement de collectivité, on marque la purge comme requise ;
	 *  si l'activité principale existe, on purge puis on relance. */
	private void ecouterChangementCollectivite() {
		ClientProfile.get().addListener((previous, current) -> {
			Log.w(LOGCAT_TAG, "Changement de collectivité : " + previous + " -> " + current);
			// commit() writes synchronously, so the flag is on disk before the purge reads it or
			// relancer exits the process.
			getSharedPreferences(PREFS_RRF, MODE_PRIVATE).edit()
					.putBoolean(PREF_PURGE_REQUISE, true).commit();
			// Without a main activity only the flag is recorded; a later call to
			// purgerSiNecessaire acts on it.
			if (PrismAndroidActivity.getInstance() != null) {
				purgerSiNecessaire();
				relancerAvecThread();
			}
		});
	}

	/** Purge les données locales si un changement de collectivité l'a marquée comme requise. */
	public static void purgerSiNecessaire() {
		// Requires instance to be set, which happens when the application object is constructed.
		SharedPreferences p = instance.getSharedPreferences(PREFS_RRF, MODE_PRIVATE);
		// Returns at once unless the flag is true; if initialiser() throws, the flag stays true so
		// the next call retries.
		if (!p.getBoolean(PREF_PURGE_REQUISE, false)) return;
		// repart de zéro
		try {
			IdentificationControleurFactory.getInstance().initialiser();
			p.edit().putBoolean(PREF_PURGE_REQUISE, false).commit();
			Log.w(LOGCAT_TAG, "Données locales purgées (changement de collectivité)");
		} catch (Exception e) {
			Log.e(LOGCAT_TAG, "Échec purge changement de collectivité", e);
		}
	}

	public static Context getContext() {
        return instance;
    }

	//
	// Fonctions generales
	//
	public static Activity getActivity( Context context){
		Activity activity=null;

		// A non-Activity context or null, as passed by getActivity(), falls back to the main
		// activity, and gives null when that does not exist either.
		if (context!= null && context instanceof Activity){
			activity=(Activity)context;
		}
		else{
			if (PrismAndroidActivity.getInstance()!=null){
				return PrismAndroidActivity.getInstance();
			}
		}
		return activity;
	}
	public static Activity getActivity(){
		return getActivity(null);
	}

	public static LocalisationService.LocalisationBinder getServiceLocalisation(){
		// Throws NullPointerException when no main activity exists.
		return PrismAndroidActivity.getInstance().getMiseAJourLocalisationTempsReel().getServiceLocalisation();
	}
	public static void relancer(){
		relancer(PrismAndroidActivity.getInstance());
	}
	private static void relancer(PrismAndroidActivity activity){
		// relance prism
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent mPendingIntent = PendingIntent.getActivity(instance, 123456, mStartActivity, PrismUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
			AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
			activity.finishAffinity();
			System.exit(0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent startActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
			Intent mainIntent = Intent.makeRestartActivityTask(startActivity.getComponent());
			activity.startActivity(mainIntent);
			System.exit(0);
		} else {
			activity.initialiser();
			activity.clear();
			activity.restart();
		}
	}
	public static void relancerAvecThread() {
		// The restart runs off the calling thread; a missing activity skips it and any exception
		// is only logged.
		new Thread(new Runnable() {
			@Override public void run() {
				if (PrismAndroidActivity.getInstance()!=null){
					try {
						relancer();
					}
					catch (Exception err) {
						Log.e(LOGCAT_TAG, "Erreur restart prism", err);
					}
				} else{
					Log.e(LOGCAT_TAG, "ACT NULL QUIT PREF");
				}
			}
		}).start();
	}
}
