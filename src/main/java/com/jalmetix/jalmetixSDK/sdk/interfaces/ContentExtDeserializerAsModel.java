/*
 * Builds a ContentExtModel the same way as the APIClient-based variant in this document. The
 * difference is that the nested "content" object is parsed with the Gson returned by
 * Main.getGsonForModelStruct. Scheduling and audience lists accept either a JSON array or a
 * comma-separated string. Times use the "hh:mma" pattern with Locale.US. Failed time parses leave
 * the field null, and empty inputs leave the lists null.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ContentExtDeserializerAsModel implements JsonDeserializer<ContentExtModel> {
    @Override
    public ContentExtModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Non-object input makes getAsJsonObject throw before any field is read.
        final JsonObject jsonObject = json.getAsJsonObject();
        ContentExtModel obj;

        // convert object
        if (jsonObject == null) {
            obj = null;
        } else {
            obj = new ContentExtModel();

            // content
            obj.content = null;
            // The content is parsed with the Gson returned by Main.getGsonForModelStruct rather
            // than APIClient's, so that instance's ContentModel handling decides its parsing.
            if (jsonObject.get("content") != null) obj.content = Main.getGsonForModelStruct().fromJson(jsonObject.get("content"),ContentModel.class);

            // days
            obj.days = null;
            // Both input forms end up in one array. ["1","5"] and "1,5" each give "1" and "5".
            // Split pieces are not trimmed, and "" leaves days null.
            if (jsonObject.get("days") != null && !jsonObject.get("days").isJsonNull()){
                if (jsonObject.get("days").isJsonArray()) {
                    obj.days = jsonArrayToStrings(jsonObject.get("days").getAsJsonArray());
                } else if (jsonObject.get("days").getAsString() != null && !jsonObject.get("days").getAsString().isEmpty()) {
                    obj.days = jsonObject.get("days").getAsString().split(",");
                }
            }

            // from tm
            obj.fromTm = null;
            try {
                // With Locale.US and "hh:mma", text such as "07:15AM" parses. Only the time of day
                // is meaningful in the result.
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.US);
                // A missing or null key yields null. A ParseException is swallowed by the empty
                // catch, leaving fromTm null.
                obj.fromTm = jsonObject.get("from_tm") == null || jsonObject.get("from_tm").isJsonNull() ? null : formatter.parse(jsonObject.get("from_tm").getAsString());
            } catch (ParseException e) { }

            // to tm
            obj.toTm = null;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.US);
                obj.toTm = jsonObject.get("to_tm") == null || jsonObject.get("to_tm").isJsonNull() ? null : formatter.parse(jsonObject.get("to_tm").getAsString());
            } catch (ParseException e) { }

            // profile ages
            obj.profile_ages = null;
            // Field profile_ages is read from the singular key "profile_age", accepting an array
            // or a comma-joined string.
            if (jsonObject.get("profile_age") != null && !jsonObject.get("profile_age").isJsonNull()){
                if (jsonObject.get("profile_age").isJsonArray()) {
                    obj.profile_ages = jsonArrayToStrings(jsonObject.get("profile_age").getAsJsonArray());
                } else if (jsonObject.get("profile_age").getAsString() != null && !jsonObject.get("profile_age").getAsString().isEmpty()) {
                    obj.profile_ages = jsonObject.get("profile_age").getAsString().split(",");
                }
            }

            // profile genders
            obj.profile_genders = null;
            if (jsonObject.get("profile_gender") != null && !jsonObject.get("profile_gender").isJsonNull()){
                if (jsonObject.get("profile_gender").isJsonArray()) {
                    obj.profile_genders = jsonArrayToStrings(jsonObject.get("profile_gender").getAsJsonArray());
                } else if (jsonObject.get("profile_gender").getAsString() != null && !jsonObject.get("profile_gender").getAsString().isEmpty()) {
                    obj.profile_genders = jsonObject.get("profile_gender").getAsString().split(",");
                }
            }

            // profile labels
            obj.profile_labels = null;
            // Reads "profile_label_ids" into profile_labels, either element by element or by
            // splitting on commas.
            if (jsonObject.get("profile_label_ids") != null && !jsonObject.get("profile_label_ids").isJsonNull()){
                if (jsonObject.get("profile_label_ids").isJsonArray()) {
                    obj.profile_labels = jsonArrayToStrings(jsonObject.get("profile_label_ids").getAsJsonArray());
                } else if (jsonObject.get("profile_label_ids").getAsString() != null && !jsonObject.get("profile_label_ids").getAsString().isEmpty()) {
                    obj.profile_labels = jsonObject.get("profile_label_ids").getAsString().split(",");
                }
            }
        }

        return obj;
    }
    /**
     * Gives null for a null or empty array; otherwise gives the elements' string forms in their
     * original order.
     */
    private String[] jsonArrayToStrings(JsonArray jsonA) {
        String[] result = null;
        if (jsonA != null && jsonA.size() != 0) {
            ArrayList<String> vals = new ArrayList<String>();

            for (JsonElement el: jsonA) {
                vals.add(el.getAsString());
            }

            if (vals.size() > 0) {
                result = vals.toArray(new String[vals.size()]);
            }
        }

        return result;
    }
}
