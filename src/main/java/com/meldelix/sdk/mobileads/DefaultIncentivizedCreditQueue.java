/*
 * Holds rewarded-ad credits in an insertion-ordered map keyed by impression id, from addCredit
 * until onCreditProcessed. addCredit stores the credit and then posts it to the ads delegate's
 * processCredit on the main thread. The app answers with onCreditProcessed, which removes the
 * entry and reports it through AdReportService. Removal comes before the report, so a second
 * onCreditProcessed for the same id finds nothing and is only logged. The map is guarded by its
 * own lock, and the delegate is a volatile field read once per call.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the credits that rewarded ads earned, by impression id, from the moment they are handed
 * to the ads delegate until the app says it processed them; the processing is then reported to
 * the ad engine, once per credit.
 */
public class DefaultIncentivizedCreditQueue {

    private static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();

    private final AdReportService mReportService;
    /**
     * Keyed by impression id, so a second credit with the same id replaces the first and only one
     * report can follow for that id.
     */
    private final Map<String, IncentivizedCredit> mCredits = new LinkedHashMap<>();
    private volatile AdsDelegate mAdsDelegate;

    public DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
    }

    public void setAdsDelegate(AdsDelegate adsDelegate) {
        mAdsDelegate = adsDelegate;
    }

    /**
     * Keeps the credit and hands it to the delegate's processCredit on the main thread.
     */
    public void addCredit(final IncentivizedCredit credit) {
        synchronized (mCredits) {
            mCredits.put(credit.getImpressionId(), credit);
        }

        // Read once into a local so the posted runnable uses the delegate seen here, even if
        // setAdsDelegate changes it before the runnable runs.
        final AdsDelegate delegate = mAdsDelegate;
        if (delegate == null) {
            AdLog.e(LOG_TAG, "No ads delegate to process the credit of impression " + credit.getImpressionId());
            // The credit stays in the map without a delegate, so a later onCreditProcessed for its
            // id can still report it.
            return;
        }
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                delegate.processCredit(credit);
            }
        });
    }

    /**
     * Drops the queued credit with the impression id of the given one and reports it processed. A
     * credit that is not queued (unknown, or processed before) is only logged.
     */
    public void onCreditProcessed(IncentivizedCredit credit) {
        IncentivizedCredit queued;
        synchronized (mCredits) {
            queued = mCredits.remove(credit.getImpressionId());
        }

        if (queued == null) {
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, "No queued credit for impression " + credit.getImpressionId());
            }
            return;
        }
        mReportService.reportCreditProcessed(queued);
    }
}
