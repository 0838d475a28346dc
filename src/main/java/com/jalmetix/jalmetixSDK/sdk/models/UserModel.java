/*
 * Holds a venue owner record read by Gson, with its splash images and a location string.
 * getLocality answers from the offline locality cache. On a miss it runs getAddress on a
 * background thread, which parses the location with getCLLocation, reverse geocodes it and stores
 * the locality in that cache for later calls. loadAssets fetches the splash image at low and high
 * quality, and each result lands in its own file field through the file callbacks. A sentinel user
 * with id -1 stands for the physical web venue.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.jalmetix.jalmetixSDK.BSKVenue;
import com.jalmetix.jalmetixSDK.sdk.components.CustomGeocoder;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.List;

public class UserModel implements StaggedFileDelegate{
    @SerializedName("id")
    public long ID;
    public String name;
    public int active_campaigns;
    public String splashImgPath;
    public String splashLQImgPath;
    public File splashImgFile;
    public File splashLQImgFile;
    public String location; //Format: lat;lng
    public String locality = null;
    public String pinCode;
    public Boolean is_prime_venue;
    /**
     * Transient, so Gson skips it; getCLLocation rebuilds it from location.
     */
    public transient Location clLocation = null;

    //----StaggedFileDelegate----
    @Override
    public void StaggedFile_lqSuccess(String ID, File file) {
        // Receives the low-quality splash image; other ids are ignored.
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("splash_image"))
            splashLQImgFile = file;
    }

    @Override
    public void StaggedFile_hqSuccess(String ID, File file) {
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("splash_image"))
            splashImgFile = file;
    }

    //----Custom methods----
    public void loadAssets() {
        // Nothing is requested without a high-quality path; the low-quality path is passed on as
        // it is, even if null.
        if (splashImgPath != null && !splashImgPath.isEmpty())
            APILogic.shared().staggedFile("splash_image", splashImgPath, splashLQImgPath, this);
    }

    /**
     * Runs the geocoder synchronously, which is why getLocality calls it through AsyncTask. An
     * empty location, an unparsable location or a null address sets locality to "" without
     * touching the cache; only a found address is cached.
     */
    public void getAddress() {
        DebugLog.i("L5: getAddress: "+location);

        if (location == null || location.isEmpty())
            locality = "";
        else {
            getCLLocation();

            if (clLocation == null)
                locality = "";
            else {
                List<Address> addresses = CustomGeocoder.getFromLocation(clLocation.getLatitude(), clLocation.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    Address addr = addresses.get(0);

                    if (addr == null)
                        locality = "";
                    else {
                        locality = addr.getLocality();

                        // Falls back to the sublocality when the address has no locality.
                        if (locality == null)
                            locality = addr.getSubLocality();

                        Main.saveOfflineUserLocalityForLocation(location, locality);
                    }
                }
            }
        }
    }

    /**
     * location must be non-null. "41.38;2.17" gives latitude 41.38 and longitude 2.17, while
     * "41.38" alone or a non-numeric part leaves clLocation null and locality "".
     */
    public void getCLLocation() {
        String[] latLng = location.split(";");

        if (latLng.length < 2) {
            locality = "";
            clLocation = null;
        }
        else {
            double lat, lng;

            try {
                lat = Double.valueOf(latLng[0]);
                lng = Double.valueOf(latLng[1]);
            }
            catch (NumberFormatException e) {
                locality = "";
                clLocation = null;
                return;
            }

            clLocation = new Location("");
            clLocation.setLongitude(lng);
            clLocation.setLatitude(lat);
        }
    }

    public String getLocality() {
        if (location == null || location.isEmpty())
            return "";

        // A cache miss returns "" at once and schedules getAddress in the background, so a later
        // call finds the stored locality. On a hit, clLocation is parsed if it is not yet set.
        locality = Main.readOfflineUserLocalityForLocation(location, true);

        if (locality == null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    getAddress();
                }
            });

            return "";
        }
        else {
            if (clLocation == null) getCLLocation();
            return locality;
        }
    }

    /**
     * Builds the sentinel user that stands for physical web venues; isPhysicalWebFakeUser
     * recognises it only when both the id and the name match.
     */
    public static UserModel getPhysicalWebFakeUser() {
        UserModel user = new UserModel();
        user.ID = -1;
        user.name = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";

        return user;
    }

    public Boolean isPhysicalWebFakeUser() {
        return (ID == -1 && name.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID"));
    }

    /**
     * locality is copied as currently held, so it stays null until getLocality or getAddress has
     * set it.
     */
    public BSKVenue objBSKVenue() {
        BSKVenue bsk = new BSKVenue();

        bsk.ID = ID;
        bsk.name = name;

        bsk.splashImgPath = splashImgPath;
        bsk.splashLQImgPath = splashLQImgPath;
        bsk.splashImgFile = splashImgFile;
        bsk.splashLQImgFile = splashLQImgFile;

        bsk.locality = locality;
        bsk.location = location;

        bsk.is_prime_venue = is_prime_venue;
        bsk.pinCode = pinCode;

        return bsk;
    }
}
