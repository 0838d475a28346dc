/*
 * Public-field data holder for a circular geofence (centre and radius); is_prime_campaign may be
 * null.
 */
package com.jalmetix.jalmetixSDK;

public class BSKGeofence {

    public long ID;
    public String name;
    public double latitude;
    public double longitude;
    /**
     * Metres.
     */
    public float radius;
    public long userID;
    public java.lang.Boolean is_prime_campaign;

}
