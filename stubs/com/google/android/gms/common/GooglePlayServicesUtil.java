/*
 * Stand-in for Google Play services maps (not the real library): the app compiles and runs
 * against it here, where the maps renderer cannot run. See README.md.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** The stand-in is always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Map stand-in: no third-party map data or software is shown here.";
    }
}
