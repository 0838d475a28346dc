/*
 * Holds a venue map with its image, position, radius, floor and map spots, and loads the map image
 * through APILogic before telling a delegate. loadAssets requests the file, or calls the
 * high-quality callback directly with null when there is no path. That callback stores the file
 * and ends with ID 0.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.List;

public class MapModel implements StaggedFileDelegate
{
    @SerializedName("id")           public long ID;
    public String name;
    public String imgPath;
    public transient File imgFile;
    public String latitude;
    public String longitude;
    public float radius;
    public List<MapSpotModel> beacons;
    public int floorIdx;
    public String floorLabel;

    /**
     * Transient, so Gson skips it; it is replaced on each loadAssets call.
     */
    private transient LoadAssetsDelegate _delegate;

    /**
     * Completion comes only through StaggedFile_hqSuccess with ID map_image, so a low-quality
     * result alone never ends the load.
     */
    public void loadAssets(LoadAssetsDelegate delegate)
    {
        _delegate = delegate;
        if (imgPath != null && !imgPath.isEmpty())
            APILogic.shared().staggedFile("map_image", imgPath, "", this);
        else
            StaggedFile_hqSuccess("map_image", null);
    }

    @Override
    public void StaggedFile_hqSuccess(String ID, File file)
    {
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("map_image"))
        {
            imgFile = file;
            // Logs the file, which is null when no image path was set.
            DebugLog.d("Map hqSuccess: "+imgFile);
            if (_delegate != null)
                _delegate.LoadAssets_end(0);
        }
    }

    /**
     * Low-quality results are ignored, so imgFile holds only the high-quality file.
     */
    @Override
    public void StaggedFile_lqSuccess(String ID, File file)
    {
    }
}
