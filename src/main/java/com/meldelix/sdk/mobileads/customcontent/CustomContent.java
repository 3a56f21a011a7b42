/*
 * Parses a custom content item once at construction and keeps the activity, delegate and report
 * service for later calls. Each track method reports one AdEvent type with this object as its
 * subject; trackAndHandleClicked adds opening the url and a delegate callback. Missing JSON fields
 * do not throw: they fall back to 0, null or an empty payload.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * One custom content item of the ad engine's answer for a slot: its line item, impression and
 * JSON payload. Its track calls go to the report service; the delegate hears how a click was
 * handled.
 */
public class CustomContent {

    private static final String LOG_TAG = CustomContent.class.getSimpleName();

    interface Json {
        String LINE_ITEM_ID = "lineItemId";
        String AD_SLOT_NAME = "adSlotName";
        String IMPRESSION_ID = "impressionId";
        String PAYLOAD = "payload";
    }

    private final Activity mActivity;
    private final CustomContentDelegate mDelegate;
    private final AdReportService mReportService;
    private final Long mLineItemId;
    private final String mAdSlotName;
    private final String mImpressionId;
    private final JSONObject mJsonPayload;

    /**
     * @param item {"lineItemId", "adSlotName", "impressionId", "payload": {...}}
     */
    public CustomContent(Activity activity, JSONObject item, CustomContentDelegate delegate,
                         AdReportService reportService) {
        mActivity = activity;
        mDelegate = delegate;
        mReportService = reportService;
        // optLong gives 0 when the key is missing or not numeric, and the value is then boxed, so
        // getLineItemID never returns null.
        mLineItemId = item.optLong(Json.LINE_ITEM_ID);
        // The null fallback keeps a missing key as null rather than an empty string.
        mAdSlotName = item.optString(Json.AD_SLOT_NAME, null);
        mImpressionId = item.optString(Json.IMPRESSION_ID, null);
        JSONObject payload = item.optJSONObject(Json.PAYLOAD);
        // Always non-null, so readers of getJsonPayload need no null check; a missing or
        // non-object payload becomes {}.
        mJsonPayload = payload != null ? payload : new JSONObject();
    }

    public Long getLineItemID() {
        return mLineItemId;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public void trackDisplayed() {
        mReportService.reportCustomContentEvent(this, AdEvent.Type.CustomContentDisplayed, null, null, null);
    }

    public void trackClicked(String url) {
        mReportService.reportCustomContentEvent(this, AdEvent.Type.CustomContentClicked, url, null, null);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause cause, String message) {
        mReportService.reportCustomContentEvent(this, AdEvent.Type.CustomContentFailedToDisplay, null,
            cause, message);
    }

    /**
     * Tracks the click, then opens the url with an ACTION_VIEW intent when an activity can handle
     * it and tells the delegate whether it could.
     */
    public void trackAndHandleClicked(String url) {
        // The click is reported before any attempt to open the url, so it is counted even when
        // opening fails.
        trackClicked(url);

        String reason = null;
        if (TextUtils.isEmpty(url)) {
            reason = "The url is empty";
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // resolveActivity with flags 0 looks for a handler first, so startActivity only runs
            // once one was found.
            if (mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                mActivity.startActivity(intent);
            } else {
                reason = "No activity can open the url";
            }
        }

        // reason doubles as the failure flag: null means the activity was started.
        if (reason != null) {
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, reason + ": " + url);
            }
            // The boxed line item id is unboxed into the delegate's long parameter.
            mDelegate.onFailedHandleClick(mAdSlotName, mLineItemId, url, reason);
        } else {
            mDelegate.onHandledClick(mAdSlotName, mLineItemId, url);
        }
    }
}
