/*
 * Holds a content item with its per-language versions, loads its images and CTA assets in a fixed
 * chain, and then tells a delegate. loadAssets starts with the image of the language picked by
 * contentLang, then the header image, then the user's splash image. Each step is started from the
 * StaggedFile callback of the step before and is keyed by a string ID; a missing path skips
 * straight to the next step. CTAs then load one at a time through LoadAssets_end, and the delegate
 * gets endID after the last one.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTACall;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentModel implements StaggedFileDelegate, LoadAssetsDelegate
{
    @SerializedName("id")                           public long ID;
    @SerializedName("user_id")                      public long userID;
    public String name;
    public String label;
    @SerializedName("theme_id")                     public String themeID;
    public Boolean themeHasImg;
    public Boolean isLoyalty = false;
    public Date updated;

    public ContentLangModel defaultLang;
    public List<ContentLangModel> langs;

    @SerializedName("category")                     public Integer categoryIdx;

    @SerializedName("loyalty_id")                   public long loyaltyID;
    public long notification_block_time;

    public int themeColor;
    public String headerTitle;
    public String headerImgPath;
    public transient File headerImg;

    /**
     * Runtime trigger state, transient so Gson leaves it out.
     */
    public transient Boolean isGeofenceTriggered = false;
    public transient Boolean isBeaconTriggered = false;
    public transient double triggerTCPPV;
    public transient int triggerProximity;

    @SerializedName("campaign_id")                  public long campaignID;
    @SerializedName("parent_spot_id")               public long parentSpotID;
    public int parentSpotType;

    public UserModel user;

    /**
     * Progress of one asset load: the delegate to tell, the index of the next CTA, and the ID
     * reported at the end. loadAssets resets all three, so each call restarts the chain.
     */
    private transient LoadAssetsDelegate __delegate;
    private transient int __loadAssets_currentStep = 0;
    private transient long endID = 0;

    /**
     * Picks the language whose langID matches the device locale's language code, ignoring case;
     * for example locale "fr" picks the entry with langID "fr". With no match, or with no langs,
     * it returns defaultLang, which may be null. It is evaluated again on every use.
     */
    public ContentLangModel contentLang()
    {
        String curLang = Locale.getDefault().getLanguage().toLowerCase();
        ContentLangModel ret = null;
        if (langs != null && langs.size()>0)
        {
            for(ContentLangModel lang : langs)
            {
                if (lang.langID.equalsIgnoreCase(curLang))
                {
                    ret = lang;
                    break;
                }
            }
        }
        //  Default language
        if (ret == null) ret = defaultLang;

        return ret;
    }

    public void loadAssets(LoadAssetsDelegate delegate)
    {
        __delegate = delegate;
        __loadAssets_currentStep = 0;
        // The ID to report is saved now, because LoadAssets_end receives the CTA's ID (0 from
        // CTACallModel) and not this content's.
        endID = ID;

        // contentLang() must not return null here. With no image path the chain continues
        // synchronously, as if the image had loaded as null.
        if (contentLang().imgPath != null && !contentLang().imgPath.isEmpty())
            APILogic.shared().staggedFile("content_image", contentLang().imgPath, contentLang().lqImgPath, this);
        else
            StaggedFile_hqSuccess("content_image", null);
    }

    /**
     * Loads the CTA at the current index with this object as delegate, or ends the chain when
     * there are no CTAs or the index is past the list.
     */
    private void loadAssetsStep()
    {
        if (contentLang().CTAs != null && __loadAssets_currentStep < contentLang().CTAs.size())
            contentLang().CTAs.get(__loadAssets_currentStep).loadAssets(this);
        else
        {
            if (__delegate != null)
                __delegate.LoadAssets_end(endID);
        }
    }

    @Override
    public void LoadAssets_end(long ID)
    {
        // Moves on once a CTA reports done. With 2 CTAs, the first end makes the step 1, so CTA 1
        // loads; the second end makes it 2, which is not below the size, so the delegate gets
        // endID.
        __loadAssets_currentStep ++;
        if ((contentLang().CTAs != null && __loadAssets_currentStep < contentLang().CTAs.size()) || __delegate == null)
        {
            if (__loadAssets_currentStep < contentLang().CTAs.size())
                loadAssetsStep();
        }
        else
        {
            __delegate.LoadAssets_end(endID);
        }
    }

    /**
     * Each ID names the step just finished and starts the next one. content_image stores the image
     * and moves to header_image. header_image stores the header and moves to user_splash_image or
     * to next. user_splash_image stores the splash and moves to next. next begins the CTAs.
     * Skipped steps pass a null file, which is stored as null.
     */
    @Override
    public void StaggedFile_hqSuccess(String ID, File file)
    {
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("content_image"))
        {
            contentLang().imgFile = file;
            if (headerImgPath != null && !headerImgPath.isEmpty())
                APILogic.shared().staggedFile("header_image", headerImgPath, "", this);
            else
                StaggedFile_hqSuccess("header_image", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("header_image"))
        {
            headerImg = file;
            if (user != null && user.splashImgPath != null && !user.splashImgPath.isEmpty())
                APILogic.shared().staggedFile("user_splash_image", user.splashImgPath, "", this);
            else
                StaggedFile_hqSuccess("next", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("user_splash_image"))
        {
            // This ID is requested only from the header step, after user and its splash path were
            // checked.
            user.splashImgFile = file;
            StaggedFile_hqSuccess("next", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("next"))
        {
            //  Load CTA assets
            if (contentLang().CTAs != null && contentLang().CTAs.size() > 0 && __loadAssets_currentStep < contentLang().CTAs.size())
                loadAssetsStep();
            else
            {
                if (__delegate != null)
                    __delegate.LoadAssets_end(endID);
            }
        }
    }

    /**
     * Follows the same chain but stores the low-quality files. Its header step stores no file and
     * requests the user's low-quality splash path. Skip paths call StaggedFile_hqSuccess, so one
     * chain can move between the two callbacks.
     */
    @Override
    public void StaggedFile_lqSuccess(String ID, File file)
    {
        if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("content_image"))
        {
            contentLang().lqImgFile = file;
            if (headerImgPath != null && !headerImgPath.isEmpty())
                APILogic.shared().staggedFile("header_image", headerImgPath, "", this);
            else
                StaggedFile_hqSuccess("header_image", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("header_image"))
        {
            if (user != null && user.splashLQImgPath != null && !user.splashLQImgPath.isEmpty())
                APILogic.shared().staggedFile("user_splash_image", user.splashLQImgPath, "", this);
            else
                StaggedFile_hqSuccess("next", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("user_splash_image"))
        {
            user.splashLQImgFile = file;
            StaggedFile_hqSuccess("next", null);
        }
        else if (ID != null && !ID.isEmpty() && ID.equalsIgnoreCase("next"))
        {
            //  Load CTA assets
            if (contentLang().CTAs != null && contentLang().CTAs.size() > 0 && __loadAssets_currentStep < contentLang().CTAs.size())
                loadAssetsStep();
            else
            {
                if (__delegate != null)
                    __delegate.LoadAssets_end(endID);
            }
        }
    }

    /**
     * Flattens the content using the current contentLang() values. CTAs become an empty list, not
     * null, when the language has none, and user is converted through objBSKVenue when present.
     * label, termsLink, notification_block_time, campaignID and the trigger state are not copied.
     */
    public BSKContent objBSKContent()
    {
        BSKContent bsk = new BSKContent();

        bsk.ID = ID;
        bsk.userID = userID;
        bsk.name = name;
        bsk.themeID = themeID;
        bsk.themeHasImg = themeHasImg;
        bsk.updated = updated;

        bsk.langID = contentLang().langID;
        bsk.imgPath = contentLang().imgPath;
        bsk.lqImgPath = contentLang().lqImgPath;
        bsk.imgFile = contentLang().imgFile;
        bsk.lqImgFile = contentLang().lqImgFile;
        bsk.youtubeVideoID = contentLang().youtubeVideoID;

        bsk.title = contentLang().title;
        bsk.subtitle = contentLang().subtitle;
        bsk.text = contentLang().text;
        bsk.pushText = contentLang().pushText;
        bsk.categoryIdx = categoryIdx;

        ArrayList<BSKCTACall> _ctas = new ArrayList<BSKCTACall>();
        if (contentLang().CTAs != null && !contentLang().CTAs.isEmpty())
        {
            for (CTACallModel call : contentLang().CTAs)
            {
                _ctas.add(call.objBSKCTACall());
            }
        }
        bsk.CTAs = _ctas;

        bsk.themeColor = themeColor;
        bsk.headerTitle = headerTitle;
        bsk.headerImgPath = headerImgPath;
        bsk.headerImg = headerImg;

        bsk.isLoyalty = isLoyalty;
        bsk.loyaltyID = loyaltyID;
        bsk.parentSpotID = parentSpotID;
        bsk.parentSpotType = parentSpotType;

        bsk.user = user != null ? user.objBSKVenue() : null;

        return bsk;
    }
}
