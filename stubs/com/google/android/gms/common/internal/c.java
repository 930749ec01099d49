// Stand-in for the Play services precondition helper: a null check.
package com.google.android.gms.common.internal;

public final class c {
    private c() {
    }

    /** Returns the object, or throws NullPointerException with the message when it is null. */
    public static <T> T a(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
