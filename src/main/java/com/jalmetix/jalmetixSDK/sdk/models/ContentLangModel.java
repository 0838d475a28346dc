/*
 * Holds one language version of a content: image paths and their loaded files, a video ID, texts
 * and CTAs. initWithJsonObject builds it by hand from a Gson JsonObject, reading each key only
 * when it is present and not JSON null. Each CTA is parsed with the shared Gson instance from
 * APIClient.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentLangModel
{
    @SerializedName("lang_id")          public String langID;

    public String imgPath;
    public String lqImgPath;
    /**
     * Transient files are filled later by asset loading in ContentModel and never come from JSON.
     */
    public transient File imgFile;
    public transient File lqImgFile;

    @SerializedName("youtube_video_id") public String youtubeVideoID;
    public String title;
    public String subtitle;
    public String termsLink;
    public String text;
    public String pushText;
    @SerializedName("ctas")             public List<CTACallModel> CTAs = new ArrayList<CTACallModel>();

    public static ContentLangModel initWithJsonObject(JsonObject jsonObject)
    {
        ContentLangModel obj = new ContentLangModel();

        // A missing, JSON-null or empty lang_id falls back to "default", so langID is never null
        // after this method; ContentModel.contentLang compares against it without a null check.
        obj.langID = null;
        if(jsonObject.get("lang_id")!=null && !jsonObject.get("lang_id").isJsonNull())
        {
            String lang_id = jsonObject.get("lang_id").getAsString();
            if (lang_id!=null && !lang_id.isEmpty())
            {
                obj.langID = lang_id;
            }
        }
        if (obj.langID == null)
        {
            obj.langID = "default";
        }

        // Absent or JSON-null keys leave the field null rather than an empty string.
        if(jsonObject.get("img_path")!=null && !jsonObject.get("img_path").isJsonNull())
            obj.imgPath = jsonObject.get("img_path").getAsString();
        if(jsonObject.get("lq_img_path")!=null && !jsonObject.get("lq_img_path").isJsonNull())
            obj.lqImgPath = jsonObject.get("lq_img_path").getAsString();
        // Files start null; ContentModel's load sets them, or leaves them null when a path is
        // missing.
        obj.imgFile = null;
        obj.lqImgFile = null;

        if(jsonObject.get("youtube_video_id")!=null && !jsonObject.get("youtube_video_id").isJsonNull())
            obj.youtubeVideoID = jsonObject.get("youtube_video_id").getAsString();
        if(jsonObject.get("title")!=null && !jsonObject.get("title").isJsonNull())
            obj.title = jsonObject.get("title").getAsString();
        if(jsonObject.get("subtitle")!=null && !jsonObject.get("subtitle").isJsonNull())
            obj.subtitle = jsonObject.get("subtitle").getAsString();
        if(jsonObject.get("text")!=null && !jsonObject.get("text").isJsonNull())
            obj.text = jsonObject.get("text").getAsString();
        if(jsonObject.get("push_text")!=null && !jsonObject.get("push_text").isJsonNull())
            obj.pushText = jsonObject.get("push_text").getAsString();
        if(jsonObject.get("terms_link")!=null && !jsonObject.get("terms_link").isJsonNull())
            obj.termsLink = jsonObject.get("terms_link").getAsString();

        // CTAs is set to null, replacing the field's empty-list default. It stays null when ctas
        // is missing, not an array, or empty; for example "ctas": [] gives null, so callers must
        // check for null.
        obj.CTAs = null;
        if (jsonObject.get("ctas") != null && jsonObject.get("ctas").isJsonArray())
        {
            JsonArray jsonCtas = jsonObject.get("ctas").getAsJsonArray();
            if (jsonCtas != null && jsonCtas.size() > 0)
            {
                obj.CTAs = new ArrayList<CTACallModel>();
                for (JsonElement cta : jsonCtas)
                {
                    // Each element is deserialized as a CTACallModel, so its transient delegate
                    // starts null.
                    obj.CTAs.add(APIClient.shared().gson().fromJson(cta, CTACallModel.class));
                }
            }
        }

        return obj;
    }
}
