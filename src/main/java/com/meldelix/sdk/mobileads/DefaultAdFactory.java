/*
 * Owns the services, settings and HandlerThread that all ads share. Each create method fills an
 * AdControllerParameters object from those shared parameters and builds a controller or banner
 * view. The factory records each ad in a weak set so pause, resume and destroy can reach the ones
 * still alive. start must run before ads are used, because it copies the app id and client id into
 * the configuration and starts the remote and report services. Creative adapters are built by the
 * static instantiateCreativeAdapter, which loads the mediator's factory class by reflection.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The session's ad factory: it owns the services the ads share, creates the ads and reaches the
 * live ones on pause, resume and destroy. Its constructor starts the services' HandlerThread.
 */
public class DefaultAdFactory implements AdFactory {

    private static final String LOG_TAG = DefaultAdFactory.class.getSimpleName();

    /**
     * Name of the static method looked up on the mediator's factory class, with parameters
     * (CreativeAdapterType, Map).
     */
    private static final String INSTANTIATE_METHOD_NAME = "instantiate";

    /**
     * The services and settings the factory is built with.
     */
    public static class DefaultAdFactoryParameters {
        public AdConfiguration mConfiguration;
        public DefaultAdLocalStorage mLocalStorage;
        public AdRemoteService mRemoteService;
        public DefaultIncentivizedCreditQueue mIncentivizedCreditQueue;
        public AdReportService mReportService;
        public Map<String, AdService> mAdServices;
        public DefaultAdStandInLoadService mStandInLoadService;
        public HandlerThread mHandlerThread;
        public ClientConfigOptions mClientConfigOptions;
        public String mAppId;
        public int mClientId;
    }

    private final DefaultAdFactoryParameters mParameters;
    /**
     * Weak keys, so the factory never keeps an ad alive once nothing else references it.
     * WeakHashMap is not thread-safe, so every access locks on the set.
     */
    private final Set<BaseInterstitialController> mControllers =
            Collections.newSetFromMap(new WeakHashMap<BaseInterstitialController, Boolean>());
    private final Set<BannerView> mBannerViews =
            Collections.newSetFromMap(new WeakHashMap<BannerView, Boolean>());
    /**
     * Read when an ad is created, so ads made while paused start paused.
     */
    private volatile boolean mPaused;

    public DefaultAdFactory(DefaultAdFactoryParameters parameters) {
        mParameters = parameters;
        // Thread.start throws if this HandlerThread was already started, so each factory needs a
        // fresh thread.
        mParameters.mHandlerThread.start();
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // Null options keep the ones the factory was built with.
        if (options != null) {
            mParameters.mClientConfigOptions = options;
        }
        // Identity is written into the configuration before either service is started.
        mParameters.mConfiguration.setAppId(mParameters.mAppId);
        mParameters.mConfiguration.setClientId(mParameters.mClientId);
        mParameters.mRemoteService.start(context);
        mParameters.mReportService.start(context);
        mParameters.mIncentivizedCreditQueue.setAdsDelegate(delegate);
    }

    /**
     * Destroys the live ads and stops the services' HandlerThread.
     */
    @Override
    public void destroy() {
        // Iterates over a copy, so a destroy that touches the set does not disturb the loop.
        for (BaseInterstitialController controller : liveControllers()) {
            controller.destroy();
        }
        for (BannerView bannerView : liveBannerViews()) {
            bannerView.destroy();
        }
        // quitSafely still runs messages that are already due, such as pending impression writes,
        // then stops the looper. Later posts to it do not run.
        mParameters.mHandlerThread.quitSafely();
    }

    @Override
    public void pause() {
        // The flag is set before the live ads are told, so an ad created from now on is paused
        // when it is created.
        mPaused = true;
        mParameters.mRemoteService.pause();
        mParameters.mReportService.pause();
        for (BaseInterstitialController controller : liveControllers()) {
            controller.onCallerActivityPause();
        }
        for (BannerView bannerView : liveBannerViews()) {
            bannerView.onCallerActivityPause();
        }
    }

    @Override
    public void resume() {
        mPaused = false;
        mParameters.mRemoteService.resume();
        mParameters.mReportService.resume();
        for (BaseInterstitialController controller : liveControllers()) {
            controller.onCallerActivityResume();
        }
        for (BannerView bannerView : liveBannerViews()) {
            bannerView.onCallerActivityResume();
        }
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public AdConfiguration getConfiguration() {
        return mParameters.mConfiguration;
    }

    @Override
    public DefaultIncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mParameters.mIncentivizedCreditQueue;
    }

    /**
     * Credits and tracked impressions go to the new delegate.
     */
    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        mParameters.mIncentivizedCreditQueue.setAdsDelegate(delegate);
        // The impression tracker singleton also receives the delegate, not only the credit queue.
        MeldelixFirstPartyAdsImpressionTracker.getInstance().initialize(delegate);
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrl) {
        mParameters.mRemoteService.setAdEngineUrlOverride(adEngineUrl);
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mParameters.mRemoteService.addGlobalContextParameter(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mParameters.mRemoteService.removeGlobalContextParameter(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mParameters.mRemoteService.removeAllGlobalContextParameters();
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String... slotNames) {
        // Only interstitials accept several slot names; the other ad types take one.
        return addController(new InterstitialController(activity,
                fillParameters(new AdControllerParameters(LineItem.AdSlotType.Interstitial), slotNames)));
    }

    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        // Prestitials use their own parameters subclass; fillParameters still fills the shared
        // fields on it.
        return addController(new PrestitialController(activity,
                fillParameters(new PrestitialControllerParameters(), slotName)));
    }

    @Override
    public RewardedAd createRewardedAd(Activity activity, String slotName) {
        return addController(new RewardedController(activity,
                fillParameters(new AdControllerParameters(LineItem.AdSlotType.Rewarded), slotName)));
    }

    @Override
    public BannerView createBannerView(Activity activity, String slotName, int maxAdWidthDp, int maxAdHeightDp) {
        final BannerView bannerView = new BannerView(activity,
                fillParameters(new AdControllerParameters(LineItem.AdSlotType.Banner), slotName),
                maxAdWidthDp, maxAdHeightDp);
        // Registered under the set's lock so pause, resume and destroy can reach the view while it
        // stays referenced.
        synchronized (mBannerViews) {
            mBannerViews.add(bannerView);
        }
        if (mPaused) {
            bannerView.onCallerActivityPause();
        }
        return bannerView;
    }

    @Override
    public void loadCustomContent(Activity activity, CustomContentDelegate delegate, String adSlotName) {
        mParameters.mRemoteService.loadCustomContent(activity, adSlotName, delegate);
    }

    @Override
    public void completeActivity(Activity activity, IncentivizedCredit credit, CompleteActivityListener listener) {
        mParameters.mRemoteService.completeActivity(credit, listener);
    }

    @Override
    public void startStandInAdLoad(Context context, AdsDelegate delegate) {
        mParameters.mStandInLoadService.start(context, delegate);
    }

    /**
     * A controller created while the factory is paused gets onCallerActivityPause at once, so it
     * starts in the same state as the ads that saw pause().
     */
    private <T extends BaseInterstitialController> T addController(T controller) {
        synchronized (mControllers) {
            mControllers.add(controller);
        }
        if (mPaused) {
            controller.onCallerActivityPause();
        }
        return controller;
    }

    /**
     * Copies under the lock so callers can iterate without holding it. Entries cleared by garbage
     * collection or added meanwhile cannot break the loop.
     */
    private ArrayList<BaseInterstitialController> liveControllers() {
        synchronized (mControllers) {
            return new ArrayList<>(mControllers);
        }
    }

    private ArrayList<BannerView> liveBannerViews() {
        synchronized (mBannerViews) {
            return new ArrayList<>(mBannerViews);
        }
    }

    /**
     * Every ad gets the same service instances, not copies. The varargs array is stored as given,
     * so createRewardedAd(activity, "x") stores {"x"}.
     */
    private <T extends AdControllerParameters> T fillParameters(T params, String... slotNames) {
        params.mAdSlotNames = slotNames;
        params.mConfiguration = mParameters.mConfiguration;
        params.mRemoteService = mParameters.mRemoteService;
        params.mReportService = mParameters.mReportService;
        params.mLocalStorage = mParameters.mLocalStorage;
        params.mIncentivizedCreditQueue = mParameters.mIncentivizedCreditQueue;
        params.mAdServices = mParameters.mAdServices;
        params.mClientConfigOptions = mParameters.mClientConfigOptions;
        params.mAppId = mParameters.mAppId;
        return params;
    }

    /**
     * The parameter map for a creative adapter factory's instantiate, keyed by
     * CreativeAdapterFactory's constants.
     */
    static Map<String, Object> createCreativeAdapterParameters(AdControllerParameters params,
            LineItem ad, CreativeAdapterDelegate delegate) {
        // A new map on every call, so a factory that changes it does not affect other ads.
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryAd, ad);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryDelegate, delegate);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryReportService, params.mReportService);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration, params.mConfiguration);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryAdServiceMap, params.mAdServices);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryAppID, params.mAppId);
        parameters.put(CreativeAdapterFactory.CreativeAdapterFactoryClientConfigOptions, params.mClientConfigOptions);
        return parameters;
    }

    /**
     * Builds a creative adapter through the current mediator's creative adapter factory, loaded by
     * class name. Without that class CreativeAdapterFactory.instantiate answers. Null when no
     * adapter exists for the type.
     */
    static CreativeAdapter instantiateCreativeAdapter(CreativeAdapterType type, Map<String, Object> parameters) {
        // The mediator type picks the class name; a null name is treated the same as a class that
        // failed to load.
        final String className = CreativeAdapterFactory.getCreativeAdapterFactoryClassName(
                MeldelixAdsManager.getInstance().getMediatorType());
        final Class<?> factoryClass = className == null ? null : ReflectionClass.load(className);
        if (factoryClass == null) {
            AdLog.e(LOG_TAG, "Creative adapter factory not found: " + className);
            return CreativeAdapterFactory.instantiate(type, parameters);
        }

        try {
            // Called with a null receiver, so the mediator's instantiate must be static. A result
            // that is not a CreativeAdapter, including null, becomes null.
            final Object adapter = new ReflectionMethod(factoryClass, INSTANTIATE_METHOD_NAME,
                    CreativeAdapterType.class, Map.class).invokeObject(null, type, parameters);
            return adapter instanceof CreativeAdapter ? (CreativeAdapter) adapter : null;
        } catch (NoSuchMethodException e) {
            AdLog.e(LOG_TAG, className + " has no " + INSTANTIATE_METHOD_NAME + " method", e);
            return CreativeAdapterFactory.instantiate(type, parameters);
        }
    }
}
