/*
 * Serves as the base for creative adapters, carrying one line item and one chosen piece of its
 * content through sizing, reporting, click and close handling. When no content is passed in, the
 * constructor picks the first CONTENT or THIRDPARTY entry from the line item. Reporting getters
 * derive network type, ad format and per-impression revenue from the line item's slot type and
 * CPM. createCustomData packs configuration and line-item identifiers into Base64 JSON. destroyAd
 * clears the delegate, so delegate callbacks are skipped after it runs.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for creative adapters. It holds the line item, delegate, report service, chosen
 * content and configuration, and supplies no-op or fixed defaults for optional callbacks. Getters
 * that guard mAd or mAdConfiguration against null fall back to "" or 0.
 */
public abstract class BaseCreativeAdapter implements CreativeAdapter {

    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    public static final String EMPTY_STRING = "";

    /**
     * These keys name the fields of the JSON object that createCustomData and addCreativeId build.
     */
    public static final String APP_ID = "appId";
    public static final String CLIENT_ID = "clientId";
    public static final String SN_ID = "snid";
    public static final String ZID = "zid";
    public static final String AD_SLOT_NAME = "adSlotName";
    public static final String LINE_ITEM_ID = "lineItemId";
    public static final String CREATIVE_ID = "creativeId";
    public static final String IMPRESSION_ID = "impressionId";
    public static final String SURFACE_NAME = "surfaceName";
    public static final String PLAYER_ID = "playerId";
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String SN_ID_DIVIDER = ":";

    public static final String BAN_ADSLOT_REPORTING = ":BAN";
    public static final String I12_ADSLOT_REPORTING = ":I12";
    public static final String RWD_ADSLOT_REPORTING = ":RWD";

    /**
     * getNetworkType picks one of these by slot type, and falls back to the plain value for
     * Preroll.
     */
    private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";
    private static final String AD_NETWORK_TYPE_MELDELIX_BANNER = "MeldelixBanner";
    private static final String AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL = "MeldelixInterstitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_PRESTITIAL = "MeldelixPrestitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_REWARDED = "MeldelixRewarded";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PUBLISHER_DEFINED = "publisher_defined";

    interface ProviderRequestResult {
        String SUCCESS = "success";
        String COMMUNICATION_ERROR = "communication_error";
        String INVALID_RESPONSE = "invalid_response";
        String UNAVAILABLE_INVENTORY = "unavailable_inventory";
    }

    /**
     * The report service is used without a null check in doClick, so any adapter that handles
     * clicks needs one.
     */
    protected final AdReportService mReportService;
    /**
     * This can be null when the line item has no CONTENT or THIRDPARTY entry; validateAd reports
     * that case, while getWidth, getHeight and getVic read it without a check.
     */
    protected final AdContent mContent;
    protected final AdConfiguration mAdConfiguration;
    protected AdContainer mContainer;
    protected CreativeAdapterDelegate mDelegate;
    /**
     * The getters that feed createCustomData guard against null and return "" or 0, but
     * getAdGroupId, getAdSlotType, getAdUnitFormat, getNetworkType, getRevenue and doClick
     * dereference it directly.
     */
    protected LineItem mAd;

    /**
     * Passing null content makes the full constructor select content from the line item.
     */
    protected BaseCreativeAdapter(final LineItem ad,
                           final CreativeAdapterDelegate delegate,
                           final AdReportService reportService) {
        this(ad, delegate, reportService, null);
    }

    protected BaseCreativeAdapter(final LineItem ad,
                           final CreativeAdapterDelegate delegate,
                           final AdReportService reportService,
                           final AdContent adContent) {
        this(ad, delegate, reportService, adContent, null);
    }

    /**
     * mAd must be assigned before selectAdContent runs because that method iterates
     * mAd.getAdContents(); reordering these lines would dereference a null field.
     */
    protected BaseCreativeAdapter(final LineItem ad,
                           final CreativeAdapterDelegate delegate,
                           final AdReportService reportService,
                           final AdContent adContent,
                           final AdConfiguration adConfiguration) {
        mDelegate = delegate;
        mAd = ad;
        if (adContent == null) {
            mContent = selectAdContent();
        } else {
            mContent = adContent;
        }

        mReportService = reportService;
        mAdConfiguration = adConfiguration;
    }

    /**
     * This hook is a no-op here and runs last, after surfaceName, so a subclass can append extra
     * fields; any exception it throws is caught by createCustomData.
     */
    protected void addAdUnitId(JSONObject customDataForReward) throws Exception {
    }

    protected void addCreativeId(JSONObject customDataForReward) throws Exception {
        // A missing line item writes creativeId 0 rather than omitting the key.
        customDataForReward.put(CREATIVE_ID, mAd == null ? 0 : mAd.getCreativeId());
    }

    /**
     * The result is null if anything throws while the JSON is built, including subclass hooks; the
     * failure is logged with the content's vic. Each string field is passed through
     * sanitizeString, so nulls become "" instead of JSON null.
     */
    protected String createCustomData(String componentName) {
        String encodedCustomData = null;

        try {
            JSONObject customDataForReward = new JSONObject();

            customDataForReward.put(APP_ID, getAppId());
            customDataForReward.put(CLIENT_ID, getClientId());
            customDataForReward.put(SN_ID, getSnid());
            customDataForReward.put(ZID, getZid());
            customDataForReward.put(AD_SLOT_NAME, getAdSlotName());
            customDataForReward.put(LINE_ITEM_ID, getLineItemId());

            addCreativeId(customDataForReward);

            customDataForReward.put(IMPRESSION_ID, getImpressionId());
            customDataForReward.put(SURFACE_NAME, sanitizeString(componentName));

            addAdUnitId(customDataForReward);

            // NO_WRAP keeps the encoded text on one line; the JSON is encoded as UTF-8 first, so
            // non-ASCII slot or surface names survive.
            encodedCustomData = Base64.encodeToString(customDataForReward
                    .toString()
                    .getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to build custom data for Rewarded Ads " + getVic(), e);
        }

        return encodedCustomData;
    }

    @Override
    public void destroyAd() {
        // Clearing the delegate turns doClick, onCloseAllowedChanged and requestClose into calls
        // that no longer reach a delegate.
        mDelegate = null;
    }

    /**
     * The URL is opened and the click is forwarded to the delegate only when the URL is non-empty
     * and a delegate exists. The click is still reported with whatever URL there is, even an empty
     * or null one.
     */
    protected void doClick() {
        final String url = mAd.getRedirectURL();

        if (!TextUtils.isEmpty(url) && mDelegate != null) {
            mDelegate.openURL(url);
            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(mAd, url);
    }

    @Override
    public String getAdGroupId() {
        // The numeric line-item id is rendered in decimal, for example 1234 becomes "1234".
        return Long.toString(mAd.getLineItemId());
    }

    @Override
    public String getAdGroupName() {
        return mAd.getAdSlotName();
    }

    public String getAdSlotName() {
        return mAd == null ? EMPTY_STRING : sanitizeString(mAd.getAdSlotName());
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mAd.getAdSlotType();
    }

    @Override
    public String getAdUnitFormat() {
        // Banner and Preroll leave the format null, and Interstitial and Prestitial share one
        // label.
        String adUnitFormat = null;

        switch (mAd.getAdSlotType()) {
            case Banner:
                break;
            case Interstitial:
            case Prestitial:
                adUnitFormat = "Interstitial";
                break;
            case Preroll:
                break;
            case Rewarded:
                adUnitFormat = "Rewarded Video";
                break;
        }

        return adUnitFormat;
    }

    public String getAppId() {
        return mAdConfiguration == null ? EMPTY_STRING : sanitizeString(mAdConfiguration.getAppId());
    }

    @Override
    public Long getBannerAdSize() {
        return null;
    }

    @Override
    public int getClientId() {
        return mAdConfiguration == null ? 0 : mAdConfiguration.getClientId();
    }

    @Override
    public View getContent() {
        return null; // not implemented by default because not all subclasses may implement
    }

    @Override
    public String getCountry() {
        // The value comes from the device's default locale, not from the ad, and can be empty when
        // that locale has no country.
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getCreativeId() {
        // The creative id is reported as a string, or as null when it is not positive, because
        // this delegates to getNetworkRequestID.
        return getNetworkRequestID();
    }

    CreativeAdapterDelegate getDelegate() {
        return mDelegate;
    }

    @Override
    public int getHeight() {
        return mContent.getHeight();
    }

    public String getImpressionId() {
        return mAd == null ? EMPTY_STRING : sanitizeString(mAd.getImpressionId());
    }

    public long getLineItemId() {
        return mAd == null ? 0 : mAd.getLineItemId();
    }

    @Override
    public String getNetworkName() {
        return "Meldelix";
    }

    @Override
    public String getNetworkRequestID() {
        // A creative id of 42 gives "42", while 0 or a negative id gives null.
        return (mAd != null && mAd.getCreativeId() > 0) ? String.valueOf(mAd.getCreativeId()) : null;
    }

    @Override
    public String getNetworkType() {
        String type = AD_NETWORK_TYPE_MELDELIX;

        switch (mAd.getAdSlotType()) {
            case Banner:
                type = AD_NETWORK_TYPE_MELDELIX_BANNER;
                break;
            case Interstitial:
                type = AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL;
                break;
            case Prestitial:
                type = AD_NETWORK_TYPE_MELDELIX_PRESTITIAL;
                break;
            case Preroll:
                break;
            case Rewarded:
                type = AD_NETWORK_TYPE_MELDELIX_REWARDED;
                break;
        }

        return type;
    }

    public String getPlayerId() {
        return mAdConfiguration == null
            ? EMPTY_STRING
            : sanitizeString(mAdConfiguration.getPlayerId());
    }

    @Override
    public String getPrecision() {
        return PUBLISHER_DEFINED;
    }

    public String getRequestId() {
        return mAd.getRequestId();
    }

    /**
     * For example, a CPM of 2.5 gives 0.0025 per impression.
     */
    @Override
    public Double getRevenue() {
        // CPM is per thousand impressions
        return mAd.getCPM() / 1000.0;
    }

    public int getSnid() {
        return mAdConfiguration == null ? 0 : mAdConfiguration.getSnid();
    }

    public String getVic() {
        return mContent.getVic();
    }

    @Override
    public int getWidth() {
        return mContent.getWidth();
    }

    public String getZid() {
        return mAdConfiguration == null ? EMPTY_STRING : sanitizeString(mAdConfiguration.getZid());
    }

    /**
     * determines if the ad should expand beyond the space designated by getWidth() and getHeight()
     *
     * @return boolean
     */
    @Override
    public boolean isAdTranslucent() {
        return false; // not overriding behavior by default
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    /**
     * determines if the ad should be saved and reused
     *
     * @return boolean
     */
    @Override
    public boolean isSafeToReuse() {
        return false; // not overriding behavior by default
    }

    /**
     * determines if renderer is safe to rotate
     *
     * @return boolean
     */
    @Override
    public boolean isSafeToRotate() {
        return true; // not overriding behavior by default
    }

    @Override
    public void onCallerActivityPause() {
        // not implemented by default because it's not required to be overriden by all subclasses
    }

    @Override
    public void onCallerActivityResume() {
        // not implemented by default because it's not required to be overriden by all subclasses
    }

    @Override
    public void onCloseAllowedChanged() {
        // The delegate's isCloseAllowed decides between showing and hiding the button. Nothing
        // happens until both a container and a delegate are present.
        if (mContainer != null && mDelegate != null) {
            if (mDelegate.isCloseAllowed()) {
                mContainer.showCloseButton();
            } else {
                mContainer.hideCloseButton();
            }
        }
    }

    @Override
    public void onReusedAd(final LineItem ad) {
        // not implemented by default because it's not required to be overriden by all subclasses
    }

    @Override
    public void requestClose() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    /**
     * This maps null to "" so that string fields in the custom data and the getters never carry
     * null.
     */
    protected String sanitizeString(final String value) {
        return value == null ? EMPTY_STRING : value;
    }

    @Override
    public void showDirectAd(String surfaceName) {
        // not implemented by default because it's not required to be overriden by all subclasses
    }

    @Override
    public void showToast(final String message, final int duration) {
        // not implemented by default because it's not required to be overriden by all subclasses
    }

    @Override
    public AdValidation validateAd() {
        // An error message is set only when no content was chosen; otherwise the default
        // AdValidation is returned unchanged.
        final AdValidation results = new AdValidation();
        if (mContent == null) {
            results.errorMessage = "ad response had no content";
        }
        return results;
    }

    protected AdContent selectAdContent() {
        // Entries are checked in list order and the first match wins. Calling equals on the
        // constant means an entry with a null content class is skipped rather than throwing.
        for (final AdContent creative : mAd.getAdContents()) {
            final AdContent.ContentClass contentClass = creative.getContentClass();

            if (AdContent.ContentClass.CONTENT.equals(contentClass)
                    || AdContent.ContentClass.THIRDPARTY.equals(contentClass)) {
                return creative;
            }
        }

        // A null return leaves mContent null, which validateAd then flags.
        return null;
    }

    /**
     * The dialog is built but not shown. The positive button stops (dismisses) and the negative
     * button resumes. A null map, a missing key or a null value each fall back to the built-in
     * English text for that string.
     */
    protected static AlertDialog getConfirmDismissDialog(Context context, LineItem lineItem, DialogInterface.OnClickListener onStopClickedListener, DialogInterface.OnClickListener onResumeClickedListener) {
        Map<String, String> watchToEarnLocalizationMap = lineItem.getWatchToEarnLocalizationMap();

        // localized texts fall back to defaults when missing or null
        String confirmDismissMessage = watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissMessage") ? watchToEarnLocalizationMap.get("confirmDismissMessage") : null;
        if (confirmDismissMessage == null) {
            confirmDismissMessage = "Are you sure you want to exit? You won't get the reward.";
        }
        String confirmDismissStopButtonText = watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissStopButton") ? watchToEarnLocalizationMap.get("confirmDismissStopButton") : null;
        if (confirmDismissStopButtonText == null) {
            confirmDismissStopButtonText = "Yes";
        }
        String confirmDismissResumeButtonText = watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissResumeButton") ? watchToEarnLocalizationMap.get("confirmDismissResumeButton") : null;
        if (confirmDismissResumeButtonText == null) {
            confirmDismissResumeButtonText = "No";
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(confirmDismissMessage)
            .setPositiveButton(confirmDismissStopButtonText, onStopClickedListener)
            .setNegativeButton(confirmDismissResumeButtonText, onResumeClickedListener);

        return builder.create();
    }
}
