/*
 * Host callbacks for custom content: the load outcome for a placement and, from
 * trackAndHandleClicked, whether a clicked url could be opened.
 */
package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

public interface CustomContentDelegate {

    void onLoadedCustomContent(List<CustomContent> list, String placement);

    void onFailedLoadCustomContent(String placement, String errorMessage);

    void onHandledClick(String placement, long contentId, String url);

    void onFailedHandleClick(String placement, long contentId, String url, String errorMessage);
}
