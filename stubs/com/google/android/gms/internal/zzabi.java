// Stand-in for the Play-services interface com.google.android.gms.internal.zzabi.
// The listener a GoogleApiClient calls back once it is done (see GoogleApiClient.a).
package com.google.android.gms.internal;

public interface zzabi {

    /** The call back. */
    void B();
}
