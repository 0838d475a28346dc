/*
 * Public-field data record for one piece of content, with text, image paths and files, theme
 * settings, parent spot, loyalty link and call-to-action entries. It has no behaviour, so callers
 * fill and read the fields directly.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;
import java.util.Date;
import java.util.List;

public class BSKContent {

    public long ID;
    public String langID;
    public Integer categoryIdx;
    public BSKVenue user;

    public String name;
    public String title;
    public String subtitle;

    public String text;

    public String imgPath;
    public File imgFile;
    public String lqImgPath;
    public File lqImgFile;
    public String youtubeVideoID;
    public Boolean themeHasImg;
    public int themeColor;
    public String themeID;

    public long parentSpotID;
    public int parentSpotType;

    /**
     * Spot-type codes. The numbering skips 5 and 6, so code should compare against these names
     * rather than assume a contiguous range.
     */
    public static int BSKSPOT_TYPE_BEACON = 1;
    public static int BSKSPOT_TYPE_WIFI = 2;
    public static int BSKSPOT_TYPE_GEOFENCE = 3;
    public static int BSKSPOT_TYPE_PUSH = 4;
    public static int BSKSPOT_TYPE_BARCODE = 7;

    public String headerImgPath;
    public File headerImg;
    public String headerTitle;
    public Date updated;
    public String pushText;
    /**
     * isLoyalty starts as false rather than null, unlike themeHasImg, which has no initializer.
     */
    public java.lang.Boolean isLoyalty = false;
    public long loyaltyID;
    public List<BSKCTACall> CTAs;
    public long userID;

}
