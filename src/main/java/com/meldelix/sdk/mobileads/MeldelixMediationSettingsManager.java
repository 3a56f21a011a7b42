/*
 * Process-wide singleton that pushes the player's consent state from PrivacyConsent into
 * HeliumSdk. initialize stores the application context, applies the settings once and registers a
 * local broadcast receiver for consent changes. pause unregisters the receiver; resume applies the
 * settings again and re-registers, so changes made while paused are picked up. mListening keeps
 * the receiver registered at most once, and the public methods are synchronized so registration
 * and the flag change together.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Keeps the mediator SDK's privacy settings in line with PrivacyConsent: applies them at
 * initialize and again on each consent change broadcast while not paused.
 */
public final class MeldelixMediationSettingsManager {

    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();

    private static final MeldelixMediationSettingsManager INSTANCE =
        new MeldelixMediationSettingsManager();

    private Context mContext;
    /**
     * True exactly while mConsentReceiver is registered, which keeps startListening from
     * registering twice and pause from unregistering a receiver that is not registered.
     */
    private boolean mListening = false;

    /**
     * Ignores the intent's contents and reads the current consent from PrivacyConsent again.
     */
    private final BroadcastReceiver mConsentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyPrivacySettings();
        }
    };

    private MeldelixMediationSettingsManager() {
    }

    public static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // activity.
        mContext = context.getApplicationContext();
        applyPrivacySettings();
        startListening();
    }

    /**
     * Stops listening for consent changes; does nothing before initialize.
     */
    public synchronized void pause(Activity activity) {
        if (mContext == null || !mListening) {
            return;
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mConsentReceiver);
        mListening = false;
    }

    /**
     * Listens again and applies the consent that may have changed meanwhile; does nothing before
     * initialize.
     */
    public synchronized void resume(Activity activity) {
        if (mContext == null) {
            return;
        }
        applyPrivacySettings();
        startListening();
    }

    private void startListening() {
        if (mListening) {
            return;
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mConsentReceiver,
            new IntentFilter(PrivacyConsent.CONSENT_CHANGED_BROADCAST_ACTION));
        mListening = true;
    }

    private void applyPrivacySettings() {
        PrivacyConsent consent = PrivacyConsent.getInstance();
        boolean consentGiven = consent.getStatus() == PrivacyConsent.Status.Yes;
        boolean ccpaOptOut = consent.isPlayerCCPAOptOut();
        HeliumSdk.setUserHasGivenConsent(consentGiven);
        // HeliumSdk takes CCPA consent, the opposite of the opt-out flag, so an opted-out player
        // (true) is sent as consent false.
        HeliumSdk.setCCPAConsent(!ccpaOptOut);
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Applied privacy settings: consent " + consentGiven
                + ", CCPA opt-out " + ccpaOptOut);
        }
    }
}
