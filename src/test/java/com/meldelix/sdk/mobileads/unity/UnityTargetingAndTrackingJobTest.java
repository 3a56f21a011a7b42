/*
 * Starts the session with user targeting, prebid slot data from the zade_amazon assignment and
 * Radx enabled. It checks the track calls that setup reports, then how global targeting parameters
 * appear in each ad request. Each nextRequestTargeting call precaches an interstitial with no line
 * items, waits for its numbered load failure and reads the targeting of the latest selectAds
 * request. A global parameter added or removed between calls therefore shows up in the next
 * request.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.messages;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.AmazonPrebidContext;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.RadxContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;

import java.util.Collections;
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
public class UnityTargetingAndTrackingJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void targetingTravelsWithAdRequestsAndThirdPartySetupIsTracked() throws Exception {
        mHost.assignHeliumMediator();
        JSONObject slot = new JSONObject().put("name", "helium").put("ad_unit", "unit-1")
            .put("amazon_uuid", "uuid-1").put("height", 50).put("width", 320);
        // The second slot copies the first with another uuid but the same ad_unit, which gives the
        // duplicate warned of below; the first slot's uuid is the one kept.
        JSONArray slots = new JSONArray().put(slot)
            .put(new JSONObject(slot.toString()).put("amazon_uuid", "uuid-2"));
        mHost.server.setAssignment("zade_amazon", Collections.singletonMap("context",
            new JSONObject().put("gam", new JSONArray()).put("helium", slots).toString()));
        UserContext user = new UserContext();
        // This parameter sits on the UserContext rather than among the globals, so it stays in
        // every request even after the globals are cleared.
        UnityHelper.addCustomTargetingParameterToUserContext(user, "level", "7");
        ClientConfigOptions options = new ClientConfigOptions();
        options.setRadxEnabled(true);
        mHost.start(new ZadeContext(user, null, new AmazonPrebidContext("amzn"),
            new RadxContext(new JSONObject().put("account", "a1"))), options);

        // Amazon prebid from the helium slot data, keyed by ad unit; the duplicate is only warned of.
        assertTrue(MeldelixAdsManager.isAmazonPrebidEnabled());
        assertEquals("uuid-1", MeldelixAdsManager.getAmazonPrebidConfigData().get("unit-1").getSlotUuid());
        // Waits until at least two track calls have arrived, so both checked below can be present.
        waitFor("OnMakeTrackCall", 2);
        List<String> calls = messages("OnMakeTrackCall");
        assertTrue(calls.toString(), calls.contains(
            "ads_prebid:initialize_library:warning:zade- duplicate adUnit entry:amazon-amzn:::"));
        // The Radx fetcher module is absent: the tracker reports the class-load failure.
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.matches(
            "ads_radx:initialize_library:failed:Failed to load class "
                + "com\\.meldelix\\.sdk\\.mobileads\\.radx\\.RadxFetcher\\.:radx-null::\\d+:"
                + "app=test-app;radx=1\\.13\\.0;prebid=1\\.12\\.0")));

        call(() -> MeldelixAdsManager.addGlobalTargetingParameter("season", new AdTargetingValue("spring")));
        InterstitialAd ad = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "inter"));
        JSONObject targeting = nextRequestTargeting(ad, 1);
        assertEquals("7", targeting.get("level"));
        assertEquals("spring", targeting.get("season"));
        // client.mediator travels beside the user and global parameters; the last step shows it is
        // cleared with the globals.
        assertEquals("HELIUM", targeting.get("client.mediator"));

        call(() -> MeldelixAdsManager.removeGlobalTargetingParameter("season"));
        targeting = nextRequestTargeting(ad, 2);
        assertFalse(targeting.has("season"));
        assertEquals("HELIUM", targeting.get("client.mediator"));

        call(MeldelixAdsManager::removeAllGlobalTargetingParameters);
        targeting = nextRequestTargeting(ad, 3);
        // removeAllGlobalTargetingParameters drops client.mediator too, while the user-context
        // level parameter remains.
        assertFalse(targeting.has("client.mediator"));
        assertEquals("7", targeting.get("level"));
    }

    /**
     * Precaches the ad (no fill), and returns the targeting of the last ad request.
     */
    private JSONObject nextRequestTargeting(InterstitialAd ad, int load) throws Exception {
        // Messages are never cleared, so the load number picks this precache's failure rather than
        // an earlier one.
        call(() -> UnityHelper.precacheInterstitialAd(ad));
        waitFor("OnInterstitialAdFailedToLoad", load);
        List<JSONObject> requests = mHost.adEngine.getRequests("selectAds");
        // Only the last selectAds request is read, which is the one made by this precache once its
        // failure has arrived.
        return requests.get(requests.size() - 1).getJSONObject("params").getJSONObject("targeting");
    }
}
