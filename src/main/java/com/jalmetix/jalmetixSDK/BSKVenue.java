/*
 * Public-field data holder for a venue; both splash images are held as a path string and a File,
 * and is_prime_venue may be null.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKVenue {

    public long ID;
    public String name;
    public String splashImgPath;
    public String splashLQImgPath;
    public File splashImgFile;
    public File splashLQImgFile;
    public String locality;
    /**
     * Format: "lat;lng".
     */
    public String location;
    public String pinCode;
    public java.lang.Boolean is_prime_venue;

}
