/*
 * Lets a creative adapter show or hide the close control of the view that holds its content;
 * BannerView is one such view.
 */
package com.meldelix.sdk.mobileads;

/**
 * The view that holds an adapter's content on screen.
 */
public interface AdContainer {

    void showCloseButton();

    void hideCloseButton();
}
