// Stand-in for the Play-services interface com.google.android.gms.dynamic.zzd.
// The wrapped-object type: zze.a(Object) wraps an object as a zzd and zze.a(zzd) unwraps it.
package com.google.android.gms.dynamic;

public interface zzd {
}
