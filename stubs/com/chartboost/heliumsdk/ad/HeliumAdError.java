package com.chartboost.heliumsdk.ad;

/**
 * Stand-in for the Helium SDK's ad error (Helium is an ad network SDK, not part of this project):
 * the reason a Helium ad failed to load or show.
 */
public class HeliumAdError {

    private final String mMessage;

    HeliumAdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
