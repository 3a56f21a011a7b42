package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.IssueTokenCall;
import com.meldelix.sdk.mobileads.auth.RegisterDeviceCall;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.standin.AdEngineStandIn;
import com.meldelix.standin.ApiStandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEngineServicesTest {

    private ApiStandInServer mServer;
    private AdEngineStandIn mAdEngine;
    private Context mContext;
    private AnonymousSession mSession;
    private HandlerThread mHandlerThread;
    private DefaultAdConfiguration mConfiguration;
    private DefaultAdLocalStorage mLocalStorage;
    private DefaultCacheableAdRemoteService mRemoteService;
    private DefaultAdReportService mReportService;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandInServer.start();
        ApiCall.setApiBaseUrl(mServer.getBaseUrl());
        mAdEngine = new AdEngineStandIn(mServer);
        mAdEngine.setConfiguration(new JSONObject("{\"standInAdSlotNames\": [\"inter\"]}"));
        mAdEngine.setLineItems("inter", Arrays.asList(new JSONObject("{\"lineItemId\": 3, \"adSlotType\": \"Interstitial\"}")));
        mAdEngine.setLineItems("rw", Arrays.asList(new JSONObject(
            "{\"lineItemId\": 5, \"adSlotType\": \"Rewarded\", \"rewardType\": \"coins\", \"rewardValue\": \"10\"}")));
        mContext = RuntimeEnvironment.getApplication();

        String userId = new RegisterDeviceCall("device").executeNow().getUserId();
        mSession = new IssueTokenCall("app", userId, "device").executeNow().getSession();
        AuthProvider authProvider = new AuthProvider() {
            @Override
            public AnonymousSession getSession() {
                return mSession;
            }

            @Override
            public void refreshSession(AbstractAuthCallback callback) {
                callback.onSuccess(mSession);
            }
        };

        mHandlerThread = new HandlerThread("AdsPeriodicTasks");
        mHandlerThread.start();
        mConfiguration = new DefaultAdConfiguration(mHandlerThread);
        mLocalStorage = new DefaultAdLocalStorage(mConfiguration, mHandlerThread);
        mRemoteService = new DefaultCacheableAdRemoteService(authProvider, mConfiguration, 7,
            new AdTargetingParameters(), "", "2022.3");
        mReportService = new DefaultAdReportService(mRemoteService, mLocalStorage, mConfiguration, mHandlerThread);
        mRemoteService.setReportService(mReportService);
        mConfiguration.setRemoteService(mRemoteService);
        mConfiguration.setReportService(mReportService);
        mRemoteService.start(mContext);
        mReportService.start(mContext);
    }

    @After
    public void tearDown() {
        AdEngineMethodCall.setPluginName("adEngine");
        mHandlerThread.quit();
        mServer.stop();
    }

    @Test
    public void standInLoadServesLaterSelectAdsFromCache() throws Exception {
        new DefaultAdStandInLoadService(mConfiguration).start(mContext, null);
        waitUntil(() -> mAdEngine.getRequests("selectAds").size() == 1);

        List<LineItem> served = selectAds("inter");
        assertEquals(1, served.size());
        assertEquals(3, served.get(0).getLineItemId());
        assertEquals(1, mAdEngine.getRequests("selectAds").size());
    }

    @Test
    public void refusedEventsAreKeptAndSentLater() throws Exception {
        mAdEngine.setAcceptEvents(false);
        mReportService.reportFailedLoad("inter", AdEvent.FailedLoadAdCause.NoFill, "none");
        waitUntil(() -> mAdEngine.getRequests("reportEvents").size() == 1);
        assertEquals(1, mLocalStorage.getPendingEvents(10).size());

        mAdEngine.setAcceptEvents(true);
        mReportService.reportEvent("rw", null, AdEvent.Type.DidPrompt, "slug");
        waitUntil(() -> mAdEngine.getReceivedEvents().size() == 2 && mLocalStorage.getPendingEvents(10).isEmpty());
        assertEquals("failedLoad", mAdEngine.getReceivedEvents().get(0).getString("type"));
        assertEquals("slug", mAdEngine.getReceivedEvents().get(1).getString("urlSlug"));
    }

    @Test
    public void clientStorageEntriesAreMergedAndReadAsJsonText() throws Exception {
        waitUntil(() -> mAdEngine.getRequests("configuration").size() == 1);
        assertNull(AdEngineClientStorage.getSharedStorage(mContext).getValuesAsJSON());
        mAdEngine.setClientStorage(new JSONObject("{\"zm.22\": {\"value\": \"x!42\"}}"));
        new AdEngineMethodCall(mContext, "configuration", new JSONObject(), mSession.getApiToken(), "").executeNow();

        AdEngineMethodCall.setPluginName("adEngine-staging");
        mAdEngine.setClientStorage(new JSONObject("{\"ccpa_is_player_opt_out\": {\"value\": true}}"));
        new AdEngineMethodCall(mContext, "configuration", new JSONObject(), mSession.getApiToken(), "").executeNow();

        assertEquals("adEngine-staging", mAdEngine.getRequests("configuration").get(2).getString("pluginName"));
        JSONObject values = AdEngineClientStorage.getSharedStorage(mContext).getValuesAsJSON();
        assertTrue(new JSONObject(values.getString("ccpa_is_player_opt_out")).getBoolean("value"));
        assertEquals("18:42", mSession.getPlayerIdFromClientStorage(mContext));
    }

    @Test
    public void processedCreditIsDroppedAndReportedOnce() throws Exception {
        List<IncentivizedCredit> delivered = new ArrayList<>();
        DefaultIncentivizedCreditQueue queue = new DefaultIncentivizedCreditQueue(mReportService, mConfiguration);
        queue.setAdsDelegate(new AdsDelegate() {
            public void sessionStartSuccessful(String appId, String sessionId) { }
            public void sessionStartFailure(String appId, String error) { }
            public void processCredit(IncentivizedCredit credit) {
                delivered.add(credit);
            }
            public void didTrackImpression(MeldelixImpressionData data) { }
            public void mediatorSdkInitializationFinished(String mediatorClassName, String version) { }
        });
        IncentivizedCredit credit = new IncentivizedCredit("imp-1", "rw", "shop", "claim", "sig", "payload", "psig");
        queue.addCredit(credit);
        waitUntil(() -> delivered.size() == 1);

        queue.onCreditProcessed(new IncentivizedCredit("imp-1", "rw", "10", "ca", "hmac"));
        queue.onCreditProcessed(credit);
        waitUntil(() -> mAdEngine.getProcessedCredits().size() > 0 && mLocalStorage.getPendingEvents(10).isEmpty());
        assertEquals(1, mAdEngine.getProcessedCredits().size());
        assertEquals("shop", mAdEngine.getProcessedCredits().get(0).getString("surfaceName"));
    }

    @Test
    public void completeActivityChecksTheCreditSignature() throws Exception {
        LineItem ad = selectAds("rw").get(0);
        String[] outcome = new String[2];
        CompleteActivityListener listener = new CompleteActivityListener() {
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                outcome[0] = reward.getType() + ":" + reward.getValue();
            }
            public void onCompleteActivityFailure(String errorCode, String errorMsg) {
                outcome[1] = errorCode;
            }
        };

        mRemoteService.completeActivity(new IncentivizedCredit(ad.getImpressionId(), "rw", "shop",
            ad.getRewardClaim(), ad.getRewardClaimSignature(), ad.getProviderPayload(),
            ad.getProviderPayloadSignature()), listener);
        waitUntil(() -> outcome[0] != null);
        assertEquals("coins:10", outcome[0]);

        mRemoteService.completeActivity(new IncentivizedCredit(ad.getImpressionId(), "rw", "shop",
            ad.getRewardClaim().replace("\"10\"", "\"1000\""), ad.getRewardClaimSignature(),
            ad.getProviderPayload(), ad.getProviderPayloadSignature()), listener);
        waitUntil(() -> outcome[1] != null);
        assertEquals("invalid_signature", outcome[1]);

        // A genuine claim sent under an impression id that was never served.
        outcome[1] = null;
        mRemoteService.completeActivity(new IncentivizedCredit("never-served", "rw", "shop",
            ad.getRewardClaim(), ad.getRewardClaimSignature(), ad.getProviderPayload(),
            ad.getProviderPayloadSignature()), listener);
        waitUntil(() -> outcome[1] != null);
        assertEquals("unknown_impression", outcome[1]);
    }

    private List<LineItem> selectAds(String adSlotName) throws Exception {
        List<LineItem> served = new ArrayList<>();
        mRemoteService.selectAds(adSlotName, new SelectAdsListener() {
            public void onSelectAdsSuccess(String slotName, List<LineItem> lineItems) {
                served.addAll(lineItems);
            }
            public void onSelectAdsFailure(String slotName, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        waitUntil(() -> !served.isEmpty());
        return served;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
