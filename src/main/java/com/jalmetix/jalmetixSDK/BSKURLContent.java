/*
 * Public-field data holder for a web page's metadata; each image is kept both as a path string and
 * as a File.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;

public class BSKURLContent {

    public String url;
    public String title;
    public String description;
    public String keywords;
    public String faviconPath;
    public File faviconFile;
    public String imgPath;
    public File imgFile;

}
