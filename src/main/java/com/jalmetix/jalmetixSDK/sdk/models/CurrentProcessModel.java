/*
 * Plain holder for the content, loyalty and spot being processed, with deal and label flags and a
 * priority that starts at ContentLogic's high level.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;

public class CurrentProcessModel
{
    public ContentModel content = null;
    public LoyaltyModel loyalty = null;
    public SpotModel spot = null;
    public Boolean isDealProcess = false;
    public Boolean isLabeledContent = false;
    public int priority = ContentLogic.CONTENT_PRIORITY_HIGH;
}
