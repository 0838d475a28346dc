/*
 * Describes one beacon placed on a map, read from JSON through Gson, and tells whether another
 * spot is the same physical beacon. The identity check depends on the protocol: iBeacon spots
 * match on uuid, major and minor, and Eddystone spots match on namespace and instance ids. Spots
 * with different protocols never match, and neither do spots whose protocol is neither of the two.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class MapSpotModel {
    @SerializedName("id")
    public long ID;
    @SerializedName("instanceID")
    public String instanceID;
    public double baseX;
    public double baseY;
    /**
     * Marked transient, so Gson skips it when reading or writing JSON.
     */
    public transient long mapID;
    public int protocol; //iBeacon=0x01, Eddystone=0x02

    //iBeacon Params
    public UUID uuid;
    public long minor;
    public long major;

    //Eddystone Params
    @SerializedName("namespaceID")
    public String namespaceID;

    //----Custom methods----
    public Boolean isSame(MapSpotModel spot) {
        Boolean is_same = false;

        if (spot == null)
            is_same = false;
        else if (protocol != spot.protocol)
            is_same = false;
        else if (protocol == BeaconModel.BEACON_PROTOCOL_IBEACON) {
            if (uuid.equals(spot.uuid) && minor == spot.minor && major == spot.major)
                is_same = true;
            else
                is_same = false;
        }
        else if (protocol == BeaconModel.BEACON_PROTOCOL_EDDYSTONE) {
            String real_namespaceID = namespaceID;
            String real_instanceID = instanceID;

            // Only this spot's ids get a missing "0x" prefix added, while the other spot's ids are
            // used as they are, and both comparisons ignore case, so a stored "AB12" here matches
            // "0xab12" on the other spot.
            if (!real_namespaceID.startsWith("0x"))
                real_namespaceID = "0x"+namespaceID;

            if (!real_instanceID.startsWith("0x"))
                real_instanceID = "0x"+instanceID;

            if (real_namespaceID.equalsIgnoreCase(spot.namespaceID) && real_instanceID.equalsIgnoreCase(spot.instanceID))
                is_same = true;
            else
                is_same = false;
        }

        return is_same;
    }
}
