/*
 * Records one visit session for statistics: a start time, an end time and a path of timed points,
 * one per spot. startWithSpots opens the session. closeSession stamps every point and the session
 * end with the current time, then passes the session to Main.addEndedStatsSession. All the close
 * methods work on the shared sessionPath list, and Gson maps the fields to snake-case JSON names.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class StatsSessionModel {
    @SerializedName("id")
    public long ID;
    @SerializedName("spot_type")
    public long spotType;
    @SerializedName("user_id")
    public long userID;
    @SerializedName("device_id")
    public long deviceID;
    @SerializedName("path_points")
    public ArrayList<StatsSessionPathPointModel> sessionPath;
    @SerializedName("start_dtm")
    public Date startDTM;
    @SerializedName("end_dtm")
    public Date endDTM;

    //---Custom methods---
    public StatsSessionModel() {
        startDTM = null;
        endDTM = null;
    }

    /**
     * Null or empty spots give a session with no dates, type, user or path, so callers still get
     * an object rather than null. The user id comes from the first spot only, and each spot then
     * adds one open path point in list order.
     */
    public static StatsSessionModel startWithSpots(ArrayList<SpotModel> spots, int _spotType) {
        StatsSessionModel obj = new StatsSessionModel();

        if (spots == null || spots.isEmpty())
            return obj;

        obj.spotType = _spotType;
        obj.deviceID = Main.shared().deviceID;
        obj.userID = spots.get(0).userID;
        obj.startDTM = new Date();
        obj.endDTM = null;
        obj.sessionPath = new ArrayList<>();

        for (SpotModel spot : spots)
            obj.sessionPath.add(StatsSessionPathPointModel.initWithSpot(spot));

        return obj;
    }

    public void closeSession() {
        DebugLog.i("Closing session");
        if (sessionPath != null && sessionPath.size() > 0)
            closeAllPathPoints();
        endDTM = new Date();
        DebugLog.i("Closing date: "+endDTM);
        Main.addEndedStatsSession(this);
    }

    /**
     * Stamps every point with the current time, including points closed earlier, whose end times
     * get overwritten.
     */
    public void closeAllPathPoints() {
        if (sessionPath != null && sessionPath.size() > 0)
            for (int i = 0; i < sessionPath.size(); i++)
                closePathPoint(i);
    }

    public void closeLastPathPoint() {
        if (sessionPath != null && sessionPath.size() > 0) {
            StatsSessionPathPointModel pathPoint = sessionPath.get(sessionPath.size()-1);
            pathPoint.endDTM = new Date();
            sessionPath.set(sessionPath.size()-1, pathPoint);
        }
    }

    /**
     * idx must lie between 0 and size-1; the size check only guards against a missing or empty
     * list.
     */
    public void closePathPoint(int idx) {
        if (sessionPath != null && sessionPath.size() > 0) {
            StatsSessionPathPointModel pathPoint = sessionPath.get(idx);
            pathPoint.endDTM = new Date();
            sessionPath.set(idx, pathPoint);
        }
    }
}
