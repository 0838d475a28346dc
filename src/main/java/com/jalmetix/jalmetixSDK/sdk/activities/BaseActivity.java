package com.jalmetix.jalmetixSDK.sdk.activities;

import android.app.Activity;

/**
 * Common superclass of the SDK's activities: a plain framework Activity, so they can host
 * android.app.Fragment screens.
 */
public class BaseActivity extends Activity {

}
