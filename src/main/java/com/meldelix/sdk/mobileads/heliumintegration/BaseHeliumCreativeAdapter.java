/*
 * Shared base for adapters that wrap Helium ads: it fixes the placement name at construction,
 * releases the old Helium ad at the start of each load, and turns Helium click callbacks into
 * delegate clicks. Subclasses supply the concrete ad handling and the reporting tag.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * The steps shared by the Helium adapters. The Helium placement is the selected content's vic.
 * Helium ads show themselves, so the adapters are direct.
 */
public abstract class BaseHeliumCreativeAdapter extends BaseCreativeAdapter {

    private static final String LOG_TAG = BaseHeliumCreativeAdapter.class.getSimpleName();

    protected final String mPlacementName;

    protected BaseHeliumCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
                                        AdReportService reportService) {
        // The three-argument form delegates with no ad configuration.
        this(lineItem, delegate, reportService, null);
    }

    protected BaseHeliumCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
                                        AdReportService reportService, AdConfiguration adConfig) {
        // The fourth base argument is always null here; mContent comes from BaseCreativeAdapter
        // and is read only after super returns.
        super(lineItem, delegate, reportService, null, adConfig);
        // When mContent is null, the placement name stays null for the adapter's life and logs
        // show "null".
        mPlacementName = mContent == null ? null : mContent.getVic();
    }

    /**
     * The first step of a load: releases the Helium ad of the previous load, if any.
     */
    protected void loadAd(Context context, HeliumAd previousAd) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "loadAd: placementName=" + mPlacementName);
        }
        // A null previousAd, as on a first load, is skipped by destroyHeliumAd.
        destroyHeliumAd(previousAd);
    }

    /**
     * Helium's click callback: a click when there is no error.
     */
    protected void onAdClicked(HeliumAdError error) {
        // A click with an error is logged whether or not debug logging is on, and is never
        // reported to the delegate.
        if (error != null) {
            AdLog.e(LOG_TAG, mPlacementName + " click failed with error: " + error.getMessage());
            return;
        }
        // With no delegate, a good click is dropped without notice.
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
    }

    protected void destroyHeliumAd(HeliumAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    /**
     * The ad type tag used in reporting (BaseCreativeAdapter's *_ADSLOT_REPORTING).
     */
    protected abstract String getReportingAdType();

    @Override
    public boolean isDirect() {
        return true;
    }
}
