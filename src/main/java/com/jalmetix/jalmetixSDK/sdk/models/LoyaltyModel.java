/*
 * Holds a loyalty program record from JSON, with its type, point limit, the user's points and
 * status flags, and converts a subset of them to BSKLoyalty.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKLoyalty;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoyaltyModel
{
    /**
     * Values stored in type.
     */
    public static int LOYALTY_TYPE_POINTS = 1;
    public static int LOYALTY_TYPE_STAMPS = 2;
    public static int LOYALTY_TYPE_COUPON = 3;
    public static int LOYALTY_TYPE_BARCODE = 4;

    @SerializedName("id")               public long ID;
    public int type;
    @SerializedName("max_points")       public int maxPoints;
    public Boolean pinConfirm = false;
    public String labels = "";
    public int spotAddPoints;
    /**
     * Stays -1 when the JSON carries no points, since Gson keeps field initializers through the
     * implicit no-argument constructor.
     */
    public int points = -1;
    public Boolean points_added = false;

    public Boolean can_add_points = false;
    @SerializedName("block_tm")         public String blockTm;

    public Boolean auto_points = false;
    public Boolean pending = false;

    @SerializedName("deals")            public List<LoyaltyDealModel> deals;

    /**
     * Copies ID, type, points, maxPoints, auto_points and pinConfirm; labels, deals, blockTm and
     * the other flags stay on the model.
     */
    public BSKLoyalty objBSKLoyalty()
    {
        BSKLoyalty bsk = new BSKLoyalty();

        bsk.ID = ID;
        bsk.type = type;
        bsk.points = points;
        bsk.maxPoints = maxPoints;
        bsk.auto_points = auto_points;
        bsk.pinConfirm = pinConfirm;

        return bsk;
    }
}
