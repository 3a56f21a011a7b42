/*
 * Defines the calls an ad controller or banner view makes on one creative adapter: load it, check
 * it with validateAd, show it in a container or directly on a named surface, forward close and
 * lifecycle events, and destroy it. It also reports the adapter's size, network, ids and revenue.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Renders one line item through a network or mediator.
 */
public interface CreativeAdapter {

    void loadAd(Context context);

    AdValidation validateAd();

    void showAd(AdContainer adContainer);

    void showDirectAd(String surfaceName);

    void destroyAd();

    void requestClose();

    void onCloseAllowedChanged();

    void onCallerActivityPause();

    void onCallerActivityResume();

    void onReusedAd(LineItem ad);

    void showToast(String message, int duration);

    View getContent();

    boolean isDirect();

    boolean isAdTranslucent();

    boolean isSafeToReuse();

    boolean isSafeToRotate();

    int getWidth();

    int getHeight();

    Long getBannerAdSize();

    int getClientId();

    String getAdGroupId();

    String getAdGroupName();

    String getAdUnitFormat();

    String getCountry();

    String getCreativeId();

    String getNetworkName();

    String getNetworkRequestID();

    String getNetworkType();

    String getPrecision();

    /**
     * Boxed, so recordImpression in DefaultAdLocalStorage passes a null revenue into the
     * impression details as it is.
     */
    Double getRevenue();
}
