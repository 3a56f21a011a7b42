/*
 * Wraps each ad engine method call as a Runnable run on the shared service thread pool, reads the
 * ApiResult there, and posts listener callbacks to the main thread. start fetches the
 * configuration, applies it, and then releases the tasks queued by runAfterConfiguration.
 * selectAds first takes a slot's line items from the per-slot cache filled by loadStandInAds, or
 * joins a load already under way, and otherwise sends a request. pause holds new calls in a list
 * that resume hands back to the pool. Three locks guard the held calls, the slot cache with its
 * waiting listeners, and the configured flag with its task list.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad engine's calls, made with the session's token on the service threads; listeners hear the
 * results on the main thread. Line items that stand-in loading fetched are cached per slot and
 * serve the slot's next selectAds without a request. While paused, new calls wait for resume.
 */
public class DefaultCacheableAdRemoteService implements AdRemoteService {

    private static final String LOG_TAG = DefaultCacheableAdRemoteService.class.getSimpleName();

    /**
     * Becomes the error message of an ApiResult built on the spot with status 0 when there is no
     * session, so no request is sent.
     */
    private static final String NO_SESSION_MESSAGE = "No session: the player is not authenticated yet";
    private static final String NO_CUSTOM_CONTENT_MESSAGE = "No custom content for the slot";
    /**
     * Error code given to completeActivity listeners when a successful answer holds no readable
     * reward.
     */
    private static final String INVALID_RESPONSE_CODE = "invalid_response";

    interface Method {
        String CONFIGURATION = "configuration";
        String SELECT_ADS = "selectAds";
        String REPORT_EVENTS = "reportEvents";
        String COMPLETE_ACTIVITY = "completeActivity";
        String CUSTOM_CONTENT = "customContent";
    }

    interface Json {
        String AD_SLOT_NAME = "adSlotName";
        String TARGETING = "targeting";
        String PRIVACY_CONSENT = "privacyConsent";
        String APP_LOAD_ID = "appLoadId";
        String CLIENT_ID = "clientId";
        String UNITY_VERSION = "unityVersion";
        String PLAYER_ID = "playerId";
        String LINE_ITEMS = "lineItems";
        String EVENTS = "events";
        String ITEMS = "items";
        String REWARD = "reward";
        String IMPRESSION_ID = "impressionId";
        String SURFACE_NAME = "surfaceName";
        String REWARD_CLAIM = "rewardClaim";
        String REWARD_CLAIM_SIGNATURE = "rewardClaimSignature";
        String PROVIDER_PAYLOAD = "providerPayload";
        String PROVIDER_PAYLOAD_SIGNATURE = "providerPayloadSignature";
    }

    private final AuthProvider mAuthProvider;
    private final AdConfiguration mConfiguration;
    private final int mClientId;
    private final AdTargetingParameters mTargetingParameters;
    private final String mUnityVersion;
    /**
     * Set from any thread and read on the service threads when a call runs, so a later override
     * applies to every call not yet run.
     */
    private volatile String mAdEngineUrlOverride;
    private volatile AdReportService mReportService;
    /**
     * Application context, set in start and read by each call on the service threads.
     */
    private volatile Context mContext;

    /**
     * Filled by the global-parameter methods and merged into every ad request's targeting together
     * with mTargetingParameters.
     */
    private final AdTargetingParameters mGlobalParameters = new AdTargetingParameters();

    // Guarded by mPausedCalls.
    private final List<Runnable> mPausedCalls = new ArrayList<>();
    /**
     * True between pause and resume; read and written only under mPausedCalls.
     */
    private boolean mPaused;

    // Guarded by mStandInCache: line items per slot, and the selectAds listeners waiting for a
    // stand-in load of the slot that is under way.
    private final Map<String, List<LineItem>> mStandInCache = new HashMap<>();
    /**
     * A key here means a load is under way; its list holds, in order, the selectAds listeners that
     * arrived meanwhile.
     */
    private final Map<String, List<SelectAdsListener>> mStandInLoads = new HashMap<>();

    // Guarded by mAfterConfiguration.
    private final List<Runnable> mAfterConfiguration = new ArrayList<>();
    /**
     * Once true it stays true; tasks added after that are posted straight to the main thread.
     */
    private boolean mConfigured;

    public DefaultCacheableAdRemoteService(AuthProvider authProvider, AdConfiguration configuration,
                                           int clientId, AdTargetingParameters targetingParameters,
                                           String adEngineUrlOverride, String unityVersion) {
        mAuthProvider = authProvider;
        mConfiguration = configuration;
        mClientId = clientId;
        mTargetingParameters = targetingParameters;
        mAdEngineUrlOverride = adEngineUrlOverride;
        mUnityVersion = unityVersion;
    }

    /**
     * Fetches the ad engine's configuration: it goes to the AdConfiguration, its "privacyConsent"
     * part to PrivacyConsent, and then the tasks of runAfterConfiguration run.
     */
    @Override
    public void start(Context context) {
        // Only the application context is kept, so the service holds no activity.
        mContext = context.getApplicationContext();

        JSONObject params = new JSONObjectBuilder()
            .put(Json.CLIENT_ID, mClientId)
            .put(Json.UNITY_VERSION, mUnityVersion)
            .getJSONObject();
        // Runs like any other call, so it waits while paused and fails at once without a session;
        // when it fails, the queued tasks are still released by onConfigurationFinished.
        callAdEngine(Method.CONFIGURATION, params, new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                final JSONObject configuration = result.getData() instanceof JSONObject
                    ? (JSONObject) result.getData() : null;
                if (configuration == null) {
                    AdLog.e(LOG_TAG, "No ad engine configuration: " + result.getErrorMessage());
                }
                // Applied on the main thread, so the configuration and privacy consent change
                // there and the after-configuration tasks start from the main thread.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (configuration != null) {
                            mConfiguration.updateWithJson(configuration);
                            JSONObject privacyConsent = configuration.optJSONObject(Json.PRIVACY_CONSENT);
                            if (privacyConsent != null) {
                                PrivacyConsent.getInstance().updateWithJson(privacyConsent);
                            }
                        }
                        onConfigurationFinished();
                    }
                });
            }
        });
    }

    private void onConfigurationFinished() {
        List<Runnable> tasks;
        // The flag is set and the list copied under the lock, and the tasks run outside it, so a
        // task may itself call runAfterConfiguration, which then posts instead of queuing.
        synchronized (mAfterConfiguration) {
            mConfigured = true;
            tasks = new ArrayList<>(mAfterConfiguration);
            mAfterConfiguration.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    public void runAfterConfiguration(Runnable task) {
        synchronized (mAfterConfiguration) {
            // Before configuration the task waits in the list; afterwards it is posted, so either
            // way it runs on the main thread.
            if (!mConfigured) {
                mAfterConfiguration.add(task);
                return;
            }
        }
        MainThreadExecutor.post(task);
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrl) {
        mAdEngineUrlOverride = adEngineUrl;
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mGlobalParameters.put(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mGlobalParameters.remove(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalParameters.clear();
    }

    @Override
    public void selectAds(final String adSlotName, final SelectAdsListener listener) {
        final List<LineItem> cached;
        synchronized (mStandInCache) {
            // remove, not get: cached line items serve one selectAds only, and the next call for
            // the slot goes to the ad engine.
            cached = mStandInCache.remove(adSlotName);
            // A load is under way: the listener waits for its result instead of sending a second
            // request.
            if (cached == null && mStandInLoads.containsKey(adSlotName)) {
                mStandInLoads.get(adSlotName).add(listener);
                return;
            }
        }

        if (cached != null) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Serving " + adSlotName + " from the stand-in cache");
            }
            // Posted even from the cache, so the listener is called on the main thread and never
            // from inside selectAds.
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSelectAdsSuccess(adSlotName, cached);
                }
            });
            return;
        }

        requestLineItems(adSlotName, listener);
    }

    @Override
    public void loadStandInAds(String adSlotName) {
        synchronized (mStandInCache) {
            // A slot already cached or loading is skipped, so repeated loads send one request per
            // slot until the cache entry is used.
            if (mStandInCache.containsKey(adSlotName) || mStandInLoads.containsKey(adSlotName)) {
                return;
            }
            // The empty list marks the load as under way for selectAds.
            mStandInLoads.put(adSlotName, new ArrayList<SelectAdsListener>());
        }

        requestLineItems(adSlotName, new SelectAdsListener() {
            @Override
            public void onSelectAdsSuccess(String slotName, List<LineItem> lineItems) {
                List<SelectAdsListener> waiting;
                synchronized (mStandInCache) {
                    waiting = mStandInLoads.remove(slotName);
                    // No one asked meanwhile: the items are kept for the next selectAds, but an
                    // empty answer is not cached, so that call asks the ad engine again.
                    if (waiting.isEmpty()) {
                        if (!lineItems.isEmpty()) {
                            mStandInCache.put(slotName, lineItems);
                        }
                        return;
                    }
                }
                // The first waiting listener takes the line items; the others ask for their own.
                waiting.get(0).onSelectAdsSuccess(slotName, lineItems);
                for (int i = 1; i < waiting.size(); i++) {
                    requestLineItems(slotName, waiting.get(i));
                }
            }

            @Override
            public void onSelectAdsFailure(String slotName, String errorMessage) {
                AdLog.e(LOG_TAG, "Stand-in ad load of " + slotName + " failed: " + errorMessage);
                List<SelectAdsListener> waiting;
                synchronized (mStandInCache) {
                    // After a failed load every waiting listener gets its own request instead of
                    // the failure, and the slot can be loaded again.
                    waiting = mStandInLoads.remove(slotName);
                }
                for (SelectAdsListener listener : waiting) {
                    requestLineItems(slotName, listener);
                }
            }
        });
    }

    private void requestLineItems(final String adSlotName, final SelectAdsListener listener) {
        callAdEngine(Method.SELECT_ADS, buildAdRequestParams(adSlotName), new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                final List<LineItem> lineItems = new ArrayList<>();
                // Items are read even from a failed result; entries of the array that are not JSON
                // objects are skipped.
                JSONArray items = result.getData() instanceof JSONObject
                    ? ((JSONObject) result.getData()).optJSONArray(Json.LINE_ITEMS) : null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        lineItems.add(new LineItem(item));
                    }
                }
                // An empty list is no fill: the listener tells it from a failed call.
                final String errorMessage = !result.isSuccessful() ? result.getErrorMessage() : null;

                // The result is read on the service thread and only the callback runs on the main
                // thread.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorMessage == null) {
                            listener.onSelectAdsSuccess(adSlotName, lineItems);
                        } else {
                            listener.onSelectAdsFailure(adSlotName, errorMessage);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void completeActivity(IncentivizedCredit credit, final CompleteActivityListener listener) {
        JSONObject params = new JSONObjectBuilder()
            .put(Json.IMPRESSION_ID, credit.getImpressionId())
            .put(Json.AD_SLOT_NAME, credit.getAdSlotName())
            .put(Json.SURFACE_NAME, credit.getSurfaceName())
            .put(Json.REWARD_CLAIM, credit.getRewardClaim())
            .put(Json.REWARD_CLAIM_SIGNATURE, credit.getRewardClaimSignature())
            .put(Json.PROVIDER_PAYLOAD, credit.getProviderPayload())
            .put(Json.PROVIDER_PAYLOAD_SIGNATURE, credit.getProviderPayloadSignature())
            .getJSONObject();

        callAdEngine(Method.COMPLETE_ACTIVITY, params, new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                IncentivizedReward reward = null;
                String errorCode = result.getErrorCode();
                String errorMessage = result.getErrorMessage();
                // A successful result without a readable reward is turned into a failure with
                // INVALID_RESPONSE_CODE, so onCompleteActivitySuccess always receives a reward; a
                // failed result keeps its own code and message.
                if (result.isSuccessful()) {
                    JSONObject rewardJson = result.getData() instanceof JSONObject
                        ? ((JSONObject) result.getData()).optJSONObject(Json.REWARD) : null;
                    try {
                        // The reward is built from its JSON text; a JSONException leaves reward
                        // null and so ends in the invalid-response failure.
                        reward = rewardJson != null ? new IncentivizedReward(rewardJson.toString()) : null;
                    } catch (JSONException e) {
                        AdLog.e(LOG_TAG, "Unable to read the reward", e);
                    }
                    if (reward == null) {
                        errorCode = INVALID_RESPONSE_CODE;
                        errorMessage = "The ad engine's answer holds no reward";
                    }
                }

                final IncentivizedReward finalReward = reward;
                final String finalErrorCode = errorCode;
                final String finalErrorMessage = errorMessage;
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalReward != null) {
                            listener.onCompleteActivitySuccess(finalReward);
                        } else {
                            listener.onCompleteActivityFailure(finalErrorCode, finalErrorMessage);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadCustomContent(final Activity activity, final String adSlotName,
                                  final CustomContentDelegate delegate) {
        callAdEngine(Method.CUSTOM_CONTENT, buildAdRequestParams(adSlotName), new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(ApiResult result) {
                final List<CustomContent> contents = new ArrayList<>();
                JSONArray items = result.getData() instanceof JSONObject
                    ? ((JSONObject) result.getData()).optJSONArray(Json.ITEMS) : null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        // Each content gets the activity, the delegate and the report service as
                        // set at this moment.
                        contents.add(new CustomContent(activity, item, delegate, mReportService));
                    }
                }
                // A successful call with no items becomes a failure with
                // NO_CUSTOM_CONTENT_MESSAGE, unlike selectAds, where an empty list is a success.
                final String errorMessage = !result.isSuccessful() ? result.getErrorMessage()
                    : contents.isEmpty() ? NO_CUSTOM_CONTENT_MESSAGE : null;

                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorMessage == null) {
                            delegate.onLoadedCustomContent(contents, adSlotName);
                        } else {
                            delegate.onFailedLoadCustomContent(adSlotName, errorMessage);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void reportEvents(JSONArray events, CompletionBlock<ApiResult> completionBlock) {
        // The events are wrapped under "events"; the completion block is passed on unchanged and
        // so runs on the service thread.
        callAdEngine(Method.REPORT_EVENTS, new JSONObjectBuilder().put(Json.EVENTS, events).getJSONObject(),
            completionBlock);
    }

    @Override
    public void pause() {
        // Only sets the flag: calls already handed to the pool keep running, and later ones are
        // held by callAdEngine.
        synchronized (mPausedCalls) {
            mPaused = true;
        }
    }

    @Override
    public void resume() {
        List<Runnable> calls;
        synchronized (mPausedCalls) {
            mPaused = false;
            calls = new ArrayList<>(mPausedCalls);
            mPausedCalls.clear();
        }
        // Held calls are handed to the pool outside the lock, in the order they were made.
        for (Runnable call : calls) {
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(call);
        }
    }

    /**
     * What every ad request carries: the slot, the targeting (the user context's active
     * parameters and the global ones), the privacy consent, the app load id, the client id, the
     * Unity version and the player id.
     */
    private JSONObject buildAdRequestParams(String adSlotName) {
        JSONObjectBuilder targeting = new JSONObjectBuilder();
        // The user parameters are copied first and the global ones second, so for a key in both
        // the global value is put last.
        for (AdTargetingParameters parameters : Arrays.asList(mTargetingParameters, mGlobalParameters)) {
            JSONObject json = parameters.toJson();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                targeting.put(key, json.opt(key));
            }
        }

        // A null consent map leaves the key out; otherwise the map is turned into a JSONObject.
        Map<String, Object> privacyConsent = PrivacyConsent.getInstance().asMap();
        return new JSONObjectBuilder()
            .put(Json.AD_SLOT_NAME, adSlotName)
            .put(Json.TARGETING, targeting.getJSONObject())
            .put(Json.PRIVACY_CONSENT, privacyConsent != null ? new JSONObject(privacyConsent) : null)
            .put(Json.APP_LOAD_ID, ZadeAppLoadId.INSTANCE.get())
            .put(Json.CLIENT_ID, mClientId)
            .put(Json.UNITY_VERSION, mUnityVersion)
            .put(Json.PLAYER_ID, mConfiguration.getPlayerId())
            .getJSONObject();
    }

    /**
     * Makes the call on a service thread, once not paused, with the token of the session at that
     * time; the completion block runs on that thread. Without a session the call fails at once.
     */
    private void callAdEngine(final String method, final JSONObject params,
                              final CompletionBlock<ApiResult> completionBlock) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                // The session is read when the call runs, not when it is made, so a held call uses
                // the token current at resume.
                AnonymousSession session = mAuthProvider.getSession();
                ApiResult result;
                if (session == null) {
                    result = new ApiResult(new SimpleHttpResponse(0, null, NO_SESSION_MESSAGE));
                } else {
                    result = new AdEngineMethodCall(mContext, method, params, session.getApiToken(),
                        mAdEngineUrlOverride).executeNow();
                }
                if (!result.isSuccessful()) {
                    AdLog.e(LOG_TAG, "Ad engine call " + method + " failed: " + result.getErrorMessage());
                }
                // Runs on the service thread; each caller here posts to the main thread itself,
                // except reportEvents, whose block is its caller's own.
                completionBlock.onComplete(result);
            }
        };

        // Checked under the lock that resume also takes, so a call cannot be added to the list
        // after resume has emptied it.
        synchronized (mPausedCalls) {
            if (mPaused) {
                mPausedCalls.add(call);
                return;
            }
        }
        // Started outside the lock, so the lock is held only for the flag check.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(call);
    }
}
