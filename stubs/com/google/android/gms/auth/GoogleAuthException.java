// Stand-in for the Play-services class com.google.android.gms.auth.GoogleAuthException.
// A plain checked exception for a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }

}
