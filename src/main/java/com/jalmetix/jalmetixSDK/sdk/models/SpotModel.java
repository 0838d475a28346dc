/*
 * Unifies beacon, Wi-Fi, geofence, barcode and push triggers into one spot record with a type
 * code, the owning user id, and the content and loyalty data to show. Each typed constructor
 * copies those shared fields from its source model and sets its own type code. The push variant
 * takes its id from a separate push id rather than from the beacon.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import java.util.List;

public class SpotModel {
    /**
     * Codes stored in type and later copied into statistics path points as their spot type.
     */
    public static int SPOT_TYPE_BEACON = 1;
    public static int SPOT_TYPE_WIFI = 2;
    public static int SPOT_TYPE_GEOFENCE = 3;
    public static int SPOT_TYPE_PUSH = 4;
    public static int SPOT_TYPE_BARCODE = 7;

    public Boolean is_prime_campaign;
    public int type;
    public long ID;
    public long userID;
    public LoyaltySpotModel loyaltySpot;
    public List<ContentExtModel> ext_contents;
    public ContentModel content;

    //----Custom methods----
    public SpotModel(long spotID, int spotType) {
        type = spotType;
        ID = spotID;
        ext_contents = null;
        content = null;
        loyaltySpot = null;
    }

    public SpotModel(BeaconModel beacon) {
        type = SPOT_TYPE_BEACON;
        ID = beacon.ID;
        ext_contents = beacon.ext_contents;
        content = beacon.content;
        userID = beacon.userID;
        loyaltySpot = beacon.loyaltySpot;
        is_prime_campaign = beacon.is_prime_campaign;
    }

    public SpotModel(WifiModel wifi) {
        type = SPOT_TYPE_WIFI;
        ID = wifi.ID;
        ext_contents = wifi.ext_contents;
        content = wifi.content;
        userID = wifi.userID;
        loyaltySpot = wifi.loyaltySpot;
        is_prime_campaign = wifi.is_prime_campaign;
    }

    public SpotModel(GeofenceModel geofence) {
        type = SPOT_TYPE_GEOFENCE;
        ID = geofence.ID;
        ext_contents = geofence.ext_contents;
        content = geofence.content;
        userID = geofence.userID;
        loyaltySpot = geofence.loyaltySpot;
        is_prime_campaign = geofence.is_prime_campaign;
    }

    public SpotModel(BarcodeModel barcode) {
        type = SPOT_TYPE_BARCODE;
        ID = barcode.ID;
        ext_contents = barcode.ext_contents;
        content = barcode.content;
        userID = barcode.userID;
        loyaltySpot = barcode.loyaltySpot;
        is_prime_campaign = barcode.is_prime_campaign;
    }

    /**
     * Reuses the beacon's content, extra contents, loyalty data and owner, but identifies the spot
     * by pushID with the push type; is_prime_campaign is not copied and stays null.
     */
    public SpotModel(BeaconModel beacon, long pushID) {
        type = SPOT_TYPE_PUSH;
        ID = pushID;
        ext_contents = beacon.ext_contents;
        content = beacon.content;
        userID = beacon.userID;
        loyaltySpot = beacon.loyaltySpot;
    }
}
