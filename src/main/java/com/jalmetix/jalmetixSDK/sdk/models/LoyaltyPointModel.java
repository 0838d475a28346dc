/*
 * Plain holder for a points count with its ID and last update time.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import java.util.Date;

public class LoyaltyPointModel
{
    public long ID;
    public int points;
    public Date last_update;
}
