/*
 * Builds a ContentExtModel that wraps a ContentModel with scheduling and audience filters. The
 * "content" object is parsed by the shared APIClient Gson. Days, ages, genders and label ids may
 * each arrive as a JSON array or as one comma-separated string. jsonArrayToStrings handles the
 * array form, and String.split handles the string form. The times "from_tm" and "to_tm" are parsed
 * as 12-hour clock times with an AM/PM marker. A time that fails to parse is silently left null.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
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

public class ContentExtDeserializer implements JsonDeserializer<ContentExtModel> {
    @Override
    public ContentExtModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws for any element that is not a JSON object.
        final JsonObject jsonObject = json.getAsJsonObject();
        ContentExtModel obj;

        // convert object
        if (jsonObject == null) {
            obj = null;
        } else {
            obj = new ContentExtModel();

            // content
            obj.content = null;
            // The nested content is parsed by whatever ContentModel adapter the shared Gson has
            // registered.
            if (jsonObject.get("content") != null) obj.content = APIClient.shared().gson().fromJson(jsonObject.get("content"),ContentModel.class);

            // days
            obj.days = null;
            // For an array, each element is read as text. For a string, it is split on commas
            // without trimming, so "1, 2" gives "1" and " 2". An empty string or an empty array
            // leaves days null.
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
                // Locale.US fixes the AM/PM markers as "AM" and "PM". "hh:mma" expects text like
                // "09:30PM", so only the time of day is set.
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.US);
                // A missing key or a JSON null gives null. Unparsable text throws ParseException,
                // which the empty catch swallows, so fromTm stays null.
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
            // The JSON key is singular "profile_age", while the field is profile_ages. The
            // array-or-comma-string rule used for days applies here too.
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
            // Label ids are kept as strings, either from an array or split from text like "4,7"
            // into "4" and "7".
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
     * Returns null for a null or empty array, and otherwise one string per element in order, so
     * [1,2] gives "1" and "2".
     */
    private String[] jsonArrayToStrings(JsonArray jsonA) {
        String[] result = null;
        if (jsonA != null && jsonA.size() != 0) {
            ArrayList<String> vals = new ArrayList<String>();

            for (JsonElement el: jsonA) {
                // getAsString needs each element to be a primitive; object elements throw.
                vals.add(el.getAsString());
            }

            if (vals.size() > 0) {
                result = vals.toArray(new String[vals.size()]);
            }
        }

        return result;
    }
}
