/*
 * Declares the setup steps a mediation network implements. MediatorFactory builds implementations
 * by class name, and HeliumMediator is one; it starts its SDK from the mediator context.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

/**
 * Sets up a mediation network's SDK for the session.
 */
public interface Mediator {

    void initialize(Context context, AdsDelegate delegate, AdReportService reportService,
        MediatorContext mediatorContext);

    void preInitializeNetworkSdks();

    void initializeSdkIfNecessary();

    void disableMediationAdapterInitialization(Context context);
}
