/*
 * Public-field data holder for one barcode; is_prime_campaign may be null.
 */
package com.jalmetix.jalmetixSDK;

public class BSKBarcode {

    public long ID;
    public String name;
    public String code;
    public int type;
    public long userID;
    public java.lang.Boolean is_prime_campaign;

}
