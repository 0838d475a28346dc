/*
 * Builds a ContentModel from JSON in which the default language sits in its own nested
 * "default_lang" object. The top-level variant in this document instead builds the default
 * language from the outer object itself. Every other key is read the same way as in that variant.
 * User and "langs" entries are parsed through the shared APIClient Gson, and keys that are absent
 * leave their fields unset.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mustafaferhan.debuglog.DebugLog;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ContentDeserializerAsModel implements JsonDeserializer<ContentModel> {
    @Override
    public ContentModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON object, or getAsJsonObject throws. Presence checks below test
        // only for the key, so explicit JSON null values reach the getters.
        final JsonObject jsonObject = json.getAsJsonObject();

        ContentModel obj = new ContentModel();

        // content ID
        if (jsonObject.get("id") != null) obj.ID = jsonObject.get("id").getAsLong();

        // content NAME
        if (jsonObject.get("name") != null) obj.name = jsonObject.get("name").getAsString();

        // content label
        if (jsonObject.get("label") != null) obj.label = jsonObject.get("label").getAsString();

        // content campaignID
        if (jsonObject.get("campaign_id") != null) obj.campaignID = jsonObject.get("campaign_id").getAsLong();

        // content userID
        if (jsonObject.get("user_id") != null) obj.userID = jsonObject.get("user_id").getAsLong();

        // content User
        obj.user = null;
        // The user field is cleared first, so it stays null unless a "user" object is given. Its
        // parsing then depends on the shared Gson's UserModel handling.
        if (jsonObject.get("user") != null) {
            obj.user = APIClient.shared().gson().fromJson(jsonObject.get("user"), UserModel.class);
            if (obj.user != null) {
                obj.user.getLocality();
            }
        }

        // content theme ID
        if (jsonObject.get("theme_id") != null) obj.themeID = jsonObject.get("theme_id").getAsString();

        // content theme has img
        if (jsonObject.get("theme_has_img") != null) obj.themeHasImg = jsonObject.get("theme_has_img").getAsBoolean();

        // default language for the content
        if (jsonObject.get("default_lang") != null) obj.defaultLang = ContentLangModel.initWithJsonObject(jsonObject.get("default_lang").getAsJsonObject());

        // content langs
        obj.langs = null;
        // langs is filled only from a non-empty array. A missing key, a non-array value or [] all
        // leave it null.
        if (jsonObject.get("langs") != null && jsonObject.get("langs").isJsonArray()) {
            JsonArray jsonLangs = jsonObject.get("langs").getAsJsonArray();
            if (jsonLangs != null && jsonLangs.size() > 0) {
                obj.langs = new ArrayList<>();
                for (JsonElement lang : jsonLangs) {
                    obj.langs.add(APIClient.shared().gson().fromJson(lang, ContentLangModel.class));
                }
            }
        }

        // content Category Id
        if (jsonObject.get("category") != null) obj.categoryIdx = jsonObject.get("category").getAsInt();

        // content updated
        obj.updated = null;
        // get("updated") is dereferenced without a presence check, so the key is required. A
        // string that fails the pattern is logged and leaves updated null. Any other exception
        // passes through.
        try {
            if (!jsonObject.get("updated").isJsonNull()) {
                // The 24-hour pattern has no zone, so parsing uses the device default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                obj.updated = formatter.parse(jsonObject.get("updated").getAsString());
            }
        } catch (ParseException ex) {
            DebugLog.i("contentmodel deserializer as model => parse exception => updated : " + ex.getMessage());
        }

        // content theme COLOR
        if (jsonObject.get("theme_color") != null) obj.themeColor = jsonObject.get("theme_color").getAsInt();

        // content headerImgPath
        if (jsonObject.get("header_img_path") != null) obj.headerImgPath = jsonObject.get("header_img_path").getAsString();

        // content headerImg
        obj.headerImg = null;

        // content headerTitle
        if (jsonObject.get("header_title") != null) obj.headerTitle = jsonObject.get("header_title").getAsString();

        // content notificationBlockTime
        obj.notification_block_time = 0L;
        // The value is read as a string, so 45 and "45" both yield 45L. "" keeps the 0 set just
        // above, and non-numeric text raises NumberFormatException to the caller.
        if (jsonObject.get("notification_block_time") != null) {
            String strBlockTime = jsonObject.get("notification_block_time").getAsString();
            if (strBlockTime != null && !strBlockTime.isEmpty()) {
                obj.notification_block_time = Long.valueOf(strBlockTime);
            }
        }

        // content isLoyality
        if (jsonObject.get("is_loyalty") != null) obj.isLoyalty = jsonObject.get("is_loyalty").getAsInt() == 1;

        // content loyaltyID
        if (jsonObject.get("loyalty_id") != null) obj.loyaltyID = jsonObject.get("loyalty_id").getAsLong();

        // content parentSpotID
        if (jsonObject.get("parent_spot_id") != null) obj.parentSpotID = jsonObject.get("parent_spot_id").getAsLong();

        // content parentSpotType
        if (jsonObject.get("parent_spot_type") != null) obj.parentSpotType = jsonObject.get("parent_spot_type").getAsInt();


        // headerImg is always null on return. isLoyalty is true only for an is_loyalty value of
        // exactly 1.
        return obj;
    }
}
