package com.meldelix.sdk.mobileads;

import java.util.List;

import org.json.JSONObject;

/**
 * The session's identity and the ad engine's configuration, shared by the SDK's services.
 */
public interface AdConfiguration {

    AdRemoteService getRemoteService();

    void setRemoteService(AdRemoteService remoteService);

    AdReportService getReportService();

    void setReportService(AdReportService reportService);

    String getAppId();

    void setAppId(String appId);

    int getClientId();

    void setClientId(int clientId);

    int getSnid();

    String getZid();

    String getPlayerId();

    boolean shouldRetryInterstitialLoad();

    boolean shouldRetryPrestitialLoad();

    boolean shouldRetryRewardedLoad();

    int getDefaultPrestitialLoadIntervalSeconds();

    /**
     * The slots whose line items stand-in loading puts into the remote service's cache, as the ad
     * engine's configuration names them; empty until it names some.
     */
    List<String> getStandInAdSlotNames();

    /**
     * Applies the configuration that the ad engine sends.
     */
    void updateWithJson(JSONObject configuration);
}
