/*
 * Holds one process-wide profile, created by init, that reads managed app restrictions and
 * resolves the current collectivity code. It re-resolves on every restrictions-changed broadcast.
 * Resource lookups (getText, getDrawable, getColor) go through res, which maps a base id to a
 * code-prefixed variant and caches the result until the code changes. The config methods look up a
 * restriction key derived from the resource name, and use the mapped resource only as a fallback.
 * A code change is pushed to every registered listener. If no listener exists yet, it is held and
 * replayed to the first one added.
 */
package com.normetec.prismandroid.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import com.neogls.prismandroid.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Socle commun RRF : profil client (collectivité) résolu au runtime.
 *
 *  - Les ressources spécifiques collectivité sont préfixées par le code
 *    collectivité, ex. cd59_etat, cd74_etat ; à défaut, la ressource de
 *    base (socle) est utilisée.
 *  - Une valeur AppConfig d'URL n'est acceptée qu'en https et pour un hôte
 *    listé dans cfg_allowed_hosts ; sinon la valeur du socle est utilisée.
 *  - La collectivité AppConfig a priorité sur la dernière valeur
 *    persistée dans les SharedPreferences.
 *  - Hors multi-client, la collectivité est fixée à cd74.
 */
public final class ClientProfile {
    private static final String TAG = "ClientProfile";
    private static final String PREFS_NAME = "prism_client_profile";
    private static final String DEBUG_PREFS = "prism_debug_appconfig";
    private static final String PREF_CODE = "collectivite";
    /**
     * Key read from the restrictions bundle; it is the same string as PREF_CODE, which names the
     * stored value in the profile preferences.
     */
    public static final String KEY_COLLECTIVITE = "collectivite";
    /**
     * Removed by keyOf, so a resource cfg_timeout is looked up under timeout in the restrictions.
     */
    private static final String CFG_PREFIX = "cfg_";


    /**
     * Called with the previous and new code, from inside refresh (while its lock is held) or from
     * addListener when a held change is replayed.
     */
    public interface Listener { void onCollectiviteChanged(String ancien, String nouveau); }

    /**
     * volatile so that the unlocked read in init and get sees a fully constructed object.
     */
    private static volatile ClientProfile instance;

    /**
     * The second null test under the lock stops two racing callers from both constructing; later
     * calls ignore their context and return the first instance.
     */
    public static ClientProfile init(Context context) {
        if (instance == null) {
            synchronized (ClientProfile.class) {
                if (instance == null) {
                    instance = new ClientProfile(context);
                }
            }
        }
        return instance;
    }

    /** @return l'instance, ou null si init() n'a pas encore été appelé. */
    public static ClientProfile peek() { return instance; }

    public static ClientProfile get() {
        ClientProfile current = instance;
        if (current == null) {
            throw new IllegalStateException("ClientProfile.init() non appelé");
        }
        return current;
    }

    private final Context app;
    private final Resources res;
    private final SharedPreferences prefs;
    private final boolean multiClient;
    private final Set<String> supportedCodes;
    private final Set<String> allowedHosts;
    /**
     * Copy-on-write lets notifyChange iterate while other threads add or remove listeners.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a base id to its resolved id; 0 means not cached, which works because no valid resource
     * id is 0. Cleared whenever the code changes.
     */
    private final SparseIntArray cache = new SparseIntArray();
    private volatile String code;
    /**
     * Previous code of a change that found no listener; read and cleared under this object's lock
     * in addListener.
     */
    private String pendingPrevious;
    /**
     * Bundle.EMPTY until the first read and whenever no restrictions exist, so lookups never see
     * null.
     */
    private volatile Bundle appConfig = Bundle.EMPTY;

    private ClientProfile(Context context) {
        app = context.getApplicationContext();
        res = app.getResources();
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        multiClient =  false;
        res.getIdentifier("rrf_collectivites", "array", res.getResourcePackageName(R.array.cfg_allowed_hosts));
        supportedCodes = new HashSet<>();
        allowedHosts = arraySet(R.array.cfg_allowed_hosts);
        // refresh runs before the receiver is registered, so the code is already resolved when
        // init returns.
        refresh();
        // Each restrictions-changed broadcast reruns refresh, so config values and the code follow
        // updates without a restart.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { refresh(); } },
            new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.i(TAG, "init : package=" + app.getPackageName() + " multiClient=false collectivites=" + supportedCodes + " courante=" + code);
    }

    private void registerDebugOverride() {
        ContextCompat.registerReceiver(app, new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { Bundle data=i.getExtras(); SharedPreferences.Editor e=app.getSharedPreferences(DEBUG_PREFS,Context.MODE_PRIVATE).edit(); if (data!=null&&data.getBoolean("reset",false)) e.clear(); else if (data!=null) { for (String k:data.keySet()){Object v=data.get(k); if(v instanceof String)e.putString(k,(String)v); else if(v instanceof Boolean)e.putBoolean(k,(Boolean)v); else if(v instanceof Integer)e.putInt(k,(Integer)v);} } e.commit(); Log.i(TAG,"DEBUG AppConfig simulée : "+debugOverride()); refresh(); } }, new IntentFilter(app.getPackageName() + ".DEBUG_APPCONFIG"), ContextCompat.RECEIVER_EXPORTED);
    }
    private Bundle debugOverride() { return new Bundle(); }

    /**
     * Relit AppConfig puis résout selon la cascade : AppConfig > dernière
     * collectivité persistée. L'événement de changement est conservé tant
     * qu'aucun listener ne l'a consommé.
     */
    private synchronized void refresh() {
        // Reloaded before the multiClient test, so config() sees new restriction values even when
        // the code is fixed.
        appConfig = readAppConfig();
        if (!multiClient) { code = "cd74"; return; }
        String mdm = normalize(appConfig.getString(KEY_COLLECTIVITE));
        // An unknown code is dropped, so resolution falls back to the stored code.
        if (mdm != null && !supportedCodes.contains(mdm)) {
            Log.w(TAG, "Collectivité AppConfig inconnue de cet APK : " + mdm);
            mdm = null;
        }
        String stored = normalize(prefs.getString(PREF_CODE, null));
        // Example: restriction x2 not in supportedCodes and stored x1 supported gives x1; if
        // neither is valid the result is null.
        String resolved = mdm != null ? mdm : (stored != null && supportedCodes.contains(stored) ? stored : null);
        // Only a real change clears the cache and persists. Listeners are notified only when a
        // different code was stored before, so a first resolution on a fresh install notifies no
        // one.
        if (resolved != null && !resolved.equals(code)) {
            code = resolved;
            synchronized (cache) { cache.clear(); }
            prefs.edit().putString(PREF_CODE, resolved).apply();
            if (stored != null && !stored.equals(resolved)) notifyChange(stored, resolved);
        } else if (code == null) {
            code = resolved;
        }
    }

    private void notifyChange(String previousValue, String currentValue) {
        // Only the previous value is held; the new one is read from code at replay. Example: a to
        // b then b to c before any listener gives one event, (b, c).
        if (listeners.isEmpty()) { pendingPrevious = previousValue; return; }
        for (Listener listener : listeners) listener.onCollectiviteChanged(previousValue, currentValue);
    }

    private Bundle readAppConfig() {
        RestrictionsManager restrictionsManager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        // A missing service and null restrictions both become Bundle.EMPTY.
        Bundle restrictions = restrictionsManager == null ? null : restrictionsManager.getApplicationRestrictions();
        return restrictions != null ? restrictions : Bundle.EMPTY;
    }

    /** @return code collectivité courant, null tant qu'aucune collectivité n'est résolue. */
    public String getCollectivite() { return code; }

    public boolean isConfigured() { return code != null; }

    public boolean isMultiClient() { return multiClient; }

    /**
     * Example: with code x1 and a drawable named etat, looks up x1_etat of the same type and
     * package. On a miss it caches resId itself, so the lookup is not repeated until the cache is
     * cleared.
     */
    public int res(int resId) {
        // Read once into a local so one lookup cannot mix two codes if refresh runs concurrently.
        final String collectivite = code;
        if (!multiClient || collectivite == null) return resId;
        // SparseIntArray is not thread-safe, and refresh clears it from another thread under the
        // same lock.
        synchronized (cache) {
            int cached = cache.get(resId);
            if (cached != 0) return cached;
            // getResourceEntryName (nom nu), PAS getResourceName : "pkg:type/etat"
            // le préfixer donnerait cd59_pkg:type/etat → introuvable.
            String candidate = collectivite + '_' + res.getResourceEntryName(resId);
            int found = res.getIdentifier(candidate, res.getResourceTypeName(resId), res.getResourcePackageName(resId));
            if (found == 0) found = resId;
            cache.put(resId, found);
            return found;
        }
    }

    public String getText(int resId, Object... args) {
        int mapped = res(resId);
        // Without args, getString(int) is used, so a literal % in the text is not treated as a
        // format specifier.
        return args.length == 0 ? app.getString(mapped) : app.getString(mapped, args);
    }

    public Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, res(resId));
    }

    public int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, res(resId));
    }

    /**
     * Valeur runtime pour R.string.cfg_* / R.bool / R.integer.
     * AppConfig a priorité sur la ressource locale. Une valeur AppConfig
     * d'URL est refusée si elle n'est pas en https vers un hôte autorisé.
     */
    public String config(int resId) {
        String key = keyOf(resId);
        String restriction = appConfig.getString(key);
        // A missing or empty restriction falls through to the resource, and so does a refused
        // value.
        if (!TextUtils.isEmpty(restriction)) {
            if (accept(key, restriction)) return restriction;
            Log.w(TAG, "Valeur AppConfig refusée pour " + key);
        }
        return app.getString(res(resId));
    }

    public boolean configBool(int resId) {
        String key = keyOf(resId);
        // containsKey decides, so a key holding a non-boolean value yields false rather than the
        // resource value.
        return appConfig.containsKey(key) ? appConfig.getBoolean(key) : res.getBoolean(res(resId));
    }

    public int configInt(int resId) {
        String key = keyOf(resId);
        // Likewise, a key holding a non-integer value yields 0 rather than the resource value;
        // neither method applies the URL check.
        return appConfig.containsKey(key) ? appConfig.getInt(key) : res.getInteger(res(resId));
    }

    private String keyOf(int resId) {
        String name = res.getResourceEntryName(resId);
        return name.startsWith(CFG_PREFIX) ? name.substring(CFG_PREFIX.length()) : name;
    }

    private boolean accept(String key, String value) {
        // A value counts as a URL if it contains :// or its key contains url or serveur in any
        // case; all other values pass.
        boolean likelyUrl = value.contains("://") || key.toLowerCase(Locale.ROOT).contains("url") || key.toLowerCase(Locale.ROOT).contains("serveur");
        if (!likelyUrl) return true;
        Uri uri = Uri.parse(value.trim());
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // The held previous code is taken and cleared under the lock, so only one registering
        // listener receives it, paired with the current code rather than the code at change time.
        String pendingCurrent; String previousValue; synchronized(this){previousValue=pendingPrevious;pendingPrevious=null;}
        pendingCurrent=code;
        if(previousValue!=null && pendingCurrent!=null)listener.onCollectiviteChanged(previousValue,pendingCurrent);
    }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    private static String normalize(String value) {
        if (value == null) return null;
        String text = value.trim().toLowerCase(Locale.ROOT);
        // Trims and lowercases, so " X1 " becomes x1; null and blank values give null.
        return text.isEmpty() ? null : text;
    }
    /**
     * Entries are normalized and blanks dropped, so allowedHosts holds trimmed, lowercase hosts.
     */
    private Set<String> arraySet(int resId) { Set<String> out = new HashSet<>(); for (String value : res.getStringArray(resId)) { String code = normalize(value); if(code!=null)out.add(code); } return out; }
}
