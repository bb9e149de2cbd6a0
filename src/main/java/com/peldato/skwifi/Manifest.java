/*
 * Holds the app's permission name constant, with its string value.
 */
package com.peldato.skwifi;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="lib.ui.permission.MAPS_RECEIVE";
    }
}
