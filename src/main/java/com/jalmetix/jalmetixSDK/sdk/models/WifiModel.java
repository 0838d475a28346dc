/*
 * Describes a Wi-Fi trigger read by Gson, with its network names, ranges and attached content, and
 * converts it to the public BSKWifi type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKWifi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WifiModel {
    @SerializedName("id")
    public long ID;
    @SerializedName("user_id")
    public long userID;
    public List<ContentExtModel> ext_contents;
    @SerializedName("loyalty_spot")
    public LoyaltySpotModel loyaltySpot;
    public ContentModel content;
    public Boolean is_prime_campaign;
    public String name;
    public String ssid;
    public String bssid;
    public int action_type;
    public int notif_range;
    public int stats_range;

    /**
     * Copies only the id, name, ssid, bssid, owner and prime flag; contents, loyalty data, action
     * type and ranges are not passed on.
     */
    public BSKWifi objBSKWifi() {
        BSKWifi bsk = new BSKWifi();

        bsk.ID = ID;
        bsk.name = name;
        bsk.ssid = ssid;
        bsk.bssid = bssid;

        bsk.userID = userID;
        bsk.is_prime_campaign = is_prime_campaign;

        return bsk;
    }
}
