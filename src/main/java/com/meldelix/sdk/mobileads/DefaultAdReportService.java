package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each report into an event row in the local storage and sends the stored events to the ad
 * engine ("reportEvents"). Rows are deleted once the engine accepted them; refused ones stay and
 * go with the next try (the next report, resume, or a retry a minute later). While paused nothing
 * is sent. Storage and sending are driven from the shared HandlerThread.
 */
public class DefaultAdReportService implements AdReportService {

    private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

    private static final int MAX_EVENTS_PER_CALL = 50;
    private static final long RETRY_DELAY_MS = 60 * 1000;

    interface Json {
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String AD_SLOT_NAME = "adSlotName";
        String AD_SLOT_TYPE = "adSlotType";
        String LINE_ITEM_ID = "lineItemId";
        String CREATIVE_ID = "creativeId";
        String IMPRESSION_ID = "impressionId";
        String REQUEST_ID = "requestId";
        String SURFACE_NAME = "surfaceName";
        String URL = "url";
        String URL_SLUG = "urlSlug";
        String CAUSE = "cause";
        String MESSAGE = "message";
        String MEMORY_STATE = "memoryState";
        String USED_PSS = "usedPss";
        String AVAILABLE_PSS = "availablePss";
        String MEMORY_THRESHOLD = "memoryThreshold";
        String THRESHOLD_PSS = "thresholdPss";
        String TOTAL_DEVICE_MEMORY = "totalDeviceMemory";
        String REWARD_CLAIM = "rewardClaim";
        String REWARD_CLAIM_SIGNATURE = "rewardClaimSignature";
        String PROVIDER_PAYLOAD = "providerPayload";
        String PROVIDER_PAYLOAD_SIGNATURE = "providerPayloadSignature";
    }

    private final AdRemoteService mRemoteService;
    private final DefaultAdLocalStorage mLocalStorage;
    private final HandlerThread mHandlerThread;
    private Handler mHandler;
    private volatile boolean mPaused;

    // Used on the shared thread only.
    private boolean mSending;
    private boolean mSendAgain;

    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            sendPendingEvents();
        }
    };

    public DefaultAdReportService(AdRemoteService remoteService, DefaultAdLocalStorage localStorage,
                                  AdConfiguration configuration, HandlerThread handlerThread) {
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mHandlerThread = handlerThread;
    }

    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * Opens the local storage and sends what an earlier session left unsent.
     */
    @Override
    public void start(Context context) {
        mLocalStorage.open(context);
        getHandler().post(mSendRunnable);
    }

    @Override
    public void reportImpression(LineItem ad, String surfaceName) {
        JSONObject event = newEvent(AdEvent.Type.Impression, null, ad);
        put(event, Json.SURFACE_NAME, surfaceName);
        report(event);
    }

    @Override
    public void reportClick(LineItem ad, String url) {
        JSONObject event = newEvent(AdEvent.Type.Click, null, ad);
        put(event, Json.URL, url);
        report(event);
    }

    @Override
    public void reportFailedLoad(String adSlotName, AdEvent.FailedLoadAdCause cause, String message) {
        JSONObject event = newEvent(AdEvent.Type.FailedLoad, adSlotName, null);
        put(event, Json.CAUSE, cause != null ? cause.name() : null);
        put(event, Json.MESSAGE, message);
        report(event);
    }

    @Override
    public void reportFailedDisplay(LineItem ad, AdEvent.FailedAdCause cause, String message) {
        JSONObject event = newEvent(AdEvent.Type.FailedDisplay, null, ad);
        put(event, Json.CAUSE, cause != null ? cause.name() : null);
        put(event, Json.MESSAGE, message);
        report(event);
    }

    @Override
    public void reportEvent(String adSlotName, LineItem ad, AdEvent.Type type, String urlSlug) {
        JSONObject event = newEvent(type, adSlotName, ad);
        put(event, Json.URL_SLUG, urlSlug);
        report(event);
    }

    @Override
    public void reportCreditProcessed(IncentivizedCredit credit) {
        JSONObject event = newEvent(AdEvent.Type.CreditProcessed, credit.getAdSlotName(), null);
        put(event, Json.IMPRESSION_ID, credit.getImpressionId());
        put(event, Json.SURFACE_NAME, credit.getSurfaceName());
        put(event, Json.REWARD_CLAIM, credit.getRewardClaim());
        put(event, Json.REWARD_CLAIM_SIGNATURE, credit.getRewardClaimSignature());
        put(event, Json.PROVIDER_PAYLOAD, credit.getProviderPayload());
        put(event, Json.PROVIDER_PAYLOAD_SIGNATURE, credit.getProviderPayloadSignature());
        report(event);
    }

    @Override
    public void reportMemoryStats(String adSlotName, LineItem ad, AdEvent.MemoryState state,
                                  Long usedPss, Long availablePss, long memoryThreshold, Long thresholdPss,
                                  Long totalDeviceMemory, String message) {
        JSONObject event = newEvent(AdEvent.Type.MemoryStats, adSlotName, ad);
        put(event, Json.MEMORY_STATE, state != null ? state.name() : null);
        put(event, Json.USED_PSS, usedPss);
        put(event, Json.AVAILABLE_PSS, availablePss);
        put(event, Json.MEMORY_THRESHOLD, memoryThreshold);
        put(event, Json.THRESHOLD_PSS, thresholdPss);
        put(event, Json.TOTAL_DEVICE_MEMORY, totalDeviceMemory);
        put(event, Json.MESSAGE, message);
        report(event);
    }

    @Override
    public void reportCustomContentEvent(CustomContent content, AdEvent.Type type, String url,
                                         AdEvent.FailedAdCause cause, String message) {
        JSONObject event = newEvent(type, content.getAdSlotName(), null);
        put(event, Json.LINE_ITEM_ID, content.getLineItemID());
        put(event, Json.IMPRESSION_ID, content.getImpressionId());
        put(event, Json.URL, url);
        put(event, Json.CAUSE, cause != null ? cause.name() : null);
        put(event, Json.MESSAGE, message);
        report(event);
    }

    @Override
    public void pause() {
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
        getHandler().post(mSendRunnable);
    }

    /**
     * The event's name is its type with a lower-case first letter, e.g. "creditProcessed".
     */
    private static JSONObject newEvent(AdEvent.Type type, String adSlotName, LineItem ad) {
        String name = type.name();
        JSONObject event = new JSONObject();
        put(event, Json.TYPE, Character.toLowerCase(name.charAt(0)) + name.substring(1));
        put(event, Json.TIMESTAMP, System.currentTimeMillis());
        put(event, Json.AD_SLOT_NAME, adSlotName);
        if (ad != null) {
            put(event, Json.AD_SLOT_NAME, ad.getAdSlotName());
            put(event, Json.AD_SLOT_TYPE, ad.getAdSlotType() != null ? ad.getAdSlotType().name() : null);
            put(event, Json.LINE_ITEM_ID, ad.getLineItemId());
            put(event, Json.CREATIVE_ID, ad.getCreativeId());
            put(event, Json.IMPRESSION_ID, ad.getImpressionId());
            put(event, Json.REQUEST_ID, ad.getRequestId());
        }
        return event;
    }

    /**
     * A null value leaves the key out.
     */
    private static void put(JSONObject event, String key, Object value) {
        try {
            event.put(key, value);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Unable to add " + key + " to an event", e);
        }
    }

    private void report(final JSONObject event) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Reporting " + event);
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mLocalStorage.addEvent(event);
                sendPendingEvents();
            }
        });
    }

    /**
     * Runs on the shared thread. One call is in flight at a time; what is stored meanwhile goes
     * with the next one.
     */
    private void sendPendingEvents() {
        if (mPaused) {
            return;
        }
        if (mSending) {
            mSendAgain = true;
            return;
        }

        Map<Long, JSONObject> pending = mLocalStorage.getPendingEvents(MAX_EVENTS_PER_CALL);
        if (pending.isEmpty()) {
            return;
        }

        mSending = true;
        mSendAgain = false;
        getHandler().removeCallbacks(mSendRunnable);
        final List<Long> ids = new ArrayList<>(pending.keySet());
        mRemoteService.reportEvents(new JSONArray(pending.values()), new CompletionBlock<ApiResult>() {
            @Override
            public void onComplete(final ApiResult result) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onEventsSent(ids, result);
                    }
                });
            }
        });
    }

    private void onEventsSent(List<Long> ids, ApiResult result) {
        mSending = false;
        if (result.isSuccessful()) {
            mLocalStorage.deleteEvents(ids);
            sendPendingEvents();
        } else {
            AdLog.e(LOG_TAG, "The ad engine did not take " + ids.size() + " events, kept for a later try: "
                + result.getErrorMessage());
            if (mSendAgain) {
                sendPendingEvents();
            } else {
                getHandler().postDelayed(mSendRunnable, RETRY_DELAY_MS);
            }
        }
    }
}
