// Stand-in for the Play-services class com.google.android.gms.auth.GoogleAuthUtil.
// No tokens are fetched from anywhere: a fixed-form stand-in token is made up for the chosen
// account, so the project's code (and a stand-in Drive server) can run without Play services.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** Prefix of every token this stand-in hands out. */
    public static final String TOKEN_PREFIX = "standin-token-";

    private GoogleAuthUtil() {
    }

    /**
     * Gives a stand-in token for the account: TOKEN_PREFIX followed by the account name.
     * Refuses with GoogleAuthException when no account is chosen (null or empty name).
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account chosen: cannot give a token");
        }
        return TOKEN_PREFIX + accountName;
    }

    /** Nothing is cached by this stand-in, so there is nothing to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
