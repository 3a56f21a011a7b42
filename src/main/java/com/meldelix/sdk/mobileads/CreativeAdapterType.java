/*
 * Passed as is to the mediator factory's instantiate method or to
 * CreativeAdapterFactory.instantiate.
 */
package com.meldelix.sdk.mobileads;

/**
 * The kind of creative adapter a factory is asked to build.
 */
public enum CreativeAdapterType {
    Banner,
    Interstitial,
    Prestitial,
    Rewarded
}
