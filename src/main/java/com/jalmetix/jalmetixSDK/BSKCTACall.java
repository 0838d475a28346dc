package com.jalmetix.jalmetixSDK;

import java.util.Map;

public class BSKCTACall {

    /**
     * What triggers the action: 1 on init, 2 full-screen tap, 3 button tap.
     */
    public int type;
    public BSKCTAAction action;
    public Map<String, String> style;

}
