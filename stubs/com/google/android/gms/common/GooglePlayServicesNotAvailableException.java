/*
 * Stand-in for Google Play services maps (not the real library): the app compiles and runs
 * against it here, where the maps renderer cannot run. See README.md.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
