// Stand-in for the Play-services class com.google.android.gms.common.api.GoogleApiClient.
// Only what the project calls; callers hand in their own clients.
package com.google.android.gms.common.api;

import com.google.android.gms.internal.zzabi;

public abstract class GoogleApiClient {

    /** Answers whether this client will call the listener back (through zzabi.B()). */
    public abstract boolean a(zzabi listener);
}
