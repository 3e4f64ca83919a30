// Stand-in for the Play-services class com.google.android.gms.common.GooglePlayServicesUtil.
// Plain code with no Play services behind it: it always reports that services are present,
// and its error dialog is an ordinary AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** The ConnectionResult SUCCESS code: Google Play services are present and usable. */
    public static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    /** Always answers that services are present. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** A plain dialog telling the user that Google Play services are unavailable. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are unavailable (code " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
