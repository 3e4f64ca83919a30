// Stand-in for the Play-services class com.google.android.gms.dynamic.zze.
// Wraps any object as a zzd, and gives the object back from such a wrapper.
package com.google.android.gms.dynamic;

public final class zze {

    /** The zzd made by a(Object): holds the wrapped object. */
    private static final class Wrapped implements zzd {
        final Object object;

        Wrapped(Object object) {
            this.object = object;
        }
    }

    private zze() {
    }

    /** Wraps the object as a zzd. A null object is wrapped too and unwraps to null. */
    public static <T> zzd a(T object) {
        return new Wrapped(object);
    }

    /** Gives back the object a zzd wraps; null gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T a(zzd wrapped) {
        if (wrapped == null) {
            return null;
        }
        return (T) ((Wrapped) wrapped).object;
    }
}
