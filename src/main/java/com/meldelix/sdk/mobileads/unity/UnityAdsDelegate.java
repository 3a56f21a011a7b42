/*
 * Forwards SDK session, credit, impression and mediator-initialization callbacks to the named
 * Unity game object as plain string messages. Each message joins its fields with ":" and goes
 * through UnityHelper.sendMessageInBackground. Every callback does nothing while the object name
 * is null. Credits are also serialized and cached by impression id through UnityHelper before
 * their message is sent.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

public class UnityAdsDelegate implements AdsDelegate, UnityNativeInterface {

    /**
     * Tag for the error log written when a credit cannot be serialized.
     */
    private static String LOG_TAG = "UnityAdsDelegate";
    private String m_unityObjectName;
    /**
     * Payload used when impression data is null; it has the same "source:data" shape with both
     * parts empty.
     */
    private final String UNITY_DEFAULT_MESSAGE = ":";

    public UnityAdsDelegate(String unityObjectName) {
        this.m_unityObjectName = unityObjectName;
    }

    public void sessionStartSuccessful(String appId, String sessionId) {
        if (m_unityObjectName != null) {
            // e.g. appId "a1" and sessionId "s9" give "a1:s9". Fields are not escaped, so a ":"
            // inside either one adds an extra token.
            String message = appId + ":" + sessionId;
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnSessionStartSuccess", message);
        }
    }

    public void sessionStartFailure(String appId, String error) {
        if (m_unityObjectName != null) {
            String message = appId + ":" + error;
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnSessionStartFailure", message);
        }
    }

    public void processCredit(IncentivizedCredit credit) {
        if (m_unityObjectName == null) {
            return;
        }
        // Credits without an impression id are not sent to the Unity layer
        if (credit.getImpressionId() == null) {
            return;
        }
        try {
            // Serialization runs first, so a JSONException skips both the cache and the send; the
            // failure is only logged.
            String message = UnityHelper.serializeUnityCredit(credit);
            // Cache the credit before the OnCreditAvailable message is sent to Unity
            UnityHelper.saveCredit(credit.getImpressionId(), credit);

            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCreditAvailable", message);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, String.format("processCredit(): failed to send credit to Unity, impressionId=%s", credit.getImpressionId()));
        }
    }

    @Override
    public void didTrackImpression(MeldelixImpressionData data) {
        if (m_unityObjectName != null) {
            // Null data sends ":". Otherwise a null source or impression data appears as the text
            // "null" in its slot.
            String message = (data!=null) ?
                    data.getSource() + ":" + data.getImpressionData() : this.UNITY_DEFAULT_MESSAGE;
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpression", message);
        }
    }

    @Override
    public void mediatorSdkInitializationFinished (String mediatorClassName, String version) {
        if(m_unityObjectName != null) {
            String message = mediatorClassName + ":" + version;
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnMediatorSdkInitializationFinished", message);
        }
    }
}
