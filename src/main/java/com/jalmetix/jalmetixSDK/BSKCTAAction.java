/*
 * Data record that pairs an int action type with a list of string parameters.
 */
package com.jalmetix.jalmetixSDK;

import java.util.List;

public class BSKCTAAction {

    public int type;
    public List<String> params;

}
