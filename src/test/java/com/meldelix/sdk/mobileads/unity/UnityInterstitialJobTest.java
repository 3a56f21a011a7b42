/*
 * Loads and shows an interstitial through the Helium mediator from Unity. It checks the Unity
 * messages in order, and checks that an impression report the ad engine refuses is kept and sent
 * along with a later report. It also reads the details from getLastFullScreenImpressionDetails. It
 * then checks that a destroyed ad sends no further messages, and that an empty slot fails to load
 * with NoFill and fails to display with NotLoaded. lineItem builds the interstitial line item that
 * UnityHeliumNotStartedJobTest also uses.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.messages;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.InterstitialAd;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityInterstitialJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityLoadsAndShowsAnInterstitialThroughHelium() throws Exception {
        mHost.assignHeliumMediator();
        mHost.adEngine.setLineItems("inter", List.of(lineItem(11)));
        mHost.start();

        InterstitialAd ad = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "inter"));
        String id = String.valueOf(ad.hashCode());
        call(() -> UnityHelper.precacheInterstitialAd(ad));
        // Messages carry the ad's hash code as its id. The displayed and dismissed messages append
        // the surface name after a colon.
        assertEquals(id, waitFor("OnInterstitialAdLoaded"));
        assertTrue(UnityHelper.isInterstitialAdAvailable(ad));

        // The ad engine refuses the impression report for now; it is kept and sent later.
        mHost.adEngine.setAcceptEvents(false);
        call(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        assertEquals(id + ":level_end", waitFor("OnInterstitialAdDisplayed"));
        waitFor("OnDidTrackImpression");
        assertEquals(id + ":level_end", waitFor("OnInterstitialAdDismissed"));
        // The refused attempt shows up among the reportEvents requests. Accepting events again
        // afterwards lets the kept report go out later.
        waitUntil("the refused impression report",
            () -> mHost.adEngine.getRequests("reportEvents").toString().contains("\"impression\""));
        mHost.adEngine.setAcceptEvents(true);
        // The details are filled in asynchronously, so the test waits until they are non-empty.
        waitUntil("the impression details", () -> !UnityHelper.getLastFullScreenImpressionDetails(mHost.activity).isEmpty());
        JSONObject details = new JSONObject(UnityHelper.getLastFullScreenImpressionDetails(mHost.activity));
        assertEquals(11, details.getLong("lineItemId"));
        assertEquals("level_end", details.getString("surfaceName"));

        // Destroyed after its second load, the ad tells Unity nothing more.
        call(() -> UnityHelper.precacheInterstitialAd(ad));
        // The count of 2 waits for the second OnInterstitialAdLoaded.
        waitFor("OnInterstitialAdLoaded", 2);
        call(() -> UnityHelper.destroyInterstitialAd(ad));
        // A show after destroy must produce no message, which the check on "after_destroy" at the
        // end confirms.
        call(() -> UnityHelper.showInterstitialAd(ad, "after_destroy"));

        // No line items: the load fails (its report takes the kept one along); a show displays nothing.
        InterstitialAd empty = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "empty"));
        call(() -> UnityHelper.precacheInterstitialAd(empty));
        assertEquals(String.valueOf(empty.hashCode()), waitFor("OnInterstitialAdFailedToLoad"));
        mHost.waitForEvent("failedLoad", "cause", "NoFill");
        // The NoFill report carries the kept impression with it, so the impression for line item
        // 11 arrives only now.
        mHost.waitForEvent("impression", "lineItemId", "11");
        call(() -> UnityHelper.showInterstitialAd(empty, "menu"));
        assertEquals(empty.hashCode() + ":menu", waitFor("OnInterstitialAdFailedToDisplay"));
        mHost.waitForEvent("failedDisplay", "cause", "NotLoaded");

        // Exactly one display in the whole test: neither the destroyed ad nor the empty one was
        // shown.
        assertEquals(1, messages("OnInterstitialAdDisplayed").size());
        assertFalse(UnityTestHost.describeMessages().contains("after_destroy"));
    }

    /**
     * creativeId is the line item id plus 10, so 11 gives 21, and the content's vic becomes
     * "placement-11".
     */
    static JSONObject lineItem(long lineItemId) throws Exception {
        return new JSONObject().put("adSlotType", "Interstitial").put("lineItemId", lineItemId)
            .put("creativeId", lineItemId + 10).put("cpm", 2.5).put("prestitialLoadInterval", 600)
            .put("contents", new JSONArray().put(new JSONObject()
                .put("contentClass", "THIRDPARTY").put("vic", "placement-" + lineItemId)));
    }
}
