// Stand-in for the Play-services class com.google.android.gms.auth.UserRecoverableAuthException.
// A token failure the user can fix by going through the intent it carries.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The intent to start so the user can recover; may be null. */
    public Intent getIntent() {
        return intent;
    }
}
