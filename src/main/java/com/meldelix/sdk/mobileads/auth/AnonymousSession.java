/*
 * Holds one anonymous login: the zid and auth token are wrapped in an ApiToken built with the
 * fixed SNID and the app id, and the expiry, given in seconds, is also kept in milliseconds for
 * hasExpired. Equality looks only at the zid and auth token. getPlayerIdFromClientStorage can swap
 * the anonymous identity for a player id found in AdEngineClientStorage, and formats its result as
 * snid, a colon, then zid.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousSession {

    private static final String LOG_TAG = AnonymousSession.class.getSimpleName();

    private static final int SNID = 24;

    private final String mZid;
    private final String mAuthToken;
    private final ApiToken mApiToken;
    private final long mExpiresAt;
    /**
     * Precomputed from seconds so hasExpired can compare directly with System.currentTimeMillis;
     * for example, expiresAt 1700 gives 1,700,000.
     */
    private final long mExpiresAtMillis;

    public AnonymousSession(String appId, String zid, String authToken, long expiresAt) {
        mZid = zid;
        mAuthToken = authToken;
        mApiToken = new ApiToken(SNID, appId, zid, null, authToken);
        mExpiresAt = expiresAt;
        mExpiresAtMillis = TimeUnit.SECONDS.toMillis(mExpiresAt);
    }

    /**
     * Ignores app id and expiry, so two sessions with the same zid and token compare equal; a null
     * field matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (! (o instanceof AnonymousSession)) return false;

        AnonymousSession other = (AnonymousSession) o;
        return
            (mZid == null ? other.mZid == null : mZid.equals(other.mZid)) &&
            (mAuthToken == null ? other.mAuthToken == null : mAuthToken.equals(other.mAuthToken));
    }

    public ApiToken getApiToken() {
        return mApiToken;
    }

    /**
     * @return the auth token of this session
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Looks for a stored player id under key "zm.22" and falls back to "zm.1"; a missing key makes
     * getString throw, which is swallowed and leaves the value null.
     */
    public String getPlayerIdFromClientStorage(Context context) {

        JSONObject values = null;
        String storedPlayerIdJson = null;
        try {
            values = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            if (values != null) {
                storedPlayerIdJson = values.getString("zm.22");
            }
        } catch (JSONException e) {}

        // The fallback key is tried only when storage returned values but the first key gave
        // nothing.
        if (values != null && (storedPlayerIdJson == null)) {
            try {
                storedPlayerIdJson = values.getString("zm.1");
            } catch (JSONException e) {}
        }

        int snid = this.getSnid();
        String zid = this.getZid();

        if (storedPlayerIdJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(storedPlayerIdJson);
                String playerId = jsonObject.getString("value");
                // The stored JSON's "value" must split on "!" into exactly two parts with a
                // non-empty second part; "abc!123" yields snid 18 and zid "123", so the method
                // returns "18:123", while "abc" or "abc!" keep this session's SNID and zid.
                String parts[] = playerId.split("!");
                if (parts.length == 2 && !parts[1].isEmpty()) {
                    // Valid playerId from client storage was found
                    // Use that instead of the anonymous player id
                    snid = 18;
                    zid = parts[1];
                }
            }
            catch (JSONException e) {
                Log.e(LOG_TAG, "Unable to read Player Id from AdEngineClientStorage", e);
            }
        }

        StringBuilder out = new StringBuilder(Integer.toString(snid));
        out.append(":");
        out.append(zid);
        return out.toString();
    }

    public int getSnid() {
        return SNID;
    }

    public String getZid() {
        return mZid;
    }

    /**
     * Strict comparison, so a session still counts as valid at the exact expiry millisecond.
     */
    public boolean hasExpired() {
        return mExpiresAtMillis < System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // String.valueOf yields "null" for a null zid instead of throwing.
        return String.valueOf(mZid);
    }

}
