/*
 * Stand-in for Google Play services maps (not the real library): the app compiles and runs
 * against it here, where the maps renderer cannot run. See README.md.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
