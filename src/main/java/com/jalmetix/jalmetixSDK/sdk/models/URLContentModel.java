/*
 * Holds a web page's head metadata (title, description, keywords, image and favicon) and keeps it
 * fresh. loadHead either asks APILogic for the page head or reuses cached data, and both paths end
 * in LoadHead_success. That method copies the result in, fetches the image and then the favicon as
 * a chain of file callbacks, updates the stored list and saves it offline. It finally notifies the
 * caller's delegate.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

public class URLContentModel implements StaggedFileDelegate, LoadHeadDelegate{
    /**
     * Delegate from the latest loadHead call; it is transient, so it is never serialized, and each
     * new call replaces it rather than queueing another.
     */
    private transient LoadHeadDelegate __ext_delegate;
    public Date lastHeadSync = null;
    public String url;
    public String title;
    public String description;
    public String keywords;
    @SerializedName("favicon_path")
    public String faviconPath;
    public File faviconFile;
    @SerializedName("img_path")
    public String imgPath;
    public File imgFile;

    //----LoadHeadDelegate----
    @Override
    public void LoadHead_success(URLContentModel urlContent) {
        if (urlContent == null || urlContent.url == null || urlContent.url.isEmpty())
            return;

        // Compares Date references, not their times. When loadHead passes this object itself, both
        // sides are the same reference and is_new is false, so assets load only if the favicon
        // file is still missing.
        Boolean is_new = (lastHeadSync != urlContent.lastHeadSync);

        url = urlContent.url;
        title = urlContent.title;
        description = urlContent.description;
        keywords = urlContent.keywords;
        faviconPath = urlContent.faviconPath;
        imgPath = urlContent.imgPath;
        lastHeadSync = urlContent.lastHeadSync;

        if (is_new || (faviconFile == null && faviconPath != null && !faviconPath.isEmpty()))
            loadAssets();

        URLContentsListLogic.updateItemWithURLContent(this);
        Main.saveOfflineURLContentsList();

        if (__ext_delegate != null)
            __ext_delegate.LoadHead_success(this);
    }

    //----Custom methods----
    public void loadHead() {
        loadHead(null);
    }

    public void loadHead(LoadHeadDelegate ext_delegate) {
        if (url == null || url.isEmpty()) return;
        __ext_delegate = ext_delegate;

        Date now = new Date();

        // BSKPHYSICAL_WEB_BLOCK_TIME is in seconds and is scaled by 1000 to match millisecond
        // times; inside that window the cached head is used without a request.
        if (lastHeadSync == null || now.getTime() - lastHeadSync.getTime() > WLSConfig.BSKPHYSICAL_WEB_BLOCK_TIME*1000)
            APILogic.shared().head_for_url(url, this);
        else
            LoadHead_success(this);
    }

    /**
     * Starts the chain: the image is fetched first, and its success callback then requests the
     * favicon. A missing path skips straight to the next step with a null file.
     */
    public void loadAssets() {
        if (imgPath != null && !imgPath.isEmpty())
            APILogic.shared().getFile("image", imgPath, this);
        else
            StaggedFile_hqSuccess("image", null);
    }

    //----StaggedFileDelegate----
    @Override
    public void StaggedFile_lqSuccess(String ID, File file) {
    }

    /**
     * Only the high-quality result is used. The id picks which field gets the file, and the
     * "image" branch continues the chain by requesting the favicon.
     */
    @Override
    public void StaggedFile_hqSuccess(String ID, File file) {
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("image")) {
            imgFile = file;

            if (faviconPath != null && !faviconPath.isEmpty())
                APILogic.shared().getFile("favicon", faviconPath, this);
            else
                StaggedFile_hqSuccess("favicon", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("favicon"))
            faviconFile = file;
    }

    /**
     * Copies the metadata and any loaded files into the public BSKURLContent type; the file fields
     * are null until the asset chain has delivered them.
     */
    public BSKURLContent objBSKURLContent() {
        BSKURLContent bsk = new BSKURLContent();

        bsk.url = url;
        bsk.title = title;
        bsk.description = description;
        bsk.keywords = keywords;
        bsk.faviconPath = faviconPath;
        bsk.faviconFile = faviconFile;
        bsk.imgFile = imgFile;
        bsk.imgPath = imgPath;

        return bsk;
    }
}
