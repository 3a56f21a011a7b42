/*
 * Reads the Helium app id and signature from the mediator context JSON and starts the Helium SDK
 * with them. On a successful start it tells the ads delegate the SDK's class name and version. The
 * context, mediatorContext and adsDelegate fields are inherited from BaseMediator, and
 * mediatorContext must be set before initializeSdkIfNecessary runs. Failures are only logged and
 * nothing is retried.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.HeliumSdkListener;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Starts the Helium SDK with the app id and signature of the mediator context and reports the
 * finished start to the ads delegate. Built by MediatorFactory by class name.
 */
public class HeliumMediator extends BaseMediator {

    private static final String LOG_TAG = HeliumMediator.class.getSimpleName();

    private static final String APP_ID_KEY = "appId";
    private static final String APP_SIGNATURE_KEY = "appSignature";

    @Override
    public void initializeSdkIfNecessary() {
        JSONObject contextJson = mediatorContext.getContextJson();
        // Without context JSON there are no credentials, so the SDK is not started and the
        // delegate receives no call.
        if (contextJson == null) {
            AdLog.e(LOG_TAG, "Helium SDK not started: missing or invalid mediator context.");
            return;
        }

        // A missing key yields an empty string rather than null, so the start call still goes
        // ahead with empty credentials.
        String appId = contextJson.optString(APP_ID_KEY, "");
        String appSignature = contextJson.optString(APP_SIGNATURE_KEY, "");
        // The guard keeps the message string from being built when debug logging is off.
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Starting Helium SDK with appId " + appId);
        }

        HeliumSdk.start(context, appId, appSignature, new HeliumSdkListener() {
            @Override
            public void didInitialize(Error error) {
                // On error the delegate gets no call at all, and the failure shows only in the
                // log.
                if (error != null) {
                    AdLog.e(LOG_TAG, "Helium SDK failed to start: " + error.getMessage());
                    return;
                }

                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Helium SDK started, version " + HeliumSdk.getVersion());
                }
                // The delegate is optional; without one, a successful start is only logged.
                if (adsDelegate != null) {
                    adsDelegate.mediatorSdkInitializationFinished(HeliumSdk.class.getName(),
                        HeliumSdk.getVersion());
                }
            }
        });
    }
}
