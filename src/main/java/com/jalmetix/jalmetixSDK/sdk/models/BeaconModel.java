/*
 * Holds a beacon record deserialized by Gson, covering both iBeacon identity (uuid, major, minor)
 * and Eddystone identity (namespaceID, instanceID), and converts it into the public BSKBeacon
 * type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKBeacon;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class BeaconModel
{
    /**
     * Values stored in protocol that tell which identity fields apply: uuid with major and minor,
     * or namespaceID with instanceID.
     */
    public static final int BEACON_PROTOCOL_IBEACON = 1;
    public static final int BEACON_PROTOCOL_EDDYSTONE = 2;

    @SerializedName("id")               public long ID;
    public String name;
    public UUID uuid;
    public long minor;
    public long major;
    @SerializedName("user_id")          public long userID;
    public int action_type;
    public int protocol; // BEACON_PROTOCOL_IBEACON, BEACON_PROTOCOL_EDDYSTONE
    public int notif_range;
    public int stats_range;
    @SerializedName("namespaceID")      public String namespaceID;
    @SerializedName("instanceID")       public String instanceID;
    public Boolean is_prime_campaign;
    @SerializedName("ext_contents")     public List<ContentExtModel> ext_contents;
    public ContentModel content;
    @SerializedName("loyalty_spot")     public LoyaltySpotModel loyaltySpot;

    /**
     * Copies identity, protocol and campaign fields; action_type, notif_range, stats_range,
     * ext_contents, content and loyaltySpot are left out of the BSKBeacon.
     */
    public BSKBeacon objBSKBeacon()
    {
        BSKBeacon bsk = new BSKBeacon();

        bsk.ID = ID;
        bsk.name = name;
        bsk.uuid = uuid;
        bsk.minor = minor;
        bsk.major = major;
        bsk.userID = userID;
        bsk.protocol = protocol;
        bsk.namespaceID = namespaceID;
        bsk.instanceID = instanceID;
        bsk.is_prime_campaign = is_prime_campaign;

        return bsk;
    }
}
