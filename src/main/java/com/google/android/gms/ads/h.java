/*
 * Holds one boolean fixed at construction; the nested a sets it through a chainable setter,
 * defaulting to false, and a() builds the h.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.oc;

@oc
public final class h {
    private final boolean a_4;

    private h(a builder) {
        this.a_4 = builder.a;
    }

    public boolean a() {
        return this.a_4;
    }

    public static final class a {
        private boolean a = false;

        public a a(boolean value) {
            this.a = value;
            return this;
        }

        public h a() {
            return new h(this);
        }
    }
}
