/*
 * Relays custom-content load results and click-handling results to the named Unity object. Fields
 * are joined with "|" rather than ":". The leading id is this delegate's own hashCode, so every
 * event from one delegate carries the same id. All callbacks do nothing while the object name is
 * null.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

public class UnityCustomContentDelegate implements CustomContentDelegate, UnityNativeInterface {

    private String m_unityObjectName;

    public UnityCustomContentDelegate(String unityObjectName) {
        this.m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedCustomContent(List<CustomContent> list, String placement) {
        if (m_unityObjectName != null) {
            int customContentId = this.hashCode();
            // The list goes through UnityHelper.addToCustomContentHashMapAndReturnMessage, and the
            // string it returns is appended after the placement.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCustomContentLoaded", String.valueOf(customContentId) + "|" + placement + "|" + UnityHelper.addToCustomContentHashMapAndReturnMessage(list));
        }
    }

    @Override
    public void onFailedLoadCustomContent(String placement, String errorMessage) {
        if (m_unityObjectName != null) {
            int customContentId = this.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCustomContentFailedToLoad", String.valueOf(customContentId)+"|"+placement+"|"+errorMessage);
        }
    }

    @Override
    public void onHandledClick(String placement, long contentId, String url) {
        if (m_unityObjectName != null) {
            int customContentId = this.hashCode();
            // contentId is a long written in decimal, e.g. delegate id 77, placement "main" and
            // contentId 5 give "77|main|5|" followed by the url. A "|" inside placement or url
            // would shift the later fields.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnHandledClick", String.valueOf(customContentId) + "|" + placement + "|" + contentId + "|" + url);
        }
    }

    @Override
    public void onFailedHandleClick(String placement, long contentId, String url, String errorMessage) {
        if (m_unityObjectName != null) {
            int customContentId = this.hashCode();
            // Null placement, url or errorMessage values appear as the text "null" in their slots.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnFailedHandleClick", String.valueOf(customContentId) + "|" + placement + "|" + contentId + "|" + url + "|" + errorMessage);
        }
    }
}
