/*
 * Carries everything a full-screen controller or banner view is built with. Only the slot type is
 * fixed at construction; every other field is public, filled in afterwards by whoever builds the
 * controller, and starts out null.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * What an ad controller (a full-screen controller or a banner view) is built with: the slot type
 * its line items must have, its slot names (tried in order) and the services of the factory that
 * creates it.
 */
public class AdControllerParameters {

    public final LineItem.AdSlotType mAdSlotType;
    /**
     * Read by index. BaseInterstitialController walks the names in order as loads fail, while
     * BannerView only ever uses index 0, so the array must hold at least one name.
     */
    public String[] mAdSlotNames;
    public AdConfiguration mConfiguration;
    public AdRemoteService mRemoteService;
    public AdReportService mReportService;
    public DefaultAdLocalStorage mLocalStorage;
    public DefaultIncentivizedCreditQueue mIncentivizedCreditQueue;
    public Map<String, AdService> mAdServices;
    public ClientConfigOptions mClientConfigOptions;
    public String mAppId;

    public AdControllerParameters(LineItem.AdSlotType adSlotType) {
        mAdSlotType = adSlotType;
    }
}
