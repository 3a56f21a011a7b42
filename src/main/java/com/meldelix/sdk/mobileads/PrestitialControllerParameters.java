/*
 * Controller parameters fixed to the Prestitial slot type, which is passed to
 * AdControllerParameters so callers never set it.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * The parameters of a prestitial controller, whose line items are prestitials.
 */
public class PrestitialControllerParameters extends AdControllerParameters {

    public PrestitialControllerParameters() {
        super(LineItem.AdSlotType.Prestitial);
    }
}
