/*
 * Gson data holder that pairs a content with targeting rules: a from/to time window, days, and
 * lists of profile ages, genders and label IDs.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ContentExtModel
{
    public ContentModel content;
    public Date fromTm;
    public Date toTm;
    public String[] days;
    @SerializedName("profile_age")          public String[] profile_ages;
    @SerializedName("profile_gender")       public String[] profile_genders;
    @SerializedName("profile_label_ids")    public String[] profile_labels;
}
