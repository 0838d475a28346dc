/*
 * Public-field data record for a loyalty entry, with points, a maximum and a type code.
 * auto_points and pinConfirm start as false, not null.
 */
package com.jalmetix.jalmetixSDK;

public class BSKLoyalty {

    public static int BSKLOYALTY_TYPE_POINTS = 1;
    public static int BSKLOYALTY_TYPE_STAMPS = 2;
    public static int BSKLOYALTY_TYPE_COUPON = 3;
    public static int BSKLOYALTY_TYPE_BARCODE = 4;

    public long ID;
    public int points;
    public int maxPoints;
    public int type;
    public java.lang.Boolean auto_points = false;
    public java.lang.Boolean pinConfirm = false;

}
