// Stand-in for the Play-services interface com.google.android.gms.dynamic.zzc.
// The calls a wrapped fragment answers (see zzh, which forwards each one to a fragment).
// Objects cross it wrapped as zzd (see zze).
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;

public interface zzc {

    zzd a();

    void a(Intent intent);

    void a(Intent intent, int requestCode);

    void a(zzd view);

    void a(boolean retainInstance);

    Bundle b();

    void b(zzd view);

    void b(boolean menuVisible);

    int c();

    void c(boolean hasMenu);

    zzc d();

    void d(boolean userVisibleHint);

    zzd e();

    boolean f();

    String g();

    zzc h();

    int i();

    boolean j();

    zzd k();

    boolean l();

    boolean m();

    boolean n();

    boolean o();

    boolean p();

    boolean q();

    boolean r();

    /** Base for implementations of zzc. */
    public static abstract class zza implements zzc {
    }
}
