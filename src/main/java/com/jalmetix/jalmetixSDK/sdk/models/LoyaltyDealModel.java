/*
 * Gson data holder for a loyalty deal: a points value with its content, extended contents and
 * loyalty spot.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoyaltyDealModel
{
    public int points;
    @SerializedName("ext_contents")     public List<ContentExtModel> ext_contents;
    public ContentModel content;
    @SerializedName("loyalty_spot")     public LoyaltySpotModel loyaltySpot;
}
