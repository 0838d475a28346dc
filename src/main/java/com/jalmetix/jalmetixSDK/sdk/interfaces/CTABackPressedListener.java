/*
 * Listener contract with one back-press callback that returns a Boolean.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

public interface CTABackPressedListener {
    public Boolean onBackPressed();
}
