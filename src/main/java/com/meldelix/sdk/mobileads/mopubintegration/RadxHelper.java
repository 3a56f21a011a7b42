/*
 * Bridges MoPub ad adapters to an optional Radx bidding component reached only through reflection,
 * and reports each bid fetch to MeldelixAdsTracker. isRadxEnabled loads the Radx fetcher class and
 * caches it in a static field that fetchRadxBids later depends on, so it must run first.
 * fetchRadxBids finds the ad unit's config id, records a start time, checks the ad type, then
 * builds a client context and a dynamic-proxy callback and calls fetchDemand. When the proxy
 * receives onComplete, the handler asks the adapter to load the ad and reports success or failure
 * with the duration and the adapter's keyword values.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mopub.common.util.Reflection;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeObjectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

public class RadxHelper {
    private static final String LOG_TAG = "RadxHelper";
    private static final String RADX_FETCHER_FOR_MOPUB_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPub";
    private static final String RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME = "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPubCallback";
    private static final String RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME = "fetchDemand";
    private static final String RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME = "isEnabled";
    private static final String RADX_CLIENT_CONTEXT_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxClientContext";
    private static final String RADX_CONFIG_DATA_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxConfigData";
    private static final String RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME = "getRadxConfigId";
    /**
     * onComplete arguments are read by position at indexes 0 to 5, so a call with any other
     * argument count is reported as a failure instead.
     */
    private static final int NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE = 6;
    /**
     * Width or height used when the callback argument cannot be read as an int.
     */
    private static final int NOT_DEFINED = -1;

    /**
     * Set by invokeIsRadxEnabled on every call. It is null before isRadxEnabled has run or when
     * the class cannot be loaded, and fetchRadxBidsHelper then gives up.
     */
    private static Class radxFetcherForMoPubClass;
    /**
     * Shared by all fetches and overwritten by each new one; reading it later gives the most
     * recent fetch's start.
     */
    private static long bidFetchingStartTime;

    /**
     * Keys looked up in the adapter's keyword map when building tracking events.
     */
    protected static final String KW_AD_FORMAT_SIZE_KEY = "hb_size";
    protected static final String KW_BIDDER_NAME_KEY = "hb_bidder";
    protected static final String KW_BID_PRICE_KEY = "price";
    protected static final String KW_ZADE_IMPRESSION_ID_KEY = "z_impression_id";

    /**
     * True only when the fetcher class loads and its static isEnabled result reads as true. A
     * missing class yields null, which falls back to false, and any reflection exception is logged
     * and also gives false.
     */
    public static boolean isRadxEnabled() {
        try {
            return ZadeObjectUtils.getBoolean(invokeIsRadxEnabled(),false);

        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to perform reflection on " + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + "::" + RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME, e);
            return false;
        }
    }

    /**
     * Calls the static getRadxConfigId(String) with a null receiver. Returns null when the class
     * cannot be loaded or the method is absent; callers treat an empty result the same way.
     */
    public static String getRadxConfigId(@NonNull final String vic) {
        Class radxConfigDataClass = ReflectionClass.load(RADX_CONFIG_DATA_CLASS_NAME);
        if (radxConfigDataClass == null) {
            return null;
        }

        ReflectionMethod method;
        try {
            method = new ReflectionMethod(radxConfigDataClass, RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, String.class);
        } catch (NoSuchMethodException e) {
            AdLog.e(LOG_TAG, "Failed to perform reflection on " + RADX_CONFIG_DATA_CLASS_NAME + "::" + RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, e);
            return null;
        }

        return method.invokeString(null, null, vic);
    }

    /**
     * True only means fetchDemand was invoked without throwing, because the bid result arrives
     * later through the callback. A missing config id returns before any tracking. The start event
     * is sent before the ad-type check, so an unsupported type still produces a started and a
     * failed event.
     */
    public static boolean fetchRadxBids(@NonNull final Context context, @NonNull final BaseMoPubCreativeAdapter adapter) {
        String radxConfigId = getRadxConfigId(adapter.getVic());
        if (TextUtils.isEmpty(radxConfigId)) {
            AdLog.d(LOG_TAG, "Not a Radx ad unit.");
            return false;
        }

        // Each fetch's callback handler keeps the start time it was created with, so a second
        // fetch started before the first completes doesn't shorten the first one's duration.
        bidFetchingStartTime = System.currentTimeMillis();

        // Read before the start event so that event carries the impression id.
        String zadeImpressionId = getZadeImpressionId(adapter);

        // track a bid load for this TAG
        MeldelixAdsTracker.trackRadxLoadBidStarted(radxConfigId, zadeImpressionId);

        if (!isSupportedAdType(adapter.getAdObject())) {
            makeFailedTrackCall(adapter, radxConfigId, "Failed to fetch bids for unsupported ad type.", null);
            return false;
        }

        return fetchRadxBidsHelper(context, adapter, radxConfigId, zadeImpressionId);
    }

    /**
     * Reassigns the cached class on each call, so a later load that returns null clears it.
     */
    private static Object invokeIsRadxEnabled() throws Exception {
        radxFetcherForMoPubClass = ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CLASS_NAME);
        if (radxFetcherForMoPubClass == null) {
            AdLog.i(LOG_TAG, "Failed to load Radx class:" + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + ".");
            return null;
        }

       // A null instance together with setStatic makes this a static, no-argument call of
       // isEnabled on the loaded class.
       return new Reflection.MethodBuilder(null, RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME)
                .setStatic(radxFetcherForMoPubClass)
                .setAccessible()
                .execute();
    }

    private static boolean fetchRadxBidsHelper(@NonNull final Context context,
                                               @NonNull final BaseMoPubCreativeAdapter adapter,
                                               String radxConfigId,
                                               String zadeImpressionId) {
        // This path returns false without a failed tracking event, unlike the later failures in
        // this method.
        if (radxFetcherForMoPubClass == null) {
            AdLog.e(LOG_TAG, "radxFetcherForMoPubClass is null, failed to perform Radx fetch demand.");
            return false;
        }

        Class radxFetcherForMoPubCallbackClass = ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME);
        if (radxFetcherForMoPubCallbackClass == null) {
            makeFailedTrackCall(adapter, radxConfigId, "Failed to load Radx class:" + RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME + ".", null);
            return false;
        }

        try {
            // May be null when no API token is available, and it is still passed to fetchDemand.
            Object radxClientContext = createRadxClientContext(context, zadeImpressionId);

            // The proxy implements the callback interface in that interface's own class loader,
            // and every call on it is routed to the handler below.
            Object fetcherCallback = Proxy.newProxyInstance(radxFetcherForMoPubCallbackClass.getClassLoader(),
                    new Class[]{radxFetcherForMoPubCallbackClass},
                    new RadxFetcherForMoPubCallbackInvocationHandler(adapter));

            // Call Radx fetchDemand
            Constructor radxFetcherForMoPubConstructor = radxFetcherForMoPubClass.getConstructor(Context.class, String.class);
            Object radxFetcherForMoPubObject = radxFetcherForMoPubConstructor.newInstance(context, adapter.getVic());

            Method fetchDemandMethod = radxFetcherForMoPubClass.getMethod(
                    RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME,
                    Object.class,
                    Object.class,
                    radxFetcherForMoPubCallbackClass);
            fetchDemandMethod.invoke(radxFetcherForMoPubObject, adapter.getAdObject(), radxClientContext, fetcherCallback);
            return true;

        } catch (Exception e) {
            makeFailedTrackCall(adapter, radxConfigId, "Failed to perform Radx fetch demand.", e);
            return false;
        }
    }

    /**
     * Accepts banner views, interstitials and maps. A null object fails every instanceof check, so
     * it counts as unsupported.
     */
    private static boolean isSupportedAdType(@NonNull final Object adObject) {
        return adObject instanceof MoPubView
                || adObject instanceof MoPubInterstitial
                || adObject instanceof Map;
    }

    private static void makeFailedTrackCall(@NonNull final BaseMoPubCreativeAdapter adapter,
                                            String radxConfigId,
                                            @NonNull final String message,
                                            Exception exception) {
        AdLog.e(LOG_TAG, message, exception);

        // Failures detected here carry the fetch's config id but no prebid impression id. They
        // happen on the fetch's own call, right after its start time was set.
        makeTrackCall(adapter, false, radxConfigId, message, null, bidFetchingStartTime);
    }

    /**
     * The adapter picks the keyword map according to success. With a null map, the size,
     * impression id, bidder and price are null, and the price is reported as 0.0000.
     * trackRadxLoadBid is sent for every outcome, before the success or failure event.
     */
    private static void makeTrackCall(@NonNull final BaseMoPubCreativeAdapter adapter,
                                      boolean success,
                                      String radxConfigId,
                                      String failureCause,
                                      String prebidImpressionId,
                                      long fetchStartTime) {

        // The duration runs from the fetch's start. On the unsupported-ad-type failure path this
        // is only the few milliseconds since the start was set.
        long bidFetchDuration = System.currentTimeMillis() - fetchStartTime;

        Map<String, String> map = adapter.getKeywordsMap(success);

        String adFormatSize = (map != null) ? map.get(KW_AD_FORMAT_SIZE_KEY) : null;
        String zadeImpressionId = (map != null) ? map.get(KW_ZADE_IMPRESSION_ID_KEY) : null;

        MeldelixAdsTracker.trackRadxLoadBid(radxConfigId, adFormatSize, zadeImpressionId, prebidImpressionId);
        if (success) {
            String bidderName = (map != null) ? map.get(KW_BIDDER_NAME_KEY) : null;

            String bidPrice = (map != null) ? map.get(KW_BID_PRICE_KEY) : null;
            bidPrice = getILRDWinningBidPrice(bidPrice);

            // track successfully loaded bid for this TAG
            MeldelixAdsTracker.trackRadxLoadedBid(bidPrice, adFormatSize, zadeImpressionId, prebidImpressionId, bidFetchDuration, bidderName);
        } else {
            // track failed loaded bid for this TAG
            MeldelixAdsTracker.trackRadxFailedLoadBid(radxConfigId, adFormatSize, zadeImpressionId, prebidImpressionId, bidFetchDuration, failureCause);
        }
    }

    /**
     * Example: "2500" parses to 2500.0, becomes 2.5, and is returned as "2.5000". A null or empty
     * price returns "0.0000", and text that Float.parseFloat cannot parse throws
     * NumberFormatException out of this method.
     */
    protected static String getILRDWinningBidPrice(String bidPrice) {
        float price = 0.0f;
        if (bidPrice != null && !bidPrice.isEmpty()) {
            price = Float.parseFloat(bidPrice);
            // the reported price is scaled down by 1000
            price /= 1000.0f;
        }

        // Formatted in Locale.US, so the decimal separator is a dot whatever the device locale.
        return String.format(Locale.US, "%.04f", price);
    }

    /**
     * Returns null when the keyword string is null or empty, when conversion gives no map, or when
     * the impression-id key is absent.
     */
    private static String getZadeImpressionId(@NonNull final BaseMoPubCreativeAdapter adapter) {
        String keywords = adapter.getKeywords();
        String zadeImpressionId = null;

        if (keywords != null && !keywords.isEmpty()) {
            Map<String, String> keywordsMap = MoPubUtils.convertMoPubKeywordsToMap(keywords);
            zadeImpressionId = (keywordsMap != null)
                    ? keywordsMap.get(KW_ZADE_IMPRESSION_ID_KEY)
                    : null;
        }

        return zadeImpressionId;
    }

    /**
     * Returns null without reflection when no API token exists. Otherwise it builds the context
     * from the token's snid, app id and auth token plus the player id and impression id, and
     * reflection exceptions propagate to the caller's catch.
     */
    static Object createRadxClientContext(@NonNull Context context, String zadeImpressionId) throws Exception {
        ApiToken token = ZapAnonymousAuthorization.getApiToken();
        if (token == null) {
            return null;
        }

        String playerId = ZapAnonymousAuthorization.getPlayerId(context);

        Class radxClientContextClass = ReflectionClass.load(RADX_CLIENT_CONTEXT_CLASS_NAME);
        Constructor constructor = radxClientContextClass.getConstructor(
                Integer.class, String.class, String.class, String.class, String.class);
        return constructor.newInstance(token.getSnid(), token.getAppId(), token.getAuthToken(), playerId, zadeImpressionId);
    }

    static class RadxFetcherForMoPubCallbackInvocationHandler implements InvocationHandler {
        private static final int SUCCESS_INDEX = 0;
        private static final int WIDTH_INDEX = 1;
        private static final int HEIGHT_INDEX = 2;
        private static final int RADX_CONFIG_ID_INDEX = 3;
        private static final int FAILURE_CAUSE_INDEX = 4;
        private static final int PREBID_IMPRESSION_ID_INDEX = 5;

        /**
         * Receives loadAdForRadx once the callback reports its result.
         */
        private BaseMoPubCreativeAdapter adapter;
        // The start of the fetch this handler answers, taken when the fetch creates it.
        private final long fetchStartTime = bidFetchingStartTime;

        public RadxFetcherForMoPubCallbackInvocationHandler(@NonNull final BaseMoPubCreativeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            boolean success = false;
            String radxConfigId = null;
            String failureCause = null;
            String prebidImpressionId = null;

            // Argument layout: 0 success, 1 width, 2 height, 3 config id, 4 failure cause, 5
            // prebid impression id. Any other method or argument count leaves success false and
            // the config id null.
            if (method.getName().equals("onComplete") && args.length == NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE) {
                success = ZadeObjectUtils.getBoolean(args[SUCCESS_INDEX],false);
                radxConfigId = ZadeObjectUtils.getString(args[RADX_CONFIG_ID_INDEX],null);
                failureCause = ZadeObjectUtils.getString(args[FAILURE_CAUSE_INDEX],null);
                int width = ZadeObjectUtils.getInt(args[WIDTH_INDEX],NOT_DEFINED);
                int height = ZadeObjectUtils.getInt(args[HEIGHT_INDEX],NOT_DEFINED);
                prebidImpressionId = ZadeObjectUtils.getString(args[PREBID_IMPRESSION_ID_INDEX],null);

                // The adapter is told to load before tracking, with -1 for any dimension that
                // could not be read.
                adapter.loadAdForRadx(width, height, success);
            } else {
                failureCause = "onComplete method not found or args.length != " + NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE;
                AdLog.e(LOG_TAG, failureCause);
            }

            // Reports after either branch, using this handler's own start time rather than the
            // shared field.
            makeTrackCall(adapter, success, radxConfigId, failureCause, prebidImpressionId, fetchStartTime);

            return null;
        }
    }
}
