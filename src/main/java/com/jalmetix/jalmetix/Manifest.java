/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.jalmetix.jalmetix;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.beatid.beatapp.permission.C2D_MESSAGE";
    }
}
