// Stand-in for the Play-services class
// com.google.android.gms.auth.GooglePlayServicesAvailabilityException.
// A recoverable token failure caused by Google Play services being missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** The Play-services status code that caused the failure. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
