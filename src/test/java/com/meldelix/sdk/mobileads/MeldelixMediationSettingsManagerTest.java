/*
 * Checks that the mediation settings manager pushes the privacy consent to HeliumSdk on
 * initialize, and pushes it again when the consent-changed broadcast arrives. The test flips
 * Helium's flag by hand first, so only a real re-application can restore the expected value.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chartboost.heliumsdk.HeliumSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixMediationSettingsManagerTest {

    @Test
    public void reappliesConsentOnChangeBroadcast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected value is read before initialize, and only Status.Yes counts as consent.
        boolean consent = PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.Yes;
        MeldelixMediationSettingsManager manager = MeldelixMediationSettingsManager.getInstance();

        manager.initialize(activity);
        assertEquals(consent, HeliumSdk.hasUserGivenConsent());
        assertEquals(!PrivacyConsent.getInstance().isPlayerCCPAOptOut(), HeliumSdk.hasCCPAConsent());

        // Inverting Helium's flag lets the last assertion tell a re-application apart from an
        // untouched value.
        HeliumSdk.setUserHasGivenConsent(!consent);
        // sendBroadcastSync runs the registered receivers on this thread before it returns, so no
        // looper needs idling before the assertion.
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcastSync(new Intent(PrivacyConsent.CONSENT_CHANGED_BROADCAST_ACTION));
        assertEquals(consent, HeliumSdk.hasUserGivenConsent());
    }
}
