/*
 * Declares a session's entry point. start receives the context, the delegate for session events
 * and the options. The create methods then build controllers and banner views, which share the
 * factory's configuration, services and credit queue. The URL override and the global context
 * methods mirror the remote service's methods of the same names, and pause, resume and destroy act
 * on the whole session.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Creates the ads of a session and owns the services they share.
 */
public interface AdFactory {

    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    void destroy();

    void pause();

    void resume();

    boolean isPaused();

    AdConfiguration getConfiguration();

    DefaultIncentivizedCreditQueue getIncentivizedCreditQueue();

    void setAdsDelegate(AdsDelegate delegate);

    void setAdEngineUrlOverride(String adEngineUrl);

    void addGlobalContextParameter(String key, AdTargetingValue value);

    void removeGlobalContextParameter(String key);

    void removeAllGlobalContextParameters();

    /**
     * The only creator that takes several slot names, which the controller tries in order; the
     * other ad kinds take a single slot.
     */
    InterstitialAd createInterstitialAd(Activity activity, String... slotNames);

    PrestitialAd createPrestitialAd(Activity activity, String slotName);

    RewardedAd createRewardedAd(Activity activity, String slotName);

    BannerView createBannerView(Activity activity, String slotName, int maxAdWidthDp, int maxAdHeightDp);

    void loadCustomContent(Activity activity, CustomContentDelegate delegate, String adSlotName);

    void completeActivity(Activity activity, IncentivizedCredit credit, CompleteActivityListener listener);

    void startStandInAdLoad(Context context, AdsDelegate delegate);
}
