/*
 * One timed stop in a statistics session, built from a spot when the session opens and closed
 * later by setting endDTM.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StatsSessionPathPointModel {
    @SerializedName("id")
    public long ID;
    @SerializedName("spot_type")
    public long spotType;
    @SerializedName("spot_id")
    public long spotID;
    @SerializedName("user_id")
    public long userID;
    @SerializedName("start_dtm")
    public Date startDTM;
    @SerializedName("end_dtm")
    public Date endDTM;
    public int proximity;

    //---Custom methods---
    public static StatsSessionPathPointModel initWithSpot(SpotModel spot) {
        StatsSessionPathPointModel obj = new StatsSessionPathPointModel();

        obj.ID = -1;
        obj.spotID = spot.ID;
        obj.spotType = spot.type;
        obj.userID = spot.userID;
        obj.startDTM = new Date();
        obj.endDTM = null;

        return obj;
    }
}
