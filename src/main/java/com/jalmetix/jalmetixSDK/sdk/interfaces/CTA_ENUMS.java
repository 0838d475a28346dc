/*
 * Holds plain integer codes for call-to-action triggers and for call-to-action actions. The two
 * groups each start numbering at 1, so a code only has meaning together with the group it is
 * checked against.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

public class CTA_ENUMS {

    // trigger ENUMS
    public static final int CTA_TRIGGER_INIT = 1;
    /**
     * Trigger codes run from 1 to 3 without gaps, and the action codes below start again at 1.
     */
    public static final int CTA_TRIGGER_FULL_SCREEN_TAP = 2;
    public static final int CTA_TRIGGER_BUTTON_TAP = 3;

    // action ENUMS
    public static final int CTA_ACTION_BROWSER_URL = 1;
    /**
     * Action codes continue without gaps up to 11, so CTA_ACTION_PLAY_SOUND and
     * CTA_TRIGGER_FULL_SCREEN_TAP share the value 2.
     */
    public static final int CTA_ACTION_PLAY_SOUND = 2;
    public static final int CTA_ACTION_OPEN_MAPS = 3;
    public static final int CTA_ACTION_CALL = 4;
    public static final int CTA_ACTION_EMAIL = 5;
    public static final int CTA_ACTION_SWITCH_CONTENT = 6;
    public static final int CTA_ACTION_OPEN_STORE = 7;
    public static final int CTA_ACTION_OPEN_APP_WITH_URL_SCHEME = 8;
    public static final int CTA_ACTION_FULL_SCREEN_YOUTUBE_VIDEO = 9;
    public static final int CTA_ACTION_VIBRATE = 10;
    public static final int CTA_ACTION_OPEN_URL = 11;


}
