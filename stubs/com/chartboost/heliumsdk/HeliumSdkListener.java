package com.chartboost.heliumsdk;

/**
 * Stand-in for the Helium ad network SDK's start listener (ad network SDKs are not rebuilt in
 * this project); only what the project calls.
 */
public interface HeliumSdkListener {

    /**
     * Called on the main thread when start finished: error is null on success.
     */
    void didInitialize(Error error);
}
