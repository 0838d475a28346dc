/*
 * Holds a geofence record from JSON as a circle given by latitude, longitude and radius, and
 * converts it into the public BSKGeofence type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKGeofence;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeofenceModel
{
    @SerializedName("id")               public long ID;
    public String name;
    public double longitude;
    public double latitude;
    public float radius;
    @SerializedName("user_id")          public long userID;
    public Boolean is_prime_campaign;
    public float distance;
    @SerializedName("ext_contents")     public List<ContentExtModel> ext_contents;
    public ContentModel content;
    @SerializedName("loyalty_spot")     public LoyaltySpotModel loyaltySpot;

    /**
     * Copies position, radius, identity and campaign fields; distance, ext_contents, content and
     * loyaltySpot are not carried into the BSKGeofence.
     */
    public BSKGeofence objBSKGeofence()
    {
        BSKGeofence bsk = new BSKGeofence();

        bsk.ID = ID;
        bsk.name = name;
        bsk.longitude = longitude;
        bsk.latitude = latitude;
        bsk.radius = radius;
        bsk.userID = userID;
        bsk.is_prime_campaign = is_prime_campaign;

        return bsk;
    }
}
