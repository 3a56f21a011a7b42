/*
 * Result callback of ad selection for one slot, keyed by slot name: either the selected line items
 * or an error message.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;

/**
 * Receives, on the main thread, the line items that the ad engine selected for a slot.
 */
public interface SelectAdsListener {

    void onSelectAdsSuccess(String adSlotName, List<LineItem> lineItems);

    void onSelectAdsFailure(String adSlotName, String errorMessage);
}
