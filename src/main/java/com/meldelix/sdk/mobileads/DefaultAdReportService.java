/*
 * Queues ad events in local storage and uploads them to the ad engine in batches of at most 50.
 * Each public report method builds a JSON event with newEvent, and report hands it to the handler
 * thread, where it is stored and sendPendingEvents is tried. sendPendingEvents reads pending rows,
 * sets mSending and calls reportEvents. The completion is posted back to the handler thread into
 * onEventsSent, which deletes the accepted rows and goes on to the next batch. All storage access
 * and the mSending flag stay on that one thread, so they need no lock.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns each report into an event row in the local storage and sends the stored events to the ad
 * engine ("reportEvents"). Rows are deleted once the engine accepted them; refused ones stay and
 * go with the next report or resume. While paused nothing is sent. Storage and sending are driven
 * from the shared HandlerThread.
 */
public class DefaultAdReportService implements AdReportService {

    private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

    /**
     * Caps each reportEvents call; with 120 pending rows the batches are 50, 50 and 20, each next
     * one sent from onEventsSent after a success.
     */
    private static final int MAX_EVENTS_PER_CALL = 50;

    /**
     * Keys of the event objects that are stored and then sent inside the "events" array of
     * reportEvents.
     */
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
    /**
     * Created lazily by getHandler, so the thread's looper is first asked for when a handler is
     * needed rather than in the constructor.
     */
    private Handler mHandler;
    /**
     * Written by pause and resume on any thread and read on the handler thread, hence volatile.
     */
    private volatile boolean mPaused;

    // Used on the shared thread only.
    private boolean mSending;

    /**
     * One shared instance, posted by start and resume to flush what is stored without adding an
     * event.
     */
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

    /**
     * Synchronized so that concurrent first calls from report methods on different threads build
     * only one Handler; the HandlerThread must be started before the first call so that it has a
     * looper to give.
     */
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
        // Posted rather than run here, so the flush happens on the handler thread where mSending
        // is kept.
        getHandler().post(mSendRunnable);
    }

    @Override
    public void reportImpression(LineItem ad, String surfaceName) {
        report(newEvent(AdEvent.Type.Impression, null, ad).put(Json.SURFACE_NAME, surfaceName));
    }

    @Override
    public void reportClick(LineItem ad, String url) {
        report(newEvent(AdEvent.Type.Click, null, ad).put(Json.URL, url));
    }

    @Override
    public void reportFailedLoad(String adSlotName, AdEvent.FailedLoadAdCause cause, String message) {
        // No line item here, so only the slot name from the argument identifies the ad; a null
        // cause leaves the cause key out.
        report(newEvent(AdEvent.Type.FailedLoad, adSlotName, null)
            .put(Json.CAUSE, cause != null ? cause.name() : null)
            .put(Json.MESSAGE, message));
    }

    @Override
    public void reportFailedDisplay(LineItem ad, AdEvent.FailedAdCause cause, String message) {
        report(newEvent(AdEvent.Type.FailedDisplay, null, ad)
            .put(Json.CAUSE, cause != null ? cause.name() : null)
            .put(Json.MESSAGE, message));
    }

    @Override
    public void reportEvent(String adSlotName, LineItem ad, AdEvent.Type type, String urlSlug) {
        // The type comes from the caller, so this one method can report any AdEvent type together
        // with a URL slug.
        report(newEvent(type, adSlotName, ad).put(Json.URL_SLUG, urlSlug));
    }

    @Override
    public void reportCreditProcessed(IncentivizedCredit credit) {
        // The slot comes from the credit and no line item is given, so the creative and request
        // ids are absent; the reward claim and payload fields are carried as given.
        report(newEvent(AdEvent.Type.CreditProcessed, credit.getAdSlotName(), null)
            .put(Json.IMPRESSION_ID, credit.getImpressionId())
            .put(Json.SURFACE_NAME, credit.getSurfaceName())
            .put(Json.REWARD_CLAIM, credit.getRewardClaim())
            .put(Json.REWARD_CLAIM_SIGNATURE, credit.getRewardClaimSignature())
            .put(Json.PROVIDER_PAYLOAD, credit.getProviderPayload())
            .put(Json.PROVIDER_PAYLOAD_SIGNATURE, credit.getProviderPayloadSignature()));
    }

    @Override
    public void reportMemoryStats(String adSlotName, LineItem ad, AdEvent.MemoryState state,
                                  Long usedPss, Long availablePss, long memoryThreshold, Long thresholdPss,
                                  Long totalDeviceMemory, String message) {
        // memoryThreshold is a primitive long and so is always present, while the boxed sizes drop
        // out when null.
        report(newEvent(AdEvent.Type.MemoryStats, adSlotName, ad)
            .put(Json.MEMORY_STATE, state != null ? state.name() : null)
            .put(Json.USED_PSS, usedPss)
            .put(Json.AVAILABLE_PSS, availablePss)
            .put(Json.MEMORY_THRESHOLD, memoryThreshold)
            .put(Json.THRESHOLD_PSS, thresholdPss)
            .put(Json.TOTAL_DEVICE_MEMORY, totalDeviceMemory)
            .put(Json.MESSAGE, message));
    }

    @Override
    public void reportCustomContentEvent(CustomContent content, AdEvent.Type type, String url,
                                         AdEvent.FailedAdCause cause, String message) {
        // lineItemId and impressionId come from the content, since there is no LineItem to fill
        // them in newEvent.
        report(newEvent(type, content.getAdSlotName(), null)
            .put(Json.LINE_ITEM_ID, content.getLineItemID())
            .put(Json.IMPRESSION_ID, content.getImpressionId())
            .put(Json.URL, url)
            .put(Json.CAUSE, cause != null ? cause.name() : null)
            .put(Json.MESSAGE, message));
    }

    @Override
    public void pause() {
        // Only stops new sends; a call already in flight still completes, and its rows are deleted
        // on success.
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
        // Flushes what piled up while paused.
        getHandler().post(mSendRunnable);
    }

    /**
     * The event's name is its type with a lower-case first letter, e.g. "creditProcessed". A null
     * value leaves its key out.
     */
    private static JSONObjectBuilder newEvent(AdEvent.Type type, String adSlotName, LineItem ad) {
        String name = type.name();
        // The type name with a lower-case first letter: Impression becomes "impression",
        // FailedLoad becomes "failedLoad".
        JSONObjectBuilder event = new JSONObjectBuilder()
            .put(Json.TYPE, Character.toLowerCase(name.charAt(0)) + name.substring(1))
            .put(Json.TIMESTAMP, System.currentTimeMillis())
            .put(Json.AD_SLOT_NAME, adSlotName);
        if (ad != null) {
            // With a line item, its slot name overwrites the adSlotName argument, so a caller that
            // passes both gets the line item's one.
            event.put(Json.AD_SLOT_NAME, ad.getAdSlotName())
                .put(Json.AD_SLOT_TYPE, ad.getAdSlotType() != null ? ad.getAdSlotType().name() : null)
                .put(Json.LINE_ITEM_ID, ad.getLineItemId())
                .put(Json.CREATIVE_ID, ad.getCreativeId())
                .put(Json.IMPRESSION_ID, ad.getImpressionId())
                .put(Json.REQUEST_ID, ad.getRequestId());
        }
        return event;
    }

    private void report(JSONObjectBuilder eventBuilder) {
        // The JSON is fixed here on the caller's thread; the timestamp was taken in newEvent at
        // report time, not when the row is stored.
        final JSONObject event = eventBuilder.getJSONObject();
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Reporting " + event);
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Stored before sending, so the event survives a paused or failed send and goes
                // with a later batch.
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
        // Paused or a batch in flight: the row stays stored and goes with the batch sent from
        // onEventsSent or from resume.
        if (mPaused || mSending) {
            return;
        }

        // The map's keys are row ids, kept in ids below so that exactly the sent rows are deleted
        // later.
        Map<Long, JSONObject> pending = mLocalStorage.getPendingEvents(MAX_EVENTS_PER_CALL);
        if (pending.isEmpty()) {
            return;
        }

        // Set before the call so that a report arriving before the answer only stores its row.
        mSending = true;
        final List<Long> ids = new ArrayList<>(pending.keySet());
        // The completion block runs on the remote service's thread, so it is posted back to the
        // handler thread, where mSending and the storage are used.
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
        // Cleared on both outcomes so that the next report or resume can send again.
        mSending = false;
        if (result.isSuccessful()) {
            mLocalStorage.deleteEvents(ids);
            // Goes on to the next batch of up to 50 rows, until getPendingEvents returns none.
            sendPendingEvents();
        } else {
            AdLog.e(LOG_TAG, "The ad engine did not take " + ids.size() + " events, kept for a later try: "
                + result.getErrorMessage());
        }
    }
}
