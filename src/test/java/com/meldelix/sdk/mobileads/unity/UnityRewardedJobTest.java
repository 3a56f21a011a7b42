/*
 * Runs a rewarded ad end to end through the Unity bridge. The ad loads with an impression id,
 * shows on the shop surface and hands Unity a credit, which the ad engine validates and which is
 * then marked processed. The offer funnel is then reported, and a load on a slot with no line
 * items fails. The credit is cross-checked against the custom data given to the Helium rewarded
 * ad. Validation is probed through validate, which stores an altered credit in UnityHelper's cache
 * before asking for validation. Each step relies on state the one before it left, so the order
 * matters.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityRewardedJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void unityShowsARewardedAdAndValidatesAndProcessesItsCredit() throws Exception {
        mHost.assignHeliumMediator();
        // The contents name the third-party placement whose custom data is read later, and
        // rewardType and rewardValue come back in the validation result as coins:10.
        mHost.adEngine.setLineItems("reward", List.of(new JSONObject().put("lineItemId", 8)
            .put("adSlotType", "Rewarded").put("rewardType", "coins").put("rewardValue", "10")
            .put("offerImageUrl", "offer.png").put("contents", new JSONArray().put(new JSONObject()
                .put("contentClass", "THIRDPARTY").put("vic", "rw-placement")))));
        // No line items for this slot, so its precache at the end has no fill.
        mHost.adEngine.setLineItems("empty", Collections.emptyList());
        mHost.start();

        RewardedAd ad = onUnityThread(() -> UnityHelper.createRewardedAd(mHost.activity, "reward"));
        String id = String.valueOf(ad.hashCode());
        call(() -> UnityHelper.precacheRewardedAd(ad));
        // The payload is the ad id and the impression id joined by a colon; that impression id
        // links every later message and the credit.
        String[] loaded = waitFor("OnRewardedAdLoaded").split(":");
        String impressionId = loaded[1];
        assertEquals(id, loaded[0]);
        assertTrue(UnityHelper.isAvailable(ad));
        assertEquals("offer.png", UnityHelper.getOfferImageURL(ad));

        call(() -> UnityHelper.showRewardedAd(ad, mHost.activity, "shop"));
        assertEquals(id + ":shop:" + impressionId, waitFor("OnRewardedAdDisplayed"));
        JSONObject credit = new JSONObject(waitFor("OnCreditAvailable"));
        // The dismissal payload puts 1 between the ad id and the surface; the test fixes only its
        // position.
        assertEquals(id + ":1:shop:" + impressionId, waitFor("OnRewardedAdDismissed"));
        assertEquals(impressionId, credit.getString("impressionId"));
        assertEquals("reward", credit.getString("slotName"));
        assertEquals("shop", credit.getString("surfaceName"));
        JSONObject claim = new JSONObject(credit.getString("rewardClaim"));
        // The custom data is base64 of UTF-8 JSON, looked up by placement; it must agree with the
        // served line item and name the same zid as the reward claim.
        JSONObject custom = new JSONObject(new String(Base64.getDecoder().decode(
            HeliumRewardedAd.getCustomData("rw-placement")), "UTF-8"));
        assertEquals(UnityTestHost.APP_ID, custom.getString("appId"));
        assertEquals(claim.getString("zid"), custom.getString("zid"));
        assertEquals("reward", custom.getString("adSlotName"));
        assertEquals(8, custom.getLong("lineItemId"));
        assertEquals(impressionId, custom.getString("impressionId"));

        // An empty id is only logged; the real one is validated by the ad engine.
        call(() -> UnityHelper.validateCredit(mHost.activity, ""));
        assertTrue(ShadowLog.getLogsForTag("UnityHelper").stream()
            .anyMatch(log -> log.msg.equals("validateCredit(), impressionId is empty")));
        call(() -> UnityHelper.validateCredit(mHost.activity, impressionId));
        JSONObject success = new JSONObject(waitFor("OnValidationSuccess"));
        assertEquals(impressionId, success.getString("impressionId"));
        assertEquals("coins:10", success.getJSONObject("reward").getString("type") + ":"
            + success.getJSONObject("reward").getString("value"));
        // Exactly one completeActivity request shows that the valid credit reached the ad engine
        // once.
        assertEquals(1, mHost.adEngine.getRequests("completeActivity").size());

        // A changed reward claim fails, and so does a genuine one under an impression id never served.
        String rewardClaim = credit.getString("rewardClaim");
        // Raising the value inside the claim while keeping its signature must make the engine
        // answer invalid_signature.
        validate(credit, impressionId, rewardClaim.replace("\"10\"", "\"1000\""));
        assertEquals("invalid_signature", new JSONObject(waitFor("OnValidationFailure")).getString("errorCode"));
        // The genuine claim and signatures under an id the engine never served are refused as
        // unknown_impression; count 2 waits for this second failure.
        validate(credit, "never-served", rewardClaim);
        assertEquals("unknown_impression", new JSONObject(waitFor("OnValidationFailure", 2)).getString("errorCode"));

        call(() -> UnityHelper.notifyCreditProcessed(impressionId));
        waitUntil("the processed credit", () -> mHost.adEngine.getProcessedCredits().size() == 1);
        assertEquals(impressionId, mHost.adEngine.getProcessedCredits().get(0).getString("impressionId"));
        // sCreditMap is private, so it is read by reflection; once the credit is processed its
        // impression id must be gone from it.
        Field cache = UnityHelper.class.getDeclaredField("sCreditMap");
        cache.setAccessible(true);
        assertFalse(((Map<?, ?>) cache.get(null)).containsKey(impressionId));
        // The queue no longer holds it either: processing it again reports nothing.
        call(() -> MeldelixAdsManager.onProcessedCredit(impressionId, "reward", "10", "ca", "hmac"));

        // The offer funnel, reported after it, reaches the ad engine with its url slugs.
        call(() -> {
            UnityHelper.didNotOfferAd(ad);
            UnityHelper.didPrompt(ad);
            UnityHelper.didPrompt(ad, "p");
            UnityHelper.didPromptAccept(ad);
            UnityHelper.didPromptAccept(ad, "pa");
            UnityHelper.didSurface(ad);
            UnityHelper.didSurface(ad, "s");
            UnityHelper.didSurfaceClick(ad);
            UnityHelper.didSurfaceClick(ad, "sc");
        });
        List<String> funnel = new ArrayList<>();
        waitUntil("the did* events", () -> {
            // The list is rebuilt on every poll so a partial reading leaves no stale entries
            // behind.
            funnel.clear();
            for (JSONObject event : mHost.adEngine.getReceivedEvents()) {
                // Only did* events for this slot count; optString gives an empty string where no
                // url slug was sent, which yields entries such as didPrompt:.
                if (event.getString("type").startsWith("did") && event.getString("adSlotName").equals("reward")) {
                    funnel.add(event.getString("type") + ":" + event.optString("urlSlug"));
                }
            }
            return funnel.size() == 9;
        });
        assertEquals(List.of("didNotOfferAd:", "didPrompt:", "didPrompt:p", "didPromptAccept:",
            "didPromptAccept:pa", "didSurface:", "didSurface:s", "didSurfaceClick:", "didSurfaceClick:sc"), funnel);
        assertEquals(1, mHost.adEngine.getProcessedCredits().size());

        // A slot with no fill fails the load.
        RewardedAd empty = onUnityThread(() -> UnityHelper.createRewardedAd(mHost.activity, "empty"));
        call(() -> UnityHelper.precacheRewardedAd(empty));
        assertEquals(String.valueOf(empty.hashCode()), waitFor("OnRewardedAdFailedToLoad"));
        assertFalse(UnityHelper.isAvailable(empty));
    }

    /**
     * Has Unity validate a copy of the served credit under the impression id, with the reward claim.
     */
    private void validate(JSONObject credit, String impressionId, String rewardClaim) throws Exception {
        // The signatures are the served ones, so only the claim or the impression id differs from
        // what the engine issued.
        UnityHelper.saveCredit(impressionId, new IncentivizedCredit(impressionId, "reward", "shop", rewardClaim,
            credit.getString("rewardClaimSignature"), credit.getString("providerPayload"),
            credit.getString("providerPayloadSignature")));
        call(() -> UnityHelper.validateCredit(mHost.activity, impressionId));
    }
}
