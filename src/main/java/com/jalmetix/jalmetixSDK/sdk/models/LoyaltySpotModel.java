package com.jalmetix.jalmetixSDK.sdk.models;

/**
 * The loyalty attached to a spot, and the points a visit of that spot adds. JSON:
 * { "loyalty": <Loyalty>, "add_points": int }.
 */
public class LoyaltySpotModel
{
	public LoyaltyModel loyalty;
	public int addPoints;
}
