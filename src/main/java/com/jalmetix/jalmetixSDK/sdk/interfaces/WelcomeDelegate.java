/*
 * Declares the welcome screen's calls: an info label, three ways out, and two stepping controls.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * The welcome (base) screen.
 */
public interface WelcomeDelegate {
	void updateInfoLabel(String s);
	void segueToContent();
	void segueToURLContent();
	void segueToNoContent();
	void noContentResetStep();
	void noContentHoldStepping();
}
