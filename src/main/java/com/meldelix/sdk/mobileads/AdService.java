package com.meldelix.sdk.mobileads;

/**
 * A network's ad service, provided by an optional integration module that the manager loads by
 * class name (constructor taking the AdConfiguration). The creative adapter factories receive the
 * services under CreativeAdapterFactory.CreativeAdapterFactoryAdServiceMap.
 */
public interface AdService {
}
