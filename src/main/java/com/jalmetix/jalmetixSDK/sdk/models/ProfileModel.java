/*
 * Holds a user's profile data and maps a birth date to an age-group index.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.core.Base;

import java.util.Date;

public class ProfileModel {
    public Date birthDate;
    public int gender;
    public String name;
    public String surname;
    public String email;

    //---Static methods---
    public static int ageGroupFromBirthDate(Date birth_date) {
        int groupIndex = 0;

        if (birth_date == null)
            return 0; //0: Age unknown

        // Age is the difference of the years Base.getYear gives for now and for the birth date, so
        // months and days play no part.
        int age = Base.getYear(new Date()) - Base.getYear(birth_date);

        // Exclusive upper bounds of groups 1 to 5: age 25 fails 12 and 20 and passes 30, giving
        // group 3; age 70 passes none and gets 0, the same as an unknown age.
        int[] age_groups = {12, 20, 30, 56, 66};
        Boolean found = false;

        int idx = 1;
        for (int age_group : age_groups) {
            if (age < age_group) {
                groupIndex = idx;
                found = true;
                break;
            }
            idx++;
        }

        if (!found)
            groupIndex = 0;

        return groupIndex;
    }
}
