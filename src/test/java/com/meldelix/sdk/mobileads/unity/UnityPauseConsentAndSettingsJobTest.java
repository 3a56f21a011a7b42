/*
 * Sets every option UnityHelper accepts before start and checks their effects afterwards. The
 * options are app load id, environment, default mediator, logging, development and network test
 * modes, a CCPA opt-out left in client storage by an earlier session, consent from the ad engine
 * configuration, and the player id. The test then routes ad engine traffic through an override
 * url, swaps the ads delegate, and pauses. While paused, a consent change is broadcast but not
 * pushed to Helium, a precache waits and a show is skipped. Resuming pushes the consent, sends the
 * waiting request with the new consent version, and routes the impression to the new delegate.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.UnityTestHost.call;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.onUnityThread;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitFor;
import static com.meldelix.sdk.mobileads.unity.UnityTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixFacebookMediator;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId.ValidationResult;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityPauseConsentAndSettingsJobTest {

    @Rule
    public final UnityTestHost mHost = new UnityTestHost();

    @Test
    public void settingsConsentPlayerIdsStandInLoadAndPause() throws Exception {
        // The configuration lists "standin" under standInAdSlotNames and carries consent version
        // 0, which the first selectAds request echoes back.
        mHost.adEngine.setConfiguration(new JSONObject().put("standInAdSlotNames", new JSONArray().put("standin"))
            .put("privacyConsent", new JSONObject().put("version", 0).put("timestamp", 1000)));
        mHost.adEngine.setLineItems("standin", List.of(new JSONObject().put("adSlotType", "Interstitial")
            .put("lineItemId", 5).put("contents", new JSONArray().put(new JSONObject()
                .put("contentClass", "THIRDPARTY").put("vic", "standin-placement")))));
        // What an earlier session's ad engine answers left in the client storage.
        AdEngineClientStorage.getSharedStorage(mHost.activity)
            .update(new JSONObject("{\"ccpa_is_player_opt_out\": {\"value\": true}}"));

        // UnityHelper reports itself paused until start.
        assertTrue(UnityHelper.isPaused());
        // 77 is accepted as VALID and later appears as appLoadId in the selectAds params.
        assertEquals(ValidationResult.VALID, UnityHelper.setZadeAppLoadId(77));
        UnityHelper.setEnvironment("staging");
        // GAM is set first, then "HELIUM" is set by name. The unknown name that follows changes
        // nothing, leaving HELIUM as asserted after start.
        MeldelixAdsManager.setDefaultMediator(MediatorType.GAM,
            new JSONObject().put("appId", "helium-app").put("appSignature", "helium-signature").toString());
        UnityHelper.setDefaultMediator("HELIUM");
        UnityHelper.setDefaultMediator("NO_SUCH_MEDIATOR");
        // Logging is disabled here, yet the assertion after start finds AdLog enabled.
        UnityHelper.enableLog(false);
        ClientConfigOptions options = new ClientConfigOptions();
        options.setDevelopmentModeEnabled(true);
        options.setNetworksTestModeEnabled(true);
        mHost.start(new ZadeContext(new UserContext(), null, null, null), options);

        assertFalse(UnityHelper.isPaused());
        assertEquals(MediatorType.HELIUM, MeldelixAdsManager.getInstance().getMediatorType());
        // Helium starts asynchronously, so the test waits for it.
        waitUntil("Helium started with the mediator context", HeliumSdk::isStarted);
        assertTrue(AdLog.isEnabled());
        assertTrue(MeldelixFacebookMediator.isTestModeEnabled());
        // The opt-out read from client storage reaches both PrivacyConsent and the Facebook
        // mediator.
        assertTrue(PrivacyConsent.getInstance().isPlayerCCPAOptOut() && MeldelixFacebookMediator.isCCPAOptOut());

        // The configuration feeds the consent; no id in the client storage: the anonymous one.
        waitUntil("the consent", () -> PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No);
        // Under "staging" the plugin name gets a suffix; after the switch to "production" the
        // plain "adEngine" is sent.
        assertEquals("adEngine-staging", mHost.adEngine.getRequests("configuration").get(0).getString("pluginName"));
        // With no player id in client storage, the player id equals the anonymous zid.
        assertEquals(UnityHelper.getAnonymousZid(), UnityHelper.getPlayerId(mHost.activity));

        UnityHelper.setEnvironment("production");
        // The client storage the ad engine answers with next gives the player id its new value.
        mHost.adEngine.setClientStorage(new JSONObject("{\"zm.1\": {\"value\": \"player!42\"}}"));
        call(() -> UnityHelper.startStandInAdLoad(mHost.activity));
        waitUntil("the player id", () -> UnityHelper.getPlayerId(mHost.activity).equals("18:42"));
        JSONObject request = mHost.adEngine.getRequests("selectAds").get(0);
        JSONObject params = request.getJSONObject("params");
        assertEquals("adEngine", request.getString("pluginName"));
        assertEquals(77, params.getLong("appLoadId"));
        assertEquals(0, params.getJSONObject("privacyConsent").getLong("version"));

        // From here the ad engine is reached through the override alone.
        ApiCall.setApiBaseUrl("http://127.0.0.1:1");
        MeldelixAdsManager.setAdEngineUrlOverride(mHost.server.getBaseUrl() + "/adengine");
        // The new delegate targets "OtherObject", where the last impression message must arrive.
        call(() -> MeldelixAdsManager.setAdsDelegate(new UnityAdsDelegate("OtherObject")));
        InterstitialAd standIn = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "standin"));
        InterstitialAd other = onUnityThread(() -> UnityHelper.createInterstitialAd(mHost.activity, "other"));
        call(() -> UnityHelper.precacheInterstitialAd(standIn));
        waitFor("OnInterstitialAdLoaded");

        // Paused: ads are skipped, requests wait, and Helium misses the consent change.
        call(() -> UnityHelper.pause(mHost.activity));
        assertTrue(UnityHelper.isPaused());
        // Counts broadcasts on the consent-changed action, which proves the change fired even
        // while paused.
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(mHost.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("com.meldelix.ads.consent.changed"));
        // Raising the version to 3 sends the broadcast. Helium's consent stays false while paused.
        PrivacyConsent.getInstance().updateVersion(3L);
        waitUntil("the consent broadcast", () -> broadcasts.get() == 1);
        assertFalse(HeliumSdk.hasUserGivenConsent());
        call(() -> UnityHelper.precacheInterstitialAd(other));
        call(() -> UnityHelper.showInterstitialAd(standIn, "paused"));
        waitFor("OnInterstitialAdSkipped");
        assertEquals(1, mHost.adEngine.getRequests("selectAds").size());

        call(() -> UnityHelper.resume(mHost.activity));
        assertFalse(UnityHelper.isPaused());
        // Resuming applies the consent that Helium missed while paused.
        assertTrue(HeliumSdk.hasUserGivenConsent());
        waitUntil("the waiting request", () -> mHost.adEngine.getRequests("selectAds").size() == 2);
        params = mHost.adEngine.getRequests("selectAds").get(1).getJSONObject("params");
        // The waiting request goes out carrying the new consent version 3.
        assertEquals(3, params.getJSONObject("privacyConsent").getLong("version"));
        call(() -> UnityHelper.showInterstitialAd(standIn, "resumed"));
        waitFor("OnInterstitialAdDisplayed");
        // Each Unity message is an array whose first element is the target object and whose second
        // is the method name.
        waitUntil("the impression tracked to the new delegate", () -> UnityPlayer.getMessages().stream()
            .anyMatch(m -> m[0].equals("OtherObject") && m[1].equals("OnDidTrackImpression")));
    }
}
