/*
 * Mirrors the ad engine's client storage in a private SharedPreferences file. AdEngineMethodCall
 * passes each answer's "clientStorage" object to update, which writes every entry as a string.
 * getValuesAsJSON reads all entries back into one JSONObject. One instance is shared per
 * application context.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key-value client storage that the ad engine sends with its answers ("clientStorage"), kept
 * in shared preferences for the whole process. Each entry is kept as its JSON text: an entry
 * {"zm.22": {"value": "x!42"}} is read back as getValuesAsJSON().getString("zm.22") ==
 * "{\"value\":\"x!42\"}".
 */
public class AdEngineClientStorage {

    private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();

    private static final String SHARED_PREFS = "meldelix_ad_engine_client_storage";

    private static AdEngineClientStorage sSharedStorage;

    private final Context mApplicationContext;
    private final SharedPreferences mPrefs;

    private AdEngineClientStorage(Context applicationContext) {
        mApplicationContext = applicationContext;
        mPrefs = applicationContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AdEngineClientStorage getSharedStorage(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A new instance is made only when none exists or the application context differs; either
        // way it reads the same preferences file.
        if (sSharedStorage == null || sSharedStorage.mApplicationContext != applicationContext) {
            sSharedStorage = new AdEngineClientStorage(applicationContext);
        }
        return sSharedStorage;
    }

    /**
     * The stored entries, key to JSON text, or null when nothing is stored.
     */
    public JSONObject getValuesAsJSON() {
        Map<String, ?> entries = mPrefs.getAll();
        if (entries.isEmpty()) {
            // Null instead of an empty object, so callers can tell that nothing is stored.
            return null;
        }

        JSONObject values = new JSONObject();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                // String.valueOf turns every value into text, so a non-string preference comes
                // back in its string form.
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Unable to read client storage entry " + entry.getKey(), e);
            }
        }
        return values;
    }

    /**
     * Merges the ad engine's "clientStorage" object into the storage: its entries replace the
     * stored ones of the same key, the others stay.
     */
    public void update(JSONObject clientStorage) {
        SharedPreferences.Editor editor = mPrefs.edit();
        Iterator<String> keys = clientStorage.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A nested object is stored as its JSON text, and a JSON null is stored as the text
            // "null" rather than removing the key.
            editor.putString(key, String.valueOf(clientStorage.opt(key)));
        }
        // apply writes to disk in the background, while the in-memory preferences already hold the
        // new values for the next getValuesAsJSON.
        editor.apply();

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Client storage updated: " + clientStorage);
        }
    }
}
