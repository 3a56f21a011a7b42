/*
 * Parses one creative object from a line item's contents array into an immutable value holding its
 * content class, vic and size.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONObject;

/**
 * One creative of a line item. For mediated content the vic names the mediator's placement.
 */
public class AdContent {

    public enum ContentClass {
        CONTENT,
        THIRDPARTY,
        OTHER
    }

    private final ContentClass mContentClass;
    private final String mVic;
    private final int mWidth;
    private final int mHeight;

    public AdContent(JSONObject json) {
        ContentClass contentClass;
        try {
            // A missing contentClass and an unmatched one both end as OTHER; matching is
            // case-sensitive, so "content" is OTHER too.
            contentClass = ContentClass.valueOf(json.optString("contentClass", "OTHER"));
        } catch (IllegalArgumentException e) {
            contentClass = ContentClass.OTHER;
        }
        mContentClass = contentClass;
        mVic = json.optString("vic", null);
        // A missing width or height reads as 0.
        mWidth = json.optInt("width");
        mHeight = json.optInt("height");
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public String getVic() {
        return mVic;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
