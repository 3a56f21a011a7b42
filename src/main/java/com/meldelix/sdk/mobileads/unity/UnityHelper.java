/*
 * Exposes the ad SDK to a Unity game as static methods. Most calls post their work to the UI
 * thread through waitForRunOnUiThread and block the caller until it finishes. Banner work gives up
 * after 300 ms; other calls wait with no limit. The class keeps shared state that later calls
 * depend on: the helper Activity set by start, the ads delegate, a map of credits by impression
 * id, a map of custom content by line item id, and a list of live loader delegates. Results go
 * back to Unity as string messages, either through the delegates created here or on a small thread
 * pool. start must succeed before the methods that post through sSharedHelper can run.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.AdImpressionDetails;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper extends UnityPlayerActivity implements UnityNativeInterface {
    private static final String TAG = "UnityHelper";
    /**
     * How long, in milliseconds, a banner call waits for its UI-thread task. On timeout the caller
     * gets null, but the task stays queued and may still run later.
     */
    private static final long BANNER_WAIT_TIMEOUT = 300;
    /**
     * A sentinel, not a zero-length wait: waitForRunOnUiThread treats 0 as a call to the untimed
     * get, which waits with no limit.
     */
    private static final long DO_NOT_TIMEOUT = 0;

    /**
     * Only STAGING selects a separate plugin name in setEnvironment. PRODUCTION and any other
     * value share the default branch.
     */
    private static final String STAGING = "staging";
    private static final String PRODUCTION = "production";
    private static final MediatorType DEFAULT_MEDIATOR_TYPE = MediatorType.GAM;

    /**
     * Name of the Unity object that receives messages. It is passed to every delegate created here
     * and is the target in validateCredit.
     */
    private static final String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";

    /**
     * Assigned only inside start. Nearly every other UI-thread call posts through this Activity,
     * so those calls need start to have run with non-null arguments.
     */
    private static UnityHelper sSharedHelper = null;
    /**
     * Keyed by impression id. saveCredit fills it, validateCredit only reads it, and only
     * notifyCreditProcessed removes an entry. The concurrent map lets these calls come from
     * different threads without an external lock.
     */
    private static Map<String, IncentivizedCredit> sCreditMap = new ConcurrentHashMap<String, IncentivizedCredit>();
    /**
     * Five workers run UnitySendMessage off the caller's thread. Several messages can be in flight
     * at once, so this pool does not guarantee their order.
     */
    private static ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
    /**
     * Maps line item id to content. It is created lazily on the first add, read by the track
     * methods and shrunk by destroyCustomContent.
     */
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap = null;
    /**
     * Keeps a strong reference to each loader delegate until destroyCustomContentLoader removes
     * it.
     */
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList = null;
    public static UnityAdsDelegate adsDelegate = null;

    public static void addCustomTargetingParameterToUserContext(UserContext userContext, String key, String value) {
        userContext.addCustomTargetingParameter(key,new AdTargetingValue(value));
    }

    /**
     * Registers each item for later lookup by id and builds one string of entries shaped
     * lineItemId:slotName:base64Payload, joined by "|". For example, items 12/"top" and 34/"side"
     * give "12:top:<b64>|34:side:<b64>". An empty list gives "". A repeated line item id replaces
     * the earlier map entry.
     */
    public static String addToCustomContentHashMapAndReturnMessage(List<CustomContent> customContentsArray) {
        StringBuilder returnMessage = new StringBuilder();
        if (sCustomContentLineItemMap == null) {
            sCustomContentLineItemMap = new Hashtable<>();
        }

        for (CustomContent contentItem : customContentsArray) {
            Long lineItemId = contentItem.getLineItemID();
            // Registration happens before encoding, so later track calls can find the item by its
            // id.
            sCustomContentLineItemMap.put(lineItemId, contentItem);

            // Base64 encode and convert to String.
            JSONObject payload = contentItem.getJsonPayload();
            String payloadString = payload.toString();
            byte[] encodedPayloadBytes = null;
            try {
                // With the DEFAULT flag, Android's Base64 wraps long output and ends it with a
                // line break. The payload text may therefore contain newlines, though never ":" or
                // "|".
                encodedPayloadBytes = android.util.Base64.encode(payloadString.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG, "Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
            }

            // The first entry gets no separator, so the result never starts with "|".
            if (returnMessage.length() == 0) {
                returnMessage.append(contentItem.getLineItemID()+":"+contentItem.getAdSlotName()+":"+ new String(encodedPayloadBytes));
            } else {
                returnMessage.append("|" + contentItem.getLineItemID()+":"+contentItem.getAdSlotName()+":"+ new String(encodedPayloadBytes));
            }
        }
        return returnMessage.toString();

    }

    /**
     * Builds the banner on the UI thread and waits at most BANNER_WAIT_TIMEOUT. A timeout returns
     * null even though the banner may still be created afterwards. The context must be an
     * Activity. The banner is not placed on screen here; setFrame does that.
     */
    public static BannerView createBannerView(final Context context, final String slotName, final int maxAdWidth, final int maxAdHeight) {
        Callable<BannerView> callable = new Callable<BannerView>() {
            @Override
            public BannerView call() {
                BannerView bannerView = MeldelixAdsManager.createBannerView((Activity) context, slotName, maxAdWidth, maxAdHeight);
                bannerView.setDelegate(new UnityBannerAdDelegate(bannerView, MeldelixMobileAdsObject));
                // Starting invisible matters because setupView copies the banner's visibility to
                // its wrapper. The wrapper therefore stays hidden until showBannerAd.
                bannerView.setVisibility(View.INVISIBLE);
                return bannerView;
            }
        };
        // Posts through sSharedHelper, so start must already have run.
        return waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Creates the loader on the UI thread and records it in the shared list so it stays
     * referenced. The returned delegate is meant for loadCustomContent and later
     * destroyCustomContentLoader.
     */
    public static UnityCustomContentDelegate createCustomContentLoader() {
        Callable<UnityCustomContentDelegate> callable = new Callable<UnityCustomContentDelegate>(){

            @Override
            public UnityCustomContentDelegate call() {
                if (customContentDelegateArrayList == null) {
                    customContentDelegateArrayList = new ArrayList<>();
                }

                UnityCustomContentDelegate customContentDelegate = new UnityCustomContentDelegate(MeldelixMobileAdsObject);
                customContentDelegateArrayList.add(customContentDelegate);
                AdLog.d(TAG, "custom content delegate created");

                return customContentDelegate;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * A null slot name returns null without calling the manager. No UI-thread hop is made here,
     * unlike the banner path. The same pattern holds for the prestitial and rewarded creators
     * below.
     */
    public static InterstitialAd createInterstitialAd(final Context context, String slotName) {
        InterstitialAd interstitialAd = null;
        if (slotName != null) {
            interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity) context, slotName);
            interstitialAd.setDelegate(new UnityInterstitialAdDelegate(interstitialAd, MeldelixMobileAdsObject));
        }
        return interstitialAd;
    }

    public static PrestitialAd createPrestitialAd(final Context context, String slotName) {
        PrestitialAd prestitialAd = null;
        if (slotName != null) {
            prestitialAd = MeldelixAdsManager.createPrestitialAd((Activity) context, slotName);
            prestitialAd.setDelegate(new UnityPrestitialAdDelegate(prestitialAd, MeldelixMobileAdsObject));
        }
        return prestitialAd;
    }

    public static RewardedAd createRewardedAd(final Context context, String slotName) {
        RewardedAd rewardedAd = null;
        if (slotName != null) {
            rewardedAd = MeldelixAdsManager.createRewardedAd((Activity) context, slotName);
            rewardedAd.setDelegate(new UnityRewardedAdDelegate(rewardedAd, MeldelixMobileAdsObject));
        }
        return rewardedAd;
    }

    /**
     * On the UI thread, destroys the banner, then empties its RelativeLayout wrapper and detaches
     * it from its parent so no empty layout is left in the content view. A null banner does
     * nothing.
     */
    public static void destroyBannerAd(final BannerView bannerView) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (bannerView != null) {
                    bannerView.destroy();
                    RelativeLayout bannerParent = getBannerParent(bannerView);
                    if (bannerParent != null) {
                        bannerParent.removeAllViews();
                        ViewParent parent = bannerParent.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(bannerParent);
                        }
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * The id is parsed as a long inside the task. A non-numeric id or a map never created fails
     * there and is only logged by waitForRunOnUiThread.
     */
    public static void destroyCustomContent(String customContentLineItemId) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                sCustomContentLineItemMap.remove(Long.parseLong(customContentLineItemId));
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Removing the delegate drops this class's reference to it. A null delegate or a list that was
     * never created leaves everything as is.
     */
    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (customContentDelegate != null) {
                        if (customContentDelegateArrayList != null) {
                            customContentDelegateArrayList.remove(customContentDelegate);
                        }
                        AdLog.d(TAG, "Custom Content delegate was removed from delegate arraylist, should be GC'd");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void destroyInterstitialAd(InterstitialAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    public static void destroyPrestitialAd(PrestitialAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    public static void destroyRewardedAd(RewardedAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    public static void didNotOfferAd(RewardedAd ad) {
        if (ad != null) {
            ad.didNotOfferAd();
        }
    }

    /**
     * The one-argument overloads here and below pass a null url slug to their two-argument forms,
     * and each ignores a null ad.
     */
    public static void didPrompt(RewardedAd ad) {
        didPrompt(ad, null);
    }

    public static void didPrompt(RewardedAd ad, String urlSlug) {
        if (ad != null) {
            ad.didPrompt(urlSlug);
        }
    }

    public static void didPromptAccept(RewardedAd ad) {
        didPromptAccept(ad, null);
    }

    public static void didPromptAccept(RewardedAd ad, String urlSlug) {
        if (ad != null) {
            ad.didPromptAccept(urlSlug);
        }
    }

    public static void didSurface(RewardedAd ad) {
        didSurface(ad, null);
    }

    public static void didSurface(RewardedAd ad, String urlSlug) {
        if (ad != null) {
            ad.didSurface(urlSlug);
        }
    }

    public static void didSurfaceClick(RewardedAd ad) {
        didSurfaceClick(ad, null);
    }

    public static void didSurfaceClick(RewardedAd ad, String urlSlug) {
        if (ad != null) {
            ad.didSurfaceClick(urlSlug);
        }
    }

    public static void enableLog(boolean enabled) {
        AdLog.setEnabled(enabled);
    }

    public static void enableMemoryLog(boolean enabled) {
        AdLog.setMemoryLogEnabled(enabled);
    }

    public static void enableMemoryThreshold(boolean enabled) {
        MeldelixAdsManager.setMemoryThresholdEnabled(enabled);
    }

    public static String getAnonymousZid() {
        return ZapAnonymousAuthorization.getAnonymousZid();
    }

    /**
     * Returns the wrapper only when the banner's direct parent is a RelativeLayout, which is what
     * setupView creates. Callers read null as "not placed yet".
     */
    private static RelativeLayout getBannerParent(BannerView bannerView) {
        RelativeLayout parent = null;
        ViewParent bannerParent = bannerView.getParent();
        if (bannerParent != null && bannerParent instanceof RelativeLayout) {
            parent = (RelativeLayout) bannerParent;
        }
        return parent;
    }

    /**
     * Gives "" instead of null when nothing is recorded, so the caller always gets a string. The
     * full-screen variant below does the same.
     */
    public static String getLastBannerImpressionDetails(Context context) {
        AdImpressionDetails impressionDetails = MeldelixAdsManager.getLastBannerImpressionDetails(context);
        return impressionDetails == null ? "" : impressionDetails.toString();
    }

    public static String getLastFullScreenImpressionDetails(Context context) {
        AdImpressionDetails impressionDetails = MeldelixAdsManager.getLastFullScreenImpressionDetails(context);
        return impressionDetails == null ? "" : impressionDetails.toString();
    }

    /**
     * Null when the ad is null. Otherwise the value comes from the ad object.
     */
    public static String getOfferImageURL(InterstitialAd interstitialAd) {
        String offerImageURL = null;
        if (interstitialAd != null) {
            offerImageURL = interstitialAd.offerImageUrl();
        }
        return offerImageURL;
    }

    public static String getOfferImageURL(RewardedAd rewardedAd) {
        String offerImageURL = null;
        if (rewardedAd != null) {
            offerImageURL = rewardedAd.offerImageUrl();
        }
        return offerImageURL;
    }

    public static String getPlayerId(Context context) {
        return ZapAnonymousAuthorization.getPlayerId(context);
    }

    /**
     * Get the helper shared Activity
     */
    public static Activity getSharedHelper() {
        return sSharedHelper;
    }

    /**
     * Tells the banner it was hidden, then sets its wrapper to GONE so it takes no layout space.
     * The banner's own visibility flag is untouched; showBannerAd resets both.
     */
    public static void hide(final BannerView bannerView) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (bannerView != null) {
                    bannerView.onViewHidden();
                    RelativeLayout bannerParent = getBannerParent(bannerView);
                    if (bannerParent != null) {
                        bannerParent.setVisibility(View.GONE);
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * False for a null ad. Otherwise the ad decides availability.
     */
    public static boolean isAvailable(RewardedAd rewardedAd) {
        boolean isAvailable = false;
        if (rewardedAd != null) {
            isAvailable = rewardedAd.isAvailable();
        }
        return isAvailable;
    }

    /**
     * True only for a non-null ad that reports it is loaded.
     */
    public static boolean isInterstitialAdAvailable(InterstitialAd ad) {
        return (ad != null && ad.isLoaded());
    }

    public static boolean isPaused() {
        return MeldelixAdsManager.isPaused();
    }

    public static boolean isPrestitialAdAvailable(PrestitialAd ad) {
        return (ad != null && ad.isLoaded());
    }

    public static boolean isStarted() {
        return MeldelixAdsManager.wasStarted();
    }

    /**
     * The context must be an Activity. The delegate normally comes from createCustomContentLoader,
     * which keeps it referenced while content loads.
     */
    public static void loadCustomContent(final Context context, final UnityCustomContentDelegate customContentDelegate, final String adSlotName) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                MeldelixAdsManager.loadCustomContent((Activity) context, customContentDelegate, adSlotName);
                AdLog.d(TAG, "load custom content called");
                return null;
            }

        };
        UnityHelper.waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Reports the stored credit to the manager, then forgets it. Empty or unknown ids are ignored,
     * and a second call for the same id does nothing because the entry is gone.
     */
    public static void notifyCreditProcessed(String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "notifyCreditProcessed(), impressionId is empty");
            return;
        }

        IncentivizedCredit credit = sCreditMap.get(impressionId);
        if (credit != null) {
            MeldelixAdsManager.onProcessedCredit(credit);
            sCreditMap.remove(impressionId);
        }
    }

    /**
     * Runs on the UI thread and waits with no time limit. resume below follows the same pattern.
     */
    public static void pause(final Context context) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                MeldelixAdsManager.pause(context);
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void precacheInterstitialAd(InterstitialAd ad) {
        if (ad != null) {
            ad.precache();
        }
    }

    public static void precachePrestitialAd(PrestitialAd ad) {
        if (ad != null) {
            ad.precache();
        }
    }

    public static void precacheRewardedAd(RewardedAd ad) {
        if (ad != null) {
            ad.precache();
        }
    }

    public static void resume(final Context context) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                MeldelixAdsManager.resume(context);
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Stores the credit for validateCredit and notifyCreditProcessed. An empty or null id is
     * logged and skipped, and a repeated id overwrites the earlier credit.
     */
    public static void saveCredit(String impressionId, IncentivizedCredit credit) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "saveCredit(), impressionId is null");
            return;
        }

        sCreditMap.put(impressionId, credit);
    }

    /**
     * Returns at once. Delivery happens on a pool thread.
     */
    public static void sendMessageInBackground(final String gameObject, final String functionName, final String message) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, functionName, message);
            }
        });
    }

    /**
     * Builds the credit JSON under fixed keys. org.json drops a key whose value is null, so absent
     * credit fields are simply missing from the string.
     */
    public static String serializeUnityCredit(IncentivizedCredit credit) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("impressionId", credit.getImpressionId());
        result.put("slotName", credit.getAdSlotName());
        result.put("surfaceName", credit.getSurfaceName());
        result.put("providerPayloadSignature", credit.getProviderPayloadSignature());
        result.put("providerPayload", credit.getProviderPayload());
        result.put("rewardClaim", credit.getRewardClaim());
        result.put("rewardClaimSignature", credit.getRewardClaimSignature());
        return result.toString();
    }

    /**
     * Failure payload sent as OnValidationFailure, carrying the impression id with the error code
     * and message.
     */
    private static String serializeUnityRewardErrorMsg(String impressionId, String errorCode, String errorMsg) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("impressionId", impressionId);
        result.put("errorCode", errorCode);
        result.put("errorMsg", errorMsg);
        return result.toString();
    }

    /**
     * The reward is nested as its own JSON object next to the impression id.
     */
    private static String serializeUnityRewardMsg(String impressionId, IncentivizedReward reward) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("impressionId", impressionId);
        result.put("reward", reward.toJson());
        return result.toString();
    }

    /**
     * An unrecognised name makes findByStringValue return null, and the current mediator is left
     * as it was.
     */
    public static void setDefaultMediator(String mediatorName) {
        MediatorType type = MediatorType.findByStringValue(mediatorName);
        if (type != null) {
            MeldelixAdsManager.setDefaultMediator(type);
        }
    }

    /**
     * "staging" selects plugin "adEngine-staging", while "production" and every other string
     * select "adEngine". A null argument throws NullPointerException from the string switch.
     */
    public static void setEnvironment(String environment) {
        switch (environment) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    /**
     * A banner already inside a wrapper is only moved and resized; otherwise the first call wraps
     * it and adds it to the activity. For example, x=0, y=100, 320x50 gives a 320x50 box at left 0
     * and top 100.
     */
    public static void setFrame(final Context context, final BannerView bannerView, final int x, final int y, final int width, final int height) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                RelativeLayout bannerParent = getBannerParent(bannerView);
                if (bannerParent != null) {
                    setFrameInternal(bannerView, x, y, width, height);
                } else {
                    setupView(context, bannerView, x, y, width, height);
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Position comes only from the left and top margins; right and bottom are zero. The params
     * type matches setupView, so repeated calls replace the layout the same way.
     */
    private static void setFrameInternal(BannerView bannerView, int x, int y, int width, int height) {
        RelativeLayout bannerViewParent = getBannerParent(bannerView);
        if (bannerViewParent != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.setMargins(x, y, 0, 0);
            bannerViewParent.setLayoutParams(params);
        }
    }

    public static void setMemoryThresholdValue(long threshold) { MeldelixAdsManager.setMemoryThreshold(threshold); }

    public static ZadeAppLoadId.ValidationResult setZadeAppLoadId(long appLoadId) {
        return MeldelixAdsManager.setAppLoadId(appLoadId);
    }

    /**
     * Wraps the banner in a RelativeLayout and adds it to the activity's content at margins x,y
     * with the given size. If a wrapper already exists, it is cleared and detached first, because
     * Android refuses to add a view that already has a parent.
     */
    private static void setupView(Context context, BannerView bannerView, int x, int y, int width, int height) {
        RelativeLayout bannerParent = getBannerParent(bannerView);
        if (bannerParent == null) {
            bannerParent = new RelativeLayout(context);
        } else {
            bannerParent.removeAllViews();
            ViewParent parent = bannerParent.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(bannerParent);
            }
        }

        bannerParent.addView(bannerView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        ((Activity) context).addContentView(bannerParent, params);
        // Copies the banner's visibility, so a banner still INVISIBLE from createBannerView keeps
        // the new wrapper hidden until showBannerAd.
        bannerParent.setVisibility(bannerView.getVisibility());
    }

    /**
     * Acts only once the banner has a wrapper, that is after setFrame; before that it does
     * nothing. It makes both views visible because creation leaves the banner invisible and hide
     * leaves the wrapper GONE.
     */
    public static void showBannerAd(final BannerView bannerView) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (bannerView != null) {
                    RelativeLayout bannerParent = getBannerParent(bannerView);
                    if (bannerParent != null) {
                        bannerParent.setVisibility(View.VISIBLE);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.onViewShown();
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Runs on the UI thread. Whether anything appears is left to the ad's own showIfAvailable.
     */
    public static void showIfAvailable(final PrestitialAd prestitialAd) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (prestitialAd != null) {
                    prestitialAd.showIfAvailable();
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    public static void showInterstitialAd(InterstitialAd interstitialAd) {
        showInterstitialAd(interstitialAd, null);
    }

    /**
     * A null ad skips the UI-thread hop entirely. The inner check repeats the guard inside the
     * task.
     */
    public static void showInterstitialAd(final InterstitialAd interstitialAd, final String surfaceName) {
        if (interstitialAd != null) {
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    if (interstitialAd != null) {
                        interstitialAd.show(surfaceName);
                    }
                    return null;
                }
            };
            waitForRunOnUiThread(sSharedHelper, callable);
        }
    }

    public static void showRewardedAd(RewardedAd rewardedAd, Activity activity) {
        showRewardedAd(rewardedAd, activity, null);
    }

    /**
     * Unlike the interstitial path, this posts to the UI thread even for a null ad, and the check
     * happens inside the task.
     */
    public static void showRewardedAd(final RewardedAd rewardedAd, final Activity activity, final String surfaceName) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (rewardedAd != null) {
                    rewardedAd.show(activity, surfaceName);
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Posts to the given activity, because sSharedHelper is still unset at this point. Nothing
     * happens unless context, provider and appId are all non-null. In that case sSharedHelper
     * stays null and later calls cannot post.
     */
    public static void start(final Activity context, final ZadeContext zadeContext, final AnonymousAuthorizationProvider authorizationProvider, final String appId, final int clientId, final ClientConfigOptions clientConfigOptions, final String unityVersion) {
        waitForRunOnUiThread(context, new Callable<Object>() {
            @Override
            public Object call() {
                if (context != null && authorizationProvider != null && appId != null) {
                    // This instance serves only as the Activity that waitForRunOnUiThread posts
                    // work to.
                    sSharedHelper = new UnityHelper();

                    /*
                    * Set TrackCallback
                    * */
                    MeldelixAdsManager.setTrackCallback(new UnityAdsTrackDelegate(MeldelixMobileAdsObject));


                    // Kept in a static field so startStandInAdLoad can pass the same delegate to
                    // the manager later.
                    adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
                    MeldelixAdsManager.start(context, zadeContext, authorizationProvider, appId, clientId, adsDelegate, clientConfigOptions, unityVersion);
                }

                return null;
            }
        });
    }

    /**
     * Depends on adsDelegate from start. A null activity does nothing.
     */
    public static void startStandInAdLoad(final Activity activity) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                if (activity != null) {
                    MeldelixAdsManager.startStandInAdLoad(activity, adsDelegate);
                }
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Looks the content up by its parsed id and lets it track the click and handle the url. An
     * unknown id is logged, and a parse failure is caught as a task error.
     */
    public static void trackAndHandleClickedCustomContent(String lineItemId, final String url) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                CustomContent contentItem = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (contentItem != null) {
                    contentItem.trackAndHandleClicked(url);
                    AdLog.d(TAG, "custom content tracked and handled");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }

                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Same lookup as above, but only tracks the click with the optional url and does not handle
     * it.
     */
    public static void trackClickedCustomContent(String lineItemId, final String optionalUrl) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                CustomContent contentItem = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (contentItem != null) {
                    contentItem.trackClicked(optionalUrl);
                    AdLog.d(TAG, "custom content track clicked");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Same lookup, reporting a display of the content.
     */
    public static void trackDisplayedCustomContent(String lineItemId) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                CustomContent contentItem = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (contentItem != null) {
                    contentItem.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Same lookup, always reporting the cause DisplayFailed along with the caller's message.
     */
    public static void trackFailedToDisplayCustomContent(String lineItemId, final String errorMessage) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                CustomContent contentItem = sCustomContentLineItemMap.get(Long.parseLong(lineItemId));
                if (contentItem != null) {
                    contentItem.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, errorMessage);
                    AdLog.d(TAG, "custom content track failed to display called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Asks the manager to complete the saved credit. The credit is null if it was never saved or
     * was already processed. Results reach Unity as OnValidationSuccess or OnValidationFailure
     * JSON. The credit stays in the map; only notifyCreditProcessed removes it.
     */
    public static void validateCredit(Context context, final String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "validateCredit(), impressionId is empty");
            return;
        }
        final IncentivizedCredit credit = sCreditMap.get(impressionId);
        CompleteActivityListener completeActivityListener = new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                // A reward missing its value or type is dropped with no message to Unity.
                if (reward != null && reward.getValue() != null && reward.getType() != null) {
                    try {
                        String rewardMsg = serializeUnityRewardMsg(impressionId, reward);
                        Log.i(TAG, "completeActivity successful with impressionId=" + impressionId);
                        sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationSuccess", rewardMsg);
                    } catch (Throwable e) {
                        Log.e(TAG, "Failed to invoke completeActivity due to " + e.getMessage() + " with impressionId " + impressionId);
                    }
                }
            }

            @Override
            public void onCompleteActivityFailure(String errorCode, String errorMsg) {
                Log.e(TAG, "completeActivity Failed. impressionId:" + impressionId + " Error: [" + errorCode + "-" + errorMsg + "]");
                try {
                    sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationFailure", serializeUnityRewardErrorMsg(impressionId, errorCode, errorMsg));
                } catch (JSONException e) {
                    Log.e(TAG, String.format("completeActivity Failed. impressionId:%s Error:%s errorMsg:%s Failed to create json string, ex=%s", impressionId, errorCode, errorMsg, e));
                }
            }
        };
        MeldelixAdsManager.completeActivity((Activity)context, credit, completeActivityListener);
    }

    public static String version() {
        return MeldelixAdsManager.version();
    }

    /**
     * The untimed variant: it blocks until the task has run.
     */
    public static <T> T waitForRunOnUiThread(Activity context, Callable<T> callable) {
        return waitForRunOnUiThread(context, callable, DO_NOT_TIMEOUT);
    }

    /**
     * Wraps the callable in a FutureTask, posts it with runOnUiThread and blocks. On the UI thread
     * itself, runOnUiThread runs the task at once, so get does not deadlock. A timeout, an
     * exception from the callable or an interruption is logged and returns null. A null result
     * therefore cannot be told apart from a failure.
     */
    public static <T> T waitForRunOnUiThread(Activity context, Callable<T> callable, long waitTimeInMs) {
        T response = null;
        FutureTask<T> futureCall = new FutureTask<T>(callable);
        context.runOnUiThread(futureCall);
        try {
            // 0 selects the untimed get. Any other value, such as 300, becomes get(300,
            // MILLISECONDS).
            if (waitTimeInMs == DO_NOT_TIMEOUT) {
                response = futureCall.get();
            } else {
                response = futureCall.get(waitTimeInMs, TimeUnit.MILLISECONDS);
            }
        } catch (TimeoutException te) {
            Log.e(TAG, "Timeout while waiting for future task.", te);
        } catch (Exception e) {
            Log.e(TAG, "There was an error waiting for future result.", e);
        }
        return response;
    }
}
