/*
 * Two process-wide flags held for the Facebook audience network, test mode and CCPA opt-out. The
 * toggle methods write them and log the change when AdLog is enabled, and the is* getters read
 * them back. Both start false and are volatile, so a write on one thread is seen by readers on
 * another.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Settings for the Facebook audience network: its test mode and the player's CCPA opt-out. The
 * network's SDK is not part of this build, so the settings are kept here for it to read.
 */
public final class MeldelixFacebookMediator {

    private static final String LOG_TAG = MeldelixFacebookMediator.class.getSimpleName();

    private static volatile boolean sTestModeEnabled = false;
    private static volatile boolean sCCPAOptOut = false;

    private MeldelixFacebookMediator() {
    }

    public static void toggleFacebookTestMode(boolean enabled) {
        sTestModeEnabled = enabled;
        // The check avoids building the message string when logging is off.
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Facebook test mode " + (enabled ? "enabled" : "disabled"));
        }
    }

    /**
     * @param optOut true when the player opted out of the sale of personal information
     */
    public static void toggleCCPAStatus(boolean optOut) {
        sCCPAOptOut = optOut;
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Facebook CCPA opt-out " + optOut);
        }
    }

    public static boolean isTestModeEnabled() {
        return sTestModeEnabled;
    }

    public static boolean isCCPAOptOut() {
        return sCCPAOptOut;
    }
}
