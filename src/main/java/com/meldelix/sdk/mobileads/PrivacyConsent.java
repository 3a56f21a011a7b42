package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding consent state mirrored in shared preferences.
 */
public final class PrivacyConsent {
	private static final String LOG_TAG = PrivacyConsent.class.getSimpleName();

	public static final String VERSION_KEY = "version";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String SHARED_PREFS = "zade_privacy_consent";

	private static final PrivacyConsent mInstance = new PrivacyConsent();

	public static final String CONSENT_CHANGED_BROADCAST_ACTION = "com.meldelix.ads.consent.changed";

	/**
	 * Consent status derived from the stored version value.
	 */
	public enum Status {
		Unknown(-1),
		No(0),
		Yes(1);

		private final int value;

		Status(int value) {
			this.value = value;
		}

		public int getValue() { return value; }
	}

	private Context mApplicationContext;

	private boolean mPlayerCCPAOptOut;

	private long mVersion;

	private long mTimestampMs;

	// Protects against a race condition when updating state
	private final Object mWriteLock = new Object();

	private SharedPreferences mPrefs;

	private PrivacyConsent() {
		mVersion = Status.Unknown.getValue();
		mPlayerCCPAOptOut = false;
	}

	public static PrivacyConsent getInstance() {
		return mInstance;
	}

	private void broadcastChange() {
		if (mApplicationContext == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(CONSENT_CHANGED_BROADCAST_ACTION);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
		// Receivers run synchronously on the calling thread, which is a pool thread when called
		// from the update methods.
		localBroadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Only -1 and 0 map to their own statuses. Every other value, including other negative
	 * numbers, means Yes.
	 */
	private Status getStatusFromVersion(long version) {
		Status curStatus = Status.Yes;

		switch ( (int)version ) {
			case -1: curStatus = Status.Unknown; break;
			case 0: curStatus = Status.No; break;
		}

		return curStatus;
	}

	private void updatePropertiesFromStorage() {
		mVersion = mPrefs.getLong(VERSION_KEY, Status.Unknown.getValue());
		mTimestampMs = mPrefs.getLong(TIMESTAMP_KEY, 0);
		mPlayerCCPAOptOut = getPlayerCCPAOptOutStatusFromClientStorage(mApplicationContext);
	}

	public Map<String, Object> asMap() {
		// Nothing is reported until some consent version is known.
		if (getStatus() == Status.Unknown) {
			return null;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(VERSION_KEY, mVersion);
		map.put(TIMESTAMP_KEY, mTimestampMs);

		return map;
	}

	protected boolean getPlayerCCPAOptOutStatusFromClientStorage(Context context) {
		String optOutEntryJson = null;
		try {
			AdEngineClientStorage sharedStorage = AdEngineClientStorage.getSharedStorage(context);
			JSONObject values = sharedStorage.getValuesAsJSON();
			if (values != null) {
				// The stored entry is itself a JSON string whose "value" field holds the boolean.
				// A missing key throws and is logged, which leaves the result at false.
				optOutEntryJson = values.getString("ccpa_is_player_opt_out");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unable to retrieve client storage.", e);
		}

		if (optOutEntryJson == null) {
			Log.d(LOG_TAG, "No ccpa_is_player_opt_out use default value.");
			return false;
		}

		boolean optOutValue = false;
		try {
			JSONObject optOutEntry = new JSONObject(optOutEntryJson);
			optOutValue = optOutEntry.getBoolean("value");
		} catch (JSONException e) {
			Log.i(LOG_TAG, "Unable to read Player CCPA Opt Out value from AdEngineClientStorage", e);
		}

		Log.d(LOG_TAG, "Player CCPA Opt Out value is " + optOutValue);
		return optOutValue;
	}

	public Status getStatus() {
		return getStatusFromVersion(mVersion);
	}

	public long getTimestampMs() {
		return mTimestampMs;
	}
	public long getVersion() {
		return mVersion;
	}

	public void initialize(Context context) {
		// Only the first call takes effect. The application context is kept so no activity is
		// retained.
		if (mApplicationContext != null) {
			return;
		}

		mApplicationContext = context.getApplicationContext();
		mPrefs = mApplicationContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

		updatePropertiesFromStorage();
	}

	public boolean isPlayerCCPAOptOut() {
		return mPlayerCCPAOptOut;
	}

	/**
	 * Stores a new consent version and timestamp, then broadcasts the change.
	 *
	 * @param version The new version val to save to state.
	 */
	public void updateVersion(Long version) {
		// A null version is treated as Unknown, which the next check accepts only while the
		// current status is also Unknown.
		if (version == null) {
			version = (long)Status.Unknown.getValue();
		}

		// Only update when the incoming change is an improvement
		// upon old status
		if (getStatusFromVersion(version) == Status.Unknown
				&& getStatus() != Status.Unknown) {
			return;
		}

		// In-memory fields change immediately. The runnable reads them when it runs, so it
		// persists whatever values they hold at that time. initialize() must have run first, or
		// mPrefs is null.
		mVersion = version;
		mTimestampMs = System.currentTimeMillis();

		// Write shared prefs off of UI thread.
		ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putLong(VERSION_KEY, mVersion);
				editor.putLong(TIMESTAMP_KEY, mTimestampMs);
				editor.apply();

				broadcastChange();
			}
		});
	}

	/**
	 * Updates any versions specified, or nothing if no versions
	 * are present in the specified payload.
	 *
	 * @param settingsPayload A populated payload from the server.
	 */
	public void updateWithJson(JSONObject settingsPayload) {
		// Serializes concurrent payload updates so each check and schedule sees a consistent
		// current status.
		synchronized (mWriteLock) {
			if (!settingsPayload.has(VERSION_KEY)) {
				return;
			}

			try {
				final long newVersion = settingsPayload.getLong(VERSION_KEY);

				// Only update when the incoming change is an improvement
				// upon old status
				if (getStatusFromVersion(newVersion) == Status.Unknown
						&& getStatus() != Status.Unknown) {
					return;
				}

				final long originalVersion = mVersion;
				// The timestamp comes from the payload, not the local clock. A missing timestamp
				// throws, and nothing is written.
				final long newTimestampAsLong = settingsPayload.getLong(TIMESTAMP_KEY);

				// In-memory fields change immediately, as in updateVersion, so the next payload's
				// check sees this version before the write below has run.
				mVersion = newVersion;
				mTimestampMs = newTimestampAsLong;

				// Write shared prefs off of UI thread.
				ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putLong(VERSION_KEY, newVersion);
						editor.putLong(TIMESTAMP_KEY, newTimestampAsLong);
						editor.apply();

						// Update internal values to match the new values in prefs.
						updatePropertiesFromStorage();

						// Listeners are notified only when the version differs from the one held
						// when the payload arrived.
						if (newVersion != originalVersion) {
							broadcastChange();
						}
					}
				});
			} catch (JSONException exc) {
				if (AdLog.isEnabled()) { Log.e(LOG_TAG, "Failure parsing JSON for PrivacyConsent"); }
			}
		}
	}
}
