/*
 * Groups the enums that describe ad events: the event type, why a display or a load failed, and
 * when memory was measured relative to precaching.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * The kinds and causes of the ad events that the report service records and sends.
 */
public final class AdEvent {

    public enum Type {
        Impression,
        Click,
        FailedLoad,
        FailedDisplay,
        MemoryStats,
        DidNotOfferAd,
        DidPrompt,
        DidPromptAccept,
        DidSurface,
        DidSurfaceClick,
        CreditProcessed,
        CustomContentDisplayed,
        CustomContentClicked,
        CustomContentFailedToDisplay
    }

    public enum FailedAdCause {
        DisplayFailed,
        NotLoaded
    }

    public enum FailedLoadAdCause {
        NoFill,
        NetworkError,
        InvalidAd,
        AdapterFailed,
        MemoryThreshold
    }

    public enum MemoryState {
        BeforePrecache,
        AfterPrecache
    }

    /**
     * The private constructor means the holder is never instantiated outside this class; only its
     * nested enums are used.
     */
    private AdEvent() {
    }
}
