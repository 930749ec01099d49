/*
 * Collects settings in a nested fluent a whose setters each forward to an hh.a and return the same
 * a, so calls chain. a() then wraps that hh.a in a new hh, which c holds and returns from c.a().
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.b;
import com.google.android.gms.internal.hh;

import java.util.Date;

public final class c {
    private final hh a_4;

    private c(a builder) {
        this.a_4 = new hh(builder.a);
    }

    public hh a() {
        return this.a_4;
    }

    public static final class a {
        private final hh.a a = new hh.a();

        public a() {
            // Every new a starts by passing this fixed string to b(), before any setter runs.
            this.a.b("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        public a a(int i) {
            this.a.a(i);
            return this;
        }

        public a a(Location location) {
            this.a.a(location);
            return this;
        }

        public a a(Class<? extends b> adapterClass, Bundle bundle) {
            this.a.a(adapterClass, bundle);
            // Only for the AdMobAdapter class with a true "_emulatorLiveAds" flag is the same
            // fixed string also passed to c(); a missing key reads as false.
            if (adapterClass.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
                this.a.c("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            return this;
        }

        public a a(String str) {
            this.a.a(str);
            return this;
        }

        public a a(Date date) {
            this.a.a(date);
            return this;
        }

        public a a(boolean z) {
            this.a.a(z);
            return this;
        }

        public c a() {
            return new c(this);
        }

        public a b(String str) {
            this.a.b(str);
            return this;
        }

        public a b(boolean z) {
            this.a.b(z);
            return this;
        }
    }
}
