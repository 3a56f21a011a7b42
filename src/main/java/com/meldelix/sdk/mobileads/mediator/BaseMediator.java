/*
 * Gives mediators a shared base: initialize stores the context, delegate, report service and
 * mediator context in protected fields for subclasses, and the three SDK lifecycle hooks do
 * nothing unless overridden. These fields stay null until initialize runs, so subclass code that
 * uses them needs initialize called first.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

public abstract class BaseMediator implements Mediator {

    protected Context context;
    protected AdsDelegate adsDelegate;
    protected AdReportService reportService;
    protected MediatorContext mediatorContext;

    @Override
    public void initialize(Context context, AdsDelegate delegate, AdReportService reportService,
        MediatorContext mediatorContext) {
        adsDelegate = delegate;
        this.context = context;
        this.reportService = reportService;
        this.mediatorContext = mediatorContext;
    }

    @Override
    public void initializeSdkIfNecessary() {
        ///Deliberate no-op
    }

    @Override
    public void preInitializeNetworkSdks() {
        ///Deliberate no-op
    }

    @Override
    public void disableMediationAdapterInitialization(Context context) {
        ///Deliberate no-op
    }
}
