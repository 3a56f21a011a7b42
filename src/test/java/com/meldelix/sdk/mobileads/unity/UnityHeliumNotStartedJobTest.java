/*
 * Checks that an interstitial fails to load when Helium never started. The Helium mediator is
 * assigned with an empty argument, after which HeliumSdk reports that it has not started. Precache
 * then sends OnInterstitialAdFailedToLoad with the ad's hash code, and the ad engine receives a
 * failedLoad whose message mentions "not started". Unity never receives
 * OnMediatorSdkInitializationFinished.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.assertNoMessage;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.InterstitialAd;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHeliumNotStartedJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void anInterstitialFailsToLoadWhenHeliumDidNotStart() throws Exception {
        // The empty argument leaves Helium unstarted, as the assertion after start confirms.
        mHost.assignHeliumMediator("");
        mHost.adEngine.setLineItems("inter", List.of(UnityInterstitialJobTest.lineItem(11)));
        mHost.start();
        assertFalse(HeliumSdk.isStarted());

        InterstitialAd ad = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "inter"));
        call(() -> UnityHelper.precacheInterstitialAd(ad));
        assertEquals(String.valueOf(ad.hashCode()), waitFor("OnInterstitialAdFailedToLoad"));
        // Reports reach the ad engine asynchronously, so the test waits for the failedLoad event
        // carrying the "not started" message.
        waitUntil("the failed load report", () -> mHost.adEngine.getReceivedEvents().stream().anyMatch(
            e -> e.optString("type").equals("failedLoad") && e.optString("message").contains("not started")));
        // The mediator reports no initialization when Helium fails to start.
        assertNoMessage("OnMediatorSdkInitializationFinished");
    }
}
