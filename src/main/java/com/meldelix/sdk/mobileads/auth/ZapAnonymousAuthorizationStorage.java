/*
 * Keeps the device id and anonymous user id in a private SharedPreferences file. Both are loaded
 * once in the constructor and served from fields afterwards. A device id is generated and
 * persisted on first use; the anonymous user id stays null until setAnonymousUserId stores the one
 * returned by device registration.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

class ZapAnonymousAuthorizationStorage {

    private static final String LOG_TAG = ZapAnonymousAuthorizationStorage.class.getSimpleName();

    private static final String MELDELIX_API_DATA = "meldelix_api_data";
    private static final String MELDELIX_ANONYMOUS_USER = "meldelix_anonymous_user";
    private static final String MELDELIX_DEVICE_ID = "meldelix_device_id";

    private SharedPreferences mPrefs;

    private String mDeviceId;
    private String mAnonymousUserId;

    ZapAnonymousAuthorizationStorage(Context context) {
        mPrefs = context.getSharedPreferences(MELDELIX_API_DATA, Context.MODE_PRIVATE);

        if (mPrefs.contains(MELDELIX_DEVICE_ID)) {
            try {
                mDeviceId = mPrefs.getString(MELDELIX_DEVICE_ID, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading deviceId from SharedPreferences", e);
            }
        }

        if (mDeviceId == null) {
            // A random UUID with its hyphens removed and lower-cased, giving 32 hexadecimal
            // characters.
            mDeviceId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            storeDeviceId();
        }

        // No default is created for the user id; null tells ZapAnonymousAuthorization to register
        // the device first.
        if (mPrefs.contains(MELDELIX_ANONYMOUS_USER)) {
            try {
                mAnonymousUserId = mPrefs.getString(MELDELIX_ANONYMOUS_USER, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading anonymousUserId from SharedPreferences", e);
            }
        }
    }

    private void storeAnonymousUserId() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_ANONYMOUS_USER, mAnonymousUserId);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    private void storeDeviceId() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_DEVICE_ID, mDeviceId);
        editor.apply();
    }

    public String getAnonymousUserId() {
        return mAnonymousUserId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setAnonymousUserId(String userId) {
        // The field is set before persisting, so getAnonymousUserId returns the new value
        // immediately.
        mAnonymousUserId = userId;
        storeAnonymousUserId();
    }
}
