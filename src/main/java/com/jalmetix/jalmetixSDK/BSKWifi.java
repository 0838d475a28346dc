/*
 * Public-field data holder for a Wi-Fi network; is_prime_campaign may be null.
 */
package com.jalmetix.jalmetixSDK;

public class BSKWifi {

    public long ID;
    public String name;
    public String ssid;
    public String bssid;
    public long userID;
    public java.lang.Boolean is_prime_campaign;

}
