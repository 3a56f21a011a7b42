/*
 * Drives one prestitial ad through the Unity bridge, step by step. It loads and shows once. A
 * second load within its line item's load interval is skipped. A third load fails under a memory
 * threshold. Once the ad is destroyed it sends nothing. Each step runs through UnityHelper on a
 * thread of its own via call, and each result is read back as a Unity message whose payload starts
 * with the ad's hashCode. The checks count messages per method, so the steps must stay in this
 * order.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.messages;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.PrestitialAd;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityPrestitialJobTest {

    /**
     * Before the test the rule starts the API server and builds the activity; after the test it
     * stops the server.
     */
    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityShowsAPrestitialOncePerLoadIntervalAndWithinMemory() throws Exception {
        mHost.assignHeliumMediator();
        mHost.adEngine.setLineItems("pre", List.of(UnityInterstitialJobTest.lineItem(12)));
        mHost.start();

        PrestitialAd ad = onUnityThread(() -> UnityHelper.createPrestitialAd(mHost.activity, "pre"));
        // Messages to Unity name the ad by its hashCode in decimal, so each expected payload is
        // compared with this string.
        String id = String.valueOf(ad.hashCode());
        call(() -> UnityHelper.precachePrestitialAd(ad));
        assertEquals(id, waitFor("OnPrestitialAdLoaded"));
        assertTrue(UnityHelper.isPrestitialAdAvailable(ad));
        call(() -> UnityHelper.showIfAvailable(ad));
        assertEquals(id, waitFor("OnPrestitialAdDisplayed"));
        assertEquals(id, waitFor("OnPrestitialAdDismissed"));

        // Within the line item's load interval the load is skipped; then nothing is loading.
        call(() -> UnityHelper.precachePrestitialAd(ad));
        assertEquals(id, waitFor("OnPrestitialAdSkipped"));
        call(() -> UnityHelper.showIfAvailable(ad));
        // The count 2 waits for the second skip message: the first came from the skipped load,
        // this one from showing with nothing loaded.
        assertEquals(id, waitFor("OnPrestitialAdSkipped", 2));

        // Above the memory threshold the load fails; the memory log shows the figures.
        MeldelixAdsManager.memoryFeatureEnabled = true;
        UnityHelper.enableMemoryThreshold(true);
        // Set low enough that the next precache fails on memory, as the assertion below expects.
        UnityHelper.setMemoryThresholdValue(1);
        UnityHelper.enableMemoryLog(true);
        call(() -> UnityHelper.precachePrestitialAd(ad));
        assertTrue(waitFor("OnPrestitialAdFailedMemoryThreshold").startsWith(id + ":Precaching pre"));
        assertTrue(ShadowLog.getLogsForTag("PrestitialController").stream()
            .anyMatch(log -> log.msg.startsWith("precaching pre (used ")));

        call(() -> UnityHelper.destroyPrestitialAd(ad));
        call(() -> UnityHelper.precachePrestitialAd(ad));
        call(() -> UnityHelper.showIfAvailable(ad));
        // Another ad's message, sent after any that the destroyed ad would have sent.
        PrestitialAd other = onUnityThread(() -> UnityHelper.createPrestitialAd(mHost.activity, "other"));
        call(() -> UnityHelper.showIfAvailable(other));
        // The other ad's skip is the third one, so any messages from the destroyed ad's precache
        // and show would already be queued; the counts below show it sent no skip and no second
        // memory failure.
        assertEquals(String.valueOf(other.hashCode()), waitFor("OnPrestitialAdSkipped", 3));
        assertEquals(3, messages("OnPrestitialAdSkipped").size());
        assertEquals(1, messages("OnPrestitialAdFailedMemoryThreshold").size());
    }
}
