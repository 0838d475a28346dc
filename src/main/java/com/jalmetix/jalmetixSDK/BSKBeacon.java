/*
 * Public-field data record for a beacon, with two protocol code constants. It has no methods or
 * validation, so each field starts at its Java default, and is_prime_campaign starts at null.
 */
package com.jalmetix.jalmetixSDK;

import java.util.UUID;

public class BSKBeacon {

    public static final int BSKBEACON_PROTOCOL_IBEACON = 1;
    public static final int BSKBEACON_PROTOCOL_EDDYSTONE = 2;

    public long ID;
    public UUID uuid;
    public String instanceID;
    public String namespaceID;
    public long major;
    public long minor;
    public int protocol;
    public String name;
    public long userID;
    public java.lang.Boolean is_prime_campaign;

}
