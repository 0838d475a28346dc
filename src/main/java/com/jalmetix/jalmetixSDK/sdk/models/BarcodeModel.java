/*
 * Holds a barcode record read from JSON through Gson, whose serialized names map snake_case keys
 * onto fields, and converts it into the public BSKBarcode type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKBarcode;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BarcodeModel
{
    @SerializedName("id")               public long ID;
    public String name;
    public String code;
    public int type;
    @SerializedName("user_id")          public long userID;
    public Boolean is_prime_campaign;
    @SerializedName("ext_contents")     public List<ContentExtModel> ext_contents;
    public ContentModel content;
    @SerializedName("loyalty_spot")     public LoyaltySpotModel loyaltySpot;

    /**
     * Copies only the identity and campaign fields, so ext_contents, content and loyaltySpot stay
     * on this model and are not carried into the BSKBarcode.
     */
    public BSKBarcode objBSKBarcode()
    {
        BSKBarcode bsk = new BSKBarcode();

        bsk.ID = ID;
        bsk.name = name;
        bsk.code = code;
        bsk.type = type;
        bsk.userID = userID;
        bsk.is_prime_campaign = is_prime_campaign;

        return bsk;
    }
}
