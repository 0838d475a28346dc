/*
 * Callback contract for switching, refreshing, or returning to base content.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

public interface ContentDelegate {
    void switchContent();
    void refreshContent();
    void backToBase();
}
