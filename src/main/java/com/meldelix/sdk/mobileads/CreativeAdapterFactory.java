/*
 * Maps a mediator type to the fully qualified name of an integration's adapter factory class, and
 * reads typed values out of a string-keyed parameter map. Callers fill the map using the key
 * constants defined here, and the protected getters pull out the line item, delegate, report
 * service and configuration. Each getter returns null when its key is absent or holds a value of
 * another type, so callers must handle null. getCreativeAdapterFactoryClassName returns null for a
 * null or unmapped mediator type.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public class CreativeAdapterFactory {

    private static final String LOG_TAG = CreativeAdapterFactory.class.getSimpleName();

    /**
     * These names are returned as strings for HELIUM and GAM; nothing in this class loads them.
     */
    public static final String HeliumCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.heliumintegration.HeliumCreativeAdapterFactory";

    public static final String GAMCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory";

    /**
     * These keys index creativeAdapterParameters. The getters below read the Ad, Delegate,
     * ReportService and AdConfiguration keys.
     */
    public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
    public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
    public static final String CreativeAdapterFactoryFacebookDelegate = "CreativeAdapterFactoryFacebookDelegate";
    public static final String CreativeAdapterFactoryAdServiceMap = "CreativeAdapterFactoryAdServiceMap";
    public static final String CreativeAdapterFactoryMaxAdWidth = "CreativeAdapterFactoryMaxAdWidth";
    public static final String CreativeAdapterFactoryMaxAdHeight = "CreativeAdapterFactoryMaxAdHeight";
    public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";
    public static final String CreativeAdapterFactoryClientConfigOptions = "CreativeAdapterFactoryClientConfigOptions";
    public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";
    public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
    public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";

    public static CreativeAdapter instantiate(final CreativeAdapterType type, final Map<String, Object> creativeAdapterParameters) {

        return null;
    }

    protected static AdConfiguration getAdConfiguration(final Map<String, Object> creativeAdapterParameters) {

        // instanceof is false for null, so a missing key and a value of the wrong type both yield
        // null. The map itself must be non-null.
        final Object adConfiguration = creativeAdapterParameters.get(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration);
        if (adConfiguration instanceof AdConfiguration) {

            return (AdConfiguration)adConfiguration;
        }

        return null;
    }

    protected static AdReportService getAdReportService(final Map<String, Object> creativeAdapterParameters) {

        final Object reportService = creativeAdapterParameters.get(CreativeAdapterFactory.CreativeAdapterFactoryReportService);
        if (reportService instanceof AdReportService) {

            return (AdReportService)reportService;
        }

        return null;
    }

    protected static CreativeAdapterDelegate getCreativeAdapterDelegate(final Map<String, Object> creativeAdapterParameters) {

        // A value stored under this key that does not implement CreativeAdapterDelegate is
        // ignored, and null is returned.
        final Object adDelegate = creativeAdapterParameters.get(CreativeAdapterFactory.CreativeAdapterFactoryDelegate);
        if (adDelegate instanceof CreativeAdapterDelegate) {

            return (CreativeAdapterDelegate)adDelegate;
        }

        return null;
    }

    /**
     * Returns the creative adapter factory class name for the given mediator type.
     *
     * @param mediatorType Mediator type
     * @return Creative Adapter Factory class name for the given mediator type
     */
    public static final String getCreativeAdapterFactoryClassName(final MediatorType mediatorType) {

        // A null mediator type is logged as an error instead of being passed to the switch, which
        // would throw on null.
        if (mediatorType == null) {
            AdLog.e(LOG_TAG, "Mediator type is null.");
            return null;
        }

        switch (mediatorType) {
            case HELIUM:
                return HeliumCreativeAdapterFactoryClass;
            case GAM:
                return GAMCreativeAdapterFactoryClass;
            // Mediator types other than HELIUM and GAM fall through to a null result.
            default:
                break;
        }

        return null;
    }

    protected static LineItem getLineItem(final Map<String, Object> creativeAdapterParameters) {

        // The same lookup-and-check pattern as the other getters applies: absent or mistyped
        // values give null.
        final Object ad = creativeAdapterParameters.get(CreativeAdapterFactory.CreativeAdapterFactoryAd);
        if (ad instanceof LineItem) {

            return (LineItem)ad;
        }

        return null;
    }
}
