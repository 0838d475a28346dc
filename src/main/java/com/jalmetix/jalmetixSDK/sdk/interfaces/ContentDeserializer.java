/*
 * Turns one JSON object into a ContentModel by copying each known key into its field when the key
 * is present. Nested parts go back through the shared APIClient Gson: "user" becomes a UserModel
 * and each "langs" entry a ContentLangModel. The default language is built from this same
 * top-level object, not from a nested one. The fields user, langs, updated, headerImg and
 * notification_block_time are reset here, so a missing key leaves them null or 0.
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

public class ContentDeserializer implements JsonDeserializer<ContentModel> {
    @Override
    public ContentModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject requires the element to be a JSON object. The key tests below check only
        // that a key is present, so a key holding JSON null still reaches its getAs call.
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
        // The nested object is parsed by whatever UserModel adapter the shared Gson instance has.
        // user stays null when the key is absent.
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

        // default content lang
        obj.defaultLang = ContentLangModel.initWithJsonObject(jsonObject);

        // content langs
        obj.langs = null;
        if (jsonObject.get("langs") != null && jsonObject.get("langs").isJsonArray()) {
            JsonArray jsonLangs = jsonObject.get("langs").getAsJsonArray();
            // An empty array leaves langs null rather than an empty list, so readers must treat
            // null as no extra languages.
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
        // The "updated" key must be present: get returns null for a missing key, and isJsonNull is
        // called on that result. Only ParseException is caught, which leaves updated null for text
        // that does not match the pattern.
        try {
            if (!jsonObject.get("updated").isJsonNull()) {
                // The pattern uses a 24-hour clock and sets no time zone, so the text is read in
                // the device's default zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                obj.updated = formatter.parse(jsonObject.get("updated").getAsString());
            }
        } catch (ParseException ex) {
            DebugLog.i("contentmodel deserializer => parse exception => updated : " + ex.getMessage());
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
        // The value is read as text, so a JSON number and a numeric string both work: 300 and
        // "300" each give 300L. An empty string keeps 0, and non-numeric text throws
        // NumberFormatException out of deserialize.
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


        // headerImg is never filled from JSON. isLoyalty is true only when is_loyalty equals 1, so
        // 0 and 2 both give false.
        return obj;
    }
}
