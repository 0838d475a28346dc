/*
 * Writes a ContentExtModel back to JSON using the same keys the deserializers in this document
 * read. The nested content goes through the shared APIClient Gson. List fields are joined with
 * commas, and the times are formatted as "hh:mma" in Locale.US. Null or empty values are written
 * as "", which the deserializers read back as null. A null model yields an empty object.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

import android.text.TextUtils;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ContentExtSerializer implements JsonSerializer<ContentExtModel> {
    @Override
    public JsonElement serialize(ContentExtModel obj, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        if (obj != null) {
            json.add("content", APIClient.shared().gson().toJsonTree(obj.content));
            // {"1","5"} becomes "1,5". A null or empty array becomes "", and reading that back
            // leaves days null.
            json.addProperty("days", (obj.days != null && obj.days.length > 0 ? TextUtils.join(",", new ArrayList<String>(Arrays.asList(obj.days))) : ""));
            json.addProperty("profile_gender", (obj.profile_genders != null && obj.profile_genders.length > 0 ? TextUtils.join(",", new ArrayList<String>(Arrays.asList(obj.profile_genders))) : ""));
            json.addProperty("profile_age", (obj.profile_ages != null && obj.profile_ages.length > 0 ? TextUtils.join(",", new ArrayList<String>(Arrays.asList(obj.profile_ages))) : ""));

            SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.US);
            // Times are written as text like "09:30PM", the form the deserializers parse. A null
            // time is written as "", which fails parsing on read and so returns as null.
            json.addProperty("from_tm", obj.fromTm != null ? formatter.format(obj.fromTm) : "");
            json.addProperty("to_tm", obj.toTm != null ? formatter.format(obj.toTm) : "");

            json.addProperty("profile_label_ids", (obj.profile_labels != null && obj.profile_labels.length > 0 ? TextUtils.join(",", new ArrayList<String>(Arrays.asList(obj.profile_labels))) : ""));
        }

        return json;
    }
}
